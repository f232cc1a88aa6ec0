/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each outcome
 * through in-process local broadcasts. A load reads a stored playlist and checks its age. An
 * expand builds a larger playlist from four string-array resources around the current one, and can
 * then save it. A save writes the current playlist to a file. The current playlist sits in a
 * static field, so a load or expand feeds a later expand or save. Each status change is also
 * committed to shared preferences, which the static query helpers read, and cancel requests from
 * the main thread set volatile fields that the worker checks.
 */
package com.galbetra.FelizCumpleSobrina;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio145359_PlaylistManager extends IntentService {
    /**
     * onHandleIntent handles LOAD, EXPAND and SAVE; CANCEL is acted on in onStartCommand, and
     * onHandleIntent ignores it when it arrives there.
     */
    public static final String ACTION_LOAD = "com.galbetra.FelizCumpleSobrina." +
            "Audio145359.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.galbetra.FelizCumpleSobrina." +
            "Audio145359.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.galbetra.FelizCumpleSobrina." +
            "Audio145359.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.galbetra.FelizCumpleSobrina." +
            "Audio145359.PlaylistManager.action.SAVE";
    /**
     * Results go out through LocalBroadcastManager with CATEGORY_DEFAULT added, so receivers must
     * register in the same process.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.galbetra." +
            "FelizCumpleSobrina.Audio145359.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.galbetra." +
            "FelizCumpleSobrina.Audio145359.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galbetra." +
            "FelizCumpleSobrina.Audio145359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.galbetra." +
            "FelizCumpleSobrina.Audio145359.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.galbetra.FelizCumpleSobrina." +
            "Audio145359.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.galbetra.FelizCumpleSobrina." +
            "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.galbetra.FelizCumpleSobrina." +
            "PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.galbetra.FelizCumpleSobrina." +
            "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.galbetra.FelizCumpleSobrina." +
            "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.galbetra.FelizCumpleSobrina." +
            "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galbetra." +
            "FelizCumpleSobrina.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galbetra." +
            "FelizCumpleSobrina.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galbetra." +
            "FelizCumpleSobrina.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns the age check off; if the extra is absent, onHandleIntent uses
     * one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.galbetra." +
            "FelizCumpleSobrina.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PREFIX = "com.galbetra.FelizCumpleSobrina." +
            "Audio145359.PlaylistManager.";
    private static final String PREFS_NAME = "com.galbetra.FelizCumpleSobrina." +
            "Audio145359.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static, so every instance shares it for as long as the process lives; EXPAND and SAVE read
     * it, and LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
     * cancelled while the worker thread is using them.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast helper can
     * use it.
     */
    private LocalBroadcastManager broadcaster;

    public Audio145359_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super(Audio145359_PlaylistManager.class.getSimpleName());
    }

    private static String getKeyStatus() {
        return (KEY_STATUS);
    }

    /**
     * Max age 0 skips the age check, so any stored playlist that loads without failure is
     * accepted.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent load_intent = new Intent(ACTION_LOAD, null, context, Audio145359_PlaylistManager.class);
        load_intent.putExtra(EXTRA_FILENAME, filename);
        load_intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return (load_intent);
    }

    /**
     * Returns a playlist only when the store loads without being cancelled or failing and its age
     * is within the limit. Otherwise it returns null, and status holds the reason: STALE,
     * NOT_FOUND or ERROR_LOADING, or LOADING if the load was cancelled.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist load_playlist = null;

        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before the load, so a slow load does not add to the playlist's
                // age.
                long cur_system_time_millisecs = System.currentTimeMillis();
                store.load(this, filename);
                // On cancel no status is set here, so it stays LOADING from the caller; FAILED
                // sets ERROR_LOADING. Both return null.
                if ((!store.isCancelled()) && (store.state != Playlist.PlaylistStore.StoreState.FAILED)) {
                    long playlist_age_millisecs = cur_system_time_millisecs - store.savedTimeMillis;
                    // Example: saved at 1_000, now 90_000_000 and max 86_400_000 gives an age of
                    // 89_999_000, which is over the limit, so the playlist is STALE. A negative
                    // age, meaning a saved time later than now, is also STALE unless max is 0 or
                    // less.
                    if ((max_age_millisecs <= 0) || ((playlist_age_millisecs >= 0) && (playlist_age_millisecs <= max_age_millisecs))) {
                        load_playlist = new Playlist(store, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent publishes it
                        // as currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(load_playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!store.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(load_playlist);
    }

    /**
     * Reads the committed status, falling back to UNKNOWN when the key is absent. A stored string
     * that names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlist_status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(getKeyStatus()))) {
            playlist_status = PlaylistStatus.valueOf(prefs.getString(getKeyStatus(), PlaylistStatus.UNKNOWN.name()));
        }
        return (playlist_status);
    }

    public static String getPrefix() {
        return (PREFIX);
    }

    /**
     * Lets other code set the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
        return;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. The store goes into the field so that
     * onDestroy can see it, but onDestroy leaves it alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Bad arguments and IOException both end here, so each call sends exactly one broadcast:
        // either saved or error.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        return;
    }

    private void broadcastSaved(String filename) {
        Intent broadcast_intent = new Intent();

        broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast_intent);
        return;
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value as soon
     * as setStatus returns.
     */
    private void saveStatus(String status_key, PlaylistStatus playlist_status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor prefs_editor = prefs.edit();
            if (null != prefs_editor) {
                prefs_editor.putString(status_key, playlist_status.name());
                prefs_editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus playlist_status) {
        status = playlist_status;
        saveStatus(getKeyStatus(), playlist_status);
        return;
    }

    /**
     * EXTRA_STATUS comes from the field, so callers set the status first; the filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcast_intent = new Intent();

        broadcast_intent.setAction(BROADCAST_ERROR);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(EXTRA_STATUS, status.name());

        if (null != filename) {
            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlist_id) {
            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(broadcast_intent);
        return;
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    /**
     * These helpers read the committed preference rather than the field, so they work without a
     * service instance. The value stays whatever was last committed, even after the service is
     * gone.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == readStatus(context));
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlist_status = readStatus(context);
        // EXPANDING also counts as loading here.
        return ((PlaylistStatus.LOADING == playlist_status) || (PlaylistStatus.EXPANDING) == playlist_status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlist_status = readStatus(context);
        return ((PlaylistStatus.SAVING == playlist_status) || (PlaylistStatus.EXPANDING) == playlist_status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        return;
    }

    @Override
    public void onDestroy() {
        if (PlaylistStatus.SAVING != status) { // don't cancel a save in progress
            if (store != null) {
                if ((store.state == Playlist.PlaylistStore.StoreState.PENDING) || (store.state == Playlist.PlaylistStore.StoreState.RUNNING)) {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if ((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
                expander.cancel();
            }
        }
        super.onDestroy();
        return;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so isLoading reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24*60*60*1000 = 86_400_000 ms, one day, which still fits in an int before it is
                // widened to long.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist loaded_playlist = loadPlaylist(filename, max_age_millisecs);
                    // Any of the three cancellation signals turns the result into
                    // CANCELLED_LOADING, even if a playlist came back. In that case
                    // currentPlaylist is left unchanged.
                    if ((!cancelled) && ((store == null) || (!store.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
                        if (loaded_playlist != null) {
                            if (loaded_playlist != null) {
                                Intent broadcast_intent = new Intent();
                                broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before the broadcast, so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = loaded_playlist;

                                broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                                broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, loaded_playlist.id);

                                broadcaster.sendBroadcast(broadcast_intent);
                            }
                        } else {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // For STALE, NOT_FOUND or ERROR_LOADING the reason travels in
                            // EXTRA_STATUS.
                            broadcast_intent.putExtra(EXTRA_STATUS, status.name());
                            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast_intent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String playlist_id = playlist.id;
                    // The caller must supply all four array ids, because 0 is not a valid resource
                    // id; the four arrays are passed together to addTracks.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. For example, with the flag set
                    // and no filename, savePlaylist is called and records ERROR_SAVING.
                    final boolean save_after_expanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expanded_playlist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so that a CANCEL or onDestroy can stop the build;
                            // the source playlist's metadata is copied onto it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                String[] file_names = resources.getStringArray(files_res_id);
                                String[] track_titles = resources.getStringArray(titles_res_id);
                                String[] track_descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);
                                expander.location = playlist.location;
                                expander.category = playlist.category;
                                expander.genre = playlist.genre;
                                expander.artwork = playlist.artwork;
                                expanded_playlist = expander.addTracks(file_names, track_titles, track_descriptions, track_types).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist built by a
                    // cancelled expander is discarded.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (expanded_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist before currentPlaylist
                        // switches to it below.
                        AudioService.onPlaylistExpanded(expanded_playlist);

                        if (expanded_playlist != null) {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Switched before the optional save, so savePlaylist writes the
                            // expanded playlist.
                            currentPlaylist = expanded_playlist;

                            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);

                            broadcaster.sendBroadcast(broadcast_intent);
                        }
                        if (save_after_expanding) {
                            savePlaylist(expanded_playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    // Expanding needs a playlist from an earlier load, expand or
                    // setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again in savePlaylist; while it holds, onDestroy leaves
                // the store running.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
        }
        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super queues every intent, CANCEL included, which onHandleIntent matches to no branch.
        return super.onStartCommand(intent, flags, startId);
    }

}
