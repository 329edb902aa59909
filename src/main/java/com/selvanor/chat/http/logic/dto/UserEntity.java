/*
 * Holds a user's profile as plain string fields, plus an online flag. online() and offline() set
 * the flag and then notify every observer registered through the static add and remove methods.
 * The observer list is static, so one registration hears status changes from every instance. Each
 * notification carries a String array of uid, "1" or "0", and nickname. java.util.Observable calls
 * the observers synchronously on the thread that called online or offline.
 */
package com.selvanor.chat.http.logic.dto;

import java.io.Serializable;
import java.util.Observable;
import java.util.Observer;

/**
 * 用户信息（当前登录用户、好友、陌生人共用）。好友相关字段（备注、电话、描述）仅对好友有意义.
 */
public class UserEntity implements Serializable {
	/** 在线状态：0 离线，1 在线 */
	public static final int LIVE_STATUS_OFFLINE = 0;
	public static final int LIVE_STATUS_ONLINE = 1;

	/** 好友上下线通知的观察者们，通知数据为 String[]{uid, "1"/"0", 昵称} */
	private static final LiveStatusObservable liveStatusObs = new LiveStatusObservable();

	protected String user_uid;
	protected String nickname;
	/**
	 * Only the exact string "1" counts in isMan; "0", null or any other value gives false.
	 */
	protected String user_sex;// "1" 男，"0" 女
	protected String user_mail;
	protected String user_type;
	protected String phoneNum;
	protected String whatsUp;
	protected String userDesc;
	protected String userAvatarFileName;
	protected String friendRemark;
	protected String friendMobileNum;
	protected String friendMoreDesc;
	protected String maxFriend;
	protected String register_time;
	protected String latest_login_time;
	protected String mustVersion4A;// 最低必须的Android版本号
	protected String mustVersionDesc4A;
	protected String token;
	protected String ex1;
	protected String ex10;
	/**
	 * Starts offline, so a newly built or deserialized user reads as offline until online() or
	 * setLiveStatus runs.
	 */
	protected int liveStatus = LIVE_STATUS_OFFLINE;

	public static void addLiveStatusChangeObs(Observer obs) {
		liveStatusObs.addObserver(obs);
	}

	public static void removeLiveStatusChangeObs(Observer obs) {
		liveStatusObs.deleteObserver(obs);
	}

	/** 标记为在线并通知观察者 */
	public void online() {
		this.liveStatus = LIVE_STATUS_ONLINE;
		// The array is built from the current field values, so an unset uid or nickname reaches
		// observers as null.
		liveStatusObs.fire(new String[]{user_uid, "1", nickname});
	}

	/** 标记为离线并通知观察者 */
	public void offline() {
		this.liveStatus = LIVE_STATUS_OFFLINE;
		liveStatusObs.fire(new String[]{user_uid, "0", nickname});
	}

	public boolean isOnline() {
		// Only 1 counts as online, so any other int stored through setLiveStatus reads as offline.
		return liveStatus == LIVE_STATUS_ONLINE;
	}

	public boolean isMan() {
		return "1".equals(user_sex);
	}

	/** 有备注时显示备注，否则显示昵称 */
	public String getNickNameWithRemark() {
		// A remark of only spaces falls back to the nickname. A non-blank remark is returned
		// untrimmed, so " Bob " comes back with its spaces.
		if (friendRemark != null && friendRemark.trim().length() > 0) {
			return friendRemark;
		}
		return nickname;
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

	public String getUser_sex() {
		return user_sex;
	}

	public void setUser_sex(String user_sex) {
		this.user_sex = user_sex;
	}

	public String getUser_mail() {
		return user_mail;
	}

	public void setUser_mail(String user_mail) {
		this.user_mail = user_mail;
	}

	public String getUserType() {
		return user_type;
	}

	public void setUserType(String userType) {
		this.user_type = userType;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public String getWhatsUp() {
		return whatsUp;
	}

	public void setWhatsUp(String whatsUp) {
		this.whatsUp = whatsUp;
	}

	public String getUserDesc() {
		return userDesc;
	}

	public void setUserDesc(String userDesc) {
		this.userDesc = userDesc;
	}

	public String getUserAvatarFileName() {
		return userAvatarFileName;
	}

	public void setUserAvatarFileName(String userAvatarFileName) {
		this.userAvatarFileName = userAvatarFileName;
	}

	public String getFriendRemark() {
		return friendRemark;
	}

	public void setFriendRemark(String friendRemark) {
		this.friendRemark = friendRemark;
	}

	public String getFriendMobileNum() {
		return friendMobileNum;
	}

	public void setFriendMobileNum(String friendMobileNum) {
		this.friendMobileNum = friendMobileNum;
	}

	public String getFriendMoreDesc() {
		return friendMoreDesc;
	}

	public void setFriendMoreDesc(String friendMoreDesc) {
		this.friendMoreDesc = friendMoreDesc;
	}

	public String getMaxFriend() {
		return maxFriend;
	}

	public String getRegister_time() {
		return register_time;
	}

	public void setRegister_time(String register_time) {
		this.register_time = register_time;
	}

	public String getLatest_login_time() {
		return latest_login_time;
	}

	public void setLatest_login_time(String latest_login_time) {
		this.latest_login_time = latest_login_time;
	}

	public String getMustVersion4A() {
		return mustVersion4A;
	}

	public String getMustVersionDesc4A() {
		return mustVersionDesc4A;
	}

	public String getToken() {
		return token;
	}

	public String getEx1() {
		return ex1;
	}

	public String getEx10() {
		return ex10;
	}

	public int getLiveStatus() {
		return liveStatus;
	}

	/**
	 * Changes the flag without firing, so observers are not told about changes made here.
	 */
	public void setLiveStatus(int liveStatus) {
		this.liveStatus = liveStatus;
	}

	/**
	 * Observable ignores notifyObservers unless setChanged was called first. setChanged is
	 * protected, so this subclass exposes the two calls as one step.
	 */
	private static class LiveStatusObservable extends Observable {
		void fire(Object data) {
			setChanged();
			notifyObservers(data);
		}
	}
}
