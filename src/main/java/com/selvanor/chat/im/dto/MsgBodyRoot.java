/*
 * Base message body holding a type code and text, plus inherited quote fields. One shared Gson
 * instance converts it to and from JSON.
 */
package com.selvanor.chat.im.dto;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * 聊天消息体的根类：消息类型ty（见{@link MsgType}）与内容m，可带引用信息。
 */
public class MsgBodyRoot extends QuoteMeta {
	/**
	 * Gson instances are thread-safe, so one static instance serves parsing and toString across
	 * threads.
	 */
	public static final Gson GSON = new Gson();

	/** 消息类型 */
	protected int ty = 0;
	/** 消息内容 */
	protected String m = null;

	/**
	 * 解析对方发来的消息体，json格式不正确时返回null.
	 */
	public static MsgBodyRoot parseFromSender(String jsn) {
		try {
			// Parses into the base class only, so extra keys such as f or t are dropped. Malformed
			// JSON gives null through the catch, and Gson also returns null for null or empty
			// input.
			return GSON.fromJson(jsn, MsgBodyRoot.class);
		} catch (JsonSyntaxException e) {
			return null;
		}
	}

	public int getTy() {
		return ty;
	}

	public void setTy(int ty) {
		this.ty = ty;
	}

	public String getM() {
		return m;
	}

	public void setM(String m) {
		this.m = m;
	}

	@Override
	public String toString() {
		return GSON.toJson(this);
	}
}
