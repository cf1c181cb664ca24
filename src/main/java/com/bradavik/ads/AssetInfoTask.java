/*
 * Delivers empty stream stats for a bundled track, after closing the descriptor the task is
 * handed.
 */
package com.bradavik.ads;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Info for a bundled track. A file has no server status, so the task only closes the descriptor
 * the screen opened for it and delivers StreamStats.empty(): the dialog then shows the item's own
 * title and description.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    public AssetInfoTask(InfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected StreamStats doInBackground(AssetFileDescriptor... params) {
        try {
            // Only params[0] is used, and the result never depends on the descriptor's content.
            params[0].close();
        } catch (IOException e) {
            // Nothing was read from it, so the result stands.
        }
        return StreamStats.empty();
    }
}
