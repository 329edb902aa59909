/*
 * Covers the app's web page, CommonWebActivity2, as reached from the register page's terms link
 * and from the Me page's Flutter channel. openAgreement produces a ready agreement page that two
 * of the tests share. The WebView's load and error callbacks are fed directly to its
 * WebViewClient, and the loaded address is read back from the shadow WebView. The Me-page test
 * signs in through MainTabsJobTest, finds the Flutter fragment among child fragments, and checks
 * each entry's intent resolves and loads the expected address.
 */
package com.selsatec.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.main.MainTabsJobTest;
import com.selsatec.chat.logic.more.H5VersionWebActivity;
import com.selsatec.chat.logic.more.MyFlutterFragment;
import com.selsatec.chat.logic.more.ZendeskWebActivity;
import com.selsatec.chat.logic.register.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.config.AppConfig;
import testsupport.Views;

/**
 * The web page: the register page's "terms" link opens the agreement in the app's web
 * page; its more-menu will not hand the address out (the page is opened as restricted); a failed
 * load shows the reload view, which a new load hides again; the Me page's support and H5-version
 * entries open their web pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CommonWebJobTest {

    /**
     * Builds the register page, taps the terms link, checks that the started intent resolves to a
     * declared activity, then builds the web page from that intent.
     */
    private static CommonWebActivity2 openAgreement() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Views.tap(register.findViewById(R.id.register_form_to_clause));
        Intent opened = shadowOf(register).getNextStartedActivity();
        // A non-null resolve means the manifest declares the target, so the same intent would
        // start on a device rather than only under Robolectric.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(opened, 0));
        return Robolectric.buildActivity(CommonWebActivity2.class, opened).setup().get();
    }

    @Test
    public void theAgreementLinkOpensTheAgreementPageWhichKeepsItsAddress() {
        CommonWebActivity2 page = openAgreement();
        WebView web = page.findViewById(R.id.common_web_view2_webview);
        assertEquals(AppConfig.agreementUrl, shadowOf(web).getLastLoadedUrl());
        // The agreement page must show the short clause title in its custom title bar, not the
        // page's default one.
        assertEquals(page.getString(R.string.register_form_view_look_caluse_simple), page.getCustomTitle().getTitleView().getText().toString());

        // The title bar's right button opens the more-menu as a PopupWindow, which is then fetched
        // from the application's shadow.
        page.getCustomTitle().getRightGeneralButton().performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Views.tap(menu.getContentView().findViewById(R.id.common_web_activity_more_dialog_btn_pick_copy));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Choosing copy on this page shows the safe-hint alert instead of copying, and the
        // clipboard stays without a primary clip.
        assertEquals(page.getString(R.string.common_web_activity_more_choice_safe_hint), shadowOf(alert).getMessage().toString());
        assertFalse(((ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
    }

    @Test
    public void aFailedLoadShowsTheReloadViewUntilTheNextLoadStarts() {
        CommonWebActivity2 page = openAgreement();
        WebView web = page.findViewById(R.id.common_web_view2_webview);
        View error = page.findViewById(R.id.common_web_view_activity_errorLL);
        // The error is fed straight to the page's WebViewClient, as the WebView would after a
        // failed load of the agreement address.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", AppConfig.agreementUrl);
        assertEquals(View.VISIBLE, error.getVisibility());
        Views.tap(error);
        // The reload view is checked as hidden only after onPageStarted, so it is the start of the
        // new load, not the tap itself, that hides it.
        shadowOf(web).getWebViewClient().onPageStarted(web, AppConfig.agreementUrl, null);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void theMePagesSupportAndH5EntriesOpenTheirWebPages() {
        com.selvanor.chat.http.logic.dto.UserEntity me = new com.selvanor.chat.http.logic.dto.UserEntity();
        // A fresh uid for each run gives the signed-in user a distinct identity before the main
        // page opens.
        me.setUser_uid("web" + System.nanoTime());
        com.selsatec.chat.MyApplication.getInstance().getAppHelper().setCurrentUser(me);
        MainActivity main = MainTabsJobTest.openMainAfterSignIn();
        Views.tap(main.findViewById(R.id.main_tab_my));
        // Lets the tab switch's fragment transactions run, so the Me page's fragment exists before
        // it is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        MyFlutterFragment mine = null;
        // MyFlutterFragment sits one level down, as a child of a top-level fragment, so both
        // managers are searched.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            for (Fragment inner : f.getChildFragmentManager().getFragments())
                if (inner instanceof MyFlutterFragment) mine = (MyFlutterFragment) inner;
        // Each pair is a Dart method name on the mine channel and the address its web page must
        // load, built from serverBaseUrl.
        String[][] entries = {{"openZendeskSupportWeb", AppConfig.serverBaseUrl + "support/"}, {"openH5VersionWeb", AppConfig.serverBaseUrl + "h5/"}};
        for (String[] e : entries) {
            mine.getFlutterEngine().getDartExecutor().invokeFromDart("com.selsatec.chat/mine", e[0], null);
            shadowOf(Looper.getMainLooper()).idle();
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertNotNull(e[0], RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(opened, 0));
            // The activity class to build is chosen from the intent's component name, since each
            // entry opens a different CommonWebActivity2 subclass.
            Class<? extends CommonWebActivity2> type = opened.getComponent().getClassName().endsWith("ZendeskWebActivity")
                    ? ZendeskWebActivity.class : H5VersionWebActivity.class;
            Activity page = Robolectric.buildActivity(type, opened).setup().get();
            assertEquals(e[1], shadowOf((WebView) page.findViewById(R.id.common_web_view2_webview)).getLastLoadedUrl());
        }
    }
}
