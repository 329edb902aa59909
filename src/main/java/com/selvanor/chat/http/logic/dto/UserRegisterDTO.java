/*
 * Serializable holder for registration fields, each with its own getter and setter. Nothing here
 * validates the values, and any field can be null.
 */
package com.selvanor.chat.http.logic.dto;

import java.io.Serializable;

/**
 * 注册提交的用户信息，注册成功后 user_uid 为服务端分配的uid.
 */
public class UserRegisterDTO implements Serializable {
	protected String user_uid;
	protected String user_mail;
	/**
	 * Kept as given; nothing in this class hashes or checks the password.
	 */
	protected String user_psw;
	protected String nickname;
	protected String user_sex;

	public String getUser_uid() {
		return user_uid;
	}

	public void setUser_uid(String user_uid) {
		this.user_uid = user_uid;
	}

	public String getUser_mail() {
		return user_mail;
	}

	public void setUser_mail(String user_mail) {
		this.user_mail = user_mail;
	}

	public String getUser_psw() {
		return user_psw;
	}

	public void setUser_psw(String user_psw) {
		this.user_psw = user_psw;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getUser_sex() {
		return user_sex;
	}

	public void setUser_sex(String user_sex) {
		this.user_sex = user_sex;
	}
}
