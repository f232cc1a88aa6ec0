/*
 * Gives every screen the same onCreate order: the subclass sets its layout, the toolbar in that
 * layout becomes the action bar, the up arrow shows only when the subclass reports a reachable
 * parent, and the rate prompt is checked last. ParentHelper answers the reachability question by
 * trying to load each parent class name the subclass supplies.
 */
package com.galbetra.FelizCumpleSobrina;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import hotchemi.android.rate.AppRate;

/**
 * Base of the app's screens: lays out the content, sets up the toolbar and shows the rate prompt
 * once its conditions are met.
 */
public abstract class AndromoActivity extends AppCompatActivity {

   /**
    * Tells whether a screen has a parent screen the up button can go to.
    */
   public static class ParentHelper {
      /** True when one of the screen's parent classes exists in the app. */
      public boolean isReachable(AndromoActivity activity, String style) {
         // A null array gives false, and so does an array whose names all fail to load.
         String[] parents = activity.getParentClassNamesArray();
         if (parents != null) {
            for (String parent : parents) {
               try {
                  // Loads the class by its full name; the first name that loads ends the search.
                  Class.forName(parent);
                  return true;
               } catch (ClassNotFoundException e) {
                  // Not part of this app.
               }
            }
         }
         return false;
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Runs before the toolbar lookup, because the toolbar comes from the layout this sets.
      setContentView();
      if (isToolbarEnabled()) {
         Toolbar toolbar = findViewById(R.id.toolbar);
         if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
               actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
         }
      }
      // Runs on every onCreate, including recreation after a rotation; AppRate's own conditions
      // decide whether the dialog actually shows.
      AppRate.showRateDialogIfMeetsConditions(this);
   }

   /** Sets the screen's layout. */
   protected abstract void setContentView();

   protected void setToolbarTitle(int titleResId) {
      setTitle(titleResId);
   }

   /** Lets the base add its own items; the app has none, so the menu is shown as it is. */
   public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
      // The inflater and addItems are ignored, so every caller gets the plain menu result.
      return super.onCreateOptionsMenu(menu);
   }

   /** Called when ads may load after the screen has settled. */
   public void onDelayedAdLoad() {
   }

   protected abstract String getActivityTypeForAnalytics();

   protected abstract String getActivityTitleForAnalytics();

   /**
    * Full class names, as ParentHelper passes them to Class.forName; null means the screen has no
    * parents.
    */
   public abstract String[] getParentClassNamesArray();

   protected abstract boolean isToolbarEnabled();

   protected abstract boolean isDetailActivity();

   protected abstract boolean isParentReachable();

   /** Called with the toolbar's colours once they are known; -1 for a colour that isn't. */
   protected abstract void onToolbarSwatchReady(int toolbarSwatchColor, int textSwatchColor);

   protected abstract boolean getHandleCustomWindowColor();
}
