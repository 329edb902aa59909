package com.selsatec.chat.logic.chat_root.targetchoose;

import com.selvanor.chat.http.logic.dto.GroupMemberEntity;

import java.io.Serializable;

/**
 * 目标选择时群成员数据源的过滤器，由调用方按需实现。
 */
public abstract class TargetSourceFilter4GroupMember implements Serializable
{
	/** @return true表示此群成员可出现在选择列表中 */
	public abstract boolean allow(GroupMemberEntity target);
}
