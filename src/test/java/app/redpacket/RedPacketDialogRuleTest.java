/*
 * Sends a group red packet from the first of three users, puts it into a finished or expired
 * state, and opens it as a different user through the dialog the group chat uses. Each test then
 * checks the hint shown, that the open button is hidden, the status the dialog reports to its
 * listener, and the wallet balances in the stub store.
 */
package app.redpacket;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.redpacket.RedPacketGroup;
import com.selsatec.chat.network.http.HttpRestHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import app.chat.util.Translator;
import app.finance.TokenManager;
import app.finance.WalletTestSupport;
import stubs.server.ChatStore;
import testsupport.Wait;

/**
 * The states the open-packet dialog rests on: a packet past its time is shown as returned (the
 * rest back with the sender) and one whose shares are all taken as finished; neither can be opened.
 */
@RunWith(RobolectricTestRunner.class)
public class RedPacketDialogRuleTest {
    private final ChatStore db = ChatStore.get();
    private String a, b, c, gid;
    private Activity activity;

    @Before
    public void setUp() {
        // RedPacketGroup supplies three uids and a group id.
        RedPacketGroup g = new RedPacketGroup();
        a = g.a;
        b = g.b;
        c = g.c;
        gid = g.gid;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The time limit is a system property; clearing it keeps a 0 from leaking into later
        // tests.
        System.clearProperty("chat.redpacket.ttlSeconds");
    }


    private String send(int count) throws Exception {
        // The sender must be signed in to the wallet, since its access token goes with the send.
        WalletTestSupport.signIn(a);
        String r = (String) HttpRestHelper.sendGroupRedPacket(gid, "1", "USDT", count, 1, null, "hi", "drixpay", a,
                TokenManager.getInstance().getAccessToken(), "123456").getReturnValue();
        return JSON.parseObject(r).getString("packet_id");
    }

    /** Opens the dialog as the group chat does and waits for the packet's state; returns the reported status. */
    private int open(String packetId, String expectedHint) throws Exception {
        // Stays 0 if the dialog never reports a status.
        int[] reported = {0};
        RedPacketDialog d = new RedPacketDialog(activity, packetId, a, "A", "hi", 1, null);
        d.setListener(new RedPacketDialog.RedPacketCallback() {
            public void onClaimed(String id, BigDecimal amount, String currency) { }
            public void onDetailRequested(String id) { }
            public void onStatusChanged(String id, int status) { reported[0] = status; }
        });
        d.show();
        TextView hint = d.findViewById(R.id.tv_status_hint);
        // The state is known once the loading spinner is gone; only then are the hint and the
        // button checked.
        Wait.until(() -> d.findViewById(R.id.progress_loading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(Translator.translate(activity, expectedHint), hint.getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.btn_open).getVisibility());
        return reported[0];
    }

    @Test
    public void expiredPacketIsShownReturnedAndRefunded() throws Exception {
        String packet = send(2);
        // Set after the send and before the open, so the test expects the limit to be read when
        // the state is looked up, which leaves the packet already past its time.
        System.setProperty("chat.redpacket.ttlSeconds", "0");
        WalletTestSupport.signIn(b);
        // Status 3 is the returned state.
        assertEquals(3, open(packet, "red_packet_expired_returned"));
        // The sender's balance must be 10 and the claimer's zero.
        assertEquals(0, new BigDecimal("10").compareTo(db.balance(a, "USDT")));
        assertEquals(0, db.balance(b, "USDT").signum());
    }

    @Test
    public void packetWithAllSharesTakenIsShownFinished() throws Exception {
        // One share only, so the first grab takes everything and the packet is finished.
        String packet = send(1);
        WalletTestSupport.signIn(b);
        HttpRestHelper.grabRedPacket(packet, b, TokenManager.getInstance().getAccessToken());
        WalletTestSupport.signIn(c);
        // Status 2 is the finished state, and the late opener's balance stays zero.
        assertEquals(2, open(packet, "red_packet_finished"));
        assertEquals(0, db.balance(c, "USDT").signum());
    }
}
