/*
 * Repeats a toggle on the looper of the thread that creates the Blinker: the wrapper runs it and
 * reposts itself every delayMillis while started is set, and reset() drops pending posts and
 * clears started.
 */
package com.galbetra.FelizCumpleSobrina;

import android.os.Handler;

/**
 * Runs a toggle every half second once started, until reset.
 */
final class Blinker {
   final Handler handler = new Handler();
   final long delayMillis = 500;
   final Runnable runnable;
   boolean started;

   Blinker(final Runnable toggle) {
      runnable = new Runnable() {
         @Override
         public void run() {
            toggle.run();
            if (started) {
               handler.postDelayed(this, delayMillis);
            }
         }
      };
   }

   void reset() {
      handler.removeCallbacks(runnable);
      started = false;
   }
}
