/*
 * Leaves at most one friend, matched by uid, out of a picker's friend source. With no uid set,
 * every friend passes.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import com.selvanor.chat.http.logic.dto.UserEntity;

import java.io.Serializable;

/**
 * 目标选择时好友数据源的过滤器：排除指定的好友（如当前正在聊天的对象）。
 */
public class TargetSourceFilter4Friend implements Serializable
{
	/** 被排除的好友uid，为null时不排除 */
	private String excludeUid = null;

	public TargetSourceFilter4Friend()
	{
	}

	public TargetSourceFilter4Friend(String excludeUid)
	{
		this.excludeUid = excludeUid;
	}

	/** @return true表示此好友可出现在选择列表中 */
	public boolean allow(UserEntity target)
	{
		// A null target also passes. For example, excludeUid "u7" rejects only a user whose
		// getUser_uid() equals "u7".
		return excludeUid == null || target == null || !excludeUid.equals(target.getUser_uid());
	}
}
