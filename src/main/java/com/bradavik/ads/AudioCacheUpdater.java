/*
 * Marks one finished download in a list's index and writes that index back, working on
 * IntentService's worker thread in the foreground. It prefers the registered map, so a map the
 * service still holds gets the change in memory as well. Otherwise it reads the file through
 * AudioCacheLoader.read and saves through AudioCacheSaver.write.
 */
package com.bradavik.ads;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the index of the list it was queued for, when that list is no
 * longer AudioCacheService's current one (action SET_DOWNLOADED: AUDIO_CACHE_FILENAME, KEY, PATH).
 * The list's map is the one registered under its name, or else the one in its file; KEY is marked
 * kept and DOWNLOADED, and the map is saved to the file. The answer (SAVED, CANCELLED when the
 * list has neither, or ERROR) echoes the request's extras, AUTOPLAY and AUTOPLAY_INTENT among
 * them. AudioCacheService starts it with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService wants startForeground soon, so it is not left to the worker.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored and get no answer.
        if ("com.bradavik.bbts.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.bradavik.bbts.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.bradavik.bbts.extra.KEY");
            String action;
            try {
                AudioCacheMap map = AudioCacheService.findMap(filename);
                if (map == null) {
                    // A map read from the file has no listener, so the changes below notify
                    // nobody; a FileNotFoundException thrown here means there is no file, and it
                    // leads to CANCELLED.
                    map = AudioCacheLoader.read(this, filename);
                }
                // The entry's file is PATH already: its name derives from KEY in every map.
                map.setKeep(key, true);
                map.setState(key, CacheItem.State.DOWNLOADED);
                // The map is written as a whole, including any other changes a registered map
                // holds.
                AudioCacheSaver.write(this, filename, map);
                action = "com.bradavik.bbts.AudioCacheUpdater.broadcast.SAVED";
            } catch (FileNotFoundException e) {
                action = "com.bradavik.bbts.AudioCacheUpdater.broadcast.CANCELLED";
            } catch (IOException | JSONException e) {
                action = "com.bradavik.bbts.AudioCacheUpdater.broadcast.ERROR";
            }
            stopForeground(true);

            Intent localIntent = new Intent(action);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        }
    }
}
