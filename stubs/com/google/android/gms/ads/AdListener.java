/*
 * The SDK's AdListener has further empty callbacks, such as onAdClicked and onAdLeftApplication,
 * which this stub lacks.
 */
package com.google.android.gms.ads;

// Stand-in for the Google Mobile Ads SDK class of this name, which cannot be had here: the ad's
// events, each ignored unless overridden.

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
