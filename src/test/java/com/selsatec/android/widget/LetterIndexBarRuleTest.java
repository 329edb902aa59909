/*
 * A LetterIndexBar is laid out 290 px tall so each of its 29 cells is 10 px. A scripted series of
 * touches then checks which letters it reports to its listener. The touch helper builds and
 * recycles a MotionEvent at a fixed x for each step.
 */
package com.selsatec.android.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts page jumps by the letter under the finger: 29 equal cells "↑", "☆", A-Z, "#",
 * each letter reported once while the finger stays on it, clamped at both ends, and released on
 * lift.
 */
@RunWith(RobolectricTestRunner.class)
public class LetterIndexBarRuleTest {
    private final List<String> events = new ArrayList<>();

    /**
     * Builds an event at x 10 with the given y, dispatches it to the bar, and recycles it
     * afterwards.
     */
    private void touch(LetterIndexBar bar, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, 10, y, 0);
        bar.dispatchTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void reportsTheLetterUnderTheFingerOnceAndTheRelease() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LetterIndexBar bar = new LetterIndexBar(activity);
        // 29 cells of 10 px each.
        bar.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(290, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 20, 290);
        bar.setOnLetterIndexSelectionListener(new LetterIndexBar.OnLetterIndexSelectionListener() {
            @Override
            public void onLetterIndexSelected(String letter) {
                events.add(letter);
            }

            @Override
            public void onLetterIndexReleased() {
                events.add("released");
            }
        });

        // Trace: y 5 gives cell 0 "↑", 15 gives "☆", 25 gives cell 2 "A", 29 stays in "A" and is
        // not reported again, 275 gives cell 27 "Z", 285 gives cell 28 "#", 900 clamps to "#"
        // without a repeat, -40 clamps to "↑", and the lift reports "released".
        touch(bar, MotionEvent.ACTION_DOWN, 5);
        touch(bar, MotionEvent.ACTION_MOVE, 15);
        touch(bar, MotionEvent.ACTION_MOVE, 25);
        touch(bar, MotionEvent.ACTION_MOVE, 29);
        touch(bar, MotionEvent.ACTION_MOVE, 275);
        touch(bar, MotionEvent.ACTION_MOVE, 285);
        touch(bar, MotionEvent.ACTION_MOVE, 900);
        touch(bar, MotionEvent.ACTION_MOVE, -40);
        touch(bar, MotionEvent.ACTION_UP, -40);

        assertEquals(List.of("↑", "☆", "A", "Z", "#", "↑", "released"), events);
    }
}
