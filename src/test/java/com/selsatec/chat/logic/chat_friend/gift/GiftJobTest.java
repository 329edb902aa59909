package com.selsatec.chat.logic.chat_friend.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_root.ChatUsers;
import com.selsatec.chat.logic.contact.FriendListActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.mall.logic.score.RechargeActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBodyRoot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.MessageFormat;

import app.chat.util.ActivityIntents;
import testsupport.Views;
import testsupport.Wait;

/**
 * The friend chat's gift entry opens the gift panel; gifts are paid from the score balance
 * and reach the friend as gift messages, a gift the score cannot pay leads to the recharge page, a
 * wanted gift reaches the friend as a want message, and my gifts (counted again when one arrives)
 * open a gift's history. A gift received with the friend list open is announced.
 */
@RunWith(RobolectricTestRunner.class)
public class GiftJobTest {
    private ChatUsers u;

    @Before
    public void setUp() {
        u = new ChatUsers();
        u.db.makeFriends(u.me, u.peer);
        u.signInToIm();
        u.peerOnline();
    }

    @After
    public void tearDown() {
        u.close();
    }

    /** The friend's app gives me a gift: paid over REST with the friend's session, then the gift message over IM. */
    private void peerGivesMe(String giftIdent) {
        UserEntity mine = u.app.getCurrentUser();
        u.app.setCurrentUser(new Gson().fromJson("{\"user_uid\":\"" + u.peer + "\",\"token\":\"" + u.db.issueToken(u.peer) + "\"}", UserEntity.class));
        assertTrue(HttpRestHelper.sendGift(u.peer, u.me, giftIdent).isSuccess());
        u.app.setCurrentUser(mine);
        MsgBodyRoot gift = new MsgBodyRoot();
        gift.setTy(3);
        gift.setM(giftIdent);
        u.peerSends(gift, 3);
    }

    /** Taps "+" and the gift entry; returns the gift panel once its gifts are shown. */
    private static Dialog openGifts(FriendChattingActivity chat) {
        Views.tapPlusItem(chat, R.id.friend_chatting_list_view_plusBtn, chat.getString(R.string.chat_plus_gift));
        Dialog panel = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof BottomSheetDialog && d.isShowing()) panel = d;
        assertNotNull(panel);
        Dialog shown = panel;
        Wait.until(() -> hasGifts(shown, R.id.chatting_gift_forsend_gridview_id));
        return panel;
    }

    private static boolean hasGifts(Dialog panel, int gridId) {
        GridView g = panel.findViewById(gridId);
        return g != null && g.getAdapter().getCount() > 0;
    }

    /** Clicks the cell showing the named gift. */
    private static void choose(Dialog panel, int gridId, String name) {
        GridView grid = panel.findViewById(gridId);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((app.ui.GridPanelView.GridItem) grid.getAdapter().getItem(i)).getText())) {
                grid.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no gift " + name);
    }

    private static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(Dialog panel, int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    @Test
    public void sendWantAndSeeMyGiftsFromTheFriendChat() {
        u.db.addScore(u.me, 10);
        u.db.addScore(u.peer, 10);
        peerGivesMe("flower");
        FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                ActivityIntents.createFriendChattingIntent(u.activity, u.peer)).setup().get();

        // two gifts the score pays: each reaches the friend, the panel closes and shows the new balance
        Dialog panel = openGifts(chat);
        choose(panel, R.id.chatting_gift_forsend_gridview_id, "Cake");
        yes();
        Wait.until(() -> u.peerGot("cake") != null && !panel.isShowing());
        assertEquals(3, MsgBodyRoot.parseFromSender(u.peerGot("cake")[1]).getTy());
        Wait.until(() -> chat.getString(R.string.chatting_gift_panel_balance, 5).equals(text(panel, R.id.chatting_gift_panel_balanceView)));
        openGifts(chat);
        choose(panel, R.id.chatting_gift_forsend_gridview_id, "Flower");
        yes();
        Wait.until(() -> u.peerGot("flower") != null && u.db.addScore(u.me, 0) == 4);
        Wait.until(() -> chat.getString(R.string.chatting_gift_panel_balance, 4).equals(text(panel, R.id.chatting_gift_panel_balanceView)));

        // one over the balance: "not enough score", then the recharge page
        openGifts(chat);
        ShadowActivity shadow = shadowOf(chat);
        choose(panel, R.id.chatting_gift_forsend_gridview_id, "Car");
        yes();
        Wait.until(() -> chat.getString(R.string.chatting_gift_send_for_score_not_enough)
                .contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        yes();
        ShadowActivity.IntentForResult recharge = shadow.getNextStartedActivityForResult();
        assertEquals(RechargeActivity.class.getName(), recharge.intent.getComponent().getClassName());
        assertEquals(1003, recharge.requestCode);
        assertEquals(4, u.db.addScore(u.me, 0));

        // want one: the friend gets the want message
        panel.findViewById(R.id.chatting_gift_panel_wantBtn).performClick();
        Wait.until(() -> hasGifts(panel, R.id.chatting_gift_forget_gridview_id));
        choose(panel, R.id.chatting_gift_forget_gridview_id, "Ring");
        Wait.until(() -> u.peerGot("ring") != null);
        assertEquals(4, MsgBodyRoot.parseFromSender(u.peerGot("ring")[1]).getTy());

        // my gifts: the flower given earlier, then a cake that arrives while the panel is open
        panel.findViewById(R.id.chatting_gift_panel_packageBtn).performClick();
        Wait.until(() -> chat.getString(R.string.chatting_gift_panel_package_count, 1).equals(text(panel, R.id.chatting_gift_panel_packageBtn)));
        peerGivesMe("cake");
        Wait.until(() -> chat.getString(R.string.chatting_gift_panel_package_count, 2).equals(text(panel, R.id.chatting_gift_panel_packageBtn)));

        // a gift's history: who gave it
        choose(panel, R.id.chatting_gift_package_gridview_id, "Flower");
        Intent history = shadow.getNextStartedActivity();
        GiftsHistoryActivity page = Robolectric.buildActivity(GiftsHistoryActivity.class, history).setup().get();
        ListView rows = page.findViewById(R.id.chatting_gift_history_list_view);
        Wait.until(() -> rows.getAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("peer", ((TextView) row.findViewById(R.id.chatting_gift_history_list_item_nickname)).getText().toString());
    }

    @Test
    public void giftReceivedWithTheFriendListOpenIsAnnounced() {
        u.db.addScore(u.peer, 10);
        Robolectric.buildActivity(FriendListActivity.class).setup();
        ShadowLooper.idleMainLooper();
        peerGivesMe("cake");
        String hint = MessageFormat.format(u.activity.getString(R.string.chatting_gift_received_hint), "Cake", 5);
        Wait.until(() -> hint.equals(ShadowToast.getTextOfLatestToast()));
    }
}
