/*
 * Serializable bean for one selectable target in a picker. It holds the type, id, display name,
 * extra text, avatar file name and a selected flag, with plain getters and setters.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import java.io.Serializable;

/**
 * 目标选择界面里的一个可选目标（好友、临时聊天对象、群或群成员）。
 */
public class TargetEntity implements Serializable
{
	/** 目标类型：0 好友，1 普通单聊（临时聊天）对象，2 群，991 “全体成员” */
	private int targetChatType = -1;
	/** 目标id（用户uid或群id） */
	private String targetId;
	/** 目标显示名 */
	private String targetName;
	/** 附加信息（如最近一条消息、建群时间） */
	private String targetOtherInfo;
	/** 用户头像文件名 */
	private String userAvatarFileName;
	/** 是否被选中 */
	private boolean selected = false;

	/**
	 * Returns -1 until setTargetChatType is called. That value matches none of the listed types,
	 * so an unset entity is never taken for a friend or a group.
	 */
	public int getTargetChatType()
	{
		return targetChatType;
	}

	public void setTargetChatType(int targetChatType)
	{
		this.targetChatType = targetChatType;
	}

	public String getTargetId()
	{
		return targetId;
	}

	public void setTargetId(String targetId)
	{
		this.targetId = targetId;
	}

	public String getTargetName()
	{
		return targetName;
	}

	public void setTargetName(String targetName)
	{
		this.targetName = targetName;
	}

	public String getTargetOtherInfo()
	{
		return targetOtherInfo;
	}

	public void setTargetOtherInfo(String targetOtherInfo)
	{
		this.targetOtherInfo = targetOtherInfo;
	}

	public String getUserAvatarFileName()
	{
		return userAvatarFileName;
	}

	public void setUserAvatarFileName(String userAvatarFileName)
	{
		this.userAvatarFileName = userAvatarFileName;
	}

	public boolean isSelected()
	{
		return selected;
	}

	/**
	 * The selection state lives on the entity itself, so a serialized copy keeps whether it was
	 * chosen.
	 */
	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
}
