package com.galbetra.FelizCumpleSobrina;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio145359
      extends AndromoActivity
      implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener
{
   //---------------------------------------------------------------------------
   // Private constants
   //---------------------------------------------------------------------------

   private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
   /**
    * These two keys, with PREF_REPEAT_MODE, hold enum names in the PREFS_NAME preferences file.
    * readSavedRepeatMode and readSavedShuffleMode parse them with valueOf, so a stored value must
    * match a constant name exactly or the read throws.
    */
   private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
   /**
    * Request code for the system write-settings screen. onActivityResult matches it to resume a
    * ringtone, notification or alarm request that was waiting on that permission; it is distinct
    * from the codes 1 to 3 used for the storage permission request.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;

   /**
    * Named preferences file for the shuffle and repeat modes. It is separate from the
    * activity-private file returned by getPreferences, which holds the list position.
    */
   private static final String PREFS_NAME = "com.galbetra.FelizCumpleSobrina.AudioActivity";

   /**
    * Keys for the activity-private preferences written by savePlaybackState: the first fully
    * visible list row, the playlist's player state name and its current index.
    * restoreScrollPosition reads PREF_LIST_INDEX back to scroll the list.
    */
   private static final String PREF_LIST_INDEX = "listIndex";
   private static final String PREF_PLAYER_STATE = "playerState";
   private static final String PREF_CURRENT_TRACK = "currentTrack";
   /**
    * Bundle keys written in onSaveInstanceState and read in onCreate, so that after recreation a
    * track-info lookup or dialog, its scroll offset, the refresh spinner request and the status
    * text can be rebuilt in the new instance.
    */
   private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String KEY_LAST_HTML = "LastBad7Html";
   private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
   private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
   private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
   private static final String KEY_TITLE = "TrackInfoTitle";
   private static final String KEY_ALBUM = "TrackInfoAlbum";
   private static final String KEY_ARTIST = "TrackInfoArtist";
   private static final String KEY_YEAR = "TrackInfoYear";
   private static final String KEY_SHOUTCAST = "TrackInfoShoutcast";
   private static final String KEY_DESCRIPTION = "TrackInfoDescription";
   private static final String KEY_SCROLL_Y = "TrackInfoScrollY";
   private static final String KEY_STATUS_TEXT = "StatusText";

   /**
    * Ids of the managed dialogs. DIALOG_INFO shows the collected track info and
    * DIALOG_GETTING_INFO is the cancellable progress dialog shown while a lookup runs;
    * onCreateDialog builds each one and onPrepareDialog fills or starts it each time it is shown.
    */
   static final int DIALOG_INFO = 2;
   static final int DIALOG_GETTING_INFO = 3;

   /**
    * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
    * be reached.
    */
   private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

   //---------------------------------------------------------------------------
   // Variables
   //---------------------------------------------------------------------------

   int accentColor = -1;

   private static boolean initialFlag = true;

   /**
    * Last toolbar swatch colour from onToolbarSwatchReady, also painted behind the bottom controls
    * so both areas match.
    */
   private int toolbarColor;

   /**
    * Text last passed to setTrackTitle. It is saved across recreation and compared with the
    * no_track string in several places to tell a real title from the placeholder.
    */
   private String statusText;

   /**
    * Each receiver is created and registered in onStart only while its field is null, and
    * unregistered and set back to null in onStop, so the null check is what keeps a receiver from
    * being registered twice.
    */
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * Every receiver is registered through this in-process manager, so only broadcasts sent through
    * LocalBroadcastManager inside the app reach them.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * Both are filled in by the ServiceConnection callbacks and stay null until the first
    * connection, which is why nearly every use is null-checked; audioService is set back to null
    * only in onDestroy.
    */
   private AudioService audioService;
   private AudioCacheService audioCacheService;


   /**
    * Sound request waiting on a permission: pendingRequest is the menu code (1 ringtone, 2
    * notification, 3 alarm) and pendingTrackIndex the playlist row. -1 in both means nothing is
    * pending. They are set before a permission prompt and cleared on refusal, cancellation or
    * completion.
    */
   private int pendingRequest = -1;
   private int pendingTrackIndex = -1;
   /**
    * Read from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Reused by showToast so rapid taps on shuffle or repeat change the text of one toast instead
    * of queuing several.
    */
   private Toast toast = null;

   /**
    * Icon tints recomputed by applyToolbarColors from the toolbar theme or swatch. The shuffle and
    * repeat indicators use inactiveColor when their mode is off and activeColor when it is on.
    */
   private int activeColor = 0xDFFFFFFF;
   private int inactiveColor = 0xDFFFFFFF;

   /**
    * serviceStarted is set as soon as a bind is requested and serviceBound only when the
    * connection arrives, so onStart does not request a second bind while the first is still
    * pending; onStop resets both after unbinding.
    */
   private boolean serviceBound = false;
   private boolean serviceStarted = false;
   private boolean cacheBound = false;

   /**
    * These flags decide which context-menu entries onCreateItemMenu adds and whether their
    * handlers act; shareMenuEnabled decides whether the toolbar share action is kept or removed.
    */
   private boolean ringtoneAllowed = true;
   private boolean notificationAllowed = true;
   private boolean alarmAllowed = true;
   private boolean shareAllowed = true;
   private boolean shareMenuEnabled = true;

   /**
    * Phase of the blink: the blinker's runnable shows the current time when this is true and hides
    * it when false, then flips it for the next tick.
    */
   private boolean blinkVisible = false;
   // Toggles the current time display on and off to make it blink.
   private Blinker blinker = new Blinker(new Runnable() {
      @Override
      public void run() {
         // currentTimeView is looked up lazily by setCurrentTimeText, so it may still be null on
         // early ticks; the toggle then does nothing and the phase is not flipped.
         if (currentTimeView != null) {
            if (blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Started when the cache service connects and cancelled in onStop; this field is the only
    * reference, so onStop can reach it to cancel.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * Created with the activity on the main thread, so posted work runs on the UI thread. It
    * carries dialog changes from task callbacks and the track-info time-out.
    */
   private final Handler uiHandler = new Handler();

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Contents of the info dialog. showTrackInfo fills them, onSaveInstanceState saves them and
    * onPrepareDialog shows each one or hides its row; trackInfoScrollY restores the dialog's
    * scroll offset after recreation.
    */
   int trackInfoScrollY;
   private View trackInfoView;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;


   /**
    * pendingItem is the item whose info is being fetched; non-null means a lookup is in progress
    * or waiting for the playlist to arrive. infoTask is the running fetch, cancelled on dialog
    * cancel, on time-out and in onDestroy.
    */
   AudioItem pendingItem;
   TrackInfoTask infoTask;

   /**
    * isNewHtml compares a live stream's uri with this; an equal value makes onPrepareDialog skip
    * the network fetch. Declared volatile so a write from another thread is seen by the UI thread.
    */
   volatile String lastHtml;
   /**
    * playlistExpandable is true when a stored playlist exists and decides whether onRestart
    * reloads and onStop saves. pendingAutoPlay asks refreshAdapter or the service connection to
    * start track 0. configChanging is true between onRetainCustomNonConfigurationInstance and the
    * next onPause.
    */
   private boolean playlistExpandable;
   private boolean pendingAutoPlay;
   private boolean configChanging;

   /**
    * autoPlayTrack comes from the AutoPlayTrack intent extra, -1 meaning none. It is reset to -1
    * once used, so a later adapter refresh or reconnection does not play it again.
    */
   private int rotation = -1;
   private int autoPlayTrack = -1;

   /**
    * refreshMenuItem exists only after onCreateOptionsMenu and only when needRefresh is true.
    * Until then startRefreshProgress records the request in startProgressWhenReady, which menu
    * creation then carries out.
    */
   private MenuItem refreshMenuItem;
   private boolean startProgressWhenReady;
   private boolean needRefresh;
   /**
    * The playlist shown in the list. It can be replaced by the service's copy in
    * onServiceConnected or by a loaded or expanded one from the playlist manager, so a reference
    * taken earlier may no longer be the current one.
    */
   private Playlist playlist;

   private AudioCacheControl pendingTask;

   /**
    * True while the info dialog is up or is to be restored after recreation; the dialog's OK and
    * cancel handlers clear it.
    */
   boolean showingTrackInfo;

   //region Lifecycle methods
   //---------------------------------------------------------------------------
   // Lifecycle methods
   //---------------------------------------------------------------------------

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio145359_activity_title);
      // Inflate the music controls shown at the bottom of the activity.
      ViewStub stub = findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID leaves the inflated root with the id its own layout gives it instead of
         // overriding it.
         stub.setInflatedId(View.NO_ID);
         View controlsView = stub.inflate();
         if (controlsView == null) {
            stub.setVisibility(View.GONE);
         }
      }
      if (playButton == null) {
         playButton = findViewById(R.id.play);
      }
      // Every transport and mode button is routed to onClick, which dispatches on the view id.
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }
      // The layout must provide R.id.recycler: it is used without a null check here and in several
      // handlers below.
      recyclerView = findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      // -1 marks the accent colour as not yet resolved.
      if (accentColor == -1) {
         accentColor = AppInfo.getAccentColor(this);
      }
      boolean wasGettingInfo = false; // true if we were fetching or showing track info
      if (savedInstanceState != null) {
         // See if we were getting or displaying track info when the activity was
         // destroyed and recreated, and if so, retrieve state.
         showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
         // Showing info counts the same as getting it, so the playlist reload below happens at
         // once in either case.
         wasGettingInfo = showingTrackInfo;
         lastHtml = savedInstanceState.getString(KEY_LAST_HTML);
         // If we were getting info when we were destroyed, pendingItem will contain a
         // reference to the pending audio item.
         pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
         if (pendingItem != null) {
            wasGettingInfo = true;
         }
         // Restore track info.
         trackInfoTitle = savedInstanceState.getString(KEY_TITLE);
         trackInfoAlbum = savedInstanceState.getString(KEY_ALBUM);
         trackInfoArtist = savedInstanceState.getString(KEY_ARTIST);
         trackInfoYear = savedInstanceState.getString(KEY_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(KEY_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(KEY_DESCRIPTION);
         // A missing key gives 0, the top of the dialog's scroll view.
         trackInfoScrollY = savedInstanceState.getInt(KEY_SCROLL_Y, 0);
         statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
         // Restore other state.
         if (statusText != null) {
            // Puts the saved title back into the controls before the service reconnects and
            // refreshPlaybackUi runs.
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS);
         needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
         playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
      }
      Intent intent = getIntent();
      if (intent != null) {
         // -1 means no track was requested; a non-negative value is consumed by refreshAdapter or
         // by onServiceConnected.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }
      // Cleared on every creation; nothing later in onCreate sets it.
      pendingAutoPlay = false;
      // While the manager is idle, this instance chooses the source: a stored playlist is loaded
      // through the manager, otherwise the list is built at once from the resource arrays. While
      // the manager is busy, its broadcast will deliver the list instead.
      if (!Audio145359_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.hasStoredPlaylist(this);
         if (playlistExpandable) {
            // A stored playlist can be refreshed, so onCreateOptionsMenu keeps the refresh item.
            needRefresh = true;
            // Always reload if we were getting or showing track info; otherwise
            // don't reload a saved playlist younger than one day.
            loadPlaylist((showingTrackInfo || wasGettingInfo) ? 0 : 1000 * 60 * 60 * 24);
         } else {
            // Build the playlist directly from the parallel track arrays.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            // Name, kind, modes and id here match those that expandPlaylist sets, so a list built
            // here and one expanded later describe the same playlist; playlistId is the class
            // name.
            expander.name = "Audio145359/playlist_1";
            expander.state = Playlist.PlaylistExpander.ExpanderState.IDLE;
            Resources res = getResources();
            // The four arrays are parallel: entry i of each describes track i.
            String[] files = res.getStringArray(R.array.Audio145359_track_files);
            String[] titles = res.getStringArray(R.array.Audio145359_track_titles);
            String[] descs = res.getStringArray(R.array.Audio145359_track_descriptions);
            String[] types = res.getStringArray(R.array.Audio145359_track_types);
            expander.items = null;
            expander.state = Playlist.PlaylistExpander.ExpanderState.IDLE;
            // If any array is missing or the lengths differ, items stays null. Example: 5 files
            // but 4 titles builds no items at all rather than 4.
            buildItems:
            {
               if (files != null && titles != null && descs != null && types != null
                  && files.length == titles.length && files.length == descs.length && files.length == types.length) {
                  expander.items = new ArrayList<AudioItem>(files.length);
                  for (int i = 0, size = files.length; i < size; i++) {
                     if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                        break buildItems;
                     }
                     String file = files[i];
                     // valueOf throws IllegalArgumentException when a type string is not exactly
                     // an AudioItem.Type constant name, which would abort onCreate.
                     AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                     AudioItem.Builder builder = new AudioItem.Builder();
                     builder.file = file;
                     builder.title = titles[i];
                     builder.description = descs[i];
                     builder.type = type;
                     AudioItem item = builder.build();
                     expander.items.add(item);
                  }
               }
               // The timestamp and DONE state are set even when the arrays were rejected, so build
               // always sees a finished expander.
               expander.timestamp = System.currentTimeMillis();
               expander.state = Playlist.PlaylistExpander.ExpanderState.DONE;
            }
            expander.kind = Playlist.PlaylistKind.AUTOMATIC;
            expander.shuffleMode = getShuffleMode(); // Uses the saved preference if it exists.
            expander.repeatMode = getRepeatMode(); // Ditto.
            expander.playlistId = getClass().getName();
            playlist = expander.build();
            // On a fresh instance audioService is still null, so refreshAdapter only installs the
            // adapter and restores the scroll; any auto-play waits for onServiceConnected.
            refreshAdapter();
         }
      } else {
         // Only on a fresh start; after recreation the flags restored from the bundle are kept.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.hasStoredPlaylist(this);
            needRefresh = playlistExpandable;
         }
         // The manager is still loading or expanding; its broadcast will bring the list, so the
         // refresh spinner is started or deferred until the menu exists.
         if (Audio145359_PlaylistManager.isLoading(this)) {
            startRefreshProgress();
         }
      }
      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }
      // -1 means no swatch text colour yet, so the control colours come from the toolbar theme.
      applyToolbarColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog d;
      switch (id) {
         case DIALOG_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog can fill the views and onSaveInstanceState can
            // read the scroll offset; the managed dialog is reused by later showDialog calls until
            // it is removed.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            d = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag means onSaveInstanceState no longer records the dialog
                        // as showing.
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
            break;
         }
         case DIALOG_GETTING_INFO: {
            // Indeterminate, since the fetch gives no progress; TRACK_INFO_TIMEOUT_MS bounds how
            // long it can stay up.
            ProgressDialog pd = new ProgressDialog(this);
            d = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling stops the running fetch and forgets the pending item, and removeDialog
            // drops the dialog instance so the next showDialog builds a new one.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // With no fetch started yet (infoTask null), the cancel only dismisses the
                  // dialog and pendingItem is kept.
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_GETTING_INFO);
                  }
               }
            });
            break;
         }
         default:
            d = super.onCreateDialog(id);
            break;
      }
      return d;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu and set the item IDs we need to use later.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // When enabled, share is forced onto the toolbar with its own icon; otherwise the item is
      // removed from the menu.
      if (shareMenuEnabled) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }
      // The refresh item is kept only for playlists that can be refreshed. Capturing it lets
      // startRefreshProgress show a spinner in it, and a request made before the menu existed is
      // carried out here through startProgressWhenReady.
      if (needRefresh) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            startRefreshProgress();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onDestroy() {
      // cancel(true) on an AsyncTask also stops onPostExecute from running, so the fetch result no
      // longer reaches this instance.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Checks the submenu entry that matches the current mode every time the menu opens, because
      // the mode can also change from the control buttons.
      MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenu != null) {
         SubMenu shuffleMenuGroup = shuffleMenu.getSubMenu();
         if (shuffleMenuGroup != null) {
            // Any mode other than SEQUENTIAL checks the shuffle-on entry.
            MenuItem item = shuffleMenuGroup.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
      if (repeatMenu != null) {
         SubMenu repeatMenuGroup = repeatMenu.getSubMenu();
         if (repeatMenuGroup != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // OFF, or any mode not listed below, leaves repeat_mode_off checked.
            int itemId = R.id.repeat_mode_off;
            switch (repeatMode) {
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem item = repeatMenuGroup.findItem(itemId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean consumed = false;
      switch (item.getItemId()) {
         // The shuffle choices do not set consumed, so they are also passed on to the superclass
         // after the mode changes.
         case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         // Repeat choices act and consume only when a playlist exists.
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               consumed = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               consumed = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               consumed = true;
            }
            break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
         // Prefers what the service is playing: its title, unless it is the placeholder, then the
         // item's uri. Failing that the playlist's current item is formatted, and last the app's
         // share name. Example: title "Song" with a uri gives listening_to applied to "Song", then
         // a space and the uri.
         case R.id.share: {
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
               String title = audioService.getTitle();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  nowPlaying = getString(R.string.listening_to, title);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.includesUri()) {
                  if (nowPlaying.length() > 0) {
                     nowPlaying = nowPlaying + " ";
                  }
                  nowPlaying = nowPlaying + currentItem.uri;
               }
            } else if (playlist != null && playlist.currentIndex() != -1) {
               nowPlaying = formatNowPlaying(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
               nowPlaying = getString(R.string.listening_to, AppInfo.getShareName(this, accentColor));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(sendIntent);
            consumed = true;
            break;
         }
         // Stop is sent as a start command carrying the service's own stop action rather than as a
         // direct call.
         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            consumed = true;
            break;
         // The scroll position and state are saved first so the rebuilt list can come back to
         // them.
         case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            consumed = true;
            break;
      }
      return consumed || super.onOptionsItemSelected(item);
   }

   @Override
   public void onPause() {
      super.onPause();
      // Saved on every pause so the list position survives leaving the screen.
      savePlaybackState();
      // The framework calls onRetainCustomNonConfigurationInstance after onPause when recreating,
      // so the flag set there lasts until the next pause.
      configChanging = false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Check to see if we are in the process of getting track info. If so,
      // save the pending item from which we are getting the track info.
      if (pendingItem != null) {
         // Parcelable, so the recreated activity can restart the same lookup when the progress
         // dialog is shown again.
         outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
      }
      outState.putString(KEY_LAST_HTML, lastHtml);
      // Save the current value of showingTrackInfo.
      outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
      // If we're showing track info, save the state of the ScrollView in the dialog.
      if (showingTrackInfo && trackInfoView != null) {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            trackInfoScrollY = view.getScrollY();
            outState.putInt(KEY_SCROLL_Y, trackInfoScrollY);
         }
      }
      outState.putString(KEY_TITLE, trackInfoTitle);
      outState.putString(KEY_ALBUM, trackInfoAlbum);
      outState.putString(KEY_ARTIST, trackInfoArtist);
      outState.putString(KEY_YEAR, trackInfoYear);
      outState.putString(KEY_SHOUTCAST, trackInfoShoutcast);
      outState.putString(KEY_DESCRIPTION, trackInfoDescription);
      // Saved so a spinner requested before the menu existed is still shown after recreation.
      outState.putBoolean(KEY_START_PROGRESS, startProgressWhenReady);
      outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
      outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      outState.putString(KEY_STATUS_TEXT, statusText);
   }

   @Override
   public void onStart() {
      super.onStart();
      // Read again on every start so a changed preference takes effect on return.
      playerType = PodcastPreferences.getPlayerType(this);
      // Bind to the audio service so we can interact with it directly.
      if (!serviceBound && !serviceStarted) {
         serviceStarted = true;
         // bindService hands this intent to the service's onBind, not onStartCommand, so the START
         // action and player-type extra are seen only if the service reads them there.
         Intent intent = new Intent("com.galbetra.FelizCumpleSobrina.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.PLAYER_TYPE", 0);
         bindService(intent, serviceConnection, BIND_AUTO_CREATE);
      }
      // Bind to the cache service as well.
      if (!cacheBound) {
         // Bound again on every start because onStop always unbinds it.
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }
      // The receiver fields are null after onStop, so registration happens once per start.
      if (audioReceiver == null) {
         // Register for broadcasts from the audio service.
         IntentFilter filter = new IntentFilter("com.galbetra.FelizCumpleSobrina.broadcast.STATE_CHANGED");
         filter.addAction("com.galbetra.FelizCumpleSobrina.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.galbetra.FelizCumpleSobrina.broadcast.POSITION_CHANGED");
         filter.addAction("com.galbetra.FelizCumpleSobrina.broadcast.TRACK_CHANGED");
         filter.addAction("com.galbetra.FelizCumpleSobrina.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }
      if (ringtoneReceiver == null) {
         // Register for broadcasts from the set ringtone service.
         IntentFilter filter = new IntentFilter("com.galbetra.FelizCumpleSobrina.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.galbetra.FelizCumpleSobrina.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistReceiver == null) {
         // Register for broadcasts from the playlist manager.
         IntentFilter filter = new IntentFilter("com.galbetra.FelizCumpleSobrina.Audio145359.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.galbetra.FelizCumpleSobrina.Audio145359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.galbetra.FelizCumpleSobrina.Audio145359.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.galbetra.FelizCumpleSobrina.Audio145359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.galbetra.FelizCumpleSobrina.Audio145359.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
      // Refreshes the controls now; without a bound service they show the stopped state until
      // onServiceConnected refreshes them again.
      refreshPlaybackUi();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only a refreshable playlist is renewed on return. The manager's last status chooses the
      // path: an expanded list is expanded again, a saved one is reloaded when it is older than a
      // day.
      if (playlistExpandable) {
         AdManager.resume();
         PlaylistStatus status = Audio145359_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            // Reload the saved playlist unless it is younger than one day.
            loadPlaylist(1000 * 60 * 60 * 24);
         }
      }
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onStop() {
      super.onStop();
      // The playlist is written out only when it is expandable and the manager is not already
      // saving it or expanding it (an expansion saves after).
      if (playlistExpandable && !Audio145359_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      // Cancel any cache synchronization that's in progress.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // Unbind the audio service.
      if (serviceBound) {
         unbindService(serviceConnection);
         // serviceStarted is reset with serviceBound so the next onStart requests a new bind.
         serviceBound = false;
         serviceStarted = false;
      }
      // Unbind the cache service.
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      // Unregister all receivers.
      if (audioReceiver != null) {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // Views are dropped so later refreshes look them up again; a null titleView also makes the
      // next refreshPlaybackUi overwrite the title from the service.
      titleView = null;
      seekBar = null;
      // Hides the spinner and clears any deferred request for it.
      stopRefreshProgress();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio145359_activity_title);
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   //endregion

   //region Overrides
   //---------------------------------------------------------------------------
   // Overrides
   //---------------------------------------------------------------------------

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Back from the system write-settings screen: the request goes on only if permission is now
      // held and a request is still pending; otherwise the pending pair is dropped.
      if (requestCode == REQUEST_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingRequest != -1 && pendingTrackIndex != -1) {
               // Continues to the storage-permission check, which may prompt again.
               setSoundWithPermission(pendingRequest, pendingTrackIndex);
            }
         } else {
            pendingRequest = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types;
         // getSoundTypeName accepts only those three and throws otherwise. The pending request is
         // cleared afterwards whatever the outcome.
         case 1:
            // An empty or denied result does nothing except clear the pending request below.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRequest = -1;
      pendingTrackIndex = -1;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_INFO) {
         // The dialog is filled only while info is meant to be shown; trackInfoView is null until
         // onCreateDialog has built the dialog.
         if (showingTrackInfo && trackInfoView != null) {
            TextView tv;
            View v1, v2;
            // Update the TextViews with the current data and make each visible
            // or hidden depending on whether the corresponding data is present.
            tv = trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
               // The title row is always shown, with a placeholder when the title is null or
               // empty.
               tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            // Each optional field has a heading, a separator line and a text view; all three are
            // shown together when the value is non-empty and removed from the layout (GONE)
            // otherwise. The same pattern repeats for album, year, shoutcast and description.
            v1 = trackInfoView.findViewById(R.id.artist_heading);
            v2 = trackInfoView.findViewById(R.id.artist_line);
            tv = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (v1 != null) {
                  v1.setVisibility(View.VISIBLE);
               }
               if (v2 != null) {
                  v2.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoArtist);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (v1 != null) {
                  v1.setVisibility(View.GONE);
               }
               if (v2 != null) {
                  v2.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }
            v1 = trackInfoView.findViewById(R.id.album_heading);
            v2 = trackInfoView.findViewById(R.id.album_line);
            tv = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (v1 != null) {
                  v1.setVisibility(View.VISIBLE);
               }
               if (v2 != null) {
                  v2.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoAlbum);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (v1 != null) {
                  v1.setVisibility(View.GONE);
               }
               if (v2 != null) {
                  v2.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }
            v1 = trackInfoView.findViewById(R.id.year_heading);
            v2 = trackInfoView.findViewById(R.id.year_line);
            tv = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (v1 != null) {
                  v1.setVisibility(View.VISIBLE);
               }
               if (v2 != null) {
                  v2.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoYear);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (v1 != null) {
                  v1.setVisibility(View.GONE);
               }
               if (v2 != null) {
                  v2.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }
            v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
            v2 = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (v1 != null) {
                  v1.setVisibility(View.VISIBLE);
               }
               if (v2 != null) {
                  v2.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoShoutcast);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (v1 != null) {
                  v1.setVisibility(View.GONE);
               }
               if (v2 != null) {
                  v2.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }
            v1 = trackInfoView.findViewById(R.id.description_heading);
            v2 = trackInfoView.findViewById(R.id.description_line);
            tv = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (v1 != null) {
                  v1.setVisibility(View.VISIBLE);
               }
               if (v2 != null) {
                  v2.setVisibility(View.VISIBLE);
               }
               if (tv != null) {
                  tv.setText(trackInfoDescription);
                  tv.setVisibility(View.VISIBLE);
                  // The scroll restore is posted so it runs after layout, when the text's height
                  // is known. It is applied only when a description is present.
                  final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (v1 != null) {
                  v1.setVisibility(View.GONE);
               }
               if (v2 != null) {
                  v2.setVisibility(View.GONE);
               }
               if (tv != null) {
                  tv.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == DIALOG_GETTING_INFO) {
         // If we still have a pending item, start getting its track info now.
         final AudioItem item = pendingItem;
         if (item != null) {
            // The time-out starts before any branch, so a fetch that never calls back still ends
            // after TRACK_INFO_TIMEOUT_MS.
            startTrackInfoTimer();
            // Live streams are read from the stream uri; other items are read from a packaged
            // asset file or fetched by uri with ShoutcastFetchTask.
            if (item.type.isLiveStream()) {
               String uri = item.uri;
               // An unchanged lastHtml means no new fetch is needed, so Audio145359_ShowItemInfo
               // is posted for the item instead.
               if (isNewHtml(uri)) {
                  // Start the task that gets track info from the stream.
                  pendingItem = item;
                  MetadataFetchTask task = new MetadataFetchTask(new Audio145359_StreamInfoListener(this, item));
                  infoTask = task;
                  task.execute(new String[]{uri});
               } else {
                  uiHandler.post(new Audio145359_ShowItemInfo(this, item));
               }
            } else {
               // Start the task that gets track info from the audio file.
               pendingItem = item;
               // Only the final info is shown; running updates are ignored.
               StreamStatusListener listener = new StreamStatusListener() {
                  @Override
                  public void onTrackInfoChanged(StreamMetadata metadata) {
                  }
                  @Override
                  public void onTrackInfoReceived(StreamMetadata info) {
                     showTrackInfo(item, info);
                  }
               };
               // Asset items are opened from the APK through an AssetFileDescriptor.
               if (item.isAsset()) {
                  // After a restart the playlist may still be loading; its LOADED or EXPANDED
                  // broadcast shows this dialog again, and the fetch starts then.
                  if (playlist == null) {
                     return;
                  }
                  AudioFileInfoTask task = new AudioFileInfoTask(new Audio145359_FileInfoCallback(this, item));
                  infoTask = task;
                  try {
                     // Add the playlist's folder to the asset path if it has one.
                     String pathWithFolder = item.uri;
                     // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
                     // folder leaves "a.mp3".
                     String folder = playlist.folder;
                     if (folder != null && !"".equals(folder)) {
                        pathWithFolder = folder + "/" + pathWithFolder;
                     }
                     // openFd throws for a missing asset and also for an asset stored compressed
                     // in the APK; either case lands in the catch below.
                     AssetFileDescriptor afd = getAssets().openFd(pathWithFolder);
                     task.execute(new AssetFileDescriptor[]{afd});
                  } catch (IOException e) {
                     e.printStackTrace();
                     // If the task can't even get started, it will never complete,
                     // so get rid of the pending item and clear the dialog.
                     infoTask = null;
                     pendingItem = null;
                     if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                           @Override
                           public void run() {
                              // Posted rather than done at once because onPrepareDialog is still
                              // running for this dialog.
                              removeDialog(DIALOG_GETTING_INFO);
                              showingTrackInfo = false;
                           }
                        });
                     }
                  }
               } else {
                  ShoutcastFetchTask task = new ShoutcastFetchTask(listener);
                  infoTask = task;
                  task.execute(new String[]{item.uri});
               }
            }
         } else {
            // Clear the progress dialog if there's no pending item.
            if (uiHandler != null) {
               uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                     removeDialog(DIALOG_GETTING_INFO);
                     showingTrackInfo = false;
                  }
               });
            }
         }
      }
   }

   @Override
   public void onCreateItemMenu(ContextMenu menu, int position) {
      AudioItem item;
      // The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
      // the item id carries the row position, which onContextItemSelected reads back.
      if (playlist != null && playlist.isValidIndex(position)) {
         item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // Ringtone is also left out on devices that report no phone type.
         if (ringtoneAllowed && canSetRingtone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean consumed = false;
      // The item id is the row position; -1 skips every group and goes to the superclass.
      int pos = item.getItemId();
      if (pos != -1) {
         AudioItem audioItem;
         switch (item.getGroupId()) {
            case 1: // Set ringtone
               if (ringtoneAllowed) {
                  // Setting a sound needs write-settings first. Without it the user is asked and
                  // sent to the system screen, and the request resumes in onActivityResult.
                  if (canWriteSettings()) {
                     setSoundWithPermission(1, pos);
                  } else {
                     requestWriteSettings(1, pos);
                  }
               }
               consumed = true;
               break;
            case 2: // Set notification sound
               if (notificationAllowed) {
                  if (canWriteSettings()) {
                     setSoundWithPermission(2, pos);
                  } else {
                     requestWriteSettings(2, pos);
                  }
               }
               consumed = true;
               break;
            case 3: // Set alarm sound
               if (alarmAllowed) {
                  if (canWriteSettings()) {
                     setSoundWithPermission(3, pos);
                  } else {
                     requestWriteSettings(3, pos);
                  }
               }
               consumed = true;
               break;
            // Share formats the chosen row's item, not whatever the service is playing.
            case 4: // Share
               if (shareAllowed) {
                  Intent sendIntent = null;
                  if (playlist != null) {
                     audioItem = playlist.getItem(pos);
                     if (audioItem != null) {
                        String nowPlaying = formatNowPlaying(audioItem);
                        if (nowPlaying.length() == 0) {
                           nowPlaying = getString(R.string.listening_to, AppInfo.getShareName(this, accentColor));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (sendIntent != null) {
                     startActivity(sendIntent);
                  }
               }
               consumed = true;
               break;
            // Setting pendingItem before showDialog is what makes onPrepareDialog start the fetch
            // for this row.
            case 6: // Get track info
               if (playlist != null) {
                  audioItem = playlist.getItem(pos);
                  if (audioItem != null) {
                     pendingItem = audioItem;
                     showDialog(DIALOG_GETTING_INFO);
                  }
               }
               consumed = true;
               break;
            // Download then play. Non-cacheable items and live streams are skipped, but the
            // selection is still consumed.
            case 11: // Download and play
            {
               if (playlist != null) {
                  audioItem = playlist.getItem(pos);
                  if (audioItem != null && audioItem.isCacheable()) {
                     if (!audioItem.type.isLiveStream()) {
                        // To schedule the playback of the file after it has been downloaded,
                        // create the play intent here...
                        int nextRequestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.galbetra.FelizCumpleSobrina.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galbetra.FelizCumpleSobrina.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.galbetra.FelizCumpleSobrina.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                           playIntent.putExtra("com.galbetra.FelizCumpleSobrina.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        playIntent.putExtra("com.galbetra.FelizCumpleSobrina.extra.PLAYLIST_MANAGER_PREFIX", Audio145359_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                           playIntent.putExtra("com.galbetra.FelizCumpleSobrina.extra.TITLE", title);
                        }
                        // Add the playlist load intent so playback can start even if
                        // this activity is gone.
                        Intent loadIntent = Audio145359_PlaylistManager.loadIntent(this, "Audio145359_playlist.json");
                        playIntent.putExtra("com.galbetra.FelizCumpleSobrina.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
                        );
                        // ...create the pending intent that wraps the play intent...
                        PendingIntent pendingIntent = PendingIntent.getService(
                           this, nextRequestCode, playIntent, 0
                        );
                        // ...and pass it along with the download request.
                        if (pendingIntent != null) {
                           // With the cache service bound, the request goes straight to it;
                           // otherwise a DOWNLOAD intent starts the service with the same uri, the
                           // autoplay flag and the pending intent.
                           if (audioCacheService != null) {
                              audioCacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
                           } else {
                              // Launch the service.
                              Intent serviceIntent = new Intent("com.galbetra.FelizCumpleSobrina.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                              serviceIntent.putExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI", audioItem.uri);
                              serviceIntent.putExtra("com.galbetra.FelizCumpleSobrina.extra.AUTOPLAY", true);
                              serviceIntent.putExtra("com.galbetra.FelizCumpleSobrina.extra.AUTOPLAY_INTENT", pendingIntent);
                              startService(serviceIntent);
                           }
                        } else {
                           Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                     }
                  }
               }
               consumed = true;
               break;
            }
            case 12: // Download in background
            {
               if (playlist != null) {
                  audioItem = playlist.getItem(pos);
                  if (audioItem != null && audioItem.isCacheable()) {
                     if (!audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                           audioCacheService.downloadItem(audioItem.uri);
                        } else {
                           // Launch the service.
                           Intent serviceIntent = new Intent("com.galbetra.FelizCumpleSobrina.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           serviceIntent.putExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI", audioItem.uri);
                           serviceIntent.putExtra("com.galbetra.FelizCumpleSobrina.extra.AUTOPLAY", false);
                           startService(serviceIntent);
                        }
                     }
                  }
               }
               consumed = true;
               break;
            }
            // Only a QUEUED or DOWNLOADING entry is cancelled. The cancel goes to FileDownloader
            // with the uri, the current time and the current cache key, and needs the cache
            // service to be bound.
            case 13: // Cancel download
            {
               if (playlist != null && audioCacheService != null) {
                  audioItem = playlist.getItem(pos);
                  if (audioItem != null) {
                     AudioCacheService cache = audioCacheService;
                     String fromUri = audioItem.uri;
                     if (cache.currentCache != null && fromUri != null && fromUri.length() > 0) {
                        CacheItem.Status status = cache.currentCache.getStatus(fromUri);
                        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                           Intent intent = new Intent("com.galbetra.FelizCumpleSobrina.FileDownloader.action.CANCEL", null, cache.getApplicationContext(), FileDownloader.class);
                           intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI", fromUri);
                           intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.TIMESTAMP", System.currentTimeMillis());
                           intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.AUDIO_CACHE_FILENAME", cache.currentKey);
                           cache.startService(intent);
                        }
                     }
                  }
               }
               consumed = true;
               break;
            }
            // Both play ids select the row and start it the same way, through playTrack.
            case 14: // Play
            case 15: // Play immediate
               playTrack(pos);
               consumed = true;
               break;
            case 16: // Pause immediate
               // Pause and stop act only when the service holds this playlist and the row is
               // playable; otherwise the selection is consumed without effect.
               if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                  if (playlist.isIndexPlayable(pos)) {
                     audioService.playIndex = 0;
                     audioService.setResumeOnPrepare(false);
                     Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               consumed = true;
               break;
            case 17: // Stop immediate
               if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                  if (playlist.isIndexPlayable(pos)) {
                     audioService.playIndex = 0;
                     audioService.setResumeOnPrepare(false);
                     Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               consumed = true;
               break;
            // When the service holds this playlist and the row is playable, the player seeks to 0
            // and, with the cache bound, the item's saved progress becomes 0. Otherwise only the
            // cache value is reset, which needs the cache service.
            case 18: // Reset progress
               if (audioService != null && playlist != null) {
                  boolean reset = false;
                  if (playlist.matches(audioService.getPlaylist()) && playlist.isIndexPlayable(pos)) {
                     audioService.playIndex = 0;
                     audioService.setResumeOnPrepare(false);
                     audioService.seekTo(0);
                     if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(pos), 0);
                     }
                     reset = true;
                  } else {
                     if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(pos), 0);
                        reset = true;
                     }
                  }
                  // Redraws the rows so the reset progress shows.
                  if (reset) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               consumed = true;
               break;
            case 19: // Delete download
            {
               if (playlist != null) {
                  audioItem = playlist.getItem(pos);
                  if (audioItem != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.uri);
                     } else {
                        // Launch the service.
                        Intent serviceIntent = new Intent("com.galbetra.FelizCumpleSobrina.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.galbetra.FelizCumpleSobrina.extra.FROM_URI", audioItem.uri);
                        startService(serviceIntent);
                     }
                  }
               }
               consumed = true;
               break;
            }
            // Unknown groups return the superclass result directly.
            default:
               return super.onContextItemSelected(item);
         }
      }
      return consumed || super.onContextItemSelected(item);
   }

   //---------------------------------------------------------------------------
   // Event handlers
   //---------------------------------------------------------------------------

   @Override
   public void onItemClick(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
      if (position < 0) {
         return;
      }
      playTrack(position);
   }

   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            // Hand our playlist to the service and play its current track.
            if (audioService != null) {
               // Hands our playlist over even if the service held another list, so play always
               // plays this one.
               audioService.setPlaylist(playlist);
               audioService.playIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // Example: with currentIndex 3 the service is told to play track 3; with no
               // playlist it is told 0.
               intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
               intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.PLAYER_TYPE", 0);
               startService(intent);
            }
         } else if (id == R.id.pause) {
            if( audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.stop) {
            if( audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.prev) {
            // When the service is on another list, prev and next only move the local selection and
            // redraw; nothing is sent to the service.
            if (isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               startService(intent);
            } else {
               // If the service isn't playing our playlist, just move to the previous
               // track in the playlist.
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            } else {
               // If the service isn't playing our playlist, just move to the next
               // track in the playlist.
               if (playlist != null) {
                  playlist.advance(Playlist.PlaylistAddMode.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and toasts the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (repeatMode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }
  //endregion



    //region Playlist management

    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute: doInBackground reads the activity's playlist and services
         * from its worker thread.
         */
        Audio145359 activity;

        /**
         * Walks the playlist items on a worker thread and reconciles each cache entry with its
         * file on storage and, when the service holds this playlist, with the play state. Returns
         * Boolean true if any entry was written, which onPostExecute turns into a list redraw. The
         * loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns false before the playlist or cache service exists, so nothing is redrawn.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return false;
            }
            String state = Environment.getExternalStorageState();
            // Read-only media counts as mounted here, since only the existence of files is tested.
            boolean mounted = Environment.MEDIA_MOUNTED.equals(state)
               || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
            boolean cacheAllowed = CacheWifiPolicy.isCachingAllowed();
            boolean changed = false;
            AudioItem current;
            if (activity.audioService != null) {
                // When the service holds another list, current is AudioItem.none(); every use of
                // isCurrent below also requires audioServiceHasThisPlaylist.
                boolean audioServiceHasThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                if (audioServiceHasThisPlaylist) {
                    current = activity.audioService.getCurrentItem();
                } else {
                    current = AudioItem.none();
                }
                int size = activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    if (!isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            boolean exists = false;
                            boolean isCurrent = false;
                            String fromUri = item.uri;
                            if (current != null && item.uri != null && current.uri != null) {
                                // Items are matched by the keyOf of their uris, ignoring case.
                                String itemKey = AudioItem.keyOf(item.uri);
                                String currentKey = AudioItem.keyOf(current.uri);
                                isCurrent = itemKey.equalsIgnoreCase(currentKey);
                            }
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A pinned entry whose file is missing, or cannot be checked
                                // because storage is not mounted, is marked not cached.
                                if (cacheItem.pinned) {
                                    if (mounted
                                       && activity.audioCacheService != null
                                       && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                       && new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists()) {
                                        exists = true;
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setItemCached(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A downloaded entry is confirmed as cached when its file
                                    // exists and reset to NONE otherwise; either way it counts as
                                    // changed.
                                    if (mounted
                                       && activity.audioCacheService != null
                                       && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                       && new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists()) {
                                        exists = true;
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setItemCached(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries start downloading only when CacheWifiPolicy
                                // allows caching; live streams and non-cacheable items are not
                                // queued for download here.
                                if (cacheAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current item is out of date and becomes STOPPED.
                                    if (!audioServiceHasThisPlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the service;
                            // in any other state it is left as it is and the loop moves on.
                            if (audioServiceHasThisPlaylist && isCurrent) {
                                CacheItem.Status playStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        playStatus = CacheItem.Status.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    playStatus = CacheItem.Status.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(fromUri, playStatus);
                                changed = true;
                            }
                        }
                    } else {
                        break;
                    }
                }
            } else {
                // Without the audio service only file existence is checked, and an entry counts as
                // changed only when something was written for it.
                int size = activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    if (!isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            boolean exists = false;
                            String fromUri = item.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (mounted
                                       && activity.audioCacheService != null
                                       && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                       && new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists()) {
                                        exists = true;
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setItemCached(fromUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (mounted
                                       && activity.audioCacheService != null
                                       && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                       && new File(activity.audioCacheService.getItemFilePath(cacheItem.fileName)).exists()) {
                                        exists = true;
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setItemCached(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    } else {
                        break;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when something changed and the task was not cancelled.
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    //endregion

    //region Playback control
    //---------------------------------------------------------------------------
    // Playback control
    //---------------------------------------------------------------------------

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(
       int toolbarSwatchColor, int textSwatchColor) {
        // -1 means no swatch colour; the bottom controls then keep their background and only the
        // icon colours are recomputed.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            // Give the bottom controls area the same background as the toolbar.
            LinearLayout bottomControls = findViewById(R.id.music_controls);
            if (bottomControls != null) {
                bottomControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textSwatchColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * With textSwatchColor -1 the active colour comes from the toolbar theme, otherwise from the
     * swatch. The inactive colour is a tint of it from the same theme, falling back to the active
     * colour. Transport buttons, title and times take the active colour; shuffle and repeat start
     * inactive until their update methods recolour them.
     */
    private void applyToolbarColors(int textSwatchColor) {
        if (textSwatchColor == -1) {
            int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeColor = ThemeUtils.colorOf(ThemeUtils.themeOf(this, themeRes));
            }
        } else {
            activeColor = textSwatchColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            inactiveColor = ThemeUtils.tintFor(ThemeUtils.themeOf(this, toolbarThemeRes), activeColor);
        }
        ImageView iv;
        TextView tv;
        iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other value throws, so callers
     * must pass one of the three types.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Second step of setting a sound, after write-settings: the storage permission is also needed.
     * type is the menu code 1 to 3 and doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound was meant.
     */
    private void setSoundWithPermission(final int type, final int index) {
        pendingRequest = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
           != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog explains first; OK makes the system
            // request and any other choice drops the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio145359.this,
                                   new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                   pendingRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio145359.this,
                   new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                   type);
            }
        } else {
            // Menu codes 1, 2 and 3 become the ringtone, notification and alarm sound types. The
            // pending pair is cleared because the request is finished here.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the pending pair, explains, and on OK opens the system screen where write-settings is
     * granted for this package; the answer comes back through onActivityResult with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingRequest = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galbetra.FelizCumpleSobrina"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API 23 (M) write-settings needs no runtime grant; from M on it must be granted on the
     * system screen.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
           && Settings.System.canWrite(this) == false) {
            can = false;
        }
        return can;
    }

    private boolean canSetRingtone() {
        boolean canSet = true;
        // Devices that report no phone type can't have a ringtone set.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            canSet = false;
        }
        return canSet;
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, item not a live stream,
     * ringtone possible on this device. The first failure toasts and returns. On success
     * SetRingtoneService gets the item, the playlist folder and the type; onStart registers a
     * receiver for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on devices without telephony.
                    if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galbetra.FelizCumpleSobrina.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galbetra.FelizCumpleSobrina.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.galbetra.FelizCumpleSobrina.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Selects the row in the playlist first, so the list shows the choice even when nothing can
     * play. Playback starts only when the adapter has an item at that index and the service is
     * known.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playIndex = 0;
            audioService.setResumeOnPrepare(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView lets refreshPlaybackUi put the new track's title in place.
            titleView = null;
            // If not bound, binds with the same play intent and returns; onServiceConnected
            // refreshes the controls once the connection arrives.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent starts,
     * so setCurrentPlaylist must come first; the extra names the file it is written to.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galbetra.FelizCumpleSobrina.Audio145359.PlaylistManager.action.SAVE", null, this, Audio145359_PlaylistManager.class);
        intent.putExtra("com.galbetra.FelizCumpleSobrina.PlaylistManager.extra.FILENAME", "Audio145359_playlist.json");
        Audio145359_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Read-only media counts as not mounted here, unlike in CacheSyncTask.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "Song", artist "Band", album "Live" gives "Song (Band, Live)", with the uri
     * appended if the item includes one. With no title only the uri is used. The result goes
     * through listening_to, or is empty when there is neither.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                nowPlaying = title;
                // Example: title "Song" with only year "1999" gives "Song (1999)"; album "Live"
                // and year "1999" without an artist give "Song (Live, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying = nowPlaying + " (";
                    if (haveArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (haveAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (haveYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                }
                if (item.includesUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAgeMillis as the age
     * limit. Callers pass 0 or 86,400,000 (1000 * 60 * 60 * 24, one day). The result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galbetra.FelizCumpleSobrina.Audio145359.PlaylistManager.action.LOAD", null, this, Audio145359_PlaylistManager.class);
        intent.putExtra("com.galbetra.FelizCumpleSobrina.PlaylistManager.extra.FILENAME", "Audio145359_playlist.json");
        intent.putExtra("com.galbetra.FelizCumpleSobrina.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays inside the manager service. An expander with
     * this list's name, kind, modes and id, but no items, is published first; the EXPAND intent
     * then passes the array resource ids and asks for the result to be saved. The spinner starts
     * now, and PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galbetra.FelizCumpleSobrina.Audio145359.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio145359_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio145359/playlist_1";
        expander.kind = Playlist.PlaylistKind.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio145359_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galbetra.FelizCumpleSobrina.PlaylistManager.extra.FILES_RES_ID", R.array.Audio145359_track_files);
        intent.putExtra("com.galbetra.FelizCumpleSobrina.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio145359_track_titles);
        intent.putExtra("com.galbetra.FelizCumpleSobrina.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio145359_track_descriptions);
        intent.putExtra("com.galbetra.FelizCumpleSobrina.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio145359_track_types);
        intent.putExtra("com.galbetra.FelizCumpleSobrina.PlaylistManager.extra.FILENAME", "Audio145359_playlist.json");
        intent.putExtra("com.galbetra.FelizCumpleSobrina.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Installs the adapter or gives it the current playlist, restores the scroll, then handles
     * auto-play once both playlist and service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Set up the recyclerView adapter.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean matchingPlaylist;
            // A requested track plays only when the service is started, or paused on a different
            // list; either way the request is used up. Example: AutoPlayTrack 2 with the service
            // paused on this same list leaves it paused and drops the 2.
            if (autoPlayTrack >= 0) {
                matchingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStarted() || (audioService.isPaused() && !matchingPlaylist)) {
                    // Play the requested track if the service is started, or if it is
                    // paused on a different playlist.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                matchingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStarted() || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Order of precedence: the saved preference, then the playlist, then the service, then OFF.
     * readSavedRepeatMode returns null only when no preferences object is available, so the saved
     * value (default OFF) normally wins.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored string is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(
               prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
               prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to our playlist, then to the service's playlist, updates the indicator,
     * stores the preference and toasts the message if one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // shuffle is called on every switch to SHUFFLE, so a new order is drawn each time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                // Reuse our shuffle order so both playlists play in the same order.
                if (playlist != null && playlist.shuffleOrder != null
                   && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                   || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // Example: our order of 10 entries is copied when the service list has 10
                    // items or none; with 9 items the service list shuffles on its own.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously on this thread.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and the playlist by field; the preference is
     * stored with commit like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon in inactiveColor; SHUFFLE keeps the current icon and
     * tints it activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // OFF and ALL_TRACKS use the repeat icon and ONE_TRACK the repeat-one icon; OFF is
            // tinted inactiveColor and both lit modes end with activeColor.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void restoreScrollPosition() {
        int listIndex = 0;
        // getPreferences is this activity's own private file, separate from the PREFS_NAME file
        // used for the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved the default 0 scrolls to the top.
            listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible as in an empty list, is stored as 0.
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState
                           .name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is known and holds a playlist matching ours; it says nothing about
     * whether audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
           && playlist != null
           && playlist.matches(audioService.getPlaylist());
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's
    // current track selected when the playlists differ.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The field-by-field comparison decides whether our current playlist already
                // equals the service's; only when they differ is the service's current track
                // carried into the new playlist.
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                           || !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
                           || !ObjectUtils.equal(servicePlaylist.kind, current.kind)
                           || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                           || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                           || !ObjectUtils.equal(servicePlaylist.source, current.source)
                           || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                           || !ObjectUtils.equal(servicePlaylist.extras, current.extras)
                           || !ObjectUtils.equal(servicePlaylist.items, current.items)
                           || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A new playlist that does not match the service's list is left alone
                    // entirely: no index, no state, and the service keeps its own list.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    // The service's current index is kept only if it points at the item actually
                    // playing; otherwise that item is searched in the new list, first with equals,
                    // then by uri ignoring case. Example: if item 4 of the new list has the
                    // playing uri, index becomes 4.
                    if (index == -1 || !AudioItem.sameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service has a playlist,
                // whether or not the lists matched.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playIndex = 0;
        }
    }


    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // We've bound to AudioService, can cast the IBinder and get the service reference.
            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
            // Marked bound only here, once the connection actually exists.
            serviceBound = true;
            refreshPlaybackUi();
            // If we are paused on our playlist, blink the time display.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    // blinker.started keeps the toggle from being posted twice.
                    if (blinker != null && !blinker.started) {
                        blinker.handler.postDelayed(blinker.runnable,
                           blinker.delayMillis);
                        blinker.started = true;
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already holds a matching list, its copy becomes ours, so the
                    // activity and service share one object and one current index.
                    if (playlist.matches(servicePlaylist)) {
                        // Use the service's copy of our playlist.
                        playlist = servicePlaylist;
                        audioService.playIndex = 0;
                        audioService.setResumeOnPrepare(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // If the service playlist is null or empty, copy the current list
                    // to the service.
                    audioService.setPlaylist(playlist);
                    audioService.playIndex = 0;
                    audioService.setResumeOnPrepare(false);
                }
                // If things are to happen automatically, do it now.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators reflect the saved modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
            cacheBound = true;
            // Switch the service to the shared cache file, saving the current one first.
            AudioCacheService cache = audioCacheService;
            String cacheName = "audio_cache.dat";
            if (cacheName.length() > 0) {
                if (cache.currentCache != null) {
                    // Nothing is done when the shared cache is already current. Otherwise, with no
                    // current key the service switches directly; with one, the current cache is
                    // saved and unregistered before switching.
                    if (!cacheName.equals(cache.currentKey)) {
                        if (cache.currentKey == null || cache.currentKey.length() <= 0) {
                            cache.switchCache(cacheName, true);
                        } else {
                            cache.saveCache(cache.currentKey);
                            AudioCacheService.registerCache(cache.currentKey, null);
                            cache.switchCache(cacheName, false);
                        }
                    }
                } else {
                    cache.switchCache(cacheName, false);
                }
            }
            // Merge this activity's own cache file into the shared one.
            String activityCacheName = "Audio145359_cache.dat";
            // The per-activity cache file is merged only if it is not marked missing and is not
            // itself the current cache; MERGE_AND_DELETE asks the loader to fold it in and remove
            // it.
            if (activityCacheName.length() > 0 && !AudioCacheService.isMarkedNotFound(cache, activityCacheName)
               && !activityCacheName.equals(cache.currentKey)) {
                Intent intent = new Intent(cache, AudioCacheLoader.class);
                intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.FILENAME", activityCacheName);
                intent.putExtra("com.galbetra.FelizCumpleSobrina.extra.MERGE_AND_DELETE", true);
                cache.startService(intent);
            }
            // Reconcile the cache entries with their files and the play state.
            cacheSyncTask = new CacheSyncTask();
            // Set before execute because doInBackground reads it at once.
            cacheSyncTask.activity = Audio145359.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    private void refreshPlaybackUi() {
        // The seek bar is looked up again because onStop clears it. With the service on our list
        // this fills the bar, title and times and starts the per-second updates while playing;
        // otherwise it shows the stopped state, resets the blinker and redraws the list.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the duration as the service reports it, and position uses
                    // the same units.
                    seekBar.setMax(audioService.getDuration());
                    // Set the track title unless a real title is already shown.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    String time;
                    // -1 from the service means no position, so the bar and the text show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(time);
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every 1000 ms only while playing, so the
                        // chain ends when playback stops.
                        seekBar.postDelayed(progressUpdater, 1000l);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh; only user drags seek, and only while the
                // service still plays our list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startCurrentTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /** How long a track-info lookup may run before it is given up. */
    private static final int TRACK_INFO_TIMEOUT_MS = 20000;

    // Gives up a lookup that is still pending when the time-out ends.
    private final Runnable trackInfoTimeout = new Runnable() {
        // 20,000 ms after startTrackInfoTimer, a lookup that still has pendingItem set is
        // cancelled and Audio145359_TrackInfoFailure is run.
        @Override
        public void run() {
            if (pendingItem != null) {
                cancelTrackInfoTask();
                new Audio145359_TrackInfoFailure(Audio145359.this).run();
            }
        }
    };

    /**
     * Clears pendingItem even when no task was started, so the time-out and later checks see no
     * lookup in progress.
     */
    void cancelTrackInfoTask() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
    }

    /**
     * Removing first means a restart replaces an earlier time-out instead of adding a second one.
     */
    void startTrackInfoTimer() {
        uiHandler.removeCallbacks(trackInfoTimeout);
        uiHandler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MS);
    }

    /**
     * Removes a pending time-out without touching the lookup state.
     */
    void dismissTrackInfoRunnable() {
        uiHandler.removeCallbacks(trackInfoTimeout);
    }

    /**
     * Clears the lookup state at once, then on the UI thread swaps the progress dialog for the
     * info dialog. Example: with a metadata description "Live set", the title reads the item
     * title, a blank line, then "Live set". The shoutcast text says offline when onlineStatus is 0
     * and online otherwise, then listeners, peak, maximum and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String nl = System.getProperty("line.separator");
                    String shoutcast = "";
                    // No metadata, or the shared empty instance, leaves only the item title and
                    // description.
                    if (info == null || info == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(info.onlineStatus == 0 ?
                           R.string.metadata_status_offline : R.string.metadata_status_online)
                           + nl
                           + getString(R.string.metadata_current_listeners,
                           info.currentListeners, info.uniqueListeners) + nl
                           + getString(R.string.metadata_peak_listeners,
                           info.peakListeners) + nl
                           + getString(R.string.metadata_max_listeners,
                           info.maxListeners) + nl
                           + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Empty strings make onPrepareDialog hide these rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);
                }
            });
        }
    }

    /**
     * One listener serves both buttons, told apart by the which argument; dismissing with back or
     * an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
           .setMessage(message)
           .setPositiveButton(android.R.string.ok, listener)
           .setNegativeButton(android.R.string.cancel, listener)
           .setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing our list. Example: the
     * service playing another list leaves play showing even when play is true.
     */
    private void updatePlayButtons(boolean play) {
        boolean playing = play && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Null counts as not new.
     */
    private boolean isNewHtml(String htmlToLoad) {
        return htmlToLoad != null && !htmlToLoad.equals(lastHtml);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The first call creates the toast; later calls only change its text before showing
            // it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows the spinner in the refresh item if the menu exists; otherwise leaves a flag that
     * onCreateOptionsMenu acts on.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a spinner requested before the menu existed is not shown
     * later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Nothing happens until the time view has been looked up; then the blinker is reset and the
     * time is left visible.
     */
    private void startCurrentTimeBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.reset();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads the position once a second while playing. A -1 position is passed to the bar, which
     * clamps it to 0, and the text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Keep the seek bar and time display in step with playback.
            if (audioService != null) {
                if (seekBar != null) {
                    String text = "0:00";
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                    }
                    setCurrentTimeText(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000l);
                    }
                }
            }
        }
    };

    /**
     * statusText is updated even when the view is missing, so saved state and the placeholder
     * checks still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The view is looked up on first use and cached; setTotalTimeText below does the same for the
     * total time.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    //endregion


    //region Service broadcast receivers

    public class SetRingtoneReceiver
       extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver
       extends BroadcastReceiver {
        /**
         * Reacts to the manager's results: a loaded or expanded playlist replaces ours, NOT_LOADED
         * starts an expansion, and an ERROR with status ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galbetra.FelizCumpleSobrina.Audio145359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the loaded playlist to the service if it was using ours.
                boolean updateService = true;
                // The decision is made against the old playlist, before it is replaced below.
                if (audioService == null
                   || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // Modes are read before the swap so the saved choice, not the loaded file's, is
                // applied to the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio145359_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A lookup that was waiting for the playlist, as onPrepareDialog does for
                    // asset items, is started again here.
                    if (pendingItem != null && infoTask == null) {
                        showDialog(DIALOG_GETTING_INFO);
                    }
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is written straight back through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                       && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null && !blinker.started) {
                            blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
                            blinker.started = true;
                        }
                    }
                }
                return;
            }
            if ("com.galbetra.FelizCumpleSobrina.Audio145359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the list is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.galbetra.FelizCumpleSobrina.Audio145359.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                   || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio145359_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (pendingItem != null && infoTask == null) {
                        showDialog(DIALOG_GETTING_INFO);
                    }
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playIndex = 0;
                    }
                }
                // The spinner stops whether or not a playlist was delivered.
                stopRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED needs no handling; only ERROR is inspected, and only its
            // ERROR_EXPANDING status acts.
            if (!"com.galbetra.FelizCumpleSobrina.Audio145359.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.galbetra.FelizCumpleSobrina.Audio145359.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
       extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver
       extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reflect play state and other changes broadcast by AudioService in the layout.
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely, errors included.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.galbetra.FelizCumpleSobrina.broadcast.STATE_CHANGED".equals(action)) {
                // Respond to a state change broadcast from the audio service.
                String state = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.STATE");
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        startCurrentTimeBlink();
                        // Stopping clears a real title but leaves the placeholder in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null && !blinker.started) {
                            blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
                            blinker.started = true;
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        startCurrentTimeBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayButtons(true);
                        startCurrentTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the list follows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galbetra.FelizCumpleSobrina.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Update the seek bar with the position from the audio service.
                    int position = intent.getIntExtra("com.galbetra.FelizCumpleSobrina.extra.SEEK_POSITION", 0);
                    // The position extra defaults to 0 when absent.
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galbetra.FelizCumpleSobrina.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.NOW_PLAYING_TEXT");
                // Example: text "Song" arriving while Stopped with a real title showing becomes
                // empty; null or empty text becomes the no_track placeholder.
                if (playingText != null && playingText.length() != 0) {
                    // While stopped, clear the title if a real title is showing.
                    if (audioService != null
                          && audioService.getState() == AudioService.PlaybackState.Stopped
                          && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        playingText = "";
                    }
                } else {
                    // No text, so show the no-track text.
                    playingText = getString(R.string.no_track);
                }
                setTrackTitle(playingText);
            } else if ("com.galbetra.FelizCumpleSobrina.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.galbetra.FelizCumpleSobrina.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.galbetra.FelizCumpleSobrina.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
    //endregion


    private ImageButton playButton;
    /**
     * These view fields are found on first use and cached; onStop clears seekBar and titleView so
     * they are looked up again after a restart.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
}
