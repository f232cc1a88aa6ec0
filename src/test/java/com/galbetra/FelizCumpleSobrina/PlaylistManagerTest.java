/*
 * Tests the Audio145359 playlist manager service, Playlist saving and loading, and the playlist
 * cursor. setUp resets the local broadcast manager and the manager's static current playlist, then
 * records every manager broadcast in received. handle() builds a manager with the intent and calls
 * onHandleIntent on the test thread, then idles the main looper so broadcasts arrive. Assertions
 * read the persisted status through readStatus, the current playlist through getCurrentPlaylist,
 * and the broadcast actions in arrival order through actions().
 */
package com.galbetra.FelizCumpleSobrina;

import static com.galbetra.FelizCumpleSobrina.Audio145359_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
   /**
    * Name of the playlist file in the app's private files directory; every intent from intent()
    * carries it.
    */
   private static final String FILE = "Audio145359_playlist.json";
   private static final String NAME = "Audio145359/playlist_1";
   private static final String ID = Audio145359.class.getName();
   private Application app;
   /**
    * Whole intents are kept so extras such as the playlist id and status can be read. actions()
    * returns their actions and clears the list.
    */
   private final List<Intent> received = new ArrayList<Intent>();
   private final BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         received.add(intent);
      }
   };

   @Before
   public void setUp() {
      app = RuntimeEnvironment.getApplication();
      ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
      // The current playlist is static and would otherwise carry over between tests.
      setCurrentPlaylist(null);
      IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
      for (String action : new String[]{BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED,
         BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
         filter.addAction(action);
      }
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
   }

   @After
   public void tearDown() {
      LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
   }

   private static void handle(Intent intent) {
      // The intent is given both as the service's start intent and to onHandleIntent.
      Robolectric.buildService(Audio145359_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
      shadowOf(Looper.getMainLooper()).idle();
   }

   private Intent intent(String action) {
      // Component-explicit, so the manager's action constants need not be registered anywhere.
      return new Intent(action, null, app, Audio145359_PlaylistManager.class).putExtra(EXTRA_FILENAME, FILE);
   }

   private Intent expandIntent() {
      // Points the expansion at the screen's resource arrays and asks for a save afterwards, so a
      // success broadcasts EXPANDED then SAVED.
      return intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.Audio145359_track_files)
         .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio145359_track_titles)
         .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio145359_track_descriptions)
         .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio145359_track_types)
         .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
   }

   private Playlist playlist(int tracks) {
      // Builds from the first tracks files and titles, with null descriptions. Types come from
      // ASSET, REMOTE_FILE, LIVE_STREAM in that order. For example, playlist(2) has types ASSET
      // and REMOTE_FILE. Arrays.copyOf pads with null if tracks exceeds an array's length.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, NAME);
      String[] files = app.getResources().getStringArray(R.array.Audio145359_track_files);
      String[] titles = app.getResources().getStringArray(R.array.Audio145359_track_titles);
      return expander.addTracks(Arrays.copyOf(files, tracks), Arrays.copyOf(titles, tracks),
         new String[tracks], Arrays.copyOf(new String[]{"ASSET", "REMOTE_FILE", "LIVE_STREAM"}, tracks)).build();
   }

   private List<String> actions() {
      List<String> actions = new ArrayList<String>();
      for (Intent intent : received) {
         actions.add(intent.getAction());
      }
      received.clear();
      return actions;
   }

   private String lastStatus() {
      // The status extra of the most recent broadcast; fails if nothing was received.
      return received.get(received.size() - 1).getStringExtra(EXTRA_STATUS);
   }

   private void write(String text) throws Exception {
      // Overwrites the file with raw text, used to plant truncated or edited JSON.
      OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
      out.write(text.getBytes("UTF-8"));
      out.close();
   }

   /** Runs the playlist manager's started intents as Android would, until none is left. */
   static void runPlaylistManager() {
      Intent started;
      // Every started intent is taken off the queue. Only the manager's intents are handled;
      // services they start join the same loop.
      while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
         if (Audio145359_PlaylistManager.class.getName().equals(started.getComponent().getClassName())) {
            handle(started);
         }
      }
   }

   @Test
   public void screenShowsTheSavedPlaylistAndRefreshReExpandsIt() throws Exception {
      // A 2-track playlist is saved first, so the screen loads it instead of expanding the full
      // arrays.
      new Playlist.PlaylistStore(playlist(2)).save(app, FILE);
      AppStartTest.bindServices();
      Audio145359 activity = Robolectric.buildActivity(Audio145359.class).setup().get();
      shadowOf(Looper.getMainLooper()).idle();
      runPlaylistManager();
      RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
      assertEquals(2, list.getAdapter().getItemCount());
      assertTrue(actions().contains(BROADCAST_PLAYLIST_LOADED));

      MenuItem refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");
      // While the refresh runs, its menu item shows an action view. The view is removed once
      // EXPANDED arrives and the list has the full array's length.
      assertTrue(activity.onOptionsItemSelected(refresh));
      assertNotNull(refresh.getActionView());
      runPlaylistManager();
      assertTrue(actions().contains(BROADCAST_PLAYLIST_EXPANDED));
      assertNull(refresh.getActionView());
      assertEquals(app.getResources().getStringArray(R.array.Audio145359_track_files).length,
         list.getAdapter().getItemCount());
      assertFalse(Audio145359_PlaylistManager.isLoading(app));
   }

   @Test
   public void saveThenLoadGivesTheSamePlaylist() {
      Playlist playlist = playlist(3);
      // Shuffled with the cursor on 2, so the round trip must keep the mode, the order and the
      // index.
      playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      playlist.shuffle();
      playlist.setCurrentIndex(2);
      setCurrentPlaylist(playlist);
      handle(intent(ACTION_SAVE));
      assertEquals(PlaylistStatus.SAVED, readStatus(app));
      assertTrue(Playlist.hasStoredPlaylist(app));
      setCurrentPlaylist(null);

      handle(loadIntent(app, FILE));
      assertEquals(PlaylistStatus.FRESH, readStatus(app));
      // received[0] is SAVED and received[1] is LOADED; the LOADED broadcast carries the playlist
      // id.
      assertEquals(ID, received.get(1).getStringExtra(EXTRA_PLAYLIST_ID));
      assertEquals(Arrays.asList(BROADCAST_PLAYLIST_SAVED, BROADCAST_PLAYLIST_LOADED), actions());
      Playlist loaded = getCurrentPlaylist();
      assertNotSame(playlist, loaded);
      assertEquals(playlist.items, loaded.items);
      assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
      assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
      assertEquals(2, loaded.currentIndex());
      assertEquals(NAME, loaded.folder);
      assertTrue(loaded.matches(playlist));
   }

   @Test
   public void loadReportsWhyNothingWasLoaded() throws Exception {
      // No file gives NOT_FOUND; unterminated JSON gives ERROR_LOADING. Both broadcast only
      // NOT_LOADED.
      handle(loadIntent(app, FILE));
      assertEquals(PlaylistStatus.NOT_FOUND, readStatus(app));
      assertEquals("NOT_FOUND", lastStatus());
      assertEquals(Arrays.asList(BROADCAST_PLAYLIST_NOT_LOADED), actions());

      write("{\"items\": [");
      handle(loadIntent(app, FILE));
      assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));
      assertEquals(Arrays.asList(BROADCAST_PLAYLIST_NOT_LOADED), actions());

      new Playlist.PlaylistStore(playlist(1)).save(app, FILE);
      // The \A delimiter makes the whole file a single token.
      JSONObject json = new JSONObject(new Scanner(app.openFileInput(FILE), "UTF-8").useDelimiter("\\A").next());
      // Backdates the save by 2 × 24 × 60 × 60 × 1000 = 172800000 ms, two days.
      json.put("savedTimeMillis", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
      write(json.toString());
      // A bare ACTION_LOAD intent rejects the backdated file as STALE and leaves no current
      // playlist. The intent built by loadIntent accepts the same file and reports FRESH.
      handle(intent(ACTION_LOAD));
      assertEquals(PlaylistStatus.STALE, readStatus(app));
      assertEquals("STALE", lastStatus());
      assertEquals(Arrays.asList(BROADCAST_PLAYLIST_NOT_LOADED), actions());
      assertNull(getCurrentPlaylist());
      handle(loadIntent(app, FILE));
      assertEquals(PlaylistStatus.FRESH, readStatus(app));
      assertEquals(1, getCurrentPlaylist().size());
   }

   @Test
   public void expandBuildsTheArraysBroadcastsAndSaves() {
      String[] titles = app.getResources().getStringArray(R.array.Audio145359_track_titles);
      // An empty playlist carrying only the name and id. The service is handed this object before
      // the expansion.
      Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
      skeleton.name = NAME;
      skeleton.playlistId = ID;
      setCurrentPlaylist(skeleton.build());
      AudioService audio = Robolectric.buildService(AudioService.class).create().get();
      audio.setPlaylist(getCurrentPlaylist());
      handle(expandIntent());
      assertEquals(ID, received.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
      assertEquals(Arrays.asList(BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED), actions());
      assertEquals(PlaylistStatus.SAVED, readStatus(app));
      assertTrue(Playlist.hasStoredPlaylist(app));
      Playlist expanded = getCurrentPlaylist();
      assertEquals(titles.length, expanded.size());
      for (int i = 0; i < titles.length; i++) {
         assertEquals(titles[i], expanded.getItem(i).title);
      }
      assertEquals(AudioItem.Type.ASSET, expanded.getItem(0).type);
      assertEquals(NAME, expanded.folder);
      assertEquals(0, expanded.currentIndex());
      // The service ends up holding the very object the manager now has as current.
      assertSame(expanded, audio.getPlaylist());

      setCurrentPlaylist(null);
      // With no current playlist the expansion fails: status ERROR_EXPANDING and only an ERROR
      // broadcast.
      handle(expandIntent());
      assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(app));
      assertEquals("ERROR_EXPANDING", lastStatus());
      assertEquals(Arrays.asList(BROADCAST_ERROR), actions());
   }

   @Test
   public void cancelMakesALaterLoadCancelled() throws Exception {
      new Playlist.PlaylistStore(playlist(1)).save(app, FILE);
      setCurrentPlaylist(playlist(2));
      Intent load = loadIntent(app, FILE);
      Audio145359_PlaylistManager manager = Robolectric.buildService(Audio145359_PlaylistManager.class, load).create().get();
      // The cancel reaches the same instance through onStartCommand before the queued load is
      // handled.
      manager.onStartCommand(new Intent(ACTION_CANCEL, null, app, Audio145359_PlaylistManager.class), 0, 1);
      manager.onHandleIntent(load);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
      assertEquals("CANCELLED_LOADING", lastStatus());
      assertEquals(Arrays.asList(BROADCAST_ERROR), actions());
      // The cancelled load leaves the 2-track current playlist in place rather than the saved
      // 1-track one.
      assertEquals(2, getCurrentPlaylist().size());
   }

   @Test
   public void cursorMovesInPlayOrderAndWraps() {
      Playlist playlist = playlist(3);
      // A new playlist starts at index 0, so previous wraps to the last index, 2.
      assertTrue(playlist.previous());
      assertEquals(2, playlist.currentIndex());
      // With the default repeat mode, an automatic advance from the last track fails. A manual
      // advance wraps to 0.
      assertFalse(playlist.advance(Playlist.PlaylistAddMode.AUTOMATIC));
      assertTrue(playlist.advance(Playlist.PlaylistAddMode.MANUAL));
      assertEquals(0, playlist.currentIndex());
      playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
      // ONE_TRACK makes an automatic advance stay on the same index.
      assertTrue(playlist.advance(Playlist.PlaylistAddMode.AUTOMATIC));
      assertEquals(0, playlist.currentIndex());
      playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      // With the order [2, 0, 1], the moves follow that order from the current track 0: next gives
      // 1, next again wraps to 2, and previous returns to 1.
      playlist.shuffleOrder = new ArrayList<Integer>(Arrays.asList(2, 0, 1));
      assertTrue(playlist.advance(Playlist.PlaylistAddMode.MANUAL));
      assertEquals(1, playlist.currentIndex());
      assertTrue(playlist.advance(Playlist.PlaylistAddMode.MANUAL));
      assertEquals(2, playlist.currentIndex());
      assertTrue(playlist.previous());
      assertEquals(1, playlist.currentIndex());
   }
}
