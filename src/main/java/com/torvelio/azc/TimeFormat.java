package com.torvelio.azc;

import java.util.Locale;

/** Formats playback times. */
public class TimeFormat {

    /** The time as minutes and seconds, "m:ss"; 0 gives "0:00". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
