/*
 * Disabled interstitial helper of type AdTypes.NONE: isEnabled, isLoaded, loadInterstitial and
 * showInterstitial all return false, so no ad is ever fetched or displayed, and clearAd does
 * nothing.
 */
package com.bradavik.ads;

import android.app.Activity;

public final class NoOpInterstitialB extends InterstitialHelperBase {

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdTypes.NONE;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final boolean loadInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final void clearAd() {
    }

}
