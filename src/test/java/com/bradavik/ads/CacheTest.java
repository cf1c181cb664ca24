/*
 * Robolectric tests that drive AudioCacheService through its intents and direct calls against
 * local HTTP servers from Host.serve. They check what shows up in the cache index, on disk, in
 * notifications and in the local broadcasts that setUp records. Servers that hold a download at
 * its halfway point on a shared latch let tests inspect a running download, switch lists or cancel
 * it. Index files are written and read with AudioCacheSaver and AudioCacheLoader to check what a
 * save or a download left behind.
 */
package com.bradavik.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The download cache through AudioCacheService as the screens and its intents reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Bytes in each half of the held download; the whole body is 2 × 20000 = 40000 bytes.
     */
    private static final int HALF = 20000;

    private Application app;
    private AudioCacheService cache;
    /**
     * The last segment of each cache broadcast's action, such as SAVED, in order of arrival.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /** Released to let a held download (see heldServer) send its second half. */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() {
        // These are all the list file names the tests use; registering null for each makes a test
        // start with no map in memory under any of them.
        for (String name : new String[] {"list.dat", "other.dat", "screen.dat", "audio_cache.dat"}) {
            AudioCacheService.registerMap(name, null);
        }
        app = Host.app();
        cache = Host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"SAVED", "LOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction("com.bradavik.bbts.AudioCache.broadcast." + action);
        }
        // A filter without CATEGORY_DEFAULT would not match broadcasts that carry that category,
        // as SetRingtoneService's do.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // "...broadcast.SAVED" is stored as "SAVED".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases any held server thread, which would otherwise wait up to 60 seconds after a
        // test that never released it.
        release.countDown();
    }

    /** A server that sends an audio file's first half, then waits for release before the rest. */
    private String heldServer() {
        return Host.serve(exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The fixed length of 40000 gives the client a total, which becomes the notification's
            // progress maximum.
            exchange.sendResponseHeaders(200, 2 * HALF);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body(), 0, HALF);
                // Flushing makes the first half reach the client before the wait, so progress
                // above 0 shows the download is held midway.
                out.flush();
                release.await(60, TimeUnit.SECONDS);
                out.write(body(), HALF, HALF);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }) + "/music/track.mp3";
    }

    private static byte[] body() {
        byte[] body = new byte[2 * HALF];
        for (int i = 0; i < body.length; i++) {
            // The cast wraps every 256 bytes (300 becomes 44), so bytes that land in the wrong
            // place change the content and fail assertArrayEquals.
            body[i] = (byte) i;
        }
        return body;
    }

    private Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null once the service has cancelled the download notification.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private PendingIntent autoplayIntent() {
        return PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0);
    }

    private boolean autoplaySent() {
        // Broadcasts the app has sent, as Robolectric's shadow records them.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("test.AUTOPLAY".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** An entry that is kept, with its file in the cache. */
    private File cached(String uri) throws IOException {
        // The entry is made before its path is asked for, and the parent directory is created
        // because the cache directory may not exist yet.
        cache.setKeep(uri, true);
        cache.setState(uri, CacheItem.State.DOWNLOADED);
        File file = new File(cache.getFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    @Test
    public void downloadIntentFetchesTrackWithProgressThenAutoplays() throws Exception {
        String uri = heldServer();
        app.startService(new Intent("com.bradavik.bbts.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra("com.bradavik.bbts.extra.FROM_URI", uri)
                .putExtra("com.bradavik.bbts.extra.AUTOPLAY", true)
                .putExtra("com.bradavik.bbts.extra.AUTOPLAY_INTENT", autoplayIntent()));

        // Progress above 0 means the first half has arrived and the server is now waiting on
        // release.
        Host.runUntil(() -> downloadNotification() != null
                && downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(2 * HALF, downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.State.DOWNLOADING, cache.getItem(uri).state);
        release.countDown();

        Host.runUntil(() -> cache.getItem(uri).state == CacheItem.State.DOWNLOADED && autoplaySent());
        CacheItem item = cache.getItem(uri);
        // A download started by the intent leaves its entry kept.
        assertTrue(item.keep);
        // The service's path for the uri and the screens' path for the entry's file are one file.
        assertEquals(cache.getFilePath(uri), cache.getFilePath(item.filePath));
        assertArrayEquals(body(), Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        // No .tmp file is left behind once the download has finished.
        assertFalse(new File(cache.getFilePath(uri) + ".tmp").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(downloadNotification());
    }

    @Test
    public void saveCacheWritesIndexThatLoadsBack() throws Exception {
        String uri = "http://127.0.0.1/music/saved.mp3";
        // The entry has to be in the map before the save for the index to hold it.
        cached(uri);
        app.startService(new Intent("com.bradavik.bbts.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra("com.bradavik.bbts.extra.FILENAME", "list.dat"));
        Host.runUntil(() -> broadcasts.contains("SAVED"));
        // The save runs in AudioCacheSaver, which goes to the foreground under its own
        // notification id.
        assertEquals(R.id.audio_cache_saver_notification,
                shadowOf(Host.service(AudioCacheSaver.class)).getLastForegroundNotificationId());

        // A screen binding a fresh start of the app: nothing in memory, the index comes from the file.
        AudioCacheService.registerMap("list.dat", null);
        cache.changeCurrentFile("list.dat");
        // The load from list.dat runs in the background, so right after the switch the entry is
        // not there yet.
        assertFalse(cache.isCached(uri));
        Host.runUntil(() -> broadcasts.contains("LOADED"));
        CacheItem item = cache.getItem(uri);
        assertTrue(item.keep);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        // The index keeps the file path relative to the audio_cache directory under the app's
        // files directory.
        assertEquals(cache.getFilePath(uri), app.getFilesDir() + "/audio_cache/" + item.filePath);
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsLeftForTheNextSave() throws Exception {
        String during = "http://127.0.0.1/music/during.mp3";
        // This first change gives the ONLY_IF_CHANGED save something to write.
        cache.setState("http://127.0.0.1/music/before.mp3", CacheItem.State.QUEUED);
        Intent save = new Intent("com.bradavik.bbts.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra("com.bradavik.bbts.extra.FILENAME", "list.dat")
                .putExtra("com.bradavik.bbts.extra.ONLY_IF_CHANGED", true);
        app.startService(save);
        Host.runStartedServices();
        // The saver has written the file; its SAVED still waits on the main thread.
        do {
            Thread.sleep(10);
        } while (!app.getFileStreamPath("list.dat").exists());
        // This change falls between the write and SAVED; the second ONLY_IF_CHANGED save must
        // still treat the list as changed.
        cache.setState(during, CacheItem.State.QUEUED);
        Host.runUntil(() -> broadcasts.contains("SAVED"));

        app.startService(save);
        // A lastIndexOf beyond indexOf means a second SAVED has arrived.
        Host.runUntil(() -> broadcasts.lastIndexOf("SAVED") > broadcasts.indexOf("SAVED"));
        assertEquals(CacheItem.State.QUEUED, AudioCacheLoader.read(app, "list.dat").getItem(during).state);
    }

    @Test
    public void loadAndMergeTakesScreenFileThenDeletesIt() throws Exception {
        String screenUri = "http://127.0.0.1/music/screen.mp3";
        AudioCacheMap screenMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        screenMap.setKeep(screenUri, true);
        // The other list exists only on disk before the merge.
        AudioCacheSaver.write(app, "screen.dat", screenMap);

        cache.changeCurrentFile("list.dat");
        String currentUri = "http://127.0.0.1/music/current.mp3";
        cache.setState(currentUri, CacheItem.State.QUEUED);
        cache.loadAndMerge("screen.dat");
        Host.runUntil(() -> broadcasts.contains("LOADED") && !app.getFileStreamPath("screen.dat").exists());
        // The merge keeps the current list's own entry and leaves no map registered under the
        // merged file's name.
        assertTrue(cache.isInCache(screenUri));
        assertEquals(CacheItem.State.QUEUED, cache.getItem(currentUri).state);
        assertNull(AudioCacheService.findMap("screen.dat"));
    }

    @Test
    public void deleteIntentRemovesCachedFile() throws Exception {
        String uri = "http://127.0.0.1/music/delete.mp3";
        File file = cached(uri);
        app.startService(new Intent("com.bradavik.bbts.AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra("com.bradavik.bbts.extra.FROM_URI", uri));
        Host.runUntil(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isInCache(uri));
        // The entry stays in the index after the delete, reset to READY.
        assertEquals(CacheItem.State.READY, cache.getItem(uri).state);
    }

    @Test
    public void webPageAndHttpErrorAreRefused() {
        // One server answers 200 with an HTML page, the other 404 with audio bytes.
        String page = Host.serve(200, "text/html; charset=utf-8", "<html></html>".getBytes()) + "/track.mp3";
        String missing = Host.serve(404, "audio/mpeg", new byte[10]) + "/track.mp3";
        // download accepts both requests; they fail only once the responses come in.
        assertTrue(cache.download(page));
        assertTrue(cache.download(missing));
        Host.runUntil(() -> cache.getItem(page).state == CacheItem.State.ERROR
                && cache.getItem(missing).state == CacheItem.State.ERROR);
        for (String uri : new String[] {page, missing}) {
            assertFalse(cache.isInCache(uri));
            // Neither refusal leaves a file at the track's path.
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
        assertTrue(broadcasts.contains("ERROR"));
        assertNull(downloadNotification());
    }

    @Test
    public void cancelStopsRunningDownload() {
        // Until released, the server sends a little every 10 ms and never ends (chunked); after,
        // it sends an empty file.
        String uri = Host.serve(exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                while (release.getCount() > 0) {
                    out.write(new byte[100]);
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }) + "/endless.mp3";
        cache.download(uri);
        // Waits until the download is running before cancelling it.
        Host.runUntil(() -> cache.getItem(uri).state == CacheItem.State.DOWNLOADING);
        cache.cancelDownload(uri);
        Host.runUntil(() -> cache.getItem(uri).state == CacheItem.State.CANCELLED);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        // Neither the file nor its .tmp remains after the cancel.
        assertFalse(new File(cache.getFilePath(uri) + ".tmp").exists());
        assertNull(downloadNotification());

        // The cancel does not stop a later request for the same track.
        release.countDown();
        assertTrue(cache.download(uri));
        Host.runUntil(() -> cache.getItem(uri).state == CacheItem.State.DOWNLOADED);
    }

    @Test
    public void cachedFileIsNotFetchedAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        String uri = Host.serve(exchange -> {
            requests.incrementAndGet();
            // Answering 500 would turn any fetch into an error; the count shows whether one was
            // made.
            exchange.sendResponseHeaders(500, -1);
        }) + "/cached.mp3";
        cached(uri);
        assertTrue(cache.download(uri));
        Host.runUntil(() -> broadcasts.contains("ALREADY_IN_CACHE"));
        // Gives a late request time to reach the server before the count is checked.
        Host.settle(200);
        assertEquals(0, requests.get());
        // After the already-in-cache answer the entry reads READY, not DOWNLOADED as cached set
        // it.
        assertEquals(CacheItem.State.READY, cache.getItem(uri).state);
        // Nothing is downloading, so the service is not left in the foreground.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void downloadForListNoLongerCurrentUpdatesThatList() throws Exception {
        String uri = heldServer();
        cache.changeCurrentFile("list.dat");
        cache.enqueueDownload(uri, false, true, autoplayIntent());
        Host.runUntil(() -> downloadNotification() != null
                && downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // The current list changes while the download is held midway.
        cache.changeCurrentFile("other.dat");
        release.countDown();

        Host.runUntil(() -> autoplaySent() && shadowOf(cache).isForegroundStopped());
        // The list the download started for, read from its file, holds the finished entry.
        CacheItem item = AudioCacheLoader.read(app, "list.dat").getItem(uri);
        assertTrue(item.keep);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertTrue(new File(cache.getFilePath(uri)).exists());
        // The list that is current now does not have it.
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void screenSyncsTheSavedIndexAtItsFirstStart() throws Exception {
        String server = Host.serve(200, "audio/mpeg", body());
        String downloaded = server + "/downloaded.mp3";
        String queued = server + "/queued.mp3";
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // One entry already downloaded, with its file written below, and one only queued.
        saved.setState(downloaded, CacheItem.State.DOWNLOADED);
        saved.setState(queued, CacheItem.State.QUEUED);
        new File(saved.getDirectory()).mkdirs();
        Files.write(new File(saved.getFilePath(downloaded)).toPath(), body());
        // Saved as audio_cache.dat, the file name SetRingtoneService also looks up.
        AudioCacheSaver.write(app, "audio_cache.dat", saved);
        // Each track is given as four values: title, URL, an empty value and "REMOTE".
        Screens.savePlaylist(Screens.B_PLAYLIST, "Downloaded", downloaded, "", "REMOTE", "Queued", queued, "", "REMOTE");

        Screens.open(Audioplayer_1602431450_dde6723f19.class);
        // Opening the screen loads the saved index, keeps the downloaded entry and fetches the
        // queued one.
        Host.runUntil(() -> cache.isInCache(downloaded) && cache.getItem(queued).state == CacheItem.State.DOWNLOADED);
        assertArrayEquals(body(), Files.readAllBytes(new File(cache.getFilePath(queued)).toPath()));
    }

    @Test
    public void mapPastItsSizeDropsOldestUnkeptEntryAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map of size 2 whose callback records each deletion as key, path and result.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.Callback() {
            @Override
            public void onDeleted(String key, String filePath, boolean result) {
                deleted.add(key + " " + filePath + " " + result);
            }
        });
        map.setKeep("http://h/kept.mp3", true);
        map.setState("http://h/old.mp3", CacheItem.State.DOWNLOADED);
        File oldFile = new File(map.getFilePath("http://h/old.mp3"));
        oldFile.getParentFile().mkdirs();
        // An empty file for the old entry, so its deletion can be checked.
        new FileOutputStream(oldFile).close();

        // The third entry takes the map past 2: the kept entry stays even though it is the oldest,
        // and the old one goes.
        map.setState("http://h/new.mp3", CacheItem.State.QUEUED);
        // The test waits in case the deletion is reported later.
        Host.runUntil(() -> !deleted.isEmpty());
        assertEquals("http://h/old.mp3 " + oldFile.getPath() + " true", deleted.get(0));
        assertFalse(oldFile.exists());
        assertFalse(map.isCached("http://h/old.mp3"));
        assertTrue(map.isCached("http://h/kept.mp3"));
        assertTrue(map.isCached("http://h/new.mp3"));
    }
}
