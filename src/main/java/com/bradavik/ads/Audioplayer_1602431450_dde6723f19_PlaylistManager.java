/*
 * Runs playlist work on an IntentService worker thread: loading a stored playlist, building an
 * expanded playlist from resource string arrays, and saving a playlist to a file. Each phase is
 * recorded as a PlaylistStatus in private shared preferences, and results go out as local
 * broadcasts. The static currentPlaylist is shared state: LOAD and EXPAND replace it, while EXPAND
 * and SAVE read it, so they report an error unless a load, expand or setCurrentPlaylist came
 * first. CANCEL is handled in onStartCommand on the main thread. There it sets volatile fields and
 * cancels the active loader or expander, so the worker thread sees the request mid-task.
 */
package com.bradavik.ads;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602431450_dde6723f19_PlaylistManager
        extends IntentService
{

    public static String getActionPrefix() {
        return _ActionPrefix;
    }


    /**
     * Replaces the static playlist that later EXPAND and SAVE requests act on; it is shared by
     * every instance of this service.
     */
    static void setCurrentPlaylist(Playlist _playlist) {
        currentPlaylist = _playlist;
    }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result is sent through this manager, so broadcasts stay inside this app's process;
        // it must exist before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while status is SAVING, so a write in progress is not flagged as cancelled when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING && store != null && (store.isActive() || store.isSaving())) {
            store.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isDone())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still queued here, but onHandleIntent matches no action for it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86400000 ms); a value of zero or less turns the staleness
                // check in loadPlaylist off.
                final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, max_age);

                // Cancellation wins over any result, so a playlist loaded just before a CANCEL is
                // dropped and reported as CANCELLED_LOADING.
                if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) travels in
                // the broadcast so receivers can tell why nothing was loaded.
                if (playlist == null) {
                    final Intent message = new Intent();
                    message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra(EXTRA_STATUS, status.name());
                    message.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(message);
                    return;
                }
                else {
                    final Intent message = new Intent();
                    message.setAction(BROADCAST_PLAYLIST_LOADED);
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so a receiver calling getCurrentPlaylist already
                    // sees the new playlist.
                    currentPlaylist = playlist;
                    message.putExtra(EXTRA_FILENAME, filename);
                    message.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(message);
                    return;
                }
            } // ACTION_LOAD

            else
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Copied into a local so a concurrent setCurrentPlaylist cannot swap the source
                // halfway through expansion.
                final Playlist _playlist = currentPlaylist;
                if (_playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlist_id = _playlist.playlistId;
                // All four ids default to 0, which is not a valid resource, so callers must supply
                // every one for getStringArray to succeed.
                final int files_resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles_resId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptions_resId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int track_types_resId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With a null filename and the flag set, this is still true, so savePlaylist runs
                // after the EXPANDED broadcast and reports ERROR_SAVING.
                final boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Single-pass block: every path leaves on the first iteration, and break is used
                // as an early exit.
                for (; ; ) {
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                        return;
                    }
                    if (_playlist == null) {
                        break;
                    }
                    Resources res = getResources();
                    if (res == null) {
                        break;
                    }
                    else {
                        // Stored in the field rather than only a local so CANCEL and onDestroy can
                        // reach it and cancel the build.
                        builder = new Playlist.PlaylistExpander(_playlist.playlistId, _playlist.playlistName);
                        if (builder == null) {
                            break;
                        }
                        else {
                            final String[] files = res.getStringArray(files_resId);
                            final String[] titles = res.getStringArray(titles_resId);
                            final String[] descriptions = res.getStringArray(descriptions_resId);
                            final String[] track_types = res.getStringArray(track_types_resId);

                            final Playlist.PlaylistExpander expander = builder;
                            // The expanded playlist keeps the source's metadata; only its tracks
                            // come from the resource arrays.
                            expander.description = _playlist.description;
                            expander.author = _playlist.author;
                            expander.category = _playlist.category;
                            expander.artworkUrl = _playlist.artworkUrl;
                            playlist = expander
                                    .withSources(files, titles, descriptions, track_types)
                                    .build();
                            break;
                        }
                    }
                }

                // Checked before the null test so a cancelled build reports CANCELLED_EXPANDING
                // even if build() returned a playlist.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }
                else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist changes and before the broadcast
                    // goes out.
                    AudioService.playlistExpanded(playlist);
                    currentPlaylist = playlist;
                    final Intent message = new Intent();
                    message.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcastManager.sendBroadcast(message);

                    // Saving happens after the EXPANDED broadcast, so receivers get that first and
                    // then SAVED or ERROR.
                    if (save_after_expanding) {
                        savePlaylist(playlist, filename);
                    }
                    return;
                }
            } // ACTION_EXPAND

            else
            if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist turns this into ERROR_SAVING and an error
                // broadcast.
                setStatus(PlaylistStatus.SAVING);
                final Playlist _playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(_playlist, filename);
                return;
            } // ACTION_SAVE
        }
    }

    /**
     * Returns a playlist only when the file is fresh; otherwise it returns null and leaves status
     * as STALE, NOT_FOUND or ERROR_LOADING, or still LOADING after a cancel.
     */
    private Playlist loadPlaylist(final String filename, final long max_age) {
        store = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (store == null) {
            return playlist;
        }
        try {
            // Taken before the load so time spent reading does not count toward the file's age.
            final long now = System.currentTimeMillis();
            store.load(this, filename);
            if (store.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (store.isCancelled() || store.hasFailed()) {
                return null;
            }
            final long age = now - store.fileTimestamp;
            // Example: with max_age 86400000 and a file 25 hours old, age is 90000000, which
            // exceeds max_age, so the result is STALE and null. A timestamp in the future gives a
            // negative age, which is also treated as stale.
            if (max_age > 0 && (age < 0 || age > max_age)) {
                // stale
                setStatus(PlaylistStatus.STALE);
            }
            else {
                // not stale
                playlist = store.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is only told about fresh playlists; stale ones never reach it.
                AudioService.playlistLoaded(playlist);
            }
        }
        catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // Save playlist
    private void savePlaylist(final Playlist _playlist, final String filename) {
        // An invalid request is reported with the filename, which may be null or empty, and no
        // playlist id.
        if (_playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader now wraps the playlist to write; onDestroy sees status SAVING and leaves it
        // alone.
        store = new Playlist.PlaylistLoader(_playlist);
        if (store == null) {
            return;
        }
        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Every status change is persisted so readStatus and its helpers can report this service's
     * phase from any context.
     */
    private void setStatus(PlaylistStatus _status) {
        status = _status;
        writeStatusPref(STATUS, status);
    }

    private void writeStatusPref(String key, PlaylistStatus _status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, _status.name());
        // commit writes synchronously, so a readStatus call after setStatus returns already sees
        // the new value.
        editor.commit();
    }

    /**
     * Returns UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException if the
     * stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper con) {
        PlaylistStatus _status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = con.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return _status;
        }

        if (prefs.contains(STATUS)) {
            String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            _status = PlaylistStatus.valueOf(name);
        }
        return _status;
    }

    static boolean isExpanding(ContextWrapper con) {
        return readStatus(con) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper con) {
        PlaylistStatus _status = readStatus(con);
        return _status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper con) {
        PlaylistStatus _status = readStatus(con);
        return _status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 turns the staleness check off, so any readable file loaded this way counts
     * as FRESH.
     */
    static Intent createLoadIntent(Context con, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, con, Audioplayer_1602431450_dde6723f19_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        final Intent message = new Intent();
        message.setAction(BROADCAST_PLAYLIST_SAVED);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(message);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent message = new Intent();
        message.setAction(BROADCAST_ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name is always included so receivers know which phase failed; filename and
        // playlist id are added only when known.
        message.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            message.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(message);
    }

    /**
     * Static, so it outlives each service instance and is shared with callers of the static
     * accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Prefixes
    private static final String _ActionPrefix = "com.bradavik.bbts.Audioplayer_1602431450_dde6723f19.PlaylistManager.";
    private static final String _BroadcastPrefix = _ActionPrefix + "broadcast.";
    /**
     * Extras use their own prefix, separate from the one shared by actions and broadcasts.
     */
    private static final String _ExtraPrefix = "com.bradavik.bbts.PlaylistManager.extra.";

    // Action names
    public static final String ACTION_LOAD = _ActionPrefix + "action.LOAD";
    public static final String ACTION_EXPAND = _ActionPrefix + "action.EXPAND";
    public static final String ACTION_SAVE = _ActionPrefix + "action.SAVE";
    public static final String ACTION_CANCEL = _ActionPrefix + "action.CANCEL";

    // Extra names
    public static final String EXTRA_FILENAME = _ExtraPrefix + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = _ExtraPrefix + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = _ExtraPrefix + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = _ExtraPrefix + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = _ExtraPrefix + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = _ExtraPrefix + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = _ExtraPrefix + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = _ExtraPrefix + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = _ExtraPrefix + "PLAYLIST_ID";

    // Broadcast names
    public static final String BROADCAST_PLAYLIST_LOADED = _BroadcastPrefix + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = _BroadcastPrefix + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = _BroadcastPrefix + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = _BroadcastPrefix + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = _BroadcastPrefix + "ERROR";

    // Other names
    public static final String STATUS = "STATUS";
    /**
     * The same preferences file is used by writeStatusPref and readStatus.
     */
    private static final String PREFS_NAME = "com.bradavik.bbts.Audioplayer_1602431450_dde6723f19.PlaylistManager";

    public Audioplayer_1602431450_dde6723f19_PlaylistManager() {
        // Names the worker thread that IntentService creates for onHandleIntent.
        super("Audioplayer_1602431450_dde6723f19_PlaylistManager");
    }
}
