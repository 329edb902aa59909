/*
 * Drives the account screens and HttpRestHelper calls against the in-process REST and IM servers,
 * then checks both the screens and the server store. Each test registers a fresh account, mostly
 * through the app's own request, and taps through LoginActivity, RegisterActivity or
 * ForgetPassWordActivity. It polls with await until the main looper has delivered the asynchronous
 * reply. setUp restarts the servers and clears the current user, so a non-null current user can
 * only come from the test's own sign-in. Some tests steer the server through system properties,
 * which tearDown clears. Results are read from started intents, the latest dialog and the current
 * UserEntity.
 */
package com.selsatec.chat.logic.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.LoginActivity;
import com.selsatec.chat.logic.main.MainTabsJobTest;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.http.logic.dto.UserRegisterDTO;
import com.selvanor.framework.dto.DataFromServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.chat.util.ActivityIntents;
import app.finance.LoginHelper;
import session.SessionManager;
import stubs.server.ChatStore;
import stubs.server.ImServer;
import testsupport.Views;
import stubs.server.RestServer;

/**
 * The account jobs against the REST replacement: register, sign in with uid or e-mail and password,
 * forgot password, logout, token-invalid handling, optional and forced update; and the rules they
 * rest on (wrong password, duplicate account, expired token).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AccountJobTest {
    /**
     * Bumped on each newMail; together with System.nanoTime it keeps addresses unique, and
     * register reuses its value for the nickname.
     */
    private static int seq = 0;

    @Before
    public void setUp() {
        // Both servers are needed, because sign-in goes on to an IM login and the logout test
        // waits for the IM connection.
        RestServer.start();
        ImServer.start();
        // With no current user, the awaits on current() != null can only pass once this test's
        // sign-in completes.
        MyApplication.getInstance().getAppHelper().setCurrentUser(null);
    }

    @After
    public void tearDown() {
        // These properties change how the server times tokens and answers update checks; left set,
        // they would give a later test expired tokens or update dialogs.
        System.clearProperty("chat.rest.tokenTtlSeconds");
        System.clearProperty("chat.update.latestVersionCode");
        System.clearProperty("chat.update.mustVersionCode");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Ten-second budget. Each round idles the main looper so posted callbacks run, then sleeps
        // 20 ms to let the server threads answer.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static String newMail() {
        // For example, the first call in a run gives user1.<nanos>@test.example.
        return "user" + (++seq) + "." + System.nanoTime() + "@test.example";
    }

    /** Registers through the app's own request, as RegisterActivity does; returns the new uid. */
    private static String register(String mail, String psw) {
        UserRegisterDTO dto = new UserRegisterDTO();
        // Reads seq without bumping it, so the nickname carries the number of the latest newMail.
        dto.setNickname("N" + seq);
        dto.setUser_mail(mail);
        dto.setUser_psw(psw);
        dto.setUser_sex("1");
        DataFromServer dfs = HttpRestHelper.register(dto);
        // The uid is parsed from the raw reply string; the call's success flag is not checked
        // here.
        return HttpRestHelper.parseNewUid((String) dfs.getReturnValue());
    }

    private static void type(Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private static String latestDialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null while no alert dialog has been shown, so the awaits that compare it keep polling.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static UserEntity current() {
        return MyApplication.getInstance().getAppHelper().getCurrentUser();
    }

    /**
     * Fills in and submits the form but does not wait; callers await current() or a dialog.
     */
    private LoginActivity signIn(String loginName, String psw) {
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(page, R.id.login_form_uidEdit, loginName);
        type(page, R.id.login_form_passwordEdit, psw);
        Views.tap(page.findViewById(R.id.login_form_submigBtn));
        return page;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void registerShowsNewUidAndHandsItToTheLoginPage() throws Exception {
        String mail = newMail();
        RegisterActivity page = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(page, R.id.resigter_form_nicknameEdit, "Alice");
        // a trailing space, as a keyboard's suggestion leaves it, is not part of the address
        type(page, R.id.register_form_emailEdit, mail + " ");
        type(page, R.id.register_form_passwordEdit, "secret1");
        type(page, R.id.register_form_conformPswEdit, "secret1");
        ((CheckBox) page.findViewById(R.id.register_form_agreeLisenseCb)).setChecked(true);
        Views.tap(page.findViewById(R.id.register_form_submitBtn));

        Intent[] next = new Intent[1];
        // The one-element array lets the lambda store the intent it found, for use after await
        // returns.
        await(() -> (next[0] = shadowOf(page).getNextStartedActivity()) != null);
        assertEquals(RegisterSuccessActivity.class.getName(), next[0].getComponent().getClassName());
        UserRegisterDTO dto = ActivityIntents.getUserRegisterDto(next[0]);
        assertNotNull(ChatStore.get().user(dto.getUser_uid()));
        // The stored mail equals the address without the trailing space typed above.
        assertEquals(mail, ChatStore.get().user(dto.getUser_uid()).mail);

        ActivityController<RegisterSuccessActivity> success = Robolectric.buildActivity(RegisterSuccessActivity.class, next[0]).setup();
        assertEquals(dto.getUser_uid(), ((TextView) success.get().findViewById(R.id.register_sucess_uid_text)).getText().toString());
        Views.tap(success.get().findViewById(R.id.register_success_go_btn));
        // The result handed back to the login page carries the uid at index 0 and the password at
        // index 1.
        ArrayList args = ActivityIntents.parseLoginArgs(shadowOf(success.get()).getResultIntent());
        assertEquals(dto.getUser_uid(), args.get(0));
        assertEquals("secret1", args.get(1));
    }

    @Test
    public void signInWithUidOrMailAndPassword() throws Exception {
        String mail = newMail();
        String uid = register(mail, "pw-123456");

        LoginActivity first = signIn(uid, "pw-123456");
        await(() -> current() != null);
        assertEquals(uid, current().getUser_uid());
        assertNotNull(current().getToken());
        // The token the app holds must map back to this uid in the server store.
        assertEquals(uid, ChatStore.get().uidOfToken(current().getToken()));
        // let restartAfterLogin (it runs once IM is signed in and opens the main screen) and its
        // delayed start-up (it reads the current user) run first
        await(() -> shadowOf(first).peekNextStartedActivity() != null);
        // Idles 1500 ms of main-looper time so the delayed start-up work runs before the current
        // user is cleared below.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);

        MyApplication.getInstance().getAppHelper().setCurrentUser(null);
        // Upper-casing the address checks that the e-mail sign-in ignores case.
        signIn(mail.toUpperCase(), "pw-123456");
        await(() -> current() != null);
        assertEquals(uid, current().getUser_uid());
    }

    @Test
    public void forgotPasswordMailsANewPasswordThatSignsIn() throws Exception {
        String mail = newMail();
        String uid = register(mail, "old-password");
        ForgetPassWordActivity page = Robolectric.buildActivity(ForgetPassWordActivity.class).setup().get();
        type(page, R.id.forget_password_edit_text, mail);
        Views.tap(page.findViewById(R.id.forget_password_next_btn));
        await(() -> page.getString(R.string.forget_password_send_request_message).equals(latestDialogMessage()));

        List<ChatStore.Mail> mails = ChatStore.get().mailsTo(mail);
        // The new password is the run of non-space characters after "is " at the very end of the
        // newest mail.
        Matcher m = Pattern.compile("is (\\S+)$").matcher(mails.get(mails.size() - 1).body);
        assertTrue(m.find());
        signIn(uid, m.group(1));
        await(() -> current() != null);
        assertEquals(uid, current().getUser_uid());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        String uid = register(newMail(), "pw-logout");
        LoginActivity page = signIn(uid, "pw-logout");
        // Also waits for the IM connection, so logout has a session to end.
        await(() -> current() != null && SessionManager.getInstance().isConnectedToServer());
        String token = current().getToken();

        boolean[] done = new boolean[1];
        LoginHelper.logout(page, false, (o, a) -> done[0] = true);
        // Logout must both call back and revoke the token in the store.
        await(() -> done[0] && ChatStore.get().uidOfToken(token) == null);
        assertNull(current());
    }

    @Test
    public void invalidTokenShowsTheSignInAgainDialog() throws Exception {
        String uid = register(newMail(), "pw-expire");
        LoginActivity page = signIn(uid, "pw-expire");
        await(page::isFinishing);
        // the user is on the main screen, the app having started from its launcher
        MainTabsJobTest.openMainAfterSignIn();

        // With a time-to-live of 0 and a 5 ms pause, the token issued at sign-in is past its
        // lifetime when the next call is made.
        System.setProperty("chat.rest.tokenTtlSeconds", "0");
        Thread.sleep(5);
        DataFromServer dfs = HttpRestHelper.queryUserByUid(uid);
        assertFalse(dfs.isSuccess());
        // Code 1 is the failure that the app answers with the sign-in-again dialog awaited next.
        assertEquals(1, dfs.getCode());
        await(() -> page.getString(R.string.token_invalid_content_for_http).equals(latestDialogMessage()));
    }

    @Test
    public void optionalUpdateIsOfferedAndMayBeSkipped() throws Exception {
        String uid = register(newMail(), "pw-update");
        // A latest version one above the app's offers an optional update. As the next assertion
        // shows, the offer appears before any user is set.
        System.setProperty("chat.update.latestVersionCode", String.valueOf(LoginHelper.getVersionCode() + 1));
        signIn(uid, "pw-update");
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_ignore) != null);
        assertNull(current());
        // Skipping the update lets the sign-in go on and set the current user.
        Views.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ignore));
        await(() -> current() != null);
        assertEquals(uid, current().getUser_uid());
    }

    @Test
    public void versionBelowTheMinimumIsRefused() throws Exception {
        String uid = register(newMail(), "pw-forced");
        System.setProperty("chat.update.latestVersionCode", String.valueOf(LoginHelper.getVersionCode() + 2));
        // The minimum lies one above the app's version, so skipping the offered update still leads
        // to the forced alert, and no user is set.
        System.setProperty("chat.update.mustVersionCode", String.valueOf(LoginHelper.getVersionCode() + 1));
        signIn(uid, "pw-forced");
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_ignore) != null);
        Views.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ignore));
        await(() -> "您必须更新此版本".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertNull(current());
    }

    @Test
    public void minimumVersionIsEnforcedWhenNoUpdateIsOffered() throws Exception {
        String uid = register(newMail(), "pw-minimum");
        // With only a minimum set, no optional offer comes first; the forced alert is the first
        // thing awaited.
        System.setProperty("chat.update.mustVersionCode", String.valueOf(LoginHelper.getVersionCode() + 1));
        signIn(uid, "pw-minimum");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "您必须更新此版本".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertNull(current());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void wrongPasswordIsRefusedWithTheDialog() throws Exception {
        String uid = register(newMail(), "right-pw");
        LoginActivity page = signIn(uid, "wrong-pw");
        // The wrong-password message must appear, and no user may be set.
        await(() -> page.getString(R.string.login_form_error_psw_message).equals(latestDialogMessage()));
        assertNull(current());
    }

    @Test
    public void duplicateAccountIsRefused() throws Exception {
        String mail = newMail();
        // The first registration goes straight through the request, so the screen below submits an
        // address already in the store.
        register(mail, "first");
        RegisterActivity page = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(page, R.id.resigter_form_nicknameEdit, "Bob");
        type(page, R.id.register_form_emailEdit, mail);
        type(page, R.id.register_form_passwordEdit, "second");
        type(page, R.id.register_form_conformPswEdit, "second");
        ((CheckBox) page.findViewById(R.id.register_form_agreeLisenseCb)).setChecked(true);
        Views.tap(page.findViewById(R.id.register_form_submitBtn));
        await(() -> page.getString(R.string.register_form_error_mail_exist).equals(latestDialogMessage()));
        // No activity may be started, so the page never moves on to the success screen.
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
