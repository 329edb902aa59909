package com.selsatec.chat.logic.redpacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.selsatec.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.chat.util.Translator;
import app.finance.TokenManager;

/**
 * The send sheet's own limits, checked before anything is paid: no more packets than members,
 * at least 0.01 a lucky share, at most 2000 in all (a normal packet's total is per-packet times
 * count), and an exclusive packet needs its member.
 */
@RunWith(RobolectricTestRunner.class)
public class RedPacketSendRuleTest {

    @Test
    public void packetsOutsideTheLimitsAreNotSent() {
        TokenManager.getInstance().setTokens("wallet-token", "refresh");
        FragmentActivity chat = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        chat.setTheme(R.style.AppTheme);
        RedPacketSendBottomSheet sheet = RedPacketSendBottomSheet.newGroupInstance("g1", 3);
        sheet.show(chat.getSupportFragmentManager(), "sheet");
        shadowOf(Looper.getMainLooper()).idle();
        View v = sheet.requireView();
        EditText count = v.findViewById(R.id.et_count), amount = v.findViewById(R.id.et_amount);

        String[][] cases = {
                // type button, count, amount, refusal
                {"lucky", "4", "1", "red_packet_count_max_members"},
                {"lucky", "3", "0.02", "red_packet_min_each_001"},
                {"normal", "3", "700", "red_packet_total_limit_2000"},
                {"exclusive", "1", "5", "red_packet_receiver_required"},
        };
        for (String[] c : cases) {
            v.findViewById(c[0].equals("lucky") ? R.id.btn_type_lucky : c[0].equals("normal") ? R.id.btn_type_normal : R.id.btn_type_exclusive).performClick();
            count.setText(c[1]);
            amount.setText(c[2]);
            v.findViewById(R.id.btn_send).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[3], Translator.translate(chat, c[3]), ShadowToast.getTextOfLatestToast());
        }
        // none reached the confirm step
        assertNull(ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.rp_confirm_btn_send));
    }
}
