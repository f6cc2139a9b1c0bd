/*
 * Runs the task every half second on the main thread until stop(). The first run comes half a
 * second after start(), not at once.
 */
package com.bramemex.viavallenmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task at a steady beat on the main thread, from start() until stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLISECS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLISECS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Clearing first means a second start() restarts the beat instead of adding a second chain
        // of ticks.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLISECS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
