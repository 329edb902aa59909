/*
 * Stand-in for the IM client SDK (net.x52im.mobileimsdk, not served): the login data a client sends
 * (user id and the token the REST sign-in returned).
 */
package net.x52im.mobileimsdk.server.protocal.c;

public class PLoginInfo {
    private String loginUserId;
    private String loginToken;

    public PLoginInfo(String loginUserId, String loginToken) {
        this.loginUserId = loginUserId;
        this.loginToken = loginToken;
    }

    public String getLoginUserId() { return loginUserId; }
    public String getLoginToken() { return loginToken; }
}
