/*
 * Registers six recording observers, two through AppComponents and four on the dispatcher. It then
 * feeds the dispatcher messages with typeu 17, 18, 19, 20, 31, 32 and 34, and receive events 1 and
 * 2. Everything each observer received is compared as one string.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.selsatec.chat.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.TreeMap;

import app.config.AppComponents;

/**
 * The call signals ImMessageDispatcher routes (typeu 17-20, 31-34 and the P2P agree events): each
 * reaches the observer the waiting screen registers, set the way that screen sets it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImDispatchRuleTest {
    /**
     * TreeMap keeps the names sorted, so the toString in the final assertion has a fixed order.
     */
    private final Map<String, List<Object>> got = new TreeMap<>();

    private Observer screen(String name) {
        got.put(name, new ArrayList<>());
        // Each observer adds the arg it is notified with to the list under its own name.
        return (o, arg) -> got.get(name).add(arg);
    }

    @Test
    public void eachCallSignalReachesTheScreenWaitingForIt() {
        // An activity is set up first so that the application and its helper exist before they are
        // read.
        Robolectric.buildActivity(Activity.class).setup();
        AppComponents app = MyApplication.getInstance().getAppHelper();
        ImMessageDispatcher d = app.getVoipObservers();
        app.setVideoCallObserver(screen("main: video call comes"));               // AbstractMainActivity
        app.setChatOpenObserver(screen("main: voice call comes"));                // AbstractMainActivity
        d.setVideoCallObserver(screen("video call out: answer"));                 // VideoCallOutActivity
        d.setVoiceCallObserver(screen("video call come: cancelled"));             // VideoCallComeActivity
        d.setVoiceAgreeObserver(screen("voice call out: answer"));                // VoiceCallOutDialog
        d.setVideoAgreeObserver(screen("voice call come: cancelled"));            // VoiceCallComeDialog

        for (int typeu : new int[]{17, 18, 19, 20, 31, 32, 34})
            d.onMessage("fp" + typeu, "0", "42", typeu);
        d.onReceiveEvent(1, 42L, null);
        d.onReceiveEvent(2, 42L, null);
        // Runs whatever the dispatcher posted to the main looper before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Four screen observers each got 42 once. The video answer observer saw 1, 0, 1 and the
        // voice answer observer saw 0, 1.
        assertEquals("{main: video call comes=[42], main: voice call comes=[42], "
                + "video call come: cancelled=[42], video call out: answer=[1, 0, 1], "
                + "voice call come: cancelled=[42], voice call out: answer=[0, 1]}", got.toString());
    }
}
