/*
 * Formats playback positions for display.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import java.util.Locale;

/**
 * Playback times as the music controls show them.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** Milliseconds as "m:ss" (minutes are not wrapped into hours). */
    public static String format(int ms) {
        int seconds = ms / 1000;
        // Example: 125000 ms is 125 s, which gives "2:05". 3700000 ms gives "61:40". Locale.US
        // keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
