package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBodyRoot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import app.config.AppComponents;
import app.config.AppConfig;
import app.finance.LoginHelper;
import net.x52im.mobileimsdk.android.ImClient;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;
import session.SessionManager;
import stubs.server.ChatStore;
import stubs.server.ImServer;
import stubs.server.RestServer;

/**
 * Incoming IM packets as the app handles them: two signed-in users, the app is one (signed in to
 * IM by LoginHelper, packets routed by the ImMessageDispatcher that MyApplication registers), a
 * second client plays the other.
 */
@RunWith(RobolectricTestRunner.class)
public class ImMessageDispatchJobTest {
    private final ChatStore db = ChatStore.get();
    private Activity activity;
    private AppComponents app;
    private ImClient other;
    private String me, peer;

    @Before
    public void setUp() {
        RestServer.start();
        ImServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = MyApplication.getInstance().getAppHelper();
        me = db.register("me" + System.nanoTime() + "@test.example", "secret", "me", "1");
        peer = db.register("peer" + System.nanoTime() + "@test.example", "secret", "peer", "1");
        db.makeFriends(me, peer);
        UserEntity u = new UserEntity();
        u.setUser_uid(me);
        u.setNickname("me");
        app.setCurrentUser(u);
    }

    @After
    public void tearDown() {
        SessionManager.getInstance().stopImService();
        if (other != null) other.close();
    }

    private void signInToIm() {
        boolean[] done = {false};
        LoginHelper.loginToChatServer(activity, me, db.issueToken(me), (o, arg) -> done[0] = true);
        waitFor(() -> done[0]);
    }

    private void peerOnline() {
        other = new ImClient(AppConfig.imServerHost, AppConfig.imServerPort);
        other.connect();
        other.login(new PLoginInfo(peer, db.issueToken(peer)));
    }

    private String sendText(String text) {
        MsgBodyRoot body = new MsgBodyRoot();
        body.setTy(0);
        body.setM(text);
        String fp = Protocal.genFingerPrint();
        waitFor(other::isLoggedIn);
        assertEquals(0, other.send(me, new Gson().toJson(body), true, fp, 3));
        return fp;
    }

    private static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    
    @Test
    public void aMessageFromTheOtherUserLandsInTheChat() {
        signInToIm();
        peerOnline();
        String fp = sendText("hello");
        waitFor(() -> app.getMessagesProvider().locate(peer, fp) != null);
        assertEquals("hello", app.getMessagesProvider().locate(peer, fp).getMessage().getText());
    }

    @Test
    public void aServerErrorNoticeIsShownAsANotification() {
        signInToIm();
        ImSender.sendData("no-such-user", "x", true, null, 31);
        waitFor(() -> shadowOf(notifications()).getNotification(2) != null);
    }

    @Test
    public void messagesSentWhileOfflineArriveAtTheNextLogin() {
        peerOnline();
        String fp = sendText("while you were away");
        signInToIm();
        waitFor(() -> app.getMessagesProvider().locate(peer, fp) != null);
    }

        
    @Test
    public void anUnknownTypeIsDroppedWithoutEffect() {
        ImMessageDispatcher d = new ImMessageDispatcher(activity);
        d.onMessage("fp-x", peer, "{\"ty\":0,\"m\":\"?\"}", 999);
        assertNull(app.getMessagesProvider().locate(peer, "fp-x"));
        assertEquals(0, shadowOf(notifications()).size());
    }
}
