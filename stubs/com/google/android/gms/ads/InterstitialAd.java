package com.google.android.gms.ads;

import android.content.Context;

// SHELL: to be written for real.
public class InterstitialAd {
    public InterstitialAd(Context context) {}
    public void setAdUnitId(String id) {}
    public void setAdListener(AdListener listener) {}
    public void loadAd(AdRequest request) {}
    public boolean isLoaded() { return false; }
    public boolean isLoading() { return false; }
    public void show() {}
}
