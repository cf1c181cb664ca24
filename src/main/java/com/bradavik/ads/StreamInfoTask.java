/*
 * doInBackground fetches the server's status page and parses it, and every failure goes through
 * fail, which records the URL and a negative reason code and returns the empty stats.
 * onPostExecute then reports a recorded failure through onError before handing the stats on, so
 * the error always reaches the callback first.
 */
package com.bradavik.ads;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its Shoutcast server: GET <scheme://host:port>/7.html answers
 * with one line, "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,
 * song", usually wrapped in html and body tags. A failure is reported through the callback's
 * onError with the stream's URL, followed by StreamStats.empty().
 */
public class StreamInfoTask extends InfoTask<String> {
    private static final int MALFORMED_PAGE = -1;
    private static final int UNREACHABLE = -2;
    private static final int HTTP_ERROR = -3;

    /**
     * Set by fail during doInBackground and read in onPostExecute; failedUrl stays null when the
     * page parsed.
     */
    private String failedUrl;
    private int failure;

    public StreamInfoTask(InfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected StreamStats doInBackground(String... params) {
        String url = params[0];
        try {
            // Resolving the absolute path "/7.html" against the stream URL keeps its scheme, host
            // and port and drops its path and query: a stream at /live on port 8000 is asked for
            // /7.html on port 8000.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // A Shoutcast server answers any other client with the stream itself instead of the
            // page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return fail(url, HTTP_ERROR);
                }
                try (InputStream in = connection.getInputStream()) {
                    StreamStats stats = parse(Playlist.readText(in));
                    return stats != null ? stats : fail(url, MALFORMED_PAGE);
                }
            } finally {
                // The finally runs on every return above, so the connection is released after
                // success and after a bad status alike.
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed URL is an IOException too, so it is reported as UNREACHABLE.
            return fail(url, UNREACHABLE);
        }
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        if (failedUrl != null) {
            callback.onError(failedUrl, failure);
        }
        super.onPostExecute(stats);
    }

    private StreamStats fail(String url, int reason) {
        failedUrl = url;
        failure = reason;
        return StreamStats.empty();
    }

    /**
     * Null unless the page's text has six numbers before the song; the song may itself hold
     * commas, so only the first six split it.
     */
    private static StreamStats parse(String page) {
        // fromHtml drops the tags, and limit 7 leaves any later commas inside the song:
        // "12,1,40,100,9,128,A, B" gives 12 current listeners, online 1, bitrate 128 and the song
        // "A, B".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            StreamStats stats = new StreamStats(fields[6].trim());
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.online = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            return stats;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
