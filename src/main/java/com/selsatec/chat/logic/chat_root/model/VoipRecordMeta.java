/*
 * Holds a call-record message's call type, outcome and duration, and parses it from JSON with
 * Gson.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 音视频通话记录消息（消息类型 9）的元数据。
 */
public class VoipRecordMeta implements Serializable
{
	/** 通话类型：0 语音，1 视频 */
	private int voipType = 0;
	/** 记录类型：0 已取消，1 已拒绝，2 未接听，3 已接通 */
	private int recordType = 0;
	/** 通话时长（秒），仅记录类型为 3 时有意义 */
	private int duration = 0;

	/**
	 * For outcomes that carry no duration; duration is set to 0.
	 */
	public VoipRecordMeta(int voipType, int recordType)
	{
		this(voipType, recordType, 0);
	}

	public VoipRecordMeta(int voipType, int recordType, int duration)
	{
		this.voipType = voipType;
		this.recordType = recordType;
		this.duration = duration;
	}

	/** 从JSON解析，解析失败返回null。 */
	public static VoipRecordMeta fromJSON(String json)
	{
		try
		{
			// JSON keys must match the field names; a parse error returns null.
			return new Gson().fromJson(json, VoipRecordMeta.class);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public int getVoipType()
	{
		return voipType;
	}

	public int getRecordType()
	{
		return recordType;
	}

	public int getDuration()
	{
		return duration;
	}
}
