/*
 * Holds the artist, album and year read from a track's tags.
 */
package com.bradavik.ads;

/**
 * What a track's own tags say about it. A field is null when the tag is absent.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
