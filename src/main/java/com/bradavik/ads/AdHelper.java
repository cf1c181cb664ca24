/*
 * Declares the callback through which a cached track's uri and its new CacheItem state are
 * reported.
 */
package com.bradavik.ads;

/**
 * What AudioCacheService offers the screens, which hold it under this type.
 */
public interface AdHelper {

    /**
     * Told when a cached track's status changes.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.State state);
    }
}
