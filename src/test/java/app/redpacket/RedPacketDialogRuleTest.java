package app.redpacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.chat.util.Translator;
import app.finance.TokenManager;
import stubs.server.ChatStore;
import stubs.server.RestServer;
import stubs.server.SideServer;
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
        RestServer.start();
        SideServer.start();
        long n = System.nanoTime();
        a = db.register("rpd.a" + n + "@test.example", "pw", "A", "1");
        b = db.register("rpd.b" + n + "@test.example", "pw", "B", "1");
        c = db.register("rpd.c" + n + "@test.example", "pw", "C", "1");
        ChatStore.Group g = db.createGroup(a, "A");
        db.addMember(g, a, "A");
        db.addMember(g, b, "B");
        db.addMember(g, c, "C");
        gid = g.gid;
        db.deposit(a, "USDT", "10");
        db.setPayPassword(a, "123456");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("chat.redpacket.ttlSeconds");
    }


    private void signIn(String uid) throws Exception {
        UserEntity u = new Gson().fromJson("{\"user_uid\":\"" + uid + "\",\"token\":\"" + db.issueToken(uid) + "\"}", UserEntity.class);
        MyApplication.getInstance().getAppHelper().setCurrentUser(u);
        String mail = db.user(uid).mail;
        TokenManager tm = TokenManager.getInstance();
        tm.clear();
        int before = db.mailsTo(mail).size();
        tm.sendCode(mail, e -> { });
        Wait.until(() -> db.mailsTo(mail).size() > before);
        List<ChatStore.Mail> mails = db.mailsTo(mail);
        Matcher m = Pattern.compile("(\\d{6})").matcher(mails.get(mails.size() - 1).body);
        assertTrue(m.find());
        tm.login(mail, m.group(1), m.group(1), e -> { });
        Wait.until(() -> tm.getAccessToken() != null);
    }

    private String send(int count) throws Exception {
        signIn(a);
        String r = (String) HttpRestHelper.sendGroupRedPacket(gid, "1", "USDT", count, 1, null, "hi", "drixpay", a,
                TokenManager.getInstance().getAccessToken(), "123456").getReturnValue();
        return JSON.parseObject(r).getString("packet_id");
    }

    /** Opens the dialog as the group chat does and waits for the packet's state; returns the reported status. */
    private int open(String packetId, String expectedHint) throws Exception {
        int[] reported = {0};
        RedPacketDialog d = new RedPacketDialog(activity, packetId, a, "A", "hi", 1, null);
        d.setListener(new RedPacketDialog.RedPacketCallback() {
            public void onClaimed(String id, BigDecimal amount, String currency) { }
            public void onDetailRequested(String id) { }
            public void onStatusChanged(String id, int status) { reported[0] = status; }
        });
        d.show();
        TextView hint = d.findViewById(R.id.tv_status_hint);
        Wait.until(() -> d.findViewById(R.id.progress_loading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(Translator.translate(activity, expectedHint), hint.getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.btn_open).getVisibility());
        return reported[0];
    }

    @Test
    public void expiredPacketIsShownReturnedAndRefunded() throws Exception {
        String packet = send(2);
        System.setProperty("chat.redpacket.ttlSeconds", "0");
        signIn(b);
        assertEquals(3, open(packet, "red_packet_expired_returned"));
        assertEquals(0, new BigDecimal("10").compareTo(db.balance(a, "USDT")));
        assertEquals(0, db.balance(b, "USDT").signum());
    }

    @Test
    public void packetWithAllSharesTakenIsShownFinished() throws Exception {
        String packet = send(1);
        signIn(b);
        HttpRestHelper.grabRedPacket(packet, b, TokenManager.getInstance().getAccessToken());
        signIn(c);
        assertEquals(2, open(packet, "red_packet_finished"));
        assertEquals(0, db.balance(c, "USDT").signum());
    }
}
