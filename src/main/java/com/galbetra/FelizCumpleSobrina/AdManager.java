/*
 * Gives screens static hooks to load ads into a layout and to resume them; both hooks do nothing,
 * so the layout passed to loadInto stays exactly as it was given.
 */
package com.galbetra.FelizCumpleSobrina;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't run here: it loads no ads and leaves the ad layout
 * empty.
 */
final class AdManager {
   private AdManager() {
   }

   static void loadInto(Activity activity, LinearLayout adLayout) {
   }

   static void resume() {
   }
}
