/*
 * Body for temporary and group chats. It adds a sender uid, the sender's nickname and a target to
 * the root type and content. Since t holds either a user uid or a group id, its meaning depends on
 * cy, which starts at 1.
 */
package com.selvanor.chat.im.dto;

/**
 * 临时会话（陌生人）及群聊消息体：发送者f、其昵称、目标t（用户或群id）及聊天类型cy.
 */
public class MsgBody4Guest extends MsgBodyRoot {
	/** 聊天类型（0 好友，1 临时会话，2 群聊） */
	protected int cy = 1;
	/** 发送者uid */
	protected String f = null;
	/** 发送者昵称 */
	protected String nickName = null;
	/** 接收者uid或群id */
	protected String t = null;

	public MsgBody4Guest() {
		super();
	}

	public String getF() {
		return f;
	}

	public void setF(String f) {
		this.f = f;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getT() {
		return t;
	}

	public void setT(String t) {
		this.t = t;
	}
}
