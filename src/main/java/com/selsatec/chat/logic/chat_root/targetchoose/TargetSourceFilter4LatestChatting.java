/*
 * Drops at most one recent conversation from a picker's recent-chat source, matching on both its
 * type and its id.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import java.io.Serializable;

import model.RecentChatItem;

/**
 * 目标选择时最近聊天数据源的过滤器：排除指定的会话（如当前正在聊天的会话）。
 */
public class TargetSourceFilter4LatestChatting implements Serializable
{
	/** 被排除会话的最近聊天类型（4 好友，8 临时聊天，9 群聊），-1 表示不排除 */
	private int excludeChatType = -1;
	/** 被排除会话的id */
	private String excludeDataId = null;

	public TargetSourceFilter4LatestChatting()
	{
	}

	public TargetSourceFilter4LatestChatting(int excludeChatType, String excludeDataId)
	{
		this.excludeChatType = excludeChatType;
		this.excludeDataId = excludeDataId;
	}

	/** @return true表示此会话可出现在选择列表中 */
	public boolean allow(RecentChatItem target)
	{
		// Type and id must both match. With type 9 and id "g1", a type-4 item with id "g1" still
		// passes. A null id turns the filter off whatever the type.
		return excludeDataId == null || target == null
				|| !(target.getChatType() == excludeChatType && excludeDataId.equals(target.getDataId()));
	}
}
