/*
 * Signs a newly registered user in, builds the mall title bar on a recharge page and clicks its
 * buttons, reading each started page from the intent Robolectric records. The order button is
 * clicked twice, once signed in and once after the user is cleared, so both of its targets are
 * checked.
 */
package app.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.LoginFlutterActivity;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.mall.logic.score.RechargeActivity;
import com.selsatec.mall.logic.shop.OrderManageActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ChatStore;
import stubs.server.RestServer;

/**
 * The legacy shop's title bar on a mall page: the order button opens the orders page for a
 * signed-in user (the sign-in page otherwise), the shopping button goes to the mall on the main page.
 */
@RunWith(RobolectricTestRunner.class)
public class MallTitleBarJobTest {

    @Test
    public void ordersAndShoppingButtonsOpenTheirPages() {
        RestServer.start();
        ChatStore db = ChatStore.get();
        // The nanoTime suffix keeps each registered address unique.
        String uid = db.register("shop" + System.nanoTime() + "@test.example", "pw", "S", "1");
        // Parsed like a login answer, with uid and REST token, so the app counts the user as
        // signed in.
        UserEntity me = new Gson().fromJson("{\"user_uid\":\"" + uid + "\",\"token\":\"" + db.issueToken(uid) + "\"}", UserEntity.class);
        MyApplication.getInstance().getAppHelper().setCurrentUser(me);
        RechargeActivity page = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        MallTitleBar bar = new MallTitleBar(page);
        bar.setupMallButtons();
        ViewGroup left = page.findViewById(R.id.widget_title_leftBtnLayout);
        ViewGroup right = page.findViewById(R.id.widget_title_rightBtnLayout);

        // The order button is the left layout's last child; getNextStartedActivity removes the
        // intent it returns, so each check sees only the latest click's start.
        left.getChildAt(left.getChildCount() - 1).performClick();
        assertEquals(OrderManageActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        Robolectric.buildActivity(OrderManageActivity.class).setup();

        // The shopping button sits second from the end on the right.
        right.getChildAt(right.getChildCount() - 2).performClick();
        Intent shopping = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), shopping.getComponent().getClassName());

        // Clearing the user makes the same order button lead to the sign-in page.
        MyApplication.getInstance().getAppHelper().setCurrentUser(null);
        left.getChildAt(left.getChildCount() - 1).performClick();
        assertEquals(LoginFlutterActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
