/*
 * Describes who withdrew or deleted a message and which message it was. Static helpers convert it
 * to and from JSON. The constructor sets the actor and fingerprint; the owner fields are set
 * afterwards only when needed and otherwise stay null.
 */
package com.selvanor.chat.im.dto;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * 消息撤回（typeu消息类型91）/为所有人删除（92）指令的内容：操作者、被撤回消息的所属者及其指纹.
 */
public class RevokedMeta {
	/** 操作者uid */
	private String uid = null;
	/** 操作者昵称 */
	private String nickName = null;
	/** 被撤回消息的指纹 */
	private String fpForMessage = null;
	/** 被撤回消息的所属者uid（撤回他人的群消息时才有） */
	private String beUid = null;
	/** 被撤回消息的所属者昵称 */
	private String beNickName = null;

	public RevokedMeta(String uid, String nickName, String fpForMessage) {
		this.uid = uid;
		this.nickName = nickName;
		this.fpForMessage = fpForMessage;
	}

	public static RevokedMeta fromJSON(String json) {
		try {
			// A new Gson is created per call. Malformed JSON returns null instead of throwing, so
			// callers must null-check. Gson builds the object without running the three-argument
			// constructor.
			return new Gson().fromJson(json, RevokedMeta.class);
		} catch (JsonSyntaxException e) {
			return null;
		}
	}

	/**
	 * Gson leaves null fields out by default, so beUid and beNickName appear in the JSON only
	 * after they are set.
	 */
	public static String toJSON(RevokedMeta meta) {
		return new Gson().toJson(meta);
	}

	public String getUid() {
		return uid;
	}

	public String getNickName() {
		return nickName;
	}

	public String getFpForMessage() {
		return fpForMessage;
	}

	public String getBeUid() {
		return beUid;
	}

	public void setBeUid(String beUid) {
		this.beUid = beUid;
	}

	public String getBeNickName() {
		return beNickName;
	}

	public void setBeNickName(String beNickName) {
		this.beNickName = beNickName;
	}
}
