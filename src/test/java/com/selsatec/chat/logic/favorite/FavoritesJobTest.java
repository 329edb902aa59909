/*
 * Builds a group on the stub chat store with the peer and the signed-in user as members, loads it
 * into the app, and lets the peer's own IM client send one group message. The test then favourites
 * that message through the chat's popup menu. It opens the favourites page from its recorded
 * intent and checks, in order, the row's text, the intent a tap produces, and removal through the
 * confirm dialog.
 */
package com.selsatec.chat.logic.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.logic.chat_root.ChatUsers;
import com.selvanor.chat.im.dto.MsgBody4Group;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.chat.util.ActivityIntents;
import app.chat.util.Translator;
import stubs.server.ChatStore;
import testsupport.Wait;

/**
 * Favourites: a group member's message favourited from the group chat's long-press menu
 * shows in "my favourites" (the page the messages tab's "+" menu opens) with its group and sender,
 * a tap opens the group chat at that message, and a long press removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesJobTest {
    /**
     * The shared two-user harness; tearDown closes it after every test.
     */
    private ChatUsers u;
    private ChatStore.Group g;

    @Before
    public void setUp() {
        u = new ChatUsers();
        g = u.db.createGroup(u.peer, "peer");
        // The name is set on the store's group object after creation, and the chat intent below
        // passes it along.
        g.name = "hikers";
        u.db.addMember(g, u.peer, "peer");
        u.db.addMember(g, u.me, "me");
        u.signInToIm();
        u.peerOnline();
        // Loading is asynchronous, so the next line waits until the provider holds the gid, which
        // puts the group in place before the chat page opens.
        u.app.getGroupsProvider().loadGroupsFromServer(u.activity);
        Wait.until(() -> u.app.getGroupsProvider().getGroup(g.gid) != null);
    }

    @After
    public void tearDown() {
        u.close();
    }

    @Test
    public void aGroupMessageFavouritedInTheChatIsListedOpenedAndRemoved() {
        GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class,
                ActivityIntents.createGroupChattingIntent(u.activity, g.gid, g.name)).setup().get();
        // One fingerprint goes both into the message body and into send, so the highlight extra on
        // the reopened chat can be matched to it at the end.
        String fp = Protocal.genFingerPrint();
        MsgBody4Group body = MsgBody4Group.constructGroupChatMsgBody(0, u.peer, "peer", g.gid, "meet at noon", fp, null);
        // The peer's client sends the JSON body; a return code of 0 is asserted as success.
        assertEquals(0, u.other.send("0", new Gson().toJson(body), true, fp, 44));
        ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
        // The message arrives asynchronously; the single row at index 0 is what gets favourited.
        Wait.until(() -> list.getAdapter().getCount() == 1);

        // Calls the long-click listener directly with a freshly built row view. The menu it opens
        // is a popup window, reached through the application shadow's latest popup.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        LinearLayout menu = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The menu item is matched by its translated label rather than its position, so the order
        // of menu items does not matter. Every child is cast to TextView.
        String favourite = Translator.translate(chat, "favorite_title");
        for (int k = 0; k < menu.getChildCount(); k++)
            if (favourite.equals(((TextView) menu.getChildAt(k)).getText().toString())) menu.getChildAt(k).performClick();

        // start only records an intent on u.activity; Robolectric does not create the activity, so
        // it is built from that intent.
        ChatFavoritesActivity.start(u.activity);
        Intent opened = shadowOf(u.activity).getNextStartedActivity();
        ChatFavoritesActivity page = Robolectric.buildActivity(ChatFavoritesActivity.class, opened).setup().get();
        ListView favs = page.findViewById(R.id.chat_favorites_activity_listView);
        assertEquals(1, favs.getAdapter().getCount());
        View row = favs.getAdapter().getView(0, null, favs);
        assertEquals("meet at noon", ((TextView) row.findViewById(R.id.chat_favorites_list_item_contentView)).getText().toString());
        // Only the " · peer" ending is checked: the sender's nickname after the separator. The
        // group part before it is not compared.
        assertTrue(((TextView) row.findViewById(R.id.chat_favorites_list_item_sourceView)).getText().toString().endsWith(" · peer"));

        favs.getOnItemClickListener().onItemClick(favs, row, 0, 0);
        Intent back = shadowOf(page).getNextStartedActivity();
        assertEquals(GroupChattingActivity.class.getName(), back.getComponent().getClassName());
        // Tapping a favourite reopens the group chat carrying the favourited message's fingerprint
        // as the highlight extra.
        assertEquals(fp, back.getStringExtra("__highlight_msg_fp__"));

        // A long press asks for confirmation, and the positive button removes the favourite.
        // Idling the main looper runs any posted work before the list and the empty view are
        // checked.
        favs.getOnItemLongClickListener().onItemLongClick(favs, row, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, favs.getAdapter().getCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.chat_favorites_activity_emptyView).getVisibility());
        // Also checks the persisted store, not only the list adapter.
        assertTrue(ChatFavoritesStore.getFavorites(page).isEmpty());
    }
}
