/*
 * Shows the overlay with a source that is always playing and checks hitTestActive at three release
 * points against the 96 dp cancel zone.
 */
package app.sleeptimer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The hold-to-talk release zones of a voice message: letting go more than 96 dp above
 * the button cancels the recording, letting go on the button sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class HoldToTalkZoneRuleTest {

    /**
     * A release at x 20 and the given y, timed now, as the hit test reads it.
     */
    private static MotionEvent up(float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20f, y, 0);
    }

    @Test
    public void releaseAboveTheButtonCancelsAndOnTheButtonSends() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        SleepTimerDialog overlay = new SleepTimerDialog(page);
        overlay.show(new SleepTimerDialog.PlaybackSource() {
            @Override
            public boolean isPlaying() {
                return true;
            }

            @Override
            public long getDuration() {
                return 3_000;
            }

            @Override
            public double getPosition() {
                return 0;
            }
        });
        // Density turns dp into pixels; for example, a density of 2.0 makes 96 dp into 192 px.
        float dp = page.getResources().getDisplayMetrics().density;

        // One pixel beyond 97 dp above the button falls inside the cancel zone.
        assertEquals(SleepTimerDialog.HIT_CANCEL, overlay.hitTestActive(up(-97 * dp - 1)));
        assertEquals(0, overlay.hitTestActive(up(10)));
        // 90 dp above is still below the 96 dp line, so there is no cancel (0).
        assertEquals(0, overlay.hitTestActive(up(-90 * dp)));
        overlay.release();
    }
}
