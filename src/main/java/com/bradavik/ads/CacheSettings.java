package com.bradavik.ads;

// SHELL: to be written for real.
public final class CacheSettings {
    public static boolean isCachingAllowed() { throw new UnsupportedOperationException(); }
    public static boolean isEnabled() { throw new UnsupportedOperationException(); }
    public static boolean isAutoDownload() { throw new UnsupportedOperationException(); }
}
