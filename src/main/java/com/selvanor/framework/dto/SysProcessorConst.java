package com.selvanor.framework.dto;

/**
 * 框架级的处理器ID常量（业务处理器ID见 MyProcessorConst）.
 */
public interface SysProcessorConst {
	/** 注销登录 */
	int PROCESSOR_LOGOUT = -2;
}
