/*
 * Holds a stream's listener counts, bitrate and current song, which the parser fills field by
 * field; one shared empty instance marks no status.
 */
package com.bradavik.ads;

/**
 * A live stream's server status, as the server's status page reports it.
 */
public class StreamStats {
    /**
     * Its numbers all stay 0, so it reads as offline with no listeners.
     */
    private static final StreamStats EMPTY = new StreamStats("");

    /** 1 while a source feeds the stream, 0 when it is off the air. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private final String description;

    /**
     * Package-private, so only this package makes instances.
     */
    StreamStats(String description) {
        this.description = description;
    }

    /**
     * The one instance that stands for "no status": the screens compare with it by reference and
     * then show only the item's own title and description.
     */
    public static StreamStats empty() {
        return EMPTY;
    }

    /**
     * The song on the air now, or "" when the server names none.
     */
    public String getDescription() {
        return description;
    }
}
