package com.selsatec.chat.logic.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_guest.TempChattingActivity;
import com.selsatec.chat.logic.chat_root.ChatUsers;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.main.MainTabsJobTest;
import com.selvanor.chat.im.dto.MsgBodyRoot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import app.config.AppComponents;
import testsupport.Wait;

/**
 * Conversation list on the main screen's messages tab: a message from a friend over IM
 * shows up as a row with its unread count; the row's long-press menu pins, marks read and deletes;
 * tapping a row opens the friend chat, and a stranger's row opens a temp chat.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsJobTest {
    private ChatUsers u;
    private AppComponents app;
    private MainActivity main;
    private String peer;

    @Before
    public void setUp() {
        u = new ChatUsers();
        app = u.app;
        peer = u.peer;
    }

    @After
    public void tearDown() {
        u.close();
    }


    /** Main screen after sign-in, signed in to IM, on the messages tab. */
    private RecyclerView openMessagesTab() {
        main = MainTabsJobTest.openMainAfterSignIn();
        u.signInToIm(main);
        main.findViewById(R.id.main_tab_alarms).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.main_alarms_list_listView);
    }

    private void peerSends(String text) {
        if (u.other == null) u.peerOnline();
        MsgBodyRoot body = new MsgBodyRoot();
        body.setTy(0);
        body.setM(text);
        u.peerSends(body, 3);
    }

    private View row(RecyclerView list, int pos) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder vh = list.findViewHolderForAdapterPosition(pos);
        assertNotNull("row " + pos, vh);
        return vh.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and taps the menu entry at index. */
    private void menu(RecyclerView list, int pos, int index) {
        assertTrue(row(list, pos).performLongClick());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFriendsMessageShowsAsAnUnreadRowThatCanBePinnedReadAndDeleted() {
        u.db.makeFriends(u.me, peer);
        RecyclerView list = openMessagesTab();
        Wait.until(() -> app.getUserManager().isFriend(peer));

        peerSends("hello");
        Wait.until(() -> list.getAdapter().getItemCount() == 1);
        View r = row(list, 0);
        assertEquals("peer", text(r, R.id.main_alarms_list_item_titleView));
        assertEquals("hello", text(r, R.id.main_alarms_list_item_msgView));
        assertEquals("1", text(r, R.id.main_alarms_list_item_flagNumView));
        assertEquals(View.VISIBLE, r.findViewById(R.id.main_alarms_list_item_flagNumView).getVisibility());
        // the messages tab's badge counts it too
        Wait.until(() -> "1".equals(((TextView) main.findViewById(R.id.tv_main_navigation_msg_count)).getText().toString()));

        // menu of an unread friend row: pin, mark read, delete
        menu(list, 0, 0);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.main_alarms_list_item_alwayTopIconView).getVisibility());
        menu(list, 0, 0);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.main_alarms_list_item_alwayTopIconView).getVisibility());
        menu(list, 0, 1);
        Wait.until(() -> row(list, 0).findViewById(R.id.main_alarms_list_item_flagNumView).getVisibility() == View.GONE);
        menu(list, 0, 1);
        Wait.until(() -> "1".equals(text(row(list, 0), R.id.main_alarms_list_item_flagNumView)));

        // tapping the row opens the friend chat
        row(list, 0).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(FriendChattingActivity.class.getName(), chat.getComponent().getClassName());

        menu(list, 0, 2);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_alarms_list_noAlarmsLL).getVisibility());
    }

    @Test
    public void aStrangersRowOpensATempChat() {
        RecyclerView list = openMessagesTab();
        peerSends("hi stranger");
        Wait.until(() -> list.getAdapter().getItemCount() == 1);
        row(list, 0).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(TempChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(8, app.getDataManager().getChatList().getDataList().get(0).getChatType());
    }
}
