/*
 * Drives each branch of a video call between two friends set up by CallUsers.friendsOnline, then
 * checks what the peer's IM client received through CallUsers.peerGot: cancels (18), refusals (20)
 * and call records (3, told apart by recordType). Outgoing tests start from calling(), which waits
 * until the invite is both sent over IM and requested on P2PController. Incoming tests start from
 * the ringing screen CallUsers.videoCallRinging returns. Each test gets fresh users in setUp and
 * closes them in tearDown.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.ChatUsers;
import com.vc.core.P2PController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.chat.util.ActivityIntents;
import testsupport.Wait;

/**
 * The branches of a video call: the friend declines, the user ends it before the invite is answered,
 * nobody answers for 30 s, the caller cancels while it rings, and the app declines an incoming call.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallRuleTest {
    private ChatUsers u;

    @Before
    public void setUp() {
        u = CallUsers.friendsOnline();
    }

    @After
    public void tearDown() {
        u.close();
    }

    /**
     * Signing in first registers the user for P2P calls; the method returns only once the IM
     * request 17 reached the friend and the P2P request is logged, so every test acts on a call
     * already placed.
     */
    private VideoCallOutActivity calling() {
        CallUsers.signedInMain(u);
        VideoCallOutActivity out = Robolectric.buildActivity(VideoCallOutActivity.class,
                ActivityIntents.createVideoCallOutIntent(u.activity, u.peer)).setup().get();
        Wait.until(() -> CallUsers.peerGot(u, 17, u.me));
        Wait.until(() -> P2PController.getInstance().actions().contains("request " + u.me + "->" + u.peer + " type=2"));
        return out;
    }

    @Test
    public void theFriendDecliningClosesTheWaitingScreenWithoutACancel() {
        VideoCallOutActivity out = calling();
        // The friend's refusal (20) arrives over IM, as the friend's client would send it.
        assertEquals(0, u.other.send(u.me, u.peer, true, null, 20));
        Wait.until(out::isFinishing);
        assertTrue(P2PController.getInstance().actions().contains("close " + u.me + "->" + u.peer + " type=2"));
        // Runs the looper for 300 ms of real time so that a late cancel would be seen before
        // asserting there is none.
        CallUsers.pause(300);
        assertFalse(CallUsers.peerGot(u, 18, null));
    }

    @Test
    public void endingAVideoCallBeforeTheInviteIsAnsweredIssuesNoCallRequest() {
        CallUsers.signedInMain(u);
        // the invite's answer is held back until the user has ended the call
        List<Runnable> held = new ArrayList<>();
        // Tasks handed to AsyncTask are kept in held instead of run, so the invite's answer cannot
        // arrive yet.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        VideoCallOutActivity out = Robolectric.buildActivity(VideoCallOutActivity.class,
                ActivityIntents.createVideoCallOutIntent(u.activity, u.peer)).setup().get();
        out.findViewById(R.id.video_call_out_endBtn).performClick();
        // Only after the end tap are the held tasks run, so the answer finds the call already
        // ended.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        Wait.until(() -> CallUsers.peerGot(u, 17, u.me));
        CallUsers.pause(300);
        assertFalse(P2PController.getInstance().actions().contains("request " + u.me + "->" + u.peer + " type=2"));
    }

    @Test
    public void aVideoCallUnansweredFor30sIsRecordedAsMissed() {
        VideoCallOutActivity out = calling();
        // Moves the looper's clock 30 s at once, firing the no-answer timeout without waiting.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        assertTrue(out.isFinishing());
        Wait.until(() -> CallUsers.peerGot(u, 3, "voipType\\\":1,\\\"recordType\\\":2"));
        CallUsers.pause(300);
        assertFalse(CallUsers.peerGot(u, 18, null));
    }

    @Test
    public void theCallerCancellingWhileItRingsClosesTheScreenWithoutARefusal() {
        VideoCallComeActivity come = CallUsers.videoCallRinging(u);
        assertEquals(0, u.other.send(u.me, u.peer, true, null, 18));
        Wait.until(come::isFinishing);
        CallUsers.pause(300);
        assertFalse(CallUsers.peerGot(u, 20, null));
    }

    @Test
    public void decliningAVideoCallTellsTheCallerAndRecordsIt() {
        VideoCallComeActivity come = CallUsers.videoCallRinging(u);
        come.findViewById(R.id.video_call_come_rejectBtn).performClick();
        assertTrue(come.isFinishing());
        Wait.until(() -> CallUsers.peerGot(u, 20, u.me));
        Wait.until(() -> CallUsers.peerGot(u, 3, "voipType\\\":1,\\\"recordType\\\":1"));
    }
}
