/*
 * Response envelope with a success flag, an error code and an untyped return value that callers
 * cast or parse themselves.
 */
package com.selvanor.framework.dto;

import java.io.Serializable;

/**
 * 服务端对一次请求的应答：success 表示处理成功，returnValue 为返回数据（通常是JSON文本），
 * 失败时 code 为错误码（1 表示token已失效）.
 */
public class DataFromServer implements Serializable {
	/** 失败码：token无效或已过期 */
	public static final int CODE_TOKEN_INVALID = 1;

	/**
	 * A fresh instance reads as failed with code 0 until setSuccess(true) is called.
	 */
	protected boolean success = false;
	protected int code = 0;
	protected Object returnValue = null;

	/**
	 * Produces the same state as a new instance, since success already starts false: code 0 and a
	 * null returnValue.
	 */
	public static DataFromServer createDefaultFailed() {
		DataFromServer dfs = new DataFromServer();
		dfs.setSuccess(false);
		return dfs;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public Object getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(Object returnValue) {
		this.returnValue = returnValue;
	}
}
