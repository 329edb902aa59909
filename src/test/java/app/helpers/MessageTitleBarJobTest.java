/*
 * Opens the main page for a signed-in user, switches to the messages tab and clicks the title
 * bar's right-hand buttons one after another. After each click the main looper is drained, and the
 * next started intent must name the expected page. The "+" menu is reopened for each of its six
 * entries.
 */
package app.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.selsatec.android.widget.CustomeTitleBar;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.favorite.ChatFavoritesActivity;
import com.selsatec.chat.logic.main.AddFriendFlutterActivity;
import com.selsatec.chat.logic.main.ContactsFlutterActivity;
import com.selsatec.chat.logic.main.CreateGroupFlutterActivity;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.main.MainTabsJobTest;
import com.selsatec.chat.logic.main.MomentsFlutterActivity;
import com.selsatec.chat.logic.meeting.MeetingFlutterActivity;
import com.selsatec.chat.logic.qrcode.QRCodeScanActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The messages tab's title bar: the contacts button and each entry of the "+" menu open
 * their pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTitleBarJobTest {

    /**
     * Idling the main looper first runs any start that the click only posted; without it the
     * intent may not be recorded yet.
     */
    private static void assertOpened(MainActivity main, Class<?> page) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contactsButtonAndPlusMenuOpenTheirPages() {
        UserEntity u = new UserEntity();
        u.setUser_uid("plus" + System.nanoTime());
        MyApplication.getInstance().getAppHelper().setCurrentUser(u);
        // The camera permission is granted up front because one menu entry opens the QR scan page.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = MainTabsJobTest.openMainAfterSignIn();
        main.findViewById(R.id.main_tab_alarms).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup right = ((CustomeTitleBar) main.findViewById(R.id.main_activity_titleBar)).getRightBtnLayout();
        // Exactly two buttons: the contacts button at index 0 and the "+" button at index 1.
        assertEquals(2, right.getChildCount());
        right.getChildAt(0).performClick();
        assertOpened(main, ContactsFlutterActivity.class);

        // Listed in the order of the menu's items, so pages[i] belongs to the popup's child i.
        Class<?>[] pages = {AddFriendFlutterActivity.class, CreateGroupFlutterActivity.class, QRCodeScanActivity.class,
                MeetingFlutterActivity.class, MomentsFlutterActivity.class, ChatFavoritesActivity.class};
        for (int i = 0; i < pages.length; i++) {
            // The "+" menu is opened anew on each pass and the latest popup is read, so each entry
            // is clicked in a fresh menu.
            right.getChildAt(1).performClick();
            PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            View item = ((ViewGroup) menu.getContentView()).getChildAt(i);
            item.performClick();
            assertOpened(main, pages[i]);
        }
    }
}
