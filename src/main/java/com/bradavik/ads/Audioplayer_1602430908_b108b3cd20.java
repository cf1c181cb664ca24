/*
 * Drives an audio player screen: a RecyclerView lists a Playlist, playback runs in a bound
 * AudioService, and a bound AudioCacheService tracks which tracks are cached. onCreate either
 * builds the playlist straight from resource arrays or, when Playlist.isExpandable says so, asks
 * the playlist manager service to load or expand it; that result comes back as a broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers four local receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so broadcasts reach this screen only
 * while it is started. Shuffle and repeat modes live in shared preferences and are pushed to both
 * the local playlist and the service's playlist. Row context menus start track-info fetches on
 * background tasks (progress dialog 3, then dialog 2), cache downloads, and a write-settings then
 * storage-permission chain that ends in SetRingtoneService.
 */
package com.bradavik.ads;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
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

public class Audioplayer_1602430908_b108b3cd20 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean isFirstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable hands it this
     * activity and the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour from the toolbar swatch, painted onto the music_controls layout by
     * onToolbarSwatchReady; an incoming -1 leaves it unchanged.
     */
    private int swatchColor;
    /**
     * Last text given to setTrackTitle, recorded even when no title view exists yet. It is saved
     * as StatusText, restored in onCreate, and compared with the no_track string to decide whether
     * text from the service may overwrite the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it outlives a
     * disconnect. Most uses check it for null or follow isCurrentPlaylistPlaying, which does.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true when the cache service connects, false on its disconnect and in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Set when the cache service connects. CacheSyncTask reads it from its worker thread, and
     * several context-menu cache actions fall back to explicit service intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Latest cache reconciliation task. A new one starts on each cache-service connect and on each
     * cache LOADED broadcast; onStop cancels the one held here and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info dialog state from here down, filled by fillTrackInfo and written to the
     * saved-state bundle, so dialog 2 can be shown again with the same text and scroll offset
     * after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is cleared when the
     * result arrives, the fetch fails or is cancelled; a non-null value is saved as
     * GettingTrackInfo and makes onCreate treat track info as pending.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; cancelled in onDestroy and when dialog 3 is cancelled.
     */
    InfoTask trackInfoTask;
    /**
     * Volatile so a value written on one thread is seen by the others. canLookUpStream compares
     * stream URLs against it.
     */
    volatile String lastFailedStreamUrl;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the playlist manager.
     * It decides whether onStop saves the playlist through the manager and whether onRestart
     * reloads or re-expands it; saved as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service are present;
     * onServiceConnected and refreshPlaylistAdapter act on it and clear it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while the framework retains a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu starts the spinner when it finds this set. Saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * restored from NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it,
     * and onCreate reads the saved value to choose the age passed to scheduleLoadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It is replaced by the service's instance when the two match on
     * connect, and by each playlist the manager loads or expands.
     */
    private Playlist playlist;
    private AdHelper adHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet set; onCreate replaces it with ThemeColors.defaultColor. Share text falls
     * back to this colour's name.
     */
    int themeColor = -1;
    /**
     * A sound-setting request waiting on permissions: the menu group (1 ringtone, 2 notification,
     * 3 alarm) and the row position. -1 means nothing pending. The pair is kept in memory across
     * the system settings screen and the permission prompt and cleared once the request ends
     * either way.
     */
    private int pendingSoundType = -1;
    private int pendingTrackNum = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reused toast; see showToast.
     */
    private Toast toast = null;
    /**
     * Colours for the controls, recomputed by applyToolbarColors, which onCreate calls.
     * accentColor tints the main buttons and texts, tintColor the shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound follows the connection callbacks. serviceBinding is set when a bind is
     * requested and cleared only in onStop, so both can be true at once; onStart binds only when
     * both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity; task callbacks post dialog
     * work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 when no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first sees both a playlist and the service
     * consumes it and resets it to -1, refreshPlaylistAdapter even when it decides not to play.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect the controls are refreshed, the activity's and service's playlists are
     * reconciled, and any auto-play request is carried out; on disconnect only serviceBound is
     * cleared.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is cast to LocalBinder, so binding this connection to a service that
            // returns any other binder would throw ClassCastException.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerControls();
            // If the service is paused on this playlist, the elapsed time resumes blinking just as
            // a Paused broadcast would make it.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // Playlist reconciliation. A non-empty service playlist that matches ours replaces
            // ours, so activity, adapter and service share one instance and its current index. A
            // missing or empty one is replaced by ours. A non-empty one that does not match is
            // left with the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Same trackIndex and reset(false) steps that playTrack uses whenever it
                        // hands the service a playlist.
                        audioService.trackIndex = 0;
                        audioService.reset(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.reset(false);
                }
                // autoPlayTrack takes precedence over pendingAutoPlay. For example,
                // AutoPlayTrack=3 in the intent plays track 3 and then clears both requests.
                // Neither runs while playlist is still null, so a request made before the playlist
                // loads waits for refreshPlaylistAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Redraws the shuffle and repeat indicators now that the getEffective modes can also
            // consult the service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // audioService is kept and serviceBinding left set, so onStop still unbinds this
            // connection.
            serviceBound = false;
        }
    };
    /**
     * Cache service connection. On connect the cache switches its current file to audio_cache.dat,
     * merges this screen's own cache file, and only after both calls starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1602430908_b108b3cd20_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1602430908_b108b3cd20.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            adHelper = null;
        }
    };
    // Toggles the elapsed time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // INVISIBLE keeps the view's space, so the controls
            // do not shift while blinking.
            if (currentTimeView != null) {
                // Each tick shows the text if the flag says it was hidden and hides it otherwise;
                // the flag flips after the change, so with blinkVisible false the first tick hides
                // the text.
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
     * Polls the service position once a second. It reposts itself through seekBar only while the
     * service reports playing, so a pause or stop ends the chain, and so does onStop, which sets
     * seekBar to null. A position of -1 puts -1 into the bar and 0:00 into the text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audioplayer_1602430908_b108b3cd20.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1602430908_b108b3cd20_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Fetched first because onStart registers all four receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1602430908_b108b3cd20_activity_title);
        // The stub is inflated before any control is looked up by id. An inflated stub leaves the
        // view hierarchy, so on a later lookup findViewById returns null and the block is skipped.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated view keep the id from its own layout instead of
            // taking one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                // An inflation that yields nothing hides the stub.
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields so setPlayPauseVisible can reuse them; every click
        // lands in onClick, which switches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is used without null checks here and in several methods, so audio_main must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ThemeColors.defaultColor(this);
        }
        // Track info counts as pending when the saved state shows dialog 2 open or a fetch in
        // progress (GettingTrackInfo present); it then makes an expandable playlist load with
        // maximum age 0 instead of one day.
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Restored under the key LastBad7Html; canLookUpStream returns false for this URL, so
            // dialog 3 shows empty stats for it instead of running a stream fetch.
            lastFailedStreamUrl = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // A saved title is put back at once, so the controls show it before the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Refresh flags and the expandable flag come back from the bundle; the branch below
            // may overwrite them.
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The index the launcher asked to auto-play, consumed once service and playlist are
            // both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // With the manager idle, an expandable playlist is requested from it with
        // MAX_AGE_MILLISECS 86400000 (24 hours), or 0 when track info was showing or pending; a
        // fixed playlist is built right here. With the manager already loading or expanding, its
        // broadcast will bring the playlist, so only the flags and spinner are set.
        if (!Audioplayer_1602430908_b108b3cd20_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1602430908_b108b3cd20_track_types,
                    R.array.Audioplayer_1602430908_b108b3cd20_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                scheduleLoadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Fixed playlist: the four parallel resource arrays supply files, titles,
                // descriptions and types, the modes come from preferences, and the class name
                // becomes the playlistId that play intents carry as PLAYLIST_ID.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.storageKey = "Audioplayer_1602430908_b108b3cd20/playlist_0";
                playlistBuilder.withResources(this,
                        R.array.Audioplayer_1602430908_b108b3cd20_track_files,
                        R.array.Audioplayer_1602430908_b108b3cd20_track_titles,
                        R.array.Audioplayer_1602430908_b108b3cd20_track_descriptions,
                        R.array.Audioplayer_1602430908_b108b3cd20_track_types);
                playlistBuilder.playlistType = Playlist.PlaylistType.AUTOMATIC;
                playlistBuilder.shuffleMode = getEffectiveShuffleMode();
                playlistBuilder.repeatMode = getEffectiveRepeatMode();
                playlistBuilder.playlistId = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A fresh start recomputes the expandable flag, while a restored one keeps the saved
            // value. The spinner runs only while the manager is expanding, not while it is merely
            // loading.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1602430908_b108b3cd20_track_types,
                        R.array.Audioplayer_1602430908_b108b3cd20_track_files);
            }
            if (Audioplayer_1602430908_b108b3cd20_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation recorded in displayRotation; left at -1 when no display is returned.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColors to take the accent from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * color -1 derives accentColor from the toolbar_theme attribute; any other value is used
     * directly. tintColor is the theme value blended with the accent, or the accent itself when
     * the attribute resolves to 0, in which case accentColor also keeps its previous value. Play,
     * pause, prev, next and the title and time texts get the accent; shuffle and repeat get the
     * tint.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ScreenUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ScreenUtils.toColor(ScreenUtils.resolveThemeValue(this, toolbarTheme));
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;
        int toolbarTheme = ScreenUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ScreenUtils.blendColors(ScreenUtils.resolveThemeValue(this, toolbarTheme), accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background swatch. The foreground colour is applied either way, and -1 there
        // makes applyToolbarColors fall back to the theme.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds to AudioService and registers the four local receivers. Each step is guarded so
     * repeated onStart calls do not bind or register twice. onStop undoes all of them.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The service is bound through its START action with PLAYER_TYPE 0; the play intents
            // built elsewhere pass the same 0.
            Intent intent = new Intent("com.bradavik.bbts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bradavik.bbts.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every onStart without a guard; onStop unbinds it every
        // time, so binds and unbinds stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bradavik.bbts.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bradavik.bbts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bradavik.bbts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bradavik.bbts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bradavik.bbts.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bradavik.bbts.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bradavik.bbts.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bradavik.bbts.Audioplayer_1602430908_b108b3cd20.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bradavik.bbts.Audioplayer_1602430908_b108b3cd20.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bradavik.bbts.Audioplayer_1602430908_b108b3cd20.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bradavik.bbts.Audioplayer_1602430908_b108b3cd20.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bradavik.bbts.Audioplayer_1602430908_b108b3cd20.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bradavik.bbts.AudioCache.broadcast.LOADED");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        // Controls are refreshed now and again in onServiceConnected once the service arrives.
        refreshPlayerControls();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists react to a restart: EXPANDED status reruns the expansion,
        // SAVED requests a reload with the one-day age, and any other status does nothing here.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audioplayer_1602430908_b108b3cd20_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                scheduleLoadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // The scroll position is saved on every pause, so restoreListPosition can return to it
        // when the adapter is set again.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are saved through the manager unless it is already saving or
        // expanding.
        if (playlistExpandable && !Audioplayer_1602430908_b108b3cd20_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache service is unbound; its loops check
        // isCancelled before each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when the connection never completed, matching the unconditional bind in
        // onStart.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if (serviceBound || serviceBinding) {
            // A bind still pending or disconnected is released too. serviceBinding is cleared
            // together with serviceBound so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Each receiver is unregistered and its field nulled, which lets the null guards in
        // onStart register a fresh one on the next start.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Nulling these makes the next lookups find the views again; a null seekBar also stops
        // progressUpdater from reposting itself.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and clears refreshPending, so the stop does not leave a spinner
        // request behind.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled and its item dropped, and the service reference released,
        // before the superclass tears the activity down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Everything written here is read back in onCreate under the same keys.
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastFailedStreamUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is showing and its view exists;
        // otherwise no TrackInfoScrollY is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    private void expandPlaylist() {
        // Starts the manager's EXPAND action. The playlist handed over through setCurrentPlaylist
        // gets the storage key, modes and id but no withResources call; the track resource arrays
        // travel as extras instead, with the JSON file name and SAVE_AFTER_EXPANDING true.
        // PLAYLIST_EXPANDED, or ERROR with status ERROR_EXPANDING, stops the spinner started here.
        Intent intent = new Intent("com.bradavik.bbts.Audioplayer_1602430908_b108b3cd20.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1602430908_b108b3cd20_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.storageKey = "Audioplayer_1602430908_b108b3cd20/playlist_0";
        playlistBuilder.playlistType = Playlist.PlaylistType.AUTOMATIC;
        playlistBuilder.shuffleMode = getEffectiveShuffleMode();
        playlistBuilder.repeatMode = getEffectiveRepeatMode();
        playlistBuilder.playlistId = getClass().getName();
        Audioplayer_1602430908_b108b3cd20_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.bradavik.bbts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1602430908_b108b3cd20_track_files);
        intent.putExtra("com.bradavik.bbts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1602430908_b108b3cd20_track_titles);
        intent.putExtra("com.bradavik.bbts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1602430908_b108b3cd20_track_descriptions);
        intent.putExtra("com.bradavik.bbts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1602430908_b108b3cd20_track_types);
        intent.putExtra("com.bradavik.bbts.PlaylistManager.extra.FILENAME",
                "Audioplayer_1602430908_b108b3cd20_playlist.json");
        intent.putExtra("com.bradavik.bbts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards swaps in the current playlist, then scrolls
     * to the saved position. With the service known, a pending auto-play runs: it plays only when
     * the service is stopped, or paused on another playlist, and clears the request either way.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1602430908_b108b3cd20));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Without a playlist or the service, auto-play requests stay pending for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||. The track plays when the service is stopped, or when
                // it is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no request pending there is nothing to clear, so the method ends here.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor to the index, then plays only if the adapter has an item there and
     * the service is known. The service receives this playlist and a start intent carrying
     * TRACK_INDEX. Nulling trackTitleView makes the next refreshPlayerControls take the title from
     * the service. If the connection is down, the same intent is used to bind again and
     * onServiceConnected refreshes the controls; otherwise they are refreshed at once.
     */
    private void playTrack(int currentIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(currentIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(currentIndex) : null) != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.reset(false);
            Intent intent = new Intent(audioService.getIntentAction(), null, this, audioService.getClass());
            intent.putExtra("com.bradavik.bbts.extra.TRACK_INDEX", currentIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerControls();
        }
    }

    /**
     * This file holds REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity's own preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bradavik.bbts.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, redraws the icon and stores the enum name
     * under REPEAT_MODE with a synchronous commit, which getSavedRepeatMode reads back. s is an
     * optional toast message; null or empty shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * This playlist is shuffled at once when the mode is SHUFFLE. The service's playlist gets the
     * mode too, but is reshuffled only when it does not contain this playlist's tracks or this
     * screen has no playlist. The mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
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
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.containsTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * The stored preference wins. getSavedRepeatMode returns null only when getPrefs does, because
     * a missing key defaults to OFF, so the playlist, then the service, then OFF are consulted
     * only in that case.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    /**
     * Same order as getEffectiveRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

    /**
     * Enum.valueOf throws IllegalArgumentException when the stored string is not a constant name,
     * so REPEAT_MODE must be written only as repeatMode.name(), as setRepeatMode does.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads listIndex from this activity's own preferences, defaulting to 0, and scrolls there;
     * saveListPosition writes it.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, for example with an empty list, and is
            // stored as 0. The playlist's player state and current index go into the same
            // preferences.
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar with its share icon, or removed. The refresh
        // item is kept only when needRefreshAction is set, and held so startRefreshSpinner can
        // expand it; a spinner asked for before the menu existed starts now.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the effective modes are checked:
        // SEQUENTIAL maps to shuffle_mode_off and anything else to shuffle_mode_on; repeat picks
        // single, all, or off for any other value.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleChoice = shuffleSubMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatChoice = repeatSubMenu.findItem(id);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled is true when the item was handled here. Otherwise the item also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position first, then re-expands the playlist through the
            // manager.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices take effect only with a playlist loaded; without one the item is
            // passed on to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // With a service track, the text is listening_to with its title, unless that title is
            // the no_track placeholder, then a space and the item's URL when it has one. For title
            // T and URL U the result is listening_to(T), a space, U. Otherwise the playlist's
            // current item goes through buildShareText. An empty result falls back to listening_to
            // with the theme colour's name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ThemeColors.colorName(this, themeColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle choices leave handled false, so after switching the mode the superclass also
            // receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop sends the service's stop action; without a service the item is still reported
            // handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopIntentAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True when the service exists and its playlist matches ours, whatever its play state;
     * controls and broadcast handling use it to tell whether the service is working on this
     * screen's list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onRowContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem itemAt = playlist.itemAt(position);
            if (itemAt != null) {
                contextMenu.setHeaderTitle(itemAt.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist position set by onRowContextMenu; -1 goes straight to the
        // superclass. Group 6 stores the item and opens progress dialog 3, whose onPrepareDialog
        // starts the fetch. Each other known group returns true after its action, and unknown
        // groups go to the superclass.
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean listChanged = false;
                switch (groupId) {
                    // Sound choices need write-settings access first. With it, the
                    // storage-permission step runs; without it, the settings screen is offered and
                    // onActivityResult resumes the chain.
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(1, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(2, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(3, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    case 4:
                        // Shares one row's text built by buildShareText; a missing item or
                        // playlist shows an error toast instead.
                        if (shareMenuEnabled) {
                            if (playlist != null) {
                                AudioItem itemAt = playlist.itemAt(itemId);
                                if (itemAt != null) {
                                    String s = buildShareText(itemAt);
                                    String text = s.length() == 0
                                            ? getString(R.string.listening_to, ThemeColors.colorName(this, themeColor))
                                            : s;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    case 11:
                        // Download the track, then play it once cached
                        if (playlist != null) {
                            AudioItem itemAt = playlist.itemAt(itemId);
                            if (itemAt != null && itemAt.canCache() && !itemAt.source.isStream()) {
                                // Each PendingIntent gets its own UniqueIds request code; with
                                // flags 0, an existing PendingIntent whose intent differs only in
                                // extras would be returned instead, carrying an older TRACK_INDEX.
                                int requestCode = UniqueIds.next();
                                Playlist currentPlaylist = playlist;
                                String title = itemAt.title;
                                Intent playIntent = new Intent("com.bradavik.bbts.audio.action.PLAY", null, this,
                                        AudioService.class);
                                playIntent.putExtra("com.bradavik.bbts.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.bradavik.bbts.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.bradavik.bbts.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                                }
                                playIntent.putExtra("com.bradavik.bbts.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audioplayer_1602430908_b108b3cd20_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.bradavik.bbts.extra.TITLE", title);
                                }
                                Intent loadIntent = Audioplayer_1602430908_b108b3cd20_PlaylistManager.createLoadIntent(this,
                                        "Audioplayer_1602430908_b108b3cd20_playlist.json");
                                playIntent.putExtra("com.bradavik.bbts.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                                // The play request, wrapped as a PendingIntent, goes along with
                                // the download so playback starts once the file is cached. It
                                // carries the track index, player type 0, playlist id, manager
                                // action prefix, the title when present, and a PendingIntent that
                                // reloads this screen's playlist JSON.
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // A bound cache service queues the download directly;
                                    // otherwise an explicit DOWNLOAD intent with AUTOPLAY true
                                    // carries the same request.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(itemAt.url, false, true, playPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.bradavik.bbts.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.bradavik.bbts.extra.FROM_URI", itemAt.url);
                                        downloadIntent.putExtra("com.bradavik.bbts.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.bradavik.bbts.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Download only, with no playback afterwards; streams and items that cannot be
                    // cached are skipped.
                    case 12:
                        if (playlist != null) {
                            AudioItem itemAt = playlist.itemAt(itemId);
                            if (itemAt != null && itemAt.canCache() && !itemAt.source.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(itemAt.url);
                                } else {
                                    Intent downloadIntent = new Intent("com.bradavik.bbts.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.bradavik.bbts.extra.FROM_URI", itemAt.url);
                                    downloadIntent.putExtra("com.bradavik.bbts.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem itemAt = playlist.itemAt(itemId);
                            if (itemAt != null) {
                                audioCacheService.cancelDownload(itemAt.url);
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the row through playTrack.
                    case 14:
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 15:
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause and stop act only when the service holds this playlist and the row is
                    // playable.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                            audioService.trackIndex = 0;
                            audioService.reset(false);
                            startService(new Intent(audioService.getPauseIntentAction(), null, this,
                                    audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                            audioService.trackIndex = 0;
                            audioService.reset(false);
                            startService(new Intent(audioService.getStopIntentAction(), null, this,
                                    audioService.getClass()));
                        }
                        break;
                    // Resets a row: when the service holds this playlist, playback seeks to 0 and
                    // the cached size is zeroed; otherwise only the cached size is zeroed, and
                    // only with a bound cache service. The list redraws when anything changed.
                    case 18:
                        if (audioService != null && playlist != null) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                                audioService.trackIndex = 0;
                                audioService.reset(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setSize(playlist.urlAt(itemId), 0);
                                }
                                listChanged = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.urlAt(itemId), 0);
                                listChanged = true;
                            }
                            if (listChanged) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached copy, through the bound service or an explicit DELETE
                    // intent.
                    case 19:
                        if (playlist != null) {
                            AudioItem itemAt = playlist.itemAt(itemId);
                            if (itemAt != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCached(itemAt.url);
                                } else {
                                    Intent deleteIntent = new Intent("com.bradavik.bbts.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.bradavik.bbts.extra.FROM_URI", itemAt.url);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
            } else if (playlist != null) {
                // Group 6 stores the item as pending and shows progress dialog 3; onPrepareDialog
                // starts the fetch for it.
                AudioItem itemAt = playlist.itemAt(itemId);
                if (itemAt != null) {
                    pendingTrackItem = itemAt;
                    showDialog(3);
                }
            }
            // true marks the item handled for every group reaching here, group 6 without a
            // playlist included.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Second step of setting a sound. The type doubles as the permission request code, so
     * onRequestPermissionsResult knows which type to apply.
     */
    private void requestStoragePermissionAndSet(int pendingSoundType, int pendingTrackNum) {
        this.pendingSoundType = pendingSoundType;
        this.pendingTrackNum = pendingTrackNum;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a dialog comes first. Its positive
            // button requests the permission. The negative button, any other button, or
            // cancelling clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audioplayer_1602430908_b108b3cd20.this.pendingSoundType = -1;
                                Audioplayer_1602430908_b108b3cd20.this.pendingTrackNum = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1602430908_b108b3cd20.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audioplayer_1602430908_b108b3cd20.this.pendingSoundType);
                                return;
                            default:
                                Audioplayer_1602430908_b108b3cd20.this.pendingSoundType = -1;
                                Audioplayer_1602430908_b108b3cd20.this.pendingTrackNum = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audioplayer_1602430908_b108b3cd20.this.pendingSoundType = -1;
                        Audioplayer_1602430908_b108b3cd20.this.pendingTrackNum = -1;
                    }
                });
                return;
            }
            // The menu group, 1 to 3, is the request code, which onRequestPermissionsResult
            // switches on.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    pendingSoundType);
            return;
        }
        // Permission already held: group 1 maps to type 1, 2 to 2 and 3 to 4, matching
        // getSoundTypeName. The pending values are cleared afterwards.
        switch (pendingSoundType) {
            case 1:
                setItemAsSound(pendingTrackNum, 1);
                break;
            case 2:
                setItemAsSound(pendingTrackNum, 2);
                break;
            case 3:
                setItemAsSound(pendingTrackNum, 4);
                break;
            default:
                break;
        }
        this.pendingSoundType = -1;
        this.pendingTrackNum = -1;
    }

    private void showPermissionDialog(String s, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by which; back or a touch
        // outside goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermissionAndSet and map to sound types 1, 2 and 4
        // as it does; grantResults[0] == 0 is PERMISSION_GRANTED. An empty result array, as when
        // the request is interrupted, sets nothing. Pending values are cleared after every result,
        // other codes included.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(pendingTrackNum, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(pendingTrackNum, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(pendingTrackNum, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackNum = -1;
    }

    private void requestWriteSettingsPermission(int pendingSoundType, int pendingTrackNum) {
        // Stores the request and explains why write-settings access is needed. The positive button
        // opens the system MANAGE_WRITE_SETTINGS screen for this package with request code 50;
        // onActivityResult then checks again and continues with the storage step. Negative, other
        // buttons or cancel clear the request.
        this.pendingSoundType = pendingSoundType;
        this.pendingTrackNum = pendingTrackNum;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audioplayer_1602430908_b108b3cd20.this.pendingSoundType = -1;
                        Audioplayer_1602430908_b108b3cd20.this.pendingTrackNum = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.bradavik.bbts"));
                        Audioplayer_1602430908_b108b3cd20.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audioplayer_1602430908_b108b3cd20.this.pendingSoundType = -1;
                        Audioplayer_1602430908_b108b3cd20.this.pendingTrackNum = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audioplayer_1602430908_b108b3cd20.this.pendingSoundType = -1;
                Audioplayer_1602430908_b108b3cd20.this.pendingTrackNum = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); earlier versions have no runtime check,
        // so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void loadTrackInfo(final AudioItem audioItem, final StreamStats streamStats) {
        // Called from the InfoTask callback. The task and pending item are cleared at once, then
        // the UI work is posted to handler: progress dialog 3 is removed, the fields are filled,
        // the scroll offset reset to 0 and dialog 2 shown, whose onPrepareDialog copies the fields
        // into its views.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, streamStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    canLookUpStream(audioItem.url);
                }
            });
        }
    }

    /**
     * True only for a non-null value that differs from lastFailedStreamUrl.
     */
    private boolean canLookUpStream(String url) {
        return url != null && !url.equals(lastFailedStreamUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 wraps a freshly inflated trackInfoView; closing it by OK or cancel clears
        // showingTrackInfo, so a recreated activity does not reopen it. Dialog 3 is an
        // indeterminate progress dialog; cancelling it with a task running stops the fetch and
        // removes the dialog, so the next showDialog(3) builds a new one.
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, each optional section (artist, album, year, shoutcast, description) is shown
     * only when its text is non-empty. For dialog 3, the matching
     * fetch for pendingTrackItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be visible and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows track_has_no_title instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider line and text are shown or hidden together; the same pattern
                // repeats for album, year, trackInfoShoutcast and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the pending layout of the new
                        // text. The offset is restored only in this branch, so a dialog without a
                        // description opens at the top.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Starts the fetch for pendingTrackItem. Streams use StreamInfoTask unless
            // canLookUpStream rejects the URL, in which case empty stats are shown at once. Assets
            // are opened from the playlist folder: folder "audio" and url "a.mp3" open
            // "audio/a.mp3", a null or empty folder opens "a.mp3". Any other item goes to
            // RemoteInfoTask. Every task reports back through loadTrackInfo.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.source.isStream()) {
                    if (canLookUpStream(item.url)) {
                        this.pendingTrackItem = item;
                        InfoTask.InfoTaskCallback streamCallback = new InfoTask.InfoTaskCallback() {
                            @Override
                            public void onInfoLoaded(StreamStats stats) {
                                loadTrackInfo(item, stats);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.url});
                        return;
                    }
                    loadTrackInfo(item, StreamStats.empty());
                    return;
                }
                this.pendingTrackItem = item;
                InfoTask.InfoTaskCallback fileCallback = new InfoTask.InfoTaskCallback() {
                    @Override
                    public void onInfoLoaded(StreamStats stats) {
                        loadTrackInfo(item, stats);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileCallback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String fileName = item.url;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        // An asset that cannot be opened abandons the fetch: state is cleared, the
                        // progress dialog removed and the item's URL shown as a toast.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    if (item.url != null && item.url.length() > 0) {
                                        Toast.makeText(Audioplayer_1602430908_b108b3cd20.this, item.url, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileCallback);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.url});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is simply
            // removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 is the return from the write-settings screen. With access now granted and a
        // request pending, the storage step runs next; without access the request is dropped. The
        // superclass sees every result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackNum != -1) {
                    requestStoragePermissionAndSet(pendingSoundType, pendingTrackNum);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackNum = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        // A missing manager counts as telephony present.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE, as on a device without a cellular radio, means no telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setItemAsSound(int position, int type) {
        // Checks run in order, each failure ending with a toast: external storage mounted,
        // playlist present, position valid with an item, item not a live stream, and a ringtone
        // (type 1) only with telephony. SetRingtoneService then receives the item, the playlist
        // folder and the type, and answers with RINGTONE_SET or ERROR broadcasts.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem itemAt;
                if (playlist.isValidIndex(position)) {
                    itemAt = playlist.itemAt(position);
                } else {
                    itemAt = null;
                }
                if (itemAt != null) {
                    if (itemAt.source.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bradavik.bbts.SetRingtoneService.AUDIO_ITEM", itemAt);
                    intent.putExtra("com.bradavik.bbts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bradavik.bbts.SetRingtoneService.RINGTONE_TYPE", type);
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

    private String getSoundTypeName(int type) {
        // Types 4, 1 and 2 name the alarm, ringtone and notification sound; any other value throws
        // IllegalArgumentException, so callers pass only these three.
        if (type != 4) {
            switch (type) {
                case 1:
                    return getString(R.string.ringtone);
                case 2:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(R.string.alarm_sound);
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private String buildShareText(AudioItem audioItem) {
        // With a title, any non-empty artist, album and year are appended in brackets, comma
        // separated: title T, artist A and year Y give "T (A, Y)". The URL follows after a space
        // when the item has one. Without a title the URL alone is used, and a null item leaves the
        // text empty. The result always passes through listening_to.
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        // With an artist, the album follows if present, then the year: "T (A"
                        // grows to "T (A, L" and "T (A, L, Y" before the closing bracket.
                        String withArtist = text + artist;
                        text = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    title = text + ")";
                }
                s = audioItem.hasUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    s = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, 0 without a playlist; unlike playTrack it does not call reset. Pause and stop
            // send the service's matching actions.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getIntentAction(), null, this, audioService.getClass());
                    intent.putExtra("com.bradavik.bbts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bradavik.bbts.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseIntentAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopIntentAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // When the service holds this playlist, previous and next go to it; otherwise
                    // only the local cursor moves and the list redraws, without starting playback.
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPrevIntentAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextIntentAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                    if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
                    // toast.
                    Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void startRefreshSpinner() {
        // Expands the refresh item's action view; before the menu exists, the request is
        // remembered in refreshPending.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
            return;
        }
        // Menu not created yet; start the spinner once it is
        refreshPending = true;
    }

    private void stopRefreshSpinner() {
        // Collapses the action view when the item exists and clears the remembered request either
        // way.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    private void refreshPlayerControls() {
        // Re-finds the seek bar on every call because onStop nulls it. When the service holds this
        // playlist, the bar is enabled and filled from the service and a seek listener is
        // attached; otherwise every control is reset to idle.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is taken only when the title view has not been looked up
                    // (playTrack and onStop null it), no title is recorded, or the recorded one is
                    // the no_track placeholder; otherwise newer now-playing text stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progress polling while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener replaces the previous one on each refresh. User drags seek the
                // service only while it holds this playlist, but the elapsed-time text follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                setPlayPauseVisible(audioService.isPlaying());
                return;
            }
            // Service missing or on another playlist: the bar is disabled, times and title reset,
            // blinking stopped and the list redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void scheduleLoadPlaylist(long maxAge) {
        // Asks the manager to LOAD this screen's playlist JSON, with maxAge in MAX_AGE_MILLISECS
        // (0 or 86400000 here). PLAYLIST_LOADED brings the playlist to PlaylistManagerReceiver;
        // PLAYLIST_NOT_LOADED makes it call expandPlaylist.
        Intent intent = new Intent("com.bradavik.bbts.Audioplayer_1602430908_b108b3cd20.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1602430908_b108b3cd20_PlaylistManager.class);
        intent.putExtra("com.bradavik.bbts.PlaylistManager.extra.FILENAME",
                "Audioplayer_1602430908_b108b3cd20_playlist.json");
        intent.putExtra("com.bradavik.bbts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        // The playlist goes to the manager through setCurrentPlaylist, not as an extra, and is set
        // before the SAVE request is sent.
        Intent intent = new Intent("com.bradavik.bbts.Audioplayer_1602430908_b108b3cd20.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1602430908_b108b3cd20_PlaylistManager.class);
        intent.putExtra("com.bradavik.bbts.PlaylistManager.extra.FILENAME",
                "Audioplayer_1602430908_b108b3cd20_playlist.json");
        Audioplayer_1602430908_b108b3cd20_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisible(boolean playing) {
        // Exactly one of play and pause is visible: pause only when playing is true and the
        // service holds this playlist. Missing buttons are looked up lazily.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and uses the accent colour; SEQUENTIAL and any other
        // value set the shuffle drawable and use the tint.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS use the accent
        // colour, OFF and any other value the tint, so an active mode stands out.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ScreenUtils.attrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queueing toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        // Looked up once and cached; unlike trackTitleView and seekBar, neither time view is
        // cleared in onStop.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so the text is saved and
        // re-applied later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopBlinking() {
        // The time is forced visible after stopping, since a tick may have left it hidden. Nothing
        // happens before currentTimeView has been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Asks the cache service for the full path of a cache file name and checks the file
        // exists; false when the cache service is unbound or the name is null or empty.
        // CacheSyncTask calls this on its worker thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void fillTrackInfo(AudioItem item, StreamStats stats) {
        // With real stream stats (compared by reference with StreamStats.empty()), the title gains
        // the stream description after a blank line, and trackInfoShoutcast lists online status,
        // current and unique listeners, peak, maximum and bitrate, one per line. Without them only
        // the title is set and that section is emptied. Artist, album and year are always emptied,
        // so dialog 2 hides them; the description comes from the item.
        if (stats != null && stats != StreamStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (stats.getDescription().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getDescription();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(stats.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    stats.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    stats.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    stats.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void resetProgress() {
        // Clears the bar and elapsed time, re-finding the bar if onStop nulled it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // Carries the service's current track over to the newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. A service playlist that is another
        // list not matching the new one stays with the service. Otherwise the current index is
        // carried over, the service's player state copied onto the new playlist, and the service
        // switched to it. A service with no playlist receives the new one directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // Index work is skipped when sameAs reports the service's playlist is the screen's
                // current one.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if the new playlist's item there is still the
                    // service's current item. Otherwise the current item is searched for in the new
                    // playlist, first by item and then by URL. -1 means not found.
                    if (currentIndex == -1
                            || !AudioItem.isSame(newPlaylist.itemAt(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // For example, service index 4 where the new playlist's item 4 differs, found
                    // by URL at 6, sets the new index to 6; not found leaves -1, which
                    // isValidIndex rejects, so the new playlist keeps its own index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private void updateModeIcons() {
        // Redraws both indicators from the effective modes.
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Empty override, so whatever the superclass does for this hint does not run here.
     */
    @Override
    protected void onUserLeaveHint() {}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bradavik.bbts.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bradavik.bbts.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED adopt the manager's current playlist,
     * reapply the stored shuffle and repeat modes, sync the service, refresh list and icons;
     * LOADED also saves it back and refreshes the controls, EXPANDED stops the spinner. NOT_LOADED
     * falls back to expansion, and ERROR with ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradavik.bbts.Audioplayer_1602430908_b108b3cd20.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced: false when the service is missing,
                // true when it has no playlist or its playlist matches the old one. A true value
                // therefore guarantees audioService is non-null below.
                boolean wasCurrent = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    wasCurrent = false;
                }
                // The stored modes override whatever the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1602430908_b108b3cd20_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // The loaded playlist is saved back through the manager at once.
                    savePlaylist();
                    if (wasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlayerControls();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.bradavik.bbts.Audioplayer_1602430908_b108b3cd20.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.bradavik.bbts.Audioplayer_1602430908_b108b3cd20.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same wasCurrent rule as for LOADED: true only with a service whose playlist is
                // missing or matches the old one.
                boolean wasCurrent = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    wasCurrent = false;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist expandedPlaylist = Audioplayer_1602430908_b108b3cd20_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (wasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
                return;
            }
            // SAVED needs no action; ERROR reads the STATUS extra. Only ERROR_EXPANDING changes
            // anything, stopping the spinner. valueOf throws IllegalArgumentException on a status
            // string that is not a PlaylistStatus name.
            if (!"com.bradavik.bbts.Audioplayer_1602430908_b108b3cd20.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.bradavik.bbts.Audioplayer_1602430908_b108b3cd20.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra("com.bradavik.bbts.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // A cache index that was not in memory when the cache service connected is synced once loaded
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each LOADED broadcast starts a new CacheSyncTask and stores it in the field.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1602430908_b108b3cd20.this;
            cacheSyncTask.execute();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless isCurrentPlaylistPlaying, so playback of another
            // playlist does not change these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.bradavik.bbts.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.bradavik.bbts.extra.STATE");
                intent.getIntExtra("com.bradavik.bbts.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name an AudioService.State constant; a missing
                // extra throws NullPointerException and an unknown name IllegalArgumentException.
                switch (AudioService.State.valueOf(stateString)) {
                    // Preparing shows pause straight away and resets the elapsed time to 0:00
                    // before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and blanks a real title, leaving the no_track
                    // placeholder as it is.
                    case Stopped:
                        resetProgress();
                        setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing re-reads duration and position through refreshPlayerControls, which
                    // also restarts progress polling.
                    case Playing:
                        refreshPlayerControls();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the elapsed time until another state stops it.
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.bradavik.bbts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing.
                    int seekPosition = intent.getIntExtra("com.bradavik.bbts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                return;
            }
            if ("com.bradavik.bbts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.bradavik.bbts.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Non-empty text is blanked while the
                // service is stopped and a real title is already shown.
                if (newText != null && newText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                } else {
                    newText = getString(R.string.no_track);
                }
                setTrackTitle(newText);
                return;
            }
            // TRACK_CHANGED needs nothing here; ERROR puts its message in the title line when one
            // is given.
            if (!"com.bradavik.bbts.broadcast.TRACK_CHANGED".equals(action)
                    && "com.bradavik.bbts.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.bradavik.bbts.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache state of each playlist track with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Raw AsyncTask: doInBackground runs on a worker thread and reads the activity's playlist
         * and services, so activity must be set before execute, as both creators do. It returns a
         * Boolean telling whether any cache entry changed, and onPostExecute redraws the list then
         * unless the task was cancelled.
         */
        Audioplayer_1602430908_b108b3cd20 activity;

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is reconciled and the result is
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean enabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                // With the service known, each track's cache entry is reconciled and the service's
                // current track gets a live state. currentItem is AudioItem.empty() when the
                // service holds another playlist.
                if (activity.audioService != null) {
                    boolean matches = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem itemAt = activity.playlist.itemAt(i);
                        if (itemAt != null) {
                            String url = itemAt.url;
                            boolean isCurrent = itemAt.matches(currentItem);
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A kept entry loses keep when caching is disabled or its file is
                                // gone. A downloaded entry not yet kept gains keep when caching is
                                // enabled and the file exists, and drops to NONE otherwise.
                                // Example: a DOWNLOADED entry whose file was deleted ends as NONE
                                // and marks the list changed.
                                if (cacheItem.keep) {
                                    if (!(enabled && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setKeep(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (enabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setKeep(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // With auto-download on, QUEUED cacheable non-stream tracks start
                                // downloading. PLAYING or STREAMING entries that are not the
                                // service's current item are set to STOPPED.
                                if (autoDownload && state == CacheItem.State.QUEUED) {
                                    if (itemAt.canCache() && !itemAt.source.isStream()) {
                                        activity.audioCacheService.download(itemAt.url);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!matches || !isCurrent)) {
                                    activity.audioCacheService.setState(url, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track becomes STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other state it is skipped
                            // without marking a change.
                            if (matches && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.State.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(url, CacheItem.State.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the keep and downloaded rules run, since there is
                    // no current track.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem itemAt = activity.playlist.itemAt(i);
                        if (itemAt != null) {
                            String url = itemAt.url;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.keep) {
                                    if (enabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setKeep(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setKeep(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed to Boolean for onPostExecute.
            return changed;
        }

        /**
         * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a cancelled sync
         * never redraws the list; no cleanup is needed.
         */
        @Override
        protected final void onCancelled() {}
    }
}
