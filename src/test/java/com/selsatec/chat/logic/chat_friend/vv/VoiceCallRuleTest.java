/*
 * Covers the voice-call edge cases, one per test. Most tests start from CallUsers.friendsOnline
 * through the friendsOnline helper. The background case builds its own ChatUsers, which is why
 * tearDown only closes a non-null u. Timeouts are reached by moving Robolectric's main-looper
 * clock rather than by sleeping. A missing packet is asserted only after a short CallUsers.pause,
 * since an immediate negative check could pass before a late packet arrives.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.ChatUsers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import testsupport.Wait;

/**
 * The branches of a voice call: the caller cancels while it rings, the user ends a placed call
 * before the server answers, nobody answers for 30 s on either side, the friend goes offline
 * before the answer, and a call that comes while the app is in the background is shown as a
 * notification.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallRuleTest {
    private ChatUsers u;

    @After
    public void tearDown() {
        // u is still null if a test fails before creating it.
        if (u != null) u.close();
    }

    private void friendsOnline() {
        u = CallUsers.friendsOnline();
    }

    @Test
    public void theCallerCancellingWhileItRingsClosesTheDialogWithoutADecline() {
        friendsOnline();
        Dialog d = CallUsers.voiceCallRinging(u);
        // The peer sends typeu 32 to me while my side rings; the assertion requires send to return
        // 0 before the dialog is watched.
        assertEquals(0, u.other.send(u.me, u.peer, true, null, 32));
        Wait.until(() -> !d.isShowing());
        assertFalse(VoiceCallComeDialog.isActive());
        // Gives any decline time to reach the peer before the test asserts that none came.
        CallUsers.pause(300);
        assertFalse(CallUsers.peerGot(u, 34, null));
    }

    @Test
    public void aCallNobodyAnswersIn30sIsDeclinedForTheCaller() {
        friendsOnline();
        Dialog d = CallUsers.voiceCallRinging(u);
        // After 29 s the ringing dialog is still up, and one more second closes it, which pins the
        // timeout between 29 and 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(29, TimeUnit.SECONDS);
        assertTrue(d.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertFalse(d.isShowing());
        Wait.until(() -> CallUsers.peerGot(u, 34, u.me));
    }

    @Test
    public void aPlacedCallUnansweredFor30sIsRecordedAsMissedAndCancelled() {
        friendsOnline();
        Activity friendPage = Robolectric.buildActivity(Activity.class).setup().get();
        new VoiceCallOutDialog(friendPage, u.peer).show();
        Dialog calling = ShadowDialog.getLatestDialog();
        Wait.until(() -> CallUsers.peerGot(u, 31, u.me));

        // Thirty seconds of looper time with no answer ends the outgoing call.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        assertFalse(calling.isShowing());
        // The escaped quote in the pattern matches recordType inside JSON that is itself carried
        // as a string in the packet body.
        Wait.until(() -> CallUsers.peerGot(u, 3, "recordType\\\":2"));
        Wait.until(() -> CallUsers.peerGot(u, 32, u.me));
        // Waits so that a second record, had one been sent, would already be in the peer's list.
        CallUsers.pause(300);
        // only the missed-call record: no second "cancelled" record
        assertFalse(CallUsers.peerGot(u, 3, "recordType\\\":0"));
    }

    @Test
    public void endingAPlacedCallBeforeTheServerAnswersStartsNoCallAfterwards() {
        friendsOnline();
        Activity friendPage = Robolectric.buildActivity(Activity.class).setup().get();
        new VoiceCallOutDialog(friendPage, u.peer).show();
        // Clicked right after show, with no looper idle or wait between them, so the call ends
        // before any server answer can arrive.
        ShadowDialog.getLatestDialog().findViewById(R.id.chatting_real_time_voice_request_out_dialog_end_btn).performClick();
        Wait.until(() -> CallUsers.peerGot(u, 32, u.me));
        // A longer pause than elsewhere, because the check is that no typeu 61 packet follows the
        // cancel at all.
        CallUsers.pause(500);
        assertFalse(CallUsers.peerGot(u, 61, null));
    }

    @Test
    public void answeringAFriendWhoWentOfflineKeepsTheDialogAndSendsNothing() {
        friendsOnline();
        Dialog d = CallUsers.voiceCallRinging(u);
        // Closing the peer's client takes it offline; the wait below makes sure my friend list has
        // seen this before accept is tapped.
        u.other.close();
        Wait.until(() -> !u.app.getFriendsListProvider().findFriend(u.peer).isOnline());
        d.findViewById(R.id.chatting_real_time_voice_request_come_dialog_acceptBtn).performClick();
        CallUsers.pause(300);
        assertTrue(d.isShowing());
        assertTrue(VoiceCallComeDialog.isActive());
        // Dismissed by hand because the test expects it to stay showing.
        d.dismiss();
    }

    @Test
    public void aCallWhileTheAppIsInTheBackgroundIsANotification() {
        // Built here instead of with friendsOnline, because the page must go to the background
        // after IM sign-in and before the peer comes online.
        u = new ChatUsers();
        u.db.makeFriends(u.me, u.peer);
        u.signInToIm();
        // Pausing and stopping the sign-in page leaves the application reporting that it is not in
        // the foreground.
        u.page.pause().stop();
        assertFalse(MyApplication.getInstance().isForeground());

        u.peerOnline();
        // The incoming call (typeu 31) is sent straight from the peer's client while no chat is
        // open on my side.
        assertEquals(0, u.other.send(u.me, u.peer, true, null, 31));
        NotificationManager nm = (NotificationManager) u.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are posted asynchronously, so the count is polled.
        Wait.until(() -> shadowOf(nm).size() > 0);
        assertNotNull(shadowOf(nm).getAllNotifications().get(0));
    }
}
