/*
 * Quote fields that travel with each message body. Body classes inherit them, so the quote is
 * serialized into the same JSON object as the message. Besides plain accessors, setQuoteMeta
 * copies a whole quote from another instance at once.
 */
package com.selvanor.chat.im.dto;

import java.io.Serializable;

/**
 * 消息的引用信息（被引用消息的指纹、发送者、内容、类型及状态），随消息体一起收发。
 */
public class QuoteMeta implements Serializable {
	protected String quote_fp = null;
	protected String quote_sender_uid = null;
	protected String quote_sender_nick = null;
	protected String quote_content = null;
	protected int quote_type = 0;
	protected int quote_status = 0;

	/**
	 * The no-arg constructor leaves strings null and ints 0. This is the same state
	 * setQuoteMeta(null) produces and what reflective builders such as Gson can start from.
	 */
	public QuoteMeta() {
	}

	/**
	 * 复制另一条引用信息（为null时清空）.
	 */
	public void setQuoteMeta(QuoteMeta q) {
		// Copies each of the six fields from q. With q null, the strings become null and both ints
		// 0, so setQuoteMeta(null) clears a quote completely rather than leaving old parts behind.
		this.quote_fp = q == null ? null : q.quote_fp;
		this.quote_sender_uid = q == null ? null : q.quote_sender_uid;
		this.quote_sender_nick = q == null ? null : q.quote_sender_nick;
		this.quote_content = q == null ? null : q.quote_content;
		this.quote_type = q == null ? 0 : q.quote_type;
		this.quote_status = q == null ? 0 : q.quote_status;
	}

	public String getQuote_fp() {
		return quote_fp;
	}

	public void setQuote_fp(String quote_fp) {
		this.quote_fp = quote_fp;
	}

	public String getQuote_sender_uid() {
		return quote_sender_uid;
	}

	public void setQuote_sender_uid(String quote_sender_uid) {
		this.quote_sender_uid = quote_sender_uid;
	}

	public String getQuote_sender_nick() {
		return quote_sender_nick;
	}

	public void setQuote_sender_nick(String quote_sender_nick) {
		this.quote_sender_nick = quote_sender_nick;
	}

	public String getQuote_content() {
		return quote_content;
	}

	public void setQuote_content(String quote_content) {
		this.quote_content = quote_content;
	}

	public int getQuote_type() {
		return quote_type;
	}

	public void setQuote_type(int quote_type) {
		this.quote_type = quote_type;
	}

	public int getQuote_status() {
		return quote_status;
	}

	public void setQuote_status(int quote_status) {
		this.quote_status = quote_status;
	}
}
