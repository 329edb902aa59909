/*
 * Holds global static meeting API settings: the base URL read from AppConfig when the class loads,
 * the token mode (COMPATIBLE by default), and the current user token.
 */
package com.selsatec.chat.logic.meeting;

/**
 * 会议 API 配置
 */
public abstract class MeetingConfig {

    /**
     * token 约束模式
     */
    public enum TokenModel {
        NONE,
        COMPATIBLE,
        REQUIRED
    }
    
    // 会议服务 API 地址
    public static String apiUrl = app.config.AppConfig.meetingApiUrl;
    
    // token 模型（默认 COMPATIBLE）
    public static TokenModel tokenModel = TokenModel.COMPATIBLE;

    // 当前用户 token
    public static String token = "";
    
    public static String getApiUrl() {
        return apiUrl;
    }

    public static TokenModel getTokenModel() {
        return tokenModel;
    }

    public static void setTokenModel(TokenModel model) {
        tokenModel = model;
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        // Null becomes an empty string, and surrounding whitespace is trimmed.
        MeetingConfig.token = token != null ? token.trim() : "";
    }
}
