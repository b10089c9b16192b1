/*
 * Turns a millisecond count into a clock-style string, dropping the fraction of a second and
 * switching to an hours field only when needed.
 */
package com.ixlerel.dev500880.app788845;

import java.util.Locale;

/**
 * Formats playback times for the player's time labels.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * A time in milliseconds as m:ss, or as h:mm:ss from one hour on. Example: 65000 gives "1:05"
     * and 3725000 gives "1:02:05".
     */
    public static String format(int milliseconds) {
        // Integer division drops the fraction: 999 gives "0:00", and 59999 gives "0:59".
        int totalSeconds = milliseconds / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
