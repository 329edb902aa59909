package com.selsatec.chat.logic.chat_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.ChatUsers;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selvanor.chat.im.dto.MsgBodyRoot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import app.chat.util.ActivityIntents;
import chat.storage.MessageStore;
import session.SessionManager;
import stubs.server.ImServer;
import testsupport.Views;
import testsupport.Wait;

/**
 * The 1:1 chat with a friend (with drafts): opened with the intent the app builds, a
 * typed text goes to the friend over IM and is kept in the local store, the friend's reply shows
 * in the open chat; a text sent while the IM link is down (the server restarts) is marked failed
 * and goes out when resent after the app has signed in again by itself; an unsent text is kept as
 * a draft when the chat is left and comes back with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FriendChattingJobTest {
    private ChatUsers u;

    @Before
    public void setUp() {
        u = new ChatUsers();
        u.db.makeFriends(u.me, u.peer);
    }

    @After
    public void tearDown() {
        u.close();
    }

    private ActivityController<FriendChattingActivity> open() {
        return Robolectric.buildActivity(FriendChattingActivity.class,
                ActivityIntents.createFriendChattingIntent(u.activity, u.peer)).setup();
    }

    private static void send(FriendChattingActivity page, String text) {
        ((EditText) page.findViewById(R.id.friend_chatting_list_view_msgEdit)).setText(text);
        Views.tap(page.findViewById(R.id.friend_chatting_list_view_sendBtn));
    }

    private static Message shown(FriendChattingActivity page, int i) {
        ListView list = page.findViewById(R.id.friend_chatting_list_view_listView);
        return (Message) list.getAdapter().getItem(i);
    }

    @Test
    public void textReachesTheFriendAndTheReplyShowsInTheOpenChat() {
        u.signInToIm();
        u.peerOnline();
        MsgBodyRoot first = new MsgBodyRoot();
        first.setTy(0);
        first.setM("are you there?");
        u.peerSends(first, 3);
        Wait.until(() -> u.app.getAlarmCache().findItem(4, u.peer) != null);
        assertEquals("1", u.app.getAlarmCache().findItem(4, u.peer).getFlagNum());
        FriendChattingActivity page = open().get();
        assertEquals("0", u.app.getAlarmCache().findItem(4, u.peer).getFlagNum());

        send(page, "hello friend");
        Wait.until(() -> u.peerGot("hello friend") != null);
        assertEquals("3", u.peerGot("hello friend")[2]);
        assertEquals("", ((EditText) page.findViewById(R.id.friend_chatting_list_view_msgEdit)).getText().toString());
        ArrayList stored = MessageStore.getInstance(page).getRecentMessages(u.me, u.peer);
        assertEquals("hello friend", ((Message) stored.get(0)).getText()); // newest first

        MsgBodyRoot reply = new MsgBodyRoot();
        reply.setTy(0);
        reply.setM("hi back");
        u.peerSends(reply, 3);
        ListView list = page.findViewById(R.id.friend_chatting_list_view_listView);
        Wait.until(() -> list.getAdapter().getCount() == 3);
        assertEquals("hi back", shown(page, 2).getText());
        assertTrue(!shown(page, 2).isOutgoing());
    }

    @Test
    public void textSentWhileTheLinkIsDownIsResentAfterTheReconnect() {
        u.signInToIm();
        FriendChattingActivity page = open().get();
        try {
            ImServer.stop();
            Wait.until(() -> !SessionManager.getInstance().isConnectedToServer());
            send(page, "are you there");
            assertEquals(Message.SendStatus.sendFaild, shown(page, 0).getSendStatus());
        } finally {
            ImServer.start();
        }
        u.peerOnline();
        Wait.until(SessionManager.getInstance()::isOnline);
        ListView list = page.findViewById(R.id.friend_chatting_list_view_listView);
        Views.tap(Views.row(list, 0).findViewById(R.id.mv_chat_send_faild));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> u.peerGot("are you there") != null);
        Wait.until(() -> shown(page, 0).getSendStatus() == Message.SendStatus.beReceived);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void unsentTextIsKeptAsADraft() {
        ActivityController<FriendChattingActivity> first = open();
        ((EditText) first.get().findViewById(R.id.friend_chatting_list_view_msgEdit)).setText("half written");
        first.pause().stop().destroy();

        FriendChattingActivity again = open().get();
        assertEquals("half written", ((EditText) again.findViewById(R.id.friend_chatting_list_view_msgEdit)).getText().toString());
    }
}
