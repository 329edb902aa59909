/*
 * Checks the recharge page for a signed-in user against the REST stub. The score seeded in the
 * store must appear on the page, and pressing buy with a count entered must only bring up a notice
 * dialog. The user is set as current straight from JSON with an issued token, so no sign-in page
 * runs.
 */
package com.selsatec.mall.logic.score;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import stubs.server.ChatStore;
import stubs.server.RestServer;
import testsupport.Wait;

/**
 * The recharge page of a signed-in user shows the score the server holds (the page's one
 * SQL query, answered by the REST replacement without running SQL), and buying points stays
 * disabled: the purchase only shows the notice.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeJobTest {


    @Test
    public void showsScoreAndPurchaseStaysDisabled() throws Exception {
        RestServer.start();
        ChatStore db = ChatStore.get();
        // nanoTime in the address keeps each run's user unique.
        String uid = db.register("score" + System.nanoTime() + "@test.example", "pw", "S", "1");
        // 250 points give the wait below a known value to match.
        db.addScore(uid, 250);
        UserEntity me = new Gson().fromJson("{\"user_uid\":\"" + uid + "\",\"token\":\"" + db.issueToken(uid) + "\"}", UserEntity.class);
        MyApplication.getInstance().getAppHelper().setCurrentUser(me);

        RechargeActivity page = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        TextView score = page.findViewById(R.id.common_mall_main_layout_entrance_score_scoreAmountView);
        // The score is loaded after the page is built, so the test polls the text rather than
        // reading it once.
        Wait.until(() -> "250".equals(score.getText().toString()));

        ((EditText) page.findViewById(R.id.recharge_score_count_text)).setText("100");
        // The click runs with a count of 100 entered; idling then lets the dialog it posts appear.
        page.findViewById(R.id.recharge_buy_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the notice; its standard message view holds the text checked below.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) notice.findViewById(android.R.id.message)).getText().toString().contains("此功能已关闭"));

    }
}
