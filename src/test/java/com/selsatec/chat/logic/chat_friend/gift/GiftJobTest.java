package com.selsatec.chat.logic.chat_friend.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selsatec.mall.logic.score.RechargeActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.config.AppConfig;
import app.finance.LoginHelper;
import app.ui.GridPanelView;
import net.x52im.mobileimsdk.android.ImClient;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;
import session.SessionManager;
import stubs.server.ChatStore;
import stubs.server.ImServer;
import stubs.server.RestServer;
import testsupport.Wait;

/**
 * Job 97: the gift panel loads the catalogue from the REST server, a chosen gift is paid from the
 * score balance and arrives at the friend as a gift message over IM; a gift the score cannot pay
 * leads to the recharge page.
 */
@RunWith(RobolectricTestRunner.class)
public class GiftJobTest {
    private final ChatStore db = ChatStore.get();
    private ImClient friend;

    @After
    public void tearDown() {
        SessionManager.getInstance().stopImService();
        if (friend != null) friend.close();
    }


    /** Clicks the grid cell showing the named gift. */
    private static void choose(List<View> pages, String name) {
        for (View page : pages) {
            GridView grid = ((GridPanelView) page).getGridview();
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                GridPanelView.GridItem item = (GridPanelView.GridItem) grid.getAdapter().getItem(i);
                if (name.equals(item.getText())) {
                    grid.performItemClick(null, i, i);
                    return;
                }
            }
        }
        fail("no gift " + name);
    }

    private static void yes() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendGiftWithScoreAndRechargeWhenShort() throws Exception {
        RestServer.start();
        ImServer.start();
        String me = db.register("gift.a" + System.nanoTime() + "@test.example", "pw", "A", "1");
        String peer = db.register("gift.b" + System.nanoTime() + "@test.example", "pw", "B", "1");
        db.makeFriends(me, peer);
        db.addScore(me, 10);
        UserEntity u = new com.google.gson.Gson().fromJson("{\"user_uid\":\"" + me + "\",\"nickname\":\"A\",\"token\":\"" + db.issueToken(me) + "\"}", UserEntity.class);
        MyApplication.getInstance().getAppHelper().setCurrentUser(u);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] imOn = {false};
        LoginHelper.loginToChatServer(activity, me, db.issueToken(me), (o, arg) -> imOn[0] = true);
        Wait.until(() -> imOn[0]);
        List<String> received = new CopyOnWriteArrayList<>();
        friend = new ImClient(AppConfig.imServerHost, AppConfig.imServerPort);
        friend.setListener(new ImClient.Listener() {
            public void onLoginResult(int code) { }
            public void onClosed(int code) { }
            public void onKickout(net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo info) { }
            public void onData(String fp, String from, String data, int typeu) { received.add(from + "|" + data); }
            public void onError(int code, String msg) { }
            public void onAcked(String fp) { }
            public void onLost(String fp) { }
        });
        friend.connect();
        friend.login(new PLoginInfo(peer, db.issueToken(peer)));
        Wait.until(friend::isLoggedIn);

        int[] balance = {-1};
        boolean[] sent = {false};
        GiftForSendPager pager = new GiftForSendPager(activity, peer, b -> balance[0] = b) {
            @Override
            protected void onGiftSent() {
                sent[0] = true;
            }
        };
        GiftsMeta gifts = GiftManager.getInstance().getGifts(true);
        boolean[] loaded = {false};
        new GiftManager.GiftInitTask(activity).setShowLoading(false).execute(gifts, (java.util.Observer) (o, arg) -> loaded[0] = true);
        Wait.until(() -> loaded[0]);
        pager.showGifts(activity, gifts);

        choose(pager.getViews(), "Cake");
        yes();
        Wait.until(() -> sent[0] && received.size() > 0);
        assertEquals(5, balance[0]);
        assertEquals(5, db.addScore(me, 0));
        assertTrue(received.get(0), received.get(0).startsWith(me + "|") && received.get(0).contains("cake"));

        choose(pager.getViews(), "Car");
        yes();
        Wait.until(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && balance[0] == 5 && shadowOf(activity).peekNextStartedActivity() == null && notEnoughShown());
        yes();
        Intent recharge = shadowOf(activity).getNextStartedActivity();
        assertEquals(RechargeActivity.class.getName(), recharge.getComponent().getClassName());
        assertEquals(5, db.addScore(me, 0));

        // the friend's history of received cakes shows the gift and who sent it
        MyApplication.getInstance().getAppHelper().setCurrentUser(new com.google.gson.Gson().fromJson(
                "{\"user_uid\":\"" + peer + "\",\"token\":\"" + db.issueToken(peer) + "\"}", UserEntity.class));
        GiftsHistoryActivity history = Robolectric.buildActivity(GiftsHistoryActivity.class,
                app.chat.util.ActivityIntents.createGiftsHistoryIntent(activity, peer, "cake")).setup().get();
        android.widget.ListView rows = history.findViewById(com.selsatec.chat.R.id.chatting_gift_history_list_view);
        Wait.until(() -> rows.getAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("A", ((android.widget.TextView) row.findViewById(com.selsatec.chat.R.id.chatting_gift_history_list_item_nickname)).getText().toString());
    }

    private static boolean notEnoughShown() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        CharSequence msg = shadowOf(d).getMessage();
        return msg != null && msg.toString().equals(MyApplication.getInstance().getString(com.selsatec.chat.R.string.chatting_gift_send_for_score_not_enough));
    }
}
