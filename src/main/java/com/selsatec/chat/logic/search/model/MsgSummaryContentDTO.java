/*
 * Serializable search result for one conversation (a friend or a group). Each field is a plain
 * get/set property. When one message matched, date, text and fp describe that message; otherwise
 * only resultCount carries the number of matches.
 */
package com.selsatec.chat.logic.search.model;

import java.io.Serializable;

/**
 * 聊天记录搜索结果：某个会话（好友/群）中命中的消息汇总。
 * 命中一条时带出该条消息的时间、内容和指纹，否则只带命中条数。
 */
public class MsgSummaryContentDTO implements Serializable {
	/** 会话类型 */
	private int chatType;
	/** 好友uid或群id */
	private String dataId;
	/** 命中的消息条数 */
	private int resultCount;
	/** 消息时间 */
	private long date;
	/** 消息内容 */
	private String text;
	/** 消息指纹 */
	private String fp;

	public int getChatType() {
		return chatType;
	}

	public void setChatType(int chatType) {
		this.chatType = chatType;
	}

	/**
	 * A friend's uid or a group id; which of the two it is follows from chatType.
	 */
	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

	public int getResultCount() {
		return resultCount;
	}

	public void setResultCount(int resultCount) {
		this.resultCount = resultCount;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getFp() {
		return fp;
	}

	public void setFp(String fp) {
		this.fp = fp;
	}

	@Override
	public String toString() {
		// Lists all six fields. Absent strings print as "null", and unset numbers print as 0.
		return "[chatType=" + chatType + ", dataId=" + dataId + ", resultCount=" + resultCount
				+ ", date=" + date + ", text=" + text + ", fp=" + fp + "]";
	}
}
