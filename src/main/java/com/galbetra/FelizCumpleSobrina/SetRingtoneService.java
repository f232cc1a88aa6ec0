/*
 * Handles one request at a time on the IntentService worker thread. It picks the public folder
 * from the sound type, copies the asset into shared storage, registers the copy and sets it as the
 * default. It then reports the outcome with a local broadcast. From Android 10 the media store
 * creates the entry first and the copy is written through its uri; before that the file is written
 * directly and its path registered afterwards.
 */
package com.galbetra.FelizCumpleSobrina;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a bundled track to the public folder for its sound type, adds it to the media store
 * and makes it the default ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Intent extra keys for the AudioItem to install, the asset folder it lives under and the
     * RingtoneManager type.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.galbetra.FelizCumpleSobrina." +
            "SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.galbetra.FelizCumpleSobrina." +
            "SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.galbetra.FelizCumpleSobrina." +
            "SetRingtoneService.RINGTONE_TYPE";
    /**
     * Actions of the local broadcasts sent on success or on any failure; the error broadcast
     * carries the exception message.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.galbetra.FelizCumpleSobrina." +
            "SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.galbetra.FelizCumpleSobrina." +
            "SetRingtoneService.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.galbetra.FelizCumpleSobrina." +
            "extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // item must be present: it is read before the try block, so a missing extra throws here
        // instead of ending in an error broadcast.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The file name is the last segment of item.uri, e.g. "tracks/song.mp3" gives "song.mp3";
        // it names the shared copy and drives the MIME guess.
        String name = new File(item.uri).getName();
        String folder;
        // Any type other than notification or alarm falls into the ringtones folder, the same
        // default the type extra uses.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                folder = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                folder = Environment.DIRECTORY_ALARMS;
                break;
            default:
                folder = Environment.DIRECTORY_RINGTONES;
                break;
        }
        Intent result;
        try {
            // The asset path is the folder extra, a slash, then item.uri in full, e.g. "audio" and
            // "song.mp3" give "audio/song.mp3".
            InputStream in = getAssets().open(intent.getStringExtra(EXTRA_AUDIO_FOLDER) + "/" + item.uri);
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // At most one flag is true; a type outside the three marks none, even though the file
            // goes to the ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store places the file in the shared folder and the
                // track is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                // insert returns null when the media store refuses the row; the copy is then
                // skipped and the null check below reports it.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(in, resolver.openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(folder);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                // The DATA column points the media store at the file just written, which is why
                // the copy comes before the insert here.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // Both branches meet here, so a refused insert on either path becomes an exception and
            // takes the error route.
            if (uri == null) {
                throw new IOException("The media store did not add " + name);
            }
            // Reached only after both the copy and the insert succeeded.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (Exception e) {
            // Catching Exception also covers a missing asset, a refused storage or settings write
            // and runtime failures; the message may be null.
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // Every category on an intent must appear in a filter for it to match, so receivers must
        // list the default category.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies in 8192-byte chunks until read returns -1 and closes both streams even when a read or
     * write throws, so callers hand over both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
