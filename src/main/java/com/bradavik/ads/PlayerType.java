/*
 * Two-constant enum selecting the remote playback mode; it carries no data.
 */
package com.bradavik.ads;

/**
 * How remote tracks are played: streamed while they download, or from the download cache.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
