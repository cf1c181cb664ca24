package com.bradavik.ads;

// SHELL: to be written for real.
public class StreamInfoTask extends InfoTask<String> {
    public StreamInfoTask(InfoTaskCallback callback) {}
    @Override protected StreamStats doInBackground(String... params) { return null; }
}
