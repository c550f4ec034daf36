/*
 * Turns a millisecond count into minutes and seconds and drops the leftover milliseconds: 125999
 * gives 125 seconds, shown as "2:05".
 */
package com.garberex.yegorcreedsongs;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Formats milliseconds as m:ss, the form of the screens' "0:00". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
