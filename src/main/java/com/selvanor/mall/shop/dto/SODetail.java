/*
 * Serializable sales-order line item whose fields are all strings, quantity and unit price
 * included. getPurchase_amount computes the line subtotal on each call instead of storing it.
 */
package com.selvanor.mall.shop.dto;

import java.io.Serializable;

import util.StringUtils;

public class SODetail implements Serializable {

	/**
	 * Fixed so that serialized data keeps matching this class while its fields stay the same.
	 */
	private static final long serialVersionUID = -7338600822713798025L;
	
	private String appender;
	private String color_desc = null;
	private String color_id;
	private String device_id;
	private String is_evaluate;
	private String order_id;
	private String purchase_price;
	private String purchase_quantity;
	private String so_detail_id;
	
	public String getAppender() {
		return appender;
	}
	public String getColor_desc() {
		return color_desc;
	}
	
	public String getColor_id() {
		return color_id;
	}

	public String getDevice_id() {
		return device_id;
	}

	public String getIs_evaluate() {
		return is_evaluate;
	}
	public String getOrder_id() {
		return order_id;
	}
	
	/**
	 * 小计 */
	public String getPurchase_amount() {
		return String.valueOf(StringUtils.round(StringUtils.toDouble(purchase_quantity) * StringUtils.toDouble( purchase_price), 2, false));
	}
	
	public String getPurchase_price() {
		return purchase_price;
	}
	public String getPurchase_quantity() {
		return purchase_quantity;
	}
	public String getSo_detail_id() {
		return so_detail_id;
	}
	/**
	 * Compares from the constant side, so a null or unset flag counts as not evaluated, and only
	 * "1" counts as evaluated.
	 */
	public boolean isEvaludated(){
		return "1".equals(this.getIs_evaluate());
	}
	public void setAppender(String appender) {
		this.appender = appender;
	}
	public void setColor_desc(String color_desc) {
		this.color_desc = color_desc;
	}
	public void setColor_id(String color_id) {
		this.color_id = color_id;
	}
	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}
	public void setIs_evaluate(String is_evaluate) {
		this.is_evaluate = is_evaluate;
	}
	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}
	/**
	 * Stored unparsed, so a value that is not a number only shows up when getPurchase_amount
	 * converts it.
	 */
	public void setPurchase_price(String purchase_price) {
		this.purchase_price = purchase_price;
	}
	public void setPurchase_quantity(String purchase_quantity) {
		this.purchase_quantity = purchase_quantity;
	}
	public void setSo_detail_id(String so_detail_id) {
		this.so_detail_id = so_detail_id;
	}
}
