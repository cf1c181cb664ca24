/*
 * Drives the two player screens through the Screens helpers and a local HTTP server from
 * Host.serve, and checks the info dialog that follows the progress dialog, its return after
 * recreate(), and how a missing asset or a cancelled lookup ends. The expected strings read as
 * title, stream stats and description separated by '|'. The last test calls StreamInfoTask
 * directly with a Lookup callback and polls until stats arrive, which also happens on failure,
 * with the empty stats.
 */
package com.bradavik.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Track info: long-press a row, "Track info", the progress dialog, then the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The fields 12,1,30,100,9,128 served by the first test come out here: 12 current and 9 unique
     * listeners, 1 for online, peak 30, maximum 100, bitrate 128.
     */
    private static final String ONLINE = "Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
            + "Maximum listeners: 100\nBitrate: 128 kbps";

    @Test
    public void screenAShowsTheStreamStatusAndKeepsItOnRotation() throws Exception {
        List<String> paths = new ArrayList<>();
        String server = Host.serve(exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            // The &amp; in this page must come out as & in the dialog.
            byte[] page = "<html><body>12,1,30,100,9,128,Band - Song, Live &amp; Loud</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        ActivityController<Audioplayer_1602430908_b108b3cd20> screen = Screens.open(Audioplayer_1602430908_b108b3cd20.class);
        Screens.loadIntoA(screen.get(), "Test radio", server + "/live", "On the air.", "STREAM");

        // On screen A the title part holds the title, a blank line and the song taken from the
        // page.
        String expected = "Test radio\n\nBand - Song, Live & Loud|" + ONLINE + "|On the air.";
        assertEquals(expected, showInfo(screen.get(), 0));
        // The status comes from /7.html on the stream's server, not from /live itself, and only
        // one request was made before the rotation.
        assertEquals("[/7.html]", paths.toString());
        screen.recreate();
        Host.runUntil(() -> Screens.shownInfo() != null);
        assertEquals(expected, Screens.shownInfo());
    }

    @Test
    public void screenBShowsAnOfflineStreamAndKeepsItOnRotation() throws Exception {
        // An online flag of 0 and an empty song: the text says offline, and screen B's title part
        // has only the title.
        String server = Host.serve(200, "text/html", "<html><body>0,0,30,100,0,0,</body></html>".getBytes("UTF-8"));
        // Screen B reads its playlist when it opens, so the playlist is saved first; screen A gets
        // its rows after opening.
        Screens.savePlaylist(Screens.B_PLAYLIST, "Test radio", server + "/live", "On the air.", "STREAM");
        ActivityController<Audioplayer_1602431450_dde6723f19> screen = Screens.open(Audioplayer_1602431450_dde6723f19.class);

        String expected = "Test radio|Stream is offline\nListeners: 0 (0 unique)\nPeak listeners: 30\n"
                + "Maximum listeners: 100\nBitrate: 0 kbps|On the air.";
        assertEquals(expected, showInfo(screen.get(), 0));
        screen.recreate();
        // Its playlist loads again too, before the next test starts.
        Host.runUntil(() -> Screens.shownInfo() != null && Screens.rows(screen.get()).getAdapter() != null);
        assertEquals(expected, Screens.shownInfo());
    }

    @Test
    public void screenBKeepsALookupOfABundledTrackOnRotation() throws Exception {
        // Rotated while the lookup runs: the new screen's playlist is still loading.
        Screens.savePlaylist(Screens.B_PLAYLIST, "Tone A", "tone_a.wav", "A short bundled tone.", "ASSET");
        ActivityController<Audioplayer_1602431450_dde6723f19> screen = Screens.open(Audioplayer_1602431450_dde6723f19.class);
        // The screen is recreated right after the item is picked, without waiting for the lookup.
        Screens.choose(screen.get(), 0, R.string.audio_context_menu_track_info);
        screen.recreate();
        Host.runUntil(() -> Screens.shownInfo() != null);
        // A bundled file has no stream stats, so the middle part is empty.
        assertEquals("Tone A||A short bundled tone.", Screens.shownInfo());
    }

    @Test
    public void filesShowTheirTitleAndDescription() {
        // A bundled track on screen A, a podcast episode on the web on screen B.
        Activity a = Screens.open(Audioplayer_1602430908_b108b3cd20.class).get();
        assertEquals("Tone A||A short bundled tone.", showInfo(a, 0));
        Activity b = Screens.open(Audioplayer_1602431450_dde6723f19.class).get();
        assertEquals("Episode 2: Microphones||How to choose a microphone.", showInfo(b, 0));
    }

    @Test
    public void anUnreadableAssetClosesTheProgressDialogWithAToast() throws Exception {
        Activity a = Screens.open(Audioplayer_1602430908_b108b3cd20.class).get();
        Screens.loadIntoA(a, "Lost", "missing.wav", "Not bundled.", "ASSET");
        assertFalse(infoFollows(a));
        // Screen A toasts the missing file's name, screen B a fixed message.
        assertEquals("missing.wav", ShadowToast.getTextOfLatestToast());

        Screens.savePlaylist(Screens.B_PLAYLIST, "Lost", "missing.wav", "Not bundled.", "ASSET");
        Activity b = Screens.open(Audioplayer_1602431450_dde6723f19.class).get();
        assertFalse(infoFollows(b));
        assertEquals(b.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        // asked tells the test that the server has the request; answer holds the reply back until
        // the dialog is cancelled, for at most five seconds.
        CountDownLatch answer = new CountDownLatch(1);
        String server = Host.serve(exchange -> {
            asked.countDown();
            try {
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            byte[] page = "12,1,30,100,9,128,Song".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        Activity a = Screens.open(Audioplayer_1602430908_b108b3cd20.class).get();
        Screens.loadIntoA(a, "Test radio", server + "/live", "On the air.", "STREAM");
        Screens.choose(a, 0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        progress.cancel();
        answer.countDown();
        // The reply is released only after the cancel, and 500 ms give a late result time to
        // arrive; no info dialog may follow it.
        Host.settle(500);
        assertFalse(progress.isShowing());
        assertNull(Screens.shownInfo());
    }

    @Test
    public void aStatusPageIsReadOrItsFailureReported() throws Exception {
        // The song may hold commas; only the first six fields are numbers.
        String online = Host.serve(200, "text/html", "<html><body>5,1,7,50,4,64,A, B</body></html>".getBytes("UTF-8"));
        Lookup stats = lookUp(online);
        // error stays empty on success, so the string starts with '|'; the song "A, B" keeps its
        // comma, and the numbers read current 5, online 1, unique 4, peak 7, maximum 50, bitrate
        // 64.
        assertEquals("|A, B 1 5 4 7 50 64", stats.error + "|" + stats.stats.getDescription() + " " + stats.stats.online
                + " " + stats.stats.currentListeners + " " + stats.stats.uniqueListeners + " "
                + stats.stats.peakListeners + " " + stats.stats.maxListeners + " " + stats.stats.bitrate);

        // Each failure is reported with its reason, then the empty stats close the progress dialog.
        String malformed = Host.serve(200, "text/html", "<html><body>5,1,7,50,4,fast,A</body></html>".getBytes("UTF-8"));
        // The message is the URL. The id is -1 for a body that cannot be parsed, whether it has a
        // non-numeric field or too few fields, -3 for an HTTP error status, and -2 when nothing
        // answers.
        assertEquals(malformed + " -1", failure(malformed));
        String tooShort = Host.serve(200, "text/html", "<html><body>It works!</body></html>".getBytes("UTF-8"));
        assertEquals(tooShort + " -1", failure(tooShort));
        String missing = Host.serve(404, "text/html", "Not found".getBytes("UTF-8"));
        assertEquals(missing + " -3", failure(missing));
        String closed;
        // Port 0 picks a free port; closing the socket at once leaves nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort();
        }
        assertEquals(closed + " -2", failure(closed));
    }

    /**
     * Picks "Track info" on the row: the progress dialog shows until the info dialog replaces it.
     */
    private static String showInfo(Activity screen, int row) {
        Screens.choose(screen, row, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must already be showing as soon as the item is picked.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Host.runUntil(() -> Screens.shownInfo() != null);
        assertFalse(progress.isShowing());
        return Screens.shownInfo();
    }

    /**
     * Picks "Track info" on row 0, waits for the progress dialog to close and tells whether an
     * info dialog followed it.
     */
    private static boolean infoFollows(Activity screen) {
        Screens.choose(screen, 0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        Host.runUntil(() -> !progress.isShowing());
        // Waits a little longer, so an info dialog posted after the progress dialog closed would
        // still be seen.
        Host.settle(200);
        return Screens.shownInfo() != null;
    }

    /**
     * Collects what StreamInfoTask reports: stats stays null and error stays empty until the task
     * calls back.
     */
    private static final class Lookup implements InfoTask.InfoTaskCallback {
        StreamStats stats;
        String error = "";

        @Override
        public void onInfoLoaded(StreamStats stats) {
            this.stats = stats;
        }

        @Override
        public void onError(String message, int messageId) {
            error = message + " " + messageId;
        }
    }

    private static Lookup lookUp(String url) {
        Host.app();
        Lookup lookup = new Lookup();
        new StreamInfoTask(lookup).execute(url);
        // Polls only on stats, so the wait ends only when onInfoLoaded runs, which a failure also
        // triggers, with the empty stats.
        Host.runUntil(() -> lookup.stats != null);
        return lookup;
    }

    private static String failure(String url) {
        Lookup lookup = lookUp(url);
        // An identity check: a failure hands over the very instance that StreamStats.empty()
        // returns.
        assertSame(StreamStats.empty(), lookup.stats);
        return lookup.error;
    }
}
