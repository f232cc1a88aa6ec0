/*
 * Keeps one in-memory audio cache map as the current cache, starts downloads into it through
 * FileDownloader, and reports every outcome as a local broadcast. Loading and saving the map are
 * done by the AudioCacheLoader and AudioCacheSaver services, and their result broadcasts come back
 * through inner receivers that onCreate registers. The static registry cachesByKey links each key
 * to its map, and the two helper services work from that registry. A download tagged with a cache
 * key other than currentKey is handed on to AudioCacheUpdater. The fields loadingFilename and
 * savingFilename suppress duplicate requests for the same key. The counter activeDownloads keeps
 * the single download notification in the foreground until the last tracked download ends.
 * onCreate must run before any handler, because that is where broadcastManager is set.
 */
package com.galbetra.FelizCumpleSobrina;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl mostly by delegating to currentCache, so every interface call acts
 * on whichever map switchCache or mergeCache last made current.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Name of the private SharedPreferences file that holds the not-found flags.
     */
    private static final String CACHE_PREFS = "AudioCacheService";
    /**
     * A flag is stored as this prefix plus the cache key; key "songs" gives the boolean entry
     * "notfound_songs".
     */
    private static final String CACHE_PREFS_NOTFOUND_PREFIX = "notfound_";

    /**
     * Null gives an empty string. A backslash is searched only when no slash occurs. The result is
     * the text after the last match, or the whole string when neither occurs.
     */
    private static String baseName(String string)
    {
        if (string == null)
            return "";

        int lastSlash = string.lastIndexOf('/');
        if (lastSlash < 0)
            lastSlash = string.lastIndexOf('\\');

        // With "music/a.mp3", lastSlash is 5 and the result is "a.mp3". With "a.mp3" both searches
        // give -1 and the string comes back unchanged.
        if (lastSlash >= 0)
            string = string.substring(lastSlash + 1);

        return string;
    }

    /**
     * Reports whether markNotFound has flagged this key. The key must not be null, because
     * key.length() is called on it directly. An empty key returns false without opening the
     * preferences.
     */
    static boolean isMarkedNotFound(Context context, String key)
    {
        if (key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(CACHE_PREFS,
                    MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(CACHE_PREFS_NOTFOUND_PREFIX + key,
                        false);
            }
        }

        return false;
    }

    /**
     * Sets the not-found flag for a non-empty key; a null or empty key is ignored. apply() updates
     * the in-memory preferences at once and writes them to disk in the background.
     */
    private static void markNotFound(Context context, String key)
    {
        if ((key != null) && (key.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(CACHE_PREFS,
                    MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(CACHE_PREFS_NOTFOUND_PREFIX + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Every call adds one to activeDownloads, and every tracked terminal broadcast takes one away.
     * Reusing the same notification id makes each call update the one foreground notification
     * rather than add another.
     */
    private void showForegroundNotification(Notification notification)
    {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Shared by every instance of the service in the process and created lazily. The key and value
     * checks in registerCache matter because ConcurrentHashMap accepts no nulls.
     */
    private static Map<String,AudioCacheMap> cachesByKey = null;

    /**
     * A null cache removes the key's entry instead of storing null. A null or empty key does
     * nothing.
     */
    public static void registerCache(String key, AudioCacheMap cache)
    {
        if ((key != null) && (key.length() > 0)) {
            if (cachesByKey == null)
                cachesByKey = new ConcurrentHashMap<>();
            if (cachesByKey != null) {
                if (cache != null) {
                    cachesByKey.put(key, cache);
                } else
                    cachesByKey.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCache(String key)
    {
        return ((key != null) && (key.length() > 0) && (cachesByKey != null))
                ? cachesByKey.get(key) : null;
    }

    /**
     * The key that currentCache belongs to. Downloads are tagged with it so the receivers can tell
     * whether a result belongs to the current map. The LOADED handler also compares against it.
     */
    String currentKey = "";

    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * Number of downloads shown under the foreground notification. The receivers clamp it at zero,
     * and stop the foreground state when it gets there.
     */
    private int activeDownloads = 0;

    /**
     * hasChangedSinceSave compares these two times. lastActivityTime moves on each status change
     * and each load. lastSaveTime moves only when a save is confirmed.
     */
    private long lastSaveTime = 0;
    private long lastActivityTime = 0;

    /**
     * Key of the load in flight and key of the save in flight. A second request for the same key
     * is dropped. Each is cleared when its matching loader or saver broadcast arrives, and
     * onCreate sets both to "".
     */
    private String loadingFilename;
    private String savingFilename;
    /**
     * When this holds a key, that key is loaded as soon as the current save finishes, is cancelled
     * or fails. startLoading clears it once the load is started.
     */
    private String queuedKey = "";

    /**
     * Size argument passed to every AudioCacheMap that this service creates.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Skips the save when nothing has changed since the last confirmed save; otherwise starts
     * saving the current map under currentKey.
     */
    private void saveCurrentCache()
    {
        if (hasChangedSinceSave()) {
            startSaving(currentKey, currentCache);
        }
    }

    /**
     * The map calls this after it tries to delete an entry's file. On success it broadcasts
     * DELETED; on failure it broadcasts an error whose message contains the file path.
     */
    private AudioCacheMap.EntryDeleteListener deleteListener = new AudioCacheMap.EntryDeleteListener() {
        @Override
        public final void onEntryDeleted(String fileName, String filePath, boolean working)
        {
            if (working) {
                broadcastDeleted(fileName, filePath);
            } else
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Created when the service object is constructed, without a status listener. onCreate attaches
     * mapStatusListener later.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * When no map is registered for the key, a fresh one is made current, registered, and a load
     * of the key's file is started. When the loader later reports LOADED for this key, this method
     * runs again with create true. Whatever map is registered under the key then becomes current,
     * and if it is a different object, the previous current map is passed to its merge. In both
     * cases the chosen map gets this service's listeners.
     */
    final void switchCache(String key, boolean create)
    {
        boolean load = false;
        AudioCacheMap cache = getCache(key);
        if (cache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = mapStatusListener;
            registerCache(key, currentCache);
            load = true;
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = mapStatusListener;
            if (create && (currentCache != null) && (cache != currentCache))
                cache.merge(currentCache);
            currentCache = cache;
        }
        // currentKey is set before startLoading so that the LOADED handler's
        // cacheKey.equals(currentKey) check matches this load.
        currentKey = key;
        if (load)
            startLoading(key);
    }

    /**
     * Optional outside listener. It is told about each status change after the local broadcast,
     * and a null value skips that step.
     */
    private AudioCacheStatusListener statusListener = null;

    /**
     * Each status change moves lastActivityTime forward, so hasChangedSinceSave turns true and the
     * next saveCurrentCache writes the map. Listeners receive the status as its enum name in the
     * STATUS extra.
     */
    private AudioCacheStatusListener mapStatusListener = new AudioCacheStatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.Status status)
        {
            lastActivityTime = System.currentTimeMillis();
            broadcastManager.sendBroadcast(new Intent()
                    .setAction("com.galbetra.FelizCumpleSobrina.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.galbetra.FelizCumpleSobrina.extra.STATUS", status.name())
                    .putExtra("com.galbetra.FelizCumpleSobrina.extra.FILE", file));
            if (statusListener != null)
                statusListener.onStatusChanged(file, status);
        }
    };

    /**
     * These accessors read currentCache. After onDestroy has nulled it, they fall back to false,
     * CacheItem.empty() or "".
     */
    @Override
    public final boolean hasItem(String fileNameOrUrl)
    {
        return ((currentCache != null)
                && currentCache.hasItem(fileNameOrUrl));
    }

    @Override
    public final boolean isItemCached(String fileNameOrUrl)
    {
        return ((currentCache != null)
                && currentCache.isCached(fileNameOrUrl));
    }

    @Override
    public final CacheItem getItem(String fileNameOrUrl)
    {
        return ((currentCache != null)
                ? currentCache.getItem(fileNameOrUrl) : CacheItem.empty());
    }

    @Override
    public final String getCacheDirectory()
    {
        return ((currentCache != null) ? currentCache.getDirectory() : "");
    }

    @Override
    public final String getItemFilePath(String fileNameOrUrl)
    {
        return ((currentCache != null)
                ? currentCache.getFilePath(fileNameOrUrl) : "");
    }

    @Override
    public final String getItemFileName(String url)
    {
        return ((currentCache != null)
                ? currentCache.getFileName(url) : "");
    }

    /**
     * The setters do nothing when currentCache is null, so calls made after onDestroy are dropped
     * without an error.
     */
    @Override
    public final void setItemCached(String fileName, boolean isCached)
    {
        if (currentCache != null)
            currentCache.setCached(fileName, isCached);
    }

    @Override
    public final void setItemStatus(String fileName, CacheItem.Status status)
    {
        if (currentCache != null)
            currentCache.setStatus(fileName, status);
    }

    @Override
    public final void setItemStatusAt(String fileName, int index,
            CacheItem.Status status)
    {
        if (currentCache != null)
            currentCache.setStatusAt(fileName, index, status);
    }

    @Override
    public final void setItemProgress(String fileName, int progress)
    {
        if (currentCache != null)
            currentCache.setProgress(fileName, progress);
    }

    /**
     * Takes the map registered under cacheKey, merges the current map into it, makes it current
     * and registers it under currentKey. It then deletes cacheKey's file, flags that key as not
     * found and drops its registry entry. Returns false, changing nothing, for an empty key, for
     * the current key itself, or when no map is registered for the key. Example: currentKey "A"
     * and cacheKey "B". B's map becomes A's map, B's file is deleted, "notfound_B" becomes true,
     * and getCache("B") then returns null.
     */
    private boolean mergeCache(String cacheKey)
    {
        if ((cacheKey != null) && (cacheKey.length() > 0)
                && !cacheKey.equals(currentKey)) {
            AudioCacheMap cache = getCache(cacheKey);
            if (cache != null) {
                cache.deleteListener = deleteListener;
                cache.statusListener = mapStatusListener;
                if ((cache != currentCache) && (currentCache != null))
                    cache.merge(currentCache);
                currentCache = cache;
                // Registering under currentKey makes later getCache(currentKey) calls and saves
                // use the merged map, not the map that was current before.
                registerCache(currentKey, currentCache);

                // The merged cache file is no longer needed.
                File cacheFile = getFileStreamPath(cacheKey);
                String cacheFilePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback() {
                        @Override
                        public final void onResult(boolean isSuccess)
                        {
                            // Nothing to do once the file is gone.
                        }
                    }).execute(cacheFilePath);
                }
                // Records that the merged file is gone, so that isMarkedNotFound reports it from
                // now on.
                markNotFound(this, cacheKey);
                if ((cacheKey != null) && (cacheKey.length() > 0) && (cachesByKey != null))
                    cachesByKey.remove(cacheKey);
                return true;
            }
        }
        return false;
    }

    /**
     * Turns loader results into this service's state changes and AudioCache broadcasts. Plain
     * loads are matched against loadingFilename or currentKey. Merge-and-delete loads are handled
     * separately and never touch loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galbetra.FelizCumpleSobrina.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.FILENAME");
                if ((cacheKey != null) && (cacheKey.length() > 0)) {
                    // A merge-and-delete load is broadcast as LOADED only when mergeCache actually
                    // adopted a registered map.
                    if (intent.getBooleanExtra("com.galbetra.FelizCumpleSobrina.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache with currentCache,
                        // and then delete the file.
                        if (mergeCache(cacheKey)) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(cacheKey);
                        }
                    } else if (cacheKey.equals(currentKey)) {
                        switchCache(cacheKey, true);
                        if (cacheKey.equals(queuedKey))
                            queuedKey = "";
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(cacheKey);
                        loadingFilename = "";
                    }
                }
            } else if ("com.galbetra.FelizCumpleSobrina.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.FILENAME");
                if ((cacheKey != null) && cacheKey.equals(loadingFilename)) {
                    broadcastCancelled(cacheKey);
                    loadingFilename = "";
                }
            } else if ("com.galbetra.FelizCumpleSobrina.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheKey = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.FILENAME");
                // For a merge-and-delete load, a missing file only sets the not-found flag and
                // sends no broadcast. markNotFound itself ignores a null or empty key.
                if (intent.getBooleanExtra("com.galbetra.FelizCumpleSobrina.extra.MERGE_AND_DELETE", false)) {
                    // Remember in Preferences that this cache file is missing.
                    markNotFound(AudioCacheService.this, cacheKey);
                } else if ((cacheKey != null) && cacheKey.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.galbetra.FelizCumpleSobrina.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.galbetra.FelizCumpleSobrina.extra.MERGE_AND_DELETE", false)) {
                    if ((cacheKey != null) && cacheKey.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each saver outcome counts only when its key equals savingFilename. The handler then clears
     * savingFilename and starts any queued load, so a queued load begins only after the save has
     * ended. Only SAVED moves lastSaveTime, so after a cancel or an error hasChangedSinceSave
     * stays true and the next saveCurrentCache tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galbetra.FelizCumpleSobrina.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.FILENAME");
                if ((cacheKey != null) && (cacheKey.equals(savingFilename))) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.galbetra.FelizCumpleSobrina.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.galbetra.FelizCumpleSobrina.extra.FILENAME", cacheKey));
                    savingFilename = "";
                    if ((queuedKey != null) && (queuedKey.length() > 0)) {
                        startLoading(queuedKey);
                        queuedKey = "";
                    }
                }
            } else if ("com.galbetra.FelizCumpleSobrina.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.FILENAME");
                if ((cacheKey != null) && (cacheKey.equals(savingFilename))) {
                    broadcastCancelled(cacheKey);
                    savingFilename = "";
                    if ((queuedKey != null) && (queuedKey.length() > 0)) {
                        startLoading(queuedKey);
                        queuedKey = "";
                    }
                }
            } else if ("com.galbetra.FelizCumpleSobrina.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.FILENAME");
                if ((cacheKey != null) && (cacheKey.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";
                    if ((queuedKey != null) && (queuedKey.length() > 0)) {
                        startLoading(queuedKey);
                        queuedKey = "";
                    }
                }
            }
        }
    }

    /**
     * Example: lastSaveTime 1000 and a status change at 1500 give true. A confirmed save at 2000
     * turns it false until the next change.
     */
    private boolean hasChangedSinceSave()
    {
        return (lastActivityTime > lastSaveTime);
    }

    /**
     * URLs whose download has been queued or reported as downloading. It is created lazily and set
     * back to null when it empties, so each reader checks it for null first.
     */
    private Set<String> pendingDownloads = null;

    private void addPendingDownload(String url)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    /**
     * A null set or a null argument gives false, so this is safe to call before any download has
     * started.
     */
    final boolean isPendingDownload(String fileNameOrUrl)
    {
        return ((pendingDownloads != null) && (fileNameOrUrl != null)
                && (pendingDownloads.contains(fileNameOrUrl)));
    }

    /**
     * Built once and reused. Its channel id matches the channel onCreate creates on API 26 and
     * later. setContentText and setProgress change this shared builder, so their values carry into
     * every later build until they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Shorthand for a download with no overwrite and no autoplay.
     */
    @Override
    public final boolean downloadItem(String url)
    {
        return requestDownload(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, when it is cached and its file exists, or when
     * a new download has been queued. Returns false for a null or empty URL, when there is no
     * current map, or when CacheWifiPolicy refuses caching. A cached entry whose file has gone
     * missing falls through and is downloaded again.
     */
    @Override
    public final boolean requestDownload(String url, boolean overwrite,
            boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPendingDownload(url)) // Download already started
            return true;

        if ((currentCache != null) && (url != null) && (url.length() > 0)) {
            // With overwrite true this check is skipped and a new download is always queued.
            if (!overwrite && currentCache.isCached(url)) {
                String filePath = currentCache.getFilePath(url);
                if (new File(filePath).exists()) {
                    // A hit is reported as ALREADY_IN_CACHE, with the entry set to READY; nothing
                    // is downloaded and the counter is not touched.
                    currentCache.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, filePath);
                    return true;
                }
            }

            if (CacheWifiPolicy.isCachingAllowed()) {
                currentCache.setStatus(url, CacheItem.Status.QUEUED);
                File cacheDir = new File(currentCache.getDirectory());
                // mkdirs returns false when the directory already exists, so its result is not
                // checked here.
                cacheDir.mkdirs();
                // The new file name is stored before the intent is built, so getFilePath(url)
                // below resolves to that name.
                String fileName = currentCache.newFileName(url);
                currentCache.setFileName(url, fileName);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI", url);
                intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.TO_PATH", currentCache.getFilePath(url));
                intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.AUTOPLAY", autoplay);
                // Tags the download with the current key. If the cache is switched before the
                // download finishes, the receiver can still route the result to the right map.
                intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The overwrite parameter decides only the cache check above; the downloader is
                // always sent false here.
                intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.galbetra.FelizCumpleSobrina.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Shown and counted only for a queued download, whose terminal broadcast counts it
                // back down.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showForegroundNotification(notification);
                startService(intent);
                // Added after the service has started. The DOWNLOADING broadcast adds the URL
                // again, which an ArraySet ignores.
                addPendingDownload(url);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true whenever the URL is cached and caching is allowed, even though the delete runs
     * later. The real result arrives as a DELETED or ERROR broadcast. When the file is already
     * gone, the entry is only marked uncached and READY, and nothing is broadcast. An empty path
     * returns true and changes nothing.
     */
    @Override
    public final boolean deleteItem(final String url)
    {
        if ((currentCache != null) && (url != null) && (url.length() > 0)
                && CacheWifiPolicy.isCachingAllowed() && currentCache.isCached(url)) {
            final String filePath = currentCache.getFilePath(url);
            if ((filePath != null) && (filePath.length() > 0)) {
                if (new File(filePath).exists()) {
                    new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean isSuccess)
                        {
                            // Runs after the background delete and reads currentCache at that
                            // moment, which is not necessarily the map that held the URL when the
                            // request was made.
                            if (isSuccess) {
                                currentCache.setCached(url, false);
                                currentCache.setStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, filePath);
                            } else {
                                broadcastErrorMessage(url,
                                        getString(R.string.unable_to_delete_file,
                                                filePath));
                            }
                        }
                    }).execute(filePath);
                } else {
                    currentCache.setCached(url, false);
                    currentCache.setStatus(url, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Set in onCreate. Every broadcast helper uses it, so none of them may run earlier.
     */
    LocalBroadcastManager broadcastManager = null;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when a client binds again after every
        // client has unbound.
        return true;
    }


    /**
     * Created and registered in onCreate, and unregistered and nulled in onDestroy. The null
     * checks stop a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;

    /**
     * Each downloader action is acted on only when FROM_URI is non-empty and the download is
     * tagged with currentKey or the current map already knows the URL. The actions are tested one
     * after another rather than with else-if, but each intent carries a single action, so one
     * block runs at most.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra(
                    "com.galbetra.FelizCumpleSobrina.extra.AUDIO_CACHE_FILENAME");
            final boolean filenameMatch =
                    ((fileName != null) && fileName.equals(currentKey));

            // Adding the URL here marks it as pending even when this service did not queue it, so
            // its terminal broadcast will lower the counter.
            if ("com.galbetra.FelizCumpleSobrina.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri =
                        intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (filenameMatch
                        || currentCache.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.galbetra.FelizCumpleSobrina.AudioCache.broadcast.DOWNLOADING")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI", fromUri)
                            .putExtra("com.galbetra.FelizCumpleSobrina.extra.TO_PATH", toPath));

                }
            }
            if ("com.galbetra.FelizCumpleSobrina.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri =
                        intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (filenameMatch || currentCache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.TO_PATH");
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.galbetra.FelizCumpleSobrina.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.galbetra.FelizCumpleSobrina.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // pending has to be worked out before the URL is removed, because
                        // isPendingDownload would return false once it is gone.
                        boolean pending = filenameMatch || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (pending) {
                            // Example: two queued downloads make the count 2. The first DOWNLOADED
                            // lowers it to 1 and the notification stays. The second lowers it to
                            // 0, the map is saved if it changed, and stopForeground(true) removes
                            // the notification.
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for every DOWNLOADED result tagged with another key, even when the
                    // block above has already updated the current map. Because that block already
                    // removed the URL from pendingDownloads, the updater's SAVED does not lower
                    // the counter a second time.
                    if (!filenameMatch) {
                        // The download belongs to another cache file; let
                        // AudioCacheUpdater record it there.
                        final String toPath = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.TO_PATH");
                        if ((fileName != null) && !fileName.isEmpty()
                                && (fromUri != null) && !fromUri.isEmpty()
                                && (toPath != null) && !toPath.isEmpty()) {
                            Intent callIntent = new Intent(
                                    "com.galbetra.FelizCumpleSobrina.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                callIntent.putExtras(intent.getExtras());
                            callIntent.putExtra("com.galbetra.FelizCumpleSobrina.extra.AUDIO_CACHE_FILENAME",
                                    fileName);
                            callIntent.putExtra("com.galbetra.FelizCumpleSobrina.extra.KEY", fromUri);
                            callIntent.putExtra("com.galbetra.FelizCumpleSobrina.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, callIntent);
                        }
                    }
                }
            }

            // Refreshes the shared notification with the target file's base name and the byte
            // counts. The casts to int keep only the low 32 bits, so values above
            // Integer.MAX_VALUE wrap.
            if ("com.galbetra.FelizCumpleSobrina.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri =
                        intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (filenameMatch
                        || currentCache.hasItem(fromUri))) {
                    final long progress = intent.getLongExtra(
                            "com.galbetra.FelizCumpleSobrina.extra.PROGRESS_BYTES", 0);
                    final long progressTotal = intent.getLongExtra(
                            "com.galbetra.FelizCumpleSobrina.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.TO_PATH");
                    // A path of "/files/audio/song.mp3" is shown as "song.mp3"; a missing path
                    // shows "".
                    String resourceName = ((filePath != null) ? baseName(filePath) : "");
                    Notification notification = getNotificationBuilder()
                            .setContentText(resourceName)
                            .setProgress((int) progressTotal, (int) progress, false)
                            .build();
                    // Uses the foreground notification's id, so the progress replaces that
                    // notification's content and no second notification is posted.
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }
            }

            // Marks the entry CANCELLED and settles the counter, but sends no AudioCache broadcast
            // of its own; status listeners still hear about the change through mapStatusListener.
            if ("com.galbetra.FelizCumpleSobrina.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri =
                        intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (filenameMatch
                        || currentCache.hasItem(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean pending = filenameMatch || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (pending) {
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.galbetra.FelizCumpleSobrina.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri =
                        intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (filenameMatch
                        || currentCache.hasItem(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage =
                            intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        // The downloader's message goes out in the FILE extra.
                        // broadcastErrorMessage, by contrast, puts its message in ERROR_MESSAGE
                        // and the file name in FILE.
                        broadcastManager.sendBroadcast(new Intent()
                                .setAction("com.galbetra.FelizCumpleSobrina.AudioCache.broadcast.ERROR")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.galbetra.FelizCumpleSobrina.extra.FILE", errorMessage));
                    } else
                        broadcastError();
                    boolean pending = filenameMatch || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (pending) {
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by the system every time a client explicitly starts the service
     * by calling android.content.Context#startService, providing the arguments
     * it supplied and a unique integer token representing the start request.
     * Do not call this method directly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Callers must set an action, because action.equals is called on it directly.
        String action = intent.getAction();
        if (action.equals("com.galbetra.FelizCumpleSobrina.AudioCache.action.START")) {
            // Nothing to do here.
        } else if (action.equals("com.galbetra.FelizCumpleSobrina.AudioCache.action.SAVE_CACHE")) {
            String cacheKey = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.FILENAME");
            // An empty FILENAME falls back to currentKey. When both are empty, startSaving
            // receives the empty key and does nothing.
            if (((cacheKey == null) || cacheKey.isEmpty())
                    && (currentKey != null) && (currentKey.length() > 0)) {
                cacheKey = currentKey;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless something has changed since the
            // last confirmed save.
            if (!intent.getBooleanExtra("com.galbetra.FelizCumpleSobrina.extra.ONLY_IF_CHANGED", false)
                    || hasChangedSinceSave()) {
                saveCache(cacheKey);
            }
        } else if (action.equals("com.galbetra.FelizCumpleSobrina.AudioCache.action.LOAD_CACHE")) {
            String cacheKey = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.FILENAME");
            if (((cacheKey == null) || cacheKey.isEmpty())
                    && (currentKey != null) && (currentKey.length() > 0)) {
                cacheKey = currentKey;
            }
            // The loaded map becomes current only when this key equals currentKey; the loader
            // receiver ignores a plain LOADED for any other key.
            startLoading(cacheKey);
        } else if (action.equals("com.galbetra.FelizCumpleSobrina.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.galbetra.FelizCumpleSobrina.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI");
            boolean overwrite =
                    intent.getBooleanExtra("com.galbetra.FelizCumpleSobrina.extra.OVERWRITE", false);
            boolean autoplay =
                    intent.getBooleanExtra("com.galbetra.FelizCumpleSobrina.extra.AUTOPLAY", false);
            PendingIntent pendingIntent =
                    intent.getParcelableExtra("com.galbetra.FelizCumpleSobrina.extra.AUTOPLAY_INTENT");
            requestDownload(url, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.galbetra.FelizCumpleSobrina.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI");
            deleteItem(url);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start requests are pending.
        return START_NOT_STICKY;
    }

    /**
     * Sets up broadcastManager first, because every receiver below is registered on it. The
     * "audio_cache" channel must exist on API 26 and later before startForeground posts a
     * notification on it.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // The shared EMPTY map is replaced by a fresh map, so that status listeners and entries
        // are never attached to that shared instance.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY))
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        currentCache.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.galbetra.FelizCumpleSobrina.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.galbetra.FelizCumpleSobrina.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.galbetra.FelizCumpleSobrina.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.galbetra.FelizCumpleSobrina.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.galbetra.FelizCumpleSobrina.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.galbetra.FelizCumpleSobrina.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.galbetra.FelizCumpleSobrina.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.galbetra.FelizCumpleSobrina.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The in-flight markers start as "" once the receivers that clear them are in
                // place.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.galbetra.FelizCumpleSobrina.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.galbetra.FelizCumpleSobrina.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.galbetra.FelizCumpleSobrina.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.galbetra.FelizCumpleSobrina.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.galbetra.FelizCumpleSobrina.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.galbetra.FelizCumpleSobrina.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.galbetra.FelizCumpleSobrina.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver = null;

    /**
     * Handles the results of downloads that FileDownloaderReceiver passed to AudioCacheUpdater.
     * SAVED runs the autoplay intent and always broadcasts DOWNLOADED. CANCELLED and ERROR act
     * only on pending keys and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galbetra.FelizCumpleSobrina.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.PATH");
                    if (intent.getBooleanExtra("com.galbetra.FelizCumpleSobrina.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.galbetra.FelizCumpleSobrina.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // Only a URL still in pendingDownloads lowers the counter. If
                    // FileDownloaderReceiver already settled it for the current map, this only
                    // repeats the DOWNLOADED broadcast.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("com.galbetra.FelizCumpleSobrina.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.galbetra.FelizCumpleSobrina.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The receivers are unregistered first, so no late broadcast reaches the half-cleared state.
     * savingFilename is reset before saveCurrentCache, so the duplicate check in startSaving
     * cannot block this final save. startSaving registers the map under its key, which keeps it
     * reachable through getCache after currentCache is nulled here.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (currentCache != null) {
            // The map lives on in the static registry, so its listeners are detached and it no
            // longer calls back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Every broadcast helper sends through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process that are registered for the action receive it.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.galbetra.FelizCumpleSobrina.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI", fromUri)
                .putExtra("com.galbetra.FelizCumpleSobrina.extra.TO_PATH", toPath));
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.galbetra.FelizCumpleSobrina.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI", fromUri)
                .putExtra("com.galbetra.FelizCumpleSobrina.extra.TO_PATH", toPath));
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.galbetra.FelizCumpleSobrina.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI", fromUri)
                .putExtra("com.galbetra.FelizCumpleSobrina.extra.TO_PATH", toPath));
    }

    /**
     * Sends the ERROR action with an empty FILE extra and no message; listeners cannot tell from
     * it which file failed.
     */
    final void broadcastError()
    {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.galbetra.FelizCumpleSobrina.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.galbetra.FelizCumpleSobrina.extra.FILE", ""));
    }

    final void broadcastErrorMessage(String fileName, String message)
    {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.galbetra.FelizCumpleSobrina.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.galbetra.FelizCumpleSobrina.extra.ERROR_MESSAGE", message)
                .putExtra("com.galbetra.FelizCumpleSobrina.extra.FILE", fileName));
    }

    final void broadcastLoaded(String cacheKey)
    {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.galbetra.FelizCumpleSobrina.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.galbetra.FelizCumpleSobrina.extra.FILENAME", cacheKey));
    }

    final void broadcastCancelled(String cacheKey)
    {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.galbetra.FelizCumpleSobrina.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.galbetra.FelizCumpleSobrina.extra.FILENAME", cacheKey));
    }

    /**
     * Saves the current map under the given key, which need not be currentKey; the map is then
     * registered under that key as well.
     */
    final void saveCache(String cacheKey)
    {
        startSaving(cacheKey, currentCache);
    }

    /**
     * Does nothing for an empty key, a null map, or a key that is already being saved. A save for
     * a different key while another is in flight replaces savingFilename, so only the newer save's
     * outcome is matched by the saver receiver. The map is registered before the saver starts, so
     * getCache(cacheKey) returns it.
     */
    private void startSaving(String cacheKey, AudioCacheMap cacheMap)
    {
        if ((cacheKey == null) || (cacheKey.length() == 0)
                || (cacheMap == null) || cacheKey.equals(savingFilename))
            return;

        Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(cacheKey, cacheMap);
        serviceIntent.putExtra("com.galbetra.FelizCumpleSobrina.extra.FILENAME", cacheKey);
        savingFilename = cacheKey;

        ContextCompat.startForegroundService(this, serviceIntent);
    }

    /**
     * Does nothing for an empty key or a key that is already loading. The loader's outcome is
     * matched against loadingFilename by AudioCacheLoaderReceiver. Clearing queuedKey stops a
     * pending save outcome from starting the same load a second time.
     */
    final void startLoading(String cacheKey)
    {
        if ((cacheKey == null) || (cacheKey.length() == 0)
                || cacheKey.equals(loadingFilename))
            return;

        Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
        serviceIntent.putExtra("com.galbetra.FelizCumpleSobrina.extra.FILENAME", cacheKey);
        loadingFilename = cacheKey;
        startService(serviceIntent);
        if (cacheKey.equals(queuedKey))
            queuedKey = "";
    }

}
