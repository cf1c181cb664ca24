/*
 * Checks the two launcher screens end to end through Screens. Each screen opens with its own rows,
 * and the share entries in the options menu and in the row context menu send the expected text.
 * The shared intent is read back as the next activity the screen started.
 */
package com.bradavik.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void eachLauncherScreenOpensWithItsPlaylistsRows() throws Exception {
        // Limiting the query to this package keeps other launcher apps out. Each match is opened
        // by class name, so the expected list follows the order the package manager returns.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.app().getPackageName());
        List<String> shown = new ArrayList<>();
        for (ResolveInfo screen : Host.app().getPackageManager().queryIntentActivities(launcher, 0)) {
            Activity activity = Screens.open(Class.forName(screen.activityInfo.name).asSubclass(Activity.class)).get();
            shown.add(activity.getTitle() + ": " + Screens.rowTitles(activity));
        }
        assertEquals(List.of("Audio Player: [Tone A, Tone B, Remote track, Live radio]",
                "Podcast: [Episode 2: Microphones, Episode 1: Getting started, Live radio]"), shown);
    }

    @Test
    public void optionsAndRowMenusShareWhatPlaysAndTheChosenRow() {
        Audioplayer_1602431450_dde6723f19 podcast = Screens.open(Audioplayer_1602431450_dde6723f19.class).get();
        // Tapping row 0 starts playback, and the shared text names that row's track. The test
        // therefore waits until AudioService reports that it is playing before sharing.
        Screens.tap(podcast, 0);
        Host.runUntil(() -> Host.service(AudioService.class).isPlaying());
        podcast.onOptionsItemSelected(shadowOf(podcast).getOptionsMenu().findItem(R.id.share));
        assertEquals("Listening to Episode 2: Microphones https://www.example.com/podcast/episode2.mp3", sharedText(podcast));

        Audioplayer_1602430908_b108b3cd20 player = Screens.open(Audioplayer_1602430908_b108b3cd20.class).get();
        // Row 2 of the player is Remote track, per the first test's list. The context menu shares
        // that row without playing it.
        Screens.choose(player, 2, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote track https://www.example.com/audio/remote_track.mp3", sharedText(player));

        player.onOptionsItemSelected(shadowOf(player).getOptionsMenu().findItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    private static String sharedText(Activity screen) {
        // getNextStartedActivity removes the intent it returns, so each call sees only the share
        // started since the previous one.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
