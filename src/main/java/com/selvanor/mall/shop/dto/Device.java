/*
 * Read-only product record with four string fields and getters only, so its values can only be
 * filled reflectively, for example by JSON parsing. The price is kept as text.
 */
package com.selvanor.mall.shop.dto;

import java.io.Serializable;

/**
 * 商品（设备）.
 */
public class Device implements Serializable {
	private String device_short_name;
	private String device_desc;
	private String for_sex;
	private String sale_price;

	public String getDevice_short_name() {
		return device_short_name;
	}

	public String getDevice_desc() {
		return device_desc;
	}

	public String getFor_sex() {
		return for_sex;
	}

	public String getSale_price() {
		return sale_price;
	}
}
