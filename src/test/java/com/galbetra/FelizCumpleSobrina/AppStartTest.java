package com.galbetra.FelizCumpleSobrina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
      AudioService audio = Robolectric.buildService(AudioService.class).create().get();
      shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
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
      Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launchers.get(0).activityInfo.name);
      Activity activity = Robolectric.buildActivity(type, main).setup().get();
      shadowOf(activity.getMainLooper()).idle();
      return activity;
   }

   static String screen(Activity activity) {
      StringBuilder out = new StringBuilder("Title: " + activity.getTitle() + "\n");
      RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
      for (int i = 0; i < list.getChildCount(); i++) {
         out.append("Row ").append(i + 1).append(": ")
            .append(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText()).append('\n');
      }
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
         assertTrue(shown, shown.contains("Row " + (i + 1) + ": " + titles[i] + "\n"));
      }
      assertTrue(shown, shown.contains("Now playing: No track  [0:00 / 0:00]"));
      assertTrue(shown, shown.contains("play shown, pause hidden"));
      assertEquals(1, ((AndromoApplication) activity.getApplication()).startedActivityCount);
   }
}
