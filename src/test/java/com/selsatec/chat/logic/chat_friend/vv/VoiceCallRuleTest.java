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
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_root.ChatUsers;
import com.selsatec.chat.logic.main.MainActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import net.x52im.mobileimsdk.android.ImClient;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import app.config.AppConfig;
import app.finance.LoginHelper;
import session.SessionManager;
import stubs.server.ChatStore;
import stubs.server.ImServer;
import stubs.server.RestServer;
import testsupport.Wait;

/**
 * The branches of a voice call: the caller cancels while it rings, nobody answers for 30 s on
 * either side, the friend goes offline before the answer, and a call that comes while the app is
 * in the background is shown as a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallRuleTest {
    private ChatUsers u;
    private ImClient other;

    @After
    public void tearDown() {
        if (u != null) u.close();
        if (other != null) other.close();
        SessionManager.getInstance().stopImService();
    }

    private void friendsOnline() {
        u = CallUsers.friendsOnline();
    }

    /** The friend calls (31) and the app rings in the chat it opens. */
    private Dialog ringing() {
        MainActivity main = CallUsers.signedInMain(u);
        assertEquals(0, u.other.send(u.me, u.peer, true, null, 31));
        Wait.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Robolectric.buildActivity(FriendChattingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof VoiceCallComeDialog);
        return d;
    }

    private static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void theCallerCancellingWhileItRingsClosesTheDialogWithoutADecline() {
        friendsOnline();
        Dialog d = ringing();
        assertEquals(0, u.other.send(u.me, u.peer, true, null, 32));
        Wait.until(() -> !d.isShowing());
        assertFalse(VoiceCallComeDialog.isActive());
        pause(300);
        assertFalse(CallUsers.peerGot(u, 34, null));
    }

    @Test
    public void aCallNobodyAnswersIn30sIsDeclinedForTheCaller() {
        friendsOnline();
        Dialog d = ringing();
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

        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        assertFalse(calling.isShowing());
        Wait.until(() -> CallUsers.peerGot(u, 3, "recordType\\\":2"));
        Wait.until(() -> CallUsers.peerGot(u, 32, u.me));
        pause(300);
        // only the missed-call record: no second "cancelled" record
        assertFalse(CallUsers.peerGot(u, 3, "recordType\\\":0"));
    }

    @Test
    public void answeringAFriendWhoWentOfflineKeepsTheDialogAndSendsNothing() {
        friendsOnline();
        Dialog d = ringing();
        u.other.close();
        Wait.until(() -> !u.app.getFriendsListProvider().findFriend(u.peer).isOnline());
        d.findViewById(R.id.chatting_real_time_voice_request_come_dialog_acceptBtn).performClick();
        pause(300);
        assertTrue(d.isShowing());
        assertTrue(VoiceCallComeDialog.isActive());
        d.dismiss();
    }

    @Test
    public void aCallWhileTheAppIsInTheBackgroundIsANotification() {
        RestServer.start();
        ImServer.start();
        ChatStore db = ChatStore.get();
        String me = db.register("bgme" + System.nanoTime() + "@test.example", "secret", "me", "1");
        String peer = db.register("bgpeer" + System.nanoTime() + "@test.example", "secret", "peer", "1");
        db.makeFriends(me, peer);
        UserEntity user = new UserEntity();
        user.setUser_uid(me);
        user.setNickname("me");
        MyApplication.getInstance().getAppHelper().setCurrentUser(user);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        boolean[] in = {false};
        LoginHelper.loginToChatServer(screen.get(), me, db.issueToken(me), (o, arg) -> in[0] = true);
        Wait.until(() -> in[0]);
        screen.pause().stop();
        assertFalse(MyApplication.getInstance().isForeground());

        other = new ImClient(AppConfig.imServerHost, AppConfig.imServerPort);
        other.connect();
        other.login(new PLoginInfo(peer, db.issueToken(peer)));
        Wait.until(other::isLoggedIn);
        assertEquals(0, other.send(me, peer, true, null, 31));
        NotificationManager nm = (NotificationManager) screen.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Wait.until(() -> shadowOf(nm).size() > 0);
        assertNotNull(shadowOf(nm).getAllNotifications().get(0));
    }
}
