/*
 * Turns a playback position into a minutes-and-seconds string.
 */
package com.mivorio.dev137436.app255822;

import java.util.Locale;

/**
 * Formats playback positions for the time view.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * @param ms A position in milliseconds.
     * @return Minutes and two-digit seconds, such as "0:00" or "75:03".
     */
    public static String format(int ms) {
        // Negative positions count as zero, and whole seconds are truncated. For example, 4503999
        // ms gives 4503 s, formatted as "75:03"; the US locale keeps the digits ASCII.
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
