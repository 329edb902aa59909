/*
 * Robolectric tests of app start-up that drive the real activities and play the Dart side by
 * calling launch-channel methods through each page's DartExecutor. startApp is shared by every
 * test. It follows the launcher intent to the splash screen, checks that the splash screen hands
 * off and finishes, and builds the launch Flutter page from the intent it started. The
 * first-launch flag persists across starts within one test, so two tests start the app again after
 * something was expected to clear it.
 */
package com.selsatec.chat.logic.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.more.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Program start: launcher intent -> LaunchScreenActivity -> LaunchFlutterActivity, whose Dart side
 * (played here) asks isFirstLaunch and checkAutoLogin, and with no saved login goes to the login
 * page.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobTest {

    /**
     * Channel name the launch page's Dart side talks on; each invokeFromDart to the launch page in
     * this class passes it, so renaming the app's channel fails all three tests.
     */
    private static final String LAUNCH = "com.selsatec.chat/launch";

    /** Starts the app from its launcher intent; returns the launch Flutter page it opens. */
    private FlutterActivity startApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is resolved by reflection from the launcher intent's component, so
        // the test follows whatever the manifest marks as launcher; the next line then pins that
        // it is the splash screen.
        Activity screen = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        assertEquals("LaunchScreenActivity", screen.getClass().getSimpleName());
        // The splash screen must already be finishing once setup() has run create, start and
        // resume, having started the launch page during that time.
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LaunchFlutterActivity.class.getName(), next.getComponent().getClassName());
        // setup() takes the page through resume, so its Flutter engine exists when callers read
        // getFlutterEngine().
        return (FlutterActivity) Robolectric.buildActivity(LaunchFlutterActivity.class, next).setup().get();
    }

    @Test
    public void startWithoutSavedLoginReachesLoginPage() throws Exception {
        FlutterActivity launch = startApp();
        DartExecutor dart = launch.getFlutterEngine().getDartExecutor();
        assertEquals("launchMain", dart.getEntrypoint().dartEntrypointFunctionName);

        // With nothing saved, checkAutoLogin answers "no_token"; result() is read straight away,
        // so the handler must reply before invokeFromDart returns.
        assertEquals("no_token", dart.invokeFromDart(LAUNCH, "checkAutoLogin", null).result());
        dart.invokeFromDart(LAUNCH, "navigateToLogin", null);
        // Idling the main looper runs any work the navigateToLogin handler posted, before the
        // finish and the started login page are checked.
        ShadowLooper.idleMainLooper();

        assertTrue(launch.isFinishing());
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(LoginFlutterActivity.class.getName(), next.getComponent().getClassName());
        FlutterActivity login = (FlutterActivity) Robolectric.buildActivity(LoginFlutterActivity.class, next).setup().get();
        DartExecutor loginDart = login.getFlutterEngine().getDartExecutor();
        assertEquals("loginMain", loginDart.getEntrypoint().dartEntrypointFunctionName);
        // The login page must have registered a handler on its own login channel by the end of
        // setup().
        assertTrue(loginDart.hasMethodCallHandler("com.selsatec.chat/login"));
    }

    @Test
    public void firstLaunchFlagIsStoredAndReadOnNextStart() throws Exception {
        FlutterActivity first = startApp();
        // Robolectric gives each test fresh app storage, so the first start in this test reports a
        // first launch.
        assertEquals(Boolean.TRUE, first.getFlutterEngine().getDartExecutor().invokeFromDart(LAUNCH, "isFirstLaunch", null).result());
        first.getFlutterEngine().getDartExecutor().invokeFromDart(LAUNCH, "navigateToLogin", null);

        FlutterActivity second = startApp();
        // The extra defaults to true here, so reading false shows the splash screen actually put
        // the flag as false rather than leaving it out.
        assertFalse(second.getIntent().getBooleanExtra("isFirstLaunch", true));
        assertEquals(Boolean.FALSE, second.getFlutterEngine().getDartExecutor().invokeFromDart(LAUNCH, "isFirstLaunch", null).result());
    }

    /** Nothing in the app opens the guide pages (HelpActivity): the test opens them with an intent. */
    @Test
    public void guideLastPageButtonMarksTheFirstLaunchDoneAndOpensLogin() throws Exception {
        // The test opens the guide directly with finish_action set to 1, the value paired here
        // with the finish-and-open-login behaviour checked below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("finish_action", 1);
        HelpActivity guide = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        ViewPager pager = guide.findViewById(R.id.viewpager);
        // The start button lives inside a pager page, so it is looked up through the pager view.
        pager.findViewById(R.id.iv_start_weibo).performClick();

        assertTrue(guide.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        // A fresh launch afterwards reads isFirstLaunch as false, which shows the guide's button
        // stored the same flag the launch page reads.
        assertEquals(Boolean.FALSE, startApp().getFlutterEngine().getDartExecutor().invokeFromDart(LAUNCH, "isFirstLaunch", null).result());
    }
}
