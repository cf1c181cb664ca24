package com.google.android.gms.ads;

import android.os.Bundle;

// SHELL: to be written for real.
public class AdRequest {
    public static class Builder {
        public Builder addTestDevice(String id) { return this; }
        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) { return this; }
        public AdRequest build() { return new AdRequest(); }
    }
}
