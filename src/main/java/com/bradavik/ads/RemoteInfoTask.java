package com.bradavik.ads;

// SHELL: to be written for real.
public class RemoteInfoTask extends InfoTask<String> {
    public RemoteInfoTask(InfoTaskCallback callback) {}
    @Override protected StreamStats doInBackground(String... params) { return null; }
}
