/*
 * Stand-in for the IM client SDK (net.x52im.mobileimsdk, not served on Maven Central): written from
 * the app's callers alone. One long-lived TCP connection to the IM server (stubs.server.ImServer
 * here), one JSON packet per line (see Protocal). Several instances may live in one JVM (one per
 * user). Events reach the Listener on the connection's reader thread. When the link drops, it signs
 * in again with the login it was given, every RECONNECT_MS, until it connects or the app closes it.
 */
package net.x52im.mobileimsdk.android;

import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class ImClient {
    /** send/login results */
    public static final int OK = 0;
    public static final int ERR_NOT_LOGGED_IN = 201;
    public static final int ERR_NETWORK = 203;
    /** A QoS packet not acknowledged within this time is reported lost. */
    public static final long QOS_TIMEOUT_MS = 10000;
    /** After the link drops, the time between attempts to sign in again. */
    public static final long RECONNECT_MS = 2000;

    /** What the client reports. */
    public interface Listener {
        void onLoginResult(int code);
        void onClosed(int code);
        void onKickout(PKickoutInfo info);
        void onData(String fp, String from, String dataContent, int typeu);
        void onError(int code, String msg);
        void onAcked(String fp);
        void onLost(String fp);
    }

    private final String host;
    private final int port;
    private Listener listener;
    private volatile Socket socket;
    private Writer out;
    private PLoginInfo loginInfo;
    private volatile boolean loggedIn = false;
    private volatile boolean closedByMe = false;
    private final Map<String, Long> unacked = new ConcurrentHashMap<>();
    private final Timer qosTimer = new Timer("im-qos", true);

    public ImClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Opens the connection to the server (no login yet). */
    public synchronized int connect() {
        close();
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), 5000);
            socket = s;
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            closedByMe = false;
            Thread reader = new Thread(() -> readLoop(s), "im-reader");
            reader.setDaemon(true);
            reader.start();
            return OK;
        } catch (IOException e) {
            return ERR_NETWORK;
        }
    }

    /** Sends the login packet on the open connection; the server's answer arrives as onLoginResult. */
    public int login(PLoginInfo info) {
        loginInfo = info;
        try {
            write(new Protocal(Protocal.LOGIN, info.getLoginUserId(), "0", new Gson().toJson(info), null, false, 0));
            return OK;
        } catch (IOException e) {
            return ERR_NETWORK;
        }
    }

    /** Sends app data to a user ("0" = the server); a QoS packet waits for the server's ack. */
    public int send(String toUserId, String dataContent, boolean qos, String fingerPrint, int typeu) {
        if (!loggedIn)
            return ERR_NOT_LOGGED_IN;
        String fp = fingerPrint != null ? fingerPrint : Protocal.genFingerPrint();
        if (qos) {
            unacked.put(fp, System.currentTimeMillis());
            qosTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (unacked.remove(fp) != null && listener != null)
                        listener.onLost(fp);
                }
            }, QOS_TIMEOUT_MS);
        }
        try {
            write(new Protocal(Protocal.DATA, loginInfo.getLoginUserId(), toUserId, dataContent, fp, qos, typeu));
            return OK;
        } catch (IOException e) {
            unacked.remove(fp);
            return ERR_NETWORK;
        }
    }

    /** Tells the server this session ends, then closes. */
    public synchronized void logout() {
        if (loggedIn) {
            try {
                write(new Protocal(Protocal.LOGOUT, loginInfo.getLoginUserId(), "0", null, null, false, 0));
            } catch (IOException ignored) {
            }
        }
        close();
    }

    /** Closes the connection without reporting it (the caller ended it): nothing more reaches the listener. */
    public synchronized void close() {
        closedByMe = true;
        loggedIn = false;
        unacked.clear();
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public PLoginInfo getLoginInfo() {
        return loginInfo;
    }

    private synchronized void write(Protocal p) throws IOException {
        if (out == null)
            throw new IOException("not connected");
        out.write(p.toLine());
        out.write('\n');
        out.flush();
    }

    private void readLoop(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null && s == socket) {
                handle(Protocal.fromLine(line));
            }
        } catch (IOException ignored) {
        }
        boolean reported;
        synchronized (this) {
            reported = !closedByMe && s == socket;
            if (s == socket) {
                loggedIn = false;
                socket = null;
                out = null;
            }
        }
        if (reported && listener != null)
            listener.onClosed(-1);
        if (reported)
            reconnect();
    }

    /** Signs in again with the last login until connected (the answer comes as onLoginResult) or closed by the app. */
    private void reconnect() {
        while (true) {
            try {
                Thread.sleep(RECONNECT_MS);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (closedByMe || socket != null)
                    return;
                if (connect() == OK) {
                    login(loginInfo);
                    return;
                }
                // connect() closed first; the app did not
                closedByMe = false;
            }
        }
    }

    private void handle(Protocal p) throws IOException {
        Listener l = listener;
        switch (p.getType()) {
            case Protocal.LOGIN_RESP:
                int code = Integer.parseInt(p.getDataContent());
                loggedIn = code == 0;
                if (l != null)
                    l.onLoginResult(code);
                break;
            case Protocal.ACK:
                if (unacked.remove(p.getFp()) != null && l != null)
                    l.onAcked(p.getFp());
                break;
            case Protocal.KICKOUT:
                closedByMe = true;
                loggedIn = false;
                if (l != null)
                    l.onKickout(new Gson().fromJson(p.getDataContent(), PKickoutInfo.class));
                break;
            case Protocal.DATA:
                if (p.isQoS())
                    write(new Protocal(Protocal.ACK, loginInfo.getLoginUserId(), p.getFrom(), null, p.getFp(), false, 0));
                if (l != null)
                    l.onData(p.getFp(), p.getFrom(), p.getDataContent(), p.getTypeu());
                break;
            default:
                if (l != null)
                    l.onError(-1, "unknown packet type " + p.getType());
        }
    }
}
