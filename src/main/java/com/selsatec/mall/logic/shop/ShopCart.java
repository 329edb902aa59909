/*
 * Holds the cart as a list of SODetail lines and computes its total amount and quantity from the
 * lines' string fields. addGoods merges repeat additions of the same device and color into one
 * line and returns that line's new quantity.
 */
package com.selsatec.mall.logic.shop;

import android.app.Activity;

import com.selsatec.mall.MallContext;
import com.selvanor.mall.shop.dto.Device;
import com.selvanor.mall.shop.dto.SODetail;

import util.StringUtils;

import java.util.ArrayList;

public class ShopCart {
	/**
	 * getDetails returns this list itself, not a copy, so list adapters see and change the live
	 * cart.
	 */
	private ArrayList details = new ArrayList();

	public ArrayList getDetails() {
		return details;
	}

	/**
	 * 添加商品到购物车
	 *
	 * @param activity
	 * @param deviceId
	 * @param colorId
	 * @param quantity
	 * @return 购物车中该商品的数量
	 */
	public int addGoods(Activity activity, String deviceId, String colorId, String colorDesc, int quantity) {
		// Existing line: a stored "2" plus quantity 3 becomes "5" and 5 is returned, and colorDesc
		// keeps its first value. A new line takes its price from the catalogue's sale price.
		SODetail detail = findDetail(deviceId, colorId);
		if (detail != null) {
			int currQuant = Integer.parseInt(detail.getPurchase_quantity()) + quantity;
			detail.setPurchase_quantity(String.valueOf(currQuant));
			return currQuant;
		} else {
			Device good = MallContext.get(activity).getDevices().getDevice(deviceId);
			detail = new SODetail();
			detail.setDevice_id(deviceId);
			detail.setColor_id(colorId);
            detail.setColor_desc(colorDesc);
			detail.setPurchase_quantity(String.valueOf(quantity));
			detail.setPurchase_price(good.getSale_price());
			details.add(detail);
			return quantity;
		}
	}

	/**
	 * 清空购物车
	 */
	public void clear() {
		details.clear();
	}

	/**
	 * 查找购物车中是否有对应品牌和颜色的订单
	 */
	public SODetail findDetail(String deviceId, String colorId) {
		ArrayList details = getDetails();
		for (Object detObj : details) {
			SODetail det = (SODetail) detObj;
			// The first line matching both ids wins, and null is returned when none matches.
			if (det.getDevice_id().equals(deviceId)) {
				if (det.getColor_id().equals(colorId)) {
					return det;
				}
			}
		}
		return null;
	}

	/**
	 * 总金额
	 */
	public double getTotalAmount() {
		ArrayList details = getDetails();
		double totalAmount = 0;

		for (Object goodObj : details) {
			SODetail detail = ((SODetail) goodObj);
			totalAmount += StringUtils.toDouble(detail.getPurchase_amount());
		}
		return totalAmount;
	}

	/**
	 * 总数量
	 */
	public int getTotalQuantity() {
		ArrayList details = getDetails();
		int totalQuantity = 0;

		for (Object goodObj : details) {
			SODetail good = ((SODetail) goodObj);
			totalQuantity += StringUtils.toInt(good.getPurchase_quantity());
		}
		return totalQuantity;
	}
}
