package com.bradavik.ads;

// SHELL: to be written for real.
public class StreamStats {
    public int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    public static StreamStats empty() { throw new UnsupportedOperationException(); }
    public String getDescription() { throw new UnsupportedOperationException(); }
}
