/*
 * Covers e-mail code sign-in against the side server. The first test drives the real
 * EmailLoginActivity: entering an address and clicking send-code mails a six-digit code, the send
 * button then shows a countdown and is disabled until 60 seconds of looper time pass, and signing
 * in with the code stores an access and a refresh token in the shared TokenManager. The second
 * test calls TokenManager directly to show that a wrong code yields no token and a refresh token
 * works only once. Codes are read from the mails ChatStore records, and SideServer maps an access
 * token back to its address. Because TokenManager is a singleton, setUp clears it before each
 * test.
 */
package app.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.EmailLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.ChatStore;
import stubs.server.SideServer;
import testsupport.Wait;

/**
 * E-mail code sign-in and the token refresh: the e-mail code page asks the auth service for a code, the
 * code arrives by mail, signing in with it gives TokenManager an access and a refresh token, and a
 * refresh swaps both for new ones.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailCodeSignInJobTest {

    @Before
    public void setUp() {
        SideServer.start();
        // Without this, tokens from an earlier test would satisfy the waits and the null checks
        // below.
        TokenManager.getInstance().clear();
    }


    private static String codeIn(List<ChatStore.Mail> mails) {
        // Takes the newest mail to the address and the first run of six digits in its body, so a
        // resend's code wins over an older one.
        Matcher m = Pattern.compile("(\\d{6})").matcher(mails.get(mails.size() - 1).body);
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void signInWithMailedCodeThenRefreshToken() throws Exception {
        String mail = "code.user@test.example";
        EmailLoginActivity page = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();
        ((EditText) page.findViewById(R.id.edt_email)).setText(mail);
        page.findViewById(R.id.btn_send_code).performClick();
        Wait.until(() -> !ChatStore.get().mailsTo(mail).isEmpty());
        String code = codeIn(ChatStore.get().mailsTo(mail));
        Button send = page.findViewById(R.id.btn_send_code);
        // After sending, the button label switches to a countdown starting with "Resend in" and
        // the button is disabled.
        Wait.until(() -> send.getText().toString().startsWith("Resend in"));
        assertFalse(send.isEnabled());
        // Advancing the main looper by 60 seconds ends the countdown: the button is enabled again
        // and its label restored.
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        assertTrue(send.isEnabled());
        assertEquals(page.getString(R.string.email_login_send_code), send.getText().toString());

        ((EditText) page.findViewById(R.id.edt_code)).setText(code);
        page.findViewById(R.id.btn_login).performClick();
        // Sign-in completes in the background; the access token appearing is the signal it
        // finished.
        Wait.until(() -> TokenManager.getInstance().getAccessToken() != null);

        TokenManager tm = TokenManager.getInstance();
        String access = tm.getAccessToken(), refresh = tm.getRefreshToken();
        assertEquals(mail, SideServer.mailOfAccessToken(access));

        // Passing the refresh token to getValidToken exchanges it: the returned access token
        // becomes the stored one and the refresh token is replaced.
        String renewed = tm.getValidToken(refresh);
        assertNotNull(renewed);
        assertEquals(renewed, tm.getAccessToken());
        assertNotEquals(refresh, tm.getRefreshToken());
        assertEquals(mail, SideServer.mailOfAccessToken(renewed));
    }

    @Test
    public void wrongCodeOrUsedRefreshTokenGivesNoToken() throws Exception {
        String mail = "wrong.code@test.example";
        TokenManager tm = TokenManager.getInstance();
        String[] error = new String[1];
        tm.sendCode(mail, e -> error[0] = e);
        Wait.until(() -> !ChatStore.get().mailsTo(mail).isEmpty());
        String code = codeIn(ChatStore.get().mailsTo(mail));
        // Any six-digit code other than the mailed one will do; this picks one of two so it never
        // equals the real code.
        String wrong = code.equals("000000") ? "111111" : "000000";

        // A wrong code reports through the error callback and leaves no access token.
        tm.login(mail, wrong, null, e -> error[0] = e);
        Wait.until(() -> error[0] != null);
        assertNull(tm.getAccessToken());

        // Reset so the next wait is not satisfied by the earlier error.
        error[0] = null;
        tm.login(mail, code, null, e -> error[0] = e);
        Wait.until(() -> tm.getAccessToken() != null);
        String refresh = tm.getRefreshToken();
        // This refresh consumes the refresh token read just before it.
        assertNotNull(tm.getValidToken(refresh));
        // the old refresh token was used up by the refresh: another thread's refresh is detected
        // by TokenManager itself, so ask the service directly through a fresh manager state
        tm.setTokens(null, null);
        // Asking again with that spent refresh token gives no access token.
        assertNull(tm.getValidToken(refresh));
    }
}
