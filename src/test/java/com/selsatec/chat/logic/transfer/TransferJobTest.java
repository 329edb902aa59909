/*
 * Runs the friend-chat transfer flow end to end against the stub servers in the test process. The
 * first test funds the sender, sets a pay password and signs the wallet and IM in through
 * ChatUsers. It then opens the transfer sheet from the chat's plus menu and sends twice, with a
 * wrong password and then the right one, checking the store's balances and the card the peer
 * receives. The second test signs in by hand, has a second IM client send a transfer card, and
 * taps it in the chat to open its detail sheet. Both keep that client in other so tearDown closes
 * it.
 */
package com.selsatec.chat.logic.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.selsatec.chat.R;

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
import app.config.AppConfig;
import app.finance.LoginHelper;
import app.finance.TokenManager;
import app.finance.WalletTestSupport;
import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_root.ChatUsers;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBodyRoot;
import android.widget.ListView;
import android.widget.TextView;
import net.x52im.mobileimsdk.android.ImClient;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;
import session.SessionManager;
import stubs.server.ImServer;
import stubs.server.RestServer;
import stubs.server.ChatStore;
import stubs.server.SideServer;
import testsupport.Views;
import testsupport.Wait;

/**
 * Pay a friend from the friend chat's transfer sheet. The sender's wallet is signed in by e-mail code;
 * the sheet loads the balances, asks for the pay password and calls the wallet's transfer; a wrong
 * password is refused and moves no money, the right one moves it and the transfer card goes to the friend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TransferJobTest {
    /**
     * The store the stub servers answer from; tests seed users, balances and passwords here and
     * read balances back.
     */
    private final ChatStore db = ChatStore.get();

    /**
     * The peer's IM client, kept so tearDown closes it even when a test fails midway.
     */
    private ImClient other;

    @Before
    public void setUp() {
        SideServer.start();
        // Drops any wallet token left by an earlier test, so the wallet sign-in inside the test is
        // the one used.
        TokenManager.getInstance().clear();
    }

    @After
    public void tearDown() {
        SessionManager.getInstance().stopImService();
        // Null when a test failed before connecting a second client.
        if (other != null) other.close();
    }


    /**
     * Finds the pay-password dialog the send button just opened, types the password and submits it
     * with the Done action, as the keyboard's done key would; fails when no dialog is shown.
     */
    private void enterPassword(String psw) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        EditText input = Views.first(d.getWindow().getDecorView(), EditText.class);
        input.setText(psw);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }


    /** Opened from the friend chat's plus menu: a wrong password is refused, the right one pays and the friend gets the card over IM. */
    @Test
    public void transferWithPayPasswordWrongOneRefused() throws Exception {
        ChatUsers u = new ChatUsers();
        u.db.makeFriends(u.me, u.peer);
        // Two currencies are funded; the wait below is for the second, so it ends only once the
        // balances have arrived.
        db.deposit(u.me, "USDT", "5");
        db.deposit(u.me, "HKD", "1");
        // The password the sheet must accept; 654321 below is the wrong one.
        db.setPayPassword(u.me, "123456");
        // The wallet is signed in by the user's stored e-mail; the sheet reads balances through
        // this session.
        WalletTestSupport.walletSignIn(db.user(u.me).mail);
        u.signInToIm();
        u.peerOnline();
        other = u.other;
        // Friends are loaded before the chat opens, so the peer is known as a friend.
        u.loadFriends();

        FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                ActivityIntents.createFriendChattingIntent(u.activity, u.peer)).setup().get();
        // The label goes through Translator so the tap looks for the same text the menu shows.
        Views.tapPlusItem(chat, R.id.friend_chatting_list_view_plusBtn, Translator.translate(chat, "chat_plus_transfer"));
        View root = chat.getSupportFragmentManager().findFragmentByTag("TransferSendBottomSheet").requireView();
        // the balances arrive from the wallet: a currency button for each positive balance
        Wait.until(() -> root.findViewById(R.id.layout_transfer_currency_buttons).findViewWithTag("HKD") != null);

        ((EditText) root.findViewById(R.id.et_transfer_amount)).setText("2");
        Views.tap(root.findViewById(R.id.btn_transfer_send));
        enterPassword("654321");
        // The send button is enabled again once the refusal has come back, so the balance check
        // runs after the failed call.
        Wait.until(() -> root.findViewById(R.id.btn_transfer_send).isEnabled());
        // Still 5, so the refused password moved nothing.
        assertEquals(0, new BigDecimal("5").compareTo(db.balance(u.me, "USDT")));

        Views.tap(root.findViewById(R.id.btn_transfer_send));
        enterPassword("123456");
        // Waiting for the card at the peer means the paid transfer has gone through before
        // balances are read.
        Wait.until(() -> u.peerGot("transfer_id") != null);
        // 5 − 2 leaves 3 with the sender, and the peer holds the 2.
        assertEquals(0, new BigDecimal("3").compareTo(db.balance(u.me, "USDT")));
        assertEquals(0, new BigDecimal("2").compareTo(db.balance(u.peer, "USDT")));
        // Element 1 of what peerGot returns is the message body as JSON.
        MsgBodyRoot card = new Gson().fromJson(u.peerGot("transfer_id")[1], MsgBodyRoot.class);
        // Type 10 is the card type expected here, the same type the second test sends.
        assertEquals(10, card.getTy());
        assertTrue(card.getM().contains("\"message_kind\":\"transfer\""));
    }

    /** The transfer card the friend sent arrives over IM; clicking it in the chat shows its detail. */
    @Test
    public void aTransferCardFromAFriendOpensItsDetail() throws Exception {
        // This test does not go through ChatUsers, so it starts the REST and IM servers itself.
        RestServer.start();
        ImServer.start();
        // The nanoTime suffix keeps both addresses unique within the shared store.
        long n = System.nanoTime();
        String me = db.register("trc.a" + n + "@test.example", "pw", "A", "1"), peer = db.register("trc.b" + n + "@test.example", "pw", "B", "1");
        db.makeFriends(me, peer);
        // Sets the current user straight from JSON with an issued token, skipping the sign-in
        // pages.
        MyApplication.getInstance().getAppHelper().setCurrentUser(new Gson().fromJson(
                "{\"user_uid\":\"" + me + "\",\"nickname\":\"A\",\"token\":\"" + db.issueToken(me) + "\"}", UserEntity.class));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        boolean[] on = {false};
        // The callback flips the flag when login completes; the array lets the lambda write to it.
        LoginHelper.loginToChatServer(host, me, db.issueToken(me), (o, arg) -> on[0] = true);
        Wait.until(() -> on[0]);
        // The peer's own client, on the same host and port the app uses.
        other = new ImClient(AppConfig.imServerHost, AppConfig.imServerPort);
        other.connect();
        other.login(new PLoginInfo(peer, db.issueToken(peer)));
        Wait.until(other::isLoggedIn);

        MsgBodyRoot body = new MsgBodyRoot();
        body.setTy(10);
        // The peer is the sender and me the receiver; the amount and currency here are what the
        // detail sheet must show.
        body.setM("{\"message_kind\":\"transfer\",\"packet_id\":\"transfer:TR9\",\"transfer_id\":\"TR9\",\"amount\":\"2\",\"currency\":\"USDT\",\"message\":\"lunch\",\"sender_uid\":\"" + peer + "\",\"receiver_uid\":\"" + me + "\",\"status\":1}");
        // The fingerprint lets the wait below find this message in the messages provider.
        String fp = Protocal.genFingerPrint();
        assertEquals(0, other.send(me, new Gson().toJson(body), true, fp, 3));
        // The chat is built only after the message is stored, so its list includes it.
        Wait.until(() -> MyApplication.getInstance().getAppHelper().getMessagesProvider().locate(peer, fp) != null);

        FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class, ActivityIntents.createFriendChattingIntent(host, peer)).setup().get();
        ListView list = chat.findViewById(R.id.friend_chatting_list_view_listView);
        // Stays −1 if no type-10 message is in the list; the loop keeps the last one found.
        int pos = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Message && ((Message) list.getAdapter().getItem(i)).getMsgType() == 10) pos = i;
        assertTrue(pos >= 0);
        // Views.row scrolls the row into view; the tap goes to the bubble's main layout.
        Views.tap(Views.row(list, pos).findViewById(R.id.mv_chatcontent_main_layout));
        // Runs the work the click posted, so the detail sheet is added before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        TransferDetailBottomSheet detail = (TransferDetailBottomSheet) chat.getSupportFragmentManager().findFragmentByTag("TransferDetailBottomSheet");
        assertNotNull(detail);
        // The card's amount and currency joined by a space.
        assertEquals("2 USDT", ((TextView) detail.requireView().findViewById(R.id.tv_transfer_detail_amount)).getText().toString());
    }
}
