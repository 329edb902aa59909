/*
 * Replacement (not the real services): small working stand-ins for the side services the app
 * calls at fixed hosts, on one HTTP server on this machine (port chat.side.port, 18081), told apart
 * by path prefix as AppConfig builds them:
 *   /auth        finance auth: e-mail code (sent to ChatStore's outbox), e-mail login, token refresh;
 *                access tokens are HS256 JWTs (exp claim) signed with a per-run secret
 *   /wallet      wallet: balances (GET /api/user/usertoken) and transfers with pay password
 *   /paywallet   pay-wallet: balances
 *   /livekit     call token for a LiveKit room (the SFU itself is not provided: chat.livekit.url)
 *   /meeting     meeting API: meetings CRUD, join, Jitsi token
 * Data lives in ChatStore (memory). Wallet and pay-wallet requests need "Authorization: Bearer
 * <access token>"; the wallet of an access token is the chat account with the same e-mail.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class SideServer {
    private static HttpServer server;
    private static final Gson GSON = new Gson();
    private static final ChatStore db = ChatStore.get();
    private static final byte[] SECRET = new byte[32];

    static {
        new SecureRandom().nextBytes(SECRET);
    }

    /** e-mail -> {code, expiry millis} */
    private static final Map<String, String[]> codes = new HashMap<>();
    /** refresh token -> e-mail */
    private static final Map<String, String> refreshTokens = new HashMap<>();
    /** finance accounts: e-mail -> password hash ("" when none set) */
    private static final Map<String, String> accounts = new HashMap<>();
    /** wallet transfers by client_request_id -> trade_no */
    private static final Map<String, String> transfers = new HashMap<>();
    private static final Map<String, JsonObject> meetings = new LinkedHashMap<>();

    /** Starts the server on chat.side.port (localhost); a second call does nothing. */
    public static synchronized void start() {
        if (server != null) return;
        int port = Integer.getInteger("chat.side.port", 18081);
        // a test sandbox with another class loader may have started it in this JVM already
        String mark = "stubs.server.side.started";
        if (String.valueOf(port).equals(System.getProperty(mark))) return;
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind port " + port, e);
        }
        System.setProperty(mark, String.valueOf(port));
        server.createContext("/auth/", SideServer::auth);
        server.createContext("/wallet/", ex -> wallet(ex, true));
        server.createContext("/paywallet/", ex -> wallet(ex, false));
        server.createContext("/livekit/", SideServer::livekit);
        server.createContext("/meeting/", SideServer::meeting);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "side-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    // ------------------------------------------------------------------ tokens
    static long accessTtlSeconds() {
        return Long.getLong("chat.auth.accessTtlSeconds", 3600L);
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static byte[] sign(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String jwt(JsonObject claims) {
        String head = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8));
        return head + "." + body + "." + b64(sign(head + "." + body));
    }

    /** The claims of a token signed here and not expired, else null. */
    static JsonObject verify(String token) {
        if (token == null) return null;
        String[] parts = token.split("\\.");
        if (parts.length != 3) return null;
        if (!MessageDigest.isEqual(b64(sign(parts[0] + "." + parts[1])).getBytes(StandardCharsets.UTF_8),
                parts[2].getBytes(StandardCharsets.UTF_8))) return null;
        JsonObject c = RestServer.obj(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        if (!c.has("exp") || c.get("exp").getAsLong() * 1000L <= System.currentTimeMillis()) return null;
        return c;
    }

    /** The e-mail of a valid finance access token, else null (used by RestServer). */
    public static String mailOfAccessToken(String token) {
        JsonObject c = verify(token);
        return c == null || !"access".equals(RestServer.str(c, "typ")) ? null : RestServer.str(c, "email");
    }

    private static synchronized JsonObject issue(String email) {
        long now = System.currentTimeMillis() / 1000L;
        JsonObject c = new JsonObject();
        c.addProperty("email", email);
        c.addProperty("typ", "access");
        c.addProperty("iat", now);
        c.addProperty("exp", now + accessTtlSeconds());
        byte[] r = new byte[24];
        new SecureRandom().nextBytes(r);
        String refresh = b64(r);
        refreshTokens.put(refresh, email);
        JsonObject d = new JsonObject();
        d.addProperty("access_token", jwt(c));
        d.addProperty("refresh_token", refresh);
        d.addProperty("expires_in", accessTtlSeconds());
        return d;
    }

    // ------------------------------------------------------------------ auth
    private static void auth(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/auth".length());
        JsonObject out;
        synchronized (SideServer.class) {
            if (path.equals("/api/email/code")) {
                String email = query(ex).get("email");
                if (!ChatStore.isEmail(email)) {
                    out = fail(400, "invalid e-mail");
                } else {
                    String code = db.randomDigits(6);
                    long ttl = Long.getLong("chat.auth.codeTtlSeconds", 600L) * 1000L;
                    codes.put(email.toLowerCase(), new String[]{code, String.valueOf(System.currentTimeMillis() + ttl)});
                    db.sendMail(email, "Your sign-in code", "Your code is " + code);
                    out = ok(null);
                }
            } else if (path.equals("/api/user/register/login")) {
                JsonObject r = body(ex);
                // the client's LoginRequest names its fields a..e on the wire
                String code = first(r, "code", "a"), email = first(r, "email", "b"), psw = first(r, "password", "c");
                String key = email == null ? null : email.toLowerCase();
                String[] sent = key == null ? null : codes.get(key);
                // the one-time code may come in the code field or (as EmailLoginActivity sends it) the password field
                boolean codeOk = sent != null && Long.parseLong(sent[1]) > System.currentTimeMillis()
                        && (sent[0].equals(code) || sent[0].equals(psw));
                String pswHash = accounts.get(key);
                boolean pswOk = pswHash != null && !pswHash.isEmpty() && psw != null && ChatStore.hash(psw).equals(pswHash);
                if (!codeOk && !pswOk) {
                    out = fail(401, "wrong code or password");
                } else {
                    if (codeOk) codes.remove(key);
                    if (!accounts.containsKey(key) || (codeOk && psw != null && !psw.isEmpty() && !psw.equals(sent[0]))) {
                        accounts.put(key, psw == null || psw.isEmpty() || psw.equals(sent == null ? null : sent[0]) ? "" : ChatStore.hash(psw));
                    }
                    out = ok(issue(key));
                }
            } else if (path.equals("/api/token/refresh")) {
                String refresh = RestServer.str(body(ex), "refresh_token");
                String email = refresh == null ? null : refreshTokens.remove(refresh);
                out = email == null ? fail(401, "refresh token invalid") : ok(issue(email));
            } else {
                out = fail(404, "not found");
            }
        }
        send(ex, out);
    }

    // ------------------------------------------------------------------ wallets
    private static ChatStore.User bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        String mail = h != null && h.startsWith("Bearer ") ? mailOfAccessToken(h.substring(7).trim()) : null;
        return mail == null ? null : db.findByMail(mail);
    }

    private static void wallet(HttpExchange ex, boolean withTransfer) throws IOException {
        String path = ex.getRequestURI().getPath().substring(withTransfer ? "/wallet".length() : "/paywallet".length());
        ChatStore.User u = bearer(ex);
        JsonObject out;
        if (u == null) {
            out = fail(401, "token invalid");
        } else if (path.equals("/api/user/usertoken")) {
            out = ok(RestServer.balances(u.uid));
            out.addProperty("code", 200); // the wallets answer their balances with code 200 (RedPacketSendBottomSheet checks it)
        } else if (withTransfer && path.equals("/api/coin/transfer")) {
            JsonObject r = body(ex);
            synchronized (db) {
                String reqId = RestServer.str(r, "client_request_id");
                ChatStore.User to = db.findByMail(RestServer.str(r, "to_email"));
                BigDecimal amount = null;
                try {
                    amount = new BigDecimal(RestServer.str(r, "amount"));
                } catch (Exception ignore) {
                }
                if (reqId != null && transfers.containsKey(reqId)) {
                    out = transferDone(transfers.get(reqId));
                } else if (to == null) {
                    out = fail(404, "no account with this e-mail");
                } else if (to.uid.equals(u.uid)) {
                    out = fail(400, "cannot transfer to yourself");
                } else if (amount == null) {
                    out = fail(400, "invalid amount");
                } else {
                    String currency = RestServer.str(r, "currency");
                    String refused = db.pay(u.uid, RestServer.str(r, "pay_password"), currency, amount);
                    if (refused != null) {
                        out = fail(400, refused);
                    } else {
                        db.credit(to.uid, currency, amount);
                        String tradeNo = "TR" + db.nextId();
                        if (reqId != null) transfers.put(reqId, tradeNo);
                        out = transferDone(tradeNo);
                    }
                }
            }
        } else {
            out = fail(404, "not found");
        }
        send(ex, out);
    }

    private static JsonObject transferDone(String tradeNo) {
        JsonObject d = new JsonObject();
        d.addProperty("trade_no", tradeNo);
        d.addProperty("transaction_id", tradeNo);
        return ok(d);
    }

    // ------------------------------------------------------------------ LiveKit call token
    private static void livekit(HttpExchange ex) throws IOException {
        JsonObject r = body(ex);
        String user = RestServer.str(r, "user_id"), peer = RestServer.str(r, "peer_id");
        JsonObject out;
        if (user == null || user.isEmpty() || peer == null || peer.isEmpty() || db.user(user) == null) {
            out = fail(400, "user_id and peer_id are required");
        } else {
            String room = user.compareTo(peer) < 0 ? user + "_" + peer : peer + "_" + user;
            long now = System.currentTimeMillis() / 1000L;
            JsonObject c = new JsonObject();
            c.addProperty("sub", user);
            c.addProperty("name", RestServer.str(r, "nickname"));
            c.addProperty("iat", now);
            c.addProperty("exp", now + 6 * 3600);
            JsonObject video = new JsonObject();
            video.addProperty("room", room);
            video.addProperty("roomJoin", true);
            video.addProperty("canPublish", true);
            video.addProperty("canSubscribe", true);
            c.add("video", video);
            JsonObject d = new JsonObject();
            // The token is an HS256 JWT with LiveKit's video grant layout (room, roomJoin,
            // canPublish, canSubscribe under "video"), but it is signed with the random key this
            // class generates on each run and has no "iss" claim. A real LiveKit server accepts a
            // token only when its issuer is one of the server's API keys and the signature matches
            // that key's secret, so it would reject these tokens.
            d.addProperty("token", jwt(c));
            d.addProperty("wsUrl", System.getProperty("chat.livekit.url", "ws://localhost:7880"));
            d.addProperty("room", room);
            out = ok(d);
            out.addProperty("success", true);
        }
        send(ex, out);
    }

    // ------------------------------------------------------------------ meetings
    private static void meeting(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/meeting/api".length());
        String method = ex.getRequestMethod();
        JsonObject out = new JsonObject();
        synchronized (meetings) {
            if (path.equals("/meetings") && method.equals("POST")) {
                JsonObject r = body(ex);
                JsonObject m = new JsonObject();
                // meeting numbers are 8 digits (the app's meeting cards accept no other)
                String id = String.valueOf(10000000L + db.nextId());
                m.addProperty("id", id);
                m.addProperty("room_id", "room" + id);
                for (String k : new String[]{"name", "description", "host_id", "host_name", "host_avatar", "start_time", "duration", "require_password", "password"}) {
                    if (r.has(k)) m.add(k, r.get(k));
                }
                // stored as 1/0: the app reads require_password and is_host as integers
                String rp = RestServer.str(r, "require_password");
                m.addProperty("require_password", "true".equals(rp) || "1".equals(rp) ? 1 : 0);
                m.addProperty("status", 0);
                JsonArray ps = new JsonArray();
                JsonObject host = new JsonObject();
                host.addProperty("user_id", RestServer.str(r, "host_id"));
                host.addProperty("nickname", RestServer.str(r, "host_name"));
                host.addProperty("avatar", RestServer.str(r, "host_avatar"));
                host.addProperty("is_host", 1);
                ps.add(host);
                m.add("participants", ps);
                meetings.put(id, m);
                out.addProperty("success", true);
                out.add("data", publicView(m));
            } else if (path.equals("/meetings") && method.equals("GET")) {
                JsonArray arr = new JsonArray();
                for (JsonObject m : meetings.values()) arr.add(publicView(m));
                out.addProperty("success", true);
                out.add("data", arr);
            } else if (path.startsWith("/meetings/") && !path.equals("/meetings/jitsi-token")) {
                String id = path.substring("/meetings/".length());
                JsonObject m = meetings.get(id);
                if (m == null) {
                    out.addProperty("success", false);
                    out.addProperty("error", "meeting not found");
                } else if (method.equals("DELETE") && query(ex).containsKey("host_id")
                        && !query(ex).get("host_id").equals(RestServer.str(m, "host_id"))) {
                    out.addProperty("success", false);
                    out.addProperty("error", "only the host can delete the meeting");
                } else if (method.equals("DELETE")) {
                    meetings.remove(id);
                    out.addProperty("success", true);
                } else {
                    out.addProperty("success", true);
                    out.add("data", publicView(m));
                }
            } else if (path.equals("/participants/join")) {
                JsonObject r = body(ex);
                JsonObject m = byRoom(RestServer.str(r, "room_id"));
                if (m == null) {
                    out.addProperty("success", false);
                    out.addProperty("error", "meeting not found");
                } else {
                    String uid = RestServer.str(r, "user_id");
                    boolean in = false;
                    for (com.google.gson.JsonElement e : m.getAsJsonArray("participants")) {
                        in |= uid != null && uid.equals(RestServer.str(e.getAsJsonObject(), "user_id"));
                    }
                    if (!in) {
                        JsonObject p = new JsonObject();
                        p.addProperty("user_id", uid);
                        p.addProperty("nickname", RestServer.str(r, "nickname"));
                        p.addProperty("avatar", RestServer.str(r, "avatar"));
                        p.addProperty("is_host", 0);
                        m.getAsJsonArray("participants").add(p);
                    }
                    m.addProperty("status", 1);
                    out.addProperty("success", true);
                    out.add("data", publicView(m));
                }
            } else if (path.equals("/meetings/jitsi-token")) {
                JsonObject r = body(ex);
                long now = System.currentTimeMillis() / 1000L;
                JsonObject c = new JsonObject();
                c.addProperty("room", RestServer.str(r, "room_id"));
                c.addProperty("sub", RestServer.str(r, "user_id"));
                c.addProperty("name", RestServer.str(r, "user_name"));
                c.addProperty("email", RestServer.str(r, "user_email"));
                c.addProperty("avatar", RestServer.str(r, "user_avatar"));
                c.addProperty("moderator", r.has("is_host") && r.get("is_host").getAsBoolean());
                c.addProperty("iat", now);
                c.addProperty("exp", now + 6 * 3600);
                JsonObject d = new JsonObject();
                d.addProperty("token", jwt(c));
                out.addProperty("success", true);
                out.add("data", d);
            } else {
                out.addProperty("success", false);
                out.addProperty("error", "not found");
            }
        }
        send(ex, out);
    }

    private static JsonObject byRoom(String roomId) {
        for (JsonObject m : meetings.values()) if (m.get("room_id").getAsString().equals(roomId)) return m;
        return null;
    }

    /** A meeting as answered (with its password: the app checks an entered password itself). */
    private static JsonObject publicView(JsonObject m) {
        return m.deepCopy();
    }

    // ------------------------------------------------------------------ helpers
    private static JsonObject ok(JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("msg", "ok");
        o.addProperty("message", "ok");
        if (data != null) o.add("data", data);
        return o;
    }

    private static JsonObject fail(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.addProperty("message", msg);
        o.addProperty("success", false);
        o.addProperty("error", msg);
        return o;
    }

    private static String first(JsonObject o, String... keys) {
        for (String k : keys) {
            String v = RestServer.str(o, k);
            if (v != null) return v;
        }
        return null;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        return RestServer.obj(new String(RestServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String s = ex.getRequestURI().getRawQuery();
        if (s == null) return q;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, JsonObject out) throws IOException {
        int status = out.has("code") && out.get("code").getAsInt() != 0 ? out.get("code").getAsInt() : 200;
        RestServer.reply(ex, status >= 100 && status < 600 ? status : 400,
                GSON.toJson(out).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }
}
