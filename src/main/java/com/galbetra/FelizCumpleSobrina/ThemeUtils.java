/*
 * Static helpers for theme attributes; themeOf builds a derived theme that colorOf and tintFor
 * then read, leaving the context's theme unchanged.
 */
package com.galbetra.FelizCumpleSobrina;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {
   private ThemeUtils() {
   }

   /** The style resource the attribute points at, or 0. */
   static int resolveThemeRes(Context context, int attr) {
      TypedValue value = new TypedValue();
      // Passing true follows attribute references through to the final resource.
      if (context.getTheme().resolveAttribute(attr, value, true)) {
         return value.resourceId;
      }
      return 0;
   }

   /** The context's theme with the given style laid over it. */
   static Resources.Theme themeOf(Context context, int themeRes) {
      Resources.Theme theme = context.getResources().newTheme();
      // Copying first means the style lands on a fresh theme; true lets it replace attributes the
      // base already sets.
      theme.setTo(context.getTheme());
      theme.applyStyle(themeRes, true);
      return theme;
   }

   /** The theme's primary text colour. */
   static int colorOf(Resources.Theme theme) {
      TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
      int color = a.getColor(0, Color.WHITE);
      // TypedArrays are pooled and must be recycled once read.
      a.recycle();
      return color;
   }

   /** The colour for inactive controls: the active colour at the theme's disabled alpha. */
   static int tintFor(Resources.Theme theme, int activeColor) {
      TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
      float alpha = a.getFloat(0, 0.5f);
      a.recycle();
      // Keeps RGB and scales the existing alpha, e.g. 0xFF336699 at 0.5 gives round(127.5) = 128,
      // so 0x80336699.
      return (activeColor & 0x00FFFFFF) | (Math.round(Color.alpha(activeColor) * alpha) << 24);
   }

   /**
    * Black when the attribute is unset; a colour resource reference is loaded by id, otherwise the
    * raw value in data is returned.
    */
   static int resolveColor(Context context, int attr) {
      TypedValue value = new TypedValue();
      if (!context.getTheme().resolveAttribute(attr, value, true)) {
         return Color.BLACK;
      }
      if (value.resourceId != 0) {
         return context.getResources().getColor(value.resourceId);
      }
      return value.data;
   }
}
