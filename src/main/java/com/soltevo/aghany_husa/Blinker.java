/*
 * Repeats a callback every half second on the main thread by having one runnable re-post itself
 * after each run; start and stop add and remove that single pending post.
 */
package com.soltevo.aghany_husa;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed interval until stopped; the screens use it to blink
 * the current time while playback is paused.
 */
public class Blinker {

    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable loop;

    public Blinker(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Re-posting after the tick rather than before keeps ticks at least one interval
                // apart, even when a tick is slow.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /**
     * Starts ticking one interval from now; a second start replaces the pending tick rather than
     * adding a loop.
     */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    /**
     * Removes the pending tick.
     */
    public void stop() {
        handler.removeCallbacks(loop);
    }
}
