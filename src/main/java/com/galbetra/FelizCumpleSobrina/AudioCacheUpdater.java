/*
 * Handles one request at a time on the IntentService worker thread, running as a foreground
 * service from onCreate on. It takes the target map from AudioCacheService, from
 * AudioCacheLoader.load or as a new default-size map, writes the entry through AudioCacheMap's
 * setters, stores the map with AudioCacheSaver.save and reports by local broadcast. onDestroy sets
 * a flag that turns a late request into CANCELLED.
 */
package com.galbetra.FelizCumpleSobrina;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download that finished for a cache other than AudioCacheService's
 * current one: the url KEY, downloaded to PATH, becomes a cached DOWNLOADED entry of the cache
 * AUDIO_CACHE_FILENAME, which is then stored. SAVED, ERROR or CANCELLED is broadcast with the
 * request's extras, KEY and PATH.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startForeground(this, 2);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action returns without sending a broadcast.
        if (!"com.galbetra.FelizCumpleSobrina.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String cacheKey = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.KEY");
        String path = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.PATH");
        String result;
        if (cancelled) {
            result = "com.galbetra.FelizCumpleSobrina.AudioCacheUpdater.broadcast.CANCELLED";
        } else {
            try {
                // The cache in memory when it is open, else its stored file, else a new one.
                AudioCacheMap cache = AudioCacheService.getCache(cacheKey);
                if (cache == null) {
                    try {
                        // Only a missing file leads to a new map; any other read failure is caught
                        // below and reported as ERROR.
                        cache = AudioCacheLoader.load(this, cacheKey);
                    } catch (FileNotFoundException e) {
                        // The new map has no delete listener, so entries it evicts lose their
                        // files without notice.
                        cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // Only the last part of the path is kept: a path ending in audio_cache/song.mp3
                // becomes song.mp3. getFilePath therefore leads back to PATH only when the file
                // sits in the cache directory.
                cache.setFileName(key, new File(path).getName());
                cache.setCached(key, true);
                // The cached flag set just before survives, because only NONE clears it.
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                // When the map came from AudioCacheService, that open map is both changed and
                // stored.
                AudioCacheSaver.save(this, cacheKey, cache);
                result = "com.galbetra.FelizCumpleSobrina.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "com.galbetra.FelizCumpleSobrina.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(AudioCacheSaver.resultOf(result, intent)
                .putExtra("com.galbetra.FelizCumpleSobrina.extra.KEY", key)
                .putExtra("com.galbetra.FelizCumpleSobrina.extra.PATH", path));
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
