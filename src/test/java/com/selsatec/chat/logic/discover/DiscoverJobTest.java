/*
 * Runs the main activity under Robolectric with the REST and side stub servers up, and signs in a
 * freshly registered user. A recursive search finds the Flutter fragment, which may be nested at
 * any depth of the fragment tree. The test then acts as the Dart side by invoking channel methods
 * on the fragment's engine. The DApp page is built from the intent the mall recorded, and the
 * payment is checked against the balance held in the stub store. A second test taps an unfinished
 * discover tab and checks that the toast appears and the tab indicators stay as they were.
 */
package com.selsatec.chat.logic.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.discover.dapp.DappWebFlutterActivity;
import com.selsatec.chat.logic.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config.AppConfig;
import app.finance.TokenManager;
import app.finance.WalletTestSupport;
import io.flutter.embedding.engine.dart.DartExecutor;
import stubs.server.ChatStore;
import stubs.server.RestServer;
import stubs.server.SideServer;
import testsupport.Views;
import testsupport.Wait;

/**
 * The discover tab of the main page opens the mall (Flutter); the mall's Dart
 * side reads the signed-in user, the wallet token and the open-platform root, opens a DApp web
 * page, and that page pays its order with the pay password through the REST server.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverJobTest {
    /**
     * The store the tests register, fund and read balances from; the final balance check reads the
     * amount the REST payment took out of it.
     */
    private final ChatStore db = ChatStore.get();
    private String me;


    @Before
    public void setUp() throws Exception {
        RestServer.start();
        SideServer.start();
        // The nanoTime suffix gives every run a distinct mail address, so registration never
        // collides with an earlier user; the returned uid is what getUserInfo must echo back.
        me = db.register("disc" + System.nanoTime() + "@test.example", "pw", "Dora", "1");
        // Runs before MainActivity is built, so the mall page starts with this user's wallet token
        // already in TokenManager.
        WalletTestSupport.signIn(me);
    }

    /**
     * Depth-first search that tests each fragment and then descends into its child fragments, but
     * only for fragments that are added. It returns the first match in list order, or null when
     * the tree holds none.
     */
    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) return type.cast(f);
            T inner = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    @Test
    public void discoverTabOpensMallWhichOpensAndPaysADapp() throws Exception {
        // Funds 10 USDT; the order below pays 4, which leaves the 6 asserted at the end.
        db.deposit(me, "USDT", "10");
        db.setPayPassword(me, "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_discover).performClick();
        // A one-element array, because the wait lambda must assign the found fragment and captured
        // locals have to be effectively final.
        MallFlutterFragment[] mall = new MallFlutterFragment[1];
        // Waits for both the fragment and its engine, because the fragment can exist before
        // getFlutterEngine returns non-null.
        Wait.until(() -> (mall[0] = find(main.getSupportFragmentManager().getFragments(), MallFlutterFragment.class)) != null
                && mall[0].getFlutterEngine() != null);
        DartExecutor dart = mall[0].getFlutterEngine().getDartExecutor();
        String channel = "com.selsatec.chat/mall";

        Map<String, Object> user = dart.invokeFromDart(channel, "getUserInfo", null).result();
        assertEquals(me, user.get("uid"));
        assertEquals(TokenManager.getInstance().getAccessToken(), dart.invokeFromDart(channel, "getAuthToken", null).result());
        assertEquals(AppConfig.openBaseUrl, dart.invokeFromDart(channel, "getOpenPlatformRootUrl", null).result());

        Map<String, Object> dapp = new HashMap<>();
        dapp.put("name", "Shop");
        dapp.put("url", AppConfig.openBaseUrl + "/shop");
        // openDappWeb only reports success; the activity it launched is taken from the shadow's
        // queue of started activities.
        assertTrue(dart.invokeFromDart(channel, "openDappWeb", dapp).isSuccess());
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(DappWebFlutterActivity.class.getName(), opened.getComponent().getClassName());

        // Building the page from the recorded intent hands it the DApp extras, which getDappInfo
        // then returns ("Shop").
        DappWebFlutterActivity page = Robolectric.buildActivity(DappWebFlutterActivity.class, opened).setup().get();
        DartExecutor pageDart = page.getFlutterEngine().getDartExecutor();
        Map<String, Object> info = pageDart.invokeFromDart("com.selsatec.chat/dappweb", "getDappInfo", null).result();
        assertEquals("Shop", info.get("name"));

        Map<String, Object> order = new HashMap<>();
        order.put("order_id", "ord" + System.nanoTime());
        order.put("amount", 4);
        order.put("currency", "USDT");
        order.put("pay_password", "123456");
        // Invoked through the DApp page's executor, but on the mall channel name. The reply comes
        // back asynchronously, so the test waits on isAnswered before reading result.
        DartExecutor.DartReply paid = pageDart.invokeFromDart(channel, "requestDappPayment", order);
        Wait.until(paid::isAnswered);
        Map<String, Object> r = paid.result();
        assertEquals("SUCCESS", r.get("status"));
        assertNotNull(r.get("trade_no"));
        // compareTo rather than equals, because BigDecimal.equals also compares scale: 6 and 6.00
        // are equal under compareTo but not under equals.
        assertEquals(0, new BigDecimal("6").compareTo(db.balance(me, "USDT")));
    }

    @Test
    public void aTabStillInDevelopmentLeavesTheMallSelected() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_discover).performClick();
        DiscoverFragment[] discover = new DiscoverFragment[1];
        Wait.until(() -> (discover[0] = find(main.getSupportFragmentManager().getFragments(), DiscoverFragment.class)) != null
                && discover[0].getView() != null);
        View page = discover[0].getView();

        // Taps the third tab. The expected outcome is a toast, indicator 0 still visible and
        // indicator 2 still invisible, so the selection never moved.
        Views.tap(page.findViewById(R.id.discover_tab_2_layout));
        assertEquals("开发中", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, page.findViewById(R.id.discover_tab_indicator_0).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.discover_tab_indicator_2).getVisibility());
    }
}
