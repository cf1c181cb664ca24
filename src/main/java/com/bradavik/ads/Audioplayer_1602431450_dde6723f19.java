/*
 * Shows a list of audio tracks, plays them through a bound AudioService and keeps a controls bar
 * (seek bar, times, title, play and pause buttons, shuffle and repeat indicators) in step with the
 * service's local broadcasts. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by the PlaylistManager service, whose
 * broadcasts PlaylistManagerReceiver turns into playlist swaps that mergeWithServicePlaylist
 * reconciles with whatever the service is playing. onStart binds the audio and cache services and
 * registers four receivers, and onStop unbinds and unregisters them, so broadcast handling happens
 * only between those two calls. A CacheSyncTask reconciles cache records with files on disk and
 * with playback state, while row context menus lead to ringtone permission flows, sharing, cache
 * actions and the track info dialogs.
 */
package com.bradavik.ads;

import android.Manifest;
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

public class Audioplayer_1602431450_dde6723f19 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  static private boolean autoResume = true;
  /**
   * One checker shared by every instance of the activity, since the field is static;
   * isParentReachable asks it, with this activity and the "material" key, whether a parent screen
   * can be reached.
   */
  static private AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
  
  /**
   * Handles PlaylistManager broadcasts for this player. LOADED and EXPANDED both replace playlist
   * with the manager's current playlist while carrying over the present shuffle and repeat modes.
   * NOT_LOADED falls back to an expansion, SAVED is accepted with no action, and ERROR collapses
   * the refresh progress only for an expansion error. Registered in onStart and unregistered in
   * onStop.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.bradavik.bbts.Audioplayer_1602431450_dde6723f19.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // wasCurrent is computed before the playlist is replaced, so it compares the service's list
        // with the playlist shown until now. A service with no playlist at all also counts.
        final boolean wasCurrent = (audioService != null
        &&  (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

        // Read before playlist is reassigned, so that when no preference object exists
        // getRepeatMode and getShuffleMode fall back to the old playlist's modes rather than to
        // the freshly loaded one's.
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager hands its result over through its static current playlist, not through the
        // intent; a null there leaves the shown playlist and the whole screen untouched.
        final Playlist newplaylist = Audioplayer_1602431450_dde6723f19_PlaylistManager.getCurrentPlaylist();

        if (newplaylist != null) {
          playlist = newplaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Merging comes before refreshAdapter so the new list already carries the service's
          // current index and player state when the rows are drawn.
          mergeWithServicePlaylist(playlist);
          refreshAdapter();
          // With a playlist in place, an asset track info request that returned early because
          // playlist was null can now start.
          prepareWaitingTrackInfo();

          // A cache index that came in before this playlist is synced with it now.
          if (cacheBound) {
            startCacheSync();
          }

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Hands the loaded playlist, now with the current modes and the merged index, back to
          // the manager to be written to EXPANDED_PLAYLIST_FILENAME.
          savePlaylistToFile();

          if (wasCurrent)  {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }

          // Redraws the seek bar, times and title now that isPlayingCurrentPlaylist compares the
          // service's list against the new one.
          refreshPlaybackUi();

          if (audioService != null && isPlayingCurrentPlaylist()
          &&  audioService.getState() == AudioService.State.Paused) {
            if (blinkHelper != null) {
              blinkHelper.start();
            }
          }
        }
      } else if ("com.bradavik.bbts.Audioplayer_1602431450_dde6723f19.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The manager could not supply a saved playlist, so the list is rebuilt from the resource
        // arrays; the answer comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
        expandPlaylist();

      } else if ("com.bradavik.bbts.Audioplayer_1602431450_dde6723f19.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same swap as PLAYLIST_LOADED, but without the cache sync, the save (expandPlaylist
        // already asks the manager to save after expanding), the playback UI refresh and the blink
        // restart. The refresh progress is hidden even when the manager has no playlist to hand
        // over.
        final boolean wasCurrent = (audioService != null
        &&  (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist newplaylist = Audioplayer_1602431450_dde6723f19_PlaylistManager.getCurrentPlaylist();

        if (newplaylist != null) {
          playlist = newplaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          mergeWithServicePlaylist(playlist);
          refreshAdapter();
          prepareWaitingTrackInfo();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (wasCurrent)  {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
        }

        hideRefreshAction();

      } else if ("com.bradavik.bbts.Audioplayer_1602431450_dde6723f19.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.bradavik.bbts.Audioplayer_1602431450_dde6723f19.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The extra holds a PlaylistStatus name; valueOf throws IllegalArgumentException for any
        // other text, while a missing extra just skips the switch.
        final String statusString = intent.getStringExtra("com.bradavik.bbts.PlaylistManager.extra.STATUS");

        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);

          // Only ERROR_EXPANDING has a visible effect: it stops the refresh progress started by
          // expandPlaylist. Loading and saving errors leave the screen as it is.
          switch (status) {
            case ERROR_LOADING:
              // Show nothing to user.
              break;

            case ERROR_EXPANDING:
              hideRefreshAction();
              break;

            case ERROR_SAVING:
              // Show nothing to user.
              break;

            default:
              break;
          }
        }

      }
    }
  }

  /**
   * Turns AudioService broadcasts into updates of the controls bar: state changes set the buttons,
   * title, seek bar and blinking; position changes move the seek bar; text changes and errors set
   * the title. Registered in onStart and unregistered in onStop.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      // Only broadcasts for the playlist shown here are handled.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.bradavik.bbts.broadcast.STATE_CHANGED".equals(action)) {
        final String stateString = intent.getStringExtra("com.bradavik.bbts.extra.STATE");
        intent.getIntExtra("com.bradavik.bbts.extra.PLAYER_TYPE", 0);
        // STATE must hold an AudioService.State name; Enum.valueOf throws for a missing or unknown
        // one.
        AudioService.State state = AudioService.State.valueOf(stateString);

        switch (state) {
          case Stopped:
            // onStop drops seekBar, so a broadcast arriving after a restart but before
            // refreshPlaybackUi finds the bar again here.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");
            setPlayButtonsVisible(false);
            stopBlinking();

            // A stop blanks the title only if it shows real text; the no_track placeholder is kept
            // as it is.
            if (statusText != null
            &&  !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }

            break;

          // Preparing shows the coming track's title at once, together with the pause button and a
          // zeroed position, before any POSITION_CHANGED broadcast arrives.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }

            setPlayButtonsVisible(true);
            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");
            break;

          case Playing:
            // refreshPlaybackUi sets the bar's max, position and times from the service and starts
            // progressUpdater, which keeps the seek bar moving between broadcasts.
            refreshPlaybackUi();
            setPlayButtonsVisible(true);
            stopBlinking();

            break;

          // Paused brings back the play button and makes the time blink. The other states stop the
          // blink through stopBlinking.
          case Paused:
            setPlayButtonsVisible(false);
            if (blinkHelper != null) {
              blinkHelper.start();
            }

            break;

          default:
            break;
        }

        // Each state change redraws every row so the adapter can show the new state on the current
        // track. recyclerView must already be set, which onCreate ensures before any receiver is
        // registered.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();

      } else if ("com.bradavik.bbts.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The extra is in the same units as getDuration, which refreshPlaybackUi uses as the
          // bar's max, so it maps straight onto the bar; a missing extra reads as 0 and shows
          // 0:00.
          final int seekPosition = intent.getIntExtra("com.bradavik.bbts.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormat.format(seekPosition));
        }

      } else if ("com.bradavik.bbts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String newText = intent.getStringExtra("com.bradavik.bbts.extra.NOW_PLAYING_TEXT");

        if (newText == null || newText.length() == 0) { // length 0 - no longer playing
          newText = getString(R.string.no_track);
        } else if (audioService != null
        &&  audioService.getState() == AudioService.State.Stopped
        &&  statusText != null
        &&  !statusText.equals(getString(R.string.no_track))) {
          // While the service is stopped and the title shows real text, new text is blanked, so a
          // stopped player does not show a stale now-playing line; an empty or missing text always
          // becomes no_track.
          newText = "";
        }

        setTrackTitle(newText);

      } else if ("com.bradavik.bbts.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.bradavik.bbts.broadcast.ERROR".equals(action)) {
        // The service's error text replaces the track title and is remembered in statusText like
        // any other title; a broadcast without a message changes nothing.
        final String errorMessage = intent.getStringExtra("com.bradavik.bbts.extra.ERROR_MESSAGE");

        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Syncs the rows with a cache index that was loaded after the cache service connected.
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      // Each LOADED broadcast starts a fresh CacheSyncTask and overwrites the cacheSyncTask
      // reference, which onStop cancels.
      startCacheSync();
    }
  }

  /**
   * True when Playlist.isExpandable reports that the track arrays must go through the
   * PlaylistManager. It picks between loading a file and building the list at once in onCreate,
   * and gates the reload in onRestart and the save in onStop. Kept across recreation in the
   * bundle.
   */
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when updateRefreshAction runs before onCreateOptionsMenu has found the refresh item; the
   * menu then expands the item as soon as it exists. Kept across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item. Set for expandable playlists and kept across
   * recreation.
   */
  private boolean refreshAction;
  /**
   * True while the track info dialog is open. Saved in the bundle, and after recreation it makes
   * onCreate load the playlist with a zero maximum age.
   */
  boolean showingTrackInfo;
  /**
   * Item whose info the progress dialog is fetching. Non-null from the context menu choice until
   * loadTrackInfo or a cancel clears it; parcelled into the bundle so a recreated activity can
   * resume the fetch.
   */
  AudioItem pendingItem;
  /**
   * The running info fetch, if any. Cancelled by the progress dialog's cancel and by onDestroy,
   * and cleared by loadTrackInfo.
   */
  InfoTask metadataTask;
  /**
   * URI that canLookUpStream refuses; a stream item equal to it shows its stored title and
   * description without a network fetch. Carried across recreation in the bundle.
   */
  volatile String lastFailedStreamUrl;
  private Playlist playlist;

  private AdHelper nowPlayingRef;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not yet chosen; onCreate fills it from ThemeColors.defaultColor. Its colour name is
   * the fallback text when sharing has nothing else to say.
   */
  int themeColor = -1;
  /**
   * Request kind (REQUEST_RINGTONE, REQUEST_NOTIFICATION_SOUND or REQUEST_ALARM) and playlist row
   * kept while a permission dialog or the system settings screen is open; -1 in both means nothing
   * is pending.
   */
  private int permissionRequestCode = -1;
  private int permissionRequestArg = -1;
  private PlayerType playbackMode = PlayerType.STREAM;
  /**
   * Tints for the controls; applyColorScheme replaces both in onCreate and again when the toolbar
   * swatch arrives.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int secondaryColor = 0xDFFFFFFF;
  private int swatchColor;
  /**
   * Bound service instance taken from the LocalBinder. Most uses check it for null because
   * broadcasts, clicks and menu actions can run before the connection arrives.
   */
  private AudioService audioService;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private CacheSyncTask cacheSyncTask;
  /**
   * serviceBinding is set as soon as bindService is called and serviceBound once the connection
   * arrives; onStart binds again only when both are false, and onStop unbinds when either is true.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Flags that gate the matching context menu entries and their handlers in onContextItemSelected;
   * all start enabled.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean optionsShareEnabled = true;
  private boolean blinkState = false;
  /**
   * Created with the activity, so posted work runs on the thread that created it; loadTrackInfo
   * and the asset failure path use it to reach the UI.
   */
  private final Handler handler = new Handler();
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private LocalBroadcastManager broadcastManager;
  private int displayRotation = -1;
  /**
   * Row to play automatically, read from the AutoPlayTrack extra; -1 means none. refreshAdapter or
   * onServiceConnected consumes it once and resets it to -1.
   */
  private int autoPlayIndex = -1;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. Saved in the
   * bundle and compared with no_track to decide whether a title may be overwritten.
   */
  private String statusText;

  @Override
  protected boolean isToolbarEnabled() {
    return true;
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
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    boolean trackInfoPending;

    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audioplayer_1602431450_dde6723f19_activity_title);

    // The controls are inflated from R.layout.music_controls into the stub once. NO_ID keeps the
    // id that the inflated layout declares instead of assigning a new one; if inflation yields
    // nothing the stub is hidden.
    final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The play and pause buttons are cached in fields because setPlayButtonsVisible toggles them
    // often; the other controls are only wired to onClick here.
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

    // The layout must contain R.id.recycler: later methods call recyclerView.getAdapter() without
    // checking recyclerView for null. A fixed size lets the list skip re-measuring itself when
    // rows change.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);  // for performance
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = ThemeColors.defaultColor(this);
    }

    if (savedInstanceState != null) {
      // trackInfoPending is true when the info dialog was open or a fetch was pending (pendingItem
      // parcelled); further down it makes the playlist load with a zero maximum age.
      trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
      showingTrackInfo = trackInfoPending;
      lastFailedStreamUrl = savedInstanceState.getString(KEY_LAST_FAILED_STREAM_URL);

      pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
      if (pendingItem != null) {
        trackInfoPending = true;
      }

      trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
      // The scroll offset defaults to 0, the top of the info text, when the bundle has none.
      trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

      // Restoring the title through setTrackTitle also refills statusText before any broadcast
      // arrives.
      statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
      refreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
    } else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();

    if (intent != null) {
      // -1 when the launching intent carries no auto play row.
      autoPlayIndex = intent.getIntExtra(INTENT_EXTRA_AUTO_PLAY_TRACK, -1);

      intent.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
    }

    autoPlayPending = false;

    // When the manager is idle, the list is produced here; otherwise a load or expansion is
    // already running and its broadcast will deliver the playlist, so only the refresh flags are
    // handled.
    if (!Audioplayer_1602431450_dde6723f19_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audioplayer_1602431450_dde6723f19_track_types, R.array.Audioplayer_1602431450_dde6723f19_track_files);

      if (playlistExpandable) { // expanded playlist
        refreshAction = true;

        // One day is 1000 × 60 × 60 × 24 = 86,400,000 ms, the age limit passed to the manager; it
        // drops to 0 when track info was open or pending.
        long maxAge = ONE_DAY_MILLISECS;

        if (showingTrackInfo || trackInfoPending) {
          maxAge = 0;
        }

        loadPlaylistFromFile(maxAge);

      } else { // fixed items playlist
        // A fixed list is built at once from the four resource arrays, with the same storageKey
        // and playlistId as expandPlaylist uses and with the current shuffle and repeat modes.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audioplayer_1602431450_dde6723f19/playlist_1";

        final Playlist.PlaylistBuilder tracksBuilder = builder
                .withResources(this, R.array.Audioplayer_1602431450_dde6723f19_track_files, R.array.Audioplayer_1602431450_dde6723f19_track_titles,
                        R.array.Audioplayer_1602431450_dde6723f19_track_descriptions, R.array.Audioplayer_1602431450_dde6723f19_track_types);
        tracksBuilder.playlistType = Playlist.PlaylistType.AUTOMATIC;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        // The class name serves as the playlist id; the download-and-play intent sends it to the
        // service as PLAYLIST_ID.
        tracksBuilder.playlistId = getClass().getName();
        playlist = tracksBuilder.build();

        // refreshAdapter creates the adapter and, if the service is already connected, runs any
        // pending auto play.
        refreshAdapter();
      }

    } else {
      // After recreation the saved playlistExpandable and refreshAction are kept; only a fresh
      // start recomputes them here.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Audioplayer_1602431450_dde6723f19_track_types, R.array.Audioplayer_1602431450_dde6723f19_track_files);

        refreshAction = playlistExpandable;
      }

      // If the menu is not built yet, updateRefreshAction sets startProgressWhenReady and
      // onCreateOptionsMenu shows the progress later.
      if (Audioplayer_1602431450_dde6723f19_PlaylistManager.isExpanding(this)) {
        updateRefreshAction();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Set up the ads
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                      .getDefaultDisplay();

    if (display != null) {
      // Rotation of the default display, recorded when the activity is created.
      displayRotation = display.getRotation();
    }

    // -1 tells applyColorScheme to take the primary colour from the toolbar theme.
    applyColorScheme(-1);
  }

  /**
   * Tints the controls bar. Play, pause, previous, next, title and both times get primaryColor;
   * shuffle and repeat get secondaryColor, the toolbar theme colour blended with primary, until
   * updateShuffleIcon or updateRepeatIcon retints them for the active mode. -1 means take primary
   * from the toolbar theme; if no theme attribute resolves, the earlier primaryColor stays.
   */
  private void applyColorScheme(int optionalColor) {
    if (optionalColor == -1) {
      // Select primary color
      int toolbarTheme = ScreenUtils.resolveAttr(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0) {
        primaryColor = ScreenUtils.toColor(ScreenUtils.resolveThemeValue(this, toolbarTheme));
      }
    } else {
      primaryColor = optionalColor;
    }

    // Secondary starts equal to primary so it has a value even when the theme attribute is
    // missing.
    secondaryColor = primaryColor;

    int toolbarTheme = ScreenUtils.resolveAttr(this, R.attr.toolbar_theme);

    if (toolbarTheme != 0) {
      secondaryColor = ScreenUtils.blendColors(ScreenUtils.resolveThemeValue(this, toolbarTheme), primaryColor);
    }

    ImageView imgview = (ImageView) findViewById(R.id.play);
    if (imgview != null) {
      imgview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imgview = (ImageView) findViewById(R.id.pause);
    if (imgview != null) {
      imgview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textview = (TextView) findViewById(R.id.track_title);
    if (textview != null) textview.setTextColor(primaryColor);
      
    textview = (TextView) findViewById(R.id.time_current);
    if (textview != null) textview.setTextColor(primaryColor);

    imgview = (ImageView) findViewById(R.id.prev);
    if (imgview != null) imgview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    imgview = (ImageView) findViewById(R.id.next);
    if (imgview != null) imgview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    imgview = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imgview != null) imgview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    imgview = (ImageView) findViewById(R.id.indicator_repeat);
    if (imgview != null) imgview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    textview = (TextView) findViewById(R.id.time_total);
    if (textview != null) textview.setTextColor(primaryColor);
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
    // -1 means no swatch; only a real swatch repaints the controls background. The primaryColor
    // parameter shadows the field and is passed on, so -1 there falls back to the theme.
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;

      View view = findViewById(R.id.music_controls);
      if (view != null) {
        // The cast requires the root of the inflated music_controls layout to be a LinearLayout.
        LinearLayout ll = (LinearLayout)view;
        ll.setBackgroundColor(this.swatchColor);
      }

    }

    applyColorScheme(primaryColor);
  }

  private static String buildEventName()
  {
    // Lower-cases "Audio" and appends "_event", giving "audio_event".
    return ("Audio".toLowerCase() + "_event");
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audioplayer_1602431450_dde6723f19_activity_title);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onStart() {
    super.onStart();

    playbackMode = PodcastPreferences.getPlayerType(this);

    // The audio service is bound only if no binding is active or pending, so repeated starts do
    // not stack connections. The START action with PLAYER_TYPE 0 is the intent the service
    // receives on bind.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      Intent intent = new Intent("com.bradavik.bbts.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.bradavik.bbts.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start with no guard; onStop always unbinds it, so the
    // two calls must stay paired.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Each receiver is created and registered only when its field is null; onStop unregisters and
    // nulls them, so a start after a stop registers them afresh and two starts in a row do not
    // register twice.
    if (audioReceiver == null) {
      // Set up the intent filter for audio service events
      IntentFilter playAudioFilter = new IntentFilter("com.bradavik.bbts.broadcast.STATE_CHANGED");
      playAudioFilter.addAction("com.bradavik.bbts.broadcast.NOW_PLAYING_TEXT_CHANGED");
      playAudioFilter.addAction("com.bradavik.bbts.broadcast.POSITION_CHANGED");
      playAudioFilter.addAction("com.bradavik.bbts.broadcast.TRACK_CHANGED");
      playAudioFilter.addAction("com.bradavik.bbts.broadcast.ERROR");
      playAudioFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();

      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, playAudioFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.bradavik.bbts.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.bradavik.bbts.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.bradavik.bbts.Audioplayer_1602431450_dde6723f19.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.bradavik.bbts.Audioplayer_1602431450_dde6723f19.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.bradavik.bbts.Audioplayer_1602431450_dde6723f19.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.bradavik.bbts.Audioplayer_1602431450_dde6723f19.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.bradavik.bbts.Audioplayer_1602431450_dde6723f19.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }

    if (cacheReceiver == null) {
      IntentFilter cacheFilter = new IntentFilter("com.bradavik.bbts.AudioCache.broadcast.LOADED");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
    }

    // audioService may still be set from an earlier connection, so the bar can show that state
    // before the new connection arrives.
    refreshPlaybackUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // On return to an expandable playlist the banner is refreshed and the manager's saved status
    // decides the next step: EXPANDED starts a new expansion, SAVED reloads the file with a
    // one-day age limit, and any other status does nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Audioplayer_1602431450_dde6723f19_PlaylistManager.readStatus(this);

      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();

      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylistFromFile(ONE_DAY_MILLISECS);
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
    super.onPause();

    // The first fully visible row is stored on every pause so restoreListPosition can scroll back
    // to it.
    saveListPosition();
    retainingConfig = false;
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onStop() {
    super.onStop();

    // The playlist is written only when the manager is neither saving nor expanding.
    if (playlistExpandable) {
      if (!Audioplayer_1602431450_dde6723f19_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylistToFile();
      }
    }

    // The sync task reads audioCacheService, so it is cancelled before the cache service is
    // unbound.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    unbindService(cacheConnection);
    cacheBound = false;

    // Unbinding leaves audioService set. Only onDestroy nulls it. A bind still pending or
    // disconnected is released too.
    if (serviceBound || serviceBinding) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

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

    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // These views are dropped so the next use looks them up again; the time views and buttons stay
    // cached.
    trackTitleView = null;
    seekBar = null;

    // Collapses the refresh progress and clears startProgressWhenReady so a stale request does not
    // expand it on the next menu build.
    hideRefreshAction();
  }

  @Override
  public void onDestroy() {
    // Cancels a running info fetch and drops the pending item before the activity is torn down;
    // audioService is cleared last, just before the base class runs.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    pendingItem = null;

    audioService = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {

    retainingConfig = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);

    if (pendingItem != null) {
      bundle.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
    }

    bundle.putString(KEY_LAST_FAILED_STREAM_URL, lastFailedStreamUrl);
    bundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

    // The scroll offset is read from the dialog's scroll view and written only while the dialog is
    // open; otherwise no offset is saved and onCreate restores 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);

        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        }
      }
    }

    bundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    bundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    bundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    bundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
    bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    bundle.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
    bundle.putBoolean(KEY_NEED_REFRESH_ACTION, refreshAction);
    bundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    bundle.putString(KEY_STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Asks the PlaylistManager to build the playlist from the four resource arrays. A bare playlist
   * carrying only the storage key, id and current modes is set as the manager's current playlist
   * first; the manager saves after expanding and answers with PLAYLIST_EXPANDED or an ERROR
   * broadcast. The refresh progress shows until then.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.bradavik.bbts.Audioplayer_1602431450_dde6723f19.PlaylistManager.action.EXPAND",
                                 null, getApplicationContext(), Audioplayer_1602431450_dde6723f19_PlaylistManager.class);

    final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.storageKey = "Audioplayer_1602431450_dde6723f19/playlist_1";
    builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.playlistId = getClass().getName();

    Audioplayer_1602431450_dde6723f19_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.bradavik.bbts.PlaylistManager.extra.FILES_RES_ID",
                                 R.array.Audioplayer_1602431450_dde6723f19_track_files);
    intent.putExtra("com.bradavik.bbts.PlaylistManager.extra.TITLES_RES_ID",
                                                R.array.Audioplayer_1602431450_dde6723f19_track_titles);
    intent.putExtra("com.bradavik.bbts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                 R.array.Audioplayer_1602431450_dde6723f19_track_descriptions);
    intent.putExtra("com.bradavik.bbts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                 R.array.Audioplayer_1602431450_dde6723f19_track_types);
    intent.putExtra("com.bradavik.bbts.PlaylistManager.extra.FILENAME",
                                 EXPANDED_PLAYLIST_FILENAME);
    intent.putExtra("com.bradavik.bbts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                 true);
    startService(intent);
    updateRefreshAction();
  }

  /**
   * Attaches playlist to the list: the first call creates the PlaylistAdapter with this activity
   * as click and context menu listener, later calls swap the playlist in. It then scrolls to the
   * saved row and runs a pending auto play, but only once both the playlist and the service exist;
   * otherwise onServiceConnected does it.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                                  playlist,
                                                  R.layout.audio_list_row_audioplayer_1602431450_dde6723f19));
                                                  
    } else {
      final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist == null || audioService == null) {
      // Auto play happens once the service is connected
    } else if (autoPlayIndex >= 0) {
      // A pending auto play starts only when the service is stopped, or paused on some other
      // playlist. For example, with autoPlayIndex 2 and the service paused on this same playlist,
      // nothing plays, and the index is still cleared to -1.
      final boolean matches = playlist.matches(audioService.getPlaylist());

      if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
        playTrack(autoPlayIndex);
      }

      autoPlayIndex = -1;
      autoPlayPending = false;
    } else if (autoPlayPending) {
      // Auto play the first track
      final boolean matches = playlist.matches(audioService.getPlaylist());

      if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
        playTrack(0);
      }

      autoPlayPending = false;
    }
  }

  // A track info lookup that waited for the playlist (see onPrepareDialog) starts now.
  private void prepareWaitingTrackInfo() {
    // Requiring metadataTask to be null keeps a fetch already running from being started a second
    // time.
    if (pendingItem != null && metadataTask == null) {
      showDialog(DIALOG_GET_TRACK_INFO);
    }
  }

  // Keeps the current track and player state of the service's playlist
  // when it is replaced by a newly loaded copy of the same playlist.
  private void mergeWithServicePlaylist(Playlist newPlaylist) {
    if (audioService == null || newPlaylist == null) {
      return;
    }

    final Playlist servicePlaylist = audioService.getPlaylist();

    // When the service's list is the shown playlist itself, index matching is skipped; when it
    // matches neither that nor the new one, the method returns without handing the new list to the
    // service.
    if (servicePlaylist != null) {
      Playlist.ensureLoaded();

      if (!servicePlaylist.sameAs(playlist)) {
        if (!servicePlaylist.matches(newPlaylist)) {
          return;
        }

        int newIndex = servicePlaylist.getCurrentIndex();

        // The service's current index is reused only if the new list's item there is the one being
        // played. Otherwise that item is searched for in the new list, first by equality, then by
        // URI. For example, a track that moved from row 3 to row 5 is found at 5.
        if (newIndex == -1
        ||  !AudioItem.isSame(newPlaylist.itemAt(newIndex),
                                audioService.getCurrentItem())) {

          AudioItem audioItem = audioService.getCurrentItem();

          if (audioItem != null) {
            newIndex = newPlaylist.indexOf(audioItem);

            if (newIndex == -1) {
              newIndex = newPlaylist.indexOfUrl(audioItem.url);
            }
          } else {
            newIndex = -1;
          }
        }

        if (newPlaylist.isValidIndex(newIndex)) {
          newPlaylist.setCurrentIndex(newIndex);
        }
      }

      // The new list inherits the service's player state so rows and saved state report what is
      // actually playing.
      newPlaylist.playerState = audioService.getState();
    }

    // Reached when the service had no playlist or the new one was merged; from here on the service
    // plays from the new list.
    audioService.setPlaylist(newPlaylist);
    audioService.trackIndex = 0;
  }

  @Override
  public final void onItemClick(int index) {
    // Negative positions are ignored, so neither the playlist index nor the service changes.
    if (index < 0) {
      return;
    }

    playTrack(index);

    buildEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Starts the track at index: the activity's playlist moves to it, the adapter confirms the row
   * exists, the service gets the playlist and is reset, and a service intent carries TRACK_INDEX.
   * With no row or no service only the index moves. If the service is not bound yet, it is bound
   * with the same intent and the bar is refreshed on connect instead of here.
   */
  private void playTrack(final int index) {
    if (playlist  != null) {
      playlist.setCurrentIndex(index);
    }

    final PlaylistAdapter recyclerAdapter
    = (PlaylistAdapter)recyclerView.getAdapter();

    final AudioItem metadataItem
    = recyclerAdapter != null ? recyclerAdapter.getItem(index) : null;

    if (metadataItem == null || audioService == null) {
      return;
    }

    audioService.setPlaylist(playlist);
    audioService.trackIndex = 0;
    audioService.reset(false);

    final Intent intent = new Intent(audioService.getIntentAction(),
                                      null, this, audioService.getClass());

    intent.putExtra("com.bradavik.bbts.extra.TRACK_INDEX", index);
    startService(intent);

    // Dropping the cached title view makes the next setTrackTitle look the view up again.
    trackTitleView = null;

    if (!serviceBound) {
      serviceBinding = true;

      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      return;
    }

    refreshPlaybackUi();
  }

  /**
   * Shared file for the shuffle and repeat preferences under the keys PLAYLIST_MODE and
   * REPEAT_MODE; the list position lives in getPreferences instead.
   */
  private SharedPreferences preferences() {
    return getSharedPreferences("com.bradavik.bbts.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies a repeat mode to the service, the playlist, the icon and the preference file, in that
   * order, and shows the toast only for non-empty text; commit writes the preference before
   * returning.
   */
  private void saveRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    final SharedPreferences sp = preferences();

    if (sp != null) {
      final SharedPreferences.Editor editor = sp.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Applies a shuffle mode. Choosing SHUFFLE reshuffles every time, even when already shuffling.
   * The service's list is shuffled separately, unless containsTracks reports it as the activity's
   * playlist, which was already shuffled above.
   */
  private void saveShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;

    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
      &&  (playlist == null || !servicePlaylist.containsTracks(playlist))) {

        servicePlaylist.shuffle();
      }
    }

    updateShuffleIcon(shuffleMode);

    final SharedPreferences sp = preferences();

    if (sp != null) {
      final SharedPreferences.Editor editor = sp.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * loadShufflePref returns a mode whenever the preference file exists, SEQUENTIAL when nothing
   * was saved, so the playlist and service fallbacks are reached only when preferences() returns
   * null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = loadShufflePref();

    if (mode == null) {
      // No saved mode.  Use current playlist.

      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Same lookup as getShuffleMode: the saved REPEAT_MODE, or OFF when none was saved; the
   * playlist, service and OFF fallbacks apply only without a preference object.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = loadRepeatPref();

    if (mode == null) {
      // No saved mode.  Use current playlist.

      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  private Playlist.RepeatMode loadRepeatPref() {
    Playlist.RepeatMode mode = null;
    final SharedPreferences sp = preferences();

    if (sp != null) {
      final String modeString = sp.getString("REPEAT_MODE",
      Playlist.RepeatMode.OFF.name());

      // A stored name that is not a RepeatMode makes valueOf throw IllegalArgumentException.
      mode = Playlist.RepeatMode.valueOf(modeString);
    }

    return mode;
  }

  private Playlist.ShuffleMode loadShufflePref() {
    Playlist.ShuffleMode mode = null;
    final SharedPreferences sp = preferences();

    if (sp != null) {
      final String modeString = sp.getString("PLAYLIST_MODE",
      Playlist.ShuffleMode.SEQUENTIAL.name());

      // Same rule for ShuffleMode names: anything else stored under PLAYLIST_MODE makes valueOf
      // throw.
      mode = Playlist.ShuffleMode.valueOf(modeString);
    }

    return mode;
  }

  private void restoreListPosition() {
    // getPreferences is this activity's own private file, separate from preferences(). A
    // missing index scrolls to row 0.
    final SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);

    if (sp != null) {
      int index = sp.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Saves the first fully visible row as listIndex, plus the playlist's player state and current
   * index. -1, returned when no row is fully visible, as with an empty list, is stored as 0.
   */
  private void saveListPosition() {
    int firstItem;

    if (layoutManager != null) {
      firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (firstItem == -1) {
        firstItem = 0;
      }

      final SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);

      if (sp != null) {
        final SharedPreferences.Editor editor = sp.edit();

        if (editor != null) {
          editor.putInt("listIndex", firstItem);

          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // When sharing is enabled the share item is pinned to the toolbar with the share icon;
    // otherwise it is removed.
    if (optionsShareEnabled) {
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

    // The refresh item exists only for expandable playlists; if an expansion asked for progress
    // before the menu was built, it is shown now.
    if (refreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady) {
        updateRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The base class's three-argument onCreateOptionsMenu is called with the inflater and false,
    // and its result is returned.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the submenu entries for the current modes: SEQUENTIAL checks shuffle off and any other
   * mode shuffle on; ONE_TRACK checks single, ALL_TRACKS all, and any other repeat mode off.
   */
  @Override
  public boolean onPrepareOptionsMenu (Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);

    if (item != null) {
      SubMenu submenu = item.getSubMenu();

      if (submenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                  ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

        item = submenu.findItem(id);

        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);

    if (item != null) {
      SubMenu submenu = item.getSubMenu();

      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id;

        switch (repeatMode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;

          default:
            id = R.id.repeat_mode_off;
            break;
        }

        item = submenu.findItem(id);

        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    final int menuItemId = item.getItemId();

    switch (menuItemId) {
      case R.id.goto_current_track:
        // This entry only shows the no_current_track message; it does not scroll the list.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        result = true;
        break;

      case R.id.refresh: // Refresh playlist (expand)
        // Save position first
        saveListPosition();

        // The expansion answers with PLAYLIST_EXPANDED, whose refreshAdapter call scrolls back to
        // the position saved just above.
        expandPlaylist();

        buildEventName();
        getActivityTitleForAnalytics();

        result = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          // Stopping goes through the service's own stop action, sent as a service intent.
          startService(new Intent(audioService.getStopIntentAction(), null, this, audioService.getClass()));
        }

        result = true;
        break;

      case R.id.share:
        // Description precedence: the service's now-playing text plus a web URI, then the
        // playlist's current item, then the listening_to text built from
        // ThemeColors.colorName.
        String description = "";

        if (audioService != null && audioService.hasTrack()) {
          String now = audioService.getTrackTitle();

          if (now != null && now.length() > 0 && !now.equals(getString(R.string.no_track))) {
            description = getString(R.string.listening_to, now);
          }

          AudioItem audioItem = audioService.getCurrentItem();

          if (audioItem != null && audioItem.hasUrl()) {
            if (description.length() > 0) {
              description += " ";
            }

            description += audioItem.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          description = describeItem(playlist.getCurrentItem());
        }

        if (description.length() == 0) {
          description = getString(R.string.listening_to, ThemeColors.colorName(this, themeColor));
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, description);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);

        result = true;
        break;

      // The shuffle entries leave result false, so super.onOptionsItemSelected still sees them
      // after the mode is saved.
      case R.id.shuffle_mode_off:
        saveShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        saveShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      // Repeat entries act only with a playlist; without one they fall through to the base class.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          saveRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }

        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          saveRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }

        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          saveRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }

        break;
    }

    return result || super.onOptionsItemSelected(item);
  }

  /**
   * True only when both the service and playlist exist and the shown playlist matches the one the
   * service holds; most playback broadcasts and controls depend on it.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null
    &&  playlist != null && playlist.matches(audioService.getPlaylist()));
  }

  /**
   * Builds the row's context menu. Every entry uses the row position as its item id and an action
   * group as its group id, which onContextItemSelected decodes. Rows outside the playlist get no
   * entries; the ringtone entry appears only on a device with phone hardware.
   */
  @Override
  public final void onRowContextMenu(ContextMenu menu, int requestedPosition) {
    if (playlist != null && playlist.isValidIndex(requestedPosition)) {
      final AudioItem audioItem = playlist == null
                                     ? null : playlist.itemAt(requestedPosition);

      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);

        menu.add(GROUP_TRACKINFO, requestedPosition, 0,
                 R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled) {
        if (hasPhone()) {
          menu.add(GROUP_RINGTONE, requestedPosition, 0, R.string.audio_context_menu_ringtone);
        }
      }

      if (notificationEnabled) {
        menu.add(GROUP_NOTIFICATION, requestedPosition, 0,
                 R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(GROUP_ALARM, requestedPosition, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(GROUP_SHARE, requestedPosition, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the row position. -1 marks an entry not built by onRowContextMenu.
    final int requestedPosition = item.getItemId();
    boolean handled = true;

    if (requestedPosition == -1) {
      return super.onContextItemSelected(item);
    }

    Intent intent = null;

    switch (item.getGroupId()) {
      // Ringtone style actions need two grants: if system settings can already be written, the
      // storage permission is requested next; otherwise the write settings screen comes first and
      // onActivityResult continues the chain.
      case GROUP_RINGTONE:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(REQUEST_RINGTONE, requestedPosition);
          } else {
            requestWriteSettingsPermission(REQUEST_RINGTONE, requestedPosition);
          }
        }

        break;

      case GROUP_NOTIFICATION:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(REQUEST_NOTIFICATION_SOUND, requestedPosition);
          } else {
            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, requestedPosition);
          }
        }

        break;

      case GROUP_ALARM:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(REQUEST_ALARM, requestedPosition);
          } else {
            requestWriteSettingsPermission(REQUEST_ALARM, requestedPosition);
          }
        }

        break;

      case GROUP_SHARE:
        if (shareEnabled) {
          if (playlist != null) {
            // The description comes from describeItem; if it is empty, the listening_to text with
            // the theme colour name is used.
            final AudioItem audioItem = playlist == null ? null : playlist.itemAt(requestedPosition);

            if (audioItem != null) {
              String description = describeItem(audioItem);

              if (description.length() == 0) {
                description = getString(R.string.listening_to,
                                      ThemeColors.colorName(this, themeColor));
              }

              intent = new Intent();
              intent.setAction(Intent.ACTION_SEND);
              intent.putExtra(Intent.EXTRA_TEXT, description);
              intent.setType("text/plain");
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                          Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }

        break;

      case GROUP_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          final AudioItem audioItem = playlist.itemAt(requestedPosition);

          // Only cacheable items that are not streams are downloaded. The play intent, with row,
          // playlist id, manager prefix and title, is wrapped in a PendingIntent and handed to the
          // cache service as the autoplay intent, together with a load intent for
          // EXPANDED_PLAYLIST_FILENAME.
          if (audioItem != null && audioItem.canCache() && !audioItem.source.isStream()) {
            final Playlist currentPlaylist = playlist;
            final String title = audioItem.title;

            // Each PendingIntent gets its own request code from UniqueIds.next(). The platform
            // matches pending intents by request code plus intent, so the play and load intents
            // are not merged.
            int requestCode = UniqueIds.next();
            intent = new Intent("com.bradavik.bbts.audio.action.PLAY",
                                        null, this, AudioService.class);

            intent.putExtra("com.bradavik.bbts.extra.TRACK_INDEX", requestedPosition);
            intent.putExtra("com.bradavik.bbts.extra.PLAYER_TYPE", 0);

            if (currentPlaylist != null) {
              intent.putExtra("com.bradavik.bbts.extra.PLAYLIST_ID",
                                    currentPlaylist.playlistId);
            }

            intent.putExtra("com.bradavik.bbts.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1602431450_dde6723f19_PlaylistManager.getActionPrefix());

            if (title != null && !title.isEmpty()) {
              intent.putExtra("com.bradavik.bbts.extra.TITLE", title);
            }

            final Intent loadIntent = Audioplayer_1602431450_dde6723f19_PlaylistManager
                              .createLoadIntent(this, EXPANDED_PLAYLIST_FILENAME);

            intent.putExtra("com.bradavik.bbts.extra.PLAYLIST_LOAD_INTENT",
                                      PendingIntent.getService(this,
                                                                UniqueIds.next(),
                                                                loadIntent, 0));

            PendingIntent playPendingIntent = PendingIntent.getService
                                                       (this, requestCode, intent, 0);

            if (playPendingIntent != null) {
              // With the cache service bound the download is queued directly; without it the same
              // request goes out as a DOWNLOAD intent carrying FROM_URI, AUTOPLAY and
              // AUTOPLAY_INTENT.
              if (audioCacheService != null) {
                audioCacheService.enqueueDownload(audioItem.url,
                                                      false,
                                                      true,
                                                      playPendingIntent);
              } else {
                intent = new Intent
                                      ("com.bradavik.bbts.AudioCache.action.DOWNLOAD",
                                      null, getApplicationContext(),
                                      AudioCacheService.class);

                intent.putExtra("com.bradavik.bbts.extra.FROM_URI",
                                      audioItem.url);
                intent.putExtra("com.bradavik.bbts.extra.AUTOPLAY",
                                      true);
                intent.putExtra("com.bradavik.bbts.extra.AUTOPLAY_INTENT",
                                      playPendingIntent);

                startService(intent);
              }

              buildEventName();
              getActivityTitleForAnalytics();

            } else {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
            }
          }
        }

        break;

      case GROUP_DOWNLOAD:
        if (playlist != null) {
          final AudioItem audioItem = playlist.itemAt(requestedPosition);

          if (audioItem != null && audioItem.canCache() && !audioItem.source.isStream()) {
            // Plain download, with the same fallback to a DOWNLOAD intent but with AUTOPLAY false
            // and no intent to fire.
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.url);
            } else {
              intent = new Intent("com.bradavik.bbts.AudioCache.action.DOWNLOAD",
                                          null, getApplicationContext(),
                                          AudioCacheService.class);

              intent.putExtra("com.bradavik.bbts.extra.FROM_URI",
                                    audioItem.url);
              intent.putExtra("com.bradavik.bbts.extra.AUTOPLAY",
                                    false);

              startService(intent);
            }
          }
        }

        break;

      case GROUP_RESUME:
        // Resume needs a bound cache service; unlike the download entries there is no intent
        // fallback and no cacheable check.
        if (playlist != null && audioCacheService != null) {
          final AudioItem audioItem = playlist.itemAt(requestedPosition);

          if (audioItem != null) {
            audioCacheService.download(audioItem.url);
          }
        }

        break;

      // Both play entries behave like a row tap.
      case GROUP_PLAY_STREAM:
        playTrack(requestedPosition);

        buildEventName();
        getActivityTitleForAnalytics();

        break;

      case GROUP_PLAY_CACHED:
        playTrack(requestedPosition);

        buildEventName();
        getActivityTitleForAnalytics();

        break;

      case GROUP_PAUSE_SESSION:
        // Pause and stop act only when the row is the current track of the playlist the service
        // holds; then the service is reset and sent its own pause or stop action.
        if (audioService != null && playlist != null) {
          if (playlist.matches(audioService.getPlaylist())
          &&  playlist.isCurrentIndex(requestedPosition)) {

            audioService.trackIndex = 0;
            audioService.reset(false);

            intent = new Intent
                        (audioService.getPauseIntentAction(),
                        null, this, audioService.getClass());

            startService(intent);
          }
        }

        break;

      case GROUP_STOP_SESSION:
        if (audioService != null && playlist != null) {
          if (playlist.matches(audioService.getPlaylist())
          &&  playlist.isCurrentIndex(requestedPosition)) {

            audioService.trackIndex = 0;
            audioService.reset(false);

            intent = new Intent
                        (audioService.getStopIntentAction(),
                        null, this, audioService.getClass());

            startService(intent);
          }
        }

        break;

      case GROUP_DELETE_SESSION:
        if (audioService != null && playlist != null) {
          boolean listChanged = false;

          // For the current track the service is reset and rewound to 0 before its cache size is
          // zeroed; any other row only has its size zeroed, and only with a bound cache service.
          // Rows are redrawn when something changed.
          if (playlist.matches(audioService.getPlaylist())
          &&  playlist.isCurrentIndex(requestedPosition)) {

            audioService.trackIndex = 0;
            audioService.reset(false);
            audioService.seekTo(0);

            if (audioCacheService != null) {
              audioCacheService.setSize(playlist.urlAt(requestedPosition), 0);
            }

            listChanged = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setSize(playlist.urlAt(requestedPosition), 0);
              listChanged = true;
            }
          }

          if (listChanged) {

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }

        break;

      case GROUP_DELETE_CACHED:
        if (playlist != null) {
          final AudioItem audioItem = playlist.itemAt(requestedPosition);

          if (audioItem != null) {
            if (audioCacheService != null) {
              // Deletion uses the bound cache service when present, otherwise a DELETE intent with
              // FROM_URI.
              audioCacheService.deleteCached(audioItem.url);
            } else {
              intent = new Intent("com.bradavik.bbts.AudioCache.action.DELETE",
                                          null, getApplicationContext(),
                                          AudioCacheService.class);

              intent.putExtra("com.bradavik.bbts.extra.FROM_URI",
                                    audioItem.url);

              startService(intent);
            }
          }
        }

        break;

      case GROUP_TRACKINFO:
        if (playlist != null) {
          final AudioItem audioItem = playlist.itemAt(requestedPosition);

          if (audioItem != null) {
            // Setting pendingItem before showDialog matters: onPrepareDialog reads it to start the
            // fetch.
            pendingItem = audioItem;

            showDialog(DIALOG_GET_TRACK_INFO);
          }
        }

        break;

      default:
        handled = false;
        break;
    }

    return handled ? true : super.onContextItemSelected(item);
  }

  /**
   * Runs a ringtone style action once WRITE_EXTERNAL_STORAGE is granted. Already granted: acts at
   * once on row arg and clears the pending fields. Not granted: shows a rationale dialog when the
   * platform asks for one, else requests directly; the result arrives in
   * onRequestPermissionsResult, which reads permissionRequestArg because the callback carries only
   * the request code.
   */
  private void requestStoragePermission(int requestCode, int arg) {
    permissionRequestCode = requestCode;
    permissionRequestArg = arg;

    if (ContextCompat.checkSelfPermission(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {

           @Override
           public final void onClick(DialogInterface dialog, int id) {
             // The same listener serves both buttons and tells them apart by id; negative and any
             // other id clear the pending request, as does cancelling the dialog.
             switch (id) {
               case DialogInterface.BUTTON_NEGATIVE:
                 permissionRequestCode = -1;
                 permissionRequestArg = -1;

                 break;

               case DialogInterface.BUTTON_POSITIVE:
                 ActivityCompat.requestPermissions(Audioplayer_1602431450_dde6723f19.this,
                                                    new String[]
                                          {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    permissionRequestCode);
                 break;

               default:
                 permissionRequestCode = -1;
                 permissionRequestArg = -1;

                 break;
             }
           }
       }, new DialogInterface.OnCancelListener() {

           @Override
           public final void onCancel(DialogInterface dialog) {
             permissionRequestCode = -1;
             permissionRequestArg = -1;
           }
      });
      } else {
        ActivityCompat.requestPermissions(this,
                                    new String[]
                  {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // We already have permission.
      switch (requestCode) {
        case REQUEST_RINGTONE:
          setRingtone(arg, RingtoneManager.TYPE_RINGTONE);
          break;

        case REQUEST_NOTIFICATION_SOUND:
          setRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case REQUEST_ALARM:
          setRingtone(arg, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      permissionRequestCode = -1;
      permissionRequestArg = -1;
    }
  }

  /**
   * Both buttons share clickListener; cancelListener runs when the dialog is dismissed without a
   * button.
   */
  private void showConfirmDialog(final String message,
                                 final DialogInterface.OnClickListener clickListener,
                                 final DialogInterface.OnCancelListener cancelListener) {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setMessage(message)
           .setPositiveButton(android.R.string.ok, clickListener)
           .setNegativeButton(android.R.string.cancel, clickListener)
           .setOnCancelListener(cancelListener)
           .create().show();
  }

  /**
   * permissionRequestArg holds the row chosen before the request; an empty result array, as when
   * the request is cancelled, does nothing. Both pending fields are cleared for every request
   * code, including codes passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case REQUEST_RINGTONE:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setRingtone(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
        }

        break;

      case REQUEST_NOTIFICATION_SOUND:
        if (grantResults.length > 0
          &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setRingtone(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
        }

        break;

      case REQUEST_ALARM:
        if (grantResults.length > 0
          &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setRingtone(permissionRequestArg, RingtoneManager.TYPE_ALARM);
        }

        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    permissionRequestCode = -1;
    permissionRequestArg = -1;
  }

  /**
   * Opens the system write settings screen for this app after a confirm dialog; the answer returns
   * through onActivityResult with REQUEST_WRITE_SETTINGS, where the stored code and row continue
   * to the storage permission.
   */
  private void requestWriteSettingsPermission(int requestCode, int arg) {
    permissionRequestCode = requestCode;
    permissionRequestArg = arg;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener() {

         @Override
         public final void onClick(DialogInterface dialog, int id) {
           switch (id) {
             case DialogInterface.BUTTON_NEGATIVE:
               permissionRequestCode = -1;
               permissionRequestArg = -1;

               break;

             case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               // The package URI selects this app's entry on the settings screen.
               Uri uri = Uri.parse("package:com.bradavik.bbts");
               intent.setData(uri);
               startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
               break;

             default:
               permissionRequestCode = -1;
               permissionRequestArg = -1;

               break;
           }
         }
    }, new DialogInterface.OnCancelListener() {

         @Override
         public final void onCancel(DialogInterface dialog) {
           permissionRequestCode = -1;
           permissionRequestArg = -1;
         }
    });

  }

  private boolean canWriteSettings() {
    // Before API 23 writing system settings needs no runtime grant, so the check always passes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    else {
      return true;
    }
  }

  /**
   * Receives a fetch result. The task and pending item are cleared at once so a new request can
   * start, and the dialog work is posted to handler so it runs on the thread that created the
   * activity. Artist, album and year are blanked, the description comes from the item, and the
   * info dialog is shown.
   */
  void loadTrackInfo(final AudioItem item, final StreamStats stats) {
    metadataTask = null;
    pendingItem = null;

    final Handler handler = this.handler;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GET_TRACK_INFO);

          // stats is compared by reference with what StreamStats.empty() returns; null or that
          // value keeps only the item's title and an empty status text.
          if (stats != null && stats != StreamStats.empty()) {
            // Non-empty stats put their description under the title after a blank line and fill
            // the status text with five lines: online or offline (online 0 means offline), current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            String lineSeparator
            = System.getProperty("line.separator");

            // Update track info
            if (stats.getDescription().length() > 0) {
              trackInfoTitle = item.title + lineSeparator
                        + lineSeparator + stats.getDescription();
            } else {
              trackInfoTitle = item.title;
            }

            // Update stream status
            trackInfoShoutcast = getString((stats.online != 0)
                      ? R.string.metadata_status_online
                      : R.string.metadata_status_offline)

                      + lineSeparator + getString(
                          R.string.metadata_current_listeners,
                                    stats.currentListeners, stats.uniqueListeners)

                      + lineSeparator + getString(
                        R.string.metadata_peak_listeners,
                                  stats.peakListeners)

                      + lineSeparator + getString(
                        R.string.metadata_max_listeners,
                                  stats.maxListeners)

                      + lineSeparator + getString(
                        R.string.metadata_bitrate,
                                  stats.bitrate) ;
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;

          showDialog(DIALOG_TRACK_INFO);
          canLookUpStream(item.url);
        }
      });
    }
  }

  /**
   * True only for a non-null URI that differs from lastFailedStreamUrl. A live stream whose URI
   * matches it skips the network fetch.
   */
  private boolean canLookUpStream(String uri) {
    return (uri != null && !uri.equals(lastFailedStreamUrl));
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      // The progress dialog's cancel stops the fetch, clears pendingItem and removes the dialog,
      // so the next showDialog builds it anew and onPrepareDialog starts a new fetch.
      case DIALOG_GET_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;

              pendingItem = null;

              removeDialog(DIALOG_GET_TRACK_INFO);
            }
          }
        });

        break;

      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                   new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int id) {
                       // OK and cancel both clear showingTrackInfo, so the dialog is no longer
                       // saved as open and a later recreation loads the playlist with the normal
                       // age limit.
                       showingTrackInfo = false;
                     }
                   })
                   .setOnCancelListener(
                       new DialogInterface.OnCancelListener() {
                         @Override
                         public final void onCancel(DialogInterface dialog) {
                           showingTrackInfo = false;
                         }
                       })
                       .create();

        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) { // show track info

      // Filling is skipped unless the dialog is meant to be open and its view exists.
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }

      String content;

      TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

      if (textView != null) {
        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
          content = trackInfoTitle;
        } else {
          content = getString(R.string.track_has_no_title);
        }

        if (content != null) {
          textView.setText(content);
        }
      }

      // Each optional section is three views (heading, _line view, text); all three show, with the
      // text set, when its field is non-empty, and all three are GONE otherwise. The same pattern
      // repeats for album, year, stream status and description.
      View views[] = new View[3];

      views[0] = trackInfoView.findViewById(R.id.artist_heading);
      views[1] = trackInfoView.findViewById(R.id.artist_line);
      views[2] = trackInfoView.findViewById(R.id.artist_text);

      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        content = trackInfoArtist;

        if (views[0] != null) {
          views[0].setVisibility(View.VISIBLE);
        }

        if (views[1] != null) {
          views[1].setVisibility(View.VISIBLE);
        }

        if (views[2] != null) {
          ((TextView)views[2]).setText(content);
          views[2].setVisibility(View.VISIBLE);
        }
      } else {
        if (views[0] != null) {
          views[0].setVisibility(View.GONE);
        }

        if (views[1] != null) {
          views[1].setVisibility(View.GONE);
        }

        if (views[2] != null) {
          views[2].setVisibility(View.GONE);
        }
      }

      views[0] = trackInfoView.findViewById(R.id.album_heading);
      views[1] = trackInfoView.findViewById(R.id.album_line);
      views[2] = trackInfoView.findViewById(R.id.album_text);

      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        content = trackInfoAlbum;

        if (views[0] != null) {
          views[0].setVisibility(View.VISIBLE);
        }

        if (views[1] != null) {
          views[1].setVisibility(View.VISIBLE);
        }

        if (views[2] != null) {
          ((TextView)views[2]).setText(content);
          views[2].setVisibility(View.VISIBLE);
        }
      } else {
        if (views[0] != null) {
          views[0].setVisibility(View.GONE);
        }

        if (views[1] != null) {
          views[1].setVisibility(View.GONE);
        }

        if (views[2] != null) {
          views[2].setVisibility(View.GONE);
        }
      }

      views[0] = trackInfoView.findViewById(R.id.year_heading);
      views[1] = trackInfoView.findViewById(R.id.year_line);
      views[2] = trackInfoView.findViewById(R.id.year_text);

      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        content = trackInfoYear;

        if (views[0] != null) {
          views[0].setVisibility(View.VISIBLE);
        }

        if (views[1] != null) {
          views[1].setVisibility(View.VISIBLE);
        }

        if (views[2] != null) {
          ((TextView)views[2]).setText(content);
          views[2].setVisibility(View.VISIBLE);
        }
      } else {
        if (views[0] != null) {
          views[0].setVisibility(View.GONE);
        }

        if (views[1] != null) {
          views[1].setVisibility(View.GONE);
        }

        if (views[2] != null) {
          views[2].setVisibility(View.GONE);
        }
      }

      views[0] = trackInfoView.findViewById(R.id.shoutcast_heading);
      views[1] = trackInfoView.findViewById(R.id.shoutcast_line);
      views[2] = trackInfoView.findViewById(R.id.shoutcast_text);

      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        content = trackInfoShoutcast;

        if (views[0] != null) {
          views[0].setVisibility(View.VISIBLE);
        }

        if (views[1] != null) {
          views[1].setVisibility(View.VISIBLE);
        }

        if (views[2] != null) {
          ((TextView)views[2]).setText(content);
          views[2].setVisibility(View.VISIBLE);
        }
      } else {
        if (views[0] != null) {
          views[0].setVisibility(View.GONE);
        }

        if (views[1] != null) {
          views[1].setVisibility(View.GONE);
        }

        if (views[2] != null) {
          views[2].setVisibility(View.GONE);
        }
      }

      views[0] = trackInfoView.findViewById(R.id.description_heading);
      views[1] = trackInfoView.findViewById(R.id.description_line);
      views[2] = trackInfoView.findViewById(R.id.description_text);

      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        content = trackInfoDescription;

        if (views[0] != null) {
          views[0].setVisibility(View.VISIBLE);
        }

        if (views[1] != null) {
          views[1].setVisibility(View.VISIBLE);
        }

        if (views[2] != null) {
          ((TextView)views[2]).setText(content);
          views[2].setVisibility(View.VISIBLE);

          ScrollView scrollView
          = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

          if (scrollView != null) {
            // Restore the scroll position once the view is laid out
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (views[0] != null) {
          views[0].setVisibility(View.GONE);
        }

        if (views[1] != null) {
          views[1].setVisibility(View.GONE);
        }

        if (views[2] != null) {
          views[2].setVisibility(View.GONE);
        }
      }
    } else if (id == DIALOG_GET_TRACK_INFO) { // get track info
      // Chooses the fetch for pendingItem: StreamInfoTask for a stream URL, AssetInfoTask for a
      // packaged asset, RemoteInfoTask for any other file. Each reports through fetchObserver to
      // loadTrackInfo.
      if (pendingItem != null) {
        final AudioItem audioItem = pendingItem;

        // Live streams are fetched only when canLookUpStream allows it. Otherwise empty stats
        // show the title and description at once.
        if (audioItem.source.isStream()) {
          if (canLookUpStream(audioItem.url)) {

            pendingItem = audioItem;  // make available while getting track info
            InfoTask.InfoTaskCallback fetchObserver = new InfoTask.InfoTaskCallback() {
              @Override
              public void onInfoLoaded(StreamStats stats) {
                loadTrackInfo(audioItem, stats);
              }
            };

            StreamInfoTask streamTask = new StreamInfoTask(fetchObserver);
            metadataTask = streamTask;
            streamTask.execute(new String[] { audioItem.url });

          }

          else {
            // A stream whose URI canLookUpStream refuses gets empty stats, so only the title and
            // description show.
            loadTrackInfo(audioItem, StreamStats.empty());
          }
        } else { // local or remote audio file
          pendingItem = audioItem;  // make available while getting track info

          InfoTask.InfoTaskCallback fetchObserver = new InfoTask.InfoTaskCallback() {
            @Override
            public void onInfoLoaded(StreamStats stats) {
              loadTrackInfo(audioItem, stats);
            }
          };

          if (audioItem.isAsset()) {
            // After a rotation the playlist that names the asset's folder may still be loading:
            // its PLAYLIST_LOADED or PLAYLIST_EXPANDED prepares this dialog again.
            if (playlist == null) {
              return;
            }

            AssetInfoTask assetTaskForDescription = new AssetInfoTask(fetchObserver);
            metadataTask = assetTaskForDescription;

            try {
              String uri = audioItem.url;
              String folder = playlist.folder;

              if (folder != null
              &&  !"".equals(folder)) {

                // An asset in a playlist folder is opened by its joined path, e.g. folder "tracks"
                // and url "a.mp3" give "tracks/a.mp3"; a null or empty folder leaves the url as it
                // is.
                uri = folder + "/" + uri;
              }

              AssetFileDescriptor afd = getAssets().openFd(uri);
              assetTaskForDescription.execute(new AssetFileDescriptor[]{afd});

            } catch (IOException ioe) {
              // A missing asset clears the fetch state and posts a failure notice built with this
              // activity to the handler.
              ioe.printStackTrace();

              metadataTask = null;
              pendingItem = null;

              if (handler != null) {
                handler.post(new Audioplayer_1602431450_dde6723f19_ShowInfoFailed(this));
              }
            }
          } else {
            RemoteInfoTask infoTask = new RemoteInfoTask(fetchObserver);
            metadataTask = infoTask;
            infoTask.execute(new String[] { audioItem.url });
          }
        } 
      } else {
        // No pending item, as after a recreation where nothing was fetching: the progress dialog
        // is removed on a later pass of the handler's queue, unless a fetch was set up in the
        // meantime.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              if (pendingItem == null) {
                removeDialog(DIALOG_GET_TRACK_INFO);
              }
            }
          });
        }
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Back from the write settings screen: with the grant, a pending request continues to the
    // storage permission using the stored code and row; without it, the request is dropped.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && permissionRequestArg != -1) {
          requestStoragePermission(permissionRequestCode, permissionRequestArg);
        }
      } else {
        permissionRequestCode = -1;
        permissionRequestArg = -1;
      }

    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Without a TelephonyManager the device is treated as having a phone.
   */
  private boolean hasPhone() {
    final TelephonyManager manager
    = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Hands row index to SetRingtoneService as the given ringtone type, along with the playlist
   * folder. It refuses with a toast when external storage is not mounted, there is no playlist or
   * item, the item is a live stream, or a ringtone is asked for on a device without phone
   * hardware. Results come back as RINGTONE_SET or ERROR to SetRingtoneReceiver.
   */
  private void setRingtone(int index, int type) {
    AudioItem audioItem;

    if (isStorageMounted()) {
      if (playlist != null) {
        audioItem = null;

        if (playlist.isValidIndex(index)) {
          audioItem = playlist.itemAt(index);
        }

        if (audioItem != null) {
          if (audioItem.source.isStream()) {
            Toast.makeText(this, getString(
              R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                                  Toast.LENGTH_LONG).show();

            return;
          } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                                        Toast.LENGTH_LONG).show();
            return;
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.bradavik.bbts.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.bradavik.bbts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.bradavik.bbts.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                                  Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else { // No external storage
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                                  getRingtoneTypeLabel(type)),
                                                  Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Callers pass only the three RingtoneManager types above; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeLabel(int type) {
    String typeString;

    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        typeString = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        typeString = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        typeString = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return typeString;
  }

  private static boolean isStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Builds share text wrapped in listening_to. With a title: the title, then whichever of artist,
   * album and year are present in parentheses joined by commas, then the URL. E.g. title "Song",
   * artist "A", album "B" and url "u" give "Song (A, B) u". Without a title only the URL is used,
   * and without either an empty string.
   */
  private String describeItem(AudioItem audioItem) {
    String s = "";

    if (audioItem != null) {
      s = audioItem.title;

      if (s == null || s.length() <= 0) {
        s = audioItem.url;

        if (s == null || s.length() <= 0) {
          s = "";
        } else {
          s = audioItem.url;
        }
      } else {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasArtist || hasAlbum || hasYear) {
          s += " (";

          if (hasArtist) {
            s += artist;

            if (hasAlbum) {
              s += (", " + album);
            }

            if (hasYear) {
              s += (", " + year);
            }

          } else if (hasAlbum) {
            s += album;

            if (hasYear) {
              s += (", " + year);
            }

          } else if (hasYear) {
            s += year;
          }

          s += ")";
        }

        if (audioItem.hasUrl()) {
          if (s.length() > 0) {
            s += " ";
          }

          s += audioItem.url;
        }
      }
    } else {
      s = "";
    }

    return getString(R.string.listening_to, s);
  }

  @Override
  public void onClick(View v) {
    final int id;

    if (v == null) {
      return;
    }

    id = v.getId();

    // Play hands the shown playlist to the service and starts it at the playlist's current index,
    // or 0 without a playlist.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;

        final Intent intent = new Intent(audioService
                                                  .getIntentAction(),
                                                  null, this,
                                                  audioService.getClass());
        intent.putExtra("com.bradavik.bbts.extra.TRACK_INDEX",
                                      playlist != null
                                              ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.bradavik.bbts.extra.PLAYER_TYPE",
                                      0);
        startService(intent);

        buildEventName();
        getActivityTitleForAnalytics();
      }

    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseIntentAction(), null,
                                                  this,
                                                  audioService.getClass()));
      }

    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopIntentAction(), null,
                                                  this,
                                                  audioService.getClass()));
      }

    } else if (id == R.id.prev) {
      // When the service plays this playlist, previous and next go to the service; otherwise only
      // the local selection moves and rows are redrawn, with no effect on playback.
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(audioService.getPrevIntentAction(), null,
                                                  this,
                                                  audioService.getClass()));
      } else if (playlist != null) {
        playlist.previous();  // No effect on service

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();

      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(audioService.getNextIntentAction(), null,
                                                  this,
                                                  audioService.getClass()));
      } else if (playlist != null) {
        playlist.advance(Playlist.PlaylistTrigger.MANUAL);

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();

      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // The shuffle button toggles between SEQUENTIAL and SHUFFLE; choosing SHUFFLE also
      // reshuffles.
      final Playlist.ShuffleMode shuffleMode = getShuffleMode();

      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        saveShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                  getString(R.string.audio_shuffle_is_on));
      } else {
        saveShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                  getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
      // with its own toast.
      final Playlist.RepeatMode repeatMode = getRepeatMode();

      switch (repeatMode) {
        case OFF:
          saveRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          saveRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          saveRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  /**
   * Expands the refresh item's action view while the manager works; without the menu item yet it
   * only sets startProgressWhenReady for onCreateOptionsMenu.
   */
  private void updateRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      // wait for menu to be created and try again
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    startProgressWhenReady = false;
  }

  /**
   * Syncs the bar with the service. The seek bar is looked up on every call since onStop drops it.
   * When the service plays this playlist the bar is enabled, sized to getDuration, positioned and
   * timed (a -1 position or duration shows 0:00), and its listener replaced; otherwise the whole
   * bar resets to no_track and 0:00 and blinking stops.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The service's title overwrites the current one only when no title view is cached or
          // statusText is null or the placeholder, so a title set earlier, such as an error
          // message, is kept.
          if (trackTitleView == null || statusText == null
          ||  statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getTrackTitle());
          }

          int position = audioService.getPosition();

          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int duration = audioService.getDuration();

          if (duration != -1) {
            setTotalTime(TimeFormat.format(duration));
          } else {
            setTotalTime("0:00");
          }

          if (audioService.isPlaying()) {
            // Starts the progress updater, which reposts itself every PROGRESS_UPDATE_MS only while
            // the service plays.
            seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_MS);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) { }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) { }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress,
                                        boolean fromUser) {
            // Only user drags seek; progress set by code is ignored here. A drag moves playback
            // only when the service plays this playlist, but the time label follows the drag
            // either way.
            if (!fromUser) {
              return;
            }

            if (audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }

              setCurrentTime(TimeFormat.format(progress));
            }
          }
        });

        setPlayButtonsVisible(audioService.isPlaying());

      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayButtonsVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Asks the manager to load EXPANDED_PLAYLIST_FILENAME with maxAge as the age limit; the result
   * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylistFromFile(long maxAge) {
    Intent intent = new Intent("com.bradavik.bbts.Audioplayer_1602431450_dde6723f19.PlaylistManager.action.LOAD",
                                null, this, Audioplayer_1602431450_dde6723f19_PlaylistManager.class);

    intent.putExtra("com.bradavik.bbts.PlaylistManager.extra.FILENAME",
                                 EXPANDED_PLAYLIST_FILENAME);
    intent.putExtra("com.bradavik.bbts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * The SAVE intent names only the file; the playlist itself reaches the manager through
   * setCurrentPlaylist, which runs before startService.
   */
  private void savePlaylistToFile() {
    Intent intent = new Intent("com.bradavik.bbts.Audioplayer_1602431450_dde6723f19.PlaylistManager.action.SAVE",
                                      null, this, Audioplayer_1602431450_dde6723f19_PlaylistManager.class);

    intent.putExtra("com.bradavik.bbts.PlaylistManager.extra.FILENAME",
                      EXPANDED_PLAYLIST_FILENAME);

    Audioplayer_1602431450_dde6723f19_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Exactly one of play and pause shows. Pause shows only when servicePlaying is true and the
   * service is playing this playlist.
   */
  private void setPlayButtonsVisible(boolean servicePlaying) {
    boolean isPlaying = servicePlaying && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);

      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL and any other mode
   * restore the shuffle drawable in secondaryColor.
   */
  private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleButton.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

          break;
      }
    }
  }

  /**
   * ONE_TRACK shows the repeat-one drawable; ALL_TRACKS shows the plain repeat drawable like OFF
   * but in primaryColor, which is how the two are told apart.
   */
  private void updateRepeatIcon(final Playlist.RepeatMode mode) {
    ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatImage != null) {
      switch(mode) {
        case OFF:
          repeatImage.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatImage.setImageDrawable(getResources()
                      .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatImage.setImageDrawable(getResources()
                                  .getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImage.setColorFilter(ScreenUtils.attrColor(this, R.attr.colorPrimary));
          repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatImage.setImageDrawable(getResources()
                      .getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * One Toast is reused, so a quick series of mode changes replaces the text instead of queueing
   * several messages.
   */
  private Toast toast = null;

  private void showToast(String text) {
    if (text == null || text.length() <= 0) {
      return;
    }

    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

    if (toast != null) {
      toast.setText(text);
      toast.show();
    }
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * statusText is recorded even when the view cannot be found, so saving and title comparisons
   * still see it.
   */
  private void setTrackTitle(String text) {
    statusText = text;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  // Stops the blinking of the current time and leaves it visible.
  private void stopBlinking() {
    if (blinkHelper == null) {
      return;
    }

    // Nothing happens while currentTimeView has not been looked up yet.
    if (currentTimeView != null) {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * BlinkTimer runs this runnable repeatedly between start and stop; each run flips the current
   * time between visible and invisible while the view exists.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkState) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        blinkState = !blinkState;
      }
    }
  });

  /**
   * Reposts itself every PROGRESS_UPDATE_MS while the service plays. It stops once playback stops
   * or the service is gone.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      int position;

      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        position = audioService.getPosition();

        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_MS);
        }

      }
    }
  };

  /**
   * The activity reference must be set before execute, since doInBackground reads the playlist and
   * services through it.
   */
  private void startCacheSync() {
    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  /**
   * On connect the cache service is switched to audio_cache.dat, this player's own cache file is
   * merged in, and rows are synced. cacheBound lets a later PLAYLIST_LOADED start another sync.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.changeCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge(AUDIOPLAYER_CACHE_FILENAME);
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      nowPlayingRef = null;
    }
  };

  /**
   * On connect the bar is refreshed, a paused session starts blinking, and playlists are
   * reconciled: if the service holds a non-empty list matching the shown one, the activity adopts
   * the service's object so both share one index and state; if the service holds none or an empty
   * one, it is given the shown list. Pending auto play then runs and the icons are updated.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();

      if (audioService != null && isPlayingCurrentPlaylist()
      &&  audioService.getState() == AudioService.State.Paused) {
        if (blinkHelper != null) {
          blinkHelper.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.matches(servicePlaylist)) {
            // Switch to current service playlist

            playlist = servicePlaylist;

            audioService.trackIndex = 0;
            audioService.reset(false);

            PlaylistAdapter recyclerAdapter
            = (PlaylistAdapter)recyclerView.getAdapter();

            if (recyclerAdapter != null) {
              recyclerAdapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          audioService.reset(false);
        }

        if (autoPlayIndex >= 0) {
          playTrack(autoPlayIndex);

          autoPlayIndex = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          // Autoplay the first track
          playTrack(0);

          autoPlayPending = false;
        }
      }

      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.bradavik.bbts.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.bradavik.bbts.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Reconciles cache records with files and playback for every row in the background and returns
   * whether any record changed; onPostExecute then redraws rows unless the task was cancelled.
   * Each row checks for cancellation first, so the cancel in onStop ends the walk early.
   */
  final class CacheSyncTask extends AsyncTask {
    Audioplayer_1602431450_dde6723f19 activity;

    @Override
    protected final void onCancelled() { }

    @Override
    protected final void onPostExecute(Object result) {
      final boolean refresh = (Boolean)result;

      if (!isCancelled()) {
        if (refresh && activity.recyclerView != null) {
          final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean refresh = false;

      if (activity.playlist != null && activity.audioCacheService != null) {
        // With caching settings disabled, exists below is always false, so kept items lose keep
        // and downloaded items fall back to NONE.
        final boolean verifyFileLocations
              = CacheSettings.isEnabled();

        final boolean autoDownload
              = CacheSettings.isAutoDownload();

        if (activity.audioService != null) {
          final boolean currentPlaylistRunning
                = activity.playlist.matches(activity.audioService.getPlaylist());

          // When the service plays another playlist, currentItem is AudioItem.empty(), so no row
          // counts as the current track.
          final AudioItem currentItem
                  = currentPlaylistRunning
                      ? activity.audioService.getCurrentItem()
                      : AudioItem.empty();

          for (int i = 0, len = activity.playlist.size(); i < len; ++i) {
            if (isCancelled()) break; // this task was superseded

            final AudioItem audioItem = activity.playlist.itemAt(i);

            if (audioItem == null) {
              continue;
            }

            final String uri = audioItem.url;

            final boolean isCurrentTrack
                = currentPlaylistRunning
                    && audioItem.matches(currentItem);

            if (activity.audioCacheService.isCached(uri)) {
              final CacheItem cacheItem = activity
                                                .audioCacheService.getItem(uri);

              // A kept item whose file is gone loses its keep mark and triggers a redraw.
              if (cacheItem.keep) {
                boolean exists = verifyFileLocations
                                  && activity.audioCacheService != null
                                  && cacheItem
                                         .filePath != null
                                  && cacheItem
                                         .filePath.length() > 0
                                  && new File(
                                     activity.audioCacheService
                                             .getFilePath(cacheItem.filePath))
                                                   .exists();

                // Catch deleted cached downloaded files
                if (!exists) {
                  activity.audioCacheService
                          .setKeep(uri, false);

                  refresh = true;
                }
              } else if (cacheItem
                             .state
                             == CacheItem.State.DOWNLOADED) {

                boolean exists = verifyFileLocations
                                   && activity.audioCacheService != null
                                   && cacheItem
                                        .filePath != null
                                   && cacheItem
                                        .filePath.length() > 0
                                   && new File(
                                       activity.audioCacheService
                                               .getFilePath(cacheItem.filePath))
                                           .exists();

                if (exists) {
                  activity.audioCacheService
                                    .setKeep(uri, true);
                } else {
                  activity.audioCacheService
                                    .setState(uri,
                                                CacheItem.State.NONE);
                }

                refresh = true;
              }

              // Queued items are downloaded when auto download is on; an item still marked PLAYING
              // or STREAMING that is not the current track is set to STOPPED.
              final CacheItem.State cacheState = cacheItem
                                                      .state;

              // Start downloading tracks in automatic download queue
              if (autoDownload
              &&  cacheState == CacheItem.State.QUEUED) {
                if (audioItem.canCache()
                &&  !audioItem.source.isStream()) {

                  activity.audioCacheService
                                              .download(audioItem.url);
                }
              } else if ((cacheState == CacheItem.State.PLAYING
                            ||  cacheState == CacheItem.State.STREAMING)
                            &&  (!currentPlaylistRunning
                                ||  !isCurrentTrack)) {

                // Cached item is marked as playing but is not the current track
                activity.audioCacheService
                                              .setState(uri,
                                                CacheItem.State.STOPPED);

                refresh = true;
              }
            }

            // The current track's record follows the service: STREAMING or PLAYING while it plays,
            // PAUSED while paused; any other service state leaves the record as it is.
            if (currentPlaylistRunning && isCurrentTrack) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService
                                                .setState(uri,
                                                  CacheItem.State.STREAMING);
                } else {
                  activity.audioCacheService
                                                .setState(uri,
                                                  CacheItem.State.PLAYING);
                }

                refresh = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService
                                                .setState(uri,
                                                  CacheItem.State.PAUSED);

                refresh = true;
              }
            }
          }
        } else { // Service is stopped
          // Without a service only the file checks run; no record is set to a playback state, and
          // kept items whose files exist are skipped.
          for (int i = 0, len = activity.playlist.size(); i < len; ++i) {
            if (isCancelled()) break; // this task was superseded

            final AudioItem audioItem = activity.playlist.itemAt(i);

            if (audioItem == null) {
              continue;
            }

            final String uri = audioItem.url;

            if (activity.audioCacheService.isCached(uri)) {
              final CacheItem cacheItem = activity.audioCacheService
                                                    .getItem(uri);

              if (cacheItem.keep) {
                boolean exists = verifyFileLocations
                                  && activity.audioCacheService != null
                                  && cacheItem.filePath != null
                                  && cacheItem.filePath.length() > 0
                                  && new File(
                                     activity.audioCacheService
                                             .getFilePath(cacheItem.filePath))
                                                     .exists();

                if (exists) {
                  // Still cached
                  continue;
                }

                activity.audioCacheService
                                      .setKeep(uri, false);

                refresh = true;
              } else if (cacheItem
                            .state
                            == CacheItem.State.DOWNLOADED) {
                boolean exists = verifyFileLocations
                                  && activity.audioCacheService != null
                                  && cacheItem
                                       .filePath != null
                                  && cacheItem
                                       .filePath.length() > 0
                                  && new File(
                                     activity.audioCacheService
                                             .getFilePath(cacheItem.filePath))
                                                     .exists();

                if (exists) {
                  activity.audioCacheService
                                      .setKeep(uri, true);
                } else {
                  activity.audioCacheService
                                      .setState(uri,
                                        CacheItem.State.NONE);
                }

                refresh = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }

      return refresh;
    }
  }

  /**
   * Keys for the instance state bundle, written in onSaveInstanceState and read in onCreate.
   */
  private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String KEY_STATUS_TEXT = "StatusText";
  private static final String KEY_LAST_FAILED_STREAM_URL = "LastBad7Html";
  private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String KEY_START_PROGRESS_WHEN_ACTION_READY
                                                      = "StartProgressWhenActionReady";
  private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";

  /**
   * Extras read from the launching intent in onCreate.
   */
  private static final String INTENT_EXTRA_FROM_NOTIFICATION = "fromNotification";
  private static final String INTENT_EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

  /**
   * Files used by the PlaylistManager and the cache service for this player.
   */
  private static final String EXPANDED_PLAYLIST_FILENAME
                                  = "Audioplayer_1602431450_dde6723f19_playlist.json";

  private static final String AUDIOPLAYER_CACHE_FILENAME
                                  = "Audioplayer_1602431450_dde6723f19_cache.dat";

  /**
   * 1000 × 60 × 60 × 24 = 86,400,000 ms.
   */
  private static final long ONE_DAY_MILLISECS = 1000L * 60L * 60L * 24L;

  /**
   * Contents of the track info dialog, filled by loadTrackInfo or from the bundle and shown by
   * onPrepareDialog; trackInfoView is the dialog's inflated layout.
   */
  View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GET_TRACK_INFO = 3;

  /**
   * Context menu group ids; the group picks the action and the item id carries the row.
   */
  private static final int GROUP_RINGTONE = 1;
  private static final int GROUP_NOTIFICATION = 2;
  private static final int GROUP_ALARM = 3;
  private static final int GROUP_SHARE = 4;
  private static final int GROUP_TRACKINFO = 6;
  private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int GROUP_DOWNLOAD = 12;
  private static final int GROUP_RESUME = 13;
  private static final int GROUP_PLAY_STREAM = 14;
  private static final int GROUP_PLAY_CACHED = 15;
  private static final int GROUP_PAUSE_SESSION = 16;
  private static final int GROUP_STOP_SESSION = 17;
  private static final int GROUP_DELETE_SESSION = 18;
  private static final int GROUP_DELETE_CACHED = 19;

  /**
   * The first three serve as permission request codes and as permissionRequestCode values;
   * REQUEST_WRITE_SETTINGS marks the settings screen result in onActivityResult.
   */
  private static final int REQUEST_RINGTONE = 1;
  private static final int REQUEST_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_ALARM = 3;
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Period of progressUpdater in milliseconds, one second.
   */
  private static final int PROGRESS_UPDATE_MS = 1000;
}
