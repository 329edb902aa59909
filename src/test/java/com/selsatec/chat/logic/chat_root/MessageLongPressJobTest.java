/*
 * Drives the friend chat page's long-press menu end to end against the test IM and REST stubs.
 * setUp makes the two users friends, signs in, loads the friend list and marks the peer online
 * before it builds FriendChattingActivity, so the page opens on a chat the peer can receive. Each
 * test sends or receives a message, then opens the menu through longPress. It then checks what the
 * peer received, what the list and the local stores hold, or which activity the page started. The
 * sent helper returns only after the server has acknowledged the message, and the menu tests run
 * on that acknowledged state.
 */
package com.selsatec.chat.logic.chat_root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.favorite.ChatFavoriteItem;
import com.selsatec.chat.logic.favorite.ChatFavoritesStore;
import com.selsatec.chat.logic.main.ForwardTargetFlutterActivity;
import com.selvanor.chat.im.dto.MsgBodyRoot;
import com.selvanor.chat.im.dto.RevokedMeta;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.chat.util.ActivityIntents;
import app.chat.util.Translator;
import chat.storage.MessageStore;
import stubs.server.ChatStore;
import testsupport.Wait;

/**
 * The long-press menu on a chat message, in the friend chat with the friend online:
 * copy, revoke (the friend gets the revoke command, the bubble becomes a revoke notice), delete
 * for everyone (type 92 to the friend, gone here and from the store), favourite, forward to a
 * group through the forward page, and several picked messages forwarded together.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageLongPressJobTest {
    /**
     * ChatUsers fixture, built anew for each test and closed in tearDown; tests read its db, its
     * two user ids and the messages the peer side recorded.
     */
    private ChatUsers u;
    private FriendChattingActivity page;
    private ListView list;

    @Before
    public void setUp() {
        u = new ChatUsers();
        u.db.makeFriends(u.me, u.peer);
        u.signInToIm();
        u.loadFriends();
        u.peerOnline();
        // setup() runs the activity through create, start and resume, so the list view looked up
        // next already exists.
        page = Robolectric.buildActivity(FriendChattingActivity.class,
                ActivityIntents.createFriendChattingIntent(u.activity, u.peer)).setup().get();
        list = page.findViewById(R.id.friend_chatting_list_view_listView);
    }

    @After
    public void tearDown() {
        u.close();
    }

    /** Sends a text from the chat and waits until the server has it. */
    private Message sent(String text) {
        ((EditText) page.findViewById(R.id.friend_chatting_list_view_msgEdit)).setText(text);
        page.findViewById(R.id.friend_chatting_list_view_sendBtn).performClick();
        // The new message is appended at the end, so the last adapter row is the one just sent, as
        // long as nothing else arrives between the click and this read.
        int i = list.getAdapter().getCount() - 1;
        Message m = (Message) list.getAdapter().getItem(i);
        // Blocks until the status is beReceived; MessageActionRuleTest shows that revoke, forward
        // and quote are only enabled for an own message in that state.
        Wait.until(() -> m.getSendStatus() == Message.SendStatus.beReceived);
        return m;
    }

    /** Long-presses row i and returns the titles the menu offers, picking the one named. */
    private List<String> longPress(int i, String pick) {
        // Calls the list's long-press listener directly with a freshly inflated row view for
        // position i, passing i as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
        // Robolectric's application shadow returns the most recently shown PopupWindow, which is
        // the menu this press opened.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Every child of the menu's content layout is cast to TextView, so a non-text item would
        // throw ClassCastException in the loop.
        LinearLayout items = (LinearLayout) menu.getContentView();
        List<String> titles = new ArrayList<>();
        View chosen = null;
        for (int k = 0; k < items.getChildCount(); k++) {
            String t = ((TextView) items.getChildAt(k)).getText().toString();
            titles.add(t);
            // If several items share the title, the last one is clicked; if none matches pick,
            // nothing is clicked and only the titles are returned.
            if (t.equals(pick)) chosen = items.getChildAt(k);
        }
        if (chosen != null) chosen.performClick();
        return titles;
    }

    /**
     * Depth-first search of a view tree for the first TextView whose text equals the string
     * exactly; returns null when none matches, so clicking the result throws NullPointerException
     * if the label is absent.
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

    @Test
    public void copyPutsTheTextOnTheClipboard() {
        sent("copy this");
        List<String> titles = longPress(0, page.getString(R.string.abstract_chat_message_popmenu_copy));
        // An acknowledged own text must also offer revoke and quote, not only copy.
        assertTrue(titles.contains(page.getString(R.string.abstract_chat_message_popmenu_revoke)));
        assertTrue(titles.contains(page.getString(R.string.abstract_chat_message_popmenu_quote)));
        // Copy must leave the message text as the first item of the primary clip.
        ClipboardManager cb = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy this", cb.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void revokeTellsTheFriendAndLeavesANotice() {
        Message m = sent("oops");
        longPress(0, page.getString(R.string.abstract_chat_message_popmenu_revoke));
        // The peer's record for a fingerprint is an array whose index 1 holds the JSON body; the
        // revoke command is filed under the revoked message's own fingerprint.
        Wait.until(() -> u.peerGot(m.getFingerPrintOfProtocal()) != null);
        MsgBodyRoot cmd = new Gson().fromJson(u.peerGot(m.getFingerPrintOfProtocal())[1], MsgBodyRoot.class);
        assertEquals(91, cmd.getTy());
        // The command's payload is RevokedMeta JSON naming the revoked message's fingerprint.
        assertEquals(m.getFingerPrintOfProtocal(), RevokedMeta.fromJSON(cmd.getM()).getFpForMessage());
        // Locally the row stays at position 0, but its type changes to 91, the same type as the
        // command.
        assertEquals(91, ((Message) list.getAdapter().getItem(0)).getMsgType());
    }

    @Test
    public void deleteForEveryoneTellsTheFriendAndRemovesItHere() {
        Message m = sent("delete me");
        longPress(0, page.getString(R.string.abstract_chat_message_popmenu_delete));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Delete opens a confirmation dialog; the delete-for-all button is found by its translated
        // label in the dialog's view tree.
        findText(dialog.getWindow().getDecorView(), Translator.translate(page, "chat_delete_for_all")).performClick();

        Wait.until(() -> u.peerGot(m.getFingerPrintOfProtocal()) != null);
        MsgBodyRoot cmd = new Gson().fromJson(u.peerGot(m.getFingerPrintOfProtocal())[1], MsgBodyRoot.class);
        assertEquals(92, cmd.getTy());
        // Both the adapter and MessageStore's recent messages for this pair must be empty, so the
        // removal reached storage as well as the view.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, MessageStore.getInstance(page).getRecentMessages(u.me, u.peer).size());
    }

    @Test
    public void favouriteKeepsTheMessage() {
        sent("keep this");
        longPress(0, Translator.translate(page, "favorite_title"));
        ArrayList<ChatFavoriteItem> favs = ChatFavoritesStore.getFavorites(page);
        // The newest favourite is the last entry of the stored list; it is turned back into a
        // Message to compare the text.
        assertEquals("keep this", ChatFavoritesStore.toMessage(favs.get(favs.size() - 1)).getText());
    }

    @Test
    public void pickedMessagesAreForwardedTogetherInTheirOrder() {
        sent("one");
        sent("two");
        sent("three");
        Wait.until(() -> u.peerGot("three") != null);
        // Starting multi-select on row 2 picks "three" first; the item click on row 0 then adds
        // "one", so the pick order is three, one.
        longPress(2, Translator.translate(page, "chat_multi_select"));
        list.getOnItemClickListener().onItemClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        page.findViewById(R.id.btn_multiselect_forward).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        ForwardTargetFlutterActivity target = Robolectric.buildActivity(ForwardTargetFlutterActivity.class, chooser).setup().get();
        Map<String, Object> args = new HashMap<>();
        args.put("targetId", u.peer);
        args.put("targetName", "peer");
        args.put("isGroup", false);
        // Clears what the peer has received so far, so the next two entries can only be the
        // forwarded copies.
        u.got.clear();
        // Plays the Flutter forward page answering on its method channel, as if the user chose the
        // peer as a direct-chat target.
        target.getFlutterEngine().getDartExecutor().invokeFromDart("com.selsatec.chat/forwardtarget", "forwardTo", args);

        // The copies arrive in the order they were picked, not the order they have in the chat:
        // "three" first, then "one".
        Wait.until(() -> u.got.size() == 2);
        assertTrue(u.got.get(0)[1].contains("three"));
        assertTrue(u.got.get(1)[1].contains("one"));
    }

    @Test
    public void forwardSendsACopyToTheChosenGroup() {
        // Both users are made members, so the peer receives whatever is sent to the group.
        ChatStore.Group g = u.db.createGroup(u.me, "me");
        u.db.addMember(g, u.me, "me");
        u.db.addMember(g, u.peer, "peer");
        MsgBodyRoot body = new MsgBodyRoot();
        body.setTy(0);
        body.setM("worth sharing");
        // This time the message comes from the peer, so forwarding is checked on an incoming
        // message.
        u.peerSends(body, 3);
        Wait.until(() -> list.getAdapter().getCount() == 1);

        longPress(0, page.getString(R.string.abstract_chat_message_popmenu_forward));
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        // Forward starts ForwardTargetFlutterActivity for a result; the test builds that activity
        // from the same intent.
        assertEquals(ForwardTargetFlutterActivity.class.getName(), chooser.getComponent().getClassName());
        ForwardTargetFlutterActivity target = Robolectric.buildActivity(ForwardTargetFlutterActivity.class, chooser).setup().get();
        Map<String, Object> args = new HashMap<>();
        args.put("targetId", g.gid);
        args.put("targetName", "team");
        args.put("isGroup", true);
        target.getFlutterEngine().getDartExecutor().invokeFromDart("com.selsatec.chat/forwardtarget", "forwardTo", args);

        Wait.until(() -> u.peerGot("worth sharing") != null);
        assertEquals("45", u.peerGot("worth sharing")[2]);
        // The forwarded copy must also be the first entry in the app's message list for this
        // group.
        assertEquals("worth sharing", ((Message) u.app.getGroupsMessagesProvider().getObservable(page, g.gid).getDataList().get(0)).getText());
    }
}
