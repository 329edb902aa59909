/*
 * Holds a location message's title, address, coordinates and preview image name. It is built
 * either from a selected POI by the picker or from JSON with Gson.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 位置消息（消息类型 8）的元数据。
 */
public class LocationMeta implements Serializable
{
	/** 位置标题（如POI名称） */
	private String locationTitle;
	/** 位置详细地址 */
	private String locationContent;
	/** 经度 */
	private double longitude;
	/** 纬度 */
	private double latitude;
	/** 地图预览图的文件名 */
	private String prewviewImgFileName;

	/**
	 * Leaves every field at its default: null strings and 0.0 coordinates.
	 */
	public LocationMeta()
	{
	}

	/**
	 * Longitude comes before latitude here; passing them in the other order stores swapped
	 * coordinates without any error.
	 */
	public LocationMeta(String locationTitle, String locationContent, double longitude, double latitude, String prewviewImgFileName)
	{
		this.locationTitle = locationTitle;
		this.locationContent = locationContent;
		this.longitude = longitude;
		this.latitude = latitude;
		this.prewviewImgFileName = prewviewImgFileName;
	}

	/** 从JSON解析，解析失败返回null。 */
	public static LocationMeta fromJSON(String json)
	{
		try
		{
			// Field names are the JSON keys Gson matches, so renaming a field breaks parsing of
			// existing JSON; any error gives null.
			return new Gson().fromJson(json, LocationMeta.class);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public String getLocationTitle()
	{
		return locationTitle;
	}

	public String getLocationContent()
	{
		return locationContent;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public String getPrewviewImgFileName()
	{
		return prewviewImgFileName;
	}

	/**
	 * Set after construction, since the POI picker creates the meta with a null preview name.
	 */
	public void setPrewviewImgFileName(String prewviewImgFileName)
	{
		this.prewviewImgFileName = prewviewImgFileName;
	}
}
