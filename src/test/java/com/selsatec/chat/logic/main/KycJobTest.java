/*
 * Opens the KYC page with a signed-in wallet session and plays Dart's side through the page's
 * engine DartExecutor. The KYC channel must return the session URL and order number from the
 * intent, and closeWithResult must end the page with RESULT_OK. On the same engine, the finance
 * channel must return the current access token, replace both tokens after a refresh at the side
 * server, and store and read preferences.
 */
package com.selsatec.chat.logic.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.selsatec.chat.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import app.finance.TokenManager;
import app.finance.WalletTestSupport;
import io.flutter.embedding.engine.dart.DartExecutor;
import stubs.server.ChatStore;
import stubs.server.SideServer;
import testsupport.Wait;

/**
 * The KYC page (as the finance home opens it) hands its session to Dart and closes
 * with the result; on its engine the shared finance bridge gives the wallet tokens, refreshes them
 * at the auth service and keeps Dart's preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class KycJobTest {


    @Test
    public void kycPageSharesSessionAndFinanceBridge() throws Exception {
        // The mail is made unique with nanoTime so that registering it never clashes with a user
        // already in the store.
        SideServer.start();
        ChatStore db = ChatStore.get();
        String mail = "kyc" + System.nanoTime() + "@test.example";
        db.register(mail, "pw", "K", "1");
        WalletTestSupport.walletSignIn(mail);
        TokenManager tm = TokenManager.getInstance();
        // Keeps the tokens from before the refresh, so the test can show that the refresh replaced
        // them.
        String oldToken = tm.getAccessToken(), oldRefresh = tm.getRefreshToken();

        ActivityController<KycFlutterActivity> c = Robolectric.buildActivity(KycFlutterActivity.class,
                KycFlutterActivity.createIntent(MyApplication.getInstance(), "http://localhost/kyc/s1", "K7", null)).setup();
        KycFlutterActivity page = c.get();
        DartExecutor dart = page.getFlutterEngine().getDartExecutor();
        Map<String, Object> session = dart.invokeFromDart("com.selsatec.chat/kyc", "getSessionInfo", null).result();
        assertEquals("http://localhost/kyc/s1", session.get("sessionUrl"));
        assertEquals("K7", session.get("orderNo"));

        String fin = "com.selsatec.chat/finance";
        assertEquals(oldToken, dart.invokeFromDart(fin, "getAuthToken", null).result());
        // The refresh goes over the network and answers later, so the test waits for the reply
        // before reading its result.
        DartExecutor.DartReply refreshed = dart.invokeFromDart(fin, "refreshAuthToken", null);
        Wait.until(refreshed::isAnswered);
        String newToken = refreshed.result();
        // The side server knows the new access token, the refresh token has changed, and
        // getAuthToken now returns the new token.
        assertNotNull(SideServer.mailOfAccessToken(newToken));
        assertNotEquals(oldRefresh, tm.getRefreshToken());
        assertEquals(newToken, dart.invokeFromDart(fin, "getAuthToken", null).result());

        Map<String, Object> pref = new HashMap<>();
        pref.put("key", "wallet_currency");
        pref.put("value", "HKD");
        assertEquals(Boolean.TRUE, dart.invokeFromDart(fin, "savePreference", pref).result());
        Map<String, Object> read = new HashMap<>();
        read.put("key", "wallet_currency");
        read.put("defaultValue", "USDT");
        // Because a value was saved, the read returns the saved value and not the default of USDT.
        assertEquals("HKD", dart.invokeFromDart(fin, "getPreference", read).result());

        Map<String, Object> done = new HashMap<>();
        done.put("success", true);
        // Closing with success true must finish the page with RESULT_OK.
        dart.invokeFromDart("com.selsatec.chat/kyc", "closeWithResult", done);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }
}
