/*
 * Holds the login details kept on the device: name, password, auto-login flag, login type and the
 * token pair from the last login. It is persisted as JSON through the static Gson helpers.
 * fromJSON swallows parse failures and returns null, so callers must null-check the result. The
 * login type is a plain int compared against two constants.
 */
package com.selsatec.chat.logic.main.loginimpl;

import android.util.Log;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 本地要保存的登陆信息实体类.
 */
public class LoginInfoToSave implements Serializable {

    /**
     * Log tag used when fromJSON fails to parse.
     */
    public final static String TAG = LoginInfoToSave.class.getSimpleName();

    /**
     * 登录类型：密码登录
     */
    public final static int LOGIN_TYPE_PASSWORD = 0;
    /**
     * 登录类型：邮箱登录
     */
    public final static int LOGIN_TYPE_EMAIL = 1;

    /**
     * 解析JSON为本实体类的静态方法.
     *
     * @param jsonStr 本实体类的json字串
     * @return 无法解析时会返回null
     */
    public static LoginInfoToSave fromJSON(String jsonStr) {
        // Any exception from Gson is logged as a warning and leaves this null.
        LoginInfoToSave loginInfo = null;
        try {
            // The class has no no-argument constructor, so Gson builds instances without running
            // field initializers, and a key missing from the JSON leaves autoLogin false rather
            // than true.
            loginInfo = new Gson().fromJson(jsonStr, LoginInfoToSave.class);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return loginInfo;
    }

    /**
     * 实体类转JSON的的静态方法.
     */
    public static String toJSON(LoginInfoToSave loginInfo) {
        // Gson leaves out null fields by default, so a missing token or refreshToken does not
        // appear in the output.
        return new Gson().toJson(loginInfo);
    }

    /**
     * 登录名.
     */
    private String loginName;

    /**
     * 登录密码.
     */
    private String loginPsw;

    /**
     * 是否自动登录.
     */
    private boolean autoLogin = true;

    /**
     * 登录类型.
     */
    private int loginType = LOGIN_TYPE_PASSWORD;

    /**
     * 用户本次登陆成功后的TOKEN.
     */
    private String token = null;

    /**
     * 用于刷新token的刷新令牌.
     */
    private String refreshToken = null;

    /**
     * autoLogin starts true and loginType starts as password login, with both tokens null until
     * set.
     */
    public LoginInfoToSave(String loginName, String loginPsw) {
        this.loginName = loginName;
        this.loginPsw = loginPsw;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getLoginPsw() {
        return loginPsw;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setLoginPsw(String loginPsw) {
        this.loginPsw = loginPsw;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    /**
     * Any loginType other than 0 or 1, such as 2, makes both this and isEmailLogin return false.
     */
    public boolean isPasswordLogin() {
        return loginType == LOGIN_TYPE_PASSWORD;
    }

    public boolean isEmailLogin() {
        return loginType == LOGIN_TYPE_EMAIL;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
