/*
 * Runs a track-info lookup off the main thread through AsyncTask, with each subclass supplying the
 * background work. onPostExecute then hands the resulting StreamStats to the stored callback on
 * the main thread.
 */
package com.bradavik.ads;

import android.os.AsyncTask;

/**
 * Looks up what the info dialog shows about a track on a background thread and hands the result
 * to its callback on the main thread. A cancelled task reports nothing, so a dialog the user
 * closed stays closed.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, StreamStats> {

    public interface InfoTaskCallback {
        void onInfoLoaded(StreamStats stats);

        /**
         * Reports a failed lookup just before onInfoLoaded delivers StreamStats.empty(). message
         * is the address that was looked up. messageId says why: -1 the server's status page is
         * not one, -2 the server could not be reached, -3 the server answered with an HTTP error.
         */
        default void onError(String message, int messageId) {}
    }

    /**
     * Set once at construction, and onPostExecute calls it without a check, so it must not be
     * null.
     */
    final InfoTaskCallback callback;

    InfoTask(InfoTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        callback.onInfoLoaded(stats);
    }
}
