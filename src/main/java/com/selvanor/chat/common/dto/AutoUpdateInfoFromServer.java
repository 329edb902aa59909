/*
 * Update info as sent by the server, with getters only; values come from deserialization and
 * default to false and 0 when absent.
 */
package com.selvanor.chat.common.dto;

import java.io.Serializable;

/**
 * 服务端返回的版本更新信息.
 */
public class AutoUpdateInfoFromServer implements Serializable {
	/** 客户端版本低于最新版本时为 true */
	protected boolean needUpdate = false;
	protected String latestClientAPKVercionCode;
	protected String latestClientAPKURL;
	protected long latestClientAPKFileSize = 0;

	public boolean isNeedUpdate() {
		return needUpdate;
	}

	public String getLatestClientAPKVercionCode() {
		return latestClientAPKVercionCode;
	}

	public String getLatestClientAPKURL() {
		return latestClientAPKURL;
	}

	public long getLatestClientAPKFileSize() {
		return latestClientAPKFileSize;
	}
}
