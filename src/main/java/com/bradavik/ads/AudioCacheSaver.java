/*
 * Saves a registered index map to its file on IntentService's worker thread, staying in the
 * foreground for the length of the write. write and buildNotification are shared with
 * AudioCacheUpdater. The outcome goes back by local broadcast carrying the request's extras.
 */
package com.bradavik.ads;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map registered under FILENAME to that file in the app's private files, and answers
 * AudioCacheService with SAVED, CANCELLED (no map is registered under the name any more) or ERROR,
 * each echoing the request's extras. AudioCacheService starts it with startForegroundService, so
 * it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService wants startForeground soon, so it is not left to the worker.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bradavik.bbts.extra.FILENAME");
        // The map is looked up by file name; a name that is no longer registered means the save
        // has nothing to write.
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String action;
        if (map == null) {
            action = "com.bradavik.bbts.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                write(this, filename, map);
                action = "com.bradavik.bbts.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                action = "com.bradavik.bbts.AudioCacheSaver.broadcast.ERROR";
            }
        }
        // Leaves the foreground, removing the notification, before the answer goes out.
        stopForeground(true);

        Intent localIntent = new Intent(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /**
     * Replaces the file as a whole (a reader sees the old or the new index, never half of one).
     * Synchronized because the saver and the updater may write the same file at once.
     */
    static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        // startWrite writes to a new file while keeping the old one as a backup until finishWrite
        // commits the new one.
        FileOutputStream out = file.startWrite();
        try {
            // toJson takes the map's lock, so the written snapshot matches the map at one moment.
            out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException | JSONException e) {
            // failWrite discards the partial file and leaves the old index in place; the exception
            // then reaches the caller.
            file.failWrite(out);
            throw e;
        }
    }

    /**
     * The foreground notification of the saver and the updater. Its channel is the one
     * AudioCacheService (which starts both) makes.
     */
    static Notification buildNotification(Context context) {
        // Ongoing and without a timestamp, a status shown while saving rather than an alert.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
