package com.selsatec.chat.logic.chat_group;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.ChatUsers;
import com.selsatec.chat.logic.chat_root.face.FaceBoardView;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selvanor.chat.im.dto.MsgBody4Group;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.chat.util.ActivityIntents;
import app.chat.util.Translator;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import org.robolectric.shadows.ShadowToast;
import chat.storage.GroupChatDao;
import stubs.server.ChatStore;
import testsupport.Views;
import testsupport.Wait;

/**
 * The group chat (with paging): opened with the intent the app builds, a typed text
 * goes to the server, which keeps it and fans it out to the other members; a member's message
 * shows in the open chat; older stored history pages in, 20 at a time, at the top; in the world
 * channel a message reaches every other signed-in user and a third message within seconds mutes the
 * sender with a countdown; a reply that quotes it, @-mentions its sender and carries an emoji goes out with the
 * quote, the mention and the emoji's text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class GroupChattingJobTest {
    private ChatUsers u;
    private ChatStore.Group g;

    @Before
    public void setUp() {
        u = new ChatUsers();
        g = u.db.createGroup(u.me, "me");
        g.name = "team";
        u.db.addMember(g, u.me, "me");
        u.db.addMember(g, u.peer, "peer");
        u.signInToIm();
        u.peerOnline();
    }

    @After
    public void tearDown() {
        u.close();
    }

    private GroupChattingActivity open() {
        return Robolectric.buildActivity(GroupChattingActivity.class,
                ActivityIntents.createGroupChattingIntent(u.activity, g.gid, g.name)).setup().get();
    }

    private static void send(GroupChattingActivity page, String text) {
        ((EditText) page.findViewById(R.id.multi_chatting_list_view_msgEdit)).setText(text);
        Views.tap(page.findViewById(R.id.multi_chatting_list_view_sendBtn));
    }

    private String peerSays(String text) {
        String fp = Protocal.genFingerPrint();
        MsgBody4Group body = MsgBody4Group.constructGroupChatMsgBody(0, u.peer, "peer", g.gid, text, fp, null);
        assertEquals(0, u.other.send("0", new Gson().toJson(body), true, fp, 44));
        return fp;
    }

    @Test
    public void textIsFannedOutAndAMembersMessageShows() {
        GroupChattingActivity page = open();
        // the world channel's hint is not an ordinary group's
        assertNull(Views.findText(page.getWindow().getDecorView(), Translator.translate(page, "chat_world_hint")));
        send(page, "hello team");
        Wait.until(() -> u.peerGot("hello team") != null);
        assertEquals("45", u.peerGot("hello team")[2]);
        assertEquals("hello team", u.db.groupMessages(g.gid).get(0).content);

        peerSays("hi all");
        ListView list = page.findViewById(R.id.multi_chatting_list_view_listView);
        Wait.until(() -> list.getAdapter().getCount() == 2);
        Message shown = (Message) list.getAdapter().getItem(1);
        assertEquals("hi all", shown.getText());
        assertEquals(u.peer, shown.getSenderId());
    }

    @Test
    public void olderHistoryPagesInAtTheTop() {
        // the group's chat is in memory with its latest message; 25 older ones are stored after that
        String latest = peerSays("latest");
        Wait.until(() -> u.app.getGroupsMessagesProvider().findMessageByFp(g.gid, latest) != null);
        GroupChatDao dao = GroupChatDao.getInstance(u.activity);
        dao.open();
        long dayAgo = System.currentTimeMillis() - 24L * 3600 * 1000;
        for (int i = 0; i < 25; i++) {
            Message m = new Message(u.peer, "peer", dayAgo + i * 1000L, "old " + i, 0);
            m.setFingerPrintOfProtocal("old-" + g.gid + "-" + i);
            dao.insertMessage(u.me, g.gid, m);
        }

        GroupChattingActivity page = open();
        ListView list = page.findViewById(R.id.multi_chatting_list_view_listView);
        Wait.until(() -> list.getAdapter().getCount() == 1);
        list.setSelection(0);
        Wait.until(() -> list.getAdapter().getCount() == 21);
        assertEquals("old 5", ((Message) list.getAdapter().getItem(0)).getText());
        list.setSelection(0);
        Wait.until(() -> list.getAdapter().getCount() == 26);
        assertEquals("old 0", ((Message) list.getAdapter().getItem(0)).getText());
        assertEquals("latest", ((Message) list.getAdapter().getItem(25)).getText());
    }

    @Test
    public void worldChannelReachesOthersAndMutesAFloodingSender() {
        GroupChattingActivity page = Robolectric.buildActivity(GroupChattingActivity.class,
                ActivityIntents.createGroupChattingIntent(u.activity, GroupEntity.DEFAULT_GROUP_ID_FOR_BBS, "world")).setup().get();
        assertNotNull(Views.findText(page.getWindow().getDecorView(), Translator.translate(page, "chat_world_hint")));
        TextView prohibit = page.findViewById(R.id.multi_chatting_list_view_prohibitText);
        assertEquals(View.GONE, prohibit.getVisibility());
        for (int i = 1; i <= 3; i++)
            send(page, "flood " + i);
        Wait.until(() -> u.peerGot("flood 3") != null);
        assertEquals("45", u.peerGot("flood 3")[2]);
        assertEquals(View.VISIBLE, prohibit.getVisibility());
        assertEquals("30", prohibit.getText().toString());

        send(page, "one more");
        assertEquals("one more", ((EditText) page.findViewById(R.id.multi_chatting_list_view_msgEdit)).getText().toString());
        assertEquals(page.getString(R.string.bbs_send_message_prohibit_hint), ShadowToast.getTextOfLatestToast());
        // Each tick is posted a second after the previous one ran, so the frame that first lays out
        // the shown strip puts the later ticks a few milliseconds behind whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_500));
        assertEquals("20", prohibit.getText().toString());
    }

    @Test
    public void replyCarriesQuoteMentionAndEmoji() {
        GroupChattingActivity page = open();
        String asked = peerSays("who is coming?");
        ListView list = page.findViewById(R.id.multi_chatting_list_view_listView);
        Wait.until(() -> list.getAdapter().getCount() == 1);

        // long press on the message: quote it
        View row = list.getAdapter().getView(0, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        LinearLayout items = (LinearLayout) menu.getContentView();
        for (int i = 0; i < items.getChildCount(); i++)
            if (page.getString(R.string.abstract_chat_message_popmenu_quote).equals(((TextView) items.getChildAt(i)).getText().toString()))
                items.getChildAt(i).performClick();
        // long press on the sender's avatar: @-mention the sender
        row.findViewById(R.id.mv_userhead).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // an emoji from the face board
        FaceBoardView board = page.findViewById(R.id.i_faceboard);
        board.createToolClickListener(1).onClick(page.findViewById(R.id.multi_chatting_list_view_openFaceBtn));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        ViewPager pager = board.findViewById(R.id.frag_pager_face);
        GridView faces = null;
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i) instanceof GridView) faces = (GridView) pager.getChildAt(i);
        faces.performItemClick(new View(page), 0, 0);
        EditText input = page.findViewById(R.id.multi_chatting_list_view_msgEdit);
        String typed = input.getText().toString();
        assertTrue(typed, typed.startsWith("@peer "));
        assertTrue(typed, typed.length() > "@peer ".length());

        Views.tap(page.findViewById(R.id.multi_chatting_list_view_sendBtn));
        Wait.until(() -> u.peerGot("@peer ") != null);
        MsgBody4Group sent = new Gson().fromJson(u.peerGot("@peer ")[1], MsgBody4Group.class);
        assertEquals(typed, sent.getM());
        assertArrayEquals(new String[]{u.peer}, sent.getAt());
        assertEquals(asked, sent.getQuote_fp());
        assertEquals("who is coming?", sent.getQuote_content());
        assertFalse(input.getText().toString().contains("@"));
    }
}
