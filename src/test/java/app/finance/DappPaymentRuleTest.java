package app.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.main.KycFlutterActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.flutter.embedding.engine.dart.DartExecutor;
import stubs.server.ChatStore;
import stubs.server.RestServer;
import stubs.server.SideServer;
import testsupport.Wait;

/**
 * The payment rules of the shared finance bridge's requestDappPayment (REST 1019): a malformed,
 * wrong or unpaid-for payment is refused and moves no money, and one order is paid only once.
 */
@RunWith(RobolectricTestRunner.class)
public class DappPaymentRuleTest {
    private final ChatStore db = ChatStore.get();
    private String me;
    private DartExecutor dart;


    @Before
    public void setUp() throws Exception {
        RestServer.start();
        SideServer.start();
        String mail = "pay" + System.nanoTime() + "@test.example";
        me = db.register(mail, "pw", "P", "1");
        db.deposit(me, "USDT", "10");
        db.setPayPassword(me, "123456");
        UserEntity u = new Gson().fromJson("{\"user_uid\":\"" + me + "\",\"token\":\"" + db.issueToken(me) + "\"}", UserEntity.class);
        MyApplication.getInstance().getAppHelper().setCurrentUser(u);
        TokenManager tm = TokenManager.getInstance();
        tm.clear();
        tm.sendCode(mail, e -> { });
        Wait.until(() -> !db.mailsTo(mail).isEmpty());
        List<ChatStore.Mail> mails = db.mailsTo(mail);
        Matcher m = Pattern.compile("(\\d{6})").matcher(mails.get(mails.size() - 1).body);
        assertTrue(m.find());
        tm.login(mail, m.group(1), m.group(1), e -> { });
        Wait.until(() -> tm.getAccessToken() != null);
        KycFlutterActivity page = Robolectric.buildActivity(KycFlutterActivity.class,
                KycFlutterActivity.createIntent(MyApplication.getInstance(), "http://localhost/kyc", null, null)).setup().get();
        dart = page.getFlutterEngine().getDartExecutor();
    }

    private Map<String, Object> pay(String orderId, String amount, String password) throws Exception {
        Map<String, Object> order = new HashMap<>();
        order.put("order_id", orderId);
        order.put("amount", amount);
        order.put("pay_password", password);
        DartExecutor.DartReply r = dart.invokeFromDart("com.selsatec.chat/finance", "requestDappPayment", order);
        Wait.until(r::isAnswered);
        return r.result();
    }

    @Test
    public void malformedWrongOrUncoveredPaymentsAreRefused() throws Exception {
        assertEquals("FAILED", pay("o1", "1", "12345").get("status"));
        assertEquals("FAILED", pay("o2", "1", "654321").get("status"));
        assertEquals("FAILED", pay("o3", "11", "123456").get("status"));
        assertEquals(0, new BigDecimal("10").compareTo(db.balance(me, "USDT")));
    }

    @Test
    public void anOrderIsPaidOnlyOnce() throws Exception {
        String order = "once" + System.nanoTime();
        assertEquals("SUCCESS", pay(order, "4", "123456").get("status"));
        assertEquals("FAILED", pay(order, "4", "123456").get("status"));
        assertEquals(0, new BigDecimal("6").compareTo(db.balance(me, "USDT")));
    }
}
