/*
 * Keeps one process-wide set of switched-off network names behind a lazily made single instance;
 * isEnabled is true for any name that is not in the set, including names never mentioned.
 */
package com.bradavik.ads;

import java.util.HashSet;
import java.util.Set;

/**
 * Which ad networks may load and show ads, by the names the helpers give them ("admob"). Every
 * network is on until it is switched off.
 */
public final class AdNetworkSwitch {
    private final Set<String> switchedOff = new HashSet<>();

    private AdNetworkSwitch() {}

    /**
     * INSTANCE is created only when this holder class is first initialized.
     */
    private static final class InstanceHolder {
        static final AdNetworkSwitch INSTANCE = new AdNetworkSwitch();
    }

    public static AdNetworkSwitch getInstance() {
        // The first call triggers the holder's class initialization, and later calls get that same
        // instance.
        return InstanceHolder.INSTANCE;
    }

    public boolean isEnabled(String network) {
        return !switchedOff.contains(network);
    }

    /**
     * Switching on a name that is already on, or switching a name off twice, leaves the set
     * unchanged.
     */
    public void setEnabled(String network, boolean enabled) {
        if (enabled) {
            switchedOff.remove(network);
        } else {
            switchedOff.add(network);
        }
    }
}
