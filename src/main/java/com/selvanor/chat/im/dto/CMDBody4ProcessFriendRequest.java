/*
 * Write-only holder naming who answers a friend request and who sent it. No field records accept
 * versus reject, so the same body serves both, and unset fields stay null.
 */
package com.selvanor.chat.im.dto;

/**
 * 【CMD指令】处理（同意typeu=8 / 拒绝typeu=9）加好友请求.
 */
public class CMDBody4ProcessFriendRequest {
	/** 处理请求者（自己）uid */
	private String localUserUid = null;
	/** 处理请求者（自己）昵称 */
	private String localUserNickName = null;
	/** 发起请求者uid */
	private String srcUserUid = null;

	public void setLocalUserUid(String localUserUid) {
		this.localUserUid = localUserUid;
	}

	public void setLocalUserNickName(String localUserNickName) {
		this.localUserNickName = localUserNickName;
	}

	public void setSrcUserUid(String srcUserUid) {
		this.srcUserUid = srcUserUid;
	}
}
