/*
 * Callback through which a finished tag read hands over its TrackInfo.
 */
package com.bradavik.ads;

/**
 * Receives a track's tags once they are read, or null when there are none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
