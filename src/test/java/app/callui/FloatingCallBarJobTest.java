package app.callui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A minimised call: the floating call card shows the peer and the call time, follows the
 * user to each screen that comes to the front, and a tap on it brings the call back.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingCallBarJobTest {

    @After
    public void tearDown() {
        FloatingCallBar.getInstance().reset();
    }

    /** The card is the last child the bar added to the screen's content view, found by its time text. */
    private static View card(Activity a, String time) {
        FrameLayout content = a.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (hasText(content.getChildAt(i), time)) return content.getChildAt(i);
        return null;
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void theCardFollowsTheUserAcrossScreensAndATapRestoresTheCall() {
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] restored = {false};
        FloatingCallBar.getInstance().show(chat, "20001", "00:05", () -> restored[0] = true);
        assertNotNull(card(chat, "00:05"));
        // the peer is unknown here, so the card names it by uid
        assertTrue(hasText(card(chat, "00:05"), "20001"));

        FloatingCallBar.getInstance().setDuration("00:06");
        assertNotNull(card(chat, "00:06"));

        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        assertNull(card(chat, "00:06"));
        View moved = card(other.get(), "00:06");
        assertNotNull(moved);

        tap(moved);
        assertTrue(restored[0]);
        assertNull(card(other.get(), "00:06"));
    }
}
