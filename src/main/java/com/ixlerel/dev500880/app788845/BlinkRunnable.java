/*
 * Keeps an action repeating on the main thread: run calls the action and then reposts itself after
 * INTERVAL_MILLIS. start and stop only add or drop the pending post.
 */
package com.ixlerel.dev500880.app788845;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second between start and stop, for example to
 * flash a label on and off.
 */
public class BlinkRunnable implements Runnable {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;

    public BlinkRunnable(Runnable action) {
        this.action = action;
    }

    @Override
    public void run() {
        action.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
    }

    /**
     * Runs the action at once and then every interval; a second start does not run it twice as
     * often.
     */
    public void start() {
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void stop() {
        // Removes the pending post, which ends the loop; calling it when not started does nothing.
        handler.removeCallbacks(this);
    }
}
