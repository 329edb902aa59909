/*
 * Stand-in for the IM client SDK (net.x52im.mobileimsdk, not served on Maven Central): written from
 * the app's callers alone. One IM packet; on the wire (our own format) each packet is one JSON
 * object on one line, between ImClient and stubs.server.ImServer.
 */
package net.x52im.mobileimsdk.server.protocal;

import com.google.gson.Gson;

import java.util.UUID;

public class Protocal {
    /** Packet kinds. */
    public static final String LOGIN = "login";
    public static final String LOGIN_RESP = "login_resp";
    public static final String DATA = "data";
    public static final String ACK = "ack";
    public static final String KICKOUT = "kickout";
    public static final String LOGOUT = "logout";

    private static final Gson GSON = new Gson();

    private String type;
    private String from;
    private String to;
    private String fp;
    private boolean qos;
    private int typeu;
    private String dataContent;

    public Protocal(String type, String from, String to, String dataContent, String fp, boolean qos, int typeu) {
        this.type = type;
        this.from = from;
        this.to = to;
        this.dataContent = dataContent;
        this.fp = fp;
        this.qos = qos;
        this.typeu = typeu;
    }

    /** A new unique fingerprint for a packet. */
    public static String genFingerPrint() {
        return UUID.randomUUID().toString();
    }

    public String toLine() {
        return GSON.toJson(this);
    }

    public static Protocal fromLine(String line) {
        return GSON.fromJson(line, Protocal.class);
    }

    public String getType() { return type; }
    public String getFrom() { return from; }
    public String getTo() { return to; }
    public String getFp() { return fp; }
    public boolean isQoS() { return qos; }
    public int getTypeu() { return typeu; }
    public String getDataContent() { return dataContent; }
}
