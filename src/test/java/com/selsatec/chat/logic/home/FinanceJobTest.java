/*
 * Registers and funds a user, then builds MainActivity with no tab click; the finance fragment is
 * present from the start and runs the entrypoint named by the assertion. The test acts as Dart on
 * the finance channel. It reads the token, asks for the KYC page and checks the extras of the
 * intent that was recorded. Finally it pays an order and checks the reply and the remaining
 * balance in the stub store.
 */
package com.selsatec.chat.logic.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.logic.main.KycFlutterActivity;
import com.selsatec.chat.logic.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.finance.TokenManager;
import app.finance.WalletTestSupport;
import io.flutter.embedding.engine.dart.DartExecutor;
import stubs.server.ChatStore;
import stubs.server.RestServer;
import stubs.server.SideServer;
import testsupport.Wait;

/**
 * Jobs 93 and 96: the main page opens on the finance home (Flutter); its Dart side gets the wallet
 * token, opens the KYC page, and pays an AI subscription with the pay password (REST 1019).
 */
@RunWith(RobolectricTestRunner.class)
public class FinanceJobTest {
    private final ChatStore db = ChatStore.get();


    /**
     * Depth-first search like the one the discover test uses, but fixed to this fragment type. It
     * descends only into added fragments and returns the first match, or null.
     */
    private static FinanceFlutterFragment find(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof FinanceFlutterFragment) return (FinanceFlutterFragment) f;
            FinanceFlutterFragment inner = f.isAdded() ? find(f.getChildFragmentManager().getFragments()) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    @Test
    public void financeHomeGivesTokenOpensKycAndPaysASubscription() throws Exception {
        RestServer.start();
        SideServer.start();
        String me = db.register("fin" + System.nanoTime() + "@test.example", "pw", "Fin", "1");
        // Funds 20 USDT; the 7.5 order leaves 12.5.
        db.deposit(me, "USDT", "20");
        db.setPayPassword(me, "246810");
        WalletTestSupport.signIn(me);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FinanceFlutterFragment[] fin = new FinanceFlutterFragment[1];
        // Both the fragment and its engine must exist before channels can be invoked.
        Wait.until(() -> (fin[0] = find(main.getSupportFragmentManager().getFragments())) != null && fin[0].getFlutterEngine() != null);
        assertEquals("financeMain", fin[0].getDartEntrypointFunctionName());
        DartExecutor dart = fin[0].getFlutterEngine().getDartExecutor();
        String channel = "com.selsatec.chat/finance";
        assertEquals(TokenManager.getInstance().getAccessToken(), dart.invokeFromDart(channel, "getAuthToken", null).result());

        Map<String, Object> kyc = new HashMap<>();
        kyc.put("url", "http://localhost/kyc/session/1");
        kyc.put("orderNo", "K1");
        // orderNo arrives on the intent as order_no ("K1"), and the callback URL must start with
        // the wallet base URL.
        assertTrue(dart.invokeFromDart(channel, "openKycWebView", kyc).isSuccess());
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(KycFlutterActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("K1", opened.getStringExtra("order_no"));
        assertTrue(opened.getStringExtra("callback_url").startsWith(app.config.AppConfig.walletBaseUrl));

        Map<String, Object> order = new HashMap<>();
        order.put("order_id", "ai" + System.nanoTime());
        // The amount is sent as the string "7.5"; the discover test sends an integer.
        order.put("amount", "7.5");
        order.put("subject", "AI monthly");
        order.put("pay_password", "246810");
        DartExecutor.DartReply paid = dart.invokeFromDart(channel, "requestDappPayment", order);
        // The payment answers asynchronously; result is read only after isAnswered.
        Wait.until(paid::isAnswered);
        Map<String, Object> r = paid.result();
        assertEquals("SUCCESS", r.get("status"));
        assertNotNull(r.get("trade_no"));
        // compareTo ignores scale, so 12.5 matches however the store scales the balance.
        assertEquals(0, new BigDecimal("12.5").compareTo(db.balance(me, "USDT")));
    }
}
