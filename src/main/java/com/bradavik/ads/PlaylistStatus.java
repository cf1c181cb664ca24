/*
 * Lists the states of loading, expanding and saving a playlist; preferences store the constant's
 * name.
 */
package com.bradavik.ads;

/**
 * The playlist managers' status, stored in preferences by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
