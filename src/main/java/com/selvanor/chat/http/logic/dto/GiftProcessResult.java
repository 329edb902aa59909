/*
 * Read-only result of a gift; both values are kept as the strings the server sent.
 */
package com.selvanor.chat.http.logic.dto;

import java.io.Serializable;

/**
 * 赠送礼品的处理结果：retCode "1" 成功，"0" 积分不足；score 为赠送后的剩余积分.
 */
public class GiftProcessResult implements Serializable {
	protected String retCode;
	protected String score;

	public String getRetCode() {
		return retCode;
	}

	public String getScore() {
		return score;
	}
}
