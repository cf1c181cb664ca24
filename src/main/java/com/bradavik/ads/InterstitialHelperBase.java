package com.bradavik.ads;

import android.app.Activity;

// SHELL: to be written for real.
public abstract class InterstitialHelperBase {
    protected abstract boolean isEnabled();
    protected abstract int getAdType();
    protected abstract boolean isLoaded();
    protected abstract boolean loadInterstitial(Activity activity);
    protected abstract boolean showInterstitial(Activity activity);
    protected abstract void clearAd();
    public String getProviderName() { return null; }
    protected void onPause() {}
    protected void onLoadFailed() {}
    protected void onClosed() {}
    protected void onBeforeShow(Activity activity) {}
    static void recordAdClosed() {}
}
