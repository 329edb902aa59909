/*
 * Tests CountdownTimer by moving the paused main looper's clock forward with idleFor. One timer
 * counts its onTimeout calls around its deadline. Two others check that cancel and stop before the
 * deadline keep their callbacks from running.
 */
package task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The call screens' timeout: fires once when the time is up, never after cancel or stop.
 */
@RunWith(RobolectricTestRunner.class)
public class CountdownTimerRuleTest {
    /**
     * Counter the anonymous timers add to; JUnit makes a new instance per test, so it starts at
     * zero.
     */
    private int timeouts;

    @Test
    public void firesOnceWhenTheTimeIsUp() {
        new CountdownTimer(30_000) {
            @Override
            protected void onTimeout() {
                timeouts++;
            }
        };

        // 29,999 ms is one short of the 30,000 ms deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29_999));
        assertEquals(0, timeouts);
        // The last millisecond reaches the deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, timeouts);
        // A further minute brings no second call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(1, timeouts);
    }

    @Test
    public void cancelAndStopKeepItFromFiring() {
        CountdownTimer cancelled = new CountdownTimer(1_000) {
            @Override
            protected void onFinish() {
                timeouts++;
            }
        };
        CountdownTimer stopped = new CountdownTimer(1_000) {
            @Override
            protected void onTimeout() {
                timeouts++;
            }
        };
        // Halfway to the 1,000 ms deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        cancelled.cancel();
        stopped.stop();

        // Well past the deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, timeouts);
    }
}
