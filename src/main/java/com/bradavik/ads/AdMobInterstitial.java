/*
 * Wraps one AdMob interstitial for a given ad unit behind the InterstitialHelperBase contract.
 * loadInterstitial builds an AdRequest and starts a background load, isLoaded and showInterstitial
 * check the current ad, and clearAd drops it. The interstitialAd field is the only mutable state,
 * and both these methods and the listener share it. The listener nulls that field when a load
 * fails or the ad closes, so the next loadInterstitial builds a fresh ad. Load and show both first
 * consult AdNetworkSwitch under the key "admob", so turning that network off stops new loads and
 * shows.
 */
package com.bradavik.ads;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {
    String adUnitId;
    InterstitialAd interstitialAd;

    /**
     * Public constructor.
     * @param adUnitId the ad unit id to use
     */
    public AdMobInterstitial(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Checks whether AdMob ads are enabled.
     * @return flag that signals that AdMob ads are enabled
     */
    @Override
    protected final boolean isEnabled() {
        // Reads the shared switch on every call, so turning AdMob off at run time takes effect on
        // the next load or show.
        return AdNetworkSwitch.getInstance().isEnabled("admob");
    }

    @Override
    public final String getProviderName(){
        return "admob";
    }

    /**
     * Adds the given test devices to the AdRequest builder.
     * @param adRequestBuilder Builder used to create the request
     * @param adMobTestDevices list of test devices
     * @return original builder object with test devices added
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder adRequestBuilder, List<String> adMobTestDevices) {
        // Returns the builder unchanged for a null builder or an empty list; a null list throws
        // here because isEmpty is called on it. Otherwise each id is added in list order, so a
        // list of 9 ids makes 9 addTestDevice calls.
        if ((null == adRequestBuilder) || adMobTestDevices.isEmpty()) {return adRequestBuilder;}
        for (int i = 0; i < adMobTestDevices.size(); ++i) {
            adRequestBuilder.addTestDevice(adMobTestDevices.get(i));
        }
        return adRequestBuilder;
    }

    @Override
    protected final int getAdType() {
        return AdTypes.ADMOB;
    }

    @Override
    protected final boolean isLoaded() {
        // Stays false until loadInterstitial has created an ad and the SDK has finished loading
        // it. It turns false again after a failed load, a close or clearAd empties the field.
        return (this.interstitialAd != null) && this.interstitialAd.isLoaded();
    }

    @Override
    protected final boolean loadInterstitial(Activity activity) {
        // Returns true without starting anything when there is no activity, AdMob is off, or a
        // load is already in flight, so repeated calls don't stack requests; true here does not
        // mean an ad is loaded.
        if ((null == activity) || !isEnabled() || ((null != this.interstitialAd) && this.interstitialAd.isLoading())) {
            return true;
        }

        // Whether the user allows personalized ads
        boolean trackingAllowed = ((AndromoApplication) activity.getApplicationContext()).trackingAllowed;

        // The cast above throws ClassCastException if the application context is not that
        // application class, and its trackingAllowed flag decides the npa extra below.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // Register the test devices
        adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        addTestDevices(adRequestBuilder, Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B"));
        final String extraTestDeviceIds = ("".isEmpty() ? "" : "");
        if (!extraTestDeviceIds.isEmpty()) {
            List<String> testDevicesList = new ArrayList<>();
            if (!extraTestDeviceIds.isEmpty()) {
                testDevicesList = Arrays.asList(extraTestDeviceIds.split("\\s*,\\s*"));
            }
            addTestDevices(adRequestBuilder, testDevicesList);
        }

        // When tracking is not allowed, the npa=1 network extra asks AdMob for non-personalized
        // ads.
        if (!trackingAllowed) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        AdRequest adRequest = adRequestBuilder.build();

        // Each load replaces any previous ad with a new InterstitialAd, built on the application
        // context rather than the activity.
        this.interstitialAd = new InterstitialAd(activity.getApplicationContext());
        this.interstitialAd.setAdUnitId(this.adUnitId);

        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId);
            }

            @Override
            public void onAdFailedToLoad(int error) {
                "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId);
                // Clearing the field makes isLoaded false and lets the next loadInterstitial start
                // over before the base class is told of the failure.
                interstitialAd = null;
                AdMobInterstitial.this.onLoadFailed();
            }

            @Override
            public void onAdOpened() {
                "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId);
            }

            @Override
            public void onAdClosed() {
                // Because the field is cleared before the base-class callbacks run, a
                // loadInterstitial called from them is not blocked by the used ad.
                interstitialAd = null;
                InterstitialHelperBase.recordAdClosed();
                AdMobInterstitial.this.onClosed();
            }
        });

        // Start loading the ad in the background.
        this.interstitialAd.loadAd(adRequest);
        // True only means the request was issued; the outcome arrives later through the listener.
        return true;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        if (!isEnabled()) {
            // Skip ad display if AdMob is turned off
            return false;
        }
        // Shows only a fully loaded ad, calling onBeforeShow with the activity first; otherwise
        // returns false and the caller has to load again or wait.
        if ((this.interstitialAd != null) && this.interstitialAd.isLoaded()) {
            this.onBeforeShow(activity);
            this.interstitialAd.show();
            return true;
        }
        return false;
    }

    @Override
    protected final void onPause() {
    }

    @Override
    protected final void clearAd() {
        // Dropping the reference makes isLoaded false and lets the next load create a new ad.
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }
}
