package com.bradavik.ads;

// SHELL: to be written for real.
public final class CacheSettings {
    public static boolean isCachingAllowed() { return false; }
    public static boolean isEnabled() { return false; }
    public static boolean isAutoDownload() { return false; }
}
