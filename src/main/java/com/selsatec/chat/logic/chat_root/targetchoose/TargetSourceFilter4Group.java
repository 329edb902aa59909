/*
 * Leaves at most one group, matched by group id, out of a picker's group source. With no id set,
 * every group passes.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import com.selvanor.chat.http.logic.dto.GroupEntity;

import java.io.Serializable;

/**
 * 目标选择时群数据源的过滤器：排除指定的群（如当前正在聊天的群）。
 */
public class TargetSourceFilter4Group implements Serializable
{
	/** 被排除的群id，为null时不排除 */
	private String excludeGid = null;

	public TargetSourceFilter4Group()
	{
	}

	public TargetSourceFilter4Group(String excludeGid)
	{
		this.excludeGid = excludeGid;
	}

	/** @return true表示此群可出现在选择列表中 */
	public boolean allow(GroupEntity target)
	{
		// A null target also passes. For example, excludeGid "g1" rejects only a group whose
		// getG_id() equals "g1".
		return excludeGid == null || target == null || !excludeGid.equals(target.getG_id());
	}
}
