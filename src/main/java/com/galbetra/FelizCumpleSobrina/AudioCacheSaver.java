/*
 * Handles one save request at a time on the IntentService worker thread, and holds the helpers
 * that the cache services share: startForeground for the notification from Android O on, resultOf
 * for result broadcasts, and save, which serializes a map while holding its lock. onDestroy sets a
 * flag that turns a late request into CANCELLED.
 */
package com.galbetra.FelizCumpleSobrina;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map registered with AudioCacheService under the FILENAME key to the file of
 * that name in the app's files directory and broadcasts SAVED, ERROR or CANCELLED with the
 * request's extras.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Volatile, because onDestroy writes it on the main thread and the worker reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * This service and AudioCacheUpdater are started with startForegroundService, so from Android
     * O on they must show a notification, on the channel AudioCacheService creates, while they run.
     */
    static void startForeground(Service service, int id)
    {
        // Below O the service runs without a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
    }

    /** The result broadcast of a request of these services, with the request's extras. */
    static Intent resultOf(String action, Intent request)
    {
        // The request's extras are copied into the result, so a requester can tag a request and
        // recognise its answer; CATEGORY_DEFAULT is added to the broadcast.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    static void save(Context context, String key, AudioCacheMap cache) throws IOException
    {
        // MODE_PRIVATE replaces any earlier file with the same name.
        ObjectOutputStream out = new ObjectOutputStream(
                new BufferedOutputStream(context.openFileOutput(key, MODE_PRIVATE)));
        try {
            // The map's methods lock on the map, so none of them can change it while it is being
            // written.
            synchronized (cache) {
                out.writeObject(cache);
            }
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Id 1 here and id 2 in AudioCacheUpdater keep the two notifications separate.
        startForeground(this, 1);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String key = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(key);
        // ERROR stays the result when the key has no registered map.
        String result = "com.galbetra.FelizCumpleSobrina.AudioCacheSaver.broadcast.ERROR";
        if (cancelled) {
            result = "com.galbetra.FelizCumpleSobrina.AudioCacheSaver.broadcast.CANCELLED";
        } else if (cache != null) {
            try {
                save(this, key, cache);
                result = "com.galbetra.FelizCumpleSobrina.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultOf(result, intent)
                .putExtra("com.galbetra.FelizCumpleSobrina.extra.FILENAME", key));
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
