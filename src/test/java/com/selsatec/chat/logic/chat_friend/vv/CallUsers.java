package com.selsatec.chat.logic.chat_friend.vv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_root.ChatUsers;
import com.selsatec.chat.logic.main.LaunchScreenActivity;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.service.GeniusService;
import com.vc.sdk.AccountManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

import app.finance.LoginHelper;
import testsupport.Wait;

/**
 * Test support for the call tests: two friends signed in to IM (see {@link ChatUsers}), with the
 * app's friend list loaded from the server. Ringtones play on a stand-in media player (a device).
 */
public class CallUsers {
    public static ChatUsers friendsOnline() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ChatUsers u = new ChatUsers();
        u.db.makeFriends(u.me, u.peer);
        // signing in to IM loads the friend list (ImConnectionListener); the first load in a
        // fresh test JVM can take longer than Wait.until allows
        u.signInToIm();
        long end = System.currentTimeMillis() + 20000;
        while (u.app.getFriendsListProvider().findFriend(u.peer) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Wait.until(() -> u.app.getFriendsListProvider().findFriend(u.peer) != null);
        // the friend comes online (the app hears it over IM)
        u.peerOnline();
        Wait.until(() -> u.app.getFriendsListProvider().findFriend(u.peer).isOnline());
        return u;
    }

    /**
     * The app as it runs after sign-in: started from its launch screen, then
     * LoginHelper.restartAfterLogin opens the main screen and registers the user for P2P calls.
     */
    public static MainActivity signedInMain(ChatUsers u) {
        Robolectric.buildActivity(LaunchScreenActivity.class).create();
        // the system's side of binding the main screen's background service
        Intent bind = new Intent(u.activity, GeniusService.class);
        shadowOf(u.activity.getApplication()).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(GeniusService.class, bind).create().get().onBind(bind));
        Activity login = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(login).clearNextStartedActivities();
        LoginHelper.restartAfterLogin(login);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(1300, TimeUnit.MILLISECONDS);
        Wait.until(() -> AccountManager.myAccount == Long.parseLong(u.me));
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** The friend voice-calls (31): the app opens the friend chat, which rings; returns the ringing dialog. */
    public static Dialog voiceCallRinging(ChatUsers u) {
        Robolectric.buildActivity(FriendChattingActivity.class, incomingCall(u, 31, FriendChattingActivity.class)).setup();
        Dialog ringing = ShadowDialog.getLatestDialog();
        assertTrue(ringing instanceof VoiceCallComeDialog);
        return ringing;
    }

    /** The friend video-calls (17): returns the incoming-call screen the app opens. */
    public static VideoCallComeActivity videoCallRinging(ChatUsers u) {
        return Robolectric.buildActivity(VideoCallComeActivity.class, incomingCall(u, 17, VideoCallComeActivity.class)).setup().get();
    }

    /** The friend's call request (typeu) reaches the signed-in app; returns the page it starts, which must be page. */
    private static Intent incomingCall(ChatUsers u, int typeu, Class<? extends Activity> page) {
        MainActivity main = signedInMain(u);
        assertEquals(0, u.other.send(u.me, u.peer, true, null, typeu));
        Wait.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent in = shadowOf(main).getNextStartedActivity();
        assertEquals(page.getName(), in.getComponent().getClassName());
        return in;
    }

    /** Runs the main looper for ms of real time (for what must not happen meanwhile). */
    public static void pause(long ms) {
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

    /** Whether the peer got a packet of this type from the app whose content contains data (any content when null). */
    public static boolean peerGot(ChatUsers u, int typeu, String data) {
        for (String[] p : u.got)
            if (p[2].equals(String.valueOf(typeu)) && p[0].equals(u.me) && (data == null || p[1].contains(data)))
                return true;
        return false;
    }
}
