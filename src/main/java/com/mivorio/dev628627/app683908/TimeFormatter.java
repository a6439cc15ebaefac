/*
 * Formats playback positions for display. For example, 61000 ms gives "1:01" and 3725000 ms gives
 * "1:02:05".
 */
package com.mivorio.dev628627.app683908;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatTime(int ms) {
        // Negative input counts as 0 and gives "0:00"; the remainder below a whole second is
        // dropped.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
