/*
 * Calls the given task on the main thread every 500 ms until stop is called; the task reschedules
 * itself after each run.
 */
package com.mivebex.hifd.quran;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread twice a second between start and stop. */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // The tick posts itself again after the task returns, so the chain keeps going
                // until stop removes the pending post.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Clearing any pending tick first means that calling start twice never leaves two chains
        // running at double speed. The first run comes one interval after start, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
