/*
 * Repeats a caller's Runnable on the main looper: start() posts a self-rescheduling runnable, and
 * stop() removes whichever repetition is pending.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop().
 */
public class Blinker {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Rescheduled after the tick, so only one post is ever pending and ticks come
            // INTERVAL_MS apart.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Clearing first means a second start() restarts the loop instead of running two at double
        // rate.
        handler.removeCallbacks(repeat);
        handler.post(repeat);
    }

    /** Removes the pending tick; the caller makes the blinking view visible again. */
    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
