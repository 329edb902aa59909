/*
 * Checks the finance channel's requestDappPayment against a stub REST and side server. setUp
 * registers a fresh account holding 10 USDT with pay password 123456, signs it in to the wallet
 * and opens a KYC Flutter page only to get a DartExecutor that can call the finance channel. pay()
 * sends one order map and waits for the asynchronous reply; the tests then compare the reply
 * status with the balance read back from ChatStore.
 */
package app.finance;

import static org.junit.Assert.assertEquals;


import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.main.KycFlutterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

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
        // A nanoTime address gives every test a new account, so the 10 USDT starting balance holds
        // each time.
        me = db.register("pay" + System.nanoTime() + "@test.example", "pw", "P", "1");
        db.deposit(me, "USDT", "10");
        db.setPayPassword(me, "123456");
        WalletTestSupport.signIn(me);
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
        // The reply comes back asynchronously; result() is read only after isAnswered turns true.
        Wait.until(r::isAnswered);
        return r.result();
    }

    @Test
    public void malformedWrongOrUncoveredPaymentsAreRefused() throws Exception {
        // o1 uses a five-digit password, o2 the wrong one, o3 asks 11 against a balance of 10;
        // each fails and the balance stays at 10.
        assertEquals("FAILED", pay("o1", "1", "12345").get("status"));
        assertEquals("FAILED", pay("o2", "1", "654321").get("status"));
        assertEquals("FAILED", pay("o3", "11", "123456").get("status"));
        // compareTo is used rather than equals so a different scale, such as 10.00, still counts
        // as equal.
        assertEquals(0, new BigDecimal("10").compareTo(db.balance(me, "USDT")));
    }

    @Test
    public void anOrderIsPaidOnlyOnce() throws Exception {
        String order = "once" + System.nanoTime();
        assertEquals("SUCCESS", pay(order, "4", "123456").get("status"));
        assertEquals("FAILED", pay(order, "4", "123456").get("status"));
        // 10 minus one payment of 4 leaves 6, proving the repeated order moved no money.
        assertEquals(0, new BigDecimal("6").compareTo(db.balance(me, "USDT")));
    }
}
