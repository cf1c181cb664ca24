/*
 * Mutable record for one cached track whose fields are written directly by package code. copy
 * gives a separate instance with the same values.
 */
package com.bradavik.ads;

/**
 * One entry of an AudioCacheMap: the file that holds the track, whether it is kept (downloaded on
 * purpose, so never dropped to make room) and the track's state as the rows show it.
 */
public class CacheItem {

    public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    /**
     * Built with a null filePath, keep false and state NONE.
     */
    private static final CacheItem EMPTY = new CacheItem(null);

    public boolean keep;
    public State state = State.NONE;
    /**
     * The file's name within the cache directory (no '/'); AudioCacheMap.getFilePath gives the
     * full path.
     */
    public String filePath;
    int sizeInMbs;
    String tempPath;

    CacheItem(String filePath) {
        this.filePath = filePath;
    }

    /**
     * The answer for a key the map does not know. It is shared, and nothing writes to it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * Field by field: the Strings are shared but immutable, so later edits to either item's fields
     * never reach the other.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem(filePath);
        item.keep = keep;
        item.state = state;
        item.sizeInMbs = sizeInMbs;
        item.tempPath = tempPath;
        return item;
    }
}
