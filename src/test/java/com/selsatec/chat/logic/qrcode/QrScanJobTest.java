/*
 * Checks QR handling on MainActivity after a fresh sign-in. The first test generates the user's
 * own card, starts the scanner and tries its two toolbar buttons, then feeds a scan result back as
 * an activity result to see which page opens. The second test calls handleScanResult directly with
 * a group join link, an unhandled https link and plain text, covering the invite page and both
 * refusal toasts.
 */
package com.selsatec.chat.logic.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.king.zxing.CameraScan;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.GroupInviteFlutterActivity;
import com.selsatec.chat.logic.main.MainTabsJobTest;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.main.UserInfoFlutterActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


import app.chat.util.ActivityIntents;
import qrscheme.QrSchemeUtils;
import stubs.server.ChatStore;
import stubs.server.RestServer;
import testsupport.Views;

/**
 * Scanning QR cards: the main screen starts the scanner for request 1018, the
 * scanner hands back the text it reads from a card, and the main screen
 * opens what the card stands for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class QrScanJobTest {
    /**
     * Shared server-side store used to register the user and issue its token.
     */
    private final ChatStore db = ChatStore.get();
    private MainActivity main;
    private String me;

    @Before
    public void setUp() {
        RestServer.start();
        me = db.register("me" + System.nanoTime() + "@test.example", "secret", "me", "1");
        UserEntity u = new Gson().fromJson("{\"user_uid\":\"" + me + "\",\"nickname\":\"me\",\"token\":\""
                + db.issueToken(me) + "\"}", UserEntity.class);
        MyApplication.getInstance().getAppHelper().setCurrentUser(u);
        main = MainTabsJobTest.openMainAfterSignIn();
        // Camera permission is held before any scan starts, so startScan has it from the outset.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void myCardScannedOpensMyProfile() {
        QRCodeGenerateActivity card = Robolectric.buildActivity(QRCodeGenerateActivity.class,
                ActivityIntents.createAddUserQrIntent(main)).setup().get();
        // A non-null drawable shows the card's QR image was generated from the add-user intent.
        assertNotNull(((ImageView) card.findViewById(R.id.qrcode_generate_activity_qrIv)).getDrawable());

        // The start happens on the main looper, so it is idled before the started intent is read.
        QRCodeScanActivity.startScan(main);
        shadowOf(Looper.getMainLooper()).idle();
        Intent scanIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(QRCodeScanActivity.class.getName(), scanIntent.getComponent().getClassName());
        QRCodeScanActivity scanner = Robolectric.buildActivity(QRCodeScanActivity.class, scanIntent).setup().get();
        // the album entry opens its menu; back leaves the scanner
        Views.tap(scanner.findViewById(R.id.ivRight));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // The left toolbar button leaves the scanner, which is then finishing.
        Views.tap(scanner.findViewById(R.id.ivLeft));
        assertTrue(scanner.isFinishing());

        // the camera is a device: the scanner hands back what it reads from my card (the picture
        // written and read back in util.QrSchemeRuleTest)
        Intent read = new Intent().putExtra(CameraScan.SCAN_RESULT, QrSchemeUtils.buildQrString("demoapp://add_user/", me));
        // Delivers the scan text as the scanner's RESULT_OK reply to scanIntent's request, which
        // drives MainActivity's result handling.
        shadowOf(main).receiveResult(scanIntent, Activity.RESULT_OK, read);
        // A card built with the add_user scheme and this user's uid opens UserInfoFlutterActivity.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(UserInfoFlutterActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void groupCardsOpenTheInvitePageAndOtherCodesAreRefused() {
        // A group join link with a gid opens the group invite page.
        QRCodeScanActivity.handleScanResult(main, "exampleapp://group/join?gid=0000000123");
        Intent invite = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupInviteFlutterActivity.class.getName(), invite.getComponent().getClassName());

        // A well-formed link of an unhandled scheme shows the not-supported toast and starts no
        // activity.
        QRCodeScanActivity.handleScanResult(main, "https://shop.test/item/77");
        assertEquals(main.getString(R.string.qrcode_scan_activity_not_surpport_qrcontent), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Text that is not a link at all gets the separate invalid-code toast.
        QRCodeScanActivity.handleScanResult(main, "hello");
        assertEquals(main.getString(R.string.qrcode_scan_activity_not_invalid_qrcode), ShadowToast.getTextOfLatestToast());
    }
}
