/*
 * Opens a temporary chat page for the peer without ever making the two users friends. It sends one
 * text through the page's edit box and send button, then has the peer answer with a MsgBody4Guest
 * through ChatUsers.peerSends. The outgoing packet is read back from the peer's received list,
 * whose entries hold sender, JSON body and typeu in that order.
 */
package com.selsatec.chat.logic.chat_guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.ChatUsers;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selvanor.chat.im.dto.MsgBody4Guest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.chat.util.ActivityIntents;
import testsupport.Views;
import testsupport.Wait;

/**
 * The temporary chat with someone who is not a friend: opened with the intent the app
 * builds, a typed text goes to the other user as a stranger message (IM typeu 43) and the other's
 * stranger message shows in the open chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TempChattingJobTest {
    private ChatUsers u;

    @Before
    public void setUp() {
        u = new ChatUsers();
        // Only sign-in and the peer's client are set up; no friendship is created, so the chat
        // stays temporary.
        u.signInToIm();
        u.peerOnline();
    }

    @After
    public void tearDown() {
        u.close();
    }

    @Test
    public void strangersExchangeTexts() {
        TempChattingActivity page = Robolectric.buildActivity(TempChattingActivity.class,
                ActivityIntents.createTempChattingIntent(u.activity, u.peer, "peer")).setup().get();
        ((EditText) page.findViewById(R.id.temp_chatting_list_view_msgEdit)).setText("hello stranger");
        Views.tap(page.findViewById(R.id.temp_chatting_list_view_sendBtn));
        Wait.until(() -> u.peerGot("hello stranger") != null);
        // Index 2 of the received entry is the typeu as a string.
        assertEquals("43", u.peerGot("hello stranger")[2]);
        // The body is decoded so the sender and recipient fields can be checked.
        MsgBody4Guest sent = new Gson().fromJson(u.peerGot("hello stranger")[1], MsgBody4Guest.class);
        assertEquals(u.me, sent.getF());
        assertEquals(u.peer, sent.getT());

        // The reply fills the same fields that were checked on the outgoing body, with the two
        // uids swapped.
        MsgBody4Guest reply = new MsgBody4Guest();
        reply.setF(u.peer);
        reply.setT(u.me);
        reply.setNickName("peer");
        reply.setTy(0);
        reply.setM("who are you?");
        u.peerSends(reply, 43);
        ListView list = page.findViewById(R.id.temp_chatting_list_view_listView);
        // Two rows: my sent text first, then the reply.
        Wait.until(() -> list.getAdapter().getCount() == 2);
        Message shown = (Message) list.getAdapter().getItem(1);
        assertEquals("who are you?", shown.getText());
        // The reply must show as incoming, not as one of mine.
        assertFalse(shown.isOutgoing());
    }
}
