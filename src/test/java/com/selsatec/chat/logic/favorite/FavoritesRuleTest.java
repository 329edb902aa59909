/*
 * Opens a friend chat and sends one "keep me" message, so row 0 of the chat list is always that
 * message. The helper repeats the long-press menu path to favourite it. The first test favourites
 * it twice and reads the two toasts and the stored count. The second test closes the first user's
 * session and signs the peer in on the same app, then reads the favourites store again.
 */
package com.selsatec.chat.logic.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_root.ChatUsers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.chat.util.ActivityIntents;
import app.chat.util.Translator;
import app.finance.LoginHelper;
import testsupport.Wait;

/**
 * Favourite rules: the same message favourited twice is kept once (the second time says it is
 * already there), and favourites belong to the user signed in: the next user on the phone does not
 * see them.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesRuleTest {
    private ChatUsers u;
    /**
     * Shared between setUp and the helper, which reads its list and popup menu.
     */
    private FriendChattingActivity chat;

    @Before
    public void setUp() {
        u = new ChatUsers();
        u.db.makeFriends(u.me, u.peer);
        u.signInToIm();
        u.loadFriends();
        chat = Robolectric.buildActivity(FriendChattingActivity.class,
                ActivityIntents.createFriendChattingIntent(u.activity, u.peer)).setup().get();
        ((EditText) chat.findViewById(R.id.friend_chatting_list_view_msgEdit)).setText("keep me");
        // Sending fills row 0 of the chat list, the row favouriteFirstRow acts on.
        chat.findViewById(R.id.friend_chatting_list_view_sendBtn).performClick();
    }

    @After
    public void tearDown() {
        u.close();
    }

    /**
     * Long-presses row 0 and clicks the menu item whose text matches the translated favourite
     * label; calling it twice favourites the same message twice.
     */
    private void favouriteFirstRow() {
        ListView list = chat.findViewById(R.id.friend_chatting_list_view_listView);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        LinearLayout menu = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int k = 0; k < menu.getChildCount(); k++)
            if (Translator.translate(chat, "favorite_title").equals(((TextView) menu.getChildAt(k)).getText().toString()))
                menu.getChildAt(k).performClick();
    }

    @Test
    public void theSameMessageIsKeptOnce() {
        favouriteFirstRow();
        // Toasts are compared with translated strings, so the check holds in any locale the
        // translator serves.
        assertEquals(Translator.translate(chat, "favorite_added"), ShadowToast.getTextOfLatestToast());
        favouriteFirstRow();
        assertEquals(Translator.translate(chat, "favorite_exists"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ChatFavoritesStore.getFavorites(chat).size());
    }

    @Test
    public void theNextUserOnThePhoneDoesNotSeeThem() {
        favouriteFirstRow();
        assertEquals(1, ChatFavoritesStore.getFavorites(chat).size());
        // Ends the first user's session before the peer signs in on the same app.
        u.close();
        boolean[] done = {false};
        // Signs in as the peer with a freshly issued token. The callback sets the flag that the
        // wait polls.
        LoginHelper.loginToChatServer(u.activity, u.peer, u.db.issueToken(u.peer), (o, arg) -> done[0] = true);
        Wait.until(() -> done[0]);
        // The same context reads the store, so an empty result shows that favourites follow the
        // signed-in user rather than the device.
        assertTrue(ChatFavoritesStore.getFavorites(chat).isEmpty());
    }
}
