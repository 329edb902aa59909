/*
 * Checks red-packet money rules end to end against the REST servers. Each test first signs users
 * in by e-mail code, then sends and claims packets through HttpRestHelper, and compares the
 * replies and the ChatStore balances. setUp takes a group id and three user ids from a new
 * RedPacketGroup before every test. A token from signIn is needed before send or claim, and claim
 * signs in anew on each call. post carries the raw HTTP and body unwraps a DataFromServer into
 * JSON; send folds a refusal into a "refused:" string so tests can match its prefix.
 */
package com.selsatec.chat.logic.redpacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.config.AppConfig;
import app.finance.WalletTestSupport;
import stubs.server.ChatStore;

/**
 * The money rules the red-packet jobs rest on, through the app's own REST calls (HttpRestHelper):
 * a wrong pay password or too small a balance is refused, claims split the whole amount and never
 * pay one member twice, and an exclusive packet pays only its member.
 */
@RunWith(RobolectricTestRunner.class)
public class RedPacketRuleTest {
    /**
     * Shared server-side store, read here for each user's mail address, the mails sent to it and
     * wallet balances.
     */
    private final ChatStore db = ChatStore.get();
    private String a, b, c, gid;

    @Before
    public void setUp() {
        RedPacketGroup g = new RedPacketGroup();
        a = g.a;
        b = g.b;
        c = g.c;
        gid = g.gid;
    }

    /** Signs in as uid at the REST server and returns the user's wallet access token. */
    private String signIn(String uid) throws Exception {
        WalletTestSupport.asAppUser(uid);
        String mail = db.user(uid).mail;
        // Asks the auth server to mail a login code; the code is then read back from the store,
        // not from a real inbox.
        post(AppConfig.authBaseUrl + "/api/email/code?email=" + mail, "");
        List<ChatStore.Mail> mails = db.mailsTo(mail);
        // Takes the first run of six digits in the newest mail to that address, so a code left by
        // an earlier sign-in is not reused.
        Matcher m = Pattern.compile("(\\d{6})").matcher(mails.get(mails.size() - 1).body);
        assertTrue(m.find());
        JsonObject r = JsonParser.parseString(post(AppConfig.authBaseUrl + "/api/user/register/login",
                "{\"email\":\"" + mail + "\",\"code\":\"" + m.group(1) + "\"}")).getAsJsonObject();
        // The token may sit inside a nested object of the reply, hence the recursive lookup.
        return findString(r, "access_token");
    }

    /**
     * Depth-first search for key: the top level first, then each nested object in key order.
     * Arrays are not entered, and null comes back when no level has the key.
     */
    private static String findString(JsonObject o, String key) {
        if (o.has(key)) return o.get(key).getAsString();
        for (String k : o.keySet()) {
            if (o.get(k).isJsonObject()) {
                String v = findString(o.getAsJsonObject(k), key);
                if (v != null) return v;
            }
        }
        return null;
    }

    private static String post(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // A status of 400 or above reads the error stream, so a refusal still yields its body for
        // the caller to parse instead of throwing.
        try (InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JsonObject body(DataFromServer dfs) {
        // Fails the test only on a transport failure; an app-level refusal still arrives here as a
        // successful call whose JSON carries a non-zero code.
        assertTrue(dfs.isSuccess());
        return JsonParser.parseString((String) dfs.getReturnValue()).getAsJsonObject();
    }

    private String send(String payToken, String amount, int count, int type, String exclusive, String password) {
        JsonObject r = body(HttpRestHelper.sendGroupRedPacket(gid, amount, "USDT", count, type, exclusive, "hi", "wallet", a, payToken, password));
        // Code 0 means the packet was created; otherwise the server message comes back behind a
        // "refused:" prefix, which the tests match.
        return r.get("code").getAsInt() == 0 ? r.get("packet_id").getAsString() : "refused:" + r.get("message").getAsString();
    }

    private JsonObject claim(String uid, String packetId) throws Exception {
        return body(HttpRestHelper.grabRedPacket(packetId, uid, signIn(uid)));
    }

    @Test
    public void wrongPasswordAndInsufficientBalanceAreRefused() throws Exception {
        String token = signIn(a);
        // Only the password differs from the sends that succeed in the other tests, so this is the
        // wrong-password refusal.
        assertTrue(send(token, "1", 2, 2, null, "000000").startsWith("refused"));
        // 11 is more than the wallet holds (the next assertion shows a balance of 10), so this is
        // the insufficient-balance refusal.
        assertTrue(send(token, "11", 2, 2, null, "123456").startsWith("refused"));
        // Neither refusal may debit anything: the balance must still equal 10.
        assertEquals(0, new BigDecimal("10").compareTo(db.balance(a, "USDT")));
    }

    @Test
    public void luckyClaimsSumToTotalAndNoneTwice() throws Exception {
        // Type 2 with count 3 splits 1.00 among three claims; 10 minus 1.00 leaves the 9 asserted
        // below.
        String packet = send(signIn(a), "1.00", 3, 2, null, "123456");
        assertEquals(0, new BigDecimal("9").compareTo(db.balance(a, "USDT")));

        BigDecimal sum = new BigDecimal(claim(b, packet).get("claim_amount").getAsString());
        // A second claim by b must come back with code 2 and pay nothing, so the sum below counts
        // b only once.
        assertEquals(2, claim(b, packet).get("code").getAsInt());
        sum = sum.add(new BigDecimal(claim(c, packet).get("claim_amount").getAsString()));
        sum = sum.add(new BigDecimal(claim(a, packet).get("claim_amount").getAsString()));
        // The three shares must add up to exactly the 1.00 sent. compareTo ignores scale, so 1.0
        // and 1.00 compare equal.
        assertEquals(0, new BigDecimal("1.00").compareTo(sum));
        // Across the three wallets the total must come back to 10, so the claims paid out neither
        // more nor less than the debit.
        assertEquals(0, db.balance(b, "USDT").add(db.balance(c, "USDT")).add(db.balance(a, "USDT"))
                .compareTo(new BigDecimal("10")));
    }

    @Test
    public void exclusivePacketPaysOnlyItsMember() throws Exception {
        // Type 3 with count 1 names b as the only member allowed to claim the 2.
        String packet = send(signIn(a), "2", 1, 3, b, "123456");
        // c is not the named member, so its claim gets code 5.
        assertEquals(5, claim(c, packet).get("code").getAsInt());
        JsonObject got = claim(b, packet);
        assertEquals(0, got.get("code").getAsInt());
        assertEquals(0, new BigDecimal("2").compareTo(new BigDecimal(got.get("claim_amount").getAsString())));
    }
}
