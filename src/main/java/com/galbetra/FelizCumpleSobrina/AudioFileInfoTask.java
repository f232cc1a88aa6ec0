/*
 * The background step reads three tags from the file region that the descriptor marks. It releases
 * the retriever and closes the descriptor in every case, and onPostExecute hands the result, or
 * null, to the callback.
 */
package com.galbetra.FelizCumpleSobrina;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled file's artist, album and year tags. The task closes the descriptor it is given.
 */
final class AudioFileInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
   private final TrackInfoCallback callback;

   AudioFileInfoTask(TrackInfoCallback callback) {
      this.callback = callback;
   }

   @Override
   protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
      // Only the first descriptor is read.
      AssetFileDescriptor afd = afds[0];
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
         String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
         String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
         String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
         // A file with none of the three tags gives null, the same result as an unreadable file.
         if (artist == null && album == null && year == null) {
            return null;
         }
         return new TrackInfo(artist, album, year);
      } catch (RuntimeException e) {
         // The file could not be read: report it as having no tags.
         return null;
      } finally {
         // Each clean-up step has its own try, so a failed release still lets the descriptor
         // close.
         try {
            retriever.release();
         } catch (IOException e) {
            e.printStackTrace();
         }
         try {
            afd.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   @Override
   protected void onPostExecute(TrackInfo trackInfo) {
      callback.onTrackInfo(trackInfo);
   }
}
