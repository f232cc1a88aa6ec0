/*
 * Called with a context when the process starts; init keeps no state and has no effect, so calling
 * it again changes nothing.
 */
package com.galbetra.FelizCumpleSobrina;

import android.content.Context;

/**
 * Starts the app-wide services at process start.
 */
final class AppServices {
   private AppServices() {
   }

   static void init(Context context) {
      // The app starts its audio, cache and playlist services on demand from the audio screen,
      // so none is started here.
   }
}
