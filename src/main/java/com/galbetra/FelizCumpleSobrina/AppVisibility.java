/*
 * Keeps one static flag that onForeground sets, onBackground clears and isVisible reads, from any
 * thread.
 */
package com.galbetra.FelizCumpleSobrina;

import android.content.Context;

/**
 * Whether any screen of the app is started, as reported by AndromoApplication.
 */
final class AppVisibility {
   /**
    * Volatile, so a read on one thread sees the latest write made on another.
    */
   private static volatile boolean visible;

   private AppVisibility() {
   }

   static void onForeground() {
      visible = true;
   }

   static void onBackground(Context context) {
      visible = false;
   }

   static boolean isVisible() {
      return visible;
   }
}
