/*
 * Runs one stats lookup off the main thread. doInBackground turns the given uri into the server's
 * /7.html address, fetches and parses it and records the outcome in status. onPostExecute then
 * hands the metadata, or the shared empty instance, to the listener on the main thread. uri and
 * status are plain fields written in the background, so they are meant to be read once the result
 * has arrived.
 */
package com.galbetra.FelizCumpleSobrina;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the SHOUTcast stats page (7.html) of the server a uri points to. Its body is
 * "current,status,peak,max,unique,bitrate,song title"; the song title may contain commas.
 */
class ShoutcastFetchTask extends TrackInfoTask<String, StreamMetadata> {
   /** A page that is no valid 7.html. */
   static final int STATUS_INVALID_PAGE = -1;
   /** A server that gives no stats (no 7.html, or it could not be reached). */
   static final int STATUS_NO_STATS = -3;

   /**
    * Applies to both connecting and reading: 30000 ms is 30 seconds.
    */
   private static final int TIMEOUT_MS = 30000;

   private final StreamStatusListener listener;
   /** The uri looked up and how its server answered: the HTTP status or a STATUS_ value. */
   String uri;
   int status;

   ShoutcastFetchTask(StreamStatusListener listener) {
      this.listener = listener;
   }

   @Override
   protected StreamMetadata doInBackground(String... uris) {
      // Only the first uri is looked up; any further arguments are ignored.
      uri = uris[0];
      HttpURLConnection connection = null;
      try {
         URL url = new URL(uri);
         connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
         connection.setConnectTimeout(TIMEOUT_MS);
         connection.setReadTimeout(TIMEOUT_MS);
         // SHOUTcast serves its pages only to browsers; other clients get the stream itself.
         connection.setRequestProperty("User-Agent", "Mozilla/5.0");
         // Any code other than 404 and 200 stays recorded as the raw HTTP status, and the empty
         // metadata is returned.
         status = connection.getResponseCode();
         if (status == HttpURLConnection.HTTP_NOT_FOUND) {
            status = STATUS_NO_STATS;
         } else if (status == HttpURLConnection.HTTP_OK) {
            // A 200 whose body does not parse ends up recorded as STATUS_INVALID_PAGE rather than
            // 200.
            StreamMetadata metadata = parse(read(connection.getInputStream()));
            if (metadata != null) {
               return metadata;
            }
            status = STATUS_INVALID_PAGE;
         }
      } catch (IOException e) {
         // A malformed uri (MalformedURLException is an IOException), a timeout or a refused
         // connection all count as no stats.
         status = STATUS_NO_STATS;
      } finally {
         if (connection != null) {
            connection.disconnect();
         }
      }
      return StreamMetadata.empty();
   }

   @Override
   protected void onPostExecute(StreamMetadata metadata) {
      listener.onTrackInfoReceived(metadata);
   }

   private static String read(InputStream in) throws IOException {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int count;
         while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
         }
         // The body is decoded as UTF-8 whatever charset the server declares.
         return out.toString("UTF-8");
      } finally {
         in.close();
      }
   }

   /** The metadata in a 7.html page, or null when the page is no valid 7.html. */
   private static StreamMetadata parse(String html) {
      // The tags are found in a lowercased copy so <BODY> also matches, while the fields are cut
      // from the original to keep the title's case.
      String lower = html.toLowerCase(Locale.US);
      int start = lower.indexOf("<body>");
      // With no <body>, start is -1, which indexOf treats as 0; the check below then rejects the
      // page anyway.
      int end = lower.indexOf("</body>", start);
      if (start < 0 || end < 0) {
         return null;
      }
      // The limit of 7 leaves commas inside the title, e.g. "5,1,9,100,7,128,Song, Live" yields
      // the title "Song, Live".
      String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
      if (fields.length < 7) {
         return null;
      }
      try {
         // The six numbers go in page order, matching the constructor; one blank or non-numeric
         // field rejects the whole page.
         return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
               Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
               Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
      } catch (NumberFormatException e) {
         return null;
      }
   }
}
