/*
 * Three static switches that all return true, so every check on them takes the enabled branch. The
 * private constructor keeps the class from being instantiated.
 */
package com.bradavik.ads;

/**
 * The app's download cache settings. The app has no settings screen, so they are fixed: tracks
 * may be downloaded to the cache, cached files are used, and downloads still queued when the app
 * last stopped are resumed.
 */
public final class CacheSettings {

    private CacheSettings() {}

    /**
     * Whether AudioCacheService may download to (and delete from) the cache.
     */
    public static boolean isCachingAllowed() {
        return true;
    }

    /**
     * Whether the screens treat downloaded files as cached copies.
     */
    public static boolean isEnabled() {
        return true;
    }

    /**
     * Whether a screen starts the downloads it finds still queued.
     */
    public static boolean isAutoDownload() {
        return true;
    }
}
