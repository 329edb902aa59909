/*
 * Immutable, Serializable description of one shared item. A text item carries its string with
 * text/plain, while image and file items carry a local path, display name and MIME type. The
 * factories fix the type, and getImageFileName and getFilePath read the same path field.
 */
package com.selsatec.chat.logic.main;

import java.io.Serializable;

public class SystemSharePayload implements Serializable {
	/**
	 * An instance written under a different value fails to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 2026080301L;

	public static final int TYPE_TEXT = 1;
	public static final int TYPE_IMAGE = 2;
	public static final int TYPE_FILE = 3;

	private final int type;
	private final String text;
	private final String filePath;
	private final String displayName;
	private final String mimeType;

	private SystemSharePayload(int type, String text, String filePath, String displayName, String mimeType) {
		this.type = type;
		this.text = text;
		this.filePath = filePath;
		this.displayName = displayName;
		this.mimeType = mimeType;
	}

	public static SystemSharePayload text(String text) {
		return new SystemSharePayload(TYPE_TEXT, text, null, null, "text/plain");
	}

	public static SystemSharePayload image(String imageFileName, String displayName, String mimeType) {
		return new SystemSharePayload(TYPE_IMAGE, null, imageFileName, displayName, mimeType);
	}

	/**
	 * Accepts any type value, but isText, isImage and isFile only recognize the three constants.
	 */
	public static SystemSharePayload localFile(int type, String filePath, String displayName, String mimeType) {
		return new SystemSharePayload(type, null, filePath, displayName, mimeType);
	}

	public int getType() {
		return type;
	}

	public boolean isText() {
		return type == TYPE_TEXT;
	}

	public boolean isImage() {
		return type == TYPE_IMAGE;
	}

	public boolean isFile() {
		return type == TYPE_FILE;
	}

	public String getText() {
		return text;
	}

	public String getImageFileName() {
		return filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getMimeType() {
		return mimeType;
	}
}
