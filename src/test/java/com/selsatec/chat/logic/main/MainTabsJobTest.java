/*
 * Robolectric test of the main screen's bottom tabs. openMainAfterSignIn walks start-up, fakes the
 * system side of binding GeniusService, then lets LoginHelper open MainActivity from a login page.
 * The private helpers find the page the pager shows (shownTab) and the Flutter fragment nested in
 * it (flutterPage), and tap clicks a tab and drains the main looper. The test sets the current
 * user first, then taps each tab and checks each Flutter page's Dart entry point. Last, it calls
 * the Me page's switchToTab method over its channel.
 */
package com.selsatec.chat.logic.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.alarm.AlarmsFragment;
import com.selsatec.chat.logic.cloud.CloudFlutterFragment;
import com.selsatec.chat.logic.discover.MallFlutterFragment;
import com.selsatec.chat.logic.home.FinanceFlutterFragment;
import com.selsatec.chat.logic.more.MyFlutterFragment;
import com.selsatec.chat.service.GeniusService;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import app.finance.LoginHelper;
import io.flutter.embedding.android.FlutterFragment;

/**
 * Main tabs: after sign-in LoginHelper.restartAfterLogin opens MainActivity; each bottom
 * tab shows its page and starts that page's Flutter engine at its Dart entry point, and the Me
 * page's Dart side switches tabs over the mine channel.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsJobTest {

    /**
     * Starts the app from its launcher intent, then opens the main screen as sign-in does, for the
     * user already set as current.
     */
    public static MainActivity openMainAfterSignIn() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The splash screen is run through setup() first, so the main screen is reached after the
        // same start-up work as in the app.
        Robolectric.buildActivity(LaunchScreenActivity.class, launcher).setup();
        // the system's part of binding: the main screen's local GeniusService answers with its binder
        Intent service = new Intent(app, GeniusService.class);
        // Robolectric does not create services for bindService by itself; this mapping makes a
        // binding to GeniusService connect with the binder of a set-up service instance.
        shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(service,
                service.getComponent(), Robolectric.setupService(GeniusService.class).onBind(service));
        Activity login = Robolectric.buildActivity(LoginFlutterActivity.class).setup().get();
        // Setting up the login page may already record started activities; clearing them makes the
        // next read return the one restartAfterLogin starts.
        shadowOf(login).clearNextStartedActivities();
        LoginHelper.restartAfterLogin(login);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Idling delivers posted work such as the service connection before the screen is checked
        // and returned.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        return main;
    }

    /**
     * Each tab fragment hosts its Flutter page as a child fragment; returns the first child of the
     * requested type, or fails with that type's name.
     */
    private static <T extends FlutterFragment> T flutterPage(Fragment tab, Class<T> type) {
        for (Fragment f : tab.getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /**
     * Relies on the pager's fragment tags ending in ":" plus the position; with current item 2, a
     * tag ending ":2" matches, while one ending ":12" does not, because of the colon.
     */
    private static Fragment shownTab(MainActivity main) {
        int item = main.getContentViewPager().getCurrentItem();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f.getTag() != null && f.getTag().endsWith(":" + item)) return f;
        throw new AssertionError("no page at " + item);
    }

    private static void tap(MainActivity main, int tabId) {
        // Idling after the click lets the pager switch and its fragment transactions finish before
        // the caller asserts.
        main.findViewById(tabId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachTabShowsItsPageAndMineSwitchesTabs() {
        UserEntity u = new UserEntity();
        // A nanoTime suffix gives each run its own uid, so users created by other tests do not
        // match.
        u.setUser_uid("tabs" + System.nanoTime());
        u.setNickname("me");
        // The current user must be set before the sign-in flow, since the helper opens the main
        // screen for whoever is current.
        MyApplication.getInstance().getAppHelper().setCurrentUser(u);
        MainActivity main = openMainAfterSignIn();

        // Home tab first: the finance Flutter page
        assertEquals(MainActivity.TAB_HOME, main.getContentViewPager().getCurrentItem());
        // Home is the first tab shown; its finance page's engine must run the financeMain entry
        // point.
        assertEquals("financeMain", flutterPage(shownTab(main), FinanceFlutterFragment.class)
                .getFlutterEngine().getDartExecutor().getEntrypoint().dartEntrypointFunctionName);

        tap(main, R.id.main_tab_alarms);
        // The messages tab is a native fragment, so it is checked by type and by the tab view's
        // selected state instead of an entry point.
        assertTrue(shownTab(main) instanceof AlarmsFragment);
        assertTrue(main.findViewById(R.id.main_tab_alarms).isSelected());

        tap(main, R.id.main_tab_discover);
        assertEquals(MainActivity.TAB_DISCOVER, main.getContentViewPager().getCurrentItem());
        // The discover page runs Dart's default "main" entry point, unlike the other pages.
        assertEquals("main", flutterPage(shownTab(main), MallFlutterFragment.class)
                .getFlutterEngine().getDartExecutor().getEntrypoint().dartEntrypointFunctionName);

        tap(main, R.id.main_tab_cloud);
        assertEquals("uboMain", flutterPage(shownTab(main), CloudFlutterFragment.class)
                .getFlutterEngine().getDartExecutor().getEntrypoint().dartEntrypointFunctionName);

        tap(main, R.id.main_tab_my);
        MyFlutterFragment mine = flutterPage(shownTab(main), MyFlutterFragment.class);
        assertEquals("mineMain", mine.getFlutterEngine().getDartExecutor().getEntrypoint().dartEntrypointFunctionName);

        // the Me page's Dart side asks for the messages tab
        Map<String, Object> args = new HashMap<>();
        // The index is the tab position constant; after the looper idles, both the pager position
        // and the tab's selected state must follow it.
        args.put("index", MainActivity.TAB_ALARMS);
        mine.getFlutterEngine().getDartExecutor().invokeFromDart("com.selsatec.chat/mine", "switchToTab", args);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.TAB_ALARMS, main.getContentViewPager().getCurrentItem());
        assertTrue(main.findViewById(R.id.main_tab_alarms).isSelected());
    }
}
