/*
 * Holds the cache index as an access-ordered LinkedHashMap from track uri to CacheItem, guarded by
 * the map's own monitor. Setters go through obtain, which creates missing entries and trims the
 * map; changes of state or keep reach the listener after the lock is released. Dropped entries
 * have their files deleted through FileDeleter, whose result reaches callback. toJson and fromJson
 * carry the entries, in use order, to and from the index file.
 */
package com.bradavik.ads;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per track uri (the key). Each method takes the map's lock, since
 * AudioCacheService, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater reach the same map
 * (through AudioCacheService.registerMap / findMap) from their own threads. Past its size the map
 * drops the least recently used entries that are not kept, and deletes their files.
 * <p>
 * Cached files live in getDirectory() under a bare name (no '/'), which CacheItem.filePath holds
 * and which is derived from the key when the entry is made. getFilePath takes either a key or such
 * a name (the screens pass CacheItem.filePath), so both give the same file.
 */
public class AudioCacheMap {

    public interface Callback {
        void onDeleted(String key, String filePath, boolean result);
    }

    /**
     * Stands for "no map yet"; nothing is stored in it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of the files the map deletes when it drops entries.
     */
    public volatile Callback callback;
    /**
     * Told of every change of an entry's state or keep flag (both are saved, so either makes the
     * index changed).
     */
    public volatile AdHelper.StatusListener listener;

    /**
     * Entries past this count are trimmed, but kept entries never are, so the map can stay larger
     * than this when too many entries are kept.
     */
    private final int size;
    // Access order: the entries used least recently come first, and are dropped first.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * @param size the number of entries the map holds before it drops entries that are not kept
     */
    public AudioCacheMap(int size, Callback callback) {
        this.size = size;
        this.callback = callback;
    }

    /**
     * Copies other's entries into this map; they replace entries under the same keys, since they
     * are the newer ones.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The copies are made under other's lock and put in under this map's lock separately, so
        // the two locks are never held together.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
            // null as newKey means every entry that is not kept may go, the merged ones included.
            trim(null);
        }
    }

    /**
     * Whether the map has an entry for the key.
     */
    public synchronized boolean isCached(String key) {
        // containsKey does not count as a use, so this leaves the eviction order untouched, unlike
        // the getters that call get.
        return items.containsKey(key);
    }

    /**
     * Whether the key's file is meant to be in the cache: its entry is kept.
     */
    public synchronized boolean isInCache(String key) {
        // get marks the entry as recently used, which moves it to the back of the eviction order.
        CacheItem item = items.get(key);
        return item != null && item.keep;
    }

    public synchronized CacheItem.State getState(String key) {
        CacheItem item = items.get(key);
        // A key with no entry reports NONE without one being created.
        return item != null ? item.state : CacheItem.State.NONE;
    }

    /**
     * Makes the key's entry if it has none.
     */
    public void setState(String key, CacheItem.State state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Compared before the assignment, so the listener only hears of real changes.
            changed = item.state != state;
            item.state = state;
        }
        if (changed) {
            // Called after the lock is released, so the listener runs without holding the map.
            notifyListener(key, state);
        }
    }

    /**
     * Makes the key's entry if it has none.
     */
    public void setKeep(String key, boolean keep) {
        CacheItem.State state;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.keep == keep) {
                // An unchanged flag returns without notifying.
                return;
            }
            item.keep = keep;
            state = item.state;
        }
        // The listener gets the entry's current state, since the keep flag has no state value of
        // its own.
        notifyListener(key, state);
    }

    /**
     * The full path of the key's file: see the class comment.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name;
        // Example: a key with an entry gives its stored filePath. "abc.mp3" without an entry is
        // taken as a file name as it is. A uri without an entry gets the name fileNameFor would
        // give it, so the path is the same before and after the entry exists.
        if (item != null) {
            name = item.filePath;
        } else if (key.indexOf('/') < 0) {
            name = key;
        } else {
            name = fileNameFor(key);
        }
        return getDirectory() + "/" + name;
    }

    /**
     * The cache directory, in the app's private files.
     */
    public String getDirectory() {
        // Read from AndromoApplication.instance on each call, so it needs the application's
        // onCreate to have run.
        return new File(AndromoApplication.instance.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * Where the key's file is written while it downloads: FileDownloader uses the same name (the
     * target path plus ".tmp"), so a file at getFilePath is always complete.
     */
    public String createTempPath(String key) {
        return getFilePath(key) + ".tmp";
    }

    public synchronized void setTempPath(String key, String path) {
        // Creates the entry when it is missing, so recording a temp path can make room by
        // trimming.
        obtain(key).tempPath = path;
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.tempPath : null;
    }

    /**
     * A copy of the key's entry (the screens read it off the main thread), or CacheItem.empty().
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The copy lets the caller read the fields outside the lock; empty() marks a key with no
        // entry.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * Records the size of the key's file, in MB.
     */
    public synchronized void setSize(String key, int sizeInMbs) {
        obtain(key).sizeInMbs = sizeInMbs;
    }

    /**
     * Two separate locked steps, so another thread can see the new size before the new state.
     */
    public void setSizeAndState(String key, int sizeInMbs, CacheItem.State state) {
        setSize(key, sizeInMbs);
        setState(key, state);
    }

    /**
     * The entries as AudioCacheSaver writes them, least recently used first.
     */
    synchronized JSONArray toJson() throws JSONException {
        // Iterates in access order, so a reloaded map keeps the same eviction order.
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("keep", item.keep)
                    .put("state", item.state.name())
                    .put("filePath", item.filePath)
                    .put("size", item.sizeInMbs));
        }
        return array;
    }

    /**
     * Reads what toJson wrote into a map of the service's size. The map has no callback or
     * listener until AudioCacheService takes it.
     */
    static AudioCacheMap fromJson(JSONArray array) throws JSONException {
        // Entries go straight into items without trim, so a file holding more entries than the
        // size stays whole until the next new entry or merge.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("filePath"));
            item.keep = object.getBoolean("keep");
            item.state = CacheItem.State.valueOf(object.getString("state"));
            item.sizeInMbs = object.getInt("size");
            map.items.put(object.getString("key"), item);
        }
        return map;
    }

    /**
     * The key's entry, made (and room made for it) when it has none. The caller holds the lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(fileNameFor(key));
            items.put(key, item);
            // newKey is passed so that trimming never drops the entry just made, even when it is
            // the only entry left that is not kept.
            trim(key);
        }
        return item;
    }

    /**
     * Drops the oldest entries that are not kept (never newKey) until the map fits its size, and
     * deletes the files they leave. The caller holds the lock.
     */
    private void trim(String newKey) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Stops when the map fits or the iterator runs out, skipping kept entries. Example: size 2
        // with A kept, then B, C and a new D: A is skipped and B and C are dropped, leaving A and
        // D.
        while (items.size() > size && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().keep && !entry.getKey().equals(newKey)) {
                // Removed through the iterator, so the iteration over the live map can go on.
                iterator.remove();
                final String key = entry.getKey();
                final File file = new File(getDirectory(), entry.getValue().filePath);
                // An entry whose file was never written is dropped without a delete or a callback.
                if (file.exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            // callback is read once into a local, since it is volatile and can
                            // change before the result arrives.
                            Callback deletedCallback = callback;
                            if (deletedCallback != null) {
                                deletedCallback.onDeleted(key, file.getPath(), result);
                            }
                        }
                    }).execute(file.getPath());
                }
            }
        }
    }

    private void notifyListener(String key, CacheItem.State state) {
        AdHelper.StatusListener statusListener = listener;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    /**
     * A bare file name for a track uri: its last path segment, after the key's hash so that two
     * uris with the same last segment get two files.
     */
    private static String fileNameFor(String key) {
        return Integer.toHexString(key.hashCode()) + "_" + new File(Uri.parse(key).getPath()).getName();
    }
}
