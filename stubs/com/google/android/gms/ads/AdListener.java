package com.google.android.gms.ads;

// SHELL: to be written for real.
public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(int error) {}
    public void onAdOpened() {}
    public void onAdClosed() {}
}
