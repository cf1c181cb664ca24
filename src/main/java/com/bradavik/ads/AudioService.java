/*
 * Owns a single MediaPlayer at a time and steps it through Stopped, Preparing, Playing and Paused.
 * Commands arrive as start intents: onStartCommand either plays at once or, for a playlist it does
 * not hold, sends that playlist's load intent and waits. playlistLoaded then hands the playlist
 * over from a manager's worker thread, and play runs on the main thread. startTrack builds a fresh
 * player for the current track from an asset, a cached file or the network. Every state change
 * goes through setState, which updates the playlist, broadcasts and switches the foreground
 * notification.
 */
package com.bradavik.ads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: bundled assets, remote files and live
 * streams. The screens bind it for its state and send it PLAY, PAUSE, STOP, PREV and NEXT intents;
 * it answers with local broadcasts and keeps the playlist's current index and player state in
 * step with the player. At a track's end the playlist's repeat and shuffle modes choose the next
 * one. While a track is loaded the service runs in the foreground with a notification.
 */
public class AudioService extends Service {
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.bradavik.bbts.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.bradavik.bbts.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.bradavik.bbts.audio.action.STOP";
    private static final String ACTION_PREV = "com.bradavik.bbts.audio.action.PREV";
    private static final String ACTION_NEXT = "com.bradavik.bbts.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.bradavik.bbts.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.bradavik.bbts.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.bradavik.bbts.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.bradavik.bbts.extra.PLAYLIST_LOAD_INTENT";
    private static final String BROADCAST_STATE_CHANGED = "com.bradavik.bbts.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.bradavik.bbts.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.bradavik.bbts.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.bradavik.bbts.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.bradavik.bbts.broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The live instance, which the managers' worker threads hand loaded playlists to.
     */
    private static volatile AudioService running;

    /**
     * The position in ms at which the next PLAY starts.
     */
    public int trackIndex;
    /**
     * Whether the next PLAY of the same track starts where that track was left.
     */
    private boolean restoreState;
    /**
     * Filled by releasePlayer when a prepared player is freed; used only under restoreState, for
     * the same track.
     */
    private int lastPosition;
    private State state = State.Stopped;
    /** PLAYER_TYPE of the last PLAY, echoed with each state change. */
    private int playerType;
    /** Written on a manager's worker thread by playlistLoaded. */
    private volatile Playlist playlist;
    /** The track the player holds; it stays after a stop so a reloaded playlist finds it. */
    private AudioItem currentItem;
    /** Whether the current track (not an asset) plays from its file in the download cache. */
    private boolean fromCache;
    /**
     * Null when no track is loaded; hasTrack reads this.
     */
    private MediaPlayer player;
    /** A PLAY that waits for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * The track index the waiting PLAY asked for, used once its playlist arrives.
     */
    private int pendingTrackIndex;
    /**
     * Bound to the main looper, so work posted from worker threads runs on the thread that drives
     * the player.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by tracks that start at 0; startTrack wraps it with a seek for other start positions.
     */
    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            mediaPlayer.start();
            setState(State.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // The playlist decides what follows: the same track (ONE_TRACK), the next in play
            // order, the first again (ALL_TRACKS), or nothing at the end under OFF.
            if (playlist != null && playlist.advance(Playlist.PlaylistTrigger.AUTOMATIC)) {
                // The chosen track starts from its beginning.
                startTrack(0);
            } else {
                // stop also ends the service through stopSelf.
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            fail();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener; fail has already released the player.
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist from Android O on, and the notification that setState shows needs this
        // one there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Published last, once handler and broadcastManager exist, since playlistLoaded uses them
        // through take.
        running = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so no playlist is handed to a service that is shutting down.
        running = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * PLAY may name a playlist this service does not hold: its load intent is sent and the track
     * plays once playlistLoaded brings that playlist. START only binds or starts the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // Without PLAYER_TYPE the previous type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1 when absent, and play then falls back to the first track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Example: while holding playlist A, a PLAY naming B with a load intent waits for B; a
            // PLAY naming A, or one without an id or a load intent, plays from the held playlist.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Nothing will arrive, so no playlist is waited for and the PLAY is dropped.
                    pendingPlaylistId = null;
                }
            } else {
                // With no playlist held, play returns and nothing starts.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE while Preparing or Stopped does nothing.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                // PREV and NEXT start the chosen track from its beginning, even when it was
                // paused.
                startTrack(0);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.PlaylistTrigger.MANUAL)) {
                startTrack(0);
            }
        }
        // The system does not recreate the service after killing it; the screens start it again
        // with a new command.
        return START_NOT_STICKY;
    }

    /**
     * Plays the playlist's track at the index (the first when the index is not valid). The track
     * that is paused resumes instead.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: index -1, or one past the end, sets the current index to 0.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // A paused player for the same track keeps its position, so it is only restarted.
        if (state == State.Paused && item.matches(currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        boolean sameTrack = item.matches(currentItem);
        // Released here, before startTrack, so lastPosition holds where the track was left.
        releasePlayer();
        // Example: the same track left at 42000 ms with restoreState true starts at 42000;
        // otherwise it starts at trackIndex ms. startTrack's own releasePlayer then finds no
        // player and leaves lastPosition alone.
        startTrack(restoreState && sameTrack ? lastPosition : trackIndex);
    }

    /**
     * Loads the playlist's current track into a new player and prepares it; playback starts at
     * startAt ms once prepared. A data source that cannot be set gives ERROR and Stopped.
     */
    private void startTrack(final int startAt) {
        // Frees any earlier player, as when PREV, NEXT or a completion calls here directly.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A start position above 0 seeks before the start, so playback begins there.
        player.setOnPreparedListener(startAt > 0 ? new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.seekTo(startAt);
                preparedListener.onPrepared(mediaPlayer);
            }
        } : preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        // player is already set, so getTrackTitle gives the new track's title rather than an empty
        // text.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra("com.bradavik.bbts.extra.NOW_PLAYING_TEXT", getTrackTitle()));
        try {
            if (currentItem.isAsset()) {
                // Assets are opened under the playlist's folder, with the item's url as the
                // relative name.
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + currentItem.url);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // Closed in finally, so a failing setDataSource does not leave the descriptor
                    // open.
                    descriptor.close();
                }
            } else {
                // A track the download cache keeps plays from its file, as SetRingtoneService reads it.
                AudioCacheMap cacheMap = AudioCacheService.findMap("audio_cache.dat");
                // Only a kept entry whose file exists plays from the cache; otherwise the url is
                // streamed.
                File cached = cacheMap != null && cacheMap.isInCache(currentItem.url)
                        ? new File(cacheMap.getFilePath(currentItem.url)) : null;
                // Set only for tracks that are not assets; isStreaming checks isAsset first.
                fromCache = cached != null && cached.exists();
                player.setDataSource(fromCache ? cached.getPath() : currentItem.url);
            }
            // Preparation runs asynchronously: onPrepared or onError reports back, and Preparing
            // holds until then.
            player.prepareAsync();
            setState(State.Preparing);
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            // How setDataSource reports a source it cannot use.
            fail();
        }
    }

    /**
     * Frees the player, keeping the position it reached for a later restoring PLAY.
     */
    private void releasePlayer() {
        if (player != null) {
            // getCurrentPosition is read only from a prepared player, which Playing and Paused
            // guarantee.
            if (state == State.Playing || state == State.Paused) {
                lastPosition = player.getCurrentPosition();
            }
            player.release();
            player = null;
        }
    }

    private void stop() {
        releasePlayer();
        // Stopped also takes the service out of the foreground, in setState.
        setState(State.Stopped);
        broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra("com.bradavik.bbts.extra.NOW_PLAYING_TEXT", ""));
        // The service ends once no client is still bound to it.
        stopSelf();
    }

    private void fail() {
        // The title is read before stop, which releases the player and makes getTrackTitle empty.
        String message = getString(R.string.unable_to_play, getTrackTitle());
        stop();
        // Sent after the Stopped state, so the screens see the stop first.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra("com.bradavik.bbts.extra.ERROR_MESSAGE", message));
    }

    /**
     * Records the state on the service and its playlist, tells the screens, and keeps the service
     * in the foreground exactly while a track is loaded.
     */
    private void setState(State newState) {
        // Assigned first, because buildNotification reads it to choose the play or pause icon.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
                .putExtra("com.bradavik.bbts.extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (newState == State.Stopped) {
            stopForeground(true);
        } else {
            // Called on every state other than Stopped, so the notification is rebuilt with the
            // current title and icon.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * Shows the now-playing text; a tap reopens the screen that owns the playlist (its id is the
     * screen's class name).
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getTrackTitle())
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null && playlist.playlistId != null) {
            // The playlist id is taken as a class name in this app; fromNotification marks the
            // launch.
            Intent screen = new Intent().setClassName(this, playlist.playlistId).putExtra("fromNotification", true);
            builder.setContentText(playlist.playlistName)
                    .setContentIntent(PendingIntent.getActivity(this, 0, screen, 0));
        }
        return builder.build();
    }

    private static Intent broadcast(String action) {
        // CATEGORY_DEFAULT matches receivers whose filters name that category.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True when the loaded track comes over the network (a remote file that is not cached, or a
     * live stream).
     */
    public boolean isStreaming() {
        return hasTrack() && !currentItem.isAsset() && !fromCache;
    }

    /**
     * True while a track is loaded: preparing, playing or paused.
     */
    public boolean hasTrack() {
        return player != null;
    }

    /**
     * The now-playing text: the track's title, or its address when it has none; "" with no track.
     */
    public String getTrackTitle() {
        if (!hasTrack()) {
            return "";
        }
        // Example: a track titled "" shows its url.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * In ms; -1 until the track is prepared.
     */
    public int getPosition() {
        // Outside Playing and Paused the player is absent or not prepared, so it is not asked.
        return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
    }

    /**
     * In ms; -1 until the track is prepared.
     */
    public int getDuration() {
        return state == State.Playing || state == State.Paused ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (state == State.Playing || state == State.Paused) {
            // Ignored before preparation; listeners get the requested position, not where the
            // player lands.
            player.seekTo(ms);
            broadcastManager.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED)
                    .putExtra("com.bradavik.bbts.extra.SEEK_POSITION", ms));
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist directly, without the matching that take does.
        this.playlist = playlist;
    }

    public void reset(boolean restoreState) {
        // Affects only the next PLAY of the same track, through play.
        this.restoreState = restoreState;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // OFF and SEQUENTIAL are reported when no playlist is held.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getIntentAction() {
        return ACTION_PLAY;
    }

    public String getPauseIntentAction() {
        return ACTION_PAUSE;
    }

    public String getStopIntentAction() {
        return ACTION_STOP;
    }

    public String getPrevIntentAction() {
        return ACTION_PREV;
    }

    public String getNextIntentAction() {
        return ACTION_NEXT;
    }

    /**
     * Called by a manager on its worker thread with a playlist it loaded. The running service
     * takes it when it holds the same playlist (keeping its current track and player state), or
     * when a PLAY waits for it (the track then plays on the main thread).
     */
    public static void playlistLoaded(Playlist loaded) {
        // running is read once inside the lock, so a service cleared in the meantime is not used
        // halfway.
        synchronized (Playlist.LOCK) {
            AudioService service = running;
            if (service != null) {
                service.take(loaded);
            }
        }
    }

    /**
     * Called by a manager with the playlist it expanded; one that holds no tracks is not taken.
     */
    public static void playlistExpanded(Playlist playlist) {
        // Example: a feed that expanded to zero tracks leaves the held playlist in place.
        if (playlist.size() > 0) {
            playlistLoaded(playlist);
        }
    }

    private void take(Playlist loaded) {
        // A waited-for playlist is taken whatever is held; a playlist that is neither waited for
        // nor matches the held one is ignored.
        if (loaded.playlistId != null && loaded.playlistId.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = loaded;
            final int index = pendingTrackIndex;
            // take runs on a manager's worker thread, so playing is posted to the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    play(index);
                }
            });
        } else if (loaded.matches(playlist)) {
            AudioItem current = playlist.getCurrentItem();
            int index = loaded.indexOf(current);
            if (index == -1 && current != null) {
                // When indexOf finds no place for the current track, indexOfUrl is tried with its
                // url.
                index = loaded.indexOfUrl(current.url);
            }
            // When the track is not found at all, the loaded playlist keeps its own current index.
            if (index != -1) {
                loaded.setCurrentIndex(index);
            }
            // The player state is carried over, since the player itself is unchanged.
            loaded.playerState = state;
            playlist = loaded;
        }
    }
}
