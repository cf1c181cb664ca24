/*
 * Reads which player type the user picked from the default shared preferences.
 */
package com.bradavik.ads;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {}

    /**
     * The "player_type" preference, a PlayerType name; STREAM when unset.
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
