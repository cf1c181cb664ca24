package com.bradavik.ads;

// SHELL: to be written for real.
public final class AdNetworkSwitch {
    public static AdNetworkSwitch getInstance() { return new AdNetworkSwitch(); }
    public boolean isEnabled(String network) { return false; }
}
