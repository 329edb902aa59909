/*
 * Integer codes naming the server's logic services, such as registration, roster, messages, groups
 * and red packets. The codes are unique but not contiguous: 1 to 5, 10, and 21 to 27.
 */
package com.selvanor.chat.http.logic.dto;

public interface JobDispatchConst {
	public static final int LOGIC_REGISTER = 1;// 注册管理
	public static final int LOGIC_ROSTER = 2;// 花名册服务
	public static final int LOGIC_SNS = 3;// Social Network Server
	public static final int LOGIC_MESSAGES = 4;// 消息交流服务
	public static final int LOGIC_DELETE$FRIEND = 5;// 删除好友服务

	public static final int LOGIC_MGR$PROFILE = 10;// 个人资料管理服务

	public static final int LOGIC_GIFTANDSCORE = 21;// 礼物以及积分管理服务service

	public static final int LOGIC_MSG$PUSH = 22;// 消息推送服务

	public static final int LOGIC_FILE_MGR = 23;// 文件交流管理

	public static final int LOGIC_GROUP_BASE_MGR = 24;//群组服务

	public static final int LOGIC_GROUP_QUERY_MGR = 25;//群信息拉取服务
	public static final int LOGIC_COMMON_QUERY_MGR = 26;//公共信息拉取服务

	public static final int LOGIC_RED_PACKET = 27;//红包服务

}
