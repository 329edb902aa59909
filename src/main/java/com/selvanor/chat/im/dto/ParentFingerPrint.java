/*
 * Contract for bodies that carry a parent message fingerprint, read and replaced through one
 * getter and setter pair.
 */
package com.selvanor.chat.im.dto;

/**
 * 带有父消息指纹（如群消息所属的原始消息）的消息体.
 */
public interface ParentFingerPrint {
	String getParentFp();

	void setParentFp(String parentFp);
}
