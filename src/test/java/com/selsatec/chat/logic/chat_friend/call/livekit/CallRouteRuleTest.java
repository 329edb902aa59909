package com.selsatec.chat.logic.chat_friend.call.livekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.vv.CallUsers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;
import testsupport.Wait;

/**
 * The branches of the route choice and the LiveKit call: a peer that offers only RainbowAV, a
 * LiveKit join that fails, the peer hanging up, a page destroyed without finishing, and a connection
 * that does not come back.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRouteRuleTest {
    private LiveKitCallSupport s;

    @After
    public void tearDown() {
        if (s != null) s.close();
    }

    @Test
    public void aPeerOfferingOnlyRainbowAvIsAnsweredThereWithoutLiveKit() {
        s = new LiveKitCallSupport(true);
        Dialog ringing = s.answerAVoiceCall("rainbowav");
        Wait.until(() -> !ringing.isShowing());
        assertFalse(s.dartSaw.contains("join"));
        assertFalse(CallCoordinator.getInstance(s.u.activity).isInCall());
        assertFalse(CallUsers.peerGot(s.u, 34, s.u.me));
    }

    @Test
    public void aLiveKitJoinThatFailsFallsBackToRainbowAv() {
        s = new LiveKitCallSupport(false);
        Dialog ringing = s.answerAVoiceCall("livekit", "rainbowav");
        Wait.until(() -> !ringing.isShowing());
        assertTrue(s.dartSaw.contains("join"));
        assertFalse(CallCoordinator.getInstance(s.u.activity).isInCall());
        assertFalse(CallUsers.peerGot(s.u, 61, "\"op\":\"pick\""));
    }

    @Test
    public void thePeerHangingUpEndsTheCallWithoutARecordHere() {
        s = new LiveKitCallSupport(true);
        LiveKitCallActivity page = s.inALiveKitVoiceCall();
        assertEquals(0, s.u.other.send(s.u.me, s.u.peer, true, null, 35));
        Wait.until(page::isFinishing);
        assertFalse(CallCoordinator.getInstance(s.u.activity).isInCall());
        CallUsers.pause(300);
        assertFalse(CallUsers.peerGot(s.u, 3, "recordType\\\":3"));
        assertFalse(CallUsers.peerGot(s.u, 35, s.u.me));
    }

    @Test
    public void thePeerHangingUpWhileThePageIsInPictureInPictureClosesIt() {
        s = new LiveKitCallSupport(true);
        LiveKitCallActivity page = s.inALiveKitVoiceCall();
        page.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        s.callPage.pause();
        assertEquals(0, s.u.other.send(s.u.me, s.u.peer, true, null, 35));
        Wait.until(page::isFinishing);
        assertFalse(CallCoordinator.getInstance(s.u.activity).isInCall());
    }

    @Test
    public void aCallPageDestroyedWithoutFinishingStopsItsTimer() {
        s = new LiveKitCallSupport(true);
        LiveKitCallActivity page = s.inALiveKitVoiceCall();
        TextView timer = page.findViewById(R.id.livekit_timer);
        s.callPage.pause().stop().destroy();
        s.callPage = null;
        String shown = timer.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(shown, timer.getText().toString());
    }

    @Test
    public void aLostConnectionShowsReconnectingAndEndsTheCallAfter12s() {
        s = new LiveKitCallSupport(true);
        LiveKitCallActivity page = s.inALiveKitVoiceCall();
        s.dartEvent("disconnected");
        assertEquals(View.VISIBLE, page.findViewById(R.id.livekit_status_view).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS);
        assertFalse(page.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(page.isFinishing());
        Wait.until(() -> CallUsers.peerGot(s.u, 35, s.u.me));
    }
}
