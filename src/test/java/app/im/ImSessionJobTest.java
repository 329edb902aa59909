/*
 * Runs the app's IM session against stub REST and IM servers, with a second ImClient in the test
 * standing in for another user. Callbacks on both sides turn each event into a short string, such
 * as "result 0", "kicked 1", or type, sender and data joined by spaces, and store it in one of two
 * thread-safe lists. Tests wait on those lists until the expected string appears. Covered are
 * login with a right or wrong token, direct, offline and group messages, online and offline
 * notices, kick-out on a second login, and friend requests with their acceptance or rejection.
 */
package app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.ImSender;
import app.chat.ui.CallRequestApi;
import app.config.AppConfig;
import app.im.event.ImConnectionCallback;
import app.im.event.ImMessageCallback;
import app.im.event.ImQoSCallback;
import net.x52im.mobileimsdk.android.ImClient;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;
import com.google.gson.Gson;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.CMDBody4AddFriendRequest;
import com.selvanor.chat.im.dto.CMDBody4ProcessFriendRequest;
import com.selvanor.chat.im.dto.MsgBody4Group;
import session.SessionManager;
import stubs.server.ChatStore;
import stubs.server.ImServer;
import stubs.server.RestServer;
import testsupport.Wait;

/**
 * The IM session jobs with two signed-in users: the app (SessionManager) is one, a second
 * client in the test plays the other.
 */
@RunWith(RobolectricTestRunner.class)
public class ImSessionJobTest {
    /**
     * Copy-on-write lists, because the callbacks add from IM threads while the test thread polls
     * them in Wait.until.
     */
    private final List<String> appEvents = new CopyOnWriteArrayList<>();
    private final List<String> peerEvents = new CopyOnWriteArrayList<>();
    private final ChatStore db = ChatStore.get();
    /**
     * Set only by tests that log the second client in; tearDown closes it when present.
     */
    private ImClient peer;

    @Before
    public void setUp() {
        RestServer.start();
        ImServer.start();
        SessionManager sm = SessionManager.getInstance();
        sm.setConnectionCallback(new ImConnectionCallback() {
            @Override public void onConnectResult(int code) { appEvents.add("result " + code); }
            @Override public void onConnectionClosed(int code) { appEvents.add("closed"); }
            @Override public void onKickedOut(PKickoutInfo info) { appEvents.add("kicked " + info.getCode()); }
            @Override public void setOnLoginObserver(Observer observer) { }
            @Override public void setOnClosedObserver(Observer observer) { }
        });
        sm.setMessageCallback(new ImMessageCallback() {
            // Message events are recorded as type, sender and data, for example "34 <uid> <uid>";
            // the helpers below split them on the first two spaces.
            @Override public void onMessage(String fp, String from, String data, int typeu) { appEvents.add(typeu + " " + from + " " + data); }
            @Override public void onError(int code, String msg) { appEvents.add("error " + code); }
        });
        sm.setQoSCallback(new ImQoSCallback() {
            @Override public void onMessageAcked(String fp) { appEvents.add("acked " + fp); }
            @Override public void onMessageLost(String fp) { appEvents.add("lost " + fp); }
        });
    }

    @After
    public void tearDown() {
        // Stopping the service and closing the peer leaves no session online for the next test.
        SessionManager.getInstance().stopImService();
        if (peer != null) peer.close();
    }

    private String newUser(String nick) {
        return db.register(nick + System.nanoTime() + "@test.example", "secret", nick, "1");
    }

    private void appLogin(String uid, String token) {
        // An array so the anonymous task can write the send code; -1 means the login has not been
        // sent yet.
        final int[] sent = {-1};
        new ImDataSender.SendLoginTask(new PLoginInfo(uid, token)) {
            @Override
            protected void onLoginSent(int code) {
                sent[0] = code;
            }
        }.start();
        // Waits until the login was sent with code 0 and a first event has arrived, so
        // appEvents.get(0) is the login result in the tests.
        Wait.until(() -> sent[0] == 0 && !appEvents.isEmpty());
    }

    private ImClient peerLogin(String uid) {
        ImClient c = new ImClient(AppConfig.imServerHost, AppConfig.imServerPort);
        c.setListener(new ImClient.Listener() {
            @Override public void onLoginResult(int code) { peerEvents.add("result " + code); }
            @Override public void onClosed(int code) { peerEvents.add("closed"); }
            @Override public void onKickout(PKickoutInfo info) { peerEvents.add("kicked " + info.getCode()); }
            @Override public void onData(String fp, String from, String data, int typeu) { peerEvents.add(typeu + " " + from + " " + data); }
            @Override public void onError(int code, String msg) { peerEvents.add("error " + code); }
            @Override public void onAcked(String fp) { peerEvents.add("acked " + fp); }
            @Override public void onLost(String fp) { peerEvents.add("lost " + fp); }
        });
        assertEquals(0, c.connect());
        // The peer logs in with a freshly issued token for its own uid.
        assertEquals(0, c.login(new PLoginInfo(uid, db.issueToken(uid))));
        Wait.until(() -> peerEvents.contains("result 0"));
        return c;
    }


    @Test
    public void loginWithTheSignInTokenSucceeds() {
        String a = newUser("alice");
        appLogin(a, db.issueToken(a));
        // The first recorded event is the login result, and code 0 means success.
        assertEquals("result 0", appEvents.get(0));
        assertTrue(SessionManager.getInstance().isOnline());
        assertEquals(a, SessionManager.getInstance().getLoginUserId());
    }

    @Test
    public void aTokenNotIssuedToTheUserIsRejectedWith1025() {
        String a = newUser("alice");
        String b = newUser("bob");
        // Logs in as one user with a token issued to another.
        appLogin(a, db.issueToken(b));
        assertEquals("result 1025", appEvents.get(0));
        assertFalse(SessionManager.getInstance().isLoggedIn());
    }

    @Test
    public void aCallRequestReachesThePeerAndItsAnswerReachesTheApp() {
        String a = newUser("alice");
        String b = newUser("bob");
        appLogin(a, db.issueToken(a));
        peer = peerLogin(b);

        // Sends type 31 to the peer; the peer then sees the sender's uid as both the sender and
        // the data.
        assertEquals(0, CallRequestApi.sendRequest31(RuntimeEnvironment.getApplication(), b, a, true, 0));
        Wait.until(() -> peerEvents.contains("31 " + a + " " + a));
        // The peer answers with type 34, its own uid as data, and an acknowledgement requested.
        peer.send(a, b, true, null, 34);
        Wait.until(() -> appEvents.contains("34 " + b + " " + b));
        // the QoS request was acknowledged by the server
        Wait.until(() -> appEvents.stream().anyMatch(e -> e.startsWith("acked ")));
    }

    @Test
    public void messagesForAnOfflineUserArriveAtItsNextLogin() {
        String a = newUser("alice");
        String b = newUser("bob");
        appLogin(a, db.issueToken(a));
        // The peer is not logged in yet; the server must still acknowledge the message and hand it
        // over at the peer's login below.
        assertEquals(0, CallRequestApi.sendRequest35(RuntimeEnvironment.getApplication(), b, a));
        Wait.until(() -> appEvents.stream().anyMatch(e -> e.startsWith("acked ")));

        peer = peerLogin(b);
        Wait.until(() -> peerEvents.contains("35 " + a + " " + a));
    }

    @Test
    public void friendsAreToldWhenAUserComesOnlineAndGoesOffline() {
        String a = newUser("alice");
        String b = newUser("bob");
        // The two are made friends so that presence notices pass between them.
        db.makeFriends(a, b);
        appLogin(a, db.issueToken(a));
        peer = peerLogin(b);
        // Type 1 from "0" carries the uid that came online; type 2 below carries the uid that went
        // offline.
        Wait.until(() -> appEvents.contains("1 0 " + b));
        peer.logout();
        Wait.until(() -> appEvents.contains("2 0 " + b));
    }

    @Test
    public void aMessageToAnUnknownUserBringsAServerErrorNotice() {
        String a = newUser("alice");
        appLogin(a, db.issueToken(a));
        CallRequestApi.sendRequest31(RuntimeEnvironment.getApplication(), "no-such-user", a, true, 0);
        // Type 6 from "0" is the server's error notice; its data is not checked.
        Wait.until(() -> appEvents.stream().anyMatch(e -> e.startsWith("6 0 ")));
    }

    @Test
    public void aSecondLoginOfTheSameUserKicksOutTheFirst() {
        String a = newUser("alice");
        appLogin(a, db.issueToken(a));
        // Same uid as the app, so this login replaces the app's session.
        peer = peerLogin(a);
        Wait.until(() -> appEvents.contains("kicked 1"));
        assertFalse(SessionManager.getInstance().isLoggedIn());
        // The store still sees the user online, through the peer's newer session.
        assertTrue(db.isOnline(a));
    }

    private String lastPeerData(int typeu) {
        // Scans from the newest event back, so a repeated type gives its latest data. The split
        // with limit 3 keeps spaces inside the data, so "7 0 {a b}" gives "{a b}". Returns null
        // when no event of that type has arrived.
        for (int i = peerEvents.size() - 1; i >= 0; i--)
            if (peerEvents.get(i).startsWith(typeu + " "))
                return peerEvents.get(i).split(" ", 3)[2];
        return null;
    }

    private String lastAppData(int typeu) {
        for (int i = appEvents.size() - 1; i >= 0; i--)
            if (appEvents.get(i).startsWith(typeu + " "))
                return appEvents.get(i).split(" ", 3)[2];
        return null;
    }

    @Test
    public void aFriendRequestAndItsAcceptanceBecomeTheMessagesTheAppHandles() {
        String a = newUser("alice");
        String b = newUser("bob");
        appLogin(a, db.issueToken(a));
        peer = peerLogin(b);

        CMDBody4AddFriendRequest add = new CMDBody4AddFriendRequest();
        add.setLocalUserUid(a);
        add.setFriendUserUid(b);
        add.setDesc("hi");
        // Type 5 to "0" carries the request to the server, which forwards it to the other user as
        // type 7.
        assertEquals(0, ImSender.sendData("0", new Gson().toJson(add), true, null, 5));
        Wait.until(() -> lastPeerData(7) != null);
        UserEntity requester = new Gson().fromJson(lastPeerData(7), UserEntity.class);
        assertEquals(a, requester.getUser_uid());
        // ex10 of the forwarded user must hold a positive number.
        assertTrue(Long.parseLong(requester.getEx10()) > 0);

        CMDBody4ProcessFriendRequest accept = new CMDBody4ProcessFriendRequest();
        accept.setLocalUserUid(b);
        accept.setSrcUserUid(a);
        // Type 8 is the acceptance; both sides then get type 10 with the other user's data.
        peer.send("0", new Gson().toJson(accept), true, null, 8);
        Wait.until(() -> lastAppData(10) != null && lastPeerData(10) != null);
        assertEquals(b, new Gson().fromJson(lastAppData(10), UserEntity.class).getUser_uid());
        assertEquals(a, new Gson().fromJson(lastPeerData(10), UserEntity.class).getUser_uid());
        assertTrue(db.areFriends(a, b));

        // a second answer to the same request finds none pending
        peer.send("0", new Gson().toJson(accept), true, null, 9);
        // The repeated answer, sent as type 9 with the same body, finds no pending request: the
        // peer gets an error notice and the app gets no rejection (type 12).
        Wait.until(() -> lastPeerData(6) != null);
        assertEquals(null, lastAppData(12));
    }

    @Test
    public void aRejectedFriendRequestReachesTheRequester() {
        String a = newUser("alice");
        String b = newUser("bob");
        appLogin(a, db.issueToken(a));
        peer = peerLogin(b);
        CMDBody4AddFriendRequest add = new CMDBody4AddFriendRequest();
        add.setLocalUserUid(a);
        add.setFriendUserUid(b);
        ImSender.sendData("0", new Gson().toJson(add), true, null, 5);
        Wait.until(() -> lastPeerData(7) != null);

        CMDBody4ProcessFriendRequest reject = new CMDBody4ProcessFriendRequest();
        reject.setLocalUserUid(b);
        reject.setSrcUserUid(a);
        // Type 9 rejects the request; the requester gets type 12 with the rejecting user's data.
        peer.send("0", new Gson().toJson(reject), true, null, 9);
        Wait.until(() -> lastAppData(12) != null);
        assertEquals(b, new Gson().fromJson(lastAppData(12), UserEntity.class).getUser_uid());
        assertFalse(db.areFriends(a, b));
    }

    @Test
    public void aGroupMessageIsStoredAndFannedOutToTheOtherMembers() {
        String a = newUser("alice");
        String b = newUser("bob");
        String c = newUser("carol");
        // Only the first two users join the group; the third stays out for the refusal check
        // below.
        ChatStore.Group g = db.createGroup(b, "bob");
        db.addMember(g, a, null);
        db.addMember(g, b, null);
        appLogin(a, db.issueToken(a));
        peer = peerLogin(b);

        String fp = net.x52im.mobileimsdk.server.protocal.Protocal.genFingerPrint();
        MsgBody4Group body = MsgBody4Group.constructGroupChatMsgBody(0, b, "bob", g.gid, "hello all", fp, null);
        // Type 44 with a fingerprint sends the group message; the other member gets it as type 45.
        peer.send("0", new Gson().toJson(body), true, fp, 44);
        Wait.until(() -> lastAppData(45) != null);
        MsgBody4Group got = MsgBody4Group.parseFromSender(lastAppData(45));
        assertEquals(g.gid, got.getT());
        assertEquals("hello all", got.getM());
        assertEquals(1, db.groupMessages(g.gid).size());
        // The sender gets no copy of its own group message.
        assertEquals(null, lastPeerData(45));

        // a non-member's group message is refused with a server error notice
        peer.close();
        // Cleared so that lastPeerData(6) can only see a notice meant for the new client.
        peerEvents.clear();
        peer = peerLogin(c);
        peer.send("0", new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(0, c, "carol", g.gid, "let me in", null, null)), true, null, 44);
        Wait.until(() -> lastPeerData(6) != null);
        // The refused message is not stored, so the count is still one.
        assertEquals(1, db.groupMessages(g.gid).size());
    }
}
