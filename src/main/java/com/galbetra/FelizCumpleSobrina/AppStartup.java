/*
 * Installs the static listener through which AndromoApplication passes each whole-app visibility
 * change back to its own dispatchVisibility; calling run again replaces the listener with an equal
 * one.
 */
package com.galbetra.FelizCumpleSobrina;

/**
 * Work done once when the process starts.
 */
final class AppStartup {
   private AppStartup() {
   }

   static void run() {
      // Tell AppVisibility whenever the whole app comes to the foreground or goes to the
      // background.
      AndromoApplication.visibilityListener = new AndromoApplication.VisibilityListener() {
         @Override
         public void onVisibilityChanged(boolean visible) {
            AndromoApplication.dispatchVisibility(visible);
         }
      };
   }
}
