/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reports each
 * outcome through local broadcasts, and keeps the latest status in shared preferences.
 * onHandleIntent dispatches on the intent action: a load goes through loadPlaylist, an expand
 * builds a Playlist.PlaylistExpander inline, and a save goes through savePlaylist. Each step calls
 * setStatus, so the static getStatus helpers can report progress to other components. The static
 * currentPlaylist is shared: load and expand replace it on success, and expand and save read it,
 * so either of those needs an earlier successful load or a setCurrentPlaylist call. A CANCEL
 * intent is caught in onStartCommand on the main thread, and the worker checks the flags it sets
 * after its work returns.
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

public class Audioplayer_1602430908_b108b3cd20_PlaylistManager extends IntentService {
	private static final String PACKAGE = "com.bradavik.bbts.Audioplayer_1602430908_b108b3cd20.PlaylistManager";
	/**
	 * Extras use a shorter prefix than actions and broadcasts, so getActionPrefix does not cover
	 * extra names.
	 */
	private static final String EXTRAS_PACKAGE = "com.bradavik.bbts.PlaylistManager";
	public static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
	public static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
	public static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
	public static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";
	
	public static final String EXTRA_FILENAME = EXTRAS_PACKAGE + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PACKAGE + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRAS_PACKAGE + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRAS_PACKAGE + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PACKAGE + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRAS_PACKAGE + ".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRAS_PACKAGE + ".extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
	
	private static final String PLAYLIST_MANAGER_PREFIX = PACKAGE + ".";
	/**
	 * The preferences file is named after PACKAGE, so the stored status outlives this service
	 * instance and can be read by the static getStatus from any ContextWrapper.
	 */
	private static final String SERVICE_STATUS_FILE = PACKAGE;
	private static final String STATUS_PREFERENCE_KEY = "STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader; each load and each save replaces it, and cancellation from the
	 * main thread reaches it here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so it outlives the service instance; the worker thread writes it and package code
	 * reads it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	
	public Audioplayer_1602430908_b108b3cd20_PlaylistManager() {
		super(Audioplayer_1602430908_b108b3cd20_PlaylistManager.class.getSimpleName());
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts stay inside the app process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress, the loader is not marked cancelled, so the write is not
		// flagged as aborted.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isActive() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isDone())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// look for a CANCEL action here so the service can be cancelled even while it's
		// busy running other actions in the queue
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The intent still goes to super so it is queued, and onHandleIntent then treats it as
			// a no-op.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age is one day; createLoadIntent passes 0, and
				// loadPlaylist skips the staleness check when maxAge is not positive.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);  // 86400000 milliseconds = 1.0 days
				Playlist loadedPlaylist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loading returns, and any of the three
					// sources counts, so a playlist that did load is discarded in that case.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent successIntent = new Intent();
							successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							successIntent.putExtra(EXTRA_FILENAME, filename);
							successIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
							localBroadcastManager.sendBroadcast(successIntent);
						}
					} else {
						// Reached when loading produced nothing without being cancelled; the
						// status extra tells receivers whether the file was STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent failIntent = new Intent();
						failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						failIntent.addCategory(Intent.CATEGORY_DEFAULT);
						failIntent.putExtra(EXTRA_STATUS, status.name());
						failIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(failIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
				}
				// Captured before expansion so that error broadcasts can still carry the ID.
				String playlistId = (playlist != null && playlist.playlistId != null) ? playlist.playlistId : null;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean shouldSave = false;
				// A null filename passes this check; with the save flag set, savePlaylist then
				// rejects it and reports ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					shouldSave = true;
				}
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.playlistId);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field so onStartCommand can cancel it during the build;
						// the expander gets only the ID and name, so the remaining metadata is
						// copied from the current playlist below.
						expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.playlistName);
						if (expander != null) {
							String [] files     = resources.getStringArray(filesResId);
							String [] titles    = resources.getStringArray(titlesResId);
							String [] descs     = resources.getStringArray(descriptionsResId);
							String [] types     = resources.getStringArray(typesResId);
							Playlist.PlaylistExpander currentExpander = expander;
							currentExpander.description = playlist.description;
							currentExpander.author = playlist.author;
							currentExpander.category = playlist.category;
							currentExpander.artworkUrl = playlist.artworkUrl;
							expandedPlaylist = currentExpander.withSources(files, titles, descs, types)
									.build();
						}
					}
				}
				// A cancellation during the build takes precedence over a playlist that was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist before the broadcast is
					// sent and before currentPlaylist is replaced.
					AudioService.playlistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent successIntent = new Intent();
						successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						successIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
						localBroadcastManager.sendBroadcast(successIntent);
					}
					// Saving runs on the same worker thread right after the expanded broadcast, so
					// receivers see EXPANDED followed by SAVED or ERROR.
					if (shouldSave) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand(Intent, int, int)
			}
		}
	}

	/**
	 * Returns a playlist only when the file loaded and is fresh; otherwise it returns null and the
	 * status records why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// The time is taken before loading, so age is measured from when the request
    			// started.
    			final long nowTime = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (!loader.isCancelled() && !loader.hasFailed()) {
	    			final long age = nowTime - loader.fileTimestamp;
	    			// For example, with maxAge 86400000 and a file timestamp 90000000 ms before
	    			// nowTime, age exceeds maxAge and the result is STALE with null; a timestamp
	    			// in the future gives a negative age and is also STALE.
	    			if (maxAge > 0 && (age < 0 || age > maxAge)) {
	    				setStatus(PlaylistStatus.STALE);
	    			} else {
	    				playlist = loader.toPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				AudioService.playlistLoaded(playlist);
	    			}
    			} else if (loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException fnfe) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader for writing. A null playlist, a null or empty filename,
	 * or an IOException all end in ERROR_SAVING and an error broadcast; only success returns
	 * early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates both the field and the preferences file; commit writes synchronously on the worker
	 * thread, so readers see the new status at once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_PREFERENCE_KEY, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(SERVICE_STATUS_FILE, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. saveStatus stores enum names, which valueOf
	 * maps back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(SERVICE_STATUS_FILE, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_PREFERENCE_KEY)) {
			currentStatus = PlaylistStatus.valueOf(settings.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}

	/**
	 * These helpers read the preferences file rather than the field, so they work without a
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so any file that reads successfully is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602430908_b108b3cd20_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent saveIntent = new Intent();
		saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(saveIntent);
	}
	
	/**
	 * The broadcast carries the current status, so callers set the status first, as every call
	 * site here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * PACKAGE plus a dot, the prefix shared by the action and broadcast names.
	 */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}
}
