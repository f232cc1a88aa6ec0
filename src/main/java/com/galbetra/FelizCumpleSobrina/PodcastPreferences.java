/*
 * Holds static player-setting lookups only; the private constructor keeps it from being
 * instantiated, and the context argument goes unread.
 */
package com.galbetra.FelizCumpleSobrina;

import android.content.Context;

/**
 * The audio screen's player settings.
 */
final class PodcastPreferences {
   private PodcastPreferences() {
   }

   /** The app plays every track as a stream; it offers no other player. */
   static PlayerType getPlayerType(Context context) {
      return PlayerType.STREAM;
   }
}
