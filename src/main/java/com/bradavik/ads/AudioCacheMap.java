package com.bradavik.ads;

// SHELL: to be written for real.
public class AudioCacheMap {
    public interface Callback { void onDeleted(String key, String filePath, boolean result); }
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    public Callback callback;
    public AdHelper.StatusListener listener;
    public AudioCacheMap(int size, Callback callback) { this.callback = callback; }
    public void mergeFrom(AudioCacheMap other) {  }
    public boolean isCached(String key) { return false; }
    public boolean isInCache(String key) { return false; }
    public CacheItem.State getState(String key) { return null; }
    public void setState(String key, CacheItem.State state) {  }
    public void setKeep(String key, boolean keep) {  }
    public String getFilePath(String key) { return null; }
    public String getDirectory() { return ""; }
    public String createTempPath(String key) { return null; }
    public void setTempPath(String key, String path) {  }
    public String getTempPath(String key) { return null; }
    public CacheItem getItem(String key) { return null; }
    public void setSize(String key, int sizeInMbs) {  }
    public void setSizeAndState(String key, int sizeInMbs, CacheItem.State state) {  }
}
