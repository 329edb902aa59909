/*
 * Has setters only and no getters. The three private fields can be read only reflectively, for
 * example by a JSON serializer, and any unset field stays null.
 */
package com.selvanor.chat.im.dto;

/**
 * 【CMD指令】加好友请求（发往服务端"0"，typeu=5）.
 */
public class CMDBody4AddFriendRequest {
	/** 发起请求者uid */
	private String localUserUid = null;
	/** 被请求加为好友者uid */
	private String friendUserUid = null;
	/** 验证说明 */
	private String desc = null;

	public void setLocalUserUid(String localUserUid) {
		this.localUserUid = localUserUid;
	}

	public void setFriendUserUid(String friendUserUid) {
		this.friendUserUid = friendUserUid;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
