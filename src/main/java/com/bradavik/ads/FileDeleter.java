package com.bradavik.ads;

import android.os.AsyncTask;

// SHELL: to be written for real.
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback { void onResult(boolean result); }
    public FileDeleter(DeleteCallback callback) {}
    @Override protected Boolean doInBackground(String... paths) { return null; }
}
