/*
 * Drives each group page end to end against the local servers that ContactsTestSupport starts,
 * with three fresh users and a signed-in app. A test first builds its groups directly in the
 * server store, then signs in and waits for the app's group cache to load them. It opens each page
 * from the intent the app itself starts, or from the app's own intent builder, and plays Dart's
 * side by calling the page's method channel. Effects are then checked in three places: the server
 * store, the group cache, and the next activity the page started or the result it set.
 */
package com.selsatec.chat.logic.main;

import static com.selsatec.chat.logic.main.ContactsTestSupport.args;
import static com.selsatec.chat.logic.main.ContactsTestSupport.call;
import static com.selsatec.chat.logic.main.ContactsTestSupport.db;
import static com.selsatec.chat.logic.main.ContactsTestSupport.newUser;
import static com.selsatec.chat.logic.main.ContactsTestSupport.nextStarted;
import static com.selsatec.chat.logic.main.ContactsTestSupport.open;
import static com.selsatec.chat.logic.main.ContactsTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;
import com.selsatec.chat.logic.qrcode.QRCodeScanActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.chat.util.ActivityIntents;
import chat.roster.GroupLookupTask;
import chat.storage.GroupChatDao;
import io.flutter.embedding.android.FlutterActivity;
import mention.AtMentionHelper;
import session.SessionManager;
import stubs.server.ChatStore;
import testsupport.Wait;

/**
 * The group jobs (group list, create, info and settings, invite, remove, transfer owner, QR card,
 * join by QR, media, @mention picker) with a signed-in user against the replacement servers; each
 * page is opened with the intent the app builds for it.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobTest {
    /**
     * Method channel names, one per group page. GroupRuleTest imports them, so renaming one
     * changes both test classes.
     */
    static final String GROUPS = "com.selsatec.chat/groups";
    static final String CREATE = "com.selsatec.chat/creategroup";
    static final String INFO = "com.selsatec.chat/groupinfo";
    static final String SELECT = "com.selsatec.chat/memberselect";
    static final String TRANSFER = "com.selsatec.chat/transferowner";
    static final String QR = "com.selsatec.chat/groupqr";
    static final String INVITE = "com.selsatec.chat/groupinvite";
    static final String MEDIA = "com.selsatec.chat/groupmedia";
    static final String MENTION = "com.selsatec.chat/mentionselect";

    /**
     * User ids that newUser returns; they are new for every test because setUp runs before each
     * one.
     */
    private String me, peer, third;

    /**
     * Starts the servers before creating users, because newUser and makeFriends write to the store
     * the servers hold. Making me friends with both others gives the create and invite pages two
     * friends to offer.
     */
    @Before
    public void setUp() {
        ContactsTestSupport.startServers();
        me = newUser("me");
        peer = newUser("peer");
        third = newUser("third");
        db.makeFriends(me, peer);
        db.makeFriends(me, third);
    }

    /**
     * Stops the IM service that signIn started, so it does not run on into the next test.
     */
    @After
    public void tearDown() {
        SessionManager.getInstance().stopImService();
    }

    /** A group owned by owner with the given members, as the server holds it. */
    static String group(String name, String owner, String... members) {
        // Writes straight into the server store without going through the app, so the app only
        // learns of the group when it loads its list after sign-in.
        ChatStore.Group g = db.createGroup(owner, db.user(owner).nickname);
        g.name = name;
        // The owner is also added as a member, so a group built with one other member counts 2, as
        // the list, info and QR assertions expect.
        db.addMember(g, owner, null);
        for (String m : members) db.addMember(g, m, null);
        return g.gid;
    }

    static GroupCache groups() {
        return MyApplication.getInstance().getAppHelper().getGroupsProvider();
    }

    /** Signs uid in and waits until the group list the app loads holds gid. */
    static GroupEntity signInWithGroup(String uid, String gid) {
        // The group list loads in the background after sign-in, so the wait is needed before the
        // cache can be read. The cached entity is returned so that callers can build the page
        // intents that take a GroupEntity.
        signIn(uid);
        Wait.until(() -> groups().containsGroup(gid));
        return groups().findGroup(gid);
    }

    /**
     * Checks that the last action started exactly the expected page, then builds that page from
     * the very intent that was started, so it sees the extras the app put there. It fails at once
     * if nothing was started.
     */
    static <T extends FlutterActivity> T openStarted(Activity from, Class<T> cls) {
        Intent i = nextStarted(from);
        assertNotNull("nothing started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return open(cls, i);
    }

    static GroupInfoFlutterActivity openInfo(GroupEntity g) {
        return open(GroupInfoFlutterActivity.class, ActivityIntents.createGroupInfoIntent(MyApplication.getInstance(), g));
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void groupListShowsMyGroupsAndOpensTheGroupChat() {
        String gid = group("Hikers", me, peer);
        // A group that me is not in, so the single-item assertion below proves the list holds only
        // my groups.
        group("Others", peer, third);
        signInWithGroup(me, gid);
        GroupsFlutterActivity page = open(GroupsFlutterActivity.class, ActivityIntents.createGroupsIntent(MyApplication.getInstance(), false));
        Map<String, Object> r = call(page, GROUPS, "getGroups", null).result();
        List<Map<String, Object>> list = (List<Map<String, Object>>) r.get("groups");
        assertEquals(1, list.size());
        assertEquals(gid, list.get(0).get("id"));
        assertEquals("Hikers", list.get(0).get("name"));
        // The list channel returns memberCount as a String, while getGroupInfo returns an Integer,
        // and assertEquals checks the type as well, so each assertion keeps its channel's type.
        assertEquals("2", list.get(0).get("memberCount"));
        assertEquals(true, list.get(0).get("isOwner"));

        // Tapping a group must start the group chat with the group id in the __gid__ extra.
        call(page, GROUPS, "gotoGroupChat", args("groupId", gid, "groupName", "Hikers"));
        Intent chat = nextStarted(page);
        assertEquals(GroupChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(gid, chat.getStringExtra("__gid__"));
    }

    @Test
    public void creatingAGroupFromFriendsOpensItsChat() {
        signIn(me);
        // Waits until the friend cache holds peer before the create page is opened, so that the
        // page's friend list is not read before sign-in has loaded it.
        Wait.until(() -> MyApplication.getInstance().getAppHelper().getFriendCache().containsFriend(peer));
        GroupsFlutterActivity groupsPage = open(GroupsFlutterActivity.class, ActivityIntents.createGroupsIntent(MyApplication.getInstance(), false));
        call(groupsPage, GROUPS, "createGroup", null);
        CreateGroupFlutterActivity page = openStarted(groupsPage, CreateGroupFlutterActivity.class);

        Map<String, Object> r = call(page, CREATE, "getFriends", null).result();
        assertEquals(2, ((List<?>) r.get("friends")).size());
        // The server now holds exactly one group of mine. It must have me as owner and all three
        // users as members, the app must open its chat, and the create page must close.
        assertEquals(true, call(page, CREATE, "createGroup", args("selectedUserIds", Arrays.asList(peer, third))).result());

        List<ChatStore.Group> mine = db.groupsOf(me);
        assertEquals(1, mine.size());
        ChatStore.Group g = mine.get(0);
        assertEquals(me, g.ownerUid);
        assertTrue(g.members.keySet().containsAll(Arrays.asList(me, peer, third)));
        Intent chat = nextStarted(page);
        assertEquals(GroupChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(g.gid, chat.getStringExtra("__gid__"));
        assertTrue(groups().containsGroup(g.gid));
        assertTrue(page.isFinishing());
    }

    @Test
    public void groupSettingsAreSavedForTheGroup() {
        String gid = group("Hikers", me, peer);
        signInWithGroup(me, gid);
        // as the group chat's title bar opens it
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity is a bare one that only receives the intent GroupLookupTask starts. The
        // start happens after the lookup finishes, so the test waits for it before opening the
        // info page.
        GroupLookupTask.openGroupInfo(chat, gid, null);
        Wait.until(() -> shadowOf(chat).peekNextStartedActivity() != null);
        GroupInfoFlutterActivity page = openStarted(chat, GroupInfoFlutterActivity.class);

        Map<String, Object> info = call(page, INFO, "getGroupInfo", null).result();
        assertEquals("Hikers", info.get("groupName"));
        assertEquals(2, info.get("memberCount"));
        assertEquals(true, info.get("isGroupOwner"));
        Map<String, Object> members = call(page, INFO, "getGroupMembers", null).result();
        assertEquals(2, members.get("totalCount"));

        assertTrue(call(page, INFO, "setGroupName", args("name", "Climbers")).isSuccess());
        assertTrue(call(page, INFO, "setGroupNotice", args("notice", "Sunday 8am")).isSuccess());
        assertTrue(call(page, INFO, "setMyNickname", args("nickname", "Captain")).isSuccess());
        assertTrue(call(page, INFO, "setNoAddFriend", args("noAddFriend", true)).isSuccess());
        assertTrue(call(page, INFO, "setGroupMsgRetentionDays", args("days", 7)).isSuccess());
        // These two results are not asserted. Their effect is read back through getGroupInfo
        // below, not from the server store.
        call(page, INFO, "setMsgMuted", args("muted", true));
        call(page, INFO, "setPinned", args("pinned", true));

        ChatStore.Group g = db.group(gid);
        assertEquals("Climbers", g.name);
        assertEquals("Sunday 8am", g.notice);
        assertEquals("Captain", g.members.get(me).nicknameInGroup);
        // The server keeps the no-add-friend flag as the string "1", and getGroupInfo turns it
        // back into true.
        assertEquals("1", g.noAddFriend);
        assertEquals(7, g.retentionDays);
        // The rename has to reach the local group cache as well as the server.
        assertEquals("Climbers", groups().findGroup(gid).getG_name());
        info = call(page, INFO, "getGroupInfo", null).result();
        assertEquals("Climbers", info.get("groupName"));
        assertEquals("Sunday 8am", info.get("groupNotice"));
        assertEquals("Captain", info.get("myNicknameInGroup"));
        assertEquals(true, info.get("noAddFriend"));
        assertEquals(true, info.get("msgMuted"));
        assertEquals(true, info.get("isPinned"));
        assertEquals(7, info.get("autoClearDays"));
    }

    @Test
    public void invitingFriendsAddsThemToTheGroup() {
        String gid = group("Hikers", me, peer);
        GroupInfoFlutterActivity info = openInfo(signInWithGroup(me, gid));
        // Waits for third in the friend cache, because third is the friend being invited.
        Wait.until(() -> MyApplication.getInstance().getAppHelper().getFriendCache().containsFriend(third));
        call(info, INFO, "inviteMembers", null);
        MemberSelectFlutterActivity page = openStarted(info, MemberSelectFlutterActivity.class);

        Map<String, Object> r = call(page, SELECT, "getFriendList", null).result();
        List<Map<String, Object>> friends = (List<Map<String, Object>>) r.get("friends");
        assertEquals(2, friends.size());
        // Of the two friends, only peer is already in the group, so isInGroup must be true for
        // peer and false for third.
        for (Map<String, Object> f : friends) assertEquals(f.get("userId").equals(peer), f.get("isInGroup"));

        assertTrue(call(page, SELECT, "confirmInvite", args("uids", Arrays.asList(third))).isSuccess());
        assertTrue(db.group(gid).members.containsKey(third));
        assertTrue(page.isFinishing());
        // After a successful invite the selector closes with RESULT_OK, so the info page knows to
        // refresh.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void theOwnerRemovesAMember() {
        String gid = group("Hikers", me, peer, third);
        GroupInfoFlutterActivity page = openInfo(signInWithGroup(me, gid));
        assertTrue(call(page, INFO, "deleteMember", args("userId", peer)).isSuccess());
        assertFalse(db.group(gid).members.containsKey(peer));
        assertTrue(db.group(gid).members.containsKey(third));
        Map<String, Object> members = call(page, INFO, "getGroupMembers", null).result();
        // Three members (me, peer and third) minus the removed peer leaves 2.
        assertEquals(2, members.get("totalCount"));
    }

    @Test
    public void theOwnerHandsTheGroupToAnotherMember() {
        String gid = group("Hikers", me, peer, third);
        GroupInfoFlutterActivity info = openInfo(signInWithGroup(me, gid));
        call(info, INFO, "transferOwner", null);
        TransferOwnerFlutterActivity page = openStarted(info, TransferOwnerFlutterActivity.class);

        Map<String, Object> r = call(page, TRANSFER, "getGroupMembers", null).result();
        List<Map<String, Object>> members = (List<Map<String, Object>>) r.get("members");
        assertEquals(2, members.size());
        // The transfer list leaves out the current owner, so of the three members only peer and
        // third are offered.
        for (Map<String, Object> m : members) assertFalse(me.equals(m.get("userId")));
        assertTrue(call(page, TRANSFER, "transferTo", args("userId", peer)).isSuccess());
        assertEquals(peer, db.group(gid).ownerUid);
        // The owner's name changes with the uid, and takes the new owner's nickname.
        assertEquals("peer", db.group(gid).ownerName);
        assertTrue(page.isFinishing());
    }

    @Test
    public void theGroupQrCardShowsTheGroupAndItsCode() {
        String gid = group("Hikers", me, peer);
        GroupInfoFlutterActivity info = openInfo(signInWithGroup(me, gid));
        call(info, INFO, "openGroupQRCode", null);
        GroupQRFlutterActivity page = openStarted(info, GroupQRFlutterActivity.class);

        Map<String, Object> card = call(page, QR, "getGroupQRInfo", null).result();
        assertEquals(gid, card.get("groupId"));
        assertEquals("Hikers", card.get("groupName"));
        assertEquals("2", card.get("memberCount"));
        // The card is opened by a member, so joined is true and the sharer is the signed-in user.
        // There is one avatar URL for each of the two members.
        assertEquals(true, card.get("joined"));
        assertEquals("me", card.get("sharedByName"));
        assertEquals(2, ((List<?>) card.get("memberAvatarUrls")).size());
        // The QR image arrives as unwrapped Base64. In a PNG file's signature, bytes 1 to 3 spell
        // "PNG", so this checks that real PNG data was sent.
        byte[] png = Base64.decode((String) card.get("qrBase64"), Base64.NO_WRAP);
        assertEquals("PNG", new String(png, 1, 3));
    }

    @Test
    public void scanningAGroupCodeJoinsTheGroup() {
        // A group that me is not in, so the invite card must show joined false until joinGroup
        // runs.
        String gid = group("Hikers", peer, third);
        signIn(me);
        Activity scanner = Robolectric.buildActivity(Activity.class).setup().get();
        // The scanner is handed a group-join link. It must route to the invite page and not join
        // the group straight away.
        QRCodeScanActivity.handleScanResult(scanner, "exampleapp://group/join?gid=" + gid);
        GroupInviteFlutterActivity page = openStarted(scanner, GroupInviteFlutterActivity.class);

        Map<String, Object> card = call(page, INVITE, "getGroupQRInfo", null).result();
        assertEquals("Hikers", card.get("groupName"));
        assertEquals(false, card.get("joined"));
        assertTrue(call(page, INVITE, "joinGroup", null).isSuccess());
        assertTrue(db.group(gid).members.containsKey(me));
        Intent chat = nextStarted(page);
        assertEquals(GroupChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(gid, chat.getStringExtra("__gid__"));
        // Joining adds me on the server, opens the group chat, and puts the group in the local
        // cache.
        assertTrue(groups().containsGroup(gid));
    }

    @Test
    public void groupMediaListsSharedFilesAndRemovesOne() {
        String gid = group("Hikers", me, peer);
        long now = System.currentTimeMillis();
        // One message that carries a file, followed by 120 plain text messages with later
        // timestamps, so the file message is not among the newest ones.
        db.addGroupMessage(gid, peer, "peer", 2, "{\"fileName\":\"a.jpg\"}", "fp-a", null, now);
        for (int i = 0; i < 120; i++) db.addGroupMessage(gid, peer, "peer", 0, "text " + i, "fp-t" + i, null, now + 1 + i);
        GroupInfoFlutterActivity info = openInfo(signInWithGroup(me, gid));
        // Checks before the page opens that the server answers "1" for the file message's
        // fingerprint.
        assertEquals("1", HttpRestHelper.queryGroupSourceFingerprint(gid, "fp-a").getReturnValue());
        call(info, INFO, "openGroupMedia", null);
        GroupMediaFlutterActivity page = openStarted(info, GroupMediaFlutterActivity.class);

        Map<String, Object> ctx = call(page, MEDIA, "getGroupMediaContext", null).result();
        assertEquals("Hikers", ctx.get("groupName"));
        // With an empty msgtypes filter the query still returns only the file message; none of the
        // 120 text messages is listed.
        Map<String, Object> r = call(page, MEDIA, "queryGroupMedia", args("gid", gid, "msgtypes", "", "cursor", 0, "count", 50)).result();
        List<Map<String, Object>> msgs = (List<Map<String, Object>>) r.get("msgs");
        assertEquals(1, msgs.size());
        assertEquals("fp-a", msgs.get(0).get("fingerprint"));
        assertEquals(peer, msgs.get(0).get("src_uid"));

        // going to the shared file's message (older than the last 100) loads it and opens the chat there
        call(page, MEDIA, "gotoMessage", args("gid", gid, "fingerprint", "fp-a"));
        Wait.until(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent chat = nextStarted(page);
        assertEquals(GroupChattingActivity.class.getName(), chat.getComponent().getClassName());
        // The jump has to have written the older message into the local group chat table, which is
        // read here under me and the group id.
        GroupChatDao dao = GroupChatDao.getInstance(page);
        dao.open();
        assertEquals("fp-a", dao.findFingerPrint(me, gid, "fp-a"));
        dao.close();

        // Removing the material returns true, and the next query returns an empty list.
        assertEquals(true, call(page, MEDIA, "removeGroupMaterial", args("gid", gid, "fingerprint", "fp-a")).result());
        r = call(page, MEDIA, "queryGroupMedia", args("gid", gid, "msgtypes", "", "cursor", 0, "count", 50)).result();
        assertTrue(((List<?>) r.get("msgs")).isEmpty());
    }

    @Test
    public void theMentionPickerReturnsTheChosenMember() {
        String gid = group("Hikers", me, peer, third);
        signInWithGroup(me, gid);
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        // Opens the member picker the way the chat input does; true is passed as the helper's
        // flag.
        new AtMentionHelper(chat, gid).showMemberPicker(true);
        MentionSelectFlutterActivity page = openStarted(chat, MentionSelectFlutterActivity.class);

        Map<String, Object> r = call(page, MENTION, "getGroupMembers", null).result();
        // All three members are offered, including the signed-in user.
        assertEquals(3, ((List<?>) r.get("members")).size());
        call(page, MENTION, "selectMember", args("userId", peer, "nickname", "peer"));
        call(page, MENTION, "close", null);
        // The result is read after close. It must be RESULT_OK with a TargetEntity under
        // selected_user that carries the chosen member's id and nickname.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        TargetEntity t = (TargetEntity) shadowOf(page).getResultIntent().getSerializableExtra("selected_user");
        assertEquals(peer, t.getTargetId());
        assertEquals("peer", t.getTargetName());
    }
}
