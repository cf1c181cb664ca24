/*
 * Keeps the load bookkeeping that AdManager's cycle relies on. load() asks the subclass to start
 * loading only when its network is enabled and no earlier request is outstanding. onLoadFailed or
 * onClosed clears that request, so the next cycle loads again. One static flag, shared by every
 * helper, records that some interstitial closed: recordAdClosed sets it, and takeAdClosed reads
 * and clears it in one call.
 */
package com.bradavik.ads;

import android.app.Activity;

/**
 * Base of the interstitial helpers, one per ad network. AdManager's cycle loads through the
 * enabled helpers and shows one that has loaded. The base keeps what the cycle needs between
 * returns: whether this helper's ad is still asked for, and whether an ad closed since the last
 * cycle.
 */
public abstract class InterstitialHelperBase {
    /** Set when an interstitial closes, until AdManager's next cycle takes it. */
    private static boolean adClosed;

    /**
     * A load was started whose ad has neither failed nor closed: it is loading, waiting to be
     * shown or on screen, and a new load would replace it.
     */
    private boolean loadRequested;

    /**
     * Whether the helper's network may load and show ads now.
     */
    protected abstract boolean isEnabled();

    /**
     * The helper's network, one of AdTypes.
     */
    protected abstract int getAdType();

    /**
     * Whether an ad is loaded and not yet shown.
     */
    protected abstract boolean isLoaded();

    /**
     * Starts loading an ad; returns whether the helper took the request.
     */
    protected abstract boolean loadInterstitial(Activity activity);

    /**
     * Shows the loaded ad over the activity; returns whether it shows.
     */
    protected abstract boolean showInterstitial(Activity activity);

    /**
     * Drops the helper's ad.
     */
    protected abstract void clearAd();

    /**
     * The network's name in AdNetworkSwitch; a helper with no network has none.
     */
    public String getProviderName() {
        return null;
    }

    /**
     * The screen is pausing; a helper whose ad needs to know overrides this.
     */
    protected void onPause() {
    }

    /**
     * Loads through this helper when its network is on and no ad of it is still asked for. A
     * helper that is off is not asked at all, so it loads once it is switched on again.
     */
    final void load(Activity activity) {
        if (isEnabled() && !loadRequested) {
            // Stores the subclass's answer. A refused request (false) leaves the flag clear, so
            // the next cycle tries again. A taken one blocks further loads until a failure or
            // close resets it.
            loadRequested = loadInterstitial(activity);
        }
    }

    /**
     * The load failed: the next cycle loads again.
     */
    protected void onLoadFailed() {
        // Subclasses call this when their network reports a failed load; without it load() would
        // keep skipping this helper.
        loadRequested = false;
    }

    /**
     * The ad was shown and closed: the next cycle loads again.
     */
    protected void onClosed() {
        loadRequested = false;
    }

    /**
     * The helper's ad is about to cover the activity; a helper that needs the activity then
     * overrides this.
     */
    protected void onBeforeShow(Activity activity) {
    }

    /**
     * Records that an interstitial closed, for AdManager's next cycle.
     */
    static void recordAdClosed() {
        adClosed = true;
    }

    /**
     * Whether an interstitial closed since the last call.
     */
    static boolean takeAdClosed() {
        // Read and reset together so a close is reported once; a second call with no close in
        // between returns false.
        boolean closed = adClosed;
        adClosed = false;
        return closed;
    }
}
