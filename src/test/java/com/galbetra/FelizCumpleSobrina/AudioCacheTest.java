/*
 * Exercises the audio cache service, the file downloader and the playback screen's use of the
 * cache under Robolectric, against an HTTP server on a loopback port that serves a 5000-byte body.
 * setUp clears shared static state, starts the server, makes AsyncTask work run inline, creates
 * one cache service and records every cache or downloader broadcast. Tests usually call
 * onStartCommand themselves. run() then drains the started-service queue, handing each intent to a
 * matching service on the test thread. idle() flushes the main looper between steps so posted work
 * and broadcasts land before the next assertion. tearDown releases any paused slow response before
 * stopping the server.
 */
package com.galbetra.FelizCumpleSobrina;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** AudioCacheService, FileDownloader over a local HTTP server, and the screen's cache use. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prepended to every action and extra name the tests build, so the strings match the package's
     * naming.
     */
    private static final String PREFIX = "com.galbetra.FelizCumpleSobrina.";
    /**
     * Filled in setUp with (byte) i, so values wrap every 256 bytes, e.g. index 256 holds 0.
     * Downloaded files are compared against it byte for byte.
     */
    private static final byte[] AUDIO = new byte[5000];

    private Application app;
    private HttpServer server;
    private ExecutorService serverThreads;
    private String base;
    /**
     * slowStarted opens once the handler has flushed the first 100 bytes of a /slow path.
     * slowRelease lets that handler finish the body.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * The controller is kept so tearDown and savedCacheIsLoadedByAFreshService can destroy the
     * instance and build a new one.
     */
    private ServiceController<AudioCacheService> cache;
    private AudioCacheService service;
    private ServiceController<AudioService> audio;
    private ActivityController<Audio145359> screen;
    /**
     * Holds only the text after the last dot of each action, e.g. "DOWNLOADED", so
     * Collections.frequency can count repeats.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Started intents for components run() does not execute, such as the playback service's PLAY
     * intent, in start order.
     */
    private final List<Intent> otherStarts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The broadcast manager and the cache registry outlive a test: start from clean ones.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Covers every key the tests touch: the shared cache file, the screen's own file, and
        // a.dat and b.dat used when switching caches.
        for (String key : new String[] {"audio_cache.dat", "Audio145359_cache.dat", "a.dat", "b.dat"}) {
            AudioCacheService.registerCache(key, null);
        }
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the OS pick any free port; base is later built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serverThreads = Executors.newCachedThreadPool();
        server.setExecutor(serverThreads);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Every path answers 200 with a declared length of 5000. Only the Content-Type
                // differs: text/html for paths ending in .html, audio/wav otherwise.
                // htmlAnswerEndsInError relies on that difference.
                boolean html = exchange.getRequestURI().getPath().endsWith(".html");
                boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
                exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/wav");
                exchange.sendResponseHeaders(200, AUDIO.length);
                OutputStream out = exchange.getResponseBody();
                // The first 100 bytes are flushed before any pause, so a slow download is really
                // reading when slowStarted opens.
                out.write(AUDIO, 0, 100);
                out.flush();
                if (slow) {
                    slowStarted.countDown();
                    try {
                        // The result of await is ignored, so after 5 seconds the handler completes
                        // the body even if nobody released it.
                        slowRelease.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }
                out.write(AUDIO, 100, AUDIO.length - 100);
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // An executor that runs each command on the calling thread makes an AsyncTask's background
        // work finish within the step that started it.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // Created but never started. Tests drive it through onStartCommand and keep this one
        // instance as the shared cache state.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        service = cache.get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addAction(PREFIX + "FileDownloader.broadcast.CANCELLED");
        // Adding CATEGORY_DEFAULT lets the filter match broadcasts that carry that category; an
        // intent carrying a category the filter lacks would not be delivered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releasing first lets a handler parked in a slow response finish, rather than being cut
        // off by stop and shutdownNow.
        slowRelease.countDown();
        // Restores Robolectric's own AsyncTask executor so the inline one does not reach other
        // test classes.
        ShadowPausedAsyncTask.reset();
        if (screen != null) {
            // The screen goes first, then the AudioService it was bound to, then the cache
            // service: the reverse of the order launch set them up.
            screen.pause().stop().destroy();
            audio.destroy();
        }
        cache.destroy();
        server.stop(0);
        serverThreads.shutdownNow();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services started so far as Android would, until none is left. */
    private void run() {
        // Idling first lets intents that are started from posted main-looper work enter the queue
        // before it is read.
        idle();
        Intent intent;
        // Services started while handling an intent join the same queue, so one call runs whole
        // chains, e.g. a download followed by a cache update, in start order.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // A fresh instance is built for each intent and onHandleIntent is called directly.
                // The work runs synchronously on the test thread instead of on the service's
                // worker thread.
                Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                service.onStartCommand(intent, 0, 1);
            } else {
                otherStarts.add(intent);
            }
            // Delivers the broadcasts and posted results of this intent before the next one is
            // taken.
            idle();
        }
    }

    /**
     * Every request names audio_cache.dat as its cache file. uri is null for requests such as
     * SAVE_CACHE that are not about one item.
     */
    private Intent cacheIntent(String action, String uri) {
        return new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri).putExtra(PREFIX + "extra.FILENAME", "audio_cache.dat");
    }

    private void download(String uri) {
        // One full round: the service queues its work, then run() executes everything that
        // follows.
        service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        run();
    }

    @Test
    public void downloadsIntoCacheThenAnswersFromItAndDeletes() throws IOException {
        String uri = base + "song.wav";
        download(uri);
        // The item's file must sit directly inside the cache directory, not in a subfolder.
        File file = new File(service.getItemFilePath(uri));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.isItemCached(uri));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // Once the download ends, the service has left the foreground and the download
        // notification is gone.
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // A second request for a cached address broadcasts ALREADY_IN_CACHE and leaves the
        // DOWNLOADED count at 1.
        download(uri);
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertEquals(1, Collections.frequency(broadcasts, "DOWNLOADED"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // DELETE needs no run(): it completes within onStartCommand and the main-looper work that
        // idle() flushes.
        service.onStartCommand(cacheIntent("DELETE", uri), 0, 1);
        idle();
        assertFalse(file.exists());
        assertFalse(service.isItemCached(uri));
        assertTrue(broadcasts.contains("DELETED"));
    }

    @Test
    public void savedCacheIsLoadedByAFreshService() {
        String uri = base + "song.wav";
        download(uri);
        // Saving goes through a started service, so run() is needed before SAVED arrives.
        service.onStartCommand(cacheIntent("SAVE_CACHE", null), 0, 1);
        run();
        assertTrue(broadcasts.contains("SAVED"));
        String path = service.getItemFilePath(uri);
        // Dropping the registered map means the fresh service cannot reuse the in-memory one and
        // must read the saved file.
        AudioCacheService.registerCache("audio_cache.dat", null);

        cache.destroy();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService fresh = cache.get();
        fresh.switchCache("audio_cache.dat", false);
        // Right after switchCache the item is still absent; it only appears once run() executes
        // the started loader.
        assertFalse(fresh.hasItem(uri));
        run();
        assertTrue(broadcasts.contains("LOADED"));
        assertTrue(fresh.isItemCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getItem(uri).status);
        assertEquals(path, fresh.getItemFilePath(uri));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInIt() {
        String uri = base + "song.wav";
        service.switchCache("a.dat", false);
        service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        // Switching to b.dat before run() means the download finishes while another cache is
        // current. The result must still land in a.dat's map and in its file, not in the current
        // cache.
        service.switchCache("b.dat", false);
        run();
        assertFalse(service.hasItem(uri));
        assertTrue(AudioCacheService.getCache("a.dat").isCached(uri));
        assertTrue(app.getFileStreamPath("a.dat").exists());
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void entryPushedOutOfAFullCacheDeletesItsFile() {
        String uri = base + "song.wav";
        download(uri);
        File file = new File(service.getItemFilePath(uri));
        // Adds defaultCacheSize new addresses (base + "0", base + "1", and so on) after the
        // downloaded one. With a size of N the cache would hold N + 1 entries, so the oldest
        // entry, the song, is pushed out. Its file is deleted and DELETED is broadcast.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemStatus(base + i, CacheItem.Status.READY);
        }
        idle();
        assertFalse(service.hasItem(uri));
        assertFalse(file.exists());
        assertTrue(broadcasts.contains("DELETED"));
    }

    @Test
    public void downloadIntoAFolderIsNamedAfterTheAddress() throws IOException {
        File folder = app.getDir("downloads", Context.MODE_PRIVATE);
        // Called directly with TO_PATH naming a folder. The file is stored under the URI's last
        // path segment, here song.wav.
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(new Intent()
                .putExtra(PREFIX + "extra.FROM_URI", base + "song.wav")
                .putExtra(PREFIX + "extra.TO_PATH", folder.getAbsolutePath()));
        idle();
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(folder, "song.wav").toPath()));
    }

    @Test
    public void htmlAnswerEndsInError() {
        String uri = base + "page.html";
        download(uri);
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
        assertFalse(service.isItemCached(uri));
        assertTrue(broadcasts.contains("ERROR"));
        // No file named after the page is left in the cache directory after the error.
        assertFalse(new File(service.getCacheDirectory(), "page.html").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelForRunningUriEndsInCancelled() throws InterruptedException {
        String uri = base + "slow.wav";
        // Only the downloader's start intent is taken from the queue. It is passed to
        // onStartCommand, not onHandleIntent, so the transfer runs off the test thread and the
        // cancel can arrive mid-body.
        service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        Intent download = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        downloader.get().onStartCommand(download, 0, 1);
        // Waits until the server has sent its first 100 bytes, so the cancel hits a download in
        // progress.
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri)
                .putExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis());
        // startId 2 follows the download's 1. The cancel names the same address and a current
        // timestamp.
        downloader.get().onStartCommand(cancel, 0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        slowRelease.countDown();
        // Polls for up to 250 × 20 ms, about 5 seconds, until a second CANCELLED arrives. Sleeping
        // lets the download thread progress, and idle() delivers what it posted.
        for (int i = 0; i < 250 && Collections.frequency(broadcasts, "CANCELLED") < 2; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        assertFalse(service.isItemCached(uri));
        assertFalse(broadcasts.contains("DOWNLOADED"));
        assertFalse(broadcasts.contains("ERROR"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private ActivityController<Audio145359> launch(String remoteUri) {
        // The shadow maps each bindService target to a real binder: AudioService by component, and
        // the cache service by its intent. The screen then talks to these instances.
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service.onBind(null));
        screen = Robolectric.buildActivity(Audio145359.class).create();
        Playlist playlist = ReflectionHelpers.getField(screen.get(), "playlist");
        // The remote item is appended before start and resume, so the screen sees it when it binds
        // and reads the cache.
        playlist.items.add(new AudioItem(remoteUri, "Remote", "", AudioItem.Type.REMOTE_FILE, "", "", ""));
        screen.start().resume();
        idle();
        return screen;
    }

    private void choose(Audio145359 activity, int group, int position) {
        // The menu item's id carries the playlist position and its group id selects the action.
        // onContextItemSelected must report it handled.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
        idle();
    }

    @Test
    public void screenBindsCacheMergesItsFileOnceAndSyncs() throws IOException {
        String uri = base + "gone.wav";
        // A map for the screen's own cache file, marking gone.wav as cached and DOWNLOADED even
        // though no such file is ever written.
        AudioCacheMap own = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        own.setFileName(uri, "gone.wav");
        own.setCached(uri, true);
        own.setStatus(uri, CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.save(app, "Audio145359_cache.dat", own);

        ActivityController<Audio145359> controller = launch(uri);
        // Binding makes the shared audio_cache.dat the current cache even though the screen has
        // its own file.
        assertEquals("audio_cache.dat", service.currentKey);
        run();
        assertTrue(service.hasItem(uri));
        // After the merge the screen's own file is gone, which is why a later resume has nothing
        // to load.
        assertFalse(app.getFileStreamPath("Audio145359_cache.dat").exists());

        // A full pause/stop/start/resume cycle must not start another loader. The entry whose file
        // is missing ends up NONE and uncached.
        controller.pause().stop().start().resume();
        idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(started.getComponent().getClassName().equals(AudioCacheLoader.class.getName()));
        }
        assertEquals(CacheItem.Status.NONE, service.getItem(uri).status);
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void contextGroupsReachTheCacheService() {
        String uri = base + "song.wav";
        Audio145359 activity = launch(uri).get();
        run();
        // The remote item was appended last, so its position is the final index.
        int pos = ((Playlist) ReflectionHelpers.getField(activity, "playlist")).size() - 1;

        // Group 11 downloads the item and then asks AudioService to play it, with TRACK_INDEX set
        // to the item's position.
        choose(activity, 11, pos);
        run();
        assertTrue(service.isItemCached(uri));
        File file = new File(service.getItemFilePath(uri));
        assertTrue(file.exists());
        Intent play = otherStarts.get(otherStarts.size() - 1);
        assertEquals(PREFIX + "audio.action.PLAY", play.getAction());
        assertEquals(pos, play.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));

        service.setItemProgress(uri, 1234);
        // Group 18 resets the stored progress to 0, here from 1234.
        choose(activity, 18, pos);
        assertEquals(0, service.getItem(uri).progress);

        // Group 19 removes the cached item and deletes its file.
        choose(activity, 19, pos);
        assertFalse(service.isItemCached(uri));
        assertFalse(file.exists());

        // Group 12 marks the item QUEUED. After group 13 the queue holds a FileDownloader start
        // followed by a FileDownloader CANCEL for the same address.
        choose(activity, 12, pos);
        assertEquals(CacheItem.Status.QUEUED, service.getItem(uri).status);
        choose(activity, 13, pos);
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(PREFIX + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(uri, cancel.getStringExtra(PREFIX + "extra.FROM_URI"));
    }
}
