/*
 * Gets real tokens by having the side server mail a six-digit code and then logging in with it. It
 * saves those tokens as an e-mail sign-in and clears them from memory, leaving only the saved
 * login to work from. It builds the launch page and plays Dart's checkAutoLogin call, then waits
 * for the app's current user. It checks that the refresh token changed and that the new access
 * token is one the side server issued.
 */
package com.selsatec.chat.logic.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.chat.util.PreferencesToolkits;
import app.finance.TokenManager;
import io.flutter.embedding.engine.dart.DartExecutor;
import stubs.server.ChatStore;
import stubs.server.RestServer;
import stubs.server.SideServer;
import testsupport.Wait;

/**
 * Auto-login from a saved e-mail sign-in: the launch page's checkAutoLogin finds the
 * saved JWT about to expire, refreshes it at the auth service, signs in to the REST server with the
 * new token, and saves the new tokens for the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginJobTest {

    @Before
    public void setUp() {
        RestServer.start();
        SideServer.start();
        // shorter than the launch page's 60 s margin: every token it sees counts as expiring
        System.setProperty("chat.auth.accessTtlSeconds", "30");
    }

    @After
    public void tearDown() {
        // Cleared so later tests get the default token lifetime.
        System.clearProperty("chat.auth.accessTtlSeconds");
    }


    @Test
    public void savedEmailSignInIsRefreshedAndSignsIn() throws Exception {
        String mail = "auto.login@test.example";
        TokenManager tm = TokenManager.getInstance();
        // Clearing first makes getAccessToken null until login finishes, which the wait below
        // relies on.
        tm.clear();
        tm.sendCode(mail, e -> { });
        // sendCode is asynchronous; the code mail shows up in the shared store.
        Wait.until(() -> !ChatStore.get().mailsTo(mail).isEmpty());
        List<ChatStore.Mail> mails = ChatStore.get().mailsTo(mail);
        // Takes the last mail because the address is fixed, so earlier runs may have left mails to
        // it. The first six-digit run in that mail is the code.
        Matcher m = Pattern.compile("(\\d{6})").matcher(mails.get(mails.size() - 1).body);
        assertTrue(m.find());
        tm.login(mail, m.group(1), null, e -> { });
        Wait.until(() -> tm.getAccessToken() != null);

        LoginInfoToSave saved = new LoginInfoToSave(mail, tm.getAccessToken());
        saved.setLoginType(LoginInfoToSave.LOGIN_TYPE_EMAIL);
        saved.setToken(tm.getAccessToken());
        saved.setRefreshToken(tm.getRefreshToken());
        String oldRefresh = tm.getRefreshToken();
        PreferencesToolkits.saveLoginInfo(MyApplication.getInstance(), saved);
        // With memory cleared, only the saved preferences can sign the launch page in.
        tm.clear();

        LaunchFlutterActivity page = Robolectric.buildActivity(LaunchFlutterActivity.class).setup().get();
        DartExecutor dart = page.getFlutterEngine().getDartExecutor();
        DartExecutor.DartReply reply = dart.invokeFromDart("com.selsatec.chat/launch", "checkAutoLogin", null);
        // checkAutoLogin answers "checking" at once; the refresh and sign-in finish later, hence
        // the wait on the current user.
        assertEquals("checking", reply.result());

        Wait.until(() -> MyApplication.getInstance().getAppHelper().getCurrentUser() != null);
        assertEquals(mail, MyApplication.getInstance().getAppHelper().getCurrentUser().getUser_mail());
        LoginInfoToSave after = PreferencesToolkits.getLoginInfo(MyApplication.getInstance());
        // A changed refresh token shows the refresh step ran rather than a plain reuse of the
        // saved token.
        assertNotEquals(oldRefresh, after.getRefreshToken());
        // A non-null mail means the side server knows the new access token.
        assertNotNull(SideServer.mailOfAccessToken(after.getToken()));
    }
}
