/*
 * Handles one load request at a time on the IntentService worker thread. load reads and
 * deserializes the stored map; onHandleIntent registers it and reports the outcome by local
 * broadcast; onDestroy sets a flag that makes a request finishing after the service stops discard
 * its map. AudioCacheUpdater reuses load to read maps that are not open.
 */
package com.galbetra.FelizCumpleSobrina;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache map stored under the FILENAME key in the app's files directory, registers it
 * with AudioCacheService under that key and broadcasts LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Written on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * A missing class or data of the wrong type becomes an IOException, so callers handle every
     * read failure alike; a missing file stays a FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String key) throws IOException
    {
        ObjectInputStream in = new ObjectInputStream(
                new BufferedInputStream(context.openFileInput(key)));
        try {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String key = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.FILENAME");
        String result;
        try {
            AudioCacheMap cache = load(this, key);
            // The flag is checked after reading, so a cancelled request's map is read but never
            // registered.
            if (cancelled) {
                result = "com.galbetra.FelizCumpleSobrina.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.registerCache(key, cache);
                result = "com.galbetra.FelizCumpleSobrina.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught ahead of IOException, its superclass, so a missing file is reported
            // separately from other errors.
            result = "com.galbetra.FelizCumpleSobrina.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "com.galbetra.FelizCumpleSobrina.AudioCacheLoader.broadcast.ERROR";
        }
        // FILENAME is put after the copied extras, so the reported key is the one this request
        // used.
        LocalBroadcastManager.getInstance(this).sendBroadcast(AudioCacheSaver.resultOf(result, intent)
                .putExtra("com.galbetra.FelizCumpleSobrina.extra.FILENAME", key));
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
