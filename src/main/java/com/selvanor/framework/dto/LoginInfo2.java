/*
 * Serializable login request that carries the app key, a plain and an encrypted password, the
 * client version, device details and a login type. The type is a string code: "0" for password,
 * "1" for SMS code, "2" for email code. It defaults to password.
 */
package com.selvanor.framework.dto;

import java.io.Serializable;

public class LoginInfo2 implements Serializable{
	/**
	 * 使用密码登录
	 */
	public static final String LOGIN_TYPE_PASSWORD = "0";
	
	/**
	 * 使用手机短信验证码登录
	 */
	public static final String LOGIN_TYPE_SMS = "1";
	
	/**
	 * 使用邮箱验证码登录
	 */
	public static final String LOGIN_TYPE_EMAIL = "2";
	
	/**
	 * Compares constant.equals(arg), so null falls through to the unknown label instead of
	 * throwing. For example, "2" returns the email label and "3" returns the unknown one.
	 */
	public static String getLoginTypeDesc(String loginType){
		if(LOGIN_TYPE_PASSWORD.equals(loginType)){
			return "密码登录";
		}else if(LOGIN_TYPE_SMS.equals(loginType)){
			return "短信验证码登录";
		}else if(LOGIN_TYPE_EMAIL.equals(loginType)){
			return "邮箱验证码登录";
		}else{
			return "未知登录方式";
		}
	}
	
	
	protected String appKey;
	
	protected String loginName;
	
	/**
	 * Kept beside loginPswCrypt, and nothing here derives one from the other, so callers fill each
	 * one they need.
	 */
	protected String loginPsw;
	
	protected String loginPswCrypt;
	
	/**
	 * Starts as an empty string rather than null, so reading it before it is set never gives null.
	 */
	protected String clientVersion = "";
	
	/**
	 * 登录类型 
	 */
	protected String loginType = LOGIN_TYPE_PASSWORD;
	
	/**
	 * Both device fields stay null until set.
	 */
	protected String deviceInfo = null;//设备信息
	
	protected String deviceID = null;

	public String getAppKey() {
		return appKey;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public String getDeviceID() {
		return deviceID;
	}
	
	public String getDeviceInfo() {
		return deviceInfo;
	}
	
	public String getLoginName() {
		return loginName;
	}

	public String getLoginPsw() {
		return loginPsw;
	}
	
	public String getLoginPswCrypt() {
		return loginPswCrypt;
	}
	
	public String getLoginType() {
		return loginType;
	}
	
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}
	
	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}
	
	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
	
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
	
	public void setLoginPsw(String loginPsw) {
		this.loginPsw = loginPsw;
	}
	
	public void setLoginPswCrypt(String loginPswCrypt) {
		this.loginPswCrypt = loginPswCrypt;
	}
	
	/**
	 * Any string is accepted without a check against the three codes. An unknown value only shows
	 * up as the unknown label from getLoginTypeDesc.
	 */
	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}
	
}
