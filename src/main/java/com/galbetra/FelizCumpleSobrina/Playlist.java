/*
 * Holds a playlist's tracks, a cursor index and the shuffle and repeat modes, and moves the cursor
 * through a play order that is either 0..size-1 or a stored shuffled permutation. advance() and
 * previous() work out the next cursor from that order, and AudioService plays the item at the
 * cursor. PlaylistExpander builds a new playlist from parallel string arrays. PlaylistStore writes
 * a playlist as a JSON file, records the file name in shared preferences for hasStoredPlaylist,
 * and reads it back for the Playlist(PlaylistStore, Context) constructor. Both helpers carry a
 * volatile state that another thread may set to CANCELLED.
 */
package com.galbetra.FelizCumpleSobrina;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor, the play order (sequential or shuffled) and the repeat
 * mode. Built from the track arrays by a PlaylistExpander, or read back from the JSON file a
 * PlaylistStore saved.
 */
public class Playlist {

   public enum ShuffleMode {
      SEQUENTIAL,
      SHUFFLE
   }

   public enum RepeatMode {
      OFF,
      ONE_TRACK,
      ALL_TRACKS
   }

   public enum PlaylistKind {
      AUTOMATIC
   }

   /** MANUAL: the user asked for the next track. AUTOMATIC: the current track ended. */
   public enum PlaylistAddMode {
      MANUAL,
      AUTOMATIC
   }

   private static final String PREFS_NAME = "com.galbetra.FelizCumpleSobrina.Playlist";
   private static final String KEY_STORED_FILENAME = "StoredFilename";
   /**
    * Shared by all playlists and created lazily by ensureInitialized.
    */
   private static Random random;

   public String id;
   public String playlistId;
   public String name;
   public String title;
   public String folder;
   public String location;
   public String category;
   public String genre;
   public String artwork;
   public String source;
   public PlaylistKind kind;
   public HashMap<String, String> extras;
   public ArrayList<AudioItem> items;
   /** A permutation of the item indices, null until shuffled. */
   public ArrayList<Integer> shuffleOrder;
   public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
   public RepeatMode repeatMode = RepeatMode.OFF;
   /**
    * Set by AudioService and not written to JSON, so a loaded playlist starts Stopped.
    */
   public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
   /**
    * Raw cursor that may hold any int; currentIndex() turns an out-of-range value into -1.
    */
   private int index = -1;

   private Playlist() {
   }

   /** The playlist the store read by its last load. */
   public Playlist(PlaylistStore store, Context context) {
      // The store must have loaded or been given a playlist. Fields are copied by reference, so
      // items, extras and shuffleOrder are shared with the store's playlist, and playerState stays
      // Stopped.
      Playlist stored = store.playlist;
      id = stored.id;
      playlistId = stored.playlistId;
      name = stored.name;
      title = stored.title;
      folder = stored.folder;
      location = stored.location;
      category = stored.category;
      genre = stored.genre;
      artwork = stored.artwork;
      source = stored.source;
      kind = stored.kind;
      extras = stored.extras;
      items = stored.items;
      shuffleOrder = stored.shuffleOrder;
      shuffleMode = stored.shuffleMode;
      repeatMode = stored.repeatMode;
      index = stored.index;
   }

   /** Sets up the random source that shuffle() draws from. */
   public static synchronized void ensureInitialized() {
      // synchronized so two first callers cannot create two Random instances.
      if (random == null) {
         random = new Random();
      }
   }

   /** True when a playlist file saved by a PlaylistStore is still in the app's files. */
   public static boolean hasStoredPlaylist(Context context) {
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      String filename = prefs.getString(KEY_STORED_FILENAME, null);
      // The file name recorded by PlaylistStore.save is checked against the files directory, so a
      // deleted file gives false.
      return filename != null && context.getFileStreamPath(filename).exists();
   }

   public int size() {
      return (items != null) ? items.size() : 0;
   }

   public boolean isValidIndex(int i) {
      return i >= 0 && i < size();
   }

   /** A valid index whose item has something to play. */
   public boolean isIndexPlayable(int i) {
      AudioItem item = getItem(i);
      // A null or empty uri is not playable, even at a valid index.
      return item != null && item.uri != null && item.uri.length() > 0;
   }

   public AudioItem getItem(int i) {
      return isValidIndex(i) ? items.get(i) : null;
   }

   public String getItemKey(int i) {
      AudioItem item = getItem(i);
      return AudioItem.keyOf((item != null) ? item.uri : null);
   }

   /** -1 when there is no current item. */
   public int currentIndex() {
      return isValidIndex(index) ? index : -1;
   }

   public void setCurrentIndex(int i) {
      // Not checked: an out-of-range value is kept and reads back as -1 through currentIndex().
      index = i;
   }

   public AudioItem getCurrentItem() {
      return getItem(currentIndex());
   }

   /** Both are the same playlist, possibly in different versions. */
   public boolean matches(Playlist other) {
      // A playlist with a null playlistId matches nothing, not even itself.
      return other != null && playlistId != null && playlistId.equals(other.playlistId);
   }

   /** A new random play order for the SHUFFLE mode. */
   public void shuffle() {
      ensureInitialized();
      ArrayList<Integer> order = sequentialOrder();
      // Permutes 0..size-1, so size 3 may give [2, 0, 1], and the result replaces any earlier
      // order.
      Collections.shuffle(order, random);
      shuffleOrder = order;
   }

   /**
    * Moves the cursor to the next item in play order. MANUAL always moves, wrapping after the
    * last. AUTOMATIC follows the repeat mode: ONE_TRACK keeps the current item (returns true, it
    * plays again), ALL_TRACKS wraps, OFF returns false after the last. False when it did not move.
    */
   public boolean advance(PlaylistAddMode mode) {
      int size = size();
      if (size == 0) {
         return false;
      }
      int current = currentIndex();
      // ONE_TRACK keeps the cursor only for AUTOMATIC; a MANUAL next still moves on.
      if (mode == PlaylistAddMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && current != -1) {
         return true;
      }
      ArrayList<Integer> order = playOrder();
      // This is a position in play order, not an item index; with no current item it is -1, so the
      // move lands on the first entry of the order.
      int position = (current != -1) ? order.indexOf(current) : -1;
      // Size 3, sequential, cursor 2: AUTOMATIC with OFF gives position 2 == size-1 and returns
      // false, while ALL_TRACKS wraps the cursor to order.get(0) = 0.
      if (position == size - 1 && mode == PlaylistAddMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
         return false;
      }
      // With the shuffled order [2, 0, 1] and cursor 0, the position is 1, so the cursor moves to
      // item 1.
      index = order.get((position + 1) % size);
      return true;
   }

   /** Moves the cursor to the item before in play order, wrapping to the last. */
   public boolean previous() {
      int size = size();
      if (size == 0) {
         return false;
      }
      int current = currentIndex();
      ArrayList<Integer> order = playOrder();
      // With no current item the position counts as 0, so PREV goes to the last entry of the
      // order, item 2 of 3 when sequential.
      int position = (current != -1) ? order.indexOf(current) : 0;
      index = order.get((position + size - 1) % size);
      return true;
   }

   private ArrayList<Integer> playOrder() {
      if (shuffleMode == ShuffleMode.SHUFFLE) {
         // A shuffle order that is missing or sized for a different item count is rebuilt, which
         // replaces the stored order.
         if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
         }
         return shuffleOrder;
      }
      // A new list on each call, so changes to it never reach the playlist.
      return sequentialOrder();
   }

   private ArrayList<Integer> sequentialOrder() {
      ArrayList<Integer> order = new ArrayList<Integer>(size());
      for (int i = 0, size = size(); i < size; i++) {
         order.add(i);
      }
      return order;
   }

   /**
    * Null string fields leave their keys out, because org.json's put with a null value removes the
    * key; fromJson's optString(key, null) turns a missing key back into null.
    */
   private JSONObject toJson() throws JSONException {
      JSONObject json = new JSONObject();
      json.put("id", id);
      json.put("playlistId", playlistId);
      json.put("name", name);
      json.put("title", title);
      json.put("folder", folder);
      json.put("location", location);
      json.put("category", category);
      json.put("genre", genre);
      json.put("artwork", artwork);
      json.put("source", source);
      if (kind != null) {
         json.put("kind", kind.name());
      }
      if (extras != null) {
         json.put("extras", new JSONObject(extras));
      }
      if (items != null) {
         JSONArray array = new JSONArray();
         for (AudioItem item : items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("uri", item.uri);
            itemJson.put("title", item.title);
            itemJson.put("description", item.description);
            // The type is written by name and read back with AudioItem.Type.valueOf, so the enum's
            // constant names fix the file format.
            itemJson.put("type", item.type.name());
            itemJson.put("artist", item.artist);
            itemJson.put("album", item.album);
            itemJson.put("year", item.year);
            array.put(itemJson);
         }
         json.put("items", array);
      }
      if (shuffleOrder != null) {
         json.put("shuffleOrder", new JSONArray(shuffleOrder));
      }
      json.put("shuffleMode", shuffleMode.name());
      json.put("repeatMode", repeatMode.name());
      // The raw cursor is saved, even when it is out of range.
      json.put("currentIndex", index);
      return json;
   }

   /**
    * An unknown enum name throws IllegalArgumentException, and a missing shuffleMode, repeatMode
    * or currentIndex throws JSONException; PlaylistStore.load turns both into IOException.
    */
   private static Playlist fromJson(JSONObject json) throws JSONException {
      Playlist playlist = new Playlist();
      playlist.id = json.optString("id", null);
      playlist.playlistId = json.optString("playlistId", null);
      playlist.name = json.optString("name", null);
      playlist.title = json.optString("title", null);
      playlist.folder = json.optString("folder", null);
      playlist.location = json.optString("location", null);
      playlist.category = json.optString("category", null);
      playlist.genre = json.optString("genre", null);
      playlist.artwork = json.optString("artwork", null);
      playlist.source = json.optString("source", null);
      if (json.has("kind")) {
         playlist.kind = PlaylistKind.valueOf(json.getString("kind"));
      }
      if (json.has("extras")) {
         JSONObject extrasJson = json.getJSONObject("extras");
         playlist.extras = new HashMap<String, String>();
         Iterator<String> keys = extrasJson.keys();
         while (keys.hasNext()) {
            String key = keys.next();
            // Values are read as strings, which is what toJson writes from the String map.
            playlist.extras.put(key, extrasJson.getString(key));
         }
      }
      if (json.has("items")) {
         JSONArray array = json.getJSONArray("items");
         playlist.items = new ArrayList<AudioItem>(array.length());
         for (int i = 0, size = array.length(); i < size; i++) {
            JSONObject itemJson = array.getJSONObject(i);
            playlist.items.add(new AudioItem(itemJson.optString("uri", null), itemJson.optString("title", null),
               itemJson.optString("description", null), AudioItem.Type.valueOf(itemJson.getString("type")),
               itemJson.optString("artist", null), itemJson.optString("album", null), itemJson.optString("year", null)));
         }
      }
      if (json.has("shuffleOrder")) {
         JSONArray array = json.getJSONArray("shuffleOrder");
         playlist.shuffleOrder = new ArrayList<Integer>(array.length());
         for (int i = 0, size = array.length(); i < size; i++) {
            playlist.shuffleOrder.add(array.getInt(i));
         }
      }
      playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      playlist.index = json.getInt("currentIndex");
      return playlist;
   }

   /**
    * Saves a playlist as JSON in the app's files, or loads one back. The playlist manager cancels a
    * load by setting state to CANCELLED from another thread.
    */
   public static class PlaylistStore {

      public enum StoreState {
         PENDING,
         RUNNING,
         DONE,
         FAILED,
         CANCELLED
      }

      /**
       * volatile so a CANCELLED set by another thread is seen by load.
       */
      public volatile StoreState state = StoreState.PENDING;
      /** When the stored playlist was saved (System.currentTimeMillis()). */
      public long savedTimeMillis;
      private Playlist playlist;

      public PlaylistStore() {
      }

      public PlaylistStore(Playlist playlist) {
         this.playlist = playlist;
      }

      public boolean isCancelled() {
         return state == StoreState.CANCELLED;
      }

      /** A missing file throws FileNotFoundException, an unreadable or malformed one IOException. */
      public void load(Context context, String filename) throws IOException {
         // A store cancelled before it starts reads nothing and keeps its playlist.
         if (isCancelled()) {
            return;
         }
         state = StoreState.RUNNING;
         try {
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
               byte[] buffer = new byte[8192];
               int count;
               while ((count = in.read(buffer)) != -1) {
                  bytes.write(buffer, 0, count);
               }
            } finally {
               in.close();
            }
            // The whole file is held in memory and decoded as UTF-8, the encoding save writes.
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            Playlist loaded = fromJson(json);
            // savedTimeMillis is required; a file without it fails like a malformed one.
            savedTimeMillis = json.getLong("savedTimeMillis");
            // Assigned last, so a failed parse leaves the previous playlist in place.
            playlist = loaded;
         } catch (JSONException | IllegalArgumentException e) {
            state = StoreState.FAILED;
            throw new IOException("Bad playlist file " + filename, e);
         } catch (IOException e) {
            state = StoreState.FAILED;
            throw e;
         }
         // A cancel that arrives during the read is kept: state stays CANCELLED, although the
         // playlist has already been replaced.
         if (state == StoreState.RUNNING) {
            state = StoreState.DONE;
         }
      }

      public void save(Context context, String filename) throws IOException {
         state = StoreState.RUNNING;
         try {
            // The same time is kept in the field and written into the JSON, where load reads it
            // back.
            savedTimeMillis = System.currentTimeMillis();
            JSONObject json = playlist.toJson();
            json.put("savedTimeMillis", savedTimeMillis);
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
               out.write(json.toString().getBytes("UTF-8"));
            } finally {
               out.close();
            }
         } catch (JSONException e) {
            state = StoreState.FAILED;
            throw new IOException("Can't save playlist " + filename, e);
         } catch (IOException e) {
            state = StoreState.FAILED;
            throw e;
         }
         // The file name is recorded only after the write succeeded, so a failed save leaves the
         // preference at its previous value; commit() writes the preferences before returning.
         context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_STORED_FILENAME, filename).commit();
         state = StoreState.DONE;
      }
   }

   /**
    * Builds a playlist from the parallel track arrays (files, titles, descriptions, types). The
    * playlist manager cancels it from another thread.
    */
   public static class PlaylistExpander {

      public enum ExpanderState {
         IDLE,
         PENDING,
         RUNNING,
         DONE,
         CANCELLED
      }

      /**
       * volatile so a cancel() from another thread is seen by the loop in addTracks.
       */
      public volatile ExpanderState state = ExpanderState.PENDING;
      public String name;
      public String playlistId;
      public PlaylistKind kind = PlaylistKind.AUTOMATIC;
      public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
      public RepeatMode repeatMode = RepeatMode.OFF;
      public String location;
      public String category;
      public String genre;
      public String artwork;
      public ArrayList<AudioItem> items;
      /** When the items were built (System.currentTimeMillis()). */
      public long timestamp;

      /**
       * Leaves playlistId and name null and does not keep the context.
       */
      public PlaylistExpander(Context context) {
      }

      public PlaylistExpander(String id, String title) {
         playlistId = id;
         name = title;
      }

      public boolean isCancelled() {
         return state == ExpanderState.CANCELLED;
      }

      public void cancel() {
         state = ExpanderState.CANCELLED;
      }

      /**
       * Every entry of types must name an AudioItem.Type. The four arrays must be the same length,
       * otherwise items stays null.
       */
      public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
         if (isCancelled()) {
            return this;
         }
         state = ExpanderState.RUNNING;
         // With a null or mismatched array, items keeps its previous value and the expander still
         // ends DONE.
         if (files != null && titles != null && descriptions != null && types != null
            && files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
            items = new ArrayList<AudioItem>(files.length);
            for (int i = 0, size = files.length; i < size; i++) {
               // A cancel part-way through returns with the items built so far, state CANCELLED
               // and timestamp unchanged.
               if (isCancelled()) {
                  return this;
               }
               AudioItem.Builder builder = new AudioItem.Builder();
               builder.file = files[i];
               builder.title = titles[i];
               builder.description = descriptions[i];
               // An unknown type name throws IllegalArgumentException out of addTracks, leaving
               // state RUNNING.
               builder.type = AudioItem.Type.valueOf(types[i]);
               items.add(builder.build());
            }
         }
         timestamp = System.currentTimeMillis();
         // Only RUNNING becomes DONE, so a cancel that arrives after the loop is not overwritten.
         if (state == ExpanderState.RUNNING) {
            state = ExpanderState.DONE;
         }
         return this;
      }

      /** The playlist's folder and title are its name, its id the playlistId. */
      public Playlist build() {
         Playlist playlist = new Playlist();
         playlist.id = playlistId;
         playlist.playlistId = playlistId;
         playlist.name = name;
         playlist.title = name;
         playlist.folder = name;
         playlist.location = location;
         playlist.category = category;
         playlist.genre = genre;
         playlist.artwork = artwork;
         playlist.kind = kind;
         playlist.shuffleMode = shuffleMode;
         playlist.repeatMode = repeatMode;
         // A copy, so later changes to the expander's items do not reach the playlist; null items
         // give an empty playlist.
         playlist.items = (items != null) ? new ArrayList<AudioItem>(items) : new ArrayList<AudioItem>();
         // The cursor starts on the first track, or at -1 when there are none.
         playlist.index = playlist.items.isEmpty() ? -1 : 0;
         return playlist;
      }
   }
}
