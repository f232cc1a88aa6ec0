/*
 * Checks the Audio145359 track info dialog for bundled tracks and for a live stream served by a
 * local HttpServer. setUp starts the server on a free port with one handler at /7.html, whose
 * reply body and status come from the volatile page and code fields, and counts the requests. It
 * also appends a live stream entry pointing at the server to the screen's playlist, which tearDown
 * removes again because that playlist is shared. Tests select context group 6, wait for
 * showingTrackInfo and read the dialog rows. They also check infoTask, pendingItem and lastHtml
 * for the caching, timeout and cancellation rules.
 */
package com.galbetra.FelizCumpleSobrina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
   /**
    * A page with this value makes the handler block on release before answering, so the lookup
    * sees a server that does not reply.
    */
   private static final String NO_ANSWER = "no answer";

   /**
    * Counted down in tearDown, and early in the cancellation test, to free any handler thread
    * blocked on it.
    */
   private final CountDownLatch release = new CountDownLatch(1);
   /**
    * Counts fetches of the stats page, which shows whether a result was reused; tests reset it
    * before checking.
    */
   private final AtomicInteger requests = new AtomicInteger();
   /**
    * Volatile because the server's handler threads read these while the test thread writes them.
    */
   private volatile String page;
   private volatile int code = 200;
   private HttpServer server;
   private Audio145359 activity;
   private Playlist playlist;
   private String streamUri;

   @Before
   public void setUp() throws Exception {
      // Port 0 lets the system choose a free port, which is read back into streamUri.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/7.html", new HttpHandler() {
         @Override
         public void handle(HttpExchange exchange) throws IOException {
            requests.incrementAndGet();
            // Read once, so the blocking check and the written body use the same value.
            String body = page;
            if (NO_ANSWER.equals(body)) {
               try {
                  // The wait is bounded to 30 seconds so a handler cannot hang forever if release
                  // is never counted down.
                  release.await(30, TimeUnit.SECONDS);
               } catch (InterruptedException e) {
                  Thread.currentThread().interrupt();
               }
            }
            // After a block ends, the body written is still the marker text, and its byte length
            // is the declared content length.
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
         }
      });
      server.start();
      // Only /7.html is served, so every counted request reached that path even though the stream
      // URI ends in /live.
      streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
      AppStartTest.bindServices();
      activity = Robolectric.buildActivity(Audio145359.class).setup().get();
      idle();
      Field field = Audio145359.class.getDeclaredField("playlist");
      field.setAccessible(true);
      playlist = (Playlist) field.get(activity);
      // Appended at the end so streamPosition always finds it at the last index.
      playlist.items.add(new AudioItem(streamUri, "Radio", "Live birthday radio", AudioItem.Type.LIVE_STREAM, null, null, null));
   }

   @After
   public void tearDown() {
      // The screen's playlist is the playlist manager's shared one.
      playlist.items.remove(playlist.size() - 1);
      // Clears the metadata and descriptor transform that bundledTrackShowsItsTags registers, so
      // later tests start empty.
      DataSource.reset();
      release.countDown();
      server.stop(0);
   }

   private void idle() {
      shadowOf(Looper.getMainLooper()).idle();
   }

   private void chooseTrackInfo(int position) {
      RoboMenuItem menuItem = new RoboMenuItem(position);
      menuItem.setGroupId(6);
      assertTrue(activity.onContextItemSelected(menuItem));
   }

   /** Track info on the item at position, waiting (bounded) until the info dialog shows. */
   private Dialog trackInfo(int position) throws InterruptedException {
      // Reset first so the loop waits for this lookup rather than a dialog from an earlier one.
      activity.showingTrackInfo = false;
      chooseTrackInfo(position);
      // Up to 400 rounds of 25 ms, about ten seconds, give the background lookup time to post its
      // result to the main looper.
      for (int i = 0; i < 400 && !activity.showingTrackInfo; i++) {
         Thread.sleep(25);
         idle();
      }
      assertTrue("info dialog shown", activity.showingTrackInfo);
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      return dialog;
   }

   private static String row(Dialog dialog, int id) {
      TextView view = (TextView) dialog.findViewById(id);
      // Hidden rows map to null, so tests can assert that a row is absent.
      return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
   }

   private int streamPosition() {
      return playlist.size() - 1;
   }

   @Test
   public void bundledTrackShowsItsTags() throws Exception {
      // Descriptors are told apart by their offset in the package, so the same asset matches.
      DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
         @Override
         public String toString(FileDescriptor fd, long offset) {
            return "asset@" + offset;
         }
      });
      // The tags are keyed by the same asset descriptor, offset and length the screen opens for
      // item 0, so the shadow retriever returns them.
      AssetFileDescriptor afd = activity.getAssets().openFd(playlist.folder + "/" + playlist.getItem(0).uri);
      DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      afd.close();
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Los Tios");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Cumpleanos");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

      Dialog dialog = trackInfo(0);

      assertEquals(playlist.getItem(0).title, row(dialog, R.id.title_text));
      assertEquals("Los Tios", row(dialog, R.id.artist_text));
      assertEquals("Cumpleanos", row(dialog, R.id.album_text));
      assertEquals("2024", row(dialog, R.id.year_text));
      // A bundled track has no server stats row.
      assertNull(row(dialog, R.id.shoutcast_text));
      assertEquals(playlist.getItem(0).description, row(dialog, R.id.description_text));
   }

   @Test
   public void bundledTrackLookupSurvivesRecreationWhileThePlaylistLoads() throws Exception {
      // Saving the playlist and building a new screen makes it load from file. The executor that
      // drops tasks keeps the lookup chosen before recreation from running.
      new Playlist.PlaylistStore(playlist).save(activity, "Audio145359_playlist.json");
      ActivityController<Audio145359> screen = Robolectric.buildActivity(Audio145359.class).setup();
      activity = screen.get();
      PlaylistManagerTest.runPlaylistManager();
      ShadowPausedAsyncTask.overrideExecutor(new Executor() {
         @Override
         public void execute(Runnable command) {
         }
      });
      chooseTrackInfo(0);

      // After recreation, the pending lookup must resume once the playlist manager runs with a
      // working executor, and it must end by showing item 0's dialog.
      screen.recreate();
      activity = screen.get();
      // Android restores the progress dialog (3) here; Robolectric's dialogs leave that to the test.
      activity.onPrepareDialog(3, activity.onCreateDialog(3));
      ShadowPausedAsyncTask.overrideExecutor(new Executor() {
         @Override
         public void execute(Runnable command) {
            command.run();
         }
      });
      PlaylistManagerTest.runPlaylistManager();

      assertTrue(activity.showingTrackInfo);
      assertEquals(playlist.getItem(0).title, row(ShadowDialog.getLatestDialog(), R.id.title_text));
   }

   @Test
   public void liveStreamShowsServerStats() throws Exception {
      // Comma-separated stats: the expected dialog pairs 12 with listeners, 30 with peak, 100 with
      // max, 9 with unique and 128 with bitrate. Everything after the sixth comma, commas
      // included, is the song title.
      page = "<html><head></head><body>12,1,30,100,9,128,Artist - Happy, Happy Birthday</body></html>";

      Dialog dialog = trackInfo(streamPosition());

      String nl = System.getProperty("line.separator");
      assertEquals("Radio" + nl + nl + "Artist - Happy, Happy Birthday", row(dialog, R.id.title_text));
      assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl
            + "Max listeners: 100" + nl + "Bitrate: 128 kbps", row(dialog, R.id.shoutcast_text));
      assertEquals("Live birthday radio", row(dialog, R.id.description_text));
      assertNull(row(dialog, R.id.artist_text));
      // A page that yields stats is not recorded in lastHtml.
      assertNull(activity.lastHtml);
   }

   @Test
   public void streamWithoutStatsIsRecordedAndNotAskedAgain() throws Exception {
      // A 200 page without stats and a 404 both count as having no stats. Each is fetched once and
      // recorded as the stream URI, so the second attempt makes no request.
      String[][] answers = {{"200", "<html><body>Welcome to the radio</body></html>"}, {"404", "Not found"}};
      for (String[] answer : answers) {
         activity.lastHtml = null;
         requests.set(0);
         code = Integer.parseInt(answer[0]);
         page = answer[1];
         for (int attempt = 0; attempt < 2; attempt++) {
            Dialog dialog = trackInfo(streamPosition());

            assertEquals("Radio", row(dialog, R.id.title_text));
            assertNull(row(dialog, R.id.shoutcast_text));
            assertEquals("Live birthday radio", row(dialog, R.id.description_text));
            assertEquals(streamUri, activity.lastHtml);
            assertEquals(answer[0], 1, requests.get());
         }
      }
   }

   @Test
   public void serverErrorIsNotRecorded() throws Exception {
      // A 503 is not recorded, so both lookups reach the server and requests ends at 2.
      code = 503;
      page = "busy";
      trackInfo(streamPosition());
      trackInfo(streamPosition());

      assertNull(activity.lastHtml);
      assertEquals(2, requests.get());
   }

   /**
    * Leaves the lookup blocked in the handler and returns the running task for later checks.
    */
   private TrackInfoTask<?, ?> startUnansweredLookup() {
      page = NO_ANSWER;
      chooseTrackInfo(streamPosition());
      idle();
      return activity.infoTask;
   }

   @Test
   public void lookupThatNeverAnswersEndsInToast() throws Exception {
      TrackInfoTask<?, ?> task = startUnansweredLookup();

      // Advancing the looper clock 30 seconds must end the lookup with a toast, a cancelled task,
      // and infoTask and pendingItem cleared.
      shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);

      assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
      assertTrue(task.isCancelled());
      assertNull(activity.infoTask);
      assertNull(activity.pendingItem);
   }

   @Test
   public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
      TrackInfoTask<?, ?> task = startUnansweredLookup();

      // Cancelling the progress dialog must cancel the task at once. Once released, the task still
      // finishes, but its late result must bring no dialog, recorded page or toast.
      ShadowDialog.getLatestDialog().cancel();
      idle();

      assertTrue(task.isCancelled());
      assertNull(activity.pendingItem);
      release.countDown();
      for (int i = 0; i < 400 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
         Thread.sleep(25);
         idle();
      }
      shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
      assertFalse(activity.showingTrackInfo);
      assertNull(activity.lastHtml);
      assertNull(ShadowToast.getTextOfLatestToast());
   }
}
