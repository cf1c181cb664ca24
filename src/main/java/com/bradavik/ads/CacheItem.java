package com.bradavik.ads;

// SHELL: to be written for real.
public class CacheItem {
    public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }
    public boolean keep;
    public State state = State.NONE;
    public String filePath;
    public static CacheItem empty() { return new CacheItem(); }
}
