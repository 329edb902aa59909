package app.finance;

import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.ChatStore;
import testsupport.Wait;

/** Test support for the wallet and payment tests: the app's signed-in user and the wallet signed in by e-mail code. */
public final class WalletTestSupport {
    private WalletTestSupport() {
    }

    /** Makes uid the app's signed-in user, as the login answer gives it (with a REST token). */
    public static void asAppUser(String uid) {
        ChatStore db = ChatStore.get();
        UserEntity u = new Gson().fromJson("{\"user_uid\":\"" + uid + "\",\"nickname\":\"" + db.user(uid).nickname
                + "\",\"token\":\"" + db.issueToken(uid) + "\"}", UserEntity.class);
        MyApplication.getInstance().getAppHelper().setCurrentUser(u);
    }

    /** Signs the wallet in by e-mail code, as the finance page does. */
    public static void walletSignIn(String mail) {
        ChatStore db = ChatStore.get();
        TokenManager tm = TokenManager.getInstance();
        tm.clear();
        int before = db.mailsTo(mail).size();
        tm.sendCode(mail, e -> { });
        Wait.until(() -> db.mailsTo(mail).size() > before);
        List<ChatStore.Mail> mails = db.mailsTo(mail);
        Matcher m = Pattern.compile("(\\d{6})").matcher(mails.get(mails.size() - 1).body);
        assertTrue(m.find());
        tm.login(mail, m.group(1), m.group(1), e -> { });
        Wait.until(() -> tm.getAccessToken() != null);
    }

    /** uid signed in to the app and to the wallet. */
    public static void signIn(String uid) {
        asAppUser(uid);
        walletSignIn(ChatStore.get().user(uid).mail);
    }
}
