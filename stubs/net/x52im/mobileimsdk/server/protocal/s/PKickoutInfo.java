/*
 * Stand-in for the IM client SDK (net.x52im.mobileimsdk, not served): why the server ended a session
 * (code 1 = the same user logged in elsewhere, 2 = kicked by the admin).
 */
package net.x52im.mobileimsdk.server.protocal.s;

public class PKickoutInfo {
    public static final int KICKOUT_FOR_DUPLICATE_LOGIN = 1;
    public static final int KICKOUT_FOR_ADMIN = 2;

    private int code;
    private String reason;

    public PKickoutInfo(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getCode() { return code; }
    public String getReason() { return reason; }
}
