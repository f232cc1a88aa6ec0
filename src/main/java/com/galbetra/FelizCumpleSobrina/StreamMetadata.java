/*
 * Immutable value: each parsed page creates one, while every failed lookup shares a single empty
 * instance.
 */
package com.galbetra.FelizCumpleSobrina;

/**
 * What a SHOUTcast server's stats page (7.html) reports about a stream.
 */
final class StreamMetadata {
   /**
    * All zeros, so the empty instance also reads as offline with no listeners.
    */
   private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

   /** 0 when the stream's source is offline. */
   final int onlineStatus;
   final int currentListeners;
   final int uniqueListeners;
   final int peakListeners;
   final int maxListeners;
   final int bitrate;
   private final String description;

   /** The values in the order 7.html lists them. */
   StreamMetadata(int currentListeners, int onlineStatus, int peakListeners, int maxListeners,
         int uniqueListeners, int bitrate, String description) {
      this.currentListeners = currentListeners;
      this.onlineStatus = onlineStatus;
      this.peakListeners = peakListeners;
      this.maxListeners = maxListeners;
      this.uniqueListeners = uniqueListeners;
      this.bitrate = bitrate;
      this.description = description;
   }

   /** The one instance that stands for "no metadata"; callers compare with ==. */
   static StreamMetadata empty() {
      return EMPTY;
   }

   /** The song title the server reports. */
   String getDescription() {
      return description;
   }
}
