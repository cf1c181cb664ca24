/*
 * onHandleIntent reads the track, its folder and the sound type from the intent. copy then opens a
 * source through open (asset, cached file or web) and writes the file, register replaces any
 * MediaStore row for that path, and RingtoneManager takes the returned entry as the default. The
 * result starts as the error action, so only getting through the last step turns it into success.
 * IntentService handles its intents one at a time on its worker thread.
 */
package com.bradavik.ads;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist track the system's ringtone, notification sound or alarm sound (the
 * RingtoneManager type in RINGTONE_TYPE): copies it into the public directory for that kind of
 * sound, registers the copy with MediaStore as that kind, and makes it the default. Answers with
 * the local broadcast RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extras and broadcast actions share this prefix, so senders and receivers have to build the
     * same strings.
     */
    private static final String PREFIX = "com.bradavik.bbts.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";
    /** The cache list both screens make current in AudioCacheService. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type gives 0, which matches no RingtoneManager constant, so directoryFor picks
        // the ringtones directory.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        String result = BROADCAST_ERROR;
        try {
            File file = copy(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item.title, type));
            result = BROADCAST_RINGTONE_SET;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        // LocalBroadcastManager matches categories too, so a receiver's filter must include
        // CATEGORY_DEFAULT to get this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the track under its own file name into the type's public directory, where the
     * system's sound pickers look.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        directory.mkdirs();
        // The name is the URL's last path segment, so setting the same track again overwrites the
        // same file, which register's delete then matches.
        File file = new File(directory, Uri.parse(item.url).getLastPathSegment());
        // The source is opened first, so a track that cannot be read leaves no file behind.
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            // Resources close in reverse order, output first; bytes pass through in 8 KB chunks
            // until read returns -1.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /**
     * A bundled track is read from the assets under the playlist's folder, a web file from its
     * cached copy when there is one, else from the web.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "music" and url "a.mp3" the asset path is "music/a.mp3"; a null or empty
            // folder uses the url alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        // A null map means no cache list is known under that name, and the track is fetched from
        // the web.
        AudioCacheMap cacheMap = AudioCacheService.findMap(CACHE_FILENAME);
        if (cacheMap != null && cacheMap.isInCache(item.url)) {
            File cached = new File(cacheMap.getFilePath(item.url));
            // An indexed track whose file no longer exists falls through to the web.
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        int status = connection.getResponseCode();
        // Any status but 200 becomes an IOException, so onHandleIntent broadcasts ERROR.
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + item.url);
        }
        // The connection stays open for copy to read; copy's try block closes the stream.
        return connection.getInputStream();
    }

    /**
     * Adds the copy to MediaStore as a sound of the given type only, and returns its entry.
     */
    private Uri register(File file, String title, int type) throws IOException {
        ContentResolver resolver = getContentResolver();
        String path = file.getAbsolutePath();
        // A track set as this type before already has an entry for this path: the new one
        // replaces it, so the pickers list the sound once.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                new String[]{path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The MIME type is guessed from the file's extension.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // For the three known types exactly one of these flags is true; IS_MUSIC false keeps the
        // sound from being listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null insert result becomes an IOException, so the default is never set to a missing
        // entry.
        if (uri == null) {
            throw new IOException("MediaStore did not take " + path);
        }
        return uri;
    }

    /**
     * Maps the RingtoneManager type to Environment's public directory name; TYPE_RINGTONE and any
     * other value go to ringtones.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
