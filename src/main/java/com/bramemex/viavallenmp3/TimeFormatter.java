package com.bramemex.viavallenmp3;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, m:ss.
 */
public class TimeFormatter {
    public static String format(int millisecs) {
        // Negative times show as 0:00, and minutes do not wrap: 125000 ms gives "2:05" and 3600000
        // ms gives "60:00".
        int seconds = Math.max(millisecs, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
