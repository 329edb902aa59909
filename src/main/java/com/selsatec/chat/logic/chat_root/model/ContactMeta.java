/*
 * Holds a contact-card message's type, id, name and description and builds one from JSON with
 * Gson; it has getters only.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 名片消息（消息类型 7）的元数据。
 */
public class ContactMeta implements Serializable
{
	/** 名片类型：0 个人名片，1 群名片 */
	private int type = 0;
	/** 个人名片时为用户uid，群名片时为群id */
	private String uid;
	/** 个人名片时为昵称，群名片时为群名 */
	private String nickName;
	/** 附加描述 */
	private String desc;

	public ContactMeta(int type, String uid, String nickName, String desc)
	{
		this.type = type;
		this.uid = uid;
		this.nickName = nickName;
		this.desc = desc;
	}

	/** 从JSON解析，解析失败返回null。 */
	public static ContactMeta fromJSON(String json)
	{
		try
		{
			// Gson fills the private fields by name, so JSON keys must match these field names.
			// Any parse exception is swallowed and returned as null, which callers must check.
			return new Gson().fromJson(json, ContactMeta.class);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public int getType()
	{
		return type;
	}

	public String getUid()
	{
		return uid;
	}

	public String getNickName()
	{
		return nickName;
	}

	public String getDesc()
	{
		return desc;
	}
}
