/*
 * Runs the deletes on a background thread and hands a single all-succeeded flag to an optional
 * callback in onPostExecute.
 */
package com.galbetra.FelizCumpleSobrina;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports whether every one was deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onResult(boolean isSuccess);
    }

    private final FileDeleteCallback callback;

    public AsyncFileDeleter(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // The loop keeps going after a failure so that every path is tried. One failed delete,
        // such as a missing file, makes the result false; an empty list of paths gives true.
        boolean deleted = true;
        for (String path : paths) {
            if (!new File(path).delete())
                deleted = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        if (callback != null)
            callback.onResult(deleted);
    }
}
