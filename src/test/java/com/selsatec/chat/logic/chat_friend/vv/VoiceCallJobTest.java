/*
 * Drives three voice-call flows end to end against the stub servers that ChatUsers starts. Each
 * test gets a fresh pair of online friends from CallUsers.friendsOnline in setUp, and tearDown
 * closes them so no IM session carries over. Traffic to the peer is checked by polling with
 * Wait.until, because packets reach the peer's client on other threads. UI steps advance
 * Robolectric's main looper explicitly so that posted dialog and timer work actually runs.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import testsupport.Views;
import testsupport.Wait;

import java.util.concurrent.TimeUnit;


/**
 * Voice calls between two signed-in friends: the app places a call from the friend
 * page (IM request 31 and the MT61 caps reach the peer, ending the call sends the cancel 32); a
 * call from the peer (31) opens the chat with the ringing dialog, and declining sends 34; accepting
 * it over P2P opens the chat's in-call panel, and hanging up closes the P2P call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class VoiceCallJobTest {
    /**
     * Recreated for every test in setUp; the packets the peer received are kept in it, and the
     * peerGot checks read them.
     */
    private ChatUsers u;

    @Before
    public void setUp() {
        u = CallUsers.friendsOnline();
    }

    @After
    public void tearDown() {
        // Stops my IM service and disconnects the peer's client, so no connection or packet leaks
        // into the next test.
        u.close();
    }

    @Test
    public void placeAVoiceCallFromTheFriendPageThenCancelIt() {
        // Opened with the intent the app builds from the peer's entry in my friend list, the same
        // way the app opens the page.
        FriendInfoFlutterActivity page = Robolectric.buildActivity(FriendInfoFlutterActivity.class,
                FriendInfoFlutterActivity.createIntent(u.activity, u.app.getFriendsListProvider().findFriend(u.peer)))
                .setup().get();
        // Plays the Dart side of the page invoking voiceCall on the friendinfo channel; the call
        // must report success before the test looks for the dialog.
        assertTrue(page.getFlutterEngine().getDartExecutor()
                .invokeFromDart("com.selsatec.chat/friendinfo", "voiceCall", null).isSuccess());
        // Runs work posted to the main looper, so a dialog shown from posted work exists before
        // the next line reads it.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog calling = ShadowDialog.getLatestDialog();
        assertTrue(calling instanceof VoiceCallOutDialog);
        assertTrue(calling.isShowing());
        // Polled rather than asserted once, because the request reaches the peer's client
        // asynchronously.
        Wait.until(() -> CallUsers.peerGot(u, 31, u.me));
        // The caps packet is matched by a fragment of its JSON body.
        Wait.until(() -> CallUsers.peerGot(u, 61, "\"op\":\"caps\""));

        Views.tap(calling.findViewById(R.id.chatting_real_time_voice_request_out_dialog_end_btn));
        Wait.until(() -> CallUsers.peerGot(u, 32, u.me));
        // the cancelled call is recorded in the chat (message type 9, record type 0)
        Wait.until(() -> CallUsers.peerGot(u, 3, "recordType\\\":0"));
        // Checked only after the cancel and the record have reached the peer, so the dismissal has
        // had time to happen.
        assertTrue(!calling.isShowing());
    }

    @Test
    public void aCallFromTheFriendRingsInTheChatAndDecliningTellsThePeer() {
        Dialog ringing = CallUsers.voiceCallRinging(u);
        assertTrue(VoiceCallComeDialog.isActive());

        Views.tap(ringing.findViewById(R.id.chatting_real_time_voice_request_come_dialog_rejectBtn));
        Wait.until(() -> CallUsers.peerGot(u, 34, u.me));
        assertTrue(!VoiceCallComeDialog.isActive());
    }

    @Test
    public void acceptingAP2PVoiceCallShowsTheInCallPanelAndHangingUpEndsIt() {
        Views.tap(CallUsers.voiceCallRinging(u).findViewById(R.id.chatting_real_time_voice_request_come_dialog_acceptBtn));
        // Accepting replaces the ringing dialog asynchronously, so the test waits until the newest
        // dialog is the in-call one.
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof VoipVoiceCallTalkingDialog);
        Dialog talking = ShadowDialog.getLatestDialog();
        assertTrue(talking.isShowing());
        assertTrue(RealtimeVoiceWrapper.isInCall());
        // P2PController keeps its actions as strings; this entry records the peer's call being
        // received by me with type=1 deal=0.
        assertTrue(P2PController.getInstance().actions().contains("receive " + u.me + "<-" + u.peer + " type=1 deal=0"));
        // Moves the looper clock two seconds ahead so the talking timer ticks twice; the view then
        // reads 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals("00:02", ((TextView) talking.findViewById(R.id.voip_voice_talking_timerView)).getText().toString());

        Views.tap(talking.findViewById(R.id.voip_voice_talking_hangupBtn));
        // Lets the hang-up's posted work run before the call state and the dialog are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RealtimeVoiceWrapper.isInCall());
        assertFalse(talking.isShowing());
        // The close runs from me to the peer, the opposite direction of the receive recorded on
        // accept, with the same type=1.
        assertTrue(P2PController.getInstance().actions().contains("close " + u.me + "->" + u.peer + " type=1"));
    }
}
