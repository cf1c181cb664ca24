/*
 * Decides each load from the ad unit id alone and reports both loads and shows by posting to the
 * main looper. A test must therefore run that looper before the listener hears anything and before
 * the loaded flag changes.
 */
package com.google.android.gms.ads;

// Stand-in for the Google Mobile Ads SDK class of this name, which cannot be had here. It fetches
// nothing over the network: a request for a well-formed ad unit id is served, any other is refused
// as the SDK refuses an invalid request, and the outcome reaches the listener on the main looper.

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    /** The SDK's error code for a request it cannot serve. */
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loading;
    private boolean loaded;

    /**
     * The context is ignored here; the SDK's InterstitialAd keeps it to load and show the ad.
     */
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Starts a load; it ends on the main looper with onAdLoaded, or onAdFailedToLoad when the ad
     * unit id is not of the form ca-app-pub-N/N.
     */
    public void loadAd(AdRequest request) {
        // The request is ignored, and with no ad unit id set, matches() throws
        // NullPointerException, where the SDK throws IllegalStateException.
        final boolean servable = adUnitId.matches("ca-app-pub-\\d+/\\d+");
        loading = true;
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                loaded = servable;
                if (servable) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Shows the loaded ad, which is used up by it: the listener hears it open and, as the user
     * dismisses it, close.
     */
    public void show() {
        // Unlike the SDK, which only logs when no ad has loaded, this always posts the open and
        // the close, back to back with no user step between them.
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adListener.onAdOpened();
                adListener.onAdClosed();
            }
        });
    }
}
