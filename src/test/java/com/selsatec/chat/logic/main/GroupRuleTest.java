/*
 * Tests group permissions and the group pages' less common branches, using the group helpers and
 * channel names from GroupJobTest. Owner-only actions must fail for a member and leave the server
 * and cache unchanged. Leaving, dismissing and transferring must follow membership. Repeated or
 * overlapping joins must not list a group twice. The selection mode of the group list must leave
 * out the current group and return the choice. Unlike GroupJobTest, setUp makes no friendships.
 */
package com.selsatec.chat.logic.main;

import static com.selsatec.chat.logic.main.ContactsTestSupport.args;
import static com.selsatec.chat.logic.main.ContactsTestSupport.call;
import static com.selsatec.chat.logic.main.ContactsTestSupport.db;
import static com.selsatec.chat.logic.main.ContactsTestSupport.newUser;
import static com.selsatec.chat.logic.main.ContactsTestSupport.nextStarted;
import static com.selsatec.chat.logic.main.ContactsTestSupport.open;
import static com.selsatec.chat.logic.main.ContactsTestSupport.signIn;
import static com.selsatec.chat.logic.main.GroupJobTest.GROUPS;
import static com.selsatec.chat.logic.main.GroupJobTest.INFO;
import static com.selsatec.chat.logic.main.GroupJobTest.INVITE;
import static com.selsatec.chat.logic.main.GroupJobTest.TRANSFER;
import static com.selsatec.chat.logic.main.GroupJobTest.group;
import static com.selsatec.chat.logic.main.GroupJobTest.groups;
import static com.selsatec.chat.logic.main.GroupJobTest.openInfo;
import static com.selsatec.chat.logic.main.GroupJobTest.signInWithGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;
import com.selvanor.chat.http.logic.dto.GroupEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import app.chat.util.ActivityIntents;
import chat.roster.GroupLookupTask;
import session.SessionManager;
import testsupport.Wait;

/** Who may do what in a group (owner, member, outsider), and the group pages' branches. */
@RunWith(RobolectricTestRunner.class)
public class GroupRuleTest {
    /**
     * New ids for each test, set in setUp.
     */
    private String me, peer, third;

    @Before
    public void setUp() {
        ContactsTestSupport.startServers();
        me = newUser("me");
        peer = newUser("peer");
        third = newUser("third");
    }

    @After
    public void tearDown() {
        // Stops the IM service so sign-in state does not carry into the next test.
        SessionManager.getInstance().stopImService();
    }

    @Test
    public void aMemberMayNotRemoveOthersNorDismissTheGroup() {
        // peer owns this group and me is only a member.
        String gid = group("Hikers", peer, me, third);
        GroupInfoFlutterActivity page = openInfo(signInWithGroup(me, gid));
        assertEquals(false, ((Map<?, ?>) call(page, INFO, "getGroupInfo", null).result()).get("isGroupOwner"));
        assertTrue(call(page, INFO, "deleteMember", args("userId", third)).isError());
        assertTrue(call(page, INFO, "dismissGroup", null).isError());
        assertTrue(db.group(gid).members.containsKey(third));
        assertTrue(groups().containsGroup(gid));
        // A refused action must not close the info page.
        assertFalse(page.isFinishing());
    }

    @Test
    public void aMemberLeavesButTheOwnerCannot() {
        String gid = group("Hikers", peer, me);
        GroupInfoFlutterActivity page = openInfo(signInWithGroup(me, gid));
        assertTrue(call(page, INFO, "exitGroup", null).isSuccess());
        assertFalse(db.group(gid).members.containsKey(me));
        assertFalse(groups().containsGroup(gid));
        assertTrue(page.isFinishing());

        // A second group that me owns. signInWithGroup signs in again and waits until the cache
        // holds this new group.
        String mine = group("Mine", me, peer);
        GroupInfoFlutterActivity own = openInfo(signInWithGroup(me, mine));
        assertTrue(call(own, INFO, "exitGroup", null).isError());
        assertTrue(db.group(mine).members.containsKey(me));
        assertTrue(groups().containsGroup(mine));
    }

    @Test
    public void openingTheInfoOfAGroupIHaveLeftDropsItFromMyList() {
        String gid = group("Hikers", peer, me);
        signInWithGroup(me, gid);
        // Removes me on the server only, so the app's cache still lists the group when the lookup
        // runs.
        db.group(gid).members.remove(me);
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        // Remembers the current latest dialog, so the wait below detects a new one. Progress
        // dialogs are skipped, because the lookup may show one while it runs, and the wait ends on
        // the first other dialog that is showing.
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        GroupLookupTask.openGroupInfo(chat, gid, null);
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(groups().containsGroup(gid));
        // The lookup must drop the group from the cache and must not start the info page.
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    @Test
    public void theOwnerDismissesTheGroup() {
        String gid = group("Hikers", me, peer);
        GroupInfoFlutterActivity page = openInfo(signInWithGroup(me, gid));
        assertTrue(call(page, INFO, "dismissGroup", null).isSuccess());
        // Dismissing deletes the group from the server store, takes it out of the cache, and
        // closes the page with RESULT_OK.
        assertNull(db.group(gid));
        assertFalse(groups().containsGroup(gid));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void ownershipCannotGoToSomeoneOutsideTheGroup() {
        String gid = group("Hikers", me, peer);
        GroupEntity g = signInWithGroup(me, gid);
        // third is not a member, and is opened directly because the transfer page's list would
        // never offer it.
        TransferOwnerFlutterActivity page = open(TransferOwnerFlutterActivity.class, TransferOwnerFlutterActivity.createIntent(MyApplication.getInstance(), g));
        // The server refuses the transfer, the owner stays me, and the page stays open.
        assertTrue(call(page, TRANSFER, "transferTo", args("userId", third)).isError());
        assertEquals(me, db.group(gid).ownerUid);
        assertFalse(page.isFinishing());
    }

    @Test
    public void aMemberScanningTheCodeAgainJustOpensTheChat() {
        String gid = group("Hikers", peer, me);
        signInWithGroup(me, gid);
        GroupInviteFlutterActivity page = open(GroupInviteFlutterActivity.class,
                GroupInviteFlutterActivity.newQrcodeIntent(MyApplication.getInstance(), gid + "_" + peer, 0));
        Map<String, Object> card = call(page, INVITE, "getGroupQRInfo", null).result();
        assertEquals(true, card.get("joined"));
        // Joining as an existing member still succeeds and opens the chat. It adds no member and
        // no second cache entry.
        assertTrue(call(page, INVITE, "joinGroup", null).isSuccess());
        assertEquals(2, db.group(gid).members.size());
        assertEquals(1, groups().getGroupCount());
        Intent chat = nextStarted(page);
        assertEquals(GroupChattingActivity.class.getName(), chat.getComponent().getClassName());
    }

    @Test
    public void joiningFromAGroupCardListsTheGroupOnce() {
        String gid = group("Hikers", peer, third);
        signIn(me);
        // as a group card in a chat opens it: the group and who shared it, join by card
        GroupInviteFlutterActivity page = open(GroupInviteFlutterActivity.class,
                ActivityIntents.createGroupInviteIntent(MyApplication.getInstance(), gid + "_" + peer, 1));
        assertTrue(call(page, INVITE, "joinGroup", null).isSuccess());
        assertTrue(db.group(gid).members.containsKey(me));
        // the server tells me that peer invited me; the group is then already in my list
        NotificationManager nm = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
        // The server's invite push shows up as a notification, so waiting for one makes sure the
        // pushed group has been handled before the count is checked. A count of 1 means the join
        // and the push did not list the group twice.
        Wait.until(() -> shadowOf(nm).size() > 0);
        assertEquals(1, groups().getGroupCount());
    }

    @Test
    public void choosingAGroupCardLeavesOutTheCurrentGroupAndReturnsTheChoice() {
        String current = group("Current", me, peer);
        String other = group("Other", me, third);
        signInWithGroup(me, current);
        // Both groups must be in the cache before the page reads them, because the helper waits
        // only for the first.
        Wait.until(() -> groups().containsGroup(other));
        GroupsFlutterActivity page = open(GroupsFlutterActivity.class,
                GroupsFlutterActivity.createSelectionIntent(MyApplication.getInstance(), 2, current));
        Map<String, Object> r = call(page, GROUPS, "getGroups", null).result();
        List<Map<String, Object>> list = (List<Map<String, Object>>) r.get("groups");
        assertEquals(1, list.size());
        assertEquals(other, list.get(0).get("id"));

        call(page, GROUPS, "selectGroup", args("groupId", other, "groupName", "Other"));
        // Choosing a group finishes the page asynchronously, so the result intent is read only
        // after isFinishing turns true. The chat type is checked to be 2.
        Wait.until(page::isFinishing);
        TargetEntity t = (TargetEntity) shadowOf(page).getResultIntent().getSerializableExtra("selected_user");
        assertEquals(other, t.getTargetId());
        assertEquals(2, t.getTargetChatType());
    }
}
