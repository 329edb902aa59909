/*
 * Screen that only sets its layout and title; it loads no data and binds no listeners.
 */
package com.selsatec.mall.logic.shop;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

/**
 * 订单管理界面（旧商城；其订单服务端不在本工程中，列表为空）.
 */
public class OrderManageActivity extends ActivityRoot {
	@Override
	protected void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.common_mall_order_manage_activity);
		setTitle(R.string.common_mall_order_manage_title);
	}

	/**
	 * Left empty on purpose: nothing on this screen needs a listener.
	 */
	@Override
	protected void bindListeners() {
	}
}
