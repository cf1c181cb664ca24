/*
 * Keeps one AudioCacheMap as the current cache of downloaded audio, named by currentFileName, and
 * drives helper services to load, save, merge into and download for it. Their replies come back as
 * local broadcasts handled by four inner receivers registered in onCreate. Maps are also kept in a
 * static registry keyed by file name: startSaver registers the map and passes only the name to the
 * saver, and loaded maps are looked up by name with findMap. enqueueDownload enters the foreground
 * and records each URI in activeDownloads, and the downloader's end broadcasts take it back out.
 * When foregroundCount returns to zero, the map is saved if lastChangeTime is later than
 * lastSaveTime, and the service leaves the foreground. savingFileName and loadingFileName each
 * track one running save and one running load, and a name left in pendingLoadFileName is loaded
 * when the running save ends.
 */
package com.bradavik.ads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind hands each client a LocalBinder built around this instance, so bound clients call the
 * public methods below directly on the service's main-thread state.
 */
public class AudioCacheService extends Service implements AdHelper {

    /**
     * Counts each call before calling startForeground. Every call uses the same notification id,
     * so a second queued download replaces the shown notification instead of adding one, but the
     * count still grows by one.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Starts a save of the current map under currentFileName only when a change was stamped after
     * the start of the last completed save. It is called when the download count falls to zero and
     * from onDestroy.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Saves without checking for changes, and always hands the current cacheMap to startSaver,
     * even when filename is a different name from currentFileName.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Null or empty names are ignored. savingFileName blocks a second save of the same name until
     * the saver receiver clears it. saveStartTime is read here so the SAVED handler can copy it
     * into lastSaveTime. For example, a save starts at 1000, a status change stamps 1500, and then
     * SAVED arrives: lastSaveTime becomes 1000 and hasPendingChanges stays true.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            // A different name may start while another save runs. It then replaces savingFileName,
            // so later broadcasts from the earlier save no longer match and the receiver ignores
            // them.
            if (cacheMap != null && !filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the file name, so the map is put into the registry under
                // that name before the saver is started.
                registerMap(filename, cacheMap);
                intent.putExtra("com.bradavik.bbts.extra.FILENAME", filename);
                savingFileName = filename;
                saveStartTime = System.currentTimeMillis();
                // ContextCompat.startForegroundService is used because, on Android O and later,
                // the started service must promptly call startForeground itself.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Every outcome clears savingFileName and starts any deferred load. Only SAVED moves
     * lastSaveTime, to when that save started, so a cancelled or failed save leaves the changes
     * pending, and so do changes made while it ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bradavik.bbts.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.bradavik.bbts.extra.FILENAME");
                if (filename != null) {
                    // Only a reply for the save currently tracked is acted on; a SAVED for any
                    // other name changes no state and sends no broadcast.
                    if (filename.equals(savingFileName)) {
                        lastSaveTime = saveStartTime;
                        broadcastSaved(filename);
                        savingFileName = "";

                        // startLoader clears pendingLoadFileName itself when it starts that name.
                        // The assignment after it still matters when startLoader skips because the
                        // same name is already loading, so the request is not repeated after the
                        // next save.
                        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                            startLoader(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    }
                }
            } else if ("com.bradavik.bbts.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bradavik.bbts.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.bradavik.bbts.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bradavik.bbts.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // broadcastError sends an ERROR with an empty FILE extra, so listeners are not
                    // told which cache file failed to save.
                    broadcastError();
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader with a plain startService unless that name is already loading.
     * loadingFileName keeps the name until the loader receiver clears it on a matching reply. Null
     * and empty names are ignored.
     */
    final void startLoader(String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (!filename.equals(loadingFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.bradavik.bbts.extra.FILENAME", filename);
                    loadingFileName = filename;
                    startService(intent);

                    // Starting the pending file directly uses up the pending request, so the save
                    // receiver will not start it a second time.
                    if (filename.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * The registry is created on first use and is static, so its entries outlive onDestroy, which
     * clears only the instance's cacheMap. A null map removes the entry for that name. Null or
     * empty names are ignored, which also keeps null keys out of the ConcurrentHashMap, which does
     * not accept them.
     */
    public static void registerMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cacheMap != null) {
                    cacheRegistry.put(filename, cacheMap);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry. setCurrentFile treats null as "create a fresh map and load the file".
     */
    public static AudioCacheMap findMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(filename);
            }
        }
        return null;
    }

    /**
     * Handles two kinds of loader request, told apart by the MERGE_AND_DELETE extra: a plain load
     * of a file started by startLoader, and a merge of another file started by loadAndMerge. Merge
     * replies never touch loadingFileName, because loadAndMerge does not set it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bradavik.bbts.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.bradavik.bbts.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.bradavik.bbts.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;

                        // The current file is never merged into itself, and a merge happens only
                        // when findMap returns a map for the other name.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap secondaryMap = findMap(filename);
                            if (secondaryMap != null) {
                                if (secondaryMap != null) {
                                    // The adopted map's callback and listener are pointed at this
                                    // service, so its delete results and state changes produce
                                    // this service's broadcasts and stamp lastChangeTime.
                                    secondaryMap.callback = mapCallback;
                                    secondaryMap.listener = cacheStatusListener;

                                    // The current map is passed into mergeFrom of the loaded map,
                                    // and the loaded map then replaces cacheMap. The merge
                                    // therefore goes into the other file's map, not into the map
                                    // that was current.
                                    if (secondaryMap != cacheMap) {
                                        if (cacheMap != null) {
                                            secondaryMap.mergeFrom(cacheMap);
                                        }
                                    }
                                    cacheMap = secondaryMap;

                                    // Re-registering under currentFileName makes findMap and the
                                    // next save for the current name use the adopted map.
                                    registerMap(currentFileName, cacheMap);
                                }

                                // getFileStreamPath resolves a bare name inside the app's private
                                // files directory, so the name must not contain a path separator.
                                // The file is deleted only if it exists.
                                File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // The merged file is no longer needed either way
                                        }
                                    }).execute(filePath);
                                }

                                // Flagging the merged name as not found makes every later
                                // loadAndMerge for it return early, so a file that was merged and
                                // deleted is not requested again.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0) {
                                    if (cacheRegistry != null) {
                                        // Dropping the other name's entry leaves the merged map
                                        // reachable only under currentFileName.
                                        cacheRegistry.remove(filename);
                                    }
                                }

                                merged = true;
                            }
                        }

                        // Stamping lastChangeTime marks the merged map as unsaved, so the next
                        // saveIfChanged writes it under the current name.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A plain LOADED is applied only when it names the current file. A load
                        // that finishes after the user has switched to another file does not
                        // replace the current map.
                        if (filename.equals(currentFileName)) {
                            // If the loader registered a new map under this name, setCurrentFile
                            // adopts it and passes the map used in the meantime into its
                            // mergeFrom. If the registry still holds the current map, nothing is
                            // merged.
                            setCurrentFile(filename, true);

                            if (filename.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingFileName = "";
                        }
                    }
                }

            } else if ("com.bradavik.bbts.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bradavik.bbts.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.bradavik.bbts.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.bradavik.bbts.extra.FILENAME");
                // For a merge request, a missing file is remembered in preferences so loadAndMerge
                // skips that name from then on. A missing current file is reported as an error
                // instead.
                if (intent.getBooleanExtra("com.bradavik.bbts.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.bradavik.bbts.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bradavik.bbts.extra.FILENAME");
                // Errors during a merge load are dropped with no broadcast. The name is not
                // flagged as not found, so a later loadAndMerge tries it again.
                if (!intent.getBooleanExtra("com.bradavik.bbts.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Stores the flag under "notfound_" plus the name in the AudioCacheService preferences; for
     * example, "list2" gives the key "notfound_list2". apply updates the in-memory preferences at
     * once, so loadAndMerge sees the flag right away even before it is written to disk. The method
     * is static and takes a Context so the inner receiver can call it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null) {
                    SharedPreferences.Editor ed = sp.edit();
                    if (ed != null) {
                        ed.putBoolean("notfound_" + filename, true);
                        ed.apply();
                    }
                }
            }
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set. The loader
     * receiver then merges the current map into it and deletes that file. Nothing is sent for an
     * empty name, for the current file, or for a name flagged by markNotFound. filename must not
     * be null, because length() is called before any check.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {

            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound) {
                if (!filename.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.bradavik.bbts.extra.FILENAME", filename);
                    intent.putExtra("com.bradavik.bbts.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * If no map is registered under the name, a fresh map is created with defaultCacheSize(),
     * registered, and a load is started, so the file's contents arrive later through LOADED; in
     * that case merge has no effect. If a map is found, it is reused and wired to this service,
     * and when merge is set the outgoing map is passed into its mergeFrom. currentFileName changes
     * last, after cacheMap.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap foundMap = findMap(filename);
        if (foundMap == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapCallback);
            cacheMap.listener = cacheStatusListener;
            registerMap(filename, cacheMap);
            startLoader(filename);
        } else {
            foundMap.callback = mapCallback;
            foundMap.listener = cacheStatusListener;
            if (merge && cacheMap != null && foundMap != cacheMap) {
                foundMap.mergeFrom(cacheMap);
            }
            cacheMap = foundMap;
        }
        currentFileName = filename;
    }

    /**
     * Has three cases. The same name returns at once. When no name is set yet, the existing map is
     * carried into the new file with merge. Otherwise the old map is registered and saved under
     * the old name, then the switch happens without merge, so the two files stay separate. For
     * example, switching from "a" to "b" starts a save of "a", then reuses or creates and loads
     * "b". filename must not be null.
     */
    public final void changeCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                registerMap(currentFileName, cacheMap);
                saveFile(currentFileName);
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Both times start at zero, so nothing is pending until a state change, merge or load stamps
     * lastChangeTime. For example, a change at 2000 after a save that started at 1500 gives true.
     */
    private boolean hasPendingChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts when a download
     * finishes for a cache file other than the current one. KEY holds the download URI. Tracking
     * and the count change only if that URI is still in activeDownloads, so a download already
     * counted off in DOWNLOADED is not counted off twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if ("com.bradavik.bbts.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bradavik.bbts.extra.KEY");
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.bradavik.bbts.extra.PATH");

                    if (intent.getBooleanExtra("com.bradavik.bbts.extra.AUTOPLAY", false)) {
                        // A PendingIntent whose target has been cancelled throws
                        // CanceledException, which is caught so that the bookkeeping below still
                        // runs.
                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.bradavik.bbts.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target is gone; nothing to start
                            }
                        }
                    }

                    if (isActiveDownload(key)) {
                        if (activeDownloads != null) {
                            activeDownloads.remove(key);
                            // An emptied set is set back to null, which isActiveDownload reads as
                            // "nothing tracked" and addActiveDownload replaces with a new set.
                            if (activeDownloads.isEmpty()) {
                                activeDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            // The save is started while the service is still in the foreground,
                            // before stopForeground removes the notification.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // An untracked key still produces a DOWNLOADED broadcast, so listeners
                        // learn of files finished for another cache file.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.bradavik.bbts.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bradavik.bbts.extra.KEY");
                if (key != null && key.length() > 0) {

                    if (isActiveDownload(key)) {
                        if (activeDownloads != null) {
                            activeDownloads.remove(key);
                            if (activeDownloads.isEmpty()) {
                                activeDownloads = null;
                            }
                        }

                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bradavik.bbts.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bradavik.bbts.extra.KEY");
                if (key != null && key.length() > 0) {

                    if (isActiveDownload(key)) {
                        if (activeDownloads != null) {
                            activeDownloads.remove(key);
                            if (activeDownloads.isEmpty()) {
                                activeDownloads = null;
                            }
                        }

                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The AUDIO_CACHE_FILENAME extra, which enqueueDownload and cancelDownload set to
     * currentFileName on the request, is compared with the current name. A broadcast for another
     * file is applied only if cacheMap.isCached reports the URI, so such downloads update the
     * current map only where the two overlap.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.bradavik.bbts.extra.AUDIO_CACHE_FILENAME");
            boolean isForCurrentList = (filename != null && filename.equals(currentFileName));


            if ("com.bradavik.bbts.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.bradavik.bbts.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {

                    if (isForCurrentList || cacheMap.isCached(uri)) {

                        String path = intent.getStringExtra("com.bradavik.bbts.extra.TO_PATH");


                        cacheMap.setState(uri, CacheItem.State.DOWNLOADING);
                        // Adding a URI that enqueueDownload already added has no effect, because
                        // the set ignores duplicates.
                        addActiveDownload(uri);

                        Intent localIntent = new Intent();
                        localIntent.setAction("com.bradavik.bbts.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.bradavik.bbts.extra.FROM_URI", uri);
                        localIntent.putExtra("com.bradavik.bbts.extra.TO_PATH", path);

                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            }
            if ("com.bradavik.bbts.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.bradavik.bbts.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {

                    if (isForCurrentList || cacheMap.isCached(uri)) {

                        String path = intent.getStringExtra("com.bradavik.bbts.extra.TO_PATH");

                        // A finished download is marked as kept before its state becomes
                        // DOWNLOADED.
                        cacheMap.setKeep(uri, true);
                        cacheMap.setState(uri, CacheItem.State.DOWNLOADED);


                        if (intent.getBooleanExtra("com.bradavik.bbts.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.bradavik.bbts.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay target is gone; nothing to start
                                }
                            }
                        }

                        // The count drops for each download of the current file, and for another
                        // file's download only while its URI is still tracked. For example, if the
                        // current file is "a" and a broadcast for "b" carries a tracked URI, the
                        // count drops; with an untracked URI, it stays the same.
                        boolean lowerForegroundCount = true;

                        if (!isForCurrentList && !isActiveDownload((uri))) {
                            lowerForegroundCount = false;
                        }

                        // The URI leaves activeDownloads whether or not the count is lowered.
                        if (activeDownloads != null) {
                            activeDownloads.remove(uri);
                            if (activeDownloads.isEmpty()) {
                                activeDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        if (lowerForegroundCount) {
                            foregroundCount -= 1;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download that belonged to another cache file is also recorded in that file
                    // through AudioCacheUpdater. This runs even when the current map ignored the
                    // broadcast, and is skipped if the file name, URI or target path is missing.
                    if (!isForCurrentList) {

                        String toPath = intent.getStringExtra("com.bradavik.bbts.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()) {
                            if (uri != null && !uri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    Intent updaterIntent = new Intent(
                                            "com.bradavik.bbts.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);

                                    // putExtras copies every original extra first, so the three
                                    // puts that follow override any extras with the same keys.
                                    updaterIntent.putExtras(intent.getExtras());

                                    updaterIntent.putExtra("com.bradavik.bbts.extra.AUDIO_CACHE_FILENAME", filename);
                                    updaterIntent.putExtra("com.bradavik.bbts.extra.KEY", uri);
                                    updaterIntent.putExtra("com.bradavik.bbts.extra.PATH", toPath);

                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.bradavik.bbts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.bradavik.bbts.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {

                    if (isForCurrentList || cacheMap.isCached(uri)) {

                        // Missing byte counts default to 0. Both values are narrowed to int for
                        // setProgress.
                        long bytes = intent.getLongExtra("com.bradavik.bbts.extra.PROGRESS_BYTES", 0);
                        long maxBytes = intent.getLongExtra("com.bradavik.bbts.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.bradavik.bbts.extra.TO_PATH");

                        String title = "";

                        // The title is the last path segment: "/data/cache/song.mp3" gives
                        // "song.mp3". A backslash is looked for only when there is no slash; with
                        // neither, the whole path is used, and a null path leaves the title empty.
                        if (path != null) {
                            int filenamePos = path.lastIndexOf('/');
                            if (filenamePos < 0) {
                                filenamePos = path.lastIndexOf('\\');
                            }

                            if (filenamePos >= 0) {
                                title = path.substring(filenamePos + 1);
                            } else {
                                title = path;
                            }
                        }

                        // Only the text and progress change on the shared builder. notify with the
                        // id used by startForeground updates the foreground notification in place.
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) maxBytes, (int) bytes, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.bradavik.bbts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.bradavik.bbts.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {

                    if (isForCurrentList || cacheMap.isCached(uri)) {

                        cacheMap.setState(uri, CacheItem.State.CANCELLED);

                        // Unlike DOWNLOADED, a cancel for the current file lowers the count even
                        // when its URI is not tracked.
                        if (isForCurrentList || isActiveDownload(uri)) {
                            if (activeDownloads != null) {
                                activeDownloads.remove(uri);
                                if (activeDownloads.isEmpty()) {
                                    activeDownloads = null;
                                }
                            }

                            foregroundCount -= 1;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.bradavik.bbts.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.bradavik.bbts.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {

                    if (isForCurrentList || cacheMap.isCached(uri)) {

                        cacheMap.setState(uri, CacheItem.State.ERROR);

                        // A message from the downloader goes out in the FILE extra, whereas
                        // broadcastErrorMessage puts the message in ERROR_MESSAGE and the URI in
                        // FILE. Without a message, broadcastError sends an empty FILE.
                        String errorMessage = intent.getStringExtra("com.bradavik.bbts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.bradavik.bbts.AudioCache.broadcast.ERROR");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.bradavik.bbts.extra.FILE", errorMessage);

                            broadcastManager.sendBroadcast(localIntent);
                        } else {
                            broadcastError();
                        }

                        if (isForCurrentList || isActiveDownload(uri)) {
                            if (activeDownloads != null) {
                                activeDownloads.remove(uri);
                                if (activeDownloads.isEmpty()) {
                                    activeDownloads = null;
                                }
                            }

                            foregroundCount -= 1;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the set on first use; a null set stands for no active downloads.
     */
    private void addActiveDownload(String key) {
        if (activeDownloads == null) {
            activeDownloads = new ArraySet<>();
        }

        activeDownloads.add(key);
    }

    /**
     * Returns false for a null key or while no set exists.
     */
    final boolean isActiveDownload(String key) {
        return (activeDownloads != null && key != null && activeDownloads.contains(key));
    }

    /**
     * Queues a download with no overwrite, no autoplay and no autoplay intent, and returns
     * enqueueDownload's result.
     */
    public final boolean download(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Built once and reused for every foreground and progress notification, so text set by one
     * call stays until another call changes it.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the channel onCreate creates on Android O and later.
            // setOnlyAlertOnce keeps repeated progress updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already downloading, already present on disk, or newly queued.
     * It returns false with no map, for a null or empty URI, or when a download is needed but
     * CacheSettings does not allow caching. For example, a map entry whose file was removed from
     * disk is downloaded again.
     */
    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        if (isActiveDownload(uri)) {
            result = true;
        } else {
            if (cacheMap != null) {
                if (uri != null && uri.length() > 0) {

                    boolean download = false;

                    // With overwrite set, the cache lookup is skipped, so the file is always
                    // fetched again.
                    boolean exists = (!overwrite && cacheMap.isInCache(uri));

                    if (exists) {
                        String path = cacheMap.getFilePath(uri);
                        File file = new File(path);
                        // The map can list a file that is no longer on disk. Only an existing file
                        // counts as already cached, and its state is reset to READY.
                        if (file.exists()) {
                            cacheMap.setState(uri, CacheItem.State.READY);
                            broadcastAlreadyInCache(uri, path);
                            result = true;
                        } else {
                            download = true;
                        }
                    } else {
                        download = true;
                    }

                    if (download && CacheSettings.isCachingAllowed()) {

                        result = true;

                        // Every download queued enters the foreground and adds one to
                        // foregroundCount (only a download's end takes it back). The builder is
                        // shared, so the content text left by progress updates is reset here.
                        Notification notification = getNotificationBuilder()
                                    .setContentText("")
                                    .build();
                        startForegroundNotification(notification);

                        cacheMap.setState(uri, CacheItem.State.QUEUED);


                        // The cache directory is created before the temp path is derived and the
                        // downloader is started. mkdirs simply returns false when the directory
                        // already exists.
                        File cacheDir = new File(cacheMap.getDirectory());
                        cacheDir.mkdirs();

                        // The temp path is stored in the map, while TO_PATH carries the final file
                        // path.
                        String temp = cacheMap.createTempPath(uri);
                        cacheMap.setTempPath(uri, temp);


                        Intent intent = new Intent(this, FileDownloader.class);

                        intent.putExtra("com.bradavik.bbts.extra.FROM_URI", uri);
                        intent.putExtra("com.bradavik.bbts.extra.TO_PATH", cacheMap.getFilePath(uri));

                        intent.putExtra("com.bradavik.bbts.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.bradavik.bbts.extra.AUTOPLAY", autoplay);

                        // The receiver reads the same AUDIO_CACHE_FILENAME key on the downloader's
                        // broadcasts to decide isForCurrentList.
                        intent.putExtra("com.bradavik.bbts.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("com.bradavik.bbts.extra.TIMESTAMP", System.currentTimeMillis());

                        if (autoplayIntent != null) {
                            intent.putExtra("com.bradavik.bbts.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }

                        // The downloader is always sent OVERWRITE false; this method's overwrite
                        // argument only decides whether the cache lookup above is skipped.
                        intent.putExtra("com.bradavik.bbts.extra.OVERWRITE", false);

                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.bradavik.bbts.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);


                        startService(intent);

                        // A URI is tracked only once its download has been started, never when it
                        // was found already cached.
                        addActiveDownload(uri);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sends a cancel only for QUEUED or DOWNLOADING items. State and counts change only when the
     * downloader's CANCELLED broadcast is received.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {

                CacheItem.State state = cacheMap.getState(uri);
                if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {

                    Intent intent = new Intent("com.bradavik.bbts.FileDownloader.action.CANCEL", null,
                            this.getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.bradavik.bbts.extra.FROM_URI", uri);
                    intent.putExtra("com.bradavik.bbts.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.bradavik.bbts.extra.AUDIO_CACHE_FILENAME", currentFileName);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true as soon as a deletion is attempted for a URI in the cache while caching is
     * allowed, before the file is gone. The FileDeleter callback then reports the result through
     * broadcastDeleted or an error broadcast. If the file is already missing, the entry is reset
     * to READY with keep cleared, and no broadcast is sent.
     */
    public final boolean deleteCached(final String uri) {
        boolean result = false;
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {

                if (CacheSettings.isCachingAllowed() && cacheMap.isInCache(uri)) {
                    result = true;
                    final String path = cacheMap.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        cacheMap.setKeep(uri, false);
                                        cacheMap.setState(uri, CacheItem.State.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            cacheMap.setKeep(uri, false);
                            cacheMap.setState(uri, CacheItem.State.READY);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * This and the accessors below return an empty string, false or CacheItem.empty(), or do
     * nothing, while cacheMap is null, which is the case after onDestroy.
     */
    public final String getCurrentPath() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    public final boolean isInCache(String uri) {
        if (cacheMap != null) {
            return cacheMap.isInCache(uri);
        }
        return false;
    }

    public final void setKeep(String uri, boolean keep) {
        if (cacheMap != null) {
            cacheMap.setKeep(uri, keep);
        }
    }

    public final void setSize(String uri, int sizeInMbs) {
        if (cacheMap != null) {
            cacheMap.setSize(uri, sizeInMbs);
        }
    }

    public final void setState(String uri, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    public final void setSizeAndState(String uri, int sizeInMbs, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setSizeAndState(uri, sizeInMbs, state);
        }
    }

    public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }

    public final String getTempPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(uri);
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }


    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * Created in onCreate and used by every broadcast helper and by registration of the receivers.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;

    /**
     * Each receiver field is non-null exactly while it is registered, which lets onCreate and
     * onDestroy register and unregister each one only once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * Goes up once per download that enqueueDownload queues and down once per finished,
     * cancelled or failed download that this service tracked. It is clamped at zero, and reaching
     * zero saves pending changes and leaves the foreground.
     */
    private int foregroundCount;
    /**
     * Holds URIs whose downloads this service counts in foregroundCount; null when empty.
     */
    private Set<String> activeDownloads;

    /**
     * An empty name means no cache file has been chosen, which changeCurrentFile treats as the
     * first selection.
     */
    private String currentFileName = "";
    /**
     * Holds the name of the save being tracked, or "" when there is none; set to "" in onCreate.
     */
    private String savingFileName;
    /**
     * Holds the name of the plain load being tracked, or "" when there is none; merge loads are
     * not recorded here.
     */
    private String loadingFileName;
    private String pendingLoadFileName = "";
    private AudioCacheMap cacheMap;

    /**
     * Wall-clock milliseconds. hasPendingChanges compares the first two; saveStartTime holds the
     * start of the running save until SAVED copies it into lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Static, so maps registered by one service instance are still found by later instances.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. IMPORTANCE_LOW shows notifications
        // without sound, and the channel is hidden on the lock screen and shows no badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A map is created with defaultCacheSize() and is not registered under any name until a
        // file is chosen.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapCallback);
        }

        cacheMap.listener = cacheStatusListener;


        // Receivers are registered here so that replies from helper services started later are
        // delivered to this instance.
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.bradavik.bbts.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.bradavik.bbts.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.bradavik.bbts.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.bradavik.bbts.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.bradavik.bbts.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.bradavik.bbts.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.bradavik.bbts.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.bradavik.bbts.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.bradavik.bbts.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.bradavik.bbts.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.bradavik.bbts.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.bradavik.bbts.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.bradavik.bbts.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.bradavik.bbts.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.bradavik.bbts.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    /**
     * intent and its action must not be null here. SAVE_CACHE and LOAD_CACHE fall back to
     * currentFileName when no FILENAME is given; if both are empty, startSaver and startLoader
     * ignore the empty name. START_NOT_STICKY means the system does not recreate the service after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals("com.bradavik.bbts.AudioCache.action.START")) {
            // Starting the service is all this action does
        } else if (action.equals("com.bradavik.bbts.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.bradavik.bbts.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            // With ONLY_IF_CHANGED the save runs only when hasPendingChanges is true; otherwise it
            // always runs.
            if (intent.getBooleanExtra("com.bradavik.bbts.extra.ONLY_IF_CHANGED", false)) {
                if (hasPendingChanges()) {
                    saveFile(filename);
                }
            } else {
                saveFile(filename);
            }
        } else if (action.equals("com.bradavik.bbts.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.bradavik.bbts.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            startLoader(filename);
        } else if (action.equals("com.bradavik.bbts.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.bradavik.bbts.AudioCache.action.DOWNLOAD")) {
            enqueueDownload(intent.getStringExtra("com.bradavik.bbts.extra.FROM_URI"),
                    intent.getBooleanExtra("com.bradavik.bbts.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.bradavik.bbts.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.bradavik.bbts.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.bradavik.bbts.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.bradavik.bbts.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so replies from helper services still running are no
     * longer handled. savingFileName is cleared before the final saveIfChanged, so that save
     * starts even if a save of the same name was running. Afterwards the map's callback and
     * listener are detached so it no longer calls into this service, and cacheMap is dropped; a
     * registered map stays in cacheRegistry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.listener = null;
            cacheMap.callback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each broadcast helper sends an in-process local broadcast with CATEGORY_DEFAULT, the
     * category every receiver registered in onCreate also adds.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.bradavik.bbts.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bradavik.bbts.extra.FROM_URI", uri);
        localIntent.putExtra("com.bradavik.bbts.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.bradavik.bbts.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bradavik.bbts.extra.FROM_URI", uri);
        localIntent.putExtra("com.bradavik.bbts.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.bradavik.bbts.AudioCache.broadcast.SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bradavik.bbts.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.bradavik.bbts.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bradavik.bbts.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.bradavik.bbts.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bradavik.bbts.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.bradavik.bbts.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bradavik.bbts.extra.FROM_URI", uri);
        localIntent.putExtra("com.bradavik.bbts.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sends ERROR with an empty FILE, for failures that carry no message or file name.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.bradavik.bbts.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bradavik.bbts.extra.FILE", "");

        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.bradavik.bbts.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bradavik.bbts.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.bradavik.bbts.extra.FILE", file);

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Passed as the first constructor argument of every map this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Set on every map this service creates or adopts. It turns the map's own delete results into
     * DELETED broadcasts, or ERROR broadcasts with a localized message naming the path.
     */
    private AudioCacheMap.Callback mapCallback = new AudioCacheMap.Callback() {
        @Override
        public void onDeleted(String key, String filePath, boolean result) {
            if (result) {
                broadcastDeleted(key, filePath);
            } else {

                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Each state change in a wired map stamps lastChangeTime, which makes hasPendingChanges true
     * so a later saveIfChanged writes the map. The change is then broadcast as STATUS_CHANGE with
     * the state's enum name and the URI, and passed on to statusListener when one is set.
     */
    private AdHelper.StatusListener cacheStatusListener = new AdHelper.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();
            Intent localIntent = new Intent();
            localIntent.setAction("com.bradavik.bbts.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.bradavik.bbts.extra.STATUS", state.name());
            localIntent.putExtra("com.bradavik.bbts.extra.FILE", uri);

            broadcastManager.sendBroadcast(localIntent);

            if (statusListener != null) {
                statusListener.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AdHelper.StatusListener statusListener;
}
