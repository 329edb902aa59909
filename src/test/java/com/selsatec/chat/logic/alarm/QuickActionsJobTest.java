package com.selsatec.chat.logic.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.AddFriendFlutterActivity;
import com.selsatec.chat.logic.main.CreateGroupFlutterActivity;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.main.MainTabsJobTest;
import com.selsatec.chat.logic.meeting.MeetingFlutterActivity;
import com.selsatec.chat.logic.qrcode.QRCodeScanActivity;
import com.selsatec.chat.logic.search.SearchMainActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Message-page quick actions: each shortcut on the messages tab opens its page;
 * recommend and moments only show a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickActionsJobTest {

    private static void tapOpens(MainActivity main, int viewId, Class<?> page) {
        main.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachQuickActionOpensItsPage() {
        UserEntity u = new UserEntity();
        u.setUser_uid("quick" + System.nanoTime());
        MyApplication.getInstance().getAppHelper().setCurrentUser(u);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = MainTabsJobTest.openMainAfterSignIn();
        main.findViewById(R.id.main_tab_alarms).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        tapOpens(main, R.id.main_alarms_quick_meeting, MeetingFlutterActivity.class);
        tapOpens(main, R.id.main_alarms_quick_scan, QRCodeScanActivity.class);
        tapOpens(main, R.id.main_alarms_quick_add_friend, AddFriendFlutterActivity.class);
        tapOpens(main, R.id.main_alarms_quick_new_group, CreateGroupFlutterActivity.class);
        tapOpens(main, R.id.main_alarms_search_bar, SearchMainActivity.class);

        main.findViewById(R.id.main_alarms_quick_recommend).performClick();
        main.findViewById(R.id.main_alarms_quick_circle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
