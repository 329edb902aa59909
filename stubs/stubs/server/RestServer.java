/*
 * Replacement (not the real product's server): a small working stand-in for the app's business
 * REST server, on this machine. Requests are DataFromClient JSON posted to "/rest_post" and routed
 * by processor / dispatch / action id; answers are DataFromServer JSON {success, code, returnValue}
 * with returnValue a string (JSON text or "1"/"0"/"2"). Data lives in ChatStore (memory).
 * Every request except login, register, update check and password reset must carry a valid session
 * token (issued at login, expiring after chat.rest.tokenTtlSeconds); otherwise the answer is a
 * failure with code 1 ("token invalid"). Group changes are told to the members over the IM
 * replacement (ImServer.push: 46 invited, 47 add-friend policy, 48 removed, 49 dismissed, 50 members
 * changed, 51 renamed). The same server serves the file up/download URLs of AppConfig. Settings: chat.rest.port (18080), chat.update.latestVersionCode (0: none offered),
 * chat.update.mustVersionCode (unset: no minimum), chat.update.mustVersionDesc, chat.update.apkUrl,
 * chat.update.apkFile (the APK served for download), chat.rest.tokenTtlSeconds (7 days).
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RestServer {
    private static HttpServer server;
    private static final Gson GSON = new Gson();
    private static final ChatStore db = ChatStore.get();

    /** Starts the server on chat.rest.port (localhost); a second call does nothing. */
    public static synchronized void start() {
        if (server != null) return;
        int port = Integer.getInteger("chat.rest.port", 18080);
        // a test sandbox with another class loader may have started it in this JVM already
        String mark = "stubs.server.rest.started";
        if (String.valueOf(port).equals(System.getProperty(mark))) return;
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind port " + port, e);
        }
        System.setProperty(mark, String.valueOf(port));
        server.createContext("/rest_post", RestServer::handleRest);
        server.createContext("/UserAvatarUploader", RestServer::handleAvatarUpload);
        server.createContext("/UserAvatarDownloader", RestServer::handleAvatarDownload);
        server.createContext("/BinaryDownloader", RestServer::handleBinaryDownload);
        server.createContext("/BigFileUploader", RestServer::handleBigFileUpload);
        server.createContext("/BigFileDownloader", RestServer::handleBigFileDownload);
        server.createContext("/ShortVideoThumbDownloader", RestServer::handleBinaryDownload);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "rest-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    // ================================================================== REST
    private static void handleRest(HttpExchange ex) throws IOException {
        JsonObject out = new JsonObject();
        try {
            JsonObject req = JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
            int p = intOf(req, "processorId"), d = intOf(req, "jobDispatchId"), a = intOf(req, "actionId");
            String data = str(req, "newData");
            String token = str(req, "token");
            String uid = db.uidOfToken(token);
            if (uid == null && !isPublic(p, d, a)) {
                out.addProperty("success", false);
                out.addProperty("code", 1);
            } else {
                String ret = dispatch(p, d, a, data, uid, token);
                out.addProperty("success", true);
                out.addProperty("code", 0);
                if (ret != null) out.addProperty("returnValue", ret);
            }
        } catch (Failure f) {
            out.addProperty("success", false);
            out.addProperty("code", f.code);
            out.addProperty("returnValue", f.getMessage());
        } catch (Exception e) {
            out.addProperty("success", false);
            out.addProperty("code", 500);
            out.addProperty("returnValue", String.valueOf(e));
        }
        reply(ex, 200, GSON.toJson(out).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static boolean isPublic(int p, int d, int a) {
        return p == 1009 || p == 1010 || p == -2 || (p == 1008 && d == 1 && a == 7) || (p == 1008 && d == 3 && a == 9);
    }

    /** A refused request: success false with the given code (never 1, which means token invalid). */
    static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static String dispatch(int p, int d, int a, String data, String me, String token) {
        switch (p) {
            case 1009: return login(data);
            case 1010: return GSON.toJson(updateInfo(data));
            case -2: return logout(data, token);
            case 1008: return logic(d, a, data, me);
            case 1012: return gifts(a, data, me);
            case 1015: return files(a, data);
            case 1016: return d == 24 ? groupMgr(a, data, me) : groupQuery(a, data, me);
            case 1018: return redPackets(a, data, me);
            case 1019: return openPlatformPay(data, me);
            case 8001: return mall(d, a, data, me);
        }
        throw new Failure(404, "unknown processor " + p);
    }

    // ------------------------------------------------------------------ account
    private static JsonObject updateInfo(String clientVersion) {
        int latest = Integer.getInteger("chat.update.latestVersionCode", 0);
        int client = toInt(clientVersion, 0);
        JsonObject u = new JsonObject();
        u.addProperty("needUpdate", client < latest);
        u.addProperty("latestClientAPKVercionCode", String.valueOf(latest));
        u.addProperty("latestClientAPKURL", System.getProperty("chat.update.apkUrl",
                "http://localhost:" + Integer.getInteger("chat.rest.port", 18080) + "/BinaryDownloader?action=apk_d"));
        byte[] apk = apkFile();
        u.addProperty("latestClientAPKFileSize", apk == null ? 0 : apk.length);
        return u;
    }

    private static String login(String data) {
        JsonObject li = obj(data);
        JsonObject ret = new JsonObject();
        ret.add("update_info", updateInfo(str(li, "clientVersion")));
        String loginName = str(li, "loginName");
        String psw = str(li, "loginPsw");
        ChatStore.User u = null;
        if (psw != null && psw.startsWith("eyJ")) {
            // signed in at the finance auth service: the access token stands for the password
            String mail = SideServer.mailOfAccessToken(psw);
            if (mail != null && mail.equalsIgnoreCase(loginName)) {
                u = db.findByMail(mail);
                if (u == null) {
                    String uid = db.register(mail, db.randomDigits(16), mail.substring(0, mail.indexOf('@')), "1");
                    u = db.user(uid);
                }
            }
        } else {
            ChatStore.User cand = db.findByLoginName(loginName);
            if (db.checkPassword(cand, psw)) u = cand;
        }
        if (u != null) {
            u.latestLoginTime = ChatStore.now();
            JsonObject ui = userJson(u, null);
            ui.addProperty("token", db.issueToken(u.uid));
            String must = System.getProperty("chat.update.mustVersionCode");
            if (must != null) {
                ui.addProperty("mustVersion4A", must);
                ui.addProperty("mustVersionDesc4A", System.getProperty("chat.update.mustVersionDesc", ""));
            }
            ret.add("authed_info", ui);
        }
        return GSON.toJson(ret);
    }

    private static String logout(String data, String token) {
        JsonObject lo = obj(data);
        String uid = db.uidOfToken(token);
        if (uid != null && uid.equals(str(lo, "uid"))) db.revokeToken(token);
        return "1";
    }

    static JsonObject userJson(ChatStore.User u, String viewerUid) {
        JsonObject o = new JsonObject();
        o.addProperty("user_uid", u.uid);
        o.addProperty("nickname", u.nickname);
        o.addProperty("user_sex", u.sex);
        o.addProperty("user_mail", u.mail);
        o.addProperty("whatsUp", u.whatsUp);
        o.addProperty("userDesc", u.userDesc);
        o.addProperty("userAvatarFileName", u.avatarFileName);
        o.addProperty("register_time", u.registerTime);
        o.addProperty("latest_login_time", u.latestLoginTime);
        o.addProperty("maxFriend", u.maxFriend);
        o.addProperty("liveStatus", db.isOnline(u.uid) ? 1 : 0);
        if (viewerUid != null) {
            ChatStore.FriendLink fl = db.friendLink(viewerUid, u.uid);
            if (fl != null) {
                o.addProperty("friendRemark", fl.remark);
                o.addProperty("friendMobileNum", fl.mobileNum);
                o.addProperty("friendMoreDesc", fl.moreDesc);
            }
        }
        return o;
    }

    // ------------------------------------------------------------------ 1008: users, friends, profile
    private static String logic(int d, int a, String data, String me) {
        if (d == 1 && a == 7) {
            JsonObject r = obj(data);
            String uid = db.register(str(r, "user_mail"), str(r, "user_psw"), str(r, "nickname"), str(r, "user_sex"));
            JsonObject o = new JsonObject();
            o.addProperty("new_uid", uid);
            return GSON.toJson(o);
        }
        if (d == 3 && a == 9) return resetPassword(data);
        JsonObject r = data != null && data.trim().startsWith("{") ? obj(data) : new JsonObject();
        if (d == 1) {
            ChatStore.User u = self(me, str(r, "uid"));
            synchronized (db) {
                switch (a) {
                    case 8: u.nickname = str(r, "nickName"); u.sex = str(r, "sex"); return "1";
                    case 9:
                        if (!db.checkPassword(u, str(r, "old_psw"))) return "2";
                        db.setPassword(u, str(r, "psw"));
                        return "1";
                    case 22: u.whatsUp = str(r, "whats_up"); return "1";
                    case 24: u.userDesc = str(r, "user_desc"); return "1";
                }
            }
        }
        if (d == 2 && a == 7) {
            String uid = data == null ? me : data.trim();
            JsonArray arr = new JsonArray();
            for (String f : db.friendUids(uid)) {
                ChatStore.User fu = db.user(f);
                if (fu != null) arr.add(userJson(fu, uid));
            }
            return GSON.toJson(arr);
        }
        if (d == 2 && a == 8) {
            self(me, str(r, "user_uid"));
            ChatStore.FriendLink fl = db.friendLink(me, str(r, "friend_user_uid"));
            if (fl == null) throw new Failure(404, "not a friend");
            synchronized (db) {
                fl.remark = str(r, "remark");
                fl.mobileNum = str(r, "mobile_num");
                fl.moreDesc = str(r, "more_desc");
            }
            return "1";
        }
        if (d == 3 && a == 7) {
            db.sendMail(str(r, "receiver_mail"), "Invitation from " + str(r, "local_nickname"),
                    str(r, "local_nickname") + " (" + str(r, "local_mail") + ", uid " + str(r, "local_uid")
                            + ") invites you to chat.");
            return "1";
        }
        if (d == 3 && a == 8) {
            ChatStore.User u = "1".equals(str(r, "use_mail")) ? db.findByMail(str(r, "friend_mail")) : db.user(str(r, "friend_uid"));
            return u == null ? null : GSON.toJson(userJson(u, me));
        }
        if (d == 3 && a == 23) {
            String sex = str(r, "sex_condition"), on = str(r, "online_condition");
            JsonArray arr = new JsonArray();
            synchronized (db) {
                for (ChatStore.User u : db.users.values()) {
                    if (u.uid.equals(me) || db.areFriends(me, u.uid)) continue;
                    if (("0".equals(sex) || "1".equals(sex)) && !sex.equals(u.sex)) continue;
                    if ("1".equals(on) && !db.isOnline(u.uid)) continue;
                    arr.add(userJson(u, me));
                }
            }
            return GSON.toJson(arr);
        }
        if (d == 4 && a == 7) {
            // the friend requests waiting for the user's answer (kept by the IM server, which takes the answers)
            self(me, data == null ? null : data.trim());
            return GSON.toJson(ImServer.friendRequestsTo(me));
        }
        if (d == 4) {
            // offline messages are kept by the IM server; none are held here
            return GSON.toJson(new JsonArray());
        }
        if (d == 5 && a == 7) {
            self(me, str(r, "local_uid"));
            db.deleteFriends(me, str(r, "friend_uid"));
            return "1";
        }
        if (d == 10) return resources(a, r, me);
        if (d == 26 && a == 8) return groupMessages(r, me);
        throw new Failure(404, "unknown action 1008/" + d + "/" + a);
    }

    private static String resetPassword(String mail) {
        ChatStore.User u = db.findByMail(mail == null ? null : mail.trim());
        if (u == null) return "0";
        String psw = db.randomDigits(8);
        db.setPassword(u, psw);
        db.sendMail(u.mail, "Password reset", "Your new password for uid " + u.uid + " is " + psw);
        return "1";
    }

    private static ChatStore.User self(String me, String claimedUid) {
        if (claimedUid != null && !claimedUid.equals(me)) throw new Failure(403, "not your account");
        ChatStore.User u = db.user(me);
        if (u == null) throw new Failure(404, "no such user");
        return u;
    }

    private static String resources(int a, JsonObject r, String me) {
        switch (a) {
            case 7: {
                ChatStore.Resource res;
                synchronized (db) {
                    res = db.resources.get(str(r, "resourceId"));
                    if (res == null || !res.uid.equals(me) || !res.resType.equals(str(r, "resType"))) return "0";
                    db.resources.remove(res.id);
                    db.files.remove("res/" + me + "/" + res.fileName);
                }
                return "1";
            }
            case 8: case 9: {
                String uid = str(r, "user_uid");
                String type = a == 9 ? str(r, "res_type") : null;
                JsonArray rows = new JsonArray();
                synchronized (db) {
                    for (ChatStore.Resource res : db.resources.values()) {
                        if (!res.uid.equals(uid) || (type != null && !type.equals(res.resType))) continue;
                        JsonArray row = new JsonArray();
                        row.add(res.id);
                        row.add(res.fileName);
                        row.add(humanSize(res.size));
                        row.add(res.resType);
                        row.add(res.uid);
                        row.add(String.valueOf(res.time));
                        rows.add(row);
                    }
                }
                return GSON.toJson(rows);
            }
            case 22: {
                String uid = str(r, "user_uid");
                int photos = 0, voices = 0;
                synchronized (db) {
                    for (ChatStore.Resource res : db.resources.values()) {
                        if (!res.uid.equals(uid)) continue;
                        if ("0".equals(res.resType)) photos++; else voices++;
                    }
                }
                JsonArray rows = new JsonArray();
                JsonArray row = new JsonArray();
                row.add(String.valueOf(photos));
                row.add(String.valueOf(voices));
                rows.add(row);
                return GSON.toJson(rows);
            }
        }
        throw new Failure(404, "unknown action 1008/10/" + a);
    }

    private static String humanSize(long n) {
        if (n < 1024) return n + "B";
        if (n < 1024 * 1024) return String.format("%.1fKB", n / 1024.0);
        return String.format("%.1fMB", n / 1024.0 / 1024.0);
    }

    /** Group message history rows: [0] src_uid, [3] msg_type, [4] content, [5] time, [6] fp, [7] parent fp, [15] nickname; endfingerprint ends the range at that message. */
    private static String groupMessages(JsonObject r, String me) {
        String gid = str(r, "gid");
        ChatStore.Group g = db.group(gid);
        if (g == null || !g.members.containsKey(me)) throw new Failure(403, "not a member");
        boolean desc = "1".equals(str(r, "orderby"));
        int rowCount = toInt(str(r, "rowcount"), 20);
        long start = toLong(str(r, "starttimestamp"), Long.MIN_VALUE);
        boolean inclStart = "1".equals(str(r, "includestarttimestamp"));
        long end = toLong(str(r, "endtimestamp"), Long.MAX_VALUE);
        boolean inclEnd = "1".equals(str(r, "includeendtimestamp"));
        String types = str(r, "msgtypes");
        List<ChatStore.GroupMsg> all = db.groupMessages(gid);
        // a message named by fingerprint ends the range at its time (the history up to it)
        String endFp = str(r, "endfingerprint");
        for (ChatStore.GroupMsg m : all) if (endFp != null && (endFp.equals(m.fingerprint) || endFp.equals(m.parentFp))) end = m.time;
        List<ChatStore.GroupMsg> sel = new ArrayList<>();
        for (ChatStore.GroupMsg m : all) {
            if (m.time < start || (m.time == start && !inclStart && start != Long.MIN_VALUE)) continue;
            if (m.time > end || (m.time == end && !inclEnd && end != Long.MAX_VALUE)) continue;
            if (types != null && !("," + types + ",").contains("," + m.msgType + ",")) continue;
            sel.add(m);
        }
        sel.sort((x, y) -> desc ? Long.compare(y.time, x.time) : Long.compare(x.time, y.time));
        JsonArray rows = new JsonArray();
        for (int i = 0; i < sel.size() && i < rowCount; i++) {
            ChatStore.GroupMsg m = sel.get(i);
            String[] row = new String[16];
            row[0] = m.srcUid; row[1] = gid; row[2] = String.valueOf(m.id); row[3] = String.valueOf(m.msgType);
            row[4] = m.content; row[5] = String.valueOf(m.time); row[6] = m.fingerprint; row[7] = m.parentFp;
            row[15] = m.nickname;
            rows.add(GSON.toJsonTree(row));
        }
        return GSON.toJson(rows);
    }

    // ------------------------------------------------------------------ 1012: gifts and score
    /** The gift catalogue: ident, name, price in score. */
    private static final String[][] GIFTS = {
            {"flower", "Flower", "1"}, {"cake", "Cake", "5"}, {"car", "Car", "50"}, {"ring", "Ring", "100"}};

    private static String gifts(int a, String data, String me) {
        JsonObject r = obj(data);
        switch (a) {
            case 7: {
                ChatStore.User u = db.user(str(r, "user_uid"));
                return u == null ? null : GSON.toJson(userJson(u, me));
            }
            case 8: {
                self(me, str(r, "src_uid"));
                String[] gift = gift(str(r, "gift_ident"));
                JsonObject o = new JsonObject();
                synchronized (db) {
                    int price = Integer.parseInt(gift[2]);
                    int score = db.scores.getOrDefault(me, 0);
                    if (db.user(str(r, "dest_uid")) == null) throw new Failure(404, "no such user");
                    if (score < price) {
                        o.addProperty("retCode", "0");
                        o.addProperty("score", String.valueOf(score));
                    } else {
                        db.addScore(me, -price);
                        db.giftRecords.add(new String[]{me, str(r, "dest_uid"), gift[0], ChatStore.now()});
                        o.addProperty("retCode", "1");
                        o.addProperty("score", String.valueOf(score - price));
                    }
                }
                return GSON.toJson(o);
            }
            case 9: case 23: {
                String uid = a == 9 ? str(r, "src_uid") : str(r, "local_uid");
                JsonArray rows = new JsonArray();
                synchronized (db) {
                    for (String[] rec : db.giftRecords) {
                        if (a == 9 ? rec[0].equals(uid) : rec[1].equals(uid)) rows.add(GSON.toJsonTree(rec));
                    }
                }
                return GSON.toJson(rows);
            }
            case 22: {
                self(me, str(r, "local_uid"));
                String[] gift = gift(str(r, "gif_ident"));
                // the history of received gifts of this kind, as GiftsHistoryActivity reads it: record id,
                // receiver, sender, time, time (millis), consume id, gift, sender's nickname, price, image
                JsonArray rows = new JsonArray();
                synchronized (db) {
                    int i = 0;
                    for (String[] rec : db.giftRecords) {
                        i++;
                        if (!rec[1].equals(me) || !rec[2].equals(gift[0])) continue;
                        ChatStore.User from = db.user(rec[0]);
                        rows.add(GSON.toJsonTree(new String[]{String.valueOf(i), rec[1], rec[0], rec[3], rec[3], String.valueOf(i),
                                gift[0], from == null ? rec[0] : from.nickname, gift[2], "chatting_gift_" + gift[0]}));
                    }
                }
                return GSON.toJson(rows);
            }
            case 24: return GSON.toJson(GIFTS);
        }
        throw new Failure(404, "unknown action 1012/21/" + a);
    }

    private static String[] gift(String ident) {
        for (String[] g : GIFTS) if (g[0].equals(ident)) return g;
        throw new Failure(404, "no such gift");
    }

    // ------------------------------------------------------------------ 1015: big files
    private static String files(int a, String data) {
        JsonObject r = obj(data);
        String md5 = str(r, "file_md5");
        byte[] done = db.file("big/" + md5);
        JsonObject o = new JsonObject();
        if (done != null) {
            o.addProperty("retCode", "1");
            o.addProperty("chunkCount", "0");
        } else {
            int chunks = 0;
            while (db.file("chunk/" + md5 + "/" + chunks) != null) chunks++;
            o.addProperty("retCode", chunks > 0 ? "2" : "0");
            o.addProperty("chunkCount", String.valueOf(chunks));
        }
        return GSON.toJson(o);
    }

    // ------------------------------------------------------------------ 1016: groups
    private static JsonObject groupJson(ChatStore.Group g, String me) {
        JsonObject o = new JsonObject();
        o.addProperty("g_id", g.gid);
        o.addProperty("g_name", g.name);
        o.addProperty("g_status", "1");
        o.addProperty("g_owner_user_uid", g.ownerUid);
        o.addProperty("g_owner_name", g.ownerName);
        o.addProperty("g_no_add_friend", g.noAddFriend);
        o.addProperty("imIsInGroup", g.members.containsKey(me) ? "1" : "0");
        o.addProperty("max_member_count", String.valueOf(g.maxMemberCount));
        o.addProperty("g_member_count", String.valueOf(g.members.size()));
        o.addProperty("g_notice", g.notice);
        o.addProperty("g_notice_updateuid", g.noticeUpdateUid);
        o.addProperty("g_notice_updatenick", g.noticeUpdateNick);
        o.addProperty("g_notice_updatetime", g.noticeUpdateTime);
        o.addProperty("create_user_name", g.createUserName);
        o.addProperty("create_time", g.createTime);
        ChatStore.Member m = g.members.get(me);
        if (m != null) o.addProperty("nickname_ingroup", m.nicknameInGroup);
        o.addProperty("g_msg_retention_days", g.retentionDays);
        return o;
    }

    private static JsonObject memberJson(ChatStore.Group g, ChatStore.Member m) {
        JsonObject o = new JsonObject();
        o.addProperty("g_id", g.gid);
        o.addProperty("user_uid", m.uid);
        o.addProperty("nickname", m.nickname);
        o.addProperty("nickname_ingroup", m.nicknameInGroup);
        ChatStore.User u = db.user(m.uid);
        if (u != null) o.addProperty("userAvatarFileName", u.avatarFileName);
        return o;
    }

    private static ChatStore.Group groupOrFail(String gid) {
        ChatStore.Group g = db.group(gid);
        if (g == null) throw new Failure(404, "no such group");
        return g;
    }

    private static void ownerOnly(ChatStore.Group g, String me) {
        if (!g.ownerUid.equals(me)) throw new Failure(403, "only the owner may do this");
    }

    /** Member rows [[gid, uid, nickname], ...] (or member objects) given as a JSON string. */
    private static List<String[]> memberRows(String json) {
        List<String[]> r = new ArrayList<>();
        JsonArray arr = JsonParser.parseString(json).getAsJsonArray();
        for (JsonElement e : arr) {
            if (e.isJsonArray()) {
                JsonArray row = e.getAsJsonArray();
                r.add(new String[]{s(row, 0), s(row, 1), s(row, 2)});
            } else {
                JsonObject o = e.getAsJsonObject();
                r.add(new String[]{str(o, "g_id"), str(o, "user_uid"), str(o, "nickname")});
            }
        }
        return r;
    }

    /** IM notices are sent after the data lock is let go. */
    private static final ThreadLocal<List<String[]>> NOTICES = ThreadLocal.withInitial(ArrayList::new);

    private static void later(String uid, int typeu, String body) {
        NOTICES.get().add(new String[]{uid, String.valueOf(typeu), body});
    }

    private static String groupMgr(int a, String data, String me) {
        NOTICES.get().clear();
        String ret = groupMgrLocked(a, data, me);
        for (String[] n : NOTICES.get()) ImServer.push(n[0], Integer.parseInt(n[1]), n[2]);
        NOTICES.get().clear();
        return ret;
    }

    private static String groupMgrLocked(int a, String data, String me) {
        JsonObject r = obj(data);
        synchronized (db) {
            switch (a) {
                case 7: {
                    self(me, str(r, "owner_uid"));
                    ChatStore.Group g = db.createGroup(me, str(r, "owner_nickname"));
                    db.addMember(g, me, str(r, "owner_nickname"));
                    StringBuilder name = new StringBuilder();
                    for (String[] row : memberRows(str(r, "members"))) {
                        if (db.user(row[1]) == null) continue;
                        db.addMember(g, row[1], row[2]);
                    }
                    for (ChatStore.Member m : g.members.values()) {
                        if (name.length() > 0) name.append("、");
                        name.append(m.nickname);
                        if (name.length() > 30) break;
                    }
                    g.name = name.toString();
                    List<String> added = new ArrayList<>(g.members.keySet());
                    for (String uid : added) {
                        if (uid.equals(me)) continue;
                        JsonObject o = groupJson(g, uid);
                        o.addProperty("initveBeNickName", str(r, "owner_nickname"));
                        later(uid, 46, GSON.toJson(o));
                    }
                    return GSON.toJson(groupJson(g, me));
                }
                case 8: {
                    ChatStore.Group g = groupOrFail(str(r, "gid"));
                    memberOnly(g, me);
                    g.name = str(r, "group_name");
                    JsonObject n = new JsonObject();
                    n.addProperty("gid", g.gid);
                    n.addProperty("nnewGroupName", g.name);
                    n.addProperty("notificationContent", "\"" + str(r, "modify_by_nickname") + "\" changed the group name to \"" + g.name + "\"");
                    push(g.members.keySet(), me, 51, n);
                    return "1";
                }
                case 9: {
                    ChatStore.Group g = groupOrFail(str(r, "gid"));
                    self(me, str(r, "user_uid"));
                    memberOnly(g, me);
                    g.members.get(me).nicknameInGroup = str(r, "nickname_ingroup");
                    return "1";
                }
                case 10: {
                    ChatStore.Group g = groupOrFail(str(r, "gid"));
                    ownerOnly(g, me);
                    db.removeGroup(g.gid);
                    push(g.members.keySet(), me, 49, groupNotice(g, me, "The group was dismissed by the owner"));
                    return "1";
                }
                case 22: {
                    ChatStore.Group g = groupOrFail(str(r, "g_id"));
                    ownerOnly(g, me);
                    g.notice = str(r, "g_notice");
                    g.noticeUpdateUid = me;
                    ChatStore.Member m = g.members.get(me);
                    g.noticeUpdateNick = m.nicknameInGroup != null ? m.nicknameInGroup : m.nickname;
                    g.noticeUpdateTime = ChatStore.now();
                    return "1";
                }
                case 23: {
                    ChatStore.Group g = groupOrFail(str(r, "gid"));
                    self(me, str(r, "del_opr_uid"));
                    for (String[] row : memberRows(str(r, "members"))) {
                        // members may leave; only the owner may remove others
                        if (!row[1].equals(me)) ownerOnly(g, me);
                        if (row[1].equals(g.ownerUid)) throw new Failure(403, "the owner cannot leave; dismiss the group");
                    }
                    List<String> gone = new ArrayList<>();
                    for (String[] row : memberRows(str(r, "members"))) {
                        ChatStore.Member m = g.members.remove(row[1]);
                        if (m == null) continue;
                        gone.add(m.nickname);
                        if (!row[1].equals(me)) later(row[1], 48, GSON.toJson(groupNotice(g, me, "You were removed from the group")));
                    }
                    if (!gone.isEmpty()) push(g.members.keySet(), me, 50, groupNotice(g, me, String.join(", ", gone) + " left the group"));
                    return "1";
                }
                case 24: {
                    ChatStore.Group g = groupOrFail(str(r, "invite_to_gid"));
                    String srcFrom = str(r, "src_from");
                    List<String[]> rows = memberRows(str(r, "members"));
                    if ("1".equals(srcFrom) || "2".equals(srcFrom)) {
                        // joining by QR code / shared card: one may only add oneself
                        for (String[] row : rows) if (!row[1].equals(me)) throw new Failure(403, "may only join oneself");
                    } else {
                        memberOnly(g, me);
                    }
                    if (g.members.size() + rows.size() > g.maxMemberCount) throw new Failure(409, "group is full");
                    List<String> added = new ArrayList<>();
                    for (String[] row : rows) {
                        if (db.user(row[1]) == null || g.members.containsKey(row[1])) continue;
                        db.addMember(g, row[1], row[2]);
                        added.add(row[1]);
                    }
                    if (!added.isEmpty()) noticeJoined(g, added, str(r, "invite_uid"), str(r, "invite_nickname"));
                    return "1";
                }
                case 25: {
                    ChatStore.Group g = groupOrFail(str(r, "g_id"));
                    ownerOnly(g, me);
                    ChatStore.Member nm = g.members.get(str(r, "new_owner_uid"));
                    if (nm == null) throw new Failure(404, "new owner is not a member");
                    g.ownerUid = nm.uid;
                    g.ownerName = str(r, "new_owner_nickname");
                    return "1";
                }
                case 26: {
                    ChatStore.Group g = groupOrFail(str(r, "g_id"));
                    ownerOnly(g, me);
                    g.ownerName = str(r, "owner_nickname");
                    return "1";
                }
                case 27: {
                    ChatStore.Group g = groupOrFail(str(r, "gid"));
                    ownerOnly(g, me);
                    g.noAddFriend = str(r, "no_add_friend");
                    // the wording the app recognises for this policy
                    push(g.members.keySet(), me, 47, groupNotice(g, me, "1".equals(g.noAddFriend) ? "群主已禁止群内添加好友" : "群主已允许群内添加好友"));
                    return "1";
                }
                case 28: case 29: {
                    ChatStore.Group g = groupOrFail(str(r, "gid"));
                    memberOnly(g, me);
                    String fp = str(r, "source_fp");
                    for (ChatStore.GroupMsg m : db.groupMessages(g.gid)) {
                        if (fp.equals(m.fingerprint) || fp.equals(m.parentFp)) {
                            m.shared = a == 28;
                            return "1";
                        }
                    }
                    return "0";
                }
                case 30: {
                    ChatStore.Group g = groupOrFail(str(r, "gid"));
                    ownerOnly(g, me);
                    g.retentionDays = toInt(str(r, "msg_retention_days"), 0);
                    return "1";
                }
            }
        }
        throw new Failure(404, "unknown action 1016/24/" + a);
    }

    // ------------------------------------------------------------------ group notices over IM
    /** A group system message body (MsgBody4Group) from fromUid about group g. */
    private static JsonObject groupNotice(ChatStore.Group g, String fromUid, String text) {
        JsonObject b = new JsonObject();
        b.addProperty("cy", 2);
        b.addProperty("f", fromUid);
        ChatStore.User u = db.user(fromUid);
        b.addProperty("nickName", u == null ? fromUid : u.nickname);
        b.addProperty("t", g.gid);
        b.addProperty("m", text);
        b.addProperty("ty", 90);
        return b;
    }

    private static void push(Iterable<String> to, String except, int typeu, JsonElement body) {
        for (String uid : to) if (!uid.equals(except)) later(uid, typeu, GSON.toJson(body));
    }

    /** Tells the new members they were invited (46) and the others who joined (50). */
    private static void noticeJoined(ChatStore.Group g, List<String> added, String inviterUid, String inviterNick) {
        for (String uid : added) {
            if (uid.equals(inviterUid)) continue;
            JsonObject o = groupJson(g, uid);
            o.addProperty("initveBeNickName", inviterNick);
            later(uid, 46, GSON.toJson(o));
        }
        List<String> others = new ArrayList<>(g.members.keySet());
        others.removeAll(added);
        StringBuilder names = new StringBuilder();
        for (String uid : added) names.append(names.length() > 0 ? ", " : "").append(g.members.get(uid).nickname);
        push(others, inviterUid, 50, groupNotice(g, inviterUid, names + " joined the group"));
    }

    private static void memberOnly(ChatStore.Group g, String me) {
        if (!g.members.containsKey(me)) throw new Failure(403, "not a member");
    }

    private static String groupQuery(int a, String data, String me) {
        synchronized (db) {
            switch (a) {
                case 7: {
                    // GroupCache asks with the user's uid: the groups that user is in
                    JsonArray rows = new JsonArray();
                    for (ChatStore.Group g : db.groupsOf(data == null ? null : data.trim())) rows.add(groupJson(g, me));
                    return GSON.toJson(rows);
                }
                case 8: {
                    JsonObject r = obj(data);
                    ChatStore.Group g = db.group(str(r, "gid"));
                    return g == null ? "0" : GSON.toJson(groupJson(g, str(r, "my_user_id")));
                }
                case 9: {
                    boolean paged = data != null && data.trim().startsWith("{");
                    JsonObject r = paged ? obj(data) : null;
                    ChatStore.Group g = groupOrFail(paged ? str(r, "gid") : data.trim());
                    List<ChatStore.Member> all = new ArrayList<>(g.members.values());
                    int from = paged ? Math.min(all.size(), toInt(str(r, "offset"), 0)) : 0;
                    int to = paged ? Math.min(all.size(), from + toInt(str(r, "limit"), 20)) : all.size();
                    JsonArray arr = new JsonArray();
                    for (ChatStore.Member m : all.subList(from, to)) arr.add(memberJson(g, m));
                    if (!paged) return GSON.toJson(arr);
                    JsonObject o = new JsonObject();
                    o.add("members", arr);
                    o.addProperty("totalCount", all.size());
                    return GSON.toJson(o);
                }
                case 22: {
                    JsonObject r = obj(data);
                    ChatStore.Group g = groupOrFail(str(r, "gid"));
                    memberOnly(g, me);
                    String type = str(r, "msg_type");
                    long before = toLong(str(r, "before_id"), Long.MAX_VALUE);
                    if (before <= 0) before = Long.MAX_VALUE;
                    int count = toInt(str(r, "count"), 20);
                    List<ChatStore.GroupMsg> msgs = db.groupMessages(g.gid);
                    JsonArray arr = new JsonArray();
                    for (int i = msgs.size() - 1; i >= 0 && arr.size() < count; i--) {
                        ChatStore.GroupMsg m = msgs.get(i);
                        if (!m.shared || m.id >= before) continue;
                        if (type != null && !type.isEmpty() && !type.equals(String.valueOf(m.msgType))) continue;
                        JsonObject o = new JsonObject();
                        o.addProperty("material_id", m.id);
                        o.addProperty("src_uid", m.srcUid);
                        o.addProperty("msg_type", m.msgType);
                        o.addProperty("msg_content", m.content);
                        o.addProperty("msg_time2", m.time);
                        o.addProperty("fingerprint", m.fingerprint);
                        o.addProperty("parent_fp", m.parentFp);
                        o.addProperty("nickname", m.nickname);
                        arr.add(o);
                    }
                    return GSON.toJson(arr);
                }
            }
        }
        throw new Failure(404, "unknown action 1016/25/" + a);
    }

    // ------------------------------------------------------------------ 1018: red packets
    private static JsonObject code(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.addProperty("msg", message);
        return o;
    }

    /** The pay-wallet user named by a wallet access token, which must be the caller's own. */
    private static void walletOwner(String payToken, String me) {
        String mail = SideServer.mailOfAccessToken(payToken);
        ChatStore.User u = db.user(me);
        if (mail == null || u == null || !mail.equalsIgnoreCase(u.mail)) throw new Failure(401, "wallet token invalid");
    }

    private static String redPackets(int a, String data, String me) {
        JsonObject r = obj(data);
        synchronized (db) {
            switch (a) {
                case 0: {
                    self(me, str(r, "im_uid"));
                    walletOwner(str(r, "drixpay_token"), me);
                    BigDecimal amount;
                    try {
                        amount = new BigDecimal(str(r, "amount"));
                    } catch (Exception e) {
                        return GSON.toJson(code(1, "invalid amount"));
                    }
                    int count = toInt(str(r, "count"), 1), type = toInt(str(r, "type"), 1);
                    String groupId = str(r, "group_id");
                    if (count < 1 || amount.movePointRight(2).longValue() < count) return GSON.toJson(code(1, "amount too small"));
                    if (groupId != null) {
                        ChatStore.Group g = db.group(groupId);
                        if (g == null || !g.members.containsKey(me)) return GSON.toJson(code(1, "not a member of the group"));
                    } else if (db.user(str(r, "receiver_uid")) == null) {
                        return GSON.toJson(code(1, "no such receiver"));
                    }
                    String currency = str(r, "currency");
                    BigDecimal total = amount;
                    String refused = db.pay(me, str(r, "pay_password"), currency, total);
                    if (refused != null) return GSON.toJson(code(1, refused));
                    ChatStore.RedPacket p = db.newPacket();
                    p.senderUid = me;
                    p.receiverUid = str(r, "receiver_uid");
                    p.groupId = groupId;
                    p.exclusiveUid = str(r, "exclusive_uid");
                    p.currency = currency;
                    p.amount = total;
                    p.count = groupId == null ? 1 : count;
                    p.type = type;
                    p.message = str(r, "message");
                    p.status = 1;
                    p.shares.addAll(db.split(total, p.count, type == 2));
                    JsonObject o = code(0, "ok");
                    o.addProperty("packet_id", p.id);
                    o.addProperty("trade_no", p.tradeNo);
                    return GSON.toJson(o);
                }
                case 5: case 8: {
                    ChatStore.RedPacket p = db.packet(str(r, "packet_id"));
                    if (p == null) return GSON.toJson(code(1, "no such red packet"));
                    expire(p);
                    JsonObject o = packetJson(p);
                    if (a == 8) {
                        JsonArray recs = new JsonArray();
                        int i = 0;
                        for (Map.Entry<String, BigDecimal> c : p.claims.entrySet()) {
                            JsonArray row = new JsonArray();
                            row.add(p.id + "-" + (++i));
                            row.add(c.getKey());
                            row.add(c.getValue().toPlainString());
                            row.add(p.createdAt);
                            recs.add(row);
                        }
                        o.add("records", recs);
                        JsonArray refunds = new JsonArray();
                        if (p.status == 3 && p.claims.size() < p.count) {
                            JsonArray row = new JsonArray();
                            row.add(p.id + "-refund");
                            row.add(p.senderUid);
                            row.add(unclaimed(p).toPlainString());
                            row.add(p.createdAt);
                            refunds.add(row);
                        }
                        o.add("refund_records", refunds);
                    }
                    return GSON.toJson(o);
                }
                case 7: {
                    self(me, str(r, "im_uid"));
                    ChatStore.RedPacket p = db.packet(str(r, "packet_id"));
                    if (p == null) return GSON.toJson(code(1, "no such red packet"));
                    expire(p);
                    if (p.claims.containsKey(me)) return GSON.toJson(code(2, "红包已领取 (already claimed)"));
                    if (p.status == 3) return GSON.toJson(code(3, "expired"));
                    if (p.status != 1 || p.claims.size() >= p.count) return GSON.toJson(code(4, "all claimed"));
                    boolean allowed = p.groupId == null ? me.equals(p.receiverUid)
                            : db.group(p.groupId) != null && db.group(p.groupId).members.containsKey(me)
                              && (p.exclusiveUid == null || p.exclusiveUid.equals(me));
                    if (!allowed) return GSON.toJson(code(5, "not for you"));
                    BigDecimal share = p.shares.get(p.claims.size());
                    p.claims.put(me, share);
                    db.credit(me, p.currency, share);
                    if (p.claims.size() >= p.count) p.status = 2;
                    JsonObject o = code(0, "ok");
                    o.addProperty("claim_amount", share.toPlainString());
                    o.addProperty("currency", p.currency);
                    return GSON.toJson(o);
                }
                case 9: {
                    self(me, str(r, "im_uid"));
                    JsonObject o = code(0, "ok");
                    o.add("data", balances(me));
                    return GSON.toJson(o);
                }
                case 22: {
                    ChatStore.RedPacket p = null;
                    if (r.has("packet_id")) {
                        p = db.packet(str(r, "packet_id"));
                    } else {
                        for (ChatStore.RedPacket x : db.packets.values()) if (x.senderUid.equals(me)) p = x;
                    }
                    if (p == null) return GSON.toJson(code(1, "no such red packet"));
                    expire(p);
                    JsonObject o = code(0, "ok");
                    o.addProperty("status", p.status);
                    o.addProperty("packet_id", p.id);
                    return GSON.toJson(o);
                }
            }
        }
        throw new Failure(404, "unknown action 1018/27/" + a);
    }

    static JsonObject balances(String uid) {
        JsonObject d = new JsonObject();
        for (String c : new String[]{"USDT", "TET", "USD", "HKD"}) {
            d.addProperty(c.toLowerCase() + "_amount", db.balance(uid, c).toPlainString());
        }
        return d;
    }

    private static BigDecimal unclaimed(ChatStore.RedPacket p) {
        BigDecimal s = p.amount;
        for (BigDecimal c : p.claims.values()) s = s.subtract(c);
        return s;
    }

    /** A packet unclaimed after chat.redpacket.ttlSeconds (24 h) expires and the rest goes back to the sender. */
    private static void expire(ChatStore.RedPacket p) {
        long ttl = Long.getLong("chat.redpacket.ttlSeconds", 24 * 3600L) * 1000L;
        if (p.status == 1 && System.currentTimeMillis() - p.createdAt > ttl) {
            p.status = 3;
            db.credit(p.senderUid, p.currency, unclaimed(p));
        }
    }

    private static JsonObject packetJson(ChatStore.RedPacket p) {
        JsonObject o = code(0, "ok");
        o.addProperty("status", p.status);
        o.addProperty("currency", p.currency);
        o.addProperty("amount", p.amount.toPlainString());
        o.addProperty("count", p.count);
        o.addProperty("claimed_count", p.claims.size());
        BigDecimal claimed = BigDecimal.ZERO;
        for (BigDecimal c : p.claims.values()) claimed = claimed.add(c);
        o.addProperty("claimed_amount", claimed.toPlainString());
        o.addProperty("type", p.type);
        o.addProperty("packet_id", p.id);
        o.addProperty("sender_uid", p.senderUid);
        o.addProperty("message", p.message);
        if (p.exclusiveUid != null) o.addProperty("exclusive_uid", p.exclusiveUid);
        return o;
    }

    // ------------------------------------------------------------------ 1019: open-platform payment
    private static String openPlatformPay(String data, String me) {
        JsonObject r = obj(data);
        self(me, str(r, "im_uid"));
        walletOwner(str(r, "drixpay_token"), me);
        String orderId = str(r, "open_platform_order_id");
        synchronized (db) {
            String[] done = db.payments.get(orderId);
            if (done != null) {
                JsonObject o = code(1, "order already paid");
                o.addProperty("status", "SUCCESS");
                o.addProperty("trade_no", done[0]);
                return GSON.toJson(o);
            }
            BigDecimal amount;
            try {
                amount = new BigDecimal(str(r, "amount"));
            } catch (Exception e) {
                return GSON.toJson(code(1, "invalid amount"));
            }
            String refused = db.pay(me, str(r, "pay_password"), str(r, "currency"), amount);
            if (refused != null) {
                JsonObject o = code(1, refused);
                o.addProperty("status", "FAILED");
                return GSON.toJson(o);
            }
            String tradeNo = "OP" + db.nextId();
            db.payments.put(orderId, new String[]{tradeNo, me, amount.toPlainString(), str(r, "currency"), str(r, "subject"), str(r, "client_id")});
            JsonObject o = code(0, "ok");
            o.addProperty("status", "SUCCESS");
            o.addProperty("trade_no", tradeNo);
            return GSON.toJson(o);
        }
    }

    // ------------------------------------------------------------------ 8001: mall score
    private static final Pattern TOKEN_COUNT_SQL = Pattern.compile(
            "\\s*select current_token_count from token_user_token where user_uid = '([^']*)'\\s*", Pattern.CASE_INSENSITIVE);

    private static String mall(int d, int a, String data, String me) {
        Matcher m = data == null ? null : TOKEN_COUNT_SQL.matcher(data);
        if (m != null && m.matches()) {
            // the one query the client sends as SQL: answered from the score, never executed
            self(me, m.group(1));
            return GSON.toJson(new String[][]{{String.valueOf(db.scores.getOrDefault(me, 0))}});
        }
        if (d == 1 && (a == 5 || a == 9)) {
            self(me, data == null ? null : data.trim());
            // no recharge is ever recorded by this replacement: the record list is the real, empty one
            return GSON.toJson(new JsonArray());
        }
        throw new Failure(404, "unknown mall request");
    }

    // ================================================================== files
    private static byte[] apkFile() {
        String path = System.getProperty("chat.update.apkFile");
        try {
            return path == null ? null : java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path));
        } catch (IOException e) {
            return null;
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String s = ex.getRequestURI().getRawQuery();
        if (s == null) return q;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
        return q;
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Parses multipart/form-data: text fields into the map, the file part under "__file__". */
    private static Map<String, Object> multipart(HttpExchange ex) throws IOException {
        Map<String, Object> r = new HashMap<>();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        if (ct == null || !ct.contains("boundary=")) {
            r.put("__file__", body);
            return r;
        }
        byte[] boundary = ("--" + ct.substring(ct.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int headStart = pos + boundary.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (headEnd < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int next = indexOf(body, boundary, headEnd);
            if (next < 0) break;
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (nm.find()) {
                if (head.contains("filename=")) r.put("__file__", content);
                else r.put(nm.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return r;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void handleAvatarUpload(HttpExchange ex) throws IOException {
        Map<String, Object> f = multipart(ex);
        String uid = (String) f.get("user_uid");
        String name = (String) f.get("file_name");
        ChatStore.User u = db.user(uid);
        byte[] data = (byte[]) f.get("__file__");
        if (u == null || name == null || data == null) {
            reply(ex, 400, new byte[0], "text/plain");
            return;
        }
        synchronized (db) {
            u.avatarFileName = name;
        }
        db.putFile("avatar/" + uid, data);
        reply(ex, 200, "1".getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    private static void handleAvatarDownload(HttpExchange ex) throws IOException {
        byte[] data = db.file("avatar/" + query(ex).get("user_uid"));
        reply(ex, data == null ? 404 : 200, data == null ? new byte[0] : data, "image/jpeg");
    }

    private static void handleBinaryDownload(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String action = q.getOrDefault("action", "");
        String key;
        switch (action) {
            case "photo_d": case "pvoice_d": key = "res/" + q.get("user_uid") + "/" + q.get("file_name"); break;
            case "gavartar_d": key = "gavatar/" + q.get("file_name"); break;
            case "apk_d": {
                byte[] apk = apkFile();
                reply(ex, apk == null ? 404 : 200, apk == null ? new byte[0] : apk, "application/vnd.android.package-archive");
                return;
            }
            default: key = "bin/" + q.get("file_name"); break;
        }
        byte[] data = db.file(key);
        reply(ex, data == null ? 404 : 200, data == null ? new byte[0] : data, "application/octet-stream");
    }

    /** Chunked upload: fields user_uid, file_md5, chunk_index, chunk_count; the last chunk joins the file. */
    private static void handleBigFileUpload(HttpExchange ex) throws IOException {
        Map<String, Object> f = multipart(ex);
        String md5 = (String) f.get("file_md5");
        int idx = toInt((String) f.get("chunk_index"), 0);
        int count = toInt((String) f.get("chunk_count"), 1);
        byte[] data = (byte[]) f.get("__file__");
        if (md5 == null || data == null) {
            reply(ex, 400, new byte[0], "text/plain");
            return;
        }
        db.putFile("chunk/" + md5 + "/" + idx, data);
        boolean all = true;
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < count && all; i++) {
            byte[] c = db.file("chunk/" + md5 + "/" + i);
            if (c == null) all = false; else joined.write(c);
        }
        if (all) db.putFile("big/" + md5, joined.toByteArray());
        // a profile photo ("0") or voice introduction ("1") becomes one of the user's resources
        if (all && f.get("res_type") != null && db.user((String) f.get("user_uid")) != null)
            db.addResource((String) f.get("user_uid"), (String) f.get("res_type"), md5, joined.toByteArray());
        reply(ex, 200, "1".getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    private static void handleBigFileDownload(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        byte[] data = db.file("big/" + q.get("file_md5"));
        if (data == null) {
            reply(ex, 404, new byte[0], "text/plain");
            return;
        }
        int skip = (int) Math.min(data.length, Math.max(0, toLong(q.get("skip_length"), 0)));
        reply(ex, 200, java.util.Arrays.copyOfRange(data, skip, data.length), "application/octet-stream");
    }

    // ================================================================== helpers
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    static void reply(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    static JsonObject obj(String json) {
        if (json == null || json.trim().isEmpty()) return new JsonObject();
        return JsonParser.parseString(json).getAsJsonObject();
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e instanceof JsonNull ? null : e.getAsString();
    }

    private static String s(JsonArray a, int i) {
        return i < a.size() && !a.get(i).isJsonNull() ? a.get(i).getAsString() : null;
    }

    private static int intOf(JsonObject o, String k) {
        return toInt(str(o, k), 0);
    }

    static int toInt(String s, int def) {
        try {
            return s == null ? def : (int) Double.parseDouble(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    static long toLong(String s, long def) {
        try {
            return s == null || s.trim().isEmpty() ? def : Long.parseLong(s.trim());
        } catch (Exception e) {
            return def;
        }
    }
}
