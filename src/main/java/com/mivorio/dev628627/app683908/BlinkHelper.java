/*
 * Repeats a caller-supplied Runnable on the main looper until stopped: start clears any pending
 * loop post and then posts the loop, and stop removes the pending post so the chain ends.
 */
package com.mivorio.dev628627.app683908;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every 500 ms from start() until stop(). */
public class BlinkHelper {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        public void run() {
            tick.run();
            // Reposting after the tick means each 500 ms gap starts once the tick has returned.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    /** A repeated start() restarts the cycle instead of adding a second one. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
