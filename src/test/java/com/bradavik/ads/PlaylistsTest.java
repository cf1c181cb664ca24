/*
 * Tests the playlist side of the app: screen A's PlaylistManager service, the expander that turns
 * resource arrays and feeds into playlists, screen B's load, expand, save and refresh, Playlist's
 * navigation rules and AudioItem parceling. A receiver registered before each test records manager
 * A's broadcast names. send clears that record, starts an intent, waits for the first new
 * broadcast and pairs it with the status the manager stored. Manager intents are delivered through
 * Host, so nothing runs until a test pumps with runUntil.
 */
package com.bradavik.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Prefix of manager A's names: actions add "action." and broadcasts add "broadcast." before
     * the bare name.
     */
    private static final String MANAGER_A = "com.bradavik.bbts.Audioplayer_1602430908_b108b3cd20.PlaylistManager.";
    /**
     * The files screen A's and screen B's managers save to and load from.
     */
    private static final String FILE_A = "Audioplayer_1602430908_b108b3cd20_playlist.json";
    private static final String FILE_B = "Audioplayer_1602431450_dde6723f19_playlist.json";
    /**
     * Broadcast names without the prefix, in arrival order; an instance field, so each test starts
     * empty.
     */
    private final List<String> received = new ArrayList<>();

    /**
     * Builds screen A's four-track list from its resource arrays with the playlistId screen A
     * uses, so it matches what that screen would save.
     */
    private Playlist screenAPlaylist() {
        Application app = Host.app();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).withResources(app,
                R.array.Audioplayer_1602430908_b108b3cd20_track_files, R.array.Audioplayer_1602430908_b108b3cd20_track_titles,
                R.array.Audioplayer_1602430908_b108b3cd20_track_descriptions, R.array.Audioplayer_1602430908_b108b3cd20_track_types);
        builder.playlistId = Audioplayer_1602430908_b108b3cd20.class.getName();
        return builder.build();
    }

    @Before
    public void listenToManagerA() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER_A + "broadcast." + name);
        }
        // A filter must contain every category an intent carries, so adding the default one lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered through Host.app(), so it reaches the manager instance Host has just reset
        // for this application.
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix and "broadcast.", leaving names such as PLAYLIST_SAVED.
                received.add(intent.getAction().substring(MANAGER_A.length() + "broadcast.".length()));
            }
        }, filter);
    }

    private static Intent toManagerA(String action) {
        // An explicit intent to manager A carrying FILE_A as the file to act on.
        return new Intent(MANAGER_A + "action." + action, null, Host.app(), Audioplayer_1602430908_b108b3cd20_PlaylistManager.class)
                .putExtra("com.bradavik.bbts.PlaylistManager.extra.FILENAME", FILE_A);
    }

    /**
     * Starts manager A with the intent and returns its first broadcast and the status it stored
     * then, as "BROADCAST/STATUS".
     */
    private String send(Intent intent) {
        received.clear();
        Host.app().startService(intent);
        Host.runUntil(() -> !received.isEmpty());
        // Read once the broadcast has arrived, so it shows the status the manager had stored by
        // then.
        return received.get(0) + "/" + Audioplayer_1602430908_b108b3cd20_PlaylistManager.getStatus(Host.app());
    }

    private String loadA(long maxAge) {
        // maxAge is in milliseconds: a file older than it gives NOT_LOADED/STALE, and 0 skips the
        // check, as the two-day-old file below shows.
        return send(Audioplayer_1602430908_b108b3cd20_PlaylistManager.createLoadIntent(Host.app(), FILE_A)
                .putExtra("com.bradavik.bbts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
    }

    @Test
    public void managerSavesLoadsAndReportsStaleMissingCorruptAndCancelled() throws Exception {
        Application app = Host.app();
        Playlist playlist = screenAPlaylist();
        // A non-default repeat mode and index, so the reload can show both were saved.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        Audioplayer_1602430908_b108b3cd20_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals("PLAYLIST_SAVED/SAVED", send(toManagerA("SAVE")));

        // With no list in memory, the next load can only come from the file.
        Audioplayer_1602430908_b108b3cd20_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED/FRESH", loadA(86400000L));
        Playlist loaded = Audioplayer_1602430908_b108b3cd20_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.sameAs(playlist));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        // Backdated two days, twice the one-day limit of 86400000 ms.
        app.getFileStreamPath(FILE_A).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals("PLAYLIST_NOT_LOADED/STALE", loadA(86400000L));
        assertEquals("PLAYLIST_LOADED/FRESH", loadA(0));

        // Truncated JSON makes the load fail as ERROR_LOADING, not NOT_FOUND.
        try (FileOutputStream out = app.openFileOutput(FILE_A, 0)) {
            out.write("{\"tracks\": [".getBytes("UTF-8"));
        }
        assertEquals("PLAYLIST_NOT_LOADED/ERROR_LOADING", loadA(0));
        app.deleteFile(FILE_A);
        assertEquals("PLAYLIST_NOT_LOADED/NOT_FOUND", loadA(0));

        // CANCEL is delivered in the same drain just ahead of the load, and that load is then
        // expected to end as cancelled with an ERROR broadcast.
        app.startService(toManagerA("CANCEL"));
        assertEquals("ERROR/CANCELLED_LOADING", loadA(0));
    }

    @Test
    public void managerExpandsTheArraysAndSavesAfterExpanding() throws Exception {
        Application app = Host.app();
        Audioplayer_1602430908_b108b3cd20_PlaylistManager.setCurrentPlaylist(null);
        // With no current list and no resource ids, EXPAND reports ERROR_EXPANDING.
        assertEquals("ERROR/ERROR_EXPANDING", send(toManagerA("EXPAND")));

        // A stub holding only an id; the expansion fills it in and keeps the id, as the checks
        // below show.
        Playlist stub = new Playlist();
        stub.playlistId = "podcast";
        Audioplayer_1602430908_b108b3cd20_PlaylistManager.setCurrentPlaylist(stub);
        // Screen B's arrays are sent to manager A, so the expanded result is saved to FILE_A.
        Intent expand = toManagerA("EXPAND")
                .putExtra("com.bradavik.bbts.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1602431450_dde6723f19_track_files)
                .putExtra("com.bradavik.bbts.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1602431450_dde6723f19_track_titles)
                .putExtra("com.bradavik.bbts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1602431450_dde6723f19_track_descriptions)
                .putExtra("com.bradavik.bbts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1602431450_dde6723f19_track_types)
                .putExtra("com.bradavik.bbts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The save follows the expansion separately, so the status at EXPANDED is not fixed; only
        // the prefix is checked, then the test waits for both SAVED signs.
        assertTrue(send(expand).startsWith("PLAYLIST_EXPANDED/"));
        Host.runUntil(() -> received.contains("PLAYLIST_SAVED")
                && Audioplayer_1602430908_b108b3cd20_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
        Playlist expanded = Audioplayer_1602430908_b108b3cd20_PlaylistManager.getCurrentPlaylist();
        assertEquals("podcast", expanded.playlistId);
        // Feed entries come newest first, and the feed's metadata is copied onto each item.
        assertEquals("https://www.example.com/podcast/episode2.mp3", expanded.urlAt(0));
        assertEquals("Sample Studio", expanded.itemAt(0).artist);
        assertEquals("Sample Podcast", expanded.itemAt(0).album);
        assertEquals("2020", expanded.itemAt(0).year);
        assertEquals(AudioItem.Source.STREAM, expanded.itemAt(2).source);
        assertEquals("Weekly talks about audio.|Sample Studio|Music|https://www.example.com/podcast/artwork.png",
                expanded.description + "|" + expanded.author + "|" + expanded.category + "|" + expanded.artworkUrl);
        // The saved file holds all three tracks, so the save used the expanded list.
        assertTrue(new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(FILE_A).toPath()), "UTF-8"))
                .getJSONArray("tracks").length() == 3);
    }

    @Test
    public void expanderReadsAFeedOverHttpAndFailsOrStopsCleanly() throws Exception {
        byte[] feed;
        // The bundled feed is served over HTTP so the expander takes its network path; any path on
        // the server answers with it.
        try (InputStream in = Host.app().getAssets().open("audio/podcast_feed.xml")) {
            feed = in.readAllBytes();
        }
        String[] titles = {"Feed"};
        String[] descriptions = {""};
        String[] types = {"feed"};
        String served = Host.serve(200, "application/rss+xml", feed) + "/feed.xml";
        Playlist playlist = new Playlist.PlaylistExpander("id", "name")
                .withSources(new String[] {served}, titles, descriptions, types).build();
        assertEquals(List.of("Episode 2: Microphones", "Episode 1: Getting started"),
                List.of(playlist.itemAt(0).title, playlist.itemAt(1).title));

        String missing = Host.serve(404, "text/html", new byte[0]) + "/feed.xml";
        // A 404 makes build return null rather than an empty playlist.
        assertNull(new Playlist.PlaylistExpander("id", "name").withSources(new String[] {missing}, titles, descriptions, types).build());

        // Released once the request reaches the server, so cancel comes only while build waits on
        // the response.
        CountDownLatch asked = new CountDownLatch(1);
        String stalled = Host.serve(exchange -> {
            asked.countDown();
            try {
                // Holds the request 30 s, far beyond the 5 s join, so only cancel can end build in
                // time.
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                // the server is dropped with the test
            }
        }) + "/feed.xml";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name")
                .withSources(new String[] {stalled}, titles, descriptions, types);
        // Starts non-null, so a null afterwards proves build returned null rather than never
        // finishing.
        AtomicReference<Playlist> result = new AtomicReference<>(playlist);
        Thread worker = new Thread(() -> result.set(expander.build()));
        worker.start();
        asked.await();
        expander.cancel();
        worker.join(5000);
        assertNull(result.get());
        assertTrue(expander.isCancelled() && expander.isDone() && !expander.isRunning());
    }

    @Test
    public void screenBExpandsOnFirstStartLoadsItsSaveLaterAndRefreshes() throws Exception {
        Application app = Host.app();
        // No list in memory, so screen B must expand its feed on first start and then save FILE_B.
        Audioplayer_1602431450_dde6723f19_PlaylistManager.setCurrentPlaylist(null);
        ActivityController<Audioplayer_1602431450_dde6723f19> first = Screens.open(Audioplayer_1602431450_dde6723f19.class);
        Host.runUntil(() -> app.getFileStreamPath(FILE_B).exists());
        // Closing the first screen and waiting for SAVED ensures no later save overwrites the edit
        // below.
        first.pause().stop().destroy();
        Host.runUntil(() -> Audioplayer_1602431450_dde6723f19_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);

        // The first title is edited in the saved file, so the next screen's rows show whether it
        // loaded the file instead of expanding again.
        JSONObject saved = new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(FILE_B).toPath()), "UTF-8"));
        saved.getJSONArray("tracks").getJSONObject(0).put("title", "Edited");
        try (FileOutputStream out = app.openFileOutput(FILE_B, 0)) {
            out.write(saved.toString().getBytes("UTF-8"));
        }
        ActivityController<Audioplayer_1602431450_dde6723f19> later = Screens.open(Audioplayer_1602431450_dde6723f19.class);
        Audioplayer_1602431450_dde6723f19 screen = later.get();
        assertEquals("Edited", Screens.rowTitles(screen).get(0));

        Menu menu = shadowOf(screen).getOptionsMenu();
        // The refresh item's action view stays expanded while refreshing and collapses when the
        // new list arrives, after which row 0 shows the feed's own title again.
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        Host.runUntil(() -> !menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("Episode 2: Microphones", Screens.rowTitles(screen).get(0));

        // the flags survive a rotation: the recreated screen still offers refresh
        later.recreate();
        // The recreated screen builds a new adapter; waiting for its three rows means its menu is
        // built from the restored state.
        Host.runUntil(() -> Screens.rows(later.get()).getAdapter() != null && Screens.rowTitles(later.get()).size() == 3);
        assertNotNull(shadowOf(later.get()).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void screenKeepsTheChosenModesOnItsSavedPlaylist() throws Exception {
        Application app = Host.app();
        ActivityController<Audioplayer_1602431450_dde6723f19> controller = Screens.open(Audioplayer_1602431450_dde6723f19.class);
        // Waits for the first save so deleting the file below cannot be undone by that earlier
        // save.
        Host.runUntil(() -> Audioplayer_1602431450_dde6723f19_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        // One press of repeat gives ONE_TRACK and one press of shuffle gives SHUFFLE, as the
        // checks below expect.
        controller.get().findViewById(R.id.indicator_repeat).performClick();
        controller.get().findViewById(R.id.indicator_shuffle).performClick();
        // With the file gone, its reappearance can only come from the save that pause and stop
        // trigger.
        app.deleteFile(FILE_B);
        controller.pause().stop();
        Host.runUntil(() -> app.getFileStreamPath(FILE_B).exists()
                && Audioplayer_1602431450_dde6723f19_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        // Read directly with a new loader, not through the manager, to check what was written.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE_B);
        Playlist saved = loader.toPlaylist(app);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, saved.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, saved.shuffleMode);
    }

    @Test
    public void advancePreviousAndShuffleFollowTheRepeatMode() {
        Playlist playlist = screenAPlaylist();
        playlist.setCurrentIndex(2);
        // Repeat starts off: a MANUAL advance from 2 reaches 3, but an AUTOMATIC one from the last
        // track returns false and stays.
        assertTrue(playlist.advance(Playlist.PlaylistTrigger.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());
        assertFalse(playlist.advance(Playlist.PlaylistTrigger.AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        // With repeat off, previous at index 0 fails and stays at 0.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK: an AUTOMATIC advance replays the current track, returning true with index 0
        // unchanged, while previous from 0 wraps to 3 and a MANUAL advance from 3 wraps to 0.
        assertTrue(playlist.advance(Playlist.PlaylistTrigger.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.PlaylistTrigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(3);
        // ALL_TRACKS: the automatic end of the last track wraps to 0.
        assertTrue(playlist.advance(Playlist.PlaylistTrigger.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // Shuffling from index 1 orders the other tracks after it; four automatic advances visit
        // all four indices and, with ALL_TRACKS still set, end back at 1.
        playlist.shuffle();
        List<Integer> visited = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            playlist.advance(Playlist.PlaylistTrigger.AUTOMATIC);
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(Integer.valueOf(1), visited.get(3));
        assertEquals(4, new java.util.HashSet<>(visited).size());
        // previous steps back one place in the shuffled order, to the third index visited, not to
        // the numerically lower one.
        playlist.previous();
        assertEquals(visited.get(2), Integer.valueOf(playlist.getCurrentIndex()));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        // album is left unset, so the copy must keep it null while description, artist and year
        // survive.
        AudioItem item = new AudioItem("Song", "https://www.example.com/a.mp3", "About", AudioItem.Source.REMOTE);
        item.artist = "Band";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel before reading; without this, createFromParcel would start reading at
        // the end of the written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.matches(item));
        assertEquals("About|Band|null|1999", copy.description + "|" + copy.artist + "|" + copy.album + "|" + copy.year);
    }
}
