package com.galbetra.FelizCumpleSobrina;

/**
 * Receives the result of an {@link AudioFileInfoTask} on the main thread.
 */
interface TrackInfoCallback {
   /** @param trackInfo the file's tags, or null when it has none */
   void onTrackInfo(TrackInfo trackInfo);
}
