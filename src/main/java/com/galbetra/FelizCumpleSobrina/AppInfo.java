/*
 * Static helpers that read app facts: the accent colour comes from the theme's colorAccent
 * attribute, and the share name is the app's name string.
 */
package com.galbetra.FelizCumpleSobrina;

import android.content.Context;

/**
 * Facts about the app for the screens.
 */
final class AppInfo {
   private AppInfo() {
   }

   static int getAccentColor(Context context) {
      return ThemeUtils.resolveColor(context, R.attr.colorAccent);
   }

   /** The name shared when there is no track to name. */
   static String getShareName(Context context, int accentColor) {
      return context.getString(R.string.app_name);
   }
}
