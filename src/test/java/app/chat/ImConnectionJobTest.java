/*
 * Robolectric tests that start the stub REST and IM servers and sign a fresh user in through
 * LoginHelper.loginToChatServer. They check how the app reacts to three login results. A normal
 * login reaches the callback and leaves the session online. A second login of the same user from a
 * raw ImClient shows the duplicate-login dialog and leaves the session logged out. A bad token
 * shows the invalid-token dialog, whose positive button starts LoginFlutterActivity. Every check
 * polls with Wait.until because the results arrive asynchronously.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


import app.config.AppConfig;
import app.finance.LoginHelper;
import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.LoginFlutterActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import net.x52im.mobileimsdk.android.ImClient;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;
import session.SessionManager;
import stubs.server.ChatStore;
import stubs.server.ImServer;
import stubs.server.RestServer;
import testsupport.Wait;

/**
 * The IM connection jobs as the app runs them: LoginHelper logs in to the IM server after the
 * REST sign-in, and ImConnectionListener (registered by MyApplication) handles the results.
 */
@RunWith(RobolectricTestRunner.class)
public class ImConnectionJobTest {
    /**
     * Store behind the stub servers, used here to register users and issue their tokens.
     */
    private final ChatStore db = ChatStore.get();
    private Activity activity;
    /**
     * Second client that logs in as the same account; tearDown closes it if a test created one.
     */
    private ImClient other;

    @Before
    public void setUp() {
        RestServer.start();
        ImServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops the IM service and clears the current user, so the next test starts signed out.
        SessionManager.getInstance().stopImService();
        MyApplication.getInstance().getAppHelper().setCurrentUser(null);
        if (other != null) other.close();
    }

    private String newUser(String nick) {
        // System.nanoTime gives each registration a distinct email, even when several tests use
        // the same nickname.
        return db.register(nick + System.nanoTime() + "@test.example", "secret", nick, "1");
    }


    private static String messageOf(AlertDialog d) {
        // Reads the dialog's standard message view so it can be compared with string resources.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void imLoginAfterTheSignInReachesTheLoginListener() {
        String a = newUser("alice");
        boolean[] loggedIn = {false};
        LoginHelper.loginToChatServer(activity, a, db.issueToken(a), (o, arg) -> loggedIn[0] = true);
        Wait.until(() -> loggedIn[0]);
        // The callback only signals that login finished; the online state is checked on
        // SessionManager.
        assertTrue(SessionManager.getInstance().isOnline());
    }

    @Test
    public void aSecondLoginOfTheSameUserShowsTheKickOutDialog() {
        String a = newUser("alice");
        // signed in at the REST server first, as the app does, so loading the roster finds the user
        String token = db.issueToken(a);
        // UserEntity built from JSON with the uid, nickname and token that a REST sign-in would
        // leave behind.
        MyApplication.getInstance().getAppHelper().setCurrentUser(new Gson().fromJson(
                "{\"user_uid\":\"" + a + "\",\"nickname\":\"alice\",\"token\":\"" + token + "\"}", UserEntity.class));
        boolean[] loggedIn = {false};
        LoginHelper.loginToChatServer(activity, a, token, (o, arg) -> loggedIn[0] = true);
        Wait.until(() -> loggedIn[0]);

        // A raw client logs in as the same uid with a new token; the app is then expected to show
        // the duplicate-login dialog.
        other = new ImClient(AppConfig.imServerHost, AppConfig.imServerPort);
        other.connect();
        other.login(new PLoginInfo(a, db.issueToken(a)));
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(activity.getString(R.string.kickout_prompt_comtent_duplicate_login),
                messageOf(ShadowAlertDialog.getLatestAlertDialog()));
        // After the kickout the app's session must no longer count as logged in.
        assertFalse(SessionManager.getInstance().isLoggedIn());
    }

    @Test
    public void aRejectedTokenLeadsBackToTheSignInPage() {
        String a = newUser("alice");
        // With a null listener, the result can be seen only through the dialog.
        LoginHelper.loginToChatServer(activity, a, "not-a-token", null);
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.token_invalid_content_for_socket), messageOf(d));
        assertFalse(SessionManager.getInstance().isConnectedToServer());

        // Confirming the dialog must start the sign-in page. The check uses
        // peekNextStartedActivity, which reads the started intent without removing it.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> {
            Intent next = shadowOf(activity.getApplication()).peekNextStartedActivity();
            return next != null && LoginFlutterActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }
}
