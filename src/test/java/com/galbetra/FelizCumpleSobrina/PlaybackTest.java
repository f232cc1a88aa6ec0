/*
 * Drives the Audio145359 screen's views and menu, then checks both the screen and the AudioService
 * instance it is bound to. The media shadow reports every source as 60000 ms long. setUp binds
 * services through AppStartTest.bindServices and builds the activity with setup(). deliver() hands
 * only AudioService start intents to that one service, idling after each, and drops the rest.
 * elapse() moves the main looper clock forward so timed callbacks fire: progress updates, the
 * paused time blink and track completion.
 */
package com.galbetra.FelizCumpleSobrina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

/** The audio screen's controls drive AudioService, which plays the bundled tracks. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
   /**
    * Every track lasts 60000 ms, so time_total shows "1:00" and a track ends once the clock passes
    * that mark.
    */
   private static final int TRACK_MILLIS = 60000;
   private Application app;
   private Audio145359 activity;
   private AudioService service;
   private String[] titles;

   @Before
   public void setUp() {
      // The same info is returned for any source. A preparation delay of 0 means playback can
      // begin without advancing the clock.
      ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
         @Override
         public ShadowMediaPlayer.MediaInfo get(DataSource source) {
            return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
         }
      });
      app = RuntimeEnvironment.getApplication();
      service = AppStartTest.bindServices();
      activity = Robolectric.buildActivity(Audio145359.class).setup().get();
      // Indexed like the playlist rows, so titles[i] is the title expected for row i.
      titles = activity.getResources().getStringArray(R.array.Audio145359_track_titles);
      // Forwards the intents the screen started while being set up, so the service has its
      // playlist before any test step.
      deliver();
   }

   /** Hands the intents the screen started to the service, as Android would. */
   private void deliver() {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent;
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
         // Intents for other components are taken from the queue and dropped.
         if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
            service.onStartCommand(intent, 0, 1);
         }
         shadowOf(Looper.getMainLooper()).idle();
      }
   }

   private void click(int id) {
      activity.findViewById(id).performClick();
      deliver();
   }

   private void tapRow(int index) {
      ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index).performClick();
      deliver();
   }

   private void elapse(int millis) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
   }

   private String text(int id) {
      return ((TextView) activity.findViewById(id)).getText().toString();
   }

   private boolean shown(int id) {
      return activity.findViewById(id).getVisibility() == View.VISIBLE;
   }

   private String pref(String key) {
      // Reads the screen's preference file in private mode; a missing key gives null.
      return activity.getSharedPreferences("com.galbetra.FelizCumpleSobrina.AudioActivity", 0).getString(key, null);
   }

   private void assertPlaying(int index) {
      // The service state, the service's cursor and the title on screen must all agree.
      assertEquals(AudioService.PlaybackState.Playing, service.getState());
      assertEquals(index, service.getPlaylist().currentIndex());
      assertEquals(titles[index], text(R.id.track_title));
   }

   @Test
   public void tappingARowPlaysThatTrack() {
      tapRow(1);
      assertPlaying(1);
      assertEquals(service.getPlaylist().getItem(1), service.getCurrentItem());
      assertEquals(true, shown(R.id.pause));
      assertEquals(false, shown(R.id.play));
      assertEquals(TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
      assertEquals("1:00", text(R.id.time_total));
   }

   @Test
   public void nextPauseAndStopDriveTheService() {
      tapRow(1);
      click(R.id.next);
      assertPlaying(2);
      click(R.id.pause);
      assertEquals(AudioService.PlaybackState.Paused, service.getState());
      assertEquals(true, shown(R.id.play));
      // While paused, time_current blinks: invisible after 500 ms, visible again after another 500
      // ms.
      elapse(500);
      assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
      elapse(500);
      assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
      click(R.id.play);
      assertPlaying(2);
      // Stop is an options-menu item, so it is clicked through the shadow and then delivered by
      // hand.
      shadowOf(activity).clickMenuItem(R.id.stop);
      deliver();
      assertEquals(AudioService.PlaybackState.Stopped, service.getState());
      assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
      assertEquals(true, shown(R.id.play));
   }

   @Test
   public void shuffleIsSavedAndTheServicePlaysInItsOrder() {
      click(R.id.indicator_shuffle);
      assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
      assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
      Playlist served = service.getPlaylist();
      assertEquals(Playlist.ShuffleMode.SHUFFLE, served.shuffleMode);
      // A copy of the shuffle order taken before playing. "Next" must follow it: order[0], then
      // order[1], then order[2].
      ArrayList<Integer> order = new ArrayList<Integer>(served.shuffleOrder);
      tapRow(order.get(0));
      click(R.id.next);
      assertPlaying(order.get(1));
      click(R.id.next);
      assertPlaying(order.get(2));
   }

   @Test
   public void repeatCyclesAndTheServiceFollowsIt() {
      int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
      Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
      for (int i = 0; i < 3; i++) {
         click(R.id.indicator_repeat);
         // Click i expects values()[(i + 1) % 3], i.e. indices 1, 2, 0, so three clicks return to
         // the first mode. Each click's toast and saved preference are checked against it.
         Playlist.RepeatMode mode = modes[(i + 1) % 3];
         assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
         assertEquals(mode, service.getRepeatMode());
         assertEquals(mode.name(), pref("REPEAT_MODE"));
      }
   }

   @Test
   public void atATracksEndTheRepeatModeChoosesWhatFollows() {
      tapRow(2);
      // Passing the end by 100 ms with the starting repeat mode stops playback and clears the
      // title.
      elapse(TRACK_MILLIS + 100);
      assertEquals(AudioService.PlaybackState.Stopped, service.getState());
      assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
      // One click makes row 2 repeat when it ends. A second click makes the end of row 2 move on
      // to row 0.
      click(R.id.indicator_repeat);
      tapRow(2);
      elapse(TRACK_MILLIS + 100);
      assertPlaying(2);
      click(R.id.indicator_repeat);
      elapse(TRACK_MILLIS);
      assertPlaying(0);
   }

   @Test
   public void playWithoutAPlaylistPlaysTheOneItsLoadIntentBrings() {
      // A fresh service with no playlist gets a PLAY intent carrying a track index of 1, a
      // playlist id, and a PendingIntent that starts the playlist manager.
      AudioService started = Robolectric.buildService(AudioService.class).create().get();
      Intent load = new Intent(app, Audio145359_PlaylistManager.class);
      String id = Audio145359.class.getName();
      started.onStartCommand(new Intent(started.getPlayAction(), null, app, AudioService.class)
         .putExtra("com.galbetra.FelizCumpleSobrina.extra.TRACK_INDEX", 1)
         .putExtra("com.galbetra.FelizCumpleSobrina.extra.PLAYLIST_ID", id)
         .putExtra("com.galbetra.FelizCumpleSobrina.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)), 0, 1);
      // With no playlist to play from, the service fires the load intent, so the manager is the
      // next started component.
      assertEquals(load.getComponent(), shadowOf(app).getNextStartedService().getComponent());
      // Builds the same three asset tracks the manager would produce and hands them to the service
      // through the static callback. After idling, the service plays track 1.
      Playlist loaded = new Playlist.PlaylistExpander(id, "Audio145359/playlist_1").addTracks(
         activity.getResources().getStringArray(R.array.Audio145359_track_files), titles, titles, new String[] {"ASSET", "ASSET", "ASSET"}).build();
      AudioService.onPlaylistLoaded(loaded);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(AudioService.PlaybackState.Playing, started.getState());
      assertEquals(loaded, started.getPlaylist());
      assertEquals(titles[1], started.getTitle());
   }

   @Test
   public void draggingTheSeekBarSeeksTheService() {
      tapRow(1);
      SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
      // fromUser true stands in for a drag; 30000 ms seeks to the middle and shows "0:30".
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
      deliver();
      assertEquals(30000, service.getPosition());
      assertEquals("0:30", text(R.id.time_current));
      // After 2 s of playback the bar has moved past 31000, and the time label follows the bar's
      // value.
      elapse(2000);
      assertTrue(seekBar.getProgress() > 31000);
      assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
   }
}
