package com.selsatec.chat.logic.chat_friend.vv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.ChatUsers;
import com.selsatec.chat.logic.main.FriendInfoFlutterActivity;
import com.vc.core.P2PController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.callui.CallViewListener;
import testsupport.Views;
import testsupport.Wait;



/**
 * Video calls between two signed-in friends: the app video-calls the friend from the
 * friend page (IM request 17 and the P2P request go out, ending it sends the cancel 18); a video
 * call from the friend (17) opens the incoming-call screen, and accepting opens the P2P video
 * screen for that friend, which hears the friend's mode switches and hang-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class VideoCallJobTest {
    private ChatUsers u;

    @Before
    public void setUp() {
        u = CallUsers.friendsOnline();
    }

    @After
    public void tearDown() {
        u.close();
    }

    @Test
    public void placeAVideoCallFromTheFriendPageThenEndIt() {
        CallUsers.signedInMain(u);
        FriendInfoFlutterActivity page = Robolectric.buildActivity(FriendInfoFlutterActivity.class,
                FriendInfoFlutterActivity.createIntent(u.activity, u.app.getFriendsListProvider().findFriend(u.peer)))
                .setup().get();
        page.getFlutterEngine().getDartExecutor().invokeFromDart("com.selsatec.chat/friendinfo", "videoCall", null);
        Intent out = shadowOf(page).getNextStartedActivity();
        assertEquals(VideoCallOutActivity.class.getName(), out.getComponent().getClassName());

        VideoCallOutActivity waiting = Robolectric.buildActivity(VideoCallOutActivity.class, out).setup().get();
        Wait.until(() -> CallUsers.peerGot(u, 17, u.me));
        Wait.until(() -> P2PController.getInstance().actions().contains("request " + u.me + "->" + u.peer + " type=2"));
        Wait.until(() -> CallUsers.peerGot(u, 61, "\"media\":\"video\""));

        Views.tap(waiting.findViewById(R.id.video_call_out_endBtn));
        assertTrue(waiting.isFinishing());
        Wait.until(() -> CallUsers.peerGot(u, 18, u.me));
        Wait.until(() -> CallUsers.peerGot(u, 3, "voipType\\\":1,\\\"recordType\\\":0"));
    }

    @Test
    public void aVideoCallFromTheFriendIsAcceptedIntoTheVideoScreen() {
        VideoCallComeActivity ringing = CallUsers.videoCallRinging(u);
        assertTrue(VideoCallComeActivity.isForeground());
        Views.tap(ringing.findViewById(R.id.video_call_come_acceptBtn));
        shadowOf(Looper.getMainLooper()).idle();

        Intent video = shadowOf(ringing).getNextStartedActivity();
        assertEquals(VideoActivityNew.class.getName(), video.getComponent().getClassName());
        assertEquals(Long.parseLong(u.peer), video.getLongExtra("toAccount", 0));
        assertTrue(video.getBooleanExtra("receive", false));
        assertTrue(ringing.isFinishing());
        // accepting sends no refusal to the caller
        CallUsers.pause(300);
        assertTrue(!CallUsers.peerGot(u, 20, null));

        // the video screen cannot start here (native library); a listener registered as it
        // registers itself while open hears the friend switch to audio (15), back to video (16)
        // and hang up (14)
        List<String> heard = new CopyOnWriteArrayList<>();
        u.app.setConnectListener(new CallViewListener() {
            public void setVideoEnabled(boolean enabled) { }
            public void onPeerStatus(String peerUid, boolean state) { }
            public void setMicEnabled(boolean enabled) { }
            public void finish() { heard.add("finish"); }
            public void showTip(String tip, boolean longTime) { heard.add(tip); }
            public void switchToAudio(boolean fromPeer) { heard.add("audio " + fromPeer); }
            public void switchToVideo(boolean fromPeer) { heard.add("video " + fromPeer); }
        });
        assertEquals(0, u.other.send(u.me, u.peer, true, null, 15));
        Wait.until(() -> heard.contains("audio true"));
        assertEquals(0, u.other.send(u.me, u.peer, true, null, 16));
        Wait.until(() -> heard.contains("video true"));
        assertEquals(0, u.other.send(u.me, u.peer, true, null, 14));
        Wait.until(() -> heard.contains("finish"));
        assertEquals(Arrays.asList("audio true", "video true", ringing.getString(R.string.partnet_exit_talk), "finish"), heard);
    }
}
