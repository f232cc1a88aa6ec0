/*
 * Robolectric tests that each check one part of the app on its own: image measurement, the
 * preferences fragment, the file provider, the rate prompt and visibility tracking. The prompt and
 * visibility tests start the app through AppStartTest's helpers, which register the audio
 * services' binders first. The other tests need only the test Application.
 */
package com.galbetra.FelizCumpleSobrina;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import hotchemi.android.rate.AppRate;

@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {
   private final Application app = RuntimeEnvironment.getApplication();

   /**
    * Builds the view with the given fit flags and a 200x100 drawable, then measures it exactly 300
    * wide against a 300 height in the given mode.
    */
   private AspectRatioImageView measured(String fitFlags, int heightMode) {
      AspectRatioImageView view = new AspectRatioImageView(app,
         Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fitFlags).build());
      ShapeDrawable drawable = new ShapeDrawable();
      drawable.setIntrinsicWidth(200);
      drawable.setIntrinsicHeight(100);
      view.setImageDrawable(drawable);
      view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, heightMode));
      return view;
   }

   @Test
   public void aspectRatioImageViewFollowsItsDrawable() {
      // Flags "3" under an exact 300x300 spec still give 300x150, so the drawable's 2:1 ratio wins
      // over the exact height.
      AspectRatioImageView both = measured("3", MeasureSpec.EXACTLY);
      assertEquals(300, both.getMeasuredWidth());
      assertEquals(150, both.getMeasuredHeight());
      // Flag "1" under an AT_MOST height also gives 300x150: the height follows the width as 300 /
      // 2.
      AspectRatioImageView heightToWidth = measured("1", MeasureSpec.AT_MOST);
      assertEquals(300, heightToWidth.getMeasuredWidth());
      assertEquals(150, heightToWidth.getMeasuredHeight());
   }

   @Test
   public void preferencesFragmentShowsInAnActivity() {
      ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
      // The theme is set before setup, so it is in place when onCreate runs.
      controller.get().setTheme(R.style.AppTheme);
      AppCompatActivity activity = controller.setup().get();
      AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
      // commitNow adds the fragment synchronously, so the checks below see it without idling the
      // looper.
      activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
      assertTrue(fragment.isAdded());
      assertNotNull(fragment.getListView());
   }

   @Test
   public void fileProviderHandsOutContentUris() throws Exception {
      File file = new File(app.getFilesDir(), "shared.txt");
      FileOutputStream out = new FileOutputStream(file);
      out.write(new byte[]{1, 2, 3});
      out.close();
      // getUriForFile succeeds only for an authority and folder the app's provider configuration
      // covers; reading back the same three bytes shows the uri maps to the file.
      Uri uri = FileProvider.getUriForFile(app, "com.galbetra.FelizCumpleSobrina.fileprovider", file);
      assertEquals("content", uri.getScheme());
      InputStream in = app.getContentResolver().openInputStream(uri);
      byte[] read = new byte[3];
      assertEquals(3, in.read(read));
      in.close();
      assertArrayEquals(new byte[]{1, 2, 3}, read);
   }

   @Test
   public void ratePromptAppearsOnceTheInstallDaysHavePassed() throws Exception {
      // After the first launch no dialog has been shown.
      AppStartTest.launch();
      assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
      // The rate library keeps the context of the process's first Application; a test process
      // makes one per test, so its settings are found there.
      Field singleton = AppRate.class.getDeclaredField("singleton");
      Field context = AppRate.class.getDeclaredField("context");
      singleton.setAccessible(true);
      // The library's preferences file then gets an install date 2 * 24 * 60 * 60 * 1000 =
      // 172,800,000 ms, two days, in the past.
      context.setAccessible(true);
      ((Context) context.get(singleton.get(null))).getSharedPreferences("android_rate_pref_file", 0).edit()
         .putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L).commit();
      // The second launch sees the older install date and shows the prompt.
      AppStartTest.launch();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(dialog.isShowing());
      assertEquals(app.getString(R.string.rate_popup_text), shadowOf(dialog).getMessage().toString());
   }

   @Test
   public void visibilityFollowsTheStartedActivities() {
      // The activity binds to the audio services, so their binders must be registered before it is
      // built.
      AppStartTest.bindServices();
      ActivityController<Audio145359> controller = Robolectric.buildActivity(Audio145359.class).setup();
      assertTrue(AppVisibility.isVisible());
      // Pausing and stopping the only started activity takes the app out of view.
      controller.pause().stop();
      assertFalse(AppVisibility.isVisible());
   }
}
