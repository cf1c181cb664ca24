package com.bradavik.ads;

// SHELL: to be written for real.
public interface AdHelper {
    interface StatusListener { void onStatusChanged(String uri, CacheItem.State state); }
}
