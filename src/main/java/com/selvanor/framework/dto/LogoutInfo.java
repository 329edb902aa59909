/*
 * Logout request carrying a user id, device info and a string flag for whether the device token is
 * kept.
 */
package com.selvanor.framework.dto;

public class LogoutInfo {
	protected String uid = null;
	protected String deviceInfo = null;
	protected String dontClearDeviceToken = null;
	
	public String getDeviceInfo() {
		return deviceInfo;
	}

	public String getDontClearDeviceToken() {
		return dontClearDeviceToken;
	}
	
	public String getUid() {
		return uid;
	}
	
	/**
	 * 是否不进行device token清理操作 */
	public boolean isDontClearDeviceToken() {
		// Only the exact string "1" gives true. Null, "0" or "true" all give false.
		return "1".equals(this.dontClearDeviceToken);
	}
	
	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
	
	public void setDontClearDeviceToken(String dontClearDeviceToken) {
		this.dontClearDeviceToken = dontClearDeviceToken;
	}
	
	public void setUid(String uid) {
		this.uid = uid;
	}

}
