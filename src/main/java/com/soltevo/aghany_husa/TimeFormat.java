/*
 * Turns a millisecond count into clock text for the player controls.
 */
package com.soltevo.aghany_husa;

import java.util.Locale;

/**
 * Formats a play position or duration for the controls.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as m:ss, or as h:mm:ss from one hour on.
     */
    public static String format(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        if (hours > 0) {
            // For example, 3,725,000 ms is 3725 s, which is 1 h, 2 min and 5 s, giving "1:02:05";
            // Locale.US keeps the digits ASCII.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        // For example, 59,999 ms drops its leftover milliseconds to 59 s, giving "0:59".
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
