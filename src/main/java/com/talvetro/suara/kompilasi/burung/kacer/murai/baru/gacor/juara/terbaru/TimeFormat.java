package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import java.util.Locale;

/**
 * Formats a play time for the music controls.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds to minutes and seconds: 0 gives "0:00", 61000 gives "1:01" and an hour gives
     * "60:00". Negative times count as 0.
     */
    static String format(long milliseconds) {
        long seconds = Math.max(0, milliseconds) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
