/*
 * Each request runs on the IntentService's single worker thread, so downloads happen one after
 * another. CANCEL is recorded on the main thread into cancelTimes, a concurrent map shared by both
 * threads. A request first checks for an existing target and for a cancel, then streams the body
 * into the temp file, checking the cancel before every read. Only a full, uncancelled read is
 * renamed onto the target. Every IOException deletes the temp and becomes an ERROR broadcast
 * carrying the exception's message.
 */
package com.bradavik.ads;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, for AudioCacheService. It
 * reports DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR as local broadcasts that echo
 * the request's extras, so the service knows the list the download was queued for and what to
 * play afterwards. The file is written next to TO_PATH (plus ".tmp", as
 * AudioCacheMap.createTempPath names it) and takes its name only when complete.
 */
public class FileDownloader extends IntentService {

    /**
     * Only the FROM_URI and TIMESTAMP extras of an intent with this action are read.
     */
    private static final String ACTION_CANCEL = "com.bradavik.bbts.FileDownloader.action.CANCEL";

    /**
     * The TIMESTAMP of the last CANCEL for each uri. A download is cancelled when it was queued
     * (its own TIMESTAMP) before that, so a CANCEL never stops a later request for the same uri.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, not queued behind the download it cancels: the running download
        // sees it before its next read.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // put replaces the stored time, so only the latest CANCEL per uri counts, even one
            // with an older TIMESTAMP. A missing TIMESTAMP records 0.
            cancelTimes.put(intent.getStringExtra("com.bradavik.bbts.extra.FROM_URI"),
                    intent.getLongExtra("com.bradavik.bbts.extra.TIMESTAMP", 0));
        }
        // The CANCEL intent still reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // TO_PATH is required: new File(null) throws NullPointerException.
        File target = new File(intent.getStringExtra("com.bradavik.bbts.extra.TO_PATH"));
        // Without OVERWRITE a file already at TO_PATH is the download.
        if (!intent.getBooleanExtra("com.bradavik.bbts.extra.OVERWRITE", false) && target.exists()) {
            // This DOWNLOADED makes no network request and sends no DOWNLOADING first.
            send(answer("com.bradavik.bbts.FileDownloader.broadcast.DOWNLOADED", intent));
            return;
        }
        // Checked before anything is sent, so a request cancelled while still queued gets only
        // CANCELLED.
        if (isCancelled(intent)) {
            send(answer("com.bradavik.bbts.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }
        // Sent before connecting, so a failed connection follows it with ERROR.
        send(answer("com.bradavik.bbts.FileDownloader.broadcast.DOWNLOADING", intent));

        // A leftover .tmp from an earlier attempt is truncated when FileOutputStream opens it.
        File temp = new File(target.getPath() + ".tmp");
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(intent.getStringExtra("com.bradavik.bbts.extra.FROM_URI")).openConnection();
            // The header must be set before getResponseCode, which sends the request.
            urlConnection.setRequestProperty("Accept", intent.getStringExtra("com.bradavik.bbts.extra.ACCEPT_HEADER"));

            int code = urlConnection.getResponseCode();
            // Only 200 counts; any other code ends in ERROR with a message such as "HTTP 404 Not
            // Found".
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + urlConnection.getResponseMessage());
            }
            // A server that answers with a web page (an error or login page) has no track to give.
            String contentType = urlConnection.getContentType();
            // Parameters and case are dropped: "Text/HTML; charset=UTF-8" becomes "text/html".
            // Locale.US keeps the lowercasing the same on every device locale.
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.bradavik.bbts.extra.UNACCEPTABLE_MIME_TYPES");
            // UNACCEPTABLE_MIME_TYPES must be present: without it the list is null and this line
            // throws.
            if (unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType);
            }

            // -1 when the server gives no length; it goes out in TOTAL_BYTES unchanged.
            long totalBytes = urlConnection.getContentLengthLong();
            long bytes = 0;
            // Starting at 0 makes the first read send a progress report at once.
            long lastProgressTime = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = urlConnection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                int count;
                // The cancel check runs before each read, so a CANCEL stops the download within
                // one 8192-byte buffer, or once a blocked read returns.
                while (!isCancelled(intent) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // At most two progress reports a second: each one redraws a notification.
                    long now = System.currentTimeMillis();
                    // Example: reads 300 ms and 600 ms after a report; the first is skipped, the
                    // second is sent.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        send(answer("com.bradavik.bbts.FileDownloader.broadcast.PROGRESS", intent)
                                .putExtra("com.bradavik.bbts.extra.PROGRESS_BYTES", bytes)
                                .putExtra("com.bradavik.bbts.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
            // Checked again after the streams close, so a CANCEL that arrives after the last read
            // still discards the complete temp file.
            if (isCancelled(intent)) {
                temp.delete();
                send(answer("com.bradavik.bbts.FileDownloader.broadcast.CANCELLED", intent));
            } else if (temp.renameTo(target)) {
                send(answer("com.bradavik.bbts.FileDownloader.broadcast.DOWNLOADED", intent));
            } else {
                throw new IOException("Unable to write " + target.getPath());
            }
        } catch (IOException e) {
            // This also runs when the failure came before the temp existed; delete then just
            // returns false.
            temp.delete();
            send(answer("com.bradavik.bbts.FileDownloader.broadcast.ERROR", intent)
                    .putExtra("com.bradavik.bbts.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (urlConnection != null) {
                // Runs on success, cancel and error alike.
                urlConnection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        // A uri never cancelled has no entry. Example: a CANCEL with TIMESTAMP 200 cancels
        // requests queued with 150 or 200, but not one with 250.
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.bradavik.bbts.extra.FROM_URI"));
        return cancelTime != null && cancelTime >= request.getLongExtra("com.bradavik.bbts.extra.TIMESTAMP", 0);
    }

    /**
     * A broadcast of the action with the request's extras.
     */
    private Intent answer(String action, Intent request) {
        Intent localIntent = new Intent(action);
        // Every category on an intent must be in a receiver's filter, so only filters that list
        // CATEGORY_DEFAULT match these broadcasts.
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so receivers get FROM_URI, TO_PATH, TIMESTAMP
        // and the rest, plus any extras added per action.
        localIntent.putExtras(request);
        return localIntent;
    }

    private void send(Intent localIntent) {
        // The broadcast stays within this app's process, and sendBroadcast returns without waiting
        // for receivers.
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
