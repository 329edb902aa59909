package com.selsatec.chat.logic.redpacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.logic.chat_root.ChatUsers;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.im.dto.MsgBody4Group;
import com.selvanor.chat.im.dto.MsgBodyRoot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

import app.chat.util.ActivityIntents;
import app.chat.util.Translator;
import app.finance.TokenManager;
import app.finance.WalletTestSupport;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import stubs.server.ChatStore;
import stubs.server.SideServer;
import testsupport.Views;
import testsupport.Wait;

/**
 * Red packets sent from the group chat and the friend chat (wallet balances,
 * pay password, create, status poll, packet message to the group / friend over IM), and a group or private packet
 * opened and claimed from its card in the chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RedPacketJobTest {
    private final ChatStore db = ChatStore.get();
    private ChatUsers u;
    private String me, peer;
    private ChatStore.Group group;

    @Before
    public void setUp() {
        SideServer.start();
        u = new ChatUsers();
        me = u.me;
        peer = u.peer;
        db.makeFriends(me, peer);
        group = db.createGroup(me, "me");
        db.addMember(group, me, "me");
        db.addMember(group, peer, "peer");
    }

    @After
    public void tearDown() {
        u.close();
    }

    /** Me with USDT (and the HKD the send sheet waits for) and a pay password, signed in; the peer online. */
    private void readyToPay(String usdt, String password) {
        db.deposit(me, "USDT", usdt);
        db.deposit(me, "HKD", "1");
        db.setPayPassword(me, password);
        meAndPeerOnline();
    }

    /** Me signed in to the app, the wallet and IM; the peer online on its own IM client. */
    private void meAndPeerOnline() {
        WalletTestSupport.signIn(me);
        u.signInToIm();
        u.peerOnline();
    }


    /** Fills the sheet, confirms and enters the pay password. */
    private static void fillAndPay(View sheet, String count, String amount, String password) throws Exception {
        Wait.until(() -> sheet.findViewById(R.id.layout_currency_buttons).findViewWithTag("HKD") != null);
        if (count != null) ((EditText) sheet.findViewById(R.id.et_count)).setText(count);
        ((EditText) sheet.findViewById(R.id.et_amount)).setText(amount);
        Views.tap(sheet.findViewById(R.id.btn_send));
        Dialog confirm = ShadowDialog.getLatestDialog();
        Views.tap(confirm.findViewById(R.id.rp_confirm_btn_send));
        EditText input = Views.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        input.setText(password);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** A lucky packet sent from the group chat's plus menu reaches the other member. */
    @Test
    public void groupRedPacketFromTheChatReachesTheMembers() throws Exception {
        readyToPay("10", "123456");
        GroupChattingActivity chat = u.openGroupChat(group, "g");
        fillAndPay(openSendSheet(chat), "2", "1", "123456");

        Wait.until(() -> u.peerGot("packet_id") != null);
        String[] packet = u.peerGot("packet_id");
        assertEquals(me, packet[0].equals("0") ? me : packet[0]);
        JSONObject body = JSON.parseObject(packet[1]);
        assertEquals(10, body.getIntValue("ty"));
        JSONObject info = JSON.parseObject(body.getString("m"));
        assertEquals(0, new BigDecimal("9").compareTo(db.balance(me, "USDT")));
        assertEquals(2, db.packet(info.getString("packet_id")).count);
    }

    private static View openSendSheet(GroupChattingActivity chat) {
        return openSendSheet(chat, R.id.multi_chatting_list_view_plusBtn, "GroupRedPacketSendBottomSheet");
    }

    /** Taps the red packet entry of the chat's plus menu; returns the send sheet's view. */
    private static View openSendSheet(FragmentActivity chat, int plusButton, String sheetTag) {
        Views.tapPlusItem(chat, plusButton, Translator.translate(chat, "chat_plus_red_packet"));
        return chat.getSupportFragmentManager().findFragmentByTag(sheetTag).requireView();
    }

    /** Exclusive: the member picked from the group's member list is the only one who may claim. */
    @Test
    public void exclusivePacketForAChosenMember() throws Exception {
        readyToPay("10", "123456");
        View sheet = openSendSheet(u.openGroupChat(group, "g"));
        Views.tap(sheet.findViewById(R.id.btn_type_exclusive));
        Views.tap(sheet.findViewById(R.id.layout_exclusive_member));
        Dialog[] picker = new Dialog[1];
        Wait.until(() -> (picker[0] = ShadowDialog.getLatestDialog()) != null && picker[0].isShowing() && Views.first(picker[0].getWindow().getDecorView(), ListView.class) != null);
        ListView members = Views.first(picker[0].getWindow().getDecorView(), ListView.class);
        int pos = -1;
        for (int i = 0; i < members.getAdapter().getCount(); i++)
            if (peer.equals(((com.selvanor.chat.http.logic.dto.GroupMemberEntity) members.getAdapter().getItem(i)).getUser_uid())) pos = i;
        assertTrue(pos >= 0);
        members.performItemClick(members.getAdapter().getView(pos, null, members), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
        fillAndPay(sheet, null, "2", "123456");

        Wait.until(() -> u.peerGot("packet_id") != null);
        String packetId = JSON.parseObject(JSON.parseObject(u.peerGot("packet_id")[1]).getString("m")).getString("packet_id");
        assertEquals(peer, db.packet(packetId).exclusiveUid);
        assertEquals(3, db.packet(packetId).type);
    }

    /** A 1:1 packet paid from the friend chat's plus menu reaches the friend as a packet message. */
    @Test
    public void privateRedPacketIsPaidAndHandedOn() throws Exception {
        readyToPay("5", "135790");
        FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                ActivityIntents.createFriendChattingIntent(u.activity, peer)).setup().get();
        View sheet = openSendSheet(chat, R.id.friend_chatting_list_view_plusBtn, "PrivateRedPacketSendBottomSheet");
        // a private packet has no type or count to choose
        assertFalse(sheet.findViewById(R.id.btn_type_lucky).isShown());
        assertFalse(sheet.findViewById(R.id.et_count).isShown());
        fillAndPay(sheet, null, "2", "135790");

        Wait.until(() -> u.peerGot("packet_id") != null);
        assertEquals("3", u.peerGot("packet_id")[2]);
        JSONObject body = JSON.parseObject(u.peerGot("packet_id")[1]);
        assertEquals(10, body.getIntValue("ty"));
        JSONObject p = JSON.parseObject(body.getString("m"));
        assertEquals(peer, p.getString("receiver_uid"));
        assertEquals(0, new BigDecimal("3").compareTo(db.balance(me, "USDT")));
        assertEquals(peer, db.packet(p.getString("packet_id")).receiverUid);
    }

    /** 1:1: the friend gets the private packet over IM in their open friend chat, taps the card and claims it once. */
    @Test
    public void theFriendOpensThePrivateCardAndClaimsOnce() throws Exception {
        db.deposit(peer, "USDT", "4");
        db.setPayPassword(peer, "112233");
        WalletTestSupport.signIn(peer);
        String packetId = new DataFromServerBody(HttpRestHelper.sendRedPacket(me, "2", "USDT", 1, 1, "hi", "drixpay", peer,
                TokenManager.getInstance().getAccessToken(), "112233")).json.getString("packet_id");
        meAndPeerOnline();
        FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                ActivityIntents.createFriendChattingIntent(u.activity, peer)).setup().get();

        JSONObject info = new JSONObject();
        info.put("packet_id", packetId);
        info.put("sender_uid", peer);
        info.put("receiver_uid", me);
        info.put("type", 1);
        info.put("amount", "2");
        info.put("currency", "USDT");
        info.put("message", "hi");
        info.put("status", 1);
        MsgBodyRoot body = new MsgBodyRoot();
        body.setTy(10);
        body.setM(info.toJSONString());
        u.peerSends(body, 3);

        Dialog card = claim(chat, R.id.friend_chatting_list_view_listView, "2");
        reopenShowsItClaimed(chat, R.id.friend_chatting_list_view_listView, card);
        assertEquals(0, new BigDecimal("2").compareTo(db.balance(me, "USDT")));
        assertEquals(0, new BigDecimal("2").compareTo(db.balance(peer, "USDT")));
    }

    /** A member opens a group packet's card, claims once, and sees it claimed the next time. */
    @Test
    public void aMemberOpensTheCardAndClaimsOnce() throws Exception {
        // the other member sends a packet from their app: paid at the REST server, then posted to the group
        db.deposit(peer, "USDT", "6");
        db.setPayPassword(peer, "112233");
        WalletTestSupport.signIn(peer);
        DataFromServerBody created = new DataFromServerBody(HttpRestHelper.sendGroupRedPacket(group.gid, "3", "USDT", 2, 1, null,
                "hi", "drixpay", peer, TokenManager.getInstance().getAccessToken(), "112233"));
        String packetId = created.json.getString("packet_id");
        meAndPeerOnline();

        JSONObject info = new JSONObject();
        info.put("packet_id", packetId);
        info.put("sender_uid", peer);
        info.put("type", 1);
        info.put("amount", "3");
        info.put("currency", "USDT");
        info.put("message", "hi");
        info.put("status", 1);
        String fp = Protocal.genFingerPrint();
        MsgBody4Group body = MsgBody4Group.constructGroupChatMsgBody(10, peer, "peer", group.gid, info.toJSONString(), fp, null);
        assertEquals(0, u.other.send("0", new Gson().toJson(body), true, fp, 44));
        Wait.until(() -> MyApplication.getInstance().getAppHelper().getGroupMessagesProvider().locate(group.gid, fp) != null);

        GroupChattingActivity chat = u.openGroupChat(group, "g");
        Dialog first = claim(chat, R.id.multi_chatting_list_view_listView, "1.5");
        assertEquals(0, new BigDecimal("1.5").compareTo(db.balance(me, "USDT")));
        reopenShowsItClaimed(chat, R.id.multi_chatting_list_view_listView, first);
        assertEquals(0, new BigDecimal("1.5").compareTo(db.balance(me, "USDT")));
    }

    /** Opens the packet's card from the chat list and claims it; checks the amount the card shows and returns the card. */
    private static Dialog claim(Activity chat, int listId, String expected) throws Exception {
        Dialog card = openCard(chat, listId);
        Wait.until(() -> card.findViewById(R.id.btn_open).getVisibility() == View.VISIBLE);
        Views.tap(card.findViewById(R.id.btn_open));
        TextView amount = card.findViewById(R.id.tv_claimed_amount);
        Wait.until(() -> amount.getText().length() > 0);
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(amount.getText().toString())));
        return card;
    }

    /** Closes the card; opened again, the claimed packet can no longer be opened and shows its detail. */
    private static void reopenShowsItClaimed(FragmentActivity chat, int listId, Dialog card) throws Exception {
        Views.tap(card.findViewById(R.id.iv_close));
        Dialog again = openCard(chat, listId);
        Wait.until(() -> again.findViewById(R.id.tv_status_hint).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.findViewById(R.id.btn_open).getVisibility());
        Views.tap(again.findViewById(R.id.tv_view_detail));
        assertTrue(chat.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof RedPacketDetailBottomSheet));
    }

    /** Clicks the red-packet card in the chat list and returns the dialog it opens. */
    private static Dialog openCard(Activity chat, int listId) throws Exception {
        ListView list = chat.findViewById(listId);
        Wait.until(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (list.getAdapter().getItem(i) instanceof Message && ((Message) list.getAdapter().getItem(i)).getMsgType() == 10) return true;
            return false;
        });
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Message) list.getAdapter().getItem(i)).getMsgType() == 10) {
                View row = Views.row(list, i);
                Dialog before = ShadowDialog.getLatestDialog();
                Views.tap(row.findViewById(R.id.mv_chatcontent_main_layout));
                Dialog d = ShadowDialog.getLatestDialog();
                assertTrue(d != null && d != before);
                return d;
            }
        }
        fail("no red packet card");
        return null;
    }

    private static final class DataFromServerBody {
        final JSONObject json;

        DataFromServerBody(com.selvanor.framework.dto.DataFromServer dfs) {
            assertTrue(dfs.isSuccess());
            json = JSON.parseObject((String) dfs.getReturnValue());
            assertEquals(json.toJSONString(), 0, json.getIntValue("code"));
        }
    }
}
