/*
 * ShoutcastFetchTask calls only onTrackInfoReceived, from its onPostExecute on the main thread.
 */
package com.galbetra.FelizCumpleSobrina;

/**
 * Receives the result of a {@link ShoutcastFetchTask}.
 */
interface StreamStatusListener {
   void onTrackInfoChanged(StreamMetadata metadata);

   /** Called on the main thread with the server's metadata, or {@link StreamMetadata#empty()}. */
   void onTrackInfoReceived(StreamMetadata info);
}
