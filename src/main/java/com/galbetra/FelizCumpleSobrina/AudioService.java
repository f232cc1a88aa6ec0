/*
 * Runs one MediaPlayer at a time for the tracks of a Playlist and keeps the playlist's cursor and
 * playerState in step with it. onStartCommand turns PLAY, PAUSE, STOP, PREV and NEXT into play(),
 * a pause or stop(). A PLAY that arrives without a playlist fires the given load intent and waits
 * for takePlaylist to hand over the matching playlist. play() builds a new player and prepares it
 * asynchronously; PlayerListener then starts it, moves on at completion, or stops on error. Every
 * state change goes through setState, which mirrors it into the playlist and sends a local
 * broadcast, and stop() ends the service.
 */
package com.galbetra.FelizCumpleSobrina;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer. Clients bind to it to read its state and hand it
 * their playlist, and start it with the PLAY, PAUSE, STOP, PREV and NEXT actions. Every change is
 * broadcast locally.
 */
public class AudioService extends Service {
   /**
    * Stopped means no track is loaded and Preparing waits for onPrepared. Paused also covers a
    * prepared track that was never started.
    */
   public enum PlaybackState {
      Stopped,
      Preparing,
      Playing,
      Paused
   }

   /** The running service, so the playlist manager's static calls can reach it. */
   private static AudioService instance;

   /**
    * Position in milliseconds at which the next prepared track resumes when resumeOnPrepare is
    * set. A seek before the track is prepared lands here; both are used once.
    */
   public int playIndex;

   /**
    * Bound to the main looper, where the service's lifecycle calls run, so playlist hand-overs
    * posted from the manager's worker thread touch the player and state on that same thread.
    */
   private final Handler handler = new Handler(Looper.getMainLooper());
   private Playlist playlist;
   private MediaPlayer player;
   private AudioItem currentItem;
   private PlaybackState state = PlaybackState.Stopped;
   /**
    * Set by onPrepared and cleared by releasePlayer; position, duration and direct seeks all
    * depend on it.
    */
   private boolean prepared;
   private boolean resumeOnPrepare;
   // Whether a track starts playing once it is prepared. A pause while preparing clears it.
   private boolean startWhenPrepared;
   // A PLAY that came without a playlist waits for the playlist its load intent brings.
   private String awaitedPlaylistId;
   /**
    * Index from the waiting PLAY intent, passed unchanged to play() once the playlist arrives; -1
    * when that intent had none.
    */
   private int awaitedTrackIndex = -1;
   private final PlayerListener playerListener = new PlayerListener();

   public String getPlayAction() {
      return "com.galbetra.FelizCumpleSobrina.audio.action.PLAY";
   }

   public String getPauseAction() {
      return "com.galbetra.FelizCumpleSobrina.audio.action.PAUSE";
   }

   public String getStopAction() {
      return "com.galbetra.FelizCumpleSobrina.audio.action.STOP";
   }

   public String getPrevAction() {
      return "com.galbetra.FelizCumpleSobrina.audio.action.PREV";
   }

   public String getNextAction() {
      return "com.galbetra.FelizCumpleSobrina.audio.action.NEXT";
   }

   /** The playlist manager loaded a playlist: a service on the same playlist takes it. */
   public static void onPlaylistLoaded(Playlist playlist) {
      takePlaylist(playlist);
   }

   /** The playlist manager expanded a playlist: a service on the same playlist takes it. */
   public static void onPlaylistExpanded(Playlist playlist) {
      takePlaylist(playlist);
   }

   // Called on the manager's worker thread, so the hand-over runs on the main thread.
   private static void takePlaylist(final Playlist newPlaylist) {
      // Read once, so the posted runnable works on this service even if instance changes before it
      // runs.
      final AudioService service = instance;
      if (service == null || newPlaylist == null) {
         return;
      }
      service.handler.post(new Runnable() {
         @Override
         public void run() {
            // matches() compares playlistId, so a reloaded or re-expanded copy of the playing
            // playlist replaces it without interrupting playback.
            if (newPlaylist.matches(service.playlist)) {
               // Keep the cursor on the track being played.
               int index = newPlaylist.items != null ? newPlaylist.items.indexOf(service.currentItem) : -1;
               // indexOf relies on AudioItem.equals; when the item is not found, the new playlist
               // keeps its own cursor.
               if (index != -1) {
                  newPlaylist.setCurrentIndex(index);
               }
               newPlaylist.playerState = service.state;
               service.playlist = newPlaylist;
            } else if (service.playlist == null && service.awaitedPlaylistId != null
                  && service.awaitedPlaylistId.equals(newPlaylist.playlistId)) {
               // With no playlist set, only the one awaited by an earlier PLAY is taken, and that
               // PLAY then runs.
               service.playlist = newPlaylist;
               service.play(service.awaitedTrackIndex);
            }
         }
      });
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Lets the static takePlaylist reach the service; onDestroy clears it only if it still
      // points here.
      instance = this;
   }

   @Override
   public void onDestroy() {
      releasePlayer();
      if (instance == this) {
         instance = null;
      }
      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent intent) {
      return new ServiceBinder<>(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // A null intent gives a null action, which matches no branch, so the call only returns
      // START_NOT_STICKY.
      String action = intent != null ? intent.getAction() : null;
      if (getPlayAction().equals(action)) {
         int index = intent.getIntExtra("com.galbetra.FelizCumpleSobrina.extra.TRACK_INDEX", -1);
         if (playlist != null) {
            // Without a TRACK_INDEX extra the playlist's cursor is played; if that is also -1,
            // play() broadcasts the could-not-get-item error.
            play(index != -1 ? index : playlist.currentIndex());
         } else {
            PendingIntent loadIntent = intent.getParcelableExtra("com.galbetra.FelizCumpleSobrina.extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
               awaitedPlaylistId = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.PLAYLIST_ID");
               awaitedTrackIndex = index;
               try {
                  loadIntent.send();
               } catch (PendingIntent.CanceledException e) {
                  broadcastError(getString(R.string.error_no_playlist));
               }
            } else {
               broadcastError(getString(R.string.error_no_playlist));
            }
         }
      } else if (getPauseAction().equals(action)) {
         // Only a playing track is paused. While preparing, clearing startWhenPrepared makes
         // onPrepared leave the track Paused instead of starting it. A PAUSE when stopped or
         // paused does nothing.
         if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
         } else if (state == PlaybackState.Preparing) {
            startWhenPrepared = false;
         }
      } else if (getStopAction().equals(action)) {
         stop();
      } else if (getNextAction().equals(action)) {
         if (playlist != null) {
            // MANUAL always moves and wraps, so NEXT on the last track plays the first; on an
            // empty playlist the cursor stays -1 and play() broadcasts an error.
            playlist.advance(Playlist.PlaylistAddMode.MANUAL);
            play(playlist.currentIndex());
         }
      } else if (getPrevAction().equals(action)) {
         if (playlist != null) {
            // previous() with no current item lands on the last item in play order.
            playlist.previous();
            play(playlist.currentIndex());
         }
      }
      // The system does not recreate the service after killing it; playback comes back only
      // through a new start intent.
      return START_NOT_STICKY;
   }

   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
   }

   public Playlist getPlaylist() {
      return playlist;
   }

   public void setResumeOnPrepare(boolean resumeOnPrepare) {
      this.resumeOnPrepare = resumeOnPrepare;
   }

   public void seekTo(int msec) {
      if (prepared) {
         player.seekTo(msec);
         Intent intent = newBroadcast("com.galbetra.FelizCumpleSobrina.broadcast.POSITION_CHANGED");
         intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.SEEK_POSITION", msec);
         LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
      } else {
         // Before preparation the position is kept, and onPrepared applies it once, only if it is
         // greater than 0.
         playIndex = msec;
         resumeOnPrepare = true;
      }
   }

   public int getPosition() {
      // -1 whenever no prepared player exists, the same as getDuration.
      return prepared ? player.getCurrentPosition() : -1;
   }

   public int getDuration() {
      return prepared ? player.getDuration() : -1;
   }

   public boolean hasTrack() {
      return state != PlaybackState.Stopped;
   }

   public String getTitle() {
      // A stopped service or an untitled track shows the no_track string.
      if (hasTrack() && currentItem.title != null) {
         return currentItem.title;
      }
      return getString(R.string.no_track);
   }

   /** The track being played, or when stopped the playlist's current item. */
   public AudioItem getCurrentItem() {
      if (hasTrack()) {
         return currentItem;
      }
      return playlist != null ? playlist.getCurrentItem() : null;
   }

   public PlaybackState getState() {
      return state;
   }

   /** Started and idle: neither playing, preparing nor paused. */
   public boolean isStarted() {
      return state == PlaybackState.Stopped;
   }

   public boolean isPlaying() {
      return state == PlaybackState.Playing;
   }

   public boolean isPaused() {
      return state == PlaybackState.Paused;
   }

   /** Any item other than a bundled file is played from its uri. */
   public boolean isStreaming() {
      return hasTrack() && !currentItem.isAsset();
   }

   public Playlist.RepeatMode getRepeatMode() {
      // Without a playlist the defaults OFF and SEQUENTIAL are reported, and setRepeatMode is
      // ignored.
      return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
   }

   public void setRepeatMode(Playlist.RepeatMode repeatMode) {
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
   }

   public Playlist.ShuffleMode getShuffleMode() {
      return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
   }

   /**
    * Moves the cursor to index, then either resumes the loaded track or replaces the player with a
    * new one prepared asynchronously, leaving PlayerListener to start it. An index with no item
    * broadcasts an error and changes nothing.
    */
   private void play(int index) {
      AudioItem item = playlist.getItem(index);
      if (item == null) {
         broadcastError(getString(R.string.error_could_not_get_selected_item));
         return;
      }
      playlist.setCurrentIndex(index);
      // Set before the same-item check, so a PLAY on a track still preparing re-arms the start
      // that a PAUSE during preparation cancelled.
      startWhenPrepared = true;
      if (AudioItem.sameItem(item, currentItem) && state != PlaybackState.Stopped) {
         // The track is already loaded: a paused one resumes.
         if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
         }
         return;
      }
      // The old player is released before the new one is built, so at most one player is held.
      releasePlayer();
      currentItem = item;
      player = new MediaPlayer();
      player.setOnPreparedListener(playerListener);
      player.setOnCompletionListener(playerListener);
      player.setOnErrorListener(playerListener);
      try {
         if (item.isAsset()) {
            String path = item.uri;
            // Bundled files sit under the playlist's folder: with folder Songs and uri a.mp3, the
            // asset Songs/a.mp3 is opened.
            if (playlist.folder != null && playlist.folder.length() > 0) {
               path = playlist.folder + "/" + path;
            }
            AssetFileDescriptor afd = getAssets().openFd(path);
            // The offset and length select the track inside the asset's descriptor, which may
            // point into the packed app file.
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
         } else {
            player.setDataSource(item.uri);
         }
         player.prepareAsync();
      } catch (IOException e) {
         // A source that cannot be opened stops the service, so Stopped is broadcast before the
         // error.
         stop();
         broadcastError(e.getMessage() != null ? e.getMessage() : item.uri);
         return;
      }
      // Preparing, the now-playing text and TRACK_CHANGED go out only once prepareAsync has been
      // accepted.
      setState(PlaybackState.Preparing);
      broadcastNowPlaying(item.title);
      LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast("com.galbetra.FelizCumpleSobrina.broadcast.TRACK_CHANGED"));
   }

   private void stop() {
      releasePlayer();
      setState(PlaybackState.Stopped);
      broadcastNowPlaying("");
      // Ends the service; onDestroy then runs releasePlayer again and finds no player.
      stopSelf();
   }

   private void releasePlayer() {
      if (player != null) {
         player.release();
         player = null;
      }
      // Cleared even when there was no player, so getPosition and getDuration report -1 from here
      // on.
      prepared = false;
   }

   /** Receives the player's events. */
   private class PlayerListener
         implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
   {
      @Override
      public void onPrepared(MediaPlayer mp) {
         prepared = true;
         // A position kept by seekTo is applied before the start: seekTo(30000) while preparing
         // resumes at 30 s.
         if (resumeOnPrepare && playIndex > 0) {
            mp.seekTo(playIndex);
         }
         playIndex = 0;
         resumeOnPrepare = false;
         if (startWhenPrepared) {
            mp.start();
            setState(PlaybackState.Playing);
         } else {
            // A track prepared after a PAUSE is left Paused; a later PLAY reaches play()'s
            // same-item branch and starts it.
            setState(PlaybackState.Paused);
         }
      }

      /** At a track's end the playlist's repeat and shuffle modes choose the next one. */
      @Override
      public void onCompletion(MediaPlayer mp) {
         // With no playlist, an empty one, or an AUTOMATIC advance past the end with repeat OFF,
         // the service stops.
         if (playlist != null && playlist.advance(Playlist.PlaylistAddMode.AUTOMATIC)) {
            // A repeated track is played again from the start.
            currentItem = null;
            play(playlist.currentIndex());
         } else {
            stop();
         }
      }

      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
         stop();
         broadcastError("MediaPlayer error " + what + " (" + extra + ")");
         // Returning true marks the error as handled, so MediaPlayer does not go on to call
         // onCompletion.
         return true;
      }
   }

   private void setState(PlaybackState newState) {
      state = newState;
      if (playlist != null) {
         // Mirrored into the playlist so anything holding it sees the player's state.
         playlist.playerState = newState;
      }
      Intent intent = newBroadcast("com.galbetra.FelizCumpleSobrina.broadcast.STATE_CHANGED");
      intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.STATE", newState.name());
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }

   private void broadcastNowPlaying(String text) {
      Intent intent = newBroadcast("com.galbetra.FelizCumpleSobrina.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.NOW_PLAYING_TEXT", text);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }

   private void broadcastError(String message) {
      Intent intent = newBroadcast("com.galbetra.FelizCumpleSobrina.broadcast.ERROR");
      intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.ERROR_MESSAGE", message);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }

   private Intent newBroadcast(String action) {
      Intent intent = new Intent(action);
      // Receivers' filters must list CATEGORY_DEFAULT as well as the action for these broadcasts
      // to match.
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      return intent;
   }
}
