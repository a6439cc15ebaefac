/*
 * Times BlinkHelper on the paused main looper, showing that a repeated start does not add ticks
 * and that stop ends them. Also checks TimeFormatter's minute and hour formats.
 */
package com.mivorio.dev628627.app683908;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerBarHelpersTest {

    @Test
    public void blinkTicksEveryHalfSecondUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkHelper blink = new BlinkHelper(ticks::incrementAndGet);
        blink.start();
        // The second start must not start a second chain of ticks.
        blink.start();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        // At a 500 ms period, three ticks in 1000 ms means one at start and one each at 500 and
        // 1000 ms; a doubled chain would count more.
        assertEquals(3, ticks.get());
        blink.stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ticks.get());
    }

    @Test
    public void timesShowMinutesAndSecondsAndHoursWhenThereAreAny() {
        // 999 ms shows as 0:00, so partial seconds are dropped; 65000 ms is 1 min 5 s, and 3665000
        // ms is 1 h 1 min 5 s, which adds the hour field.
        assertEquals("0:00", TimeFormatter.formatTime(999));
        assertEquals("1:05", TimeFormatter.formatTime(65000));
        assertEquals("1:01:05", TimeFormatter.formatTime(3665000));
    }
}
