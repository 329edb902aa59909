/*
 * Read-only holder for a group rename notice. With no setters or constructor arguments, the fields
 * can only be filled reflectively, for example by JSON parsing.
 */
package com.selvanor.chat.im.dto;

/**
 * 【CMD指令】群名被修改的通知（typeu=51）.
 */
public class CMDBody4GroupNameChangedNotification {
	/** 群id */
	private String gid = null;
	/** 新群名 */
	private String nnewGroupName = null;
	/** 通知内容 */
	private String notificationContent = null;

	public String getGid() {
		return gid;
	}

	public String getNnewGroupName() {
		return nnewGroupName;
	}

	public String getNotificationContent() {
		return notificationContent;
	}

	@Override
	public String toString() {
		// Prints each field as name=value, with null for missing ones, for example "gid=7,
		// nnewGroupName=null, notificationContent=null".
		return "gid=" + gid + ", nnewGroupName=" + nnewGroupName + ", notificationContent=" + notificationContent;
	}
}
