/*
 * Holds file and short-video message data and parses it from JSON with Gson; filePath is the only
 * value that can change after construction.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 文件消息（类型 5）和短视频消息（类型 6）的元数据。
 */
public class FileMeta implements Serializable
{
	/** 文件名 */
	private String fileName;
	/** 文件内容的md5码（服务端以此存取文件） */
	private String fileMd5;
	/** 文件大小（字节） */
	private long fileLength;
	/** 文件在本机的完整路径（发送方为源文件路径，接收方为下载保存路径） */
	private String filePath;

	public FileMeta(String fileName, String fileMd5, long fileLength, String filePath)
	{
		this.fileName = fileName;
		this.fileMd5 = fileMd5;
		this.fileLength = fileLength;
		this.filePath = filePath;
	}

	/** 从JSON解析，解析失败返回null。 */
	public static FileMeta fromJSON(String json)
	{
		try
		{
			// JSON keys must match the field names; a parse error gives null instead of throwing.
			return new Gson().fromJson(json, FileMeta.class);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileMd5()
	{
		return fileMd5;
	}

	public long getFileLength()
	{
		return fileLength;
	}

	public String getFilePath()
	{
		return filePath;
	}

	/** 返回this，以便设置后直接序列化。 */
	public FileMeta setFilePath(String filePath)
	{
		this.filePath = filePath;
		return this;
	}
}
