package com.selsatec.chat.logic.chat_root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selsatec.chat.R;
import com.google.gson.Gson;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selvanor.chat.im.dto.MsgBody4Group;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import stubs.server.ChatStore;
import com.selsatec.chat.logic.chat_guest.TempChattingActivity;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selvanor.chat.im.dto.MsgBodyRoot;
import com.selvanor.chat.im.dto.RevokedMeta;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.chat.util.ActivityIntents;
import app.chat.util.Translator;
import app.config.AppConfig;
import chat.storage.MessageStore;
import message.ChatMessageSaver;
import testsupport.Wait;

/**
 * Rules the chat jobs rest on: revoke is refused past its time limit, a group's owner may revoke a
 * member's message and other members may not; delete for everyone is
 * offered only for one's own messages and delete for me touches nothing on the other side; the
 * friend's revoke and delete-for-everyone commands change this side's chat; a temporary chat
 * with someone who has become a friend sends nothing; only friend and group chats keep drafts, and
 * a draft that was sent does not come back; labels and notices show the English texts of Translator's table.
 */
@RunWith(RobolectricTestRunner.class)
public class ChattingRuleTest {
    private ChatUsers u;
    /** groups of which I am the owner / a member */
    private ChatStore.Group mine, theirs;

    @Before
    public void setUp() {
        u = new ChatUsers();
        // Order matters: the friendship exists before loadFriends, which waits until the peer is
        // in my roster, and the groups exist before sign-in, which loads my groups.
        u.db.makeFriends(u.me, u.peer);
        mine = group(u.me);
        theirs = group(u.peer);
        u.signInToIm();
        u.loadFriends();
        // Brought online last, so got starts empty in every test.
        u.peerOnline();
    }

    @After
    public void tearDown() {
        u.close();
    }

    private FriendChattingActivity openFriendChat() {
        return Robolectric.buildActivity(FriendChattingActivity.class,
                ActivityIntents.createFriendChattingIntent(u.activity, u.peer)).setup().get();
    }

    /**
     * Fires the long-press listener for row i directly and reads the popup Robolectric records as
     * the latest. Each item is read as a TextView. The popup is dismissed once the last title is
     * read, so an empty menu is left open.
     */
    private static List<String> menuOf(ListView list, int i) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        LinearLayout items = (LinearLayout) menu.getContentView();
        List<String> titles = new ArrayList<>();
        for (int k = 0; k < items.getChildCount(); k++) {
            titles.add(((TextView) items.getChildAt(k)).getText().toString());
            if (k == items.getChildCount() - 1) menu.dismiss();
        }
        return titles;
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the string exactly, or
     * null when none does; the tests rely on null to show an option is absent.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Sends a plain text (ty 0) to me as typeu 3 and blocks until the message provider holds it
     * under its fingerprint, so the chat list has it before the test reads rows.
     */
    private String peerSays(String text) {
        MsgBodyRoot body = new MsgBodyRoot();
        body.setTy(0);
        body.setM(text);
        String fp = u.peerSends(body, 3);
        Wait.until(() -> u.app.getMessagesProvider().findMessage(u.peer, fp) != null);
        return fp;
    }

    @Test
    public void revokePastTheTimeLimitIsRefused() {
        FriendChattingActivity page = openFriendChat();
        ListView list = page.findViewById(R.id.friend_chatting_list_view_listView);
        // One second past the revoke limit: with a limit of 2 minutes, for example, the time is
        // now minus 120 000 ms minus 1 000 ms.
        Message old = new Message(u.me, "me", System.currentTimeMillis() - AppConfig.revokeLimitMinutes * 60 * 1000L - 1000, "long ago", 0);
        old.setFingerPrintOfProtocal("fp-old");
        old.setSendStatus(Message.SendStatus.beReceived);
        u.app.getMessagesProvider().addMessage(page, u.peer, old);
        // Runs posted main-looper work so the list shows the added message before its menu is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(menuOf(list, 0).contains(page.getString(R.string.abstract_chat_message_popmenu_revoke)));
        // Calls the revoke action directly, so the page itself must refuse and not only hide the
        // menu item; the refusal is an alert that names the limit in minutes.
        page.doMessageRevoke(0, old, u.peer, null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertTrue(shadowOf(alert).getMessage().toString().contains(String.valueOf(AppConfig.revokeLimitMinutes)));
        // Type 0 means the message was not turned into a revoked one, which the other tests show
        // as type 91.
        assertEquals(0, old.getMsgType());
        assertTrue(u.got.isEmpty());
    }

    private ChatStore.Group group(String owner) {
        // The creator's nickname follows the owner; both users are then added as members either
        // way.
        ChatStore.Group g = u.db.createGroup(owner, owner.equals(u.me) ? "me" : "peer");
        u.db.addMember(g, u.me, "me");
        u.db.addMember(g, u.peer, "peer");
        return g;
    }

    private String peerSaysInGroup(String gid, String text) {
        String fp = Protocal.genFingerPrint();
        MsgBody4Group body = MsgBody4Group.constructGroupChatMsgBody(0, u.peer, "peer", gid, text, fp, null);
        // Group texts go to recipient "0" with typeu 44, with the group id carried in the body;
        // the wait holds until my group message provider has the text.
        assertEquals(0, u.other.send("0", new Gson().toJson(body), true, fp, 44));
        Wait.until(() -> u.app.getGroupsMessagesProvider().findMessageByFp(gid, fp) != null);
        return fp;
    }

    @Test
    public void groupOwnerRevokesAMembersMessageOtherMembersCannot() {
        // the sign-in loads my groups
        Wait.until(() -> u.app.getGroupCache().findGroup(theirs.gid) != null && u.app.getGroupCache().findGroup(mine.gid) != null);
        // Taken from resources, so it matches the menu title in whatever locale the page uses.
        String revoke = u.activity.getString(R.string.abstract_chat_message_popmenu_revoke);

        GroupChattingActivity other = Robolectric.buildActivity(GroupChattingActivity.class,
                ActivityIntents.createGroupChattingIntent(u.activity, theirs.gid, "theirs")).setup().get();
        peerSaysInGroup(theirs.gid, "not yours to revoke");
        assertFalse(menuOf(other.findViewById(R.id.multi_chatting_list_view_listView), 0).contains(revoke));

        GroupChattingActivity owned = Robolectric.buildActivity(GroupChattingActivity.class,
                ActivityIntents.createGroupChattingIntent(u.activity, mine.gid, "mine")).setup().get();
        String fp = peerSaysInGroup(mine.gid, "spam");
        ListView list = owned.findViewById(R.id.multi_chatting_list_view_listView);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // In my own group the item is present; if it were missing, findText would return null and
        // this line would throw.
        findText(menu.getContentView(), revoke).performClick();

        // The command is found because the revoked message's fingerprint appears inside its body.
        Wait.until(() -> u.peerGot(fp) != null);
        MsgBody4Group cmd = new Gson().fromJson(u.peerGot(fp)[1], MsgBody4Group.class);
        // The revoke goes out as a group body with ty 91 whose M parses to a RevokedMeta; getBeUid
        // must return the peer, and my own row turns to type 91 too.
        assertEquals(91, cmd.getTy());
        RevokedMeta meta = RevokedMeta.fromJSON(cmd.getM());
        assertEquals(u.peer, meta.getBeUid());
        assertEquals(91, ((Message) list.getAdapter().getItem(0)).getMsgType());
    }

    @Test
    public void deleteForEveryoneOnlyForOwnMessagesAndDeleteForMeStaysHere() {
        FriendChattingActivity page = openFriendChat();
        ListView list = page.findViewById(R.id.friend_chatting_list_view_listView);
        peerSays("from the friend");
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Delete opens a dialog, and for the friend's message the delete-for-all option is not in
        // it.
        findText(menu.getContentView(), page.getString(R.string.abstract_chat_message_popmenu_delete)).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNull(findText(dialog.getWindow().getDecorView(), Translator.translate(page, "chat_delete_for_all")));
        findText(dialog.getWindow().getDecorView(), Translator.translate(page, "chat_delete_for_me")).performClick();

        assertEquals(0, list.getAdapter().getCount());
        // Delete for me empties both the list and the stored recent messages for this pair, while
        // nothing reaches the peer.
        assertEquals(0, MessageStore.getInstance(page).getRecentMessages(u.me, u.peer).size());
        assertTrue(u.got.isEmpty());
    }

    @Test
    public void friendsRevokeAndDeleteForEveryoneChangeThisSide() {
        FriendChattingActivity page = openFriendChat();
        ListView list = page.findViewById(R.id.friend_chatting_list_view_listView);
        String a = peerSays("first");
        String b = peerSays("second");

        // Commands arrive as typeu 3 friend messages whose ty is 91 or 92 and whose M is a
        // RevokedMeta naming the target fingerprint.
        MsgBodyRoot revoke = new MsgBodyRoot();
        revoke.setTy(91);
        revoke.setM(RevokedMeta.toJSON(new RevokedMeta(u.peer, "peer", a)));
        u.peerSends(revoke, 3);
        // The revoked message keeps its row and only its type changes, to 91.
        Wait.until(() -> ((Message) list.getAdapter().getItem(0)).getMsgType() == 91);

        MsgBodyRoot delete = new MsgBodyRoot();
        delete.setTy(92);
        delete.setM(RevokedMeta.toJSON(new RevokedMeta(u.peer, "peer", b)));
        u.peerSends(delete, 3);
        // The deleted message's row is removed, leaving only the revoked first one, and the
        // provider no longer finds it.
        Wait.until(() -> list.getAdapter().getCount() == 1);
        assertNull(u.app.getMessagesProvider().findMessage(u.peer, b));
    }

    @Test
    public void tempChatWithAFriendSendsNothing() {
        TempChattingActivity page = Robolectric.buildActivity(TempChattingActivity.class,
                ActivityIntents.createTempChattingIntent(u.activity, u.peer, "peer")).setup().get();
        ((EditText) page.findViewById(R.id.temp_chatting_list_view_msgEdit)).setText("hi");
        // The peer is already a friend, so sending only shows a dialog: the list gets no row and
        // the peer gets no packet.
        page.findViewById(R.id.temp_chatting_list_view_sendBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(0, ((ListView) page.findViewById(R.id.temp_chatting_list_view_listView)).getAdapter().getCount());
        assertTrue(u.got.isEmpty());
    }

    @Test
    public void aSentDraftDoesNotComeBack() {
        ActivityController<FriendChattingActivity> chat = Robolectric.buildActivity(FriendChattingActivity.class,
                ActivityIntents.createFriendChattingIntent(u.activity, u.peer)).setup();
        ((EditText) chat.get().findViewById(R.id.friend_chatting_list_view_msgEdit)).setText("draft then sent");
        // The pause and resume before sending take the page through a lifecycle step with text in
        // the box, so a draft exists that the send must then drop.
        chat.pause().resume();
        chat.get().findViewById(R.id.friend_chatting_list_view_sendBtn).performClick();
        // Destroying the page and opening a fresh one shows whether the sent text came back as a
        // draft.
        chat.pause().stop().destroy();
        FriendChattingActivity again = openFriendChat();
        assertEquals("", ((EditText) again.findViewById(R.id.friend_chatting_list_view_msgEdit)).getText().toString());
    }

    @Test
    public void onlyFriendAndGroupChatsKeepDrafts() {
        ActivityController<TempChattingActivity> temp = Robolectric.buildActivity(TempChattingActivity.class,
                ActivityIntents.createTempChattingIntent(u.activity, "stranger", "stranger")).setup();
        ((EditText) temp.get().findViewById(R.id.temp_chatting_list_view_msgEdit)).setText("not kept");
        // Destroyed with text still in the box; a new temporary page for the same user must start
        // empty.
        temp.pause().stop().destroy();
        TempChattingActivity again = Robolectric.buildActivity(TempChattingActivity.class,
                ActivityIntents.createTempChattingIntent(u.activity, "stranger", "stranger")).setup().get();
        assertEquals("", ((EditText) again.findViewById(R.id.temp_chatting_list_view_msgEdit)).getText().toString());
    }

    /** Translator's table: a label shows its English text, and the renamed group's notice carries the new name. */
    @Test
    public void labelsAndTheRenameNoticeShowEnglishText() {
        GroupChattingActivity page = Robolectric.buildActivity(GroupChattingActivity.class,
                ActivityIntents.createGroupChattingIntent(u.activity, mine.gid, "mine")).setup().get();
        // The plus button opens the extra panel, and after 100 ms of looper time one of its labels
        // reads Photos.
        page.findViewById(R.id.multi_chatting_list_view_plusBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertNotNull(findText(page.getWindow().getDecorView(), "Photos"));

        // The rename notice becomes a row in this group's chat, shown in English with the new name
        // in quotes.
        ChatMessageSaver.notifyGroupNameChanged(page, mine.gid, "Tea club");
        ListView list = page.findViewById(R.id.multi_chatting_list_view_listView);
        Wait.until(() -> list.getAdapter().getCount() == 1);
        assertNotNull(findText(list.getAdapter().getView(0, null, list), "You renamed the group to \"Tea club\""));
    }
}
