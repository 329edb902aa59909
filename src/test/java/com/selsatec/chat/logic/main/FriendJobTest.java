/*
 * Tests the friend jobs end to end. Each test starts the servers with fresh users me and peer who
 * are already friends in the store, signs in as me, opens one Flutter page or classic activity
 * through ActivityIntents, and drives Flutter pages by calling their channel methods through
 * ContactsTestSupport.call. Outcomes are checked in three places: the channel replies, the
 * server-side db and ImServer, and the app's FriendCache. Where another user acts, online starts a
 * second IM client whose received packets collect in otherGot. tearDown stops my IM service and
 * closes that client.
 */
package com.selsatec.chat.logic.main;

import static com.selsatec.chat.logic.main.ContactsTestSupport.args;
import static com.selsatec.chat.logic.main.ContactsTestSupport.askToBeFriends;
import static com.selsatec.chat.logic.main.ContactsTestSupport.call;
import static com.selsatec.chat.logic.main.ContactsTestSupport.db;
import static com.selsatec.chat.logic.main.ContactsTestSupport.newUser;
import static com.selsatec.chat.logic.main.ContactsTestSupport.nextStarted;
import static com.selsatec.chat.logic.main.ContactsTestSupport.open;
import static com.selsatec.chat.logic.main.ContactsTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.logic.chat_root.ChatUsers;
import com.selsatec.chat.logic.sns_friend.FriendRemarkEditActivity;
import com.selsatec.chat.logic.sns_friend.InviteFriendActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.util.ActivityIntents;
import chat.roster.UserLookupTask;
import net.x52im.mobileimsdk.android.ImClient;
import session.SessionManager;
import testsupport.Views;
import testsupport.Wait;

/**
 * The friend jobs (contacts page, add friend, friend requests, friend profile, look up a user,
 * invite by e-mail, edit remark, delete friend) with a signed-in user against the replacement
 * servers; a second IM client plays the other user where one takes part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FriendJobTest {
    /**
     * Channel names of the four Flutter pages under test.
     */
    private static final String CONTACTS = "com.selsatec.chat/contacts";
    private static final String ADD = "com.selsatec.chat/addfriend";
    private static final String REQUESTS = "com.selsatec.chat/friendrequests";
    private static final String INFO = "com.selsatec.chat/friendinfo";

    /**
     * User ids returned by newUser, fresh for every test.
     */
    private String me, peer;
    private ImClient other;
    /**
     * A copy-on-write list lets the waits below iterate otherGot while new entries are added to
     * it.
     */
    private final List<String[]> otherGot = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        ContactsTestSupport.startServers();
        me = newUser("me");
        peer = newUser("peer");
        db.makeFriends(me, peer);
    }

    @After
    public void tearDown() {
        SessionManager.getInstance().stopImService();
        if (other != null) other.close();
    }

    /** uid comes online as a second IM client; what it receives lands in otherGot (see ChatUsers.online). */
    private ImClient online(String uid) {
        // Keeps the client in other so tearDown can close it; a second call in one test would
        // replace the reference.
        other = ChatUsers.online(uid, otherGot);
        return other;
    }

    private boolean otherGot(int typeu, String text) {
        // True once any packet has typeu, as text, in element 2 and contains text in element 1;
        // for example, otherGot(7, me) needs a packet with "7" in element 2 whose element 1
        // contains my uid.
        for (String[] g : otherGot) if (g[2].equals(String.valueOf(typeu)) && g[1].contains(text)) return true;
        return false;
    }

    /** stranger asks me to be friends, as AddFriend does on the stranger's phone. */
    private String requestFrom(String stranger, String desc) {
        // The stranger is brought online first, and its own client sends the request.
        askToBeFriends(online(stranger), stranger, me, desc);
        return stranger;
    }

    private FriendCache friends() {
        return MyApplication.getInstance().getAppHelper().getFriendCache();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void contactsPageListsFriendsCountsRequestsAndOpensAProfile() {
        String stranger = newUser("stranger");
        requestFrom(stranger, "hi");
        Wait.until(() -> !stubs.server.ImServer.friendRequestsTo(me).isEmpty());
        signIn(me);
        // The friend list loads asynchronously after sign-in, so the page is opened only once peer
        // is cached.
        Wait.until(() -> friends().containsFriend(peer));

        ContactsFlutterActivity page = open(ContactsFlutterActivity.class, ActivityIntents.createContactsIntent(MyApplication.getInstance()));
        Map<String, Object> r = call(page, CONTACTS, "getFriends", null).result();
        List<Map<String, Object>> list = (List<Map<String, Object>>) r.get("friends");
        assertEquals(1, list.size());
        assertEquals(peer, list.get(0).get("uid"));
        assertEquals("peer", list.get(0).get("nickname"));
        // The request counter fills asynchronously; the test waits for 1 before asking the page
        // for it.
        Wait.until(() -> MyApplication.getInstance().getAppHelper().getFriendReqCounter().get() == 1);
        Map<String, Object> count = call(page, CONTACTS, "getNewFriendCount", null).result();
        assertEquals(1, count.get("count"));

        // gotoFriendInfo starts FriendInfoFlutterActivity with the uid in its friendId extra.
        call(page, CONTACTS, "gotoFriendInfo", args("uid", peer, "nickname", "peer"));
        Intent started = nextStarted(page);
        assertEquals(FriendInfoFlutterActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(peer, started.getStringExtra("friendId"));
    }

    @Test
    public void addFriendFindsAUserByMailAndTheRequestReachesThem() {
        String stranger = newUser("stranger");
        signIn(me);
        // The stranger is online so the request has a client to reach.
        online(stranger);
        // The add-friend intent is built from a throwaway started activity.
        AddFriendFlutterActivity page = open(AddFriendFlutterActivity.class, ActivityIntents.createAddFriendIntent(
                Robolectric.buildActivity(Activity.class).setup().get()));
        // Searching by the stranger's mail returns their uid and nickname, with both isFriend and
        // isSelf false.
        Map<String, Object> found = call(page, ADD, "searchUser", args("keyword", db.user(stranger).mail)).result();
        assertEquals(stranger, found.get("userId"));
        assertEquals("stranger", found.get("nickname"));
        assertEquals(false, found.get("isFriend"));
        assertEquals(false, found.get("isSelf"));

        // The request call returns true, the stranger's client gets a packet with typeu 7 that
        // mentions my uid, and the server keeps the message in the request's ex1.
        assertEquals(true, call(page, ADD, "sendFriendRequest", args("userId", stranger, "message", "I am me")).result());
        Wait.until(() -> otherGot(7, me));
        assertEquals("I am me", stubs.server.ImServer.friendRequestsTo(stranger).get(0).get("ex1").getAsString());
    }

    @Test
    public void friendRequestsPageListsARequestAndAcceptingMakesFriends() {
        String stranger = newUser("stranger");
        signIn(me);
        requestFrom(stranger, "let us chat");
        // Waits until the server holds the request before the page is opened, so getRequests can
        // list it.
        Wait.until(() -> !stubs.server.ImServer.friendRequestsTo(me).isEmpty());

        FriendRequestsFlutterActivity page = open(FriendRequestsFlutterActivity.class,
                ActivityIntents.createFriendRequestsIntent(MyApplication.getInstance()));
        Map<String, Object> r = call(page, REQUESTS, "getRequests", null).result();
        List<Map<String, Object>> list = (List<Map<String, Object>>) r.get("requests");
        assertEquals(1, list.size());
        assertEquals(stranger, list.get(0).get("userId"));
        assertEquals("let us chat", list.get(0).get("message"));

        // Accepting returns true, the store then records the friendship, and the stranger receives
        // a typeu 10 packet that mentions my uid.
        assertEquals(true, call(page, REQUESTS, "acceptRequest", args("userId", stranger)).result());
        Wait.until(() -> db.areFriends(me, stranger));
        Wait.until(() -> otherGot(10, me));
    }

    @Test
    public void friendProfileShowsTheFriendsPhotosAndVoicesAndSavesARemark() throws Exception {
        signIn(me);
        Wait.until(() -> friends().containsFriend(peer));
        // Resources stored with type "0" and "1" come back below in the photo list and the voice
        // list respectively.
        db.addResource(peer, "0", "p1.jpg", new byte[]{1, 2, 3});
        byte[] voice = "voice-bytes".getBytes(StandardCharsets.UTF_8);
        db.addResource(peer, "1", "v1.amr", voice);
        FriendInfoFlutterActivity page = open(FriendInfoFlutterActivity.class,
                ActivityIntents.createFriendInfoIntent(MyApplication.getInstance(), friends().getFriendInfo(peer)));

        Map<String, Object> info = call(page, INFO, "getFriendInfo", null).result();
        assertEquals(peer, info.get("friendId"));
        assertEquals("peer", info.get("nickname"));
        List<Map<String, Object>> photos = call(page, INFO, "getFriendPhotos", null).result();
        assertEquals(1, photos.size());
        assertEquals("p1.jpg", photos.get(0).get("fileName"));
        List<Map<String, Object>> voices = call(page, INFO, "getFriendVoices", null).result();
        assertEquals("v1.amr", voices.get(0).get("fileName"));
        // downloadVoiceFile takes the url from the voice list and returns a local path whose
        // content equals the stored bytes.
        String local = call(page, INFO, "downloadVoiceFile", voices.get(0).get("url")).result();
        assertEquals("voice-bytes", new String(Files.readAllBytes(Paths.get(local)), StandardCharsets.UTF_8));

        // saveRemark writes to the server-side friend link, and getRemark reads the same values
        // back.
        assertEquals(true, call(page, INFO, "saveRemark", args("remark", "Bob", "mobileNum", "123", "moreDesc", "from work")).result());
        assertEquals("Bob", db.friendLink(me, peer).remark);
        Map<String, Object> remark = call(page, INFO, "getRemark", null).result();
        assertEquals("Bob", remark.get("remark"));
        assertEquals("123", remark.get("mobileNum"));
    }

    @Test
    public void lookingUpAUserByUidOpensTheirProfile() {
        String stranger = newUser("stranger");
        signIn(me);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Opening a non-friend's profile here needs a wait, so the loop polls and keeps the intent
        // in a one-slot array that the lambda can assign.
        UserLookupTask.openUserInfo(host, stranger, null);
        Intent[] started = {null};
        Wait.until(() -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
        assertEquals(FriendInfoFlutterActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(stranger, started[0].getStringExtra("friendId"));
        assertEquals("stranger", started[0].getStringExtra("friendNickname"));
    }

    @Test
    public void invitingByMailSendsTheInvitation() {
        signIn(me);
        // nanoTime makes the address unique, so mailsTo sees only this test's mail.
        String to = "friend." + System.nanoTime() + "@test.example";
        InviteFriendActivity page = Robolectric.buildActivity(InviteFriendActivity.class,
                ActivityIntents.createInviteFriendByMailIntent(Robolectric.buildActivity(Activity.class).setup().get(), to)).setup().get();
        // The dialog showing before the tap is remembered so the wait below only ends on a new,
        // showing, non-progress dialog.
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Views.tap(page.findViewById(R.id.invite_friend_form_sendBtn));
        Wait.until(() -> !db.mailsTo(to).isEmpty());
        // The invitation body must contain my uid.
        assertTrue(db.mailsTo(to).get(0).body.contains(me));
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void editingARemarkSavesItForTheFriend() {
        signIn(me);
        Wait.until(() -> friends().containsFriend(peer));
        FriendRemarkEditActivity page = Robolectric.buildActivity(FriendRemarkEditActivity.class,
                ActivityIntents.createFriendRemarkEditIntent(MyApplication.getInstance(), peer)).setup().get();
        ((EditText) page.findViewById(R.id.sns_friend_remark_edit_form_remarkView)).setText("Old friend");
        ((EditText) page.findViewById(R.id.sns_friend_remark_edit_form_mobileNumView)).setText("555");
        // The title bar's right button saves the form.
        page.getTitleBarView().getRightGeneralButton().performClick();
        Wait.until(page::isFinishing);
        // Saving finishes the page with RESULT_OK and updates both the server link and the cached
        // friend.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("Old friend", db.friendLink(me, peer).remark);
        assertEquals("555", db.friendLink(me, peer).mobileNum);
        assertEquals("Old friend", friends().getFriendInfo(peer).getFriendRemark());
    }

    @Test
    public void deletingAFriendRemovesThemOnBothSides() {
        signIn(me);
        Wait.until(() -> friends().containsFriend(peer));
        FriendInfoFlutterActivity page = open(FriendInfoFlutterActivity.class,
                ActivityIntents.createFriendInfoIntent(MyApplication.getInstance(), friends().getFriendInfo(peer)));
        // deleteFriend returns true, removes the link in both directions on the server and from
        // the cache, and finishes the page.
        assertEquals(true, call(page, INFO, "deleteFriend", null).result());
        assertFalse(db.areFriends(me, peer));
        assertFalse(db.areFriends(peer, me));
        assertFalse(friends().containsFriend(peer));
        assertTrue(page.isFinishing());
    }
}
