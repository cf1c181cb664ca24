/*
 * Drives the app's ads from static state: loadBanner fills a screen's banner area through the
 * banner helpers and remembers that screen weakly, and refresh later uses the remembered screen to
 * load interstitials through every helper and show the first one that is ready. Helpers are tried
 * in array order, so an earlier helper wins over a later one. loadBanner must have run before
 * refresh does anything, since refresh returns when no screen is remembered or the screen has been
 * collected.
 */
package com.bradavik.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * The app's ads: a banner in each screen's banner area, and the interstitial cycle that runs when
 * the user comes back to a screen.
 */
public final class AdManager {
    /**
     * AdMob's sample interstitial unit, which serves test ads only; the unit issued to the
     * publisher replaces it for release.
     */
    static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    /** The banner area lies below the list, so the banner sticks to the bottom. */
    private static final int BANNER_POSITION = Gravity.BOTTOM;

    /**
     * Tried in this order by loadBanner; the first helper that takes the banner ends the search.
     */
    private static final BannerHelperBase[] BANNER_HELPERS = {
            new NoOpBannerAdA(), new NoOpBannerAdB(), new NoOpBannerAdC(), new NoOpBannerAdD()};

    /**
     * Order matters: loading reaches all of them, but showing stops at the first one whose
     * showInterstitial returns true, so the AdMob helper is asked first.
     */
    static final InterstitialHelperBase[] INTERSTITIAL_HELPERS = {
            new AdMobInterstitial(INTERSTITIAL_AD_UNIT_ID),
            new NoOpInterstitialA(), new NoOpInterstitialB(), new NoOpInterstitialC()};

    /** The screen of the latest loadBanner, held weakly so a closed screen is not kept. */
    private static WeakReference<Activity> latestActivity = new WeakReference<>(null);

    private AdManager() {}

    /**
     * Asks each banner helper in turn for the screen's banner until one takes it; a helper that
     * already holds a loaded banner (from the screen's earlier call) shows it instead of loading
     * another. When none takes it, the container stays empty.
     */
    public static void loadBanner(Activity activity, LinearLayout container) {
        // Set before the helpers are asked, so refresh uses this screen even when no helper takes
        // the banner.
        latestActivity = new WeakReference<>(activity);
        for (BannerHelperBase helper : BANNER_HELPERS) {
            boolean taken = helper.isReady()
                    ? helper.showBanner(activity, container)
                    : helper.loadBanner(activity, container, BANNER_POSITION);
            if (taken) {
                return;
            }
        }
    }

    /**
     * The interstitial cycle, run when the user comes back to a screen: loads through the enabled
     * helpers, then shows one that has loaded. Right after an interstitial closed, the cycle only
     * loads, so the user does not get two in a row.
     */
    public static void refresh() {
        final Activity activity = latestActivity.get();
        if (activity == null) {
            return;
        }
        // Read before the loads, so the loads always run and only the show is skipped after a
        // close.
        boolean afterClose = InterstitialHelperBase.takeAdClosed();
        for (InterstitialHelperBase helper : INTERSTITIAL_HELPERS) {
            helper.load(activity);
        }
        if (afterClose) {
            return;
        }
        // The screen is still restarting; the ad opens once it is back in front, with whatever
        // has loaded by then (an ad still loading waits for a later return).
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (InterstitialHelperBase helper : INTERSTITIAL_HELPERS) {
                    // activity is the screen captured before posting, so the ad opens on the
                    // screen that was latest when refresh ran.
                    if (helper.showInterstitial(activity)) {
                        return;
                    }
                }
            }
        });
    }
}
