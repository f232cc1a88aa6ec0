package com.galbetra.FelizCumpleSobrina;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Handles one download per queued intent on the worker thread. Each DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR broadcast copies the request's extras and adds FROM_URI.
 */
public class FileDownloader extends IntentService {
    DownloadProgress progress;
    LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(String str, String str2, String str3, Collection<String> collection, boolean z, Intent intent) {
        File file = null;
        // Returns null when either argument is null, or when the download throws IOException.
        if (!(str == null || str2 == null)) {
            File file2 = new File(str2);
            if (file2.isDirectory()) {
                String fileName = URLUtil.guessFileName(str, (String) null, (String) null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file2 = new File(file2, fileName);
            }
            // With OVERWRITE false and the file already present, nothing is fetched and the
            // existing file is returned as if it were downloaded.
            if (z || !file2.exists()) {
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService("wifi")).createWifiLock(1, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees the lock
                        // however often it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // The download still runs without the lock if acquire is refused.
                            e.printStackTrace();
                        }
                    }
                    String absolutePath = file2.getAbsolutePath();
                    Intent intent2 = new Intent();
                    intent2.setAction("com.galbetra.FelizCumpleSobrina.FileDownloader.broadcast.DOWNLOADING");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    if (intent != null) {
                        intent2.putExtras(intent.getExtras());
                    }
                    intent2.putExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI", str);
                    intent2.putExtra("com.galbetra.FelizCumpleSobrina.extra.TO_PATH", absolutePath);
                    this.broadcastManager.sendBroadcast(intent2);
                    this.progress = new DownloadProgress(str, new Intent(intent));
                    HttpDownloader.download(str, file2, str3, collection, this.progress);
                    // Set only after download returns normally; a null result means onHandleIntent
                    // sends no DOWNLOADED broadcast.
                    file = file2;
                } catch (IOException e2) {
                    e2.printStackTrace();
                    broadcastError(str, e2.getMessage(), intent);
                } finally {
                    // isHeld guards the case where acquire threw and the lock was never taken.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                file = file2;
            }
        }
        return file;
    }

    private void broadcastCancelled(String str, Intent intent) {
        Intent intent2 = new Intent();
        intent2.setAction("com.galbetra.FelizCumpleSobrina.FileDownloader.broadcast.CANCELLED");
        intent2.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
            intent2.putExtras(intent.getExtras());
        }
        intent2.putExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI", str);
        this.broadcastManager.sendBroadcast(intent2);
    }

    private void broadcastError(String str, String str2, Intent intent) {
        Intent intent2 = new Intent();
        intent2.setAction("com.galbetra.FelizCumpleSobrina.FileDownloader.broadcast.ERROR");
        intent2.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
            intent2.putExtras(intent.getExtras());
        }
        intent2.putExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI", str);
        intent2.putExtra("com.galbetra.FelizCumpleSobrina.extra.ERROR_MESSAGE", str2);
        this.broadcastManager.sendBroadcast(intent2);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Also flags the active progress listener, so it stops reporting and returns true from
        // onProgress.
        this.cancelled = true;
        if (this.progress != null) {
            this.progress.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.fromUri = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI");
        // 0 when absent, which disables the timestamp check in onStartCommand.
        this.timestamp = intent.getLongExtra("com.galbetra.FelizCumpleSobrina.extra.TIMESTAMP", 0);
        String stringExtra = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.TO_PATH");
        String stringExtra2 = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.ACCEPT_HEADER");
        ArrayList<String> stringArrayListExtra = intent.getStringArrayListExtra("com.galbetra.FelizCumpleSobrina.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so existing files are replaced unless the caller passes false.
        boolean booleanExtra = intent.getBooleanExtra("com.galbetra.FelizCumpleSobrina.extra.OVERWRITE", true);
        if (this.fromUri == null || stringExtra == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        String absolutePath;
        File downloadFile = downloadFile(this.fromUri, stringExtra, stringExtra2, stringArrayListExtra, booleanExtra, intent);
        // Checked before the result, so a download cancelled mid-way reports CANCELLED even if a
        // file was returned.
        if (this.cancelled) {
            broadcastCancelled(this.fromUri, intent);
        } else if (downloadFile != null) {
            absolutePath = downloadFile.getAbsolutePath();
            String str = this.fromUri;
            Intent intent2 = new Intent();
            intent2.setAction("com.galbetra.FelizCumpleSobrina.FileDownloader.broadcast.DOWNLOADED");
            intent2.addCategory("android.intent.category.DEFAULT");
            if (intent != null) {
                intent2.putExtras(intent.getExtras());
            }
            intent2.putExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI", str);
            intent2.putExtra("com.galbetra.FelizCumpleSobrina.extra.TO_PATH", absolutePath);
            this.broadcastManager.sendBroadcast(intent2);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        // Cancels are handled here, not in onHandleIntent, because the worker thread is busy with
        // the current download until it finishes.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.galbetra.FelizCumpleSobrina.FileDownloader.action.CANCEL")) {
                action = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI");
                long longExtra = intent.getLongExtra("com.galbetra.FelizCumpleSobrina.extra.TIMESTAMP", 0);
                // A cancel request issued before the current download started is ignored
                boolean z = (longExtra == 0 || this.timestamp == 0) ? true : longExtra >= this.timestamp;
                // A cancel with no FROM_URI stops whatever is running. An empty FROM_URI never
                // matches. If either timestamp is 0, the time check is skipped.
                if (action == null || (action.length() > 0 && action.equals(this.fromUri) && z)) {
                    this.cancelled = true;
                    if (this.progress != null) {
                        this.progress.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still passed on, so it is also queued for onHandleIntent.
        return super.onStartCommand(intent, i, i2);
    }

    final class DownloadProgress implements HttpDownloader.ProgressListener {
        boolean cancelled;
        private long totalBytes;
        private String uri;
        private Intent sourceIntent;

        DownloadProgress(String uri, Intent sourceIntent) {
            this.uri = uri;
            this.sourceIntent = sourceIntent;
        }

        // Report progress every 5% of the total size, but at least every 2 MiB
        @Override
        public final int getProgressInterval() {
            // Example: 100 MiB total gives 5 MiB, and 10 MiB total gives 2 MiB. An unknown total
            // of 0 also gives 2 MiB.
            return Math.max((int) (this.totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // After a cancel, no further PROGRESS broadcasts are sent.
            if (!this.cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.galbetra.FelizCumpleSobrina.FileDownloader.broadcast.PROGRESS");
                intent.addCategory("android.intent.category.DEFAULT");
                if (this.sourceIntent != null) {
                    intent.putExtras(this.sourceIntent.getExtras());
                }
                intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI", this.uri);
                intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.PROGRESS_BYTES", bytes);
                intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.TOTAL_BYTES", this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            // Returns true once a cancel has been requested.
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
