/*
 * An IntentService that downloads a URI to a path named in intent extras and reports each stage
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) through local broadcasts that also carry
 * the request's own extras. onCreate must set broadcastManager before any broadcast is sent.
 * onHandleIntent runs on the worker thread, checks the extras and calls downloadFile. downloadFile
 * picks the target, holds a Wi-Fi lock and hands a DownloadProgress listener to HttpDownloader.
 * Cancel requests arrive on the main thread through onStartCommand or onDestroy and set flags that
 * the worker thread and the listener read.
 */
package com.galbetra.FelizCumpleSobrina;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Listener for the latest download, kept so that a cancel can flag it while the transfer is
     * running.
     */
    DownloadProgress progress;
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * fromUri and timestamp describe the request now being handled, so that onStartCommand can
     * match incoming cancel requests against it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target when it is downloaded, or when it already exists and overwrite is false.
     * Returns null if fromUri or toPath is null, or if the download throws IOException. Throws
     * IllegalArgumentException when toPath is a directory and no file name can be guessed from the
     * URI.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File file = null;
        if (!(fromUri == null || toPath == null)) {
            File target = new File(toPath);
            if (target.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                target = new File(target, fileName);
            }
            // With overwrite false and an existing target, nothing is fetched and the old file is
            // returned, so the caller reports it as DOWNLOADED.
            if (overwrite || !target.exists()) {
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // A lock that is not reference-counted is freed by the single release in
                        // the finally block.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.galbetra.FelizCumpleSobrina.FileDownloader.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // The request's extras are copied first, so the FROM_URI and TO_PATH
                        // values put afterwards replace any extras with the same keys.
                        broadcast.putExtras(intent.getExtras());
                    }
                    broadcast.putExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.galbetra.FelizCumpleSobrina.extra.TO_PATH", target.getAbsolutePath());
                    this.broadcastManager.sendBroadcast(broadcast);
                    this.progress = new DownloadProgress(fromUri, new Intent(intent));
                    // The download reports through this.progress. An IOException skips the
                    // assignment below, so the method returns null after broadcasting ERROR.
                    HttpDownloader.download(fromUri, target, acceptHeader, unacceptableMimeTypes, this.progress);
                    file = target;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), intent);
                } finally {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                file = target;
            }
        }
        return file;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.galbetra.FelizCumpleSobrina.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI", fromUri);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.galbetra.FelizCumpleSobrina.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.galbetra.FelizCumpleSobrina.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must be set before the first intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download so the listener stops sending PROGRESS and returns true to
        // HttpDownloader.
        this.cancelled = true;
        if (this.progress != null) {
            this.progress.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.fromUri = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.galbetra.FelizCumpleSobrina.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.galbetra.FelizCumpleSobrina.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing OVERWRITE extra means an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.galbetra.FelizCumpleSobrina.extra.OVERWRITE", true);
        // Without a source URI or a target path, only ERROR is broadcast and nothing is
        // downloaded.
        if (this.fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadFile = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked first, so a cancelled request reports CANCELLED even if a file
        // came back. A null file that was not cancelled has already had its ERROR sent by
        // downloadFile.
        if (this.cancelled) {
            broadcastCancelled(this.fromUri, intent);
        } else if (downloadFile != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.galbetra.FelizCumpleSobrina.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI", this.fromUri);
            broadcast.putExtra("com.galbetra.FelizCumpleSobrina.extra.TO_PATH", downloadFile.getAbsolutePath());
            this.broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.galbetra.FelizCumpleSobrina.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.galbetra.FelizCumpleSobrina.extra.TIMESTAMP", 0);
                // A cancel request issued before the current download started is ignored
                boolean issuedAfterStart = (cancelTimestamp == 0 || this.timestamp == 0) ? true : cancelTimestamp >= this.timestamp;
                // A null URI cancels whatever is running, and an empty one never matches. For
                // example, if the current timestamp is 1000, a cancel for the same URI stamped 900
                // is ignored, while one stamped 1000 or 0 cancels.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(this.fromUri) && issuedAfterStart)) {
                    this.cancelled = true;
                    if (this.progress != null) {
                        this.progress.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    // Runs on the main thread while the worker may still be inside HttpDownloader,
                    // which stops at its next onProgress call.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpDownloader callbacks to PROGRESS broadcasts, and passes the cancel flag back
     * through onProgress's return value.
     */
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
            // With 104857600 total bytes, 5% is 5242880, so the interval is 5 MiB. With 10485760
            // total bytes, 5% is 524288, so the 2097152-byte floor applies. An unset total of 0
            // also gives 2 MiB.
            return Math.max((int) (this.totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent.
            if (!this.cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.galbetra.FelizCumpleSobrina.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.sourceIntent != null) {
                    intent.putExtras(this.sourceIntent.getExtras());
                }
                intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI", this.uri);
                intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.PROGRESS_BYTES", bytes);
                intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.TOTAL_BYTES", this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            // True tells HttpDownloader that the download was cancelled.
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called, totalBytes is 0 and PROGRESS broadcasts report a total of 0.
            this.totalBytes = totalBytes;
        }
    }
}
