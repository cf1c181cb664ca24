/*
 * Robolectric tests that drive the interstitial ad helpers through screen lifecycles and through
 * direct calls. A return to a screen either shows a loaded ad, which its close then drops, or,
 * after a recorded close, loads an ad and keeps it for the next return; a switched-off network
 * does neither. Direct calls check that an ad still loading is neither shown nor replaced, and
 * that a failed load clears the ad so the next load starts fresh.
 */
package com.bradavik.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The first interstitial helper, cast so the tests can read its interstitialAd field and call
     * its load and show methods.
     */
    private final AdMobInterstitial admob = (AdMobInterstitial) AdManager.INTERSTITIAL_HELPERS[0];

    /** The helpers and the switch are static: each test starts with no ad and "admob" on. */
    @Before
    public void reset() {
        AdNetworkSwitch.getInstance().setEnabled("admob", true);
        for (InterstitialHelperBase helper : AdManager.INTERSTITIAL_HELPERS) {
            helper.clearAd();
            helper.onClosed();
        }
        InterstitialHelperBase.takeAdClosed();
    }

    /** The user leaves the screen and comes back to it; what the return posted has run after. */
    private static void comeBack(ActivityController<?> screen) {
        screen.pause().stop().restart().start().resume();
        Host.settle(50);
    }

    @Test
    public void openingScreenLeavesBannerAreaEmpty() {
        Activity screen = Screens.open(Audioplayer_1602430908_b108b3cd20.class).get();
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void comingBackShowsInterstitialAndTheNextReturnOnlyLoads() {
        ActivityController<Audioplayer_1602431450_dde6723f19> screen = Screens.open(Audioplayer_1602431450_dde6723f19.class);
        comeBack(screen);
        // Loaded, shown, closed: the close dropped the ad.
        assertNull(admob.interstitialAd);
        comeBack(screen);
        // The close was recorded, so this return loaded an ad and kept it for the next one.
        assertTrue(admob.isLoaded());
        comeBack(screen);
        assertNull(admob.interstitialAd);
    }

    @Test
    public void switchedOffNetworkNeitherLoadsNorShows() {
        ActivityController<Audioplayer_1602431450_dde6723f19> screen = Screens.open(Audioplayer_1602431450_dde6723f19.class);
        AdNetworkSwitch.getInstance().setEnabled("admob", false);
        comeBack(screen);
        assertNull(admob.interstitialAd);

        // Back on, it loads (and shows) again; the next return keeps a fresh ad for later.
        AdNetworkSwitch.getInstance().setEnabled("admob", true);
        comeBack(screen);
        comeBack(screen);
        assertTrue(admob.isLoaded());
        AdNetworkSwitch.getInstance().setEnabled("admob", false);
        comeBack(screen);
        // Off again, the return leaves the loaded ad in place rather than showing or dropping it.
        assertTrue(admob.isLoaded());
    }

    @Test
    public void pendingAdIsNeitherReplacedNorShownBeforeItLoads() {
        Host.app();
        // A plain Activity has no ad logic of its own, so only the test's calls touch the helper.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        admob.load(activity);
        InterstitialAd pending = admob.interstitialAd;
        assertTrue(pending.isLoading());
        assertFalse(admob.showInterstitial(activity));
        // loadInterstitial during a load keeps the pending ad instead of starting another.
        admob.loadInterstitial(activity);
        assertSame(pending, admob.interstitialAd);
        Host.runUntil(admob::isLoaded);
        // Loaded, it waits for its show rather than being replaced by the next cycle's load.
        admob.load(activity);
        assertSame(pending, admob.interstitialAd);
    }

    @Test
    public void failedLoadDropsTheAdAndTheNextCycleLoadsAgain() {
        Host.app();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A helper of its own, so the shared first helper is untouched; its unit id gets no ad, so
        // the load fails.
        AdMobInterstitial unserved = new AdMobInterstitial("unit-never-issued");
        unserved.load(activity);
        assertNotNull(unserved.interstitialAd);
        // The failure arrives later, so the test waits until it has set interstitialAd back to
        // null.
        Host.runUntil(() -> unserved.interstitialAd == null);
        assertFalse(unserved.isLoaded());
        unserved.load(activity);
        assertNotNull(unserved.interstitialAd);
    }
}
