/*
 * Describes one face in the emoticon panel; of its three fields, only desc can be read back.
 */
package com.selsatec.chat.logic.chat_root.model;

/**
 * 表情面板中的一个表情。
 */
public class FaceEntity
{
	/** 表情编号 */
	private String id;
	/** 表情的文本描述（即插入输入框的文字，如 [微笑]） */
	private String desc;
	/** 表情图片资源名 */
	private String resName;

	public FaceEntity(String id, String desc, String resName)
	{
		this.id = id;
		this.desc = desc;
		this.resName = resName;
	}

	public String getDesc()
	{
		return desc;
	}
}
