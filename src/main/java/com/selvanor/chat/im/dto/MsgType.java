/*
 * Integer codes stored in a message body's ty field. Content kinds run 0 to 10, and system and
 * control notices start at 90.
 */
package com.selvanor.chat.im.dto;

public interface MsgType {
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_VOICE = 2;
	public static final int TYPE_GIFT$SEND = 3;
	public static final int TYPE_GIFT$GET = 4;
	public static final int TYPE_FILE = 5;
	public static final int TYPE_SHORTVIDEO = 6;//小视频
	public static final int TYPE_CONTACT = 7;//名片
	public static final int TYPE_LOCATION = 8;//位置
	public static final int TYPE_VOIP$RECORD = 9;//音视频通话记录
	public static final int TYPE_RED_PACKET = 10;//红包
	
	/**
	 * The code the group system-message factories in MsgBody4Group always set.
	 */
	public static final int TYPE_SYSTEAM$INFO = 90;//系统消息
	public static final int TYPE_REVOKE = 91;//撤回消息
	public static final int TYPE_DELETE_FOR_ALL = 92;//全体删除消息
}
