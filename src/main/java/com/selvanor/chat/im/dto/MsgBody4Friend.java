/*
 * Friend-chat body that adds sender and receiver uids to the root type and text. The factory fills
 * all four and leaves the quote fields at their defaults.
 */
package com.selvanor.chat.im.dto;

/**
 * 好友聊天消息体：发送者f、接收者t.
 */
public class MsgBody4Friend extends MsgBodyRoot {
	protected String f = null;
	protected String t = null;

	/**
	 * 构造一条好友间的系统消息.
	 */
	public static MsgBodyRoot constructFriendSystemMsgBody(String f, String t, String m) {
		MsgBody4Friend mb = new MsgBody4Friend();
		mb.f = f;
		mb.t = t;
		mb.setTy(MsgType.TYPE_SYSTEAM$INFO);
		mb.setM(m);
		return mb;
	}
}
