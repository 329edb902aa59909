/*
 * Adds the inviter's nickname to the inherited group fields. It has only a getter, so the value is
 * filled reflectively and is null when absent.
 */
package com.selvanor.chat.im.dto;

import com.selvanor.chat.http.logic.dto.GroupEntity;

/**
 * 【CMD指令】自己被邀请进群的通知（typeu=46）：群信息及邀请人昵称.
 */
public class CMDBody4MyselfBeInvitedGroupResponse extends GroupEntity {
	/** 邀请人的昵称 */
	private String initveBeNickName = null;

	public String getInitveBeNickName() {
		return initveBeNickName;
	}
}
