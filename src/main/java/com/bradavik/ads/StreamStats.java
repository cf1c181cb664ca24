package com.bradavik.ads;

// SHELL: to be written for real.
public class StreamStats {
    public int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private static final StreamStats EMPTY = new StreamStats(); public static StreamStats empty() { return EMPTY; }
    public String getDescription() { return ""; }
}
