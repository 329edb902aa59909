/*
 * End-to-end Robolectric tests against the stub REST and IM servers. setUp registers two friends,
 * me and peer, and makes me the app's current user. Each test signs the app in through LoginHelper
 * and may bring a second ImClient online as peer or as a stranger. It then waits with Wait.until
 * for a packet's or a REST change's effect on the app's caches, message providers, notifications
 * or the second client's received packets. asPeer swaps the current user for one call, so REST
 * requests carry peer's token.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.app.Notification;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.im.dto.CMDBody4AddFriendRequest;
import com.selvanor.chat.im.dto.CMDBody4ProcessFriendRequest;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.sns_friend.FriendReqProcessActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBodyRoot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import app.config.AppComponents;
import app.config.AppConfig;
import app.finance.LoginHelper;
import app.chat.ui.FriendRequestApi;
import app.chat.ui.MessageSenderBase;
import app.chat.util.PreferencesToolkits;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;
import net.x52im.mobileimsdk.android.ImClient;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;
import session.SessionManager;
import stubs.server.ChatStore;
import stubs.server.ImServer;
import stubs.server.RestServer;
import testsupport.Wait;

/**
 * Incoming IM packets as the app handles them: two signed-in users, the app is one (signed in to
 * IM by LoginHelper, packets routed by the ImMessageDispatcher that MyApplication registers), a
 * second client plays the other: chat, presence, friend requests (FriendRequestApi), group events
 * (the other user's REST group changes told over IM), the reloads after connecting, QoS acks.
 */
@RunWith(RobolectricTestRunner.class)
public class ImMessageDispatchJobTest {
    private final ChatStore db = ChatStore.get();
    /**
     * Filled from the second client's listener while the test thread reads it; a copy-on-write
     * list can be iterated while those adds happen.
     */
    private final List<String> peerGot = new CopyOnWriteArrayList<>();
    /**
     * Kept as a controller so a test can pause and stop the screen and put the app in the
     * background.
     */
    private ActivityController<Activity> screen;
    private Activity activity;
    private AppComponents app;
    private ImClient other;
    private String me, peer;

    @Before
    public void setUp() {
        RestServer.start();
        ImServer.start();
        screen = Robolectric.buildActivity(Activity.class).setup();
        activity = screen.get();
        app = MyApplication.getInstance().getAppHelper();
        me = newUser("me");
        peer = newUser("peer");
        // Friendship is set directly in the store, so the reloads after the IM login find peer as
        // a friend.
        db.makeFriends(me, peer);
        // The app acts as me from the start, before any IM login.
        app.setCurrentUser(signedIn(me, "me"));
    }

    private String newUser(String nick) {
        return db.register(nick + System.nanoTime() + "@test.example", "secret", nick, "1");
    }

    /** The user as the REST sign-in leaves it: uid, nickname and session token. */
    private UserEntity signedIn(String uid, String nick) {
        // Each call issues a new token for uid and reads maxFriend from the store's record of that
        // user.
        return new Gson().fromJson("{\"user_uid\":\"" + uid + "\",\"nickname\":\"" + nick
                + "\",\"maxFriend\":\"" + db.user(uid).maxFriend
                + "\",\"token\":\"" + db.issueToken(uid) + "\"}", UserEntity.class);
    }

    /** A REST call made by the other user's app (its own session token). */
    private <T> T asPeer(Supplier<T> call) {
        UserEntity mine = app.getCurrentUser();
        // The previous user is restored in finally, so a throwing call cannot leave later steps
        // running as peer.
        app.setCurrentUser(signedIn(peer, "peer"));
        try {
            return call.get();
        } finally {
            app.setCurrentUser(mine);
        }
    }

    @After
    public void tearDown() {
        // Stops the app's IM service, then closes the second client, so the next test starts with
        // both offline.
        SessionManager.getInstance().stopImService();
        if (other != null) other.close();
    }

    private void signInToIm() {
        boolean[] done = {false};
        // Returns once the login listener fires; the tests rely on this before they send packets
        // or wait for them.
        LoginHelper.loginToChatServer(activity, me, db.issueToken(me), (o, arg) -> done[0] = true);
        Wait.until(() -> done[0]);
    }

    /** Signs in and waits for the reloads that follow the connect (friends, groups) to land. */
    private void signInToImAndSync() {
        // A group holding both users must exist before login, so the group reload after connecting
        // has a group to find.
        ChatStore.Group g = db.createGroup(peer, "peer");
        db.addMember(g, peer, "peer");
        db.addMember(g, me, "me");
        signInToIm();
        // Waits for two reload results: peer in the friend cache and the group in the conversation
        // cache.
        Wait.until(() -> app.getAvatarCache().getCachedFriend(peer) != null && app.getConversationCache().findGroup(g.gid) != null);
    }

    private void peerOnline() {
        online(peer);
    }

    /** The other user's app signs in to IM as uid; what it receives goes to peerGot ("typeu data"). */
    private void online(String uid) {
        other = new ImClient(AppConfig.imServerHost, AppConfig.imServerPort);
        other.setListener(new ImClient.Listener() {
            @Override public void onLoginResult(int code) { }
            @Override public void onClosed(int code) { }
            @Override public void onKickout(PKickoutInfo info) { }
            // Each packet is stored as its typeu, a space and then its data, the format that
            // peerData splits on.
            @Override public void onData(String fp, String from, String data, int typeu) { peerGot.add(typeu + " " + data); }
            @Override public void onError(int code, String msg) { }
            @Override public void onAcked(String fp) { }
            @Override public void onLost(String fp) { }
        });
        other.connect();
        other.login(new PLoginInfo(uid, db.issueToken(uid)));
        // Blocks until the second client reports it is logged in, so the sends that follow come
        // from a logged-in session.
        Wait.until(other::isLoggedIn);
    }

    private String peerData(int typeu) {
        for (String e : peerGot)
            if (e.startsWith(typeu + " ")) return e.substring(e.indexOf(' ') + 1);
        return null;
    }

    private static List<String> texts(com.selsatec.chat.cache.MessagesProvider provider, Context ctx, String id) {
        List<String> r = new ArrayList<>();
        // Collects the text of every message the provider holds for one chat or group id.
        for (Object m : provider.getObservable(ctx, id).getDataList()) r.add(((Message) m).getText());
        return r;
    }

    private String sendText(String text) {
        MsgBodyRoot body = new MsgBodyRoot();
        // Body used by sendText: ty set to 0 and the text in m, serialized with Gson.
        body.setTy(0);
        body.setM(text);
        String fp = Protocal.genFingerPrint();
        // send must return 0. The generated fingerprint is returned so the test can find the
        // message in the app.
        assertEquals(0, other.send(me, new Gson().toJson(body), true, fp, 3));
        return fp;
    }


    private NotificationManager notifications() {
        // Robolectric's shadow of this manager lets the tests look up posted notifications by id.
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    
    @Test
    public void aMessageFromTheOtherUserLandsInTheChat() {
        signInToIm();
        peerOnline();
        String fp = sendText("hello");
        // The app stores the message under the sender, peer, and the packet's fingerprint.
        Wait.until(() -> app.getMessagesProvider().locate(peer, fp) != null);
        assertEquals("hello", app.getMessagesProvider().locate(peer, fp).getMessage().getText());
    }

    @Test
    public void aServerErrorNoticeIsShownAsANotification() {
        signInToIm();
        // The app itself sends typeu 31 to a uid that does not exist; the test then waits for
        // notification id 2.
        ImSender.sendData("no-such-user", "x", true, null, 31);
        Wait.until(() -> shadowOf(notifications()).getNotification(2) != null);
    }

    @Test
    public void messagesSentWhileOfflineArriveAtTheNextLogin() {
        // Peer sends before the app has logged in; the message must still arrive once the app logs
        // in.
        peerOnline();
        String fp = sendText("while you were away");
        signInToIm();
        Wait.until(() -> app.getMessagesProvider().locate(peer, fp) != null);
    }

        
    @Test
    public void anUnknownTypeIsDroppedWithoutEffect() {
        // A new dispatcher, not the registered one, is given typeu 999 directly, with no IM login.
        ImMessageDispatcher d = new ImMessageDispatcher(activity);
        d.onMessage("fp-x", peer, "{\"ty\":0,\"m\":\"?\"}", 999);
        assertNull(app.getMessagesProvider().locate(peer, "fp-x"));
        // Neither a stored message nor any notification may result.
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void aMessageFromAFriendWhileTheAppIsInTheBackgroundPostsANotification() {
        signInToImAndSync();
        peerOnline();
        // Pausing and stopping the only screen puts the app in the background, which the next line
        // checks.
        screen.pause().stop();
        assertFalse(MyApplication.getInstance().isForeground());
        sendText("are you there?");
        Wait.until(() -> shadowOf(notifications()).getNotification(7) != null);
        Notification n = shadowOf(notifications()).getNotification(7);
        // Notification id 7 must carry the friend's nickname in its title and the message body as
        // its text.
        assertEquals("Message from peer", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("are you there?", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void theOtherUserGoingOnlineAndOfflineMarksTheCachedFriend() {
        signInToIm();
        Wait.until(() -> app.getAvatarCache().getCachedFriend(peer) != null);
        // Right after the reload, peer is cached but marked offline, because peer has not signed
        // in to IM yet.
        assertFalse(app.getAvatarCache().getCachedFriend(peer).isOnline());
        peerOnline();
        Wait.until(() -> app.getAvatarCache().getCachedFriend(peer).isOnline());
        // When the second client logs out, the cached friend must be marked offline again.
        other.logout();
        Wait.until(() -> !app.getAvatarCache().getCachedFriend(peer).isOnline());
    }

    @Test
    public void afterConnectingTheFriendsGroupsAndFriendRequestsAreReloaded() {
        ChatStore.Group g = db.createGroup(peer, "peer");
        db.addMember(g, peer, "peer");
        db.addMember(g, me, "me");
        String stranger = newUser("stranger");
        online(stranger);
        CMDBody4AddFriendRequest add = new CMDBody4AddFriendRequest();
        add.setLocalUserUid(stranger);
        add.setFriendUserUid(me);
        // Before the app logs in, the stranger sends typeu 5 addressed to "0", and the stub server
        // then records a pending request for me.
        other.send("0", new Gson().toJson(add), true, null, 5);
        Wait.until(() -> !ImServer.friendRequestsTo(me).isEmpty());

        signInToIm();
        // All three reloads after connecting must land: the friend list, the group list and
        // exactly one pending friend request.
        Wait.until(() -> app.getAvatarCache().getCachedFriend(peer) != null
                && app.getConversationCache().findGroup(g.gid) != null
                && app.getFriendReqCounter().get() == 1);
        // The login also records me as the last-login uid in preferences.
        assertEquals(me, PreferencesToolkits.getLastLoginUid(activity));
    }

    @Test
    public void aSentMessageStaysUnackedUntilTheServerAcksIt() {
        List<Message> sent = new ArrayList<>();
        Observer keep = (o, m) -> sent.add((Message) m);
        // Sent before the IM login, so this message stays in the ghost map; the last assertion
        // checks that.
        MessageSenderBase.sendText(activity, 0, peer, "peer", "not signed in", null, null, keep);
        signInToIm();
        peerOnline();
        MessageSenderBase.sendText(activity, 0, peer, "peer", "hello", null, null, keep);
        // The keep observer adds the messages in send order: index 0 is the offline message and
        // index 1 is "hello".
        String lost = sent.get(0).getFingerPrintOfProtocal(), fp = sent.get(1).getFingerPrintOfProtocal();
        // Waits until peer has received the typeu 3 packet and the server's ack has removed the
        // second message from the ghost map.
        Wait.until(() -> peerData(3) != null && !app.getMessagesProvider().getGhostMessages().containsKey(fp));
        assertEquals("hello", MsgBodyRoot.parseFromSender(peerData(3)).getM());
        assertTrue(app.getMessagesProvider().getGhostMessages().containsKey(lost));
    }

    @Test
    public void tappingAFriendRequestNotificationOpensThePageWhereAcceptingMakesBothFriends() throws Exception {
        String stranger = newUser("stranger");
        signInToIm();
        online(stranger);
        CMDBody4AddFriendRequest add = new CMDBody4AddFriendRequest();
        add.setLocalUserUid(stranger);
        add.setFriendUserUid(me);
        other.send("0", new Gson().toJson(add), true, null, 5);
        Wait.until(() -> shadowOf(notifications()).getNotification(1) != null);

        // Firing the notification's PendingIntent starts an activity. Its intent is taken and used
        // to build the request page.
        shadowOf(notifications()).getNotification(1).contentIntent.send();
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FriendReqProcessActivity page = Robolectric.buildActivity(FriendReqProcessActivity.class, tapped).setup().get();
        assertEquals("stranger", ((TextView) page.findViewById(R.id.sns_friend_request_process_form_nicknameView)).getText().toString());
        // Accepting must finish the page and cache the stranger as a friend. It must also send the
        // stranger a typeu 10 packet that carries my user data.
        page.findViewById(R.id.sns_friend_request_process_form_agreeBtn).performClick();
        Wait.until(page::isFinishing);
        Wait.until(() -> app.getAvatarCache().getCachedFriend(stranger) != null && peerData(10) != null);
        assertTrue(db.areFriends(me, stranger));
        assertEquals(me, new Gson().fromJson(peerData(10), UserEntity.class).getUser_uid());
        // A fixed text is added to the chat with the new friend.
        assertTrue(texts(app.getMessagesProvider(), activity, stranger).contains("你们已经是好友了，现在可以好友模式聊天了。"));
    }

    @Test
    public void aFriendRequestTheOtherUserRejectsIsShownAsRejected() {
        String stranger = newUser("stranger");
        signInToIm();
        online(stranger);
        // addFriend must return 0, and the stranger then receives typeu 7 carrying my user data.
        assertEquals(0, FriendRequestApi.addFriend(activity, stranger, "hi"));
        Wait.until(() -> peerData(7) != null);
        assertEquals(me, new Gson().fromJson(peerData(7), UserEntity.class).getUser_uid());

        CMDBody4ProcessFriendRequest reject = new CMDBody4ProcessFriendRequest();
        reject.setLocalUserUid(stranger);
        reject.setSrcUserUid(me);
        // The stranger rejects with typeu 9. The app must post notification id 4, and the store
        // must still show no friendship.
        other.send("0", new Gson().toJson(reject), true, null, 9);
        Wait.until(() -> shadowOf(notifications()).getNotification(4) != null);
        assertFalse(db.areFriends(me, stranger));
    }

    private String createGroupAsPeer(String... members) {
        ArrayList<GroupMemberEntity> list = new ArrayList<>();
        for (String uid : members) {
            GroupMemberEntity m = new GroupMemberEntity();
            m.setUser_uid(uid);
            m.setNickname(db.user(uid).nickname);
            list.add(m);
        }
        // Peer creates the group through REST with peer's token and the listed members. The new
        // gid is read from g_id in the returned JSON.
        String ret = (String) asPeer(() -> HttpRestHelper.createGroup(peer, "peer", list)).getReturnValue();
        return JsonParser.parseString(ret).getAsJsonObject().get("g_id").getAsString();
    }

    @Test
    public void beingInvitedToAGroupThenRenamedAndItsPolicyChangedUpdateTheGroupList() {
        signInToImAndSync();
        String gid = createGroupAsPeer(me);
        Wait.until(() -> app.getConversationCache().findGroup(gid) != null);
        // Being added to the group must also post notification id 12.
        assertNotNull(shadowOf(notifications()).getNotification(12));

        // Each REST change made by peer must reach the app over IM and update the cached group.
        asPeer(() -> HttpRestHelper.updateGroupName("weekend", gid, peer, "peer"));
        Wait.until(() -> "weekend".equals(app.getConversationCache().findGroup(gid).getG_name()));
        asPeer(() -> HttpRestHelper.setGroupNoAddFriend(peer, gid, 1));
        Wait.until(() -> "1".equals(app.getConversationCache().findGroup(gid).getG_no_add_friend()));
        // The policy change also adds a fixed text to the group chat.
        assertTrue(texts(app.getGroupMessagesProvider(), activity, gid).contains("群主已禁止群内添加好友"));
    }

    @Test
    public void aGroupThatDropsMeOrIsDismissedLeavesTheGroupList() {
        signInToImAndSync();
        String kicked = createGroupAsPeer(me), dismissed = createGroupAsPeer(me);
        Wait.until(() -> app.getConversationCache().findGroup(kicked) != null && app.getConversationCache().findGroup(dismissed) != null);

        // another member joins: the group image is refreshed (typeu 50)
        String third = newUser("third");
        // Each row holds the gid, uid and nickname of one invited member.
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        rows.add(new ArrayList<>(java.util.Arrays.asList(dismissed, third, "third")));
        asPeer(() -> HttpRestHelper.inviteGroupMembers("0", peer, "peer", dismissed, rows));
        Wait.until(() -> app.getConversationCache().getGroupImageVersion(dismissed) != null);

        ArrayList<ArrayList<String>> out = new ArrayList<>();
        // Same row format for removal: this row takes me out of the kicked group.
        out.add(new ArrayList<>(java.util.Arrays.asList(kicked, me, "me")));
        asPeer(() -> HttpRestHelper.deleteGroupMembers(peer, "peer", kicked, out));
        asPeer(() -> HttpRestHelper.dismissGroup(peer, "peer", dismissed));
        Wait.until(() -> app.getConversationCache().findGroup(kicked) == null && app.getConversationCache().findGroup(dismissed) == null);
        assertTrue(texts(app.getGroupMessagesProvider(), activity, kicked).contains("You were removed from the group"));
    }
}
