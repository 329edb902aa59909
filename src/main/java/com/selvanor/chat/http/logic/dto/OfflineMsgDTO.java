/*
 * Holds one offline message as six text fields, the time included, and is serializable so it can
 * be stored or sent.
 */
package com.selvanor.chat.http.logic.dto;

import java.io.Serializable;

/**
 * 一条离线消息.
 */
public class OfflineMsgDTO implements Serializable {
	protected String user_uid;
	protected String friend_user_uid;
	protected String msg_type;
	protected String msg_content;
	protected String history_time2;
	protected String fingerprint;
}
