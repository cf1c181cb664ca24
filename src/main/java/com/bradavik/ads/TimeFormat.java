/*
 * Turns a millisecond position into minutes-and-seconds text.
 */
package com.bradavik.ads;

import java.util.Locale;

/**
 * Formats playback times for the controls.
 */
public final class TimeFormat {
    private TimeFormat() {}

    /**
     * Milliseconds as "m:ss": 65000 gives "1:05". Negative values give "0:00".
     */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        // Minutes never roll into hours, so 3723000 ms gives "62:03"; division truncates, so 999
        // gives "0:00".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
