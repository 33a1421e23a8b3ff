/*
 * Checks that BlinkController runs its callback on the main looper at a steady period even when
 * start() is called twice, and that stop() ends the ticks.
 */
package com.bribera.laguindia.populer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BlinkControllerTest {
    private int ticks;

    @Test
    public void repeatedStartBlinksOnceAPeriodAndStopEndsIt() {
        BlinkController blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                ticks++;
            }
        });
        blinker.start();
        // The second start must not add another schedule: 1000 ms of looper time gives only 2
        // ticks.
        blinker.start();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks);

        blinker.stop();
        // After stop, 2000 more milliseconds add no tick.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks);
    }
}
