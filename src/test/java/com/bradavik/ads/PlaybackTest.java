/*
 * Drives AudioService end to end under Robolectric. Each test opens a player screen or sends
 * intents directly, taps rows or presses controls, then pumps queued service starts and the looper
 * through Host until the service's state or the screen's text shows the result. The service is the
 * single instance Host keeps per application, so screens and assertions observe the same object.
 * Every track lasts Host's 3000 ms, which fixes the expected durations, time labels and how
 * endTrack ends a track.
 */
package com.bradavik.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService through the screens that drive it (rows, control buttons, options menu) and its own
 * rules: what follows a track's end, failing sources, and a PLAY that waits for its playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Fetched before every test; each test has a new application, so a new instance, and no
     * playback state carries over.
     */
    private AudioService service;

    @Before
    public void setUp() {
        service = Host.service(AudioService.class);
    }

    @Test
    public void screenAPlaysATappedRowAndItsControlsActOnTheService() {
        // open returns only once the screen has handed its playlist to the service, so the tap
        // acts on a loaded list.
        Activity screen = open(Audioplayer_1602430908_b108b3cd20.class);
        Screens.tap(screen, 0);
        // The tap only sends a start intent that Host delivers later, so the test pumps until the
        // service plays instead of asserting at once.
        Host.runUntil(service::isPlaying);
        assertEquals("Tone A", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // 3000 ms shows as minutes and seconds, 0:03.
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals(AudioService.State.Playing, service.getPlaylist().playerState);
        // The notification's PendingIntent is unwrapped through its shadow to see which screen
        // tapping it reopens, and with what flag.
        Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audioplayer_1602430908_b108b3cd20.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Called as a user drag would call it (fromUser true); 2000 ms then shows as 0:02 once the
        // screen updates.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        Host.runUntil(() -> "0:02".equals(text(screen, R.id.time_current)));
        assertEquals(2000, service.getPosition());
        press(screen, R.id.pause);
        // The screen swaps the pause button for the play button once paused, which is the sign the
        // pause took effect.
        Host.runUntil(() -> screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertTrue(service.isPaused());
        press(screen, R.id.play);
        Host.runUntil(service::isPlaying);
        // The paused track resumes where it was.
        assertTrue(service.getPosition() >= 2000);

        press(screen, R.id.next);
        Host.runUntil(() -> service.isPlaying() && "Tone B".equals(text(screen, R.id.track_title)));
        // next starts Tone B from its beginning, so the position falls well under the 2000 ms
        // reached before.
        assertTrue(service.getPosition() < 1000);
        press(screen, R.id.prev);
        Host.runUntil(() -> service.isPlaying() && "Tone A".equals(text(screen, R.id.track_title)));
        // prev from index 1 lands on index 0, not at the start of the current track.
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // Stop comes only from the options menu; afterwards the title shows the no-track text.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.runUntil(() -> screen.getString(R.string.no_track).equals(text(screen, R.id.track_title)));
        assertTrue(service.isStopped());
        // A stopped service reports position -1 and has left the foreground.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void screenBPlaysARowOfItsExpandedFeed() {
        Activity screen = open(Audioplayer_1602431450_dde6723f19.class);
        // Screen B's rows come from its expanded feed, newest first, so row 1 is the older episode
        // and prev below reaches the newer one.
        Screens.tap(screen, 1);
        Host.runUntil(() -> service.isPlaying() && "Episode 1: Getting started".equals(text(screen, R.id.track_title)));
        assertEquals("https://www.example.com/podcast/episode1.mp3", service.getCurrentItem().url);
        press(screen, R.id.pause);
        Host.runUntil(service::isPaused);
        press(screen, R.id.prev);
        Host.runUntil(() -> service.isPlaying() && "Episode 2: Microphones".equals(text(screen, R.id.track_title)));
    }

    @Test
    public void aRefreshThatAddsAnEpisodeAboveThePlayingOneKeepsItCurrent() throws Exception {
        // Saved before the feed's newest episode came out: the refresh puts it first.
        Screens.savePlaylist(Screens.B_PLAYLIST, "Episode 1: Getting started",
                "https://www.example.com/podcast/episode1.mp3", "", "REMOTE");
        // The saved file gets screen B's class name as its playlistId, so the screen and the
        // service treat it as that screen's list.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(Host.app().getFileStreamPath(Screens.B_PLAYLIST).toPath()), "UTF-8"));
        try (OutputStream out = Host.app().openFileOutput(Screens.B_PLAYLIST, 0)) {
            out.write(saved.put("playlistId", Audioplayer_1602431450_dde6723f19.class.getName()).toString().getBytes("UTF-8"));
        }
        Activity screen = open(Audioplayer_1602431450_dde6723f19.class);
        // Row 0 is the only saved episode at this point.
        Screens.tap(screen, 0);
        Host.runUntil(service::isPlaying);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Host.runUntil(() -> Screens.rowTitles(screen).size() == 3);
        // The refresh puts a new episode at index 0; the service keeps the same track current by
        // moving its index from 0 to 1, not by playing what now sits at 0.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        RecyclerView rows = Screens.rows(screen);
        // The row holder exists only after layout, hence the null check; the selected row must
        // follow the moved index.
        Host.runUntil(() -> rows.findViewHolderForAdapterPosition(1) != null
                && rows.findViewHolderForAdapterPosition(1).itemView.isSelected());

        // next from index 1 reaches index 2, the list's last entry.
        press(screen, R.id.next);
        Host.runUntil(() -> service.isPlaying() && "Live radio".equals(service.getTrackTitle()));
    }

    @Test
    public void aTrackInTheDownloadCachePlaysFromItsFile() throws Exception {
        // The loopback server answers with 1000 zero bytes as audio, enough for the cache to store
        // a file.
        String url = Host.serve(200, "audio/mpeg", new byte[1000]) + "/talk.mp3";
        Screens.savePlaylist(Screens.B_PLAYLIST, "Talk", url, "", "REMOTE");
        Activity screen = open(Audioplayer_1602431450_dde6723f19.class);
        // The cache service must have its map ready before it is asked to download.
        Host.runUntil(() -> AudioCacheService.findMap("audio_cache.dat") != null);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        cache.download(url);
        Host.runUntil(() -> cache.isInCache(url));
        // Its server is down now.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        // The URL now fails in the player, so reaching Playing proves the service used the cached
        // file, which isStreaming false confirms.
        Screens.tap(screen, 0);
        Host.runUntil(service::isPlaying);
        assertFalse(service.isStreaming());
    }

    @Test
    public void nextAndPrevWithNoPlaylistDoNothing() {
        // The intents carry only the action; with no playlist loaded, next and prev must leave the
        // service stopped and not fail.
        Host.app().startService(new Intent(service.getNextIntentAction(), null, Host.app(), AudioService.class));
        Host.app().startService(new Intent(service.getPrevIntentAction(), null, Host.app(), AudioService.class));
        // Delivered directly: nothing should start, so no looper work is needed.
        Host.runStartedServices();
        assertTrue(service.isStopped());
    }

    @Test
    public void modesChosenOnTheScreenDecideWhatFollowsATracksEnd() {
        Activity screen = open(Audioplayer_1602430908_b108b3cd20.class);
        // The repeat button goes from OFF to ONE_TRACK: the ended track plays again.
        press(screen, R.id.indicator_repeat);
        // Row 1 is Tone B.
        Screens.tap(screen, 1);
        Host.runUntil(service::isPlaying);
        // After the 3 s track ends, ONE_TRACK restarts the same track from its beginning.
        endTrack();
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getTrackTitle());
        assertTrue(service.getPosition() < 1000);

        // ALL_TRACKS wraps from the last track to the first.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // Row 3 is the last of this screen's four tracks.
        Screens.tap(screen, 3);
        Host.runUntil(() -> service.isPlaying() && "Live radio".equals(service.getTrackTitle()));
        endTrack();
        assertTrue(service.isPlaying());
        assertEquals("Tone A", service.getTrackTitle());

        // OFF stops at the end of the list.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        Screens.tap(screen, 3);
        Host.runUntil(() -> service.isPlaying() && "Live radio".equals(service.getTrackTitle()));
        endTrack();
        // The service stops but keeps index 3, the last track, as current.
        Host.runUntil(() -> screen.getString(R.string.no_track).equals(text(screen, R.id.track_title)));
        assertTrue(service.isStopped());
        assertEquals(3, service.getPlaylist().getCurrentIndex());

        // Shuffle: each end moves to the next track of the playlist's shuffled order.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // The expected shuffled order is read from the service's own playlist by advancing it
        // manually three times from index 0.
        Playlist playlist = service.getPlaylist();
        int[] order;
        // Reshuffles while the order equals plain 1, 2, 3, since such an order could not show that
        // playback follows the shuffle.
        do {
            // Each try starts from index 0, the row tapped below, so the computed order is the one
            // playback follows from there.
            playlist.setCurrentIndex(0);
            playlist.shuffle();
            order = new int[3];
            for (int i = 0; i < order.length; i++) {
                playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                order[i] = playlist.getCurrentIndex();
            }
        } while (Arrays.equals(order, new int[] {1, 2, 3}));
        Screens.tap(screen, 0);
        Host.runUntil(service::isPlaying);
        // Each end must reach the precomputed index, and the service's current item must be the
        // playlist's own object, not a copy.
        for (int index : order) {
            endTrack();
            assertTrue(service.isPlaying());
            assertEquals(index, playlist.getCurrentIndex());
            assertSame(playlist.itemAt(index), service.getCurrentItem());
        }
    }

    @Test
    public void aSourceThatFailsGivesErrorAndStopped() throws IOException {
        Activity screen = open(Audioplayer_1602430908_b108b3cd20.class);
        // Registering an exception for this URL makes the player throw when it is set as the
        // source, so the track never starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://www.example.com/audio/remote_track.mp3"),
                new IOException("unreachable"));
        Screens.tap(screen, 2);
        // The title line reports the failure with the track's title.
        Host.runUntil(() -> "Unable to play Remote track".equals(text(screen, R.id.track_title)));
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A player that fails once playing (a stream that drops) ends the same way.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Keeps the shadow of each player created from here on, so the one playing the next row
        // can be made to fail.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        Screens.tap(screen, 3);
        Host.runUntil(service::isPlaying);
        // An error callback on the playing player, as a dropped stream would report it.
        player[0].invokeErrorListener(1, -1004);
        Host.runUntil(() -> "Unable to play Live radio".equals(text(screen, R.id.track_title)));
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAPlaylistTheServiceLacksLoadsItThenPlays() throws IOException {
        String filename = "Audioplayer_1602430908_b108b3cd20_playlist.json";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Host.app());
        builder.playlistId = Audioplayer_1602430908_b108b3cd20.class.getName();
        // Screen A's list is built from its resource arrays and saved, so the load has a file to
        // read while no screen has handed the service a list.
        new Playlist.PlaylistLoader(builder.withResources(Host.app(), R.array.Audioplayer_1602430908_b108b3cd20_track_files,
                R.array.Audioplayer_1602430908_b108b3cd20_track_titles,
                R.array.Audioplayer_1602430908_b108b3cd20_track_descriptions,
                R.array.Audioplayer_1602430908_b108b3cd20_track_types).build()).save(Host.app(), filename);
        Intent load = Audioplayer_1602430908_b108b3cd20_PlaylistManager.createLoadIntent(Host.app(), filename);
        // PLAY for index 1 of a playlist the service lacks: it must run the PendingIntent to load
        // the file, then play Tone B.
        Intent play = new Intent(service.getIntentAction(), null, Host.app(), AudioService.class)
                .putExtra("com.bradavik.bbts.extra.TRACK_INDEX", 1)
                .putExtra("com.bradavik.bbts.extra.PLAYLIST_ID", builder.playlistId)
                .putExtra("com.bradavik.bbts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Host.app(), 1, load, 0));
        Host.app().startService(play);
        // runUntil keeps delivering started services, including the load the service triggers,
        // until playback begins.
        Host.runUntil(service::isPlaying);
        assertEquals(builder.playlistId, service.getPlaylist().playlistId);
        assertEquals("Tone B", service.getTrackTitle());
    }

    @Test
    public void playOfAPlaylistItsManagerMustExpandPlaysOnceExpanded() {
        // The service holds screen A's list; screen B's saved file is gone, so its load fails and
        // screen B has the manager expand the feed again.
        open(Audioplayer_1602430908_b108b3cd20.class);
        Activity b = Screens.open(Audioplayer_1602431450_dde6723f19.class).get();
        // Waits for screen B's first save, then deletes it so the manager's load finds no file.
        Host.runUntil(() -> Host.app().getFileStreamPath(Screens.B_PLAYLIST).exists());
        Host.app().deleteFile(Screens.B_PLAYLIST);
        Intent load = Audioplayer_1602431450_dde6723f19_PlaylistManager.createLoadIntent(b, Screens.B_PLAYLIST);
        Host.app().startService(new Intent(service.getIntentAction(), null, Host.app(), AudioService.class)
                .putExtra("com.bradavik.bbts.extra.TRACK_INDEX", 1)
                .putExtra("com.bradavik.bbts.extra.PLAYLIST_ID", Audioplayer_1602431450_dde6723f19.class.getName())
                .putExtra("com.bradavik.bbts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(b, 2, load, 0)));
        // Index 1 of the re-expanded feed is the older episode, as in screen B's other test.
        Host.runUntil(() -> service.isPlaying() && "Episode 1: Getting started".equals(service.getTrackTitle()));
    }

    @Test
    public void aReloadedPlaylistKeepsThePlayingTrackAndState() {
        Activity screen = open(Audioplayer_1602430908_b108b3cd20.class);
        Screens.tap(screen, 1);
        Host.runUntil(service::isPlaying);
        // A new instance of the same playlist whose tracks moved: the playing one is found by URL.
        Playlist reloaded = copyReversed(service.getPlaylist());
        // A stub with the same id and no tracks, passed as an expansion result, must not replace
        // the playing list.
        Playlist stub = new Playlist();
        stub.playlistId = reloaded.playlistId;
        AudioService.playlistExpanded(stub);
        assertNotSame(stub, service.getPlaylist());
        // A full list with the same id replaces it; Tone B, index 1 of four, sits at index 3 - 1 =
        // 2 once reversed.
        AudioService.playlistLoaded(reloaded);
        assertSame(reloaded, service.getPlaylist());
        assertEquals(2, reloaded.getCurrentIndex());
        // The player state moves to the new instance, so screens still show it as playing.
        assertEquals(AudioService.State.Playing, reloaded.playerState);
    }

    /**
     * Copies a playlist in reverse under the same id and name, changing every title so only URLs
     * match the original; descriptions are passed empty.
     */
    private static Playlist copyReversed(Playlist playlist) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.playlistName);
        String[] files = new String[playlist.size()];
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            AudioItem item = playlist.itemAt(files.length - 1 - i);
            files[i] = item.url;
            titles[i] = item.title + " (moved)";
            // The source enum's name is passed back as the type string the expander reads.
            types[i] = item.source.name();
        }
        return expander.withSources(files, titles, new String[0], types).build();
    }

    /**
     * Opens a screen through Screens, then waits until the service holds a playlist, which the
     * screen hands over once loaded or expanded.
     */
    private static Activity open(Class<? extends Activity> type) {
        Activity screen = Screens.open(type).get();
        Host.runUntil(() -> Host.service(AudioService.class).getPlaylist() != null);
        return screen;
    }

    private static void press(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Lets the playing track (3 s long) run to its end, and the service start what follows.
     */
    private static void endTrack() {
        // Advancing the paused looper by the full 3 s lets the shadow player reach its end and
        // fire its completion callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // A condition true at once makes runUntil a single pass: queued start intents are
        // delivered and the looper idled, so the service starts what follows.
        Host.runUntil(() -> true);
    }
}
