package com.bradavik.ads;

import android.os.AsyncTask;

// SHELL: to be written for real.
public abstract class InfoTask<P> extends AsyncTask<P, Void, StreamStats> {
    public interface InfoTaskCallback {
        void onInfoLoaded(StreamStats stats);
        default void onError(String message, int messageId) {}
    }
}
