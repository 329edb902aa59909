/*
 * Adds this application's processor codes to SysProcessorConst, as distinct values from 1008 to
 * 1018.
 */
package com.selvanor.chat.common.dto.cnst;

import com.selvanor.framework.dto.SysProcessorConst;

public interface MyProcessorConst extends SysProcessorConst {
	int PROCESSOR_LOGIC = 1008;

	int PROCESSOR_CHECK_UPDATE_4A = 1010;// 检查更新
	int PROCESSOR_LOGIN$CHECKUPDATE_4A = 1009;
	int PROCESSOR_UPLOAD_BINARY = 1011;// 上传二进制文件
	int PROCESSOR_GIFT = 1012;
	/**
	 * Deprecated. 1017 carries the same login comment.
	 */
	@Deprecated
	int PROCESSOR_LOGIN_4ALL = 1013;//用户登录
	int PROCESSOR_ADMIN = 1014;
	int PROCESSOR_FILE = 1015;

	int PROCESSOR_GROUP_CHAT = 1016;
	int PROCESSOR_LOGIN_4ALL_V2 = 1017;//用户登录
	int PROCESSOR_RED_PACKET = 1018;
}
