package app.callui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.selsatec.chat.logic.chat_friend.vv.CallUsers;
import com.selsatec.chat.logic.chat_friend.vv.VoiceCallOutDialog;
import com.selsatec.chat.logic.chat_root.ChatUsers;
import com.vc.core.P2PController;
import com.vc.sdk.AccountManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;



/**
 * RainbowAV registration: after sign-in the app registers the user's account with the P2P
 * call SDK, and the SDK's events then reach the app: the friend's P2P "agree" closes the calling
 * dialog as answered.
 */
@RunWith(RobolectricTestRunner.class)
public class P2PRegistrationJobTest {
    private ChatUsers u;

    @After
    public void tearDown() {
        if (u != null) u.close();
    }

    @Test
    public void signInRegistersWithTheP2PSdkAndItsEventsReachTheCall() {
        u = CallUsers.friendsOnline();
        // a fresh process: no P2P session from an earlier sign-in
        P2PCallManager.getInstance(u.activity).release();

        CallUsers.signedInMain(u);
        assertEquals(0, P2PController.getInstance().requestAction(AccountManager.myAccount, Long.parseLong(u.peer), 1, 1));

        Activity friendPage = Robolectric.buildActivity(Activity.class).setup().get();
        new VoiceCallOutDialog(friendPage, u.peer).show();
        Dialog calling = ShadowDialog.getLatestDialog();
        assertTrue(calling.isShowing());
        P2PController.getInstance().peerEvent(2, Long.parseLong(u.peer), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(calling.isShowing());
    }
}
