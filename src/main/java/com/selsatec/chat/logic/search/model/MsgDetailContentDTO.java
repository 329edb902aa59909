/*
 * Search hit for a single message, adding the sender's uid and display name to the conversation
 * summary fields it inherits.
 */
package com.selsatec.chat.logic.search.model;

/**
 * 聊天记录搜索结果：某个会话中命中的一条消息（带发送者）。
 */
public class MsgDetailContentDTO extends MsgSummaryContentDTO {
	/** 消息发送者uid */
	private String senderId;
	/** 消息发送者显示名 */
	private String senderDisplayName;

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getSenderDisplayName() {
		return senderDisplayName;
	}

	public void setSenderDisplayName(String senderDisplayName) {
		this.senderDisplayName = senderDisplayName;
	}

	@Override
	public String toString() {
		// Prints the inherited fields first and then the sender fields.
		return super.toString() + "[senderId=" + senderId + ", senderDisplayName=" + senderDisplayName + "]";
	}
}
