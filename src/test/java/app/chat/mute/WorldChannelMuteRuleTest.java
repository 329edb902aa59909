package app.chat.mute;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The world channel's anti-flood rule: a third message within the 6-second window mutes
 * the sender, a 30-second countdown then lifts the mute; messages spread wider never mute.
 */
@RunWith(RobolectricTestRunner.class)
// Instrumented so that the tracker's System.currentTimeMillis() follows the test clock.
@Config(instrumentedPackages = {"app.chat.mute"})
public class WorldChannelMuteRuleTest {
    private final List<int[]> events = new ArrayList<>();

    private MuteTracker tracker(String gid) {
        MuteTracker t = MuteTrackerRegistry.getInstance().getTracker(gid);
        t.setObserver((o, arg) -> events.add((int[]) arg));
        return t;
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void thirdMessageInSixSecondsMutesUntilTheCountdownEnds() {
        MuteTracker t = tracker("-1");
        t.recordMessage();
        advance(2_000);
        t.recordMessage();
        advance(3_000);
        assertFalse(t.isProhibited());
        t.recordMessage();

        assertTrue(t.isProhibited());
        assertArrayEquals(new int[]{0, -1}, events.get(0));

        advance(30_000);
        assertTrue(t.isProhibited());
        assertArrayEquals(new int[]{2, 0}, events.get(events.size() - 1));
        assertEquals(31, events.size());

        advance(1_000);
        assertFalse(t.isProhibited());
        assertArrayEquals(new int[]{1, -1}, events.get(events.size() - 1));

        // After the mute is lifted the count starts again from zero.
        t.recordMessage();
        t.recordMessage();
        assertFalse(t.isProhibited());
    }

    @Test
    public void messagesSpreadOverMoreThanSixSecondsNeverMute() {
        MuteTracker t = tracker("spread");
        t.recordMessage();
        advance(4_000);
        t.recordMessage();
        // 7 s after the window opened: a new window starts with this message.
        advance(3_000);
        t.recordMessage();
        advance(1_000);
        t.recordMessage();

        assertFalse(t.isProhibited());
        assertTrue(events.isEmpty());
    }
}
