/*
 * Streams an HTTP response body into a file in 8 KB chunks after checking the status and the
 * content type. The ProgressListener is told the length before any data, is then called each time
 * the byte count passes the next interval, and can stop the transfer. The connection is always
 * disconnected, and a partly written file is deleted.
 */
package com.galbetra.FelizCumpleSobrina;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HttpURLConnection.
 */
final class HttpDownloader {

    interface ProgressListener {
        int getProgressInterval();

        /** Returns true to stop the download. */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Sends accept as the Accept header, refuses an answer other than 200 or of a type in
     * refusedMimeTypes with an IOException, and reports the length and then the bytes read every
     * getProgressInterval() bytes. A download that fails or is stopped while writing leaves no
     * file behind.
     */
    static void download(String url, File file, String accept,
            Collection<String> refusedMimeTypes, ProgressListener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        boolean writing = false;
        boolean complete = false;
        try {
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                int semicolon = mimeType.indexOf(';');
                if (semicolon >= 0)
                    mimeType = mimeType.substring(0, semicolon);
                // Parameters are cut off and the type is lower-cased, so "audio/MPEG; charset=x"
                // becomes audio/mpeg and refusedMimeTypes must hold lower-case bare types. A
                // missing Content-Type is accepted.
                mimeType = mimeType.trim().toLowerCase(Locale.US);
                if ((refusedMimeTypes != null) && refusedMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType);
            }
            if (listener != null)
                listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            // An interval of 0 or less is raised to 1, which reports after every read; without a
            // listener the interval is never used.
            long interval = (listener != null) ? Math.max(listener.getProgressInterval(), 1) : 0;
            long nextReport = interval;
            long bytes = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            writing = true;
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!stopped && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if ((listener != null) && (bytes >= nextReport)) {
                        // The next report is counted from the actual total: with an interval of
                        // 100000 and full 8192-byte reads, reports come at 106496 and then 212992,
                        // not 200000.
                        nextReport = bytes + interval;
                        stopped = listener.onProgress(bytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A stop by the listener counts as incomplete, so the outer finally deletes the file.
            complete = !stopped;
        } finally {
            connection.disconnect();
            // writing is set only once the output file is open, so a refused status or type leaves
            // any earlier file at that path untouched.
            if (writing && !complete)
                file.delete();
        }
    }
}
