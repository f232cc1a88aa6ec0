/*
 * Adds to ShoutcastFetchTask only the delivery of its result: onPostExecute passes the inherited
 * uri and status to the listener, then the metadata.
 */
package com.galbetra.FelizCumpleSobrina;

/**
 * Reads a live stream's SHOUTcast stats page and reports how its server answered as well as the
 * metadata.
 */
final class MetadataFetchTask extends ShoutcastFetchTask {

   interface Listener {
      /** Called on the main thread with the stream's metadata, or {@link StreamMetadata#empty()}. */
      void onMetadata(StreamMetadata metadata);

      /**
       * Called on the main thread before onMetadata with the uri and the HTTP status, or
       * {@link #STATUS_INVALID_PAGE} or {@link #STATUS_NO_STATS}.
       */
      void onStatus(String uri, int statusCode);
   }

   private final Listener listener;

   MetadataFetchTask(Listener listener) {
      super(null);
      this.listener = listener;
   }

   @Override
   protected void onPostExecute(StreamMetadata metadata) {
      // The status goes first, so the listener knows how the server answered before it handles the
      // metadata.
      listener.onStatus(uri, status);
      listener.onMetadata(metadata);
   }
}
