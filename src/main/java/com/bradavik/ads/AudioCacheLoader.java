/*
 * Runs on IntentService's worker thread, one request at a time: it reads and parses the index,
 * registers the map so that other components can find it by file name, then reports the outcome by
 * local broadcast. A failed read registers nothing.
 */
package com.bradavik.ads;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the index file FILENAME from the app's private files, registers the map it holds with
 * AudioCacheService under that name, and answers LOADED; or FILE_NOT_FOUND, or ERROR. Each answer
 * echoes the request's extras (MERGE_AND_DELETE tells a loadAndMerge from a plain load).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bradavik.bbts.extra.FILENAME");
        String action;
        try {
            // Registered before LOADED goes out: the receiver finds the map by its name.
            AudioCacheService.registerMap(filename, read(this, filename));
            action = "com.bradavik.bbts.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            // Caught before IOException, of which it is a subclass, so a missing file is told
            // apart from a read error.
            action = "com.bradavik.bbts.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            action = "com.bradavik.bbts.AudioCacheLoader.broadcast.ERROR";
        }

        Intent localIntent = new Intent(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, so the receiver can tell which request this answers.
        localIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /**
     * The map AudioCacheSaver.write wrote to the file; FileNotFoundException when there is none.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // AtomicFile reads the last completed index, falling back to its backup when a write was
        // interrupted; the bytes are decoded as UTF-8, the charset that write uses.
        byte[] data = new AtomicFile(context.getFileStreamPath(filename)).readFully();
        return AudioCacheMap.fromJson(new JSONArray(new String(data, StandardCharsets.UTF_8)));
    }
}
