/*
 * Covers the branches the friend jobs take on other inputs: searching for a friend, for myself and
 * for nobody; rejecting a request; looking up myself, an unknown uid, and users while offline;
 * saving a remark for a non-friend; and choosing a friend card. Setup matches FriendJobTest: the
 * servers are started, fresh users me and peer are made friends, and after each test my IM service
 * is stopped and any second client closed.
 */
package com.selsatec.chat.logic.main;

import static com.selsatec.chat.logic.main.ContactsTestSupport.args;
import static com.selsatec.chat.logic.main.ContactsTestSupport.askToBeFriends;
import static com.selsatec.chat.logic.main.ContactsTestSupport.call;
import static com.selsatec.chat.logic.main.ContactsTestSupport.db;
import static com.selsatec.chat.logic.main.ContactsTestSupport.newUser;
import static com.selsatec.chat.logic.main.ContactsTestSupport.open;
import static com.selsatec.chat.logic.main.ContactsTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.logic.chat_root.ChatUsers;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.util.ActivityIntents;
import chat.roster.UserLookupTask;
import net.x52im.mobileimsdk.android.ImClient;
import session.SessionManager;
import stubs.server.ImServer;
import testsupport.Wait;

/** The branches the friend jobs rest on: friend / self / unknown, refused requests, offline look-ups, choosing a card. */
@RunWith(RobolectricTestRunner.class)
public class FriendRuleTest {
    private String me, peer;
    private ImClient other;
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

    private FriendCache friends() {
        return MyApplication.getInstance().getAppHelper().getFriendCache();
    }

    /**
     * Throwaway started activity used as the context for intents and as the host of look-ups.
     */
    private static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void addFriendSearchTellsAFriendMyselfAndNobody() {
        signIn(me);
        Wait.until(() -> friends().containsFriend(peer));
        AddFriendFlutterActivity page = open(AddFriendFlutterActivity.class, ActivityIntents.createAddFriendIntent(host()));
        String ch = "com.selsatec.chat/addfriend";
        // Searching by peer's uid reports a friend, my own mail reports self, and an unknown mail
        // gives a null result.
        Map<String, Object> friend = call(page, ch, "searchUser", args("keyword", peer)).result();
        assertEquals(true, friend.get("isFriend"));
        assertEquals(false, friend.get("isSelf"));
        Map<String, Object> self = call(page, ch, "searchUser", args("keyword", db.user(me).mail)).result();
        assertEquals(true, self.get("isSelf"));
        assertNull(call(page, ch, "searchUser", args("keyword", "nobody@test.example")).result());
    }

    @Test
    public void aRejectedRequestMakesNoFriendsAndTellsTheAsker() {
        String stranger = newUser("stranger");
        signIn(me);
        other = ChatUsers.online(stranger, otherGot);
        // The request is sent without a description.
        askToBeFriends(other, stranger, me, null);
        Wait.until(() -> !ImServer.friendRequestsTo(me).isEmpty());

        FriendRequestsFlutterActivity page = open(FriendRequestsFlutterActivity.class, ActivityIntents.createFriendRequestsIntent(host()));
        // rejectRequest takes the uid as its bare argument, not as a map.
        assertEquals(true, call(page, "com.selsatec.chat/friendrequests", "rejectRequest", stranger).result());
        // The stranger is told of the rejection by a packet with "12" in element 2; the store then
        // has no friendship and the request list for me is empty.
        Wait.until(() -> otherGot.stream().anyMatch(g -> g[2].equals("12")));
        assertFalse(db.areFriends(me, stranger));
        assertTrue(ImServer.friendRequestsTo(me).isEmpty());
    }

    @Test
    public void lookingUpMyselfOpensMyOwnProfileAndAnUnknownUidSaysNotFound() {
        signIn(me);
        Activity host = host();
        // Looking up my own uid starts UserInfoFlutterActivity, and it is read straight after the
        // call without a wait.
        UserLookupTask.openUserInfo(host, me, null);
        Intent own = shadowOf(host).getNextStartedActivity();
        assertEquals(UserInfoFlutterActivity.class.getName(), own.getComponent().getClassName());

        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Looking up uid "1" ends in a new result dialog rather than a started activity.
        UserLookupTask.openUserInfo(host, "1", null);
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void offlineOnlyACachedFriendCanBeLookedUp() {
        String stranger = newUser("stranger");
        signIn(me);
        Wait.until(() -> friends().containsFriend(peer));
        // The IM service is stopped and the test waits until the session reports offline.
        SessionManager.getInstance().stopImService();
        Wait.until(() -> !SessionManager.getInstance().isOnline());
        Activity host = host();
        // Offline, a friend still in the cache opens at once with its uid in friendId.
        UserLookupTask.openUserInfo(host, peer, null);
        Intent info = shadowOf(host).getNextStartedActivity();
        assertEquals(peer, info.getStringExtra("friendId"));

        // A stranger is not in the cache, so offline nothing starts and exactly one more toast is
        // shown.
        int toasts = ShadowToast.shownToastCount();
        UserLookupTask.openUserInfo(host, stranger, null);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void aRemarkForSomeoneWhoIsNotAFriendIsRefused() {
        String stranger = newUser("stranger");
        signIn(me);
        // The profile is opened for a user entity with only its uid set; saving a remark for this
        // non-friend returns false.
        com.selvanor.chat.http.logic.dto.UserEntity s = new com.selvanor.chat.http.logic.dto.UserEntity();
        s.setUser_uid(stranger);
        FriendInfoFlutterActivity page = open(FriendInfoFlutterActivity.class, ActivityIntents.createFriendInfoIntent(host(), s));
        assertEquals(false, call(page, "com.selsatec.chat/friendinfo", "saveRemark", args("remark", "x", "mobileNum", "", "moreDesc", "")).result());
    }

    @Test
    public void choosingAFriendCardLeavesOutTheChatPartnerAndReturnsTheChoice() {
        String third = newUser("third");
        db.makeFriends(me, third);
        signIn(me);
        Wait.until(() -> friends().containsFriend(peer) && friends().containsFriend(third));
        // Selection mode is opened with peer as the chat partner, and getFriends then leaves peer
        // out, returning only third.
        ContactsFlutterActivity page = open(ContactsFlutterActivity.class, ContactsFlutterActivity.createSelectionIntent(host(), 0, peer));
        String ch = "com.selsatec.chat/contacts";
        Map<String, Object> r = call(page, ch, "getFriends", null).result();
        List<Map<String, Object>> list = (List<Map<String, Object>>) r.get("friends");
        assertEquals(1, list.size());
        assertEquals(third, list.get(0).get("uid"));

        // selectFriend finishes the page with RESULT_OK and returns the choice as a TargetEntity
        // under "selected_user".
        call(page, ch, "selectFriend", args("uid", third, "nickname", "third"));
        Wait.until(page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        TargetEntity t = (TargetEntity) shadowOf(page).getResultIntent().getSerializableExtra("selected_user");
        assertEquals(third, t.getTargetId());
    }
}
