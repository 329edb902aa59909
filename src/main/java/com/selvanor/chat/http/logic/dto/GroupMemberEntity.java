/*
 * Serializable group member record with get/set properties; nickname_ingroup can only be read.
 */
package com.selvanor.chat.http.logic.dto;

import java.io.Serializable;

/**
 * 群成员信息。selected/editable 仅为界面选择状态，不发给服务端.
 */
public class GroupMemberEntity implements Serializable {
	protected String g_id;
	protected String user_uid;
	protected String nickname;
	protected String nickname_ingroup;
	protected String userAvatarFileName;

	/**
	 * Transient fields are skipped by Java serialization and, by default, by Gson. After Java
	 * deserialization no field initializers run, so editable comes back false, not true.
	 */
	protected transient boolean selected = false;
	protected transient boolean editable = true;

	public String getG_id() {
		return g_id;
	}

	public void setG_id(String g_id) {
		this.g_id = g_id;
	}

	public String getUser_uid() {
		return user_uid;
	}

	public void setUser_uid(String user_uid) {
		this.user_uid = user_uid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getNickname_ingroup() {
		return nickname_ingroup;
	}

	public String getUserAvatarFileName() {
		return userAvatarFileName;
	}

	public void setUserAvatarFileName(String userAvatarFileName) {
		this.userAvatarFileName = userAvatarFileName;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}
}
