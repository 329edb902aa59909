package com.selsatec.chat.logic.chat_friend.call.livekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_friend.vv.CallUsers;
import com.selsatec.chat.logic.chat_friend.vv.VideoCallOutActivity;
import com.selsatec.chat.logic.chat_friend.vv.VoiceCallOutDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import app.chat.util.ActivityIntents;
import testsupport.Views;
import testsupport.Wait;

/**
 * Route choice and the LiveKit call: MT61 caps/pick between the two users pick
 * LiveKit, the call screen's controls reach the LiveKit engine (the test plays its Dart side),
 * hanging up reaches the peer, and the call's length is written into the chat as a call record.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CallRouteJobTest {
    private LiveKitCallSupport s;

    @Before
    public void setUp() {
        s = new LiveKitCallSupport(true);
    }

    @After
    public void tearDown() {
        s.close();
    }

    @Test
    public void anAnsweredCallWhosePeerOffersLiveKitGoesOverLiveKitAndTheCallerIsTold() {
        s.inALiveKitVoiceCall();
        assertTrue(CallCoordinator.getInstance(s.u.activity).isInCall());
        Wait.until(() -> CallUsers.peerGot(s.u, 61, "\"op\":\"pick\"") && CallUsers.peerGot(s.u, 61, "\"mode\":\"livekit\""));
    }

    @Test
    public void theCallerFollowsThePeersPickIntoTheLiveKitCall() {
        Activity friendPage = Robolectric.buildActivity(Activity.class).setup().get();
        new VoiceCallOutDialog(friendPage, s.u.peer).show();
        Dialog calling = ShadowDialog.getLatestDialog();
        Wait.until(() -> CallUsers.peerGot(s.u, 61, "\"op\":\"caps\""));

        s.peerSendsSignal("pick", null, "livekit", "rainbowav", "livekit");
        Wait.until(() -> shadowOf(friendPage).peekNextStartedActivity() != null);
        Intent in = shadowOf(friendPage).getNextStartedActivity();
        assertEquals(LiveKitCallActivity.class.getName(), in.getComponent().getClassName());
        assertEquals(s.u.peer, in.getStringExtra(LiveKitCallActivity.EXTRA_PEER_UID));
        assertTrue(s.dartSaw.contains("join"));
        assertFalse(calling.isShowing());
        s.callPage = Robolectric.buildActivity(LiveKitCallActivity.class, in).setup();
        assertEquals(View.VISIBLE, s.callPage.get().findViewById(R.id.livekit_audio_panel).getVisibility());
    }

    @Test
    public void inCallControlsReachTheEngineAndHangingUpReachesThePeer() {
        LiveKitCallActivity page = s.inALiveKitVoiceCall();
        assertEquals(View.VISIBLE, page.findViewById(R.id.livekit_audio_panel).getVisibility());

        Views.tap(page.findViewById(R.id.voip_voice_talking_audioRouteBtn));
        assertTrue(s.dartSaw.contains("setSpeaker=true"));

        Views.tap(page.findViewById(R.id.voip_voice_talking_hangupBtn));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        assertTrue(s.dartSaw.contains("leave"));
        Wait.until(() -> CallUsers.peerGot(s.u, 35, s.u.me));
    }

    @Test
    public void aVideoCallsControlsReachTheEngineAndHangingUpReachesThePeer() {
        CallUsers.signedInMain(s.u);
        VideoCallOutActivity waiting = Robolectric.buildActivity(VideoCallOutActivity.class,
                ActivityIntents.createVideoCallOutIntent(s.u.activity, s.u.peer)).setup().get();
        Wait.until(() -> CallUsers.peerGot(s.u, 61, "\"media\":\"video\""));
        s.peerSendsSignal("pick", null, "livekit", "rainbowav", "livekit");
        Wait.until(waiting::isFinishing);
        Intent in = LiveKitCallSupport.nextStarted(LiveKitCallActivity.class);
        assertTrue(in.getBooleanExtra(LiveKitCallActivity.EXTRA_IS_VIDEO, false));
        s.callPage = Robolectric.buildActivity(LiveKitCallActivity.class, in).setup();
        LiveKitCallActivity page = s.callPage.get();
        s.dartEvent("inRoom");
        assertTrue(CallCoordinator.getInstance(s.u.activity).isInCall());

        Views.tap(page.findViewById(R.id.livekit_mute_btn));
        assertTrue(s.dartSaw.contains("setMic=false"));
        Views.tap(page.findViewById(R.id.livekit_camera_btn));
        assertTrue(s.dartSaw.contains("setCamera=false"));
        Views.tap(page.findViewById(R.id.livekit_hangup_btn));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        Wait.until(() -> CallUsers.peerGot(s.u, 14, s.u.me));
    }

    @Test
    public void theEndedCallIsRecordedInTheChatWithItsLength() {
        LiveKitCallActivity page = s.inALiveKitVoiceCall();
        shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS);
        assertEquals("00:32", ((TextView) page.findViewById(R.id.voip_voice_talking_timerView)).getText().toString());
        Views.tap(page.findViewById(R.id.voip_voice_talking_hangupBtn));
        Wait.until(() -> CallUsers.peerGot(s.u, 3, "\\\"duration\\\":32"));

        FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                ActivityIntents.createFriendChattingIntent(s.u.activity, s.u.peer)).setup().get();
        ListView list = chat.findViewById(R.id.friend_chatting_list_view_listView);
        View bubble = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertTrue(hasText(bubble, "00:32"));
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
