package com.bradavik.ads;

// SHELL: to be written for real.
public final class AdNetworkSwitch {
    public static AdNetworkSwitch getInstance() { throw new UnsupportedOperationException(); }
    public boolean isEnabled(String network) { throw new UnsupportedOperationException(); }
}
