package com.bradavik.ads;

// SHELL: to be written for real.
public class AssetInfoTask extends InfoTask<android.content.res.AssetFileDescriptor> {
    public AssetInfoTask(InfoTaskCallback callback) {}
    @Override protected StreamStats doInBackground(android.content.res.AssetFileDescriptor... params) { return null; }
}
