/*
 * Drives a full app start in Robolectric and renders the resulting screen as text for the
 * assertions and the console. launch registers the services' binders, resolves the launcher
 * activity through the package manager and runs it through setup. screen, text and shown then read
 * the track list, the now-playing line and the controls. AppPartsTest reuses launch and
 * bindServices. The tint test redraws each control with its colour filter and compares the pixels.
 */
package com.galbetra.FelizCumpleSobrina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Starts the app as Android does: the Application first, then the manifest's launcher activity,
 * and prints what its screen shows. The README's start command runs this test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

   /** Binding creates the service and hands its binder to the screen, as Android does. */
   static AudioService bindServices() {
      Application app = RuntimeEnvironment.getApplication();
      // onBind is called on a created service, and Robolectric then returns that binder to any
      // bindService call for the component.
      AudioService audio = Robolectric.buildService(AudioService.class).create().get();
      shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
      // The cache service's binder is tied to this intent, which is also passed to its onBind,
      // rather than to the component alone.
      Intent cacheIntent = new Intent(app, AudioCacheService.class);
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
         Robolectric.buildService(AudioCacheService.class).create().get().onBind(cacheIntent));
      return audio;
   }

   @SuppressWarnings("unchecked")
   static Activity launch() throws Exception {
      bindServices();
      Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
         .setPackage(RuntimeEnvironment.getApplication().getPackageName());
      List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
      // The first launcher match is used; the cast is unchecked because the class name is only
      // known at runtime.
      Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launchers.get(0).activityInfo.name);
      // setup runs create, start and resume and makes the activity visible, with the launcher
      // intent as its intent.
      Activity activity = Robolectric.buildActivity(type, main).setup().get();
      // Idling the main looper lets work posted during start-up finish before the screen is read.
      shadowOf(activity.getMainLooper()).idle();
      return activity;
   }

   static String screen(Activity activity) {
      StringBuilder out = new StringBuilder("Title: " + activity.getTitle() + "\n");
      // Only rows the RecyclerView has laid out as children are listed, so rows beyond the visible
      // area are left out.
      RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
      for (int i = 0; i < list.getChildCount(); i++) {
         out.append("Row ").append(i + 1).append(": ")
            .append(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText()).append('\n');
      }
      // Yields a line such as "Now playing: No track  [0:00 / 0:00]", the text the launcher test
      // expects before any track is chosen.
      out.append("Now playing: ").append(text(activity, R.id.track_title))
         .append("  [").append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total)).append("]\n");
      out.append("Controls: play ").append(shown(activity, R.id.play)).append(", pause ").append(shown(activity, R.id.pause))
         .append(", seek bar ").append(activity.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled").append('\n');
      return out.toString();
   }

   private static CharSequence text(Activity activity, int id) {
      return ((TextView) activity.findViewById(id)).getText();
   }

   private static String shown(Activity activity, int id) {
      return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
   }

   @Test
   public void launcherScreenShowsTheTrackList() throws Exception {
      Activity activity = launch();
      String shown = screen(activity);
      System.out.println(shown);
      String[] titles = activity.getResources().getStringArray(R.array.Audio145359_track_titles);
      assertTrue(shown.startsWith("Title: Feliz Cumple Sobrina\n"));
      for (int i = 0; i < titles.length; i++) {
         // Every title in the array must appear as its numbered row, so all of them must be laid
         // out on the test screen.
         assertTrue(shown, shown.contains("Row " + (i + 1) + ": " + titles[i] + "\n"));
      }
      assertTrue(shown, shown.contains("Now playing: No track  [0:00 / 0:00]"));
      assertTrue(shown, shown.contains("play shown, pause hidden"));
      // The Application counts started activities; right after launch only the launcher activity
      // is counted.
      assertEquals(1, ((AndromoApplication) activity.getApplication()).startedActivityCount);
   }

   /** The control's image as the screen draws it: with the colour filter the screen gave it. */
   private static Bitmap drawn(Activity activity, int id) {
      ImageView view = (ImageView) activity.findViewById(id);
      // A fresh, mutated copy takes the filter, so drawing it leaves the view's own drawable
      // untouched.
      Drawable drawable = view.getDrawable().getConstantState().newDrawable().mutate();
      // The bitmap uses the drawable's intrinsic size, which must be positive for createBitmap to
      // succeed.
      Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
      drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
      drawable.setColorFilter(view.getColorFilter());
      drawable.draw(new Canvas(bitmap));
      return bitmap;
   }

   /**
    * Native graphics mode makes the bitmaps hold the actually drawn pixels that sameAs compares.
    */
   @Test
   @GraphicsMode(GraphicsMode.Mode.NATIVE)
   public void tintedControlsStillLookApart() throws Exception {
      Activity activity = launch();
      int[] ids = {R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
      String[] names = {"prev", "play", "pause", "next", "shuffle", "repeat"};
      Bitmap[] pictures = new Bitmap[ids.length];
      for (int i = 0; i < ids.length; i++) {
         pictures[i] = drawn(activity, ids[i]);
         // Each control is compared with every earlier one, so all fifteen pairs of the six must
         // differ.
         for (int j = 0; j < i; j++) {
            assertFalse(names[i] + " looks like " + names[j], pictures[i].sameAs(pictures[j]));
         }
      }
      View repeat = activity.findViewById(R.id.indicator_repeat);
      // The picture after one click must differ from the starting picture and from the picture
      // after the next click.
      repeat.performClick();
      Bitmap oneTrack = drawn(activity, R.id.indicator_repeat);
      repeat.performClick();
      assertFalse(oneTrack.sameAs(pictures[5]));
      assertFalse(oneTrack.sameAs(drawn(activity, R.id.indicator_repeat)));
   }
}
