/*
 * Repeats a task on a Handler every half second by having a wrapper Runnable post itself again
 * after each run while running is set.
 */
package com.mivorio.dev137436.app255822;

import android.os.Handler;

/**
 * Runs a task every delayMillis while running is true. The owner starts it by posting runnable to
 * handler and setting running, and stops it by removing runnable and clearing running.
 */
public class BlinkTimer {
    boolean running;
    /**
     * Built with no looper argument, so it is bound to the thread that creates the timer, and
     * every run of the task happens on that thread.
     */
    final Handler handler = new Handler();
    final long delayMillis = 500;
    final Runnable runnable;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Re-posts itself, so the task repeats until the owner stops the timer.
                if (running) {
                    // Here this is the wrapper, the same object held in runnable, so removing
                    // runnable from handler also ends the chain.
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
