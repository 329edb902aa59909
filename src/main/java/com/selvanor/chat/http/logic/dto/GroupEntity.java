/*
 * Carries one chat group's details as string fields, with yes/no flags stored as the string "1"
 * for yes. A group id of "-1" marks the world chat, as checked by isWorldChat. update refreshes
 * this instance from another one. The image-update timestamp is excluded from Java serialization.
 */
package com.selvanor.chat.http.logic.dto;

import java.io.Serializable;

public class GroupEntity implements Serializable {

	/**
	 * isWorldChat compares against this with equals, so any other id, including null, is not the
	 * world chat.
	 */
	public static final String DEFAULT_GROUP_ID_FOR_BBS = "-1";
	/**
	 * A fixed true flag that nothing in this class reads.
	 */
	public static final boolean HIDDEN_WORLD_MSG = true;

	protected String g_id;// 群ID
	/**
	 * "1" makes isNoAddFriend return true.
	 */
	protected String g_no_add_friend;//是否允许添加好友
	protected String g_name;// 群名称
	protected String g_status;// 群状态
	protected String g_owner_user_uid;// 群所有者
	protected String g_owner_name;// 群所有者的昵称
	/**
	 * "1" means the current user is in the group, as read by myselfIsInGroup.
	 */
	protected String imIsInGroup;// 自己是否在该群中
	protected String max_member_count;// 最大成员数
	protected String g_member_count;// 成员数
	protected String g_notice;// 群公告
	protected String g_notice_updateuid;//群公告何人所发
	protected String g_notice_updatenick;//何人所发的昵称
	protected String g_notice_updatetime;//发布公告时间
	protected String create_user_name;// 创建人
	protected String create_time;// 创建时间
	//群成员昵称
	protected String nickname_ingroup;

	public boolean isWorldChat() {
		return isWorldChat(this.g_id);
	}

	/**
	 * Calling equals on the constant makes a null g_id return false rather than throw.
	 */
	public static boolean isWorldChat(String g_id) {
		return DEFAULT_GROUP_ID_FOR_BBS.equals(g_id);
	}

	/**
	 * Marked transient, so Java serialization skips it and a deserialized group reads 0, the same
	 * as a new one.
	 */
	protected transient long groupImageUpdateTimestamp = 0;

	/**
	 * Copies 13 fields from group, and null values in group overwrite current values too.
	 * imIsInGroup, create_user_name, create_time and the image timestamp keep this instance's
	 * values. A null group changes nothing.
	 */
	public void update(GroupEntity group) {
		if (group != null) {

			this.g_id = group.getG_id();
			this.g_status = group.getG_status();
			this.g_name = group.getG_name();
			this.g_owner_user_uid = group.getG_owner_user_uid();
			this.g_notice = group.getG_notice();
			this.max_member_count = group.getMax_member_count();
			this.g_member_count = group.getG_member_count();
			this.g_owner_name = group.getG_owner_name();
			this.nickname_ingroup = group.getNickname_ingroup();
			this.g_notice_updatetime = group.getG_notice_updatetime();
			this.g_notice_updateuid = group.getG_notice_updateuid();
			this.g_notice_updatenick = group.getG_notice_updatenick();
			this.g_no_add_friend = group.getG_no_add_friend();

		}
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getCreate_user_name() {
		return create_user_name;
	}

	public String getG_id() {
		return g_id;
	}

	public String getG_member_count() {
		return g_member_count;
	}

	public String getG_name() {
		return g_name;
	}

	public String getG_no_add_friend() {
		return g_no_add_friend;
	}

	public String getG_notice() {
		return g_notice;
	}

	public String getG_notice_updatenick() {
		return g_notice_updatenick;
	}

	public String getG_notice_updatetime() {
		return g_notice_updatetime;
	}

	public String getG_notice_updateuid() {
		return g_notice_updateuid;
	}

	public String getG_owner_name() {
		return g_owner_name;
	}

	public String getG_owner_user_uid() {
		return g_owner_user_uid;
	}

	public String getG_status() {
		return g_status;
	}

	public long getGroupImageUpdateTimestamp() {
		return groupImageUpdateTimestamp;
	}

	public String getImIsInGroup() {
		return imIsInGroup;
	}

	public String getMax_member_count() {
		return max_member_count;
	}

	public String getNickname_ingroup() {
		return nickname_ingroup;
	}

	/**
	 * True only for the exact string "1". Null, "0" or "true" all give false.
	 */
	public boolean isNoAddFriend() {
		boolean result = false;
		if ("1".equals(g_no_add_friend)) {
			result = true;
		}
		return result;
	}

	/**
	 * Same rule as isNoAddFriend, applied to imIsInGroup.
	 */
	public boolean myselfIsInGroup() {
		return "1".equals(imIsInGroup);
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public void setCreate_user_name(String create_user_name) {
		this.create_user_name = create_user_name;
	}

	public void setG_id(String g_id) {
		this.g_id = g_id;
	}

	public void setG_member_count(String g_member_count) {
		this.g_member_count = g_member_count;
	}

	public void setG_name(String g_name) {
		this.g_name = g_name;
	}

	public void setG_no_add_friend(String g_no_add_friend) {
		this.g_no_add_friend = g_no_add_friend;
	}

	public void setG_notice(String g_notice) {
		this.g_notice = g_notice;
	}

	public void setG_notice_updatenick(String g_notice_updatenick) {
		this.g_notice_updatenick = g_notice_updatenick;
	}

	public void setG_notice_updatetime(String g_notice_updatetime) {
		this.g_notice_updatetime = g_notice_updatetime;
	}

	public void setG_notice_updateuid(String g_notice_updateuid) {
		this.g_notice_updateuid = g_notice_updateuid;
	}

	public void setG_owner_name(String g_owner_name) {
		this.g_owner_name = g_owner_name;
	}

	public void setG_owner_user_uid(String g_owner_user_uid) {
		this.g_owner_user_uid = g_owner_user_uid;
	}

	public void setG_status(String g_status) {
		this.g_status = g_status;
	}

	public void setGroupImageUpdateTimestamp(long groupImageUpdateTimestamp) {
		this.groupImageUpdateTimestamp = groupImageUpdateTimestamp;
	}

	public void setImIsInGroup(String imIsInGroup) {
		this.imIsInGroup = imIsInGroup;
	}

	public void setMax_member_count(String max_member_count) {
		this.max_member_count = max_member_count;
	}

	public void setNickname_ingroup(String nickname_ingroup) {
		this.nickname_ingroup = nickname_ingroup;
	}
}
