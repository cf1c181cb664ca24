package com.bradavik.ads;

// SHELL: to be written for real.
public class AudioCacheMap {
    public interface Callback { void onDeleted(String key, String filePath, boolean result); }
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    public Callback callback;
    public AdHelper.StatusListener listener;
    public AudioCacheMap(int size, Callback callback) { this.callback = callback; }
    public void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException(); }
    public boolean isCached(String key) { throw new UnsupportedOperationException(); }
    public boolean isInCache(String key) { throw new UnsupportedOperationException(); }
    public CacheItem.State getState(String key) { throw new UnsupportedOperationException(); }
    public void setState(String key, CacheItem.State state) { throw new UnsupportedOperationException(); }
    public void setKeep(String key, boolean keep) { throw new UnsupportedOperationException(); }
    public String getFilePath(String key) { throw new UnsupportedOperationException(); }
    public String getDirectory() { throw new UnsupportedOperationException(); }
    public String createTempPath(String key) { throw new UnsupportedOperationException(); }
    public void setTempPath(String key, String path) { throw new UnsupportedOperationException(); }
    public String getTempPath(String key) { throw new UnsupportedOperationException(); }
    public CacheItem getItem(String key) { throw new UnsupportedOperationException(); }
    public void setSize(String key, int sizeInMbs) { throw new UnsupportedOperationException(); }
    public void setSizeAndState(String key, int sizeInMbs, CacheItem.State state) { throw new UnsupportedOperationException(); }
}
