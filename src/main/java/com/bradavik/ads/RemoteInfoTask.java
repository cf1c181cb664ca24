/*
 * Supplies the info task for a web track, which does no network work and always yields the shared
 * empty stats.
 */
package com.bradavik.ads;

/**
 * Info for a track on the web. A file has no server status, so the task delivers
 * StreamStats.empty(), and the dialog shows the item's own title and description.
 */
public class RemoteInfoTask extends InfoTask<String> {

    public RemoteInfoTask(InfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected StreamStats doInBackground(String... params) {
        return StreamStats.empty();
    }
}
