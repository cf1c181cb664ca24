/*
 * Nothing reads the stored test devices or extras: this stub has no getters, unlike the SDK's
 * AdRequest with isTestDevice and getNetworkExtrasBundle, and the InterstitialAd here ignores the
 * request.
 */
package com.google.android.gms.ads;

// Stand-in for the Google Mobile Ads SDK class of this name, which cannot be had here: a request
// holds the test devices and the per-network extras its builder was given.

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's AdRequest also offers constants such as the error codes and DEVICE_ID_EMULATOR, which
 * this stub lacks.
 */
public class AdRequest {
    private final List<String> testDevices;
    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        testDevices = new ArrayList<>(builder.testDevices);
        networkExtras = new HashMap<>(builder.networkExtras);
    }

    public static class Builder {
        private final List<String> testDevices = new ArrayList<>();
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
