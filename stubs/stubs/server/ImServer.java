/*
 * Replacement (not the real product's server): a small working IM server on this machine for the
 * app's IM client stand-in (net.x52im.mobileimsdk.android.ImClient). TCP on chat.im.port (18090,
 * localhost); one JSON packet per line (net.x52im.mobileimsdk.server.protocal.Protocal, our own
 * format). It checks the login token against the REST replacement's sessions (ChatStore), relays
 * user-to-user packets (kept for users who are offline and handed over at their next login), stores
 * group messages (typeu 44) and fans them out to the members as typeu 45 (those of the world
 * channel, group "-1", to everyone signed in), turns friend-request
 * commands (typeu 5 / 8 / 9 to "0") into the messages the app handles (7 / 10 / 12), tells friends
 * when a user comes online or goes offline (typeu 1 / 2), acknowledges QoS packets, answers
 * requests it cannot serve with a server error notice (typeu 6), and kicks out the older session
 * when the same user logs in again (kick-out code 1). Start with ImServer.start() (idempotent);
 * stop() drops every connection and frees the port, as a restart would.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ImServer {
    /** Login answer for a token that is unknown, expired or not the user's. */
    public static final int CODE_TOKEN_REJECTED = 1025;

    private static final Gson GSON = new Gson();
    private static final ChatStore db = ChatStore.get();
    private static ServerSocket serverSocket;

    /** uid -> its live session */
    private static final Map<String, Conn> sessions = new HashMap<>();
    /** uid -> packets waiting for its next login */
    private static final Map<String, List<Protocal>> offline = new HashMap<>();
    /** target uid -> (requester uid -> the requester as the request tells it: user JSON, ex1 message, ex10 time) */
    private static final Map<String, LinkedHashMap<String, JsonObject>> friendRequests = new HashMap<>();

    private ImServer() {
    }

    /** Starts the server on chat.im.port (localhost); a second call does nothing. */
    public static synchronized void start() {
        if (serverSocket != null) return;
        int port = Integer.getInteger("chat.im.port", 18090);
        try {
            serverSocket = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
        } catch (BindException e) {
            throw new IllegalStateException("port " + port + " is in use", e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ServerSocket ss = serverSocket;
        Thread t = new Thread(() -> acceptLoop(ss), "im-server");
        t.setDaemon(true);
        t.start();
    }

    /** Stops the server: the port is freed and every session drops; start() starts it again. */
    public static synchronized void stop() {
        if (serverSocket == null) return;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        serverSocket = null;
        for (Conn c : sessions.values()) c.close();
    }

    /** Sends a notice from the server ("0") to a user, kept for later if the user is offline. */
    public static void push(String toUid, int typeu, String dataContent) {
        deliver(toUid, new Protocal(Protocal.DATA, "0", toUid, dataContent, Protocal.genFingerPrint(), false, typeu), true);
    }

    // ------------------------------------------------------------------ connections
    private static final class Conn {
        final Socket socket;
        final Writer out;
        String uid;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized boolean send(Protocal p) {
            try {
                out.write(p.toLine());
                out.write('\n');
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void acceptLoop(ServerSocket ss) {
        while (true) {
            try {
                Socket s = ss.accept();
                Thread t = new Thread(() -> serve(s), "im-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket s) {
        Conn c;
        try {
            c = new Conn(s);
        } catch (IOException e) {
            return;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                Protocal p;
                try {
                    p = Protocal.fromLine(line);
                } catch (RuntimeException e) {
                    continue;
                }
                if (p == null || p.getType() == null) continue;
                if (Protocal.LOGOUT.equals(p.getType())) break;
                handle(c, p);
            }
        } catch (IOException ignored) {
        }
        c.close();
        ended(c);
    }

    private static void handle(Conn c, Protocal p) {
        if (Protocal.LOGIN.equals(p.getType())) {
            login(c, GSON.fromJson(p.getDataContent(), PLoginInfo.class));
        } else if (Protocal.DATA.equals(p.getType()) && c.uid != null) {
            if (p.isQoS())
                c.send(new Protocal(Protocal.ACK, "0", c.uid, null, p.getFp(), false, 0));
            if ("0".equals(p.getTo()))
                command(c.uid, p);
            else
                relay(c.uid, p);
        }
        // ACK from a client for a packet the server pushed: nothing is resent, so nothing to do
    }

    private static void login(Conn c, PLoginInfo li) {
        String uid = li == null ? null : db.uidOfToken(li.getLoginToken());
        if (uid == null || !uid.equals(li.getLoginUserId())) {
            c.send(new Protocal(Protocal.LOGIN_RESP, "0", null, String.valueOf(CODE_TOKEN_REJECTED), null, false, 0));
            return;
        }
        Conn old;
        List<Protocal> waiting;
        synchronized (ImServer.class) {
            old = sessions.put(uid, c);
            c.uid = uid;
            waiting = offline.remove(uid);
        }
        if (old != null && old != c) {
            old.send(new Protocal(Protocal.KICKOUT, "0", uid,
                    GSON.toJson(new PKickoutInfo(PKickoutInfo.KICKOUT_FOR_DUPLICATE_LOGIN, "logged in elsewhere")), null, false, 0));
            old.close();
        }
        db.setOnline(uid, true);
        c.send(new Protocal(Protocal.LOGIN_RESP, "0", uid, "0", null, false, 0));
        if (waiting != null)
            for (Protocal w : waiting) c.send(w);
        if (old == null)
            tellFriends(uid, 1);
    }

    private static void ended(Conn c) {
        boolean wasLive;
        synchronized (ImServer.class) {
            wasLive = c.uid != null && sessions.get(c.uid) == c;
            if (wasLive) sessions.remove(c.uid);
        }
        if (wasLive) {
            db.setOnline(c.uid, false);
            tellFriends(c.uid, 2);
        }
    }

    /** typeu 1 (online) / 2 (offline) to the user's friends that are online now. */
    private static void tellFriends(String uid, int typeu) {
        for (String f : db.friendUids(uid))
            deliver(f, new Protocal(Protocal.DATA, "0", f, uid, Protocal.genFingerPrint(), false, typeu), false);
    }

    /** Hands a packet to the user's session; keeps it for the next login when asked to. */
    private static void deliver(String toUid, Protocal p, boolean keepIfOffline) {
        Conn c;
        synchronized (ImServer.class) {
            c = sessions.get(toUid);
            if (c == null) {
                if (keepIfOffline) offline.computeIfAbsent(toUid, k -> new ArrayList<>()).add(p);
                return;
            }
        }
        if (!c.send(p) && keepIfOffline) {
            synchronized (ImServer.class) {
                offline.computeIfAbsent(toUid, k -> new ArrayList<>()).add(p);
            }
        }
    }

    private static void error(String toUid, String text) {
        deliver(toUid, new Protocal(Protocal.DATA, "0", toUid, text, Protocal.genFingerPrint(), false, 6), true);
    }

    // ------------------------------------------------------------------ user to user
    private static void relay(String from, Protocal p) {
        String to = p.getTo();
        if (db.user(to) == null) {
            error(from, "User " + to + " does not exist; the message (typeu " + p.getTypeu() + ") was not delivered.");
            return;
        }
        deliver(to, new Protocal(Protocal.DATA, from, to, p.getDataContent(), p.getFp(), false, p.getTypeu()), true);
    }

    // ------------------------------------------------------------------ commands to the server ("0")
    private static void command(String me, Protocal p) {
        JsonObject b;
        try {
            b = GSON.fromJson(p.getDataContent(), JsonObject.class);
        } catch (RuntimeException e) {
            b = null;
        }
        if (b == null) {
            error(me, "Malformed command (typeu " + p.getTypeu() + ").");
            return;
        }
        switch (p.getTypeu()) {
            case 5: addFriendRequest(me, str(b, "friendUserUid"), str(b, "desc")); break;
            case 8: processFriendRequest(me, str(b, "srcUserUid"), true); break;
            case 9: processFriendRequest(me, str(b, "srcUserUid"), false); break;
            case 44: groupMessage(me, p, b); break;
            default: error(me, "The server does not handle typeu " + p.getTypeu() + ".");
        }
    }

    /** The friend requests waiting for uid's answer, newest first (what REST 1008/4/7 answers). */
    public static synchronized List<JsonObject> friendRequestsTo(String uid) {
        List<JsonObject> r = new ArrayList<>(friendRequests.getOrDefault(uid, new LinkedHashMap<>()).values());
        java.util.Collections.reverse(r);
        return r;
    }

    private static void addFriendRequest(String me, String target, String desc) {
        ChatStore.User t = db.user(target);
        if (t == null || target.equals(me)) {
            error(me, "User " + target + " cannot be added as a friend.");
            return;
        }
        if (db.areFriends(me, target)) {
            error(me, "User " + target + " is already your friend.");
            return;
        }
        long now = System.currentTimeMillis();
        JsonObject requester = RestServer.userJson(db.user(me), target);
        requester.addProperty("ex1", desc);
        requester.addProperty("ex10", String.valueOf(now));
        synchronized (ImServer.class) {
            friendRequests.computeIfAbsent(target, k -> new LinkedHashMap<>()).remove(me);
            friendRequests.get(target).put(me, requester);
        }
        push(target, 7, GSON.toJson(requester));
    }

    private static void processFriendRequest(String me, String requester, boolean accept) {
        boolean pending;
        synchronized (ImServer.class) {
            LinkedHashMap<String, JsonObject> reqs = friendRequests.get(me);
            pending = reqs != null && reqs.remove(requester) != null;
        }
        if (!pending || db.user(requester) == null) {
            error(me, "There is no friend request from user " + requester + ".");
            return;
        }
        if (accept) {
            db.makeFriends(me, requester);
            push(requester, 10, GSON.toJson(RestServer.userJson(db.user(me), requester)));
            push(me, 10, GSON.toJson(RestServer.userJson(db.user(requester), me)));
        } else {
            push(requester, 12, GSON.toJson(RestServer.userJson(db.user(me), requester)));
        }
    }

    private static void groupMessage(String me, Protocal p, JsonObject b) {
        String gid = str(b, "t");
        List<String> members = "-1".equals(gid) ? signedIn() : db.memberUids(gid);
        if (!members.contains(me)) {
            error(me, "You are not a member of group " + gid + "; the message was not delivered.");
            return;
        }
        int ty = b.has("ty") ? b.get("ty").getAsInt() : 0;
        db.addGroupMessage(gid, me, str(b, "nickName"), ty, str(b, "m"), p.getFp(), str(b, "parentFp"), System.currentTimeMillis());
        for (String m : members)
            if (!m.equals(me))
                deliver(m, new Protocal(Protocal.DATA, me, m, p.getDataContent(), p.getFp(), false, 45), true);
    }

    private static synchronized List<String> signedIn() {
        return new ArrayList<>(sessions.keySet());
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }
}
