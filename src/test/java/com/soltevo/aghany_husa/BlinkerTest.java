/*
 * Checks that Blinker runs its callback once per INTERVAL_MILLIS, that starting it twice keeps one
 * schedule and that stop drops what is pending. Time moves only through idle, which advances the
 * main looper's clock by the given milliseconds and runs what falls due.
 */
package com.soltevo.aghany_husa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlinkerTest {

    private int ticks;
    /**
     * Each test gets a fresh instance, so ticks starts at zero; this callback only counts its
     * runs.
     */
    private final Blinker counter = new Blinker(() -> ticks++);

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startTogglesVisibilityOnItsInterval() {
        View time = new View(RuntimeEnvironment.getApplication());
        Blinker blinker = new Blinker(() -> time.setVisibility(time.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE));
        blinker.start();
        // One millisecond short of the interval nothing has run yet; the first toggle comes at
        // exactly INTERVAL_MILLIS.
        idle(Blinker.INTERVAL_MILLIS - 1);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(1);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(Blinker.INTERVAL_MILLIS);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void startingTwiceKeepsOneLoop() {
        counter.start();
        counter.start();
        idle(Blinker.INTERVAL_MILLIS * 2);
        // Two intervals give two ticks; a second loop would have made four.
        assertEquals(2, ticks);
    }

    @Test
    public void stopRemovesPendingTicks() {
        counter.start();
        idle(Blinker.INTERVAL_MILLIS);
        counter.stop();
        idle(Blinker.INTERVAL_MILLIS * 4);
        // The single tick is the one before stop; four more intervals add none.
        assertEquals(1, ticks);
    }
}
