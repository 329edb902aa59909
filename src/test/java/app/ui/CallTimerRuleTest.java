/*
 * Runs the timer for 61 simulated seconds, stops it, lets 10 more seconds pass, and checks the
 * shown texts and the kept duration.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The talk time of a voice call: shown every second from "00:00", and kept as whole seconds for
 * the call record until stop.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTimerRuleTest {

    @Test
    public void countsSecondsFromStartUntilStop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> texts = new ArrayList<>();
        CallTimer timer = new CallTimer(activity) {
            @Override
            protected void onTimeText(String time) {
                texts.add(time);
            }
        };

        timer.start();
        // 61 ticks after the first "00:00" text give 62 texts, the last of them "01:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        timer.stop();
        // No text or second is added after stop, so the counts stay at 62 and 61.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertEquals(61, timer.getDuration());
        assertEquals(62, texts.size());
        assertEquals("00:00", texts.get(0));
        assertEquals("01:01", texts.get(61));
    }
}
