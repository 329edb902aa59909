/*
 * Lists the cart's order lines on the order-confirmation screen and reports the cart total to a
 * subclass through onTotalChanged. The constructor finds the ListView in the activity, attaches a
 * GoodsAdapter fed from the cart held by MallContext, then reports the starting total. Row buttons
 * change a line's quantity or remove the line, and each notifyDataSetChanged on the adapter
 * re-renders the rows and reports the total again.
 */
package com.selsatec.mall.logic.shop;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.mall.MallContext;
import com.selvanor.mall.shop.dto.Device;
import com.selvanor.mall.shop.dto.SODetail;

import display.DeviceImageResolver;
import app.ui.BaseListAdapter;
import ui.ConfirmCallback;
import util.StringUtils;

import java.util.ArrayList;

/**
 * 购买确认 - 交易信息
 */
public abstract class OrderConfirmGoodsView {
	private Activity activity;

	/**
	 * Order matters: initView must create the adapter before anything reads it, and the activity's
	 * content view must already be set or findViewById returns null and setAdapter fails.
	 * onTotalChanged runs inside this constructor, so a subclass override runs before the
	 * subclass's own field initialisers.
	 */
	public OrderConfirmGoodsView(Activity activity) {
		this.activity = activity;
		initView();
		initData();
		onTotalChanged(MallContext.get(activity).getCart().getTotalAmount());
		initEvents();
	}

	/**
	 * 交易总额变化
	 *
	 * @param amount
	 */
	protected abstract void onTotalChanged(double amount);

	/**
	 * 交易额
	 */
	public double getTotalPrice() {
		// Reads the cart rather than the adapter, summing each cart line's stored purchase amount.
		return MallContext.get(activity).getCart().getTotalAmount();
	}

	private void initData() {
	}

	private ListView goodsListView;
	private GoodsAdapter adapter;

	private void initView() {
		goodsListView = (ListView) activity.findViewById(R.id.common_mall_shop_layout_order_confirm_goods_listView);
		adapter = new GoodsAdapter(activity);
		goodsListView.setAdapter(adapter);
	}

	private void initEvents() {
	}

	/**
	 * 列表数据
	 */
	public ArrayList getDetails() {
		// Returns the base adapter's data, which createListData fills from the cart.
		return adapter.getData();
	}

	/**
	 * 是否有商品
	 */
	public boolean hasGoods() {
		ArrayList details = getDetails();
		if (details.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 购物车适配器
	 */
	private class GoodsAdapter extends BaseListAdapter {

		public GoodsAdapter(Activity activity) {
			super(activity, R.layout.common_mall_shop_layout_order_confirm_good_list_item);
		}

		/**
		 * Supplies the cart's own details list, the same ArrayList object that ShopCart.getDetails
		 * returns.
		 */
		@Override
		protected ArrayList createListData() {
			ArrayList details = MallContext.get(activity).getCart().getDetails();
			return details;
		}

		protected int lastPosition = -1;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A null convertView means there is no row to recycle, so a fresh row is inflated and
			// given new listeners.
			boolean inflate = false;
			if (convertView == null) {
				inflate = true;
			}
			SODetail detail = (SODetail) items.get(position);

			View view = convertView;
			if (inflate) {
				view = inflater.inflate(layoutId, null);
			}
			ImageView goodPicView = (ImageView) view.findViewById(R.id.common_mall_shop_layout_order_confirm_good_item_goodPicView);
			TextView goodNameView = (TextView) view.findViewById(R.id.common_mall_shop_layout_order_confirm_good_item_goodNameView);
			TextView forSexView = (TextView) view.findViewById(R.id.common_mall_shop_layout_order_confirm_good_item_forSexView);
			TextView goodDescView = (TextView) view.findViewById(R.id.common_mall_shop_layout_order_confirm_good_item_goodDescView);
			EditText quantityEdit = (EditText) view.findViewById(R.id.common_mall_shop_layout_order_confirm_good_item_quantityEdit);
			TextView goodPriceCurrencyView = (TextView) view.findViewById(R.id.common_mall_shop_layout_order_confirm_good_item_goodPriceCurrencyView);
			TextView goodPriceView = (TextView) view.findViewById(R.id.common_mall_shop_layout_order_confirm_good_item_goodPriceView);
			TextView goodColorView = (TextView) view.findViewById(R.id.common_mall_shop_layout_order_confirm_good_item_goodColorDescView);
			View goodQuantityReduceBtn = view.findViewById(R.id.common_mall_shop_layout_order_confirm_good_item_quantityReduceBtn);
			View goodQuantityPlusBtn = view.findViewById(R.id.common_mall_shop_layout_order_confirm_good_item_quantityPlusBtn);
			Button delBtn = (Button) view.findViewById(R.id.common_mall_shop_layout_order_confirm_good_item_delBtn);

			// Listeners are made once per inflated row and kept in the button tags, so later binds
			// can fetch them from a recycled row. Each quantity listener is tied to this row's
			// EditText, with step -1 for minus and +1 for plus.
			if (inflate) {
				QuantityClickListener reduceListener = new QuantityClickListener(quantityEdit, -1);
				goodQuantityReduceBtn.setOnClickListener(reduceListener);
				goodQuantityReduceBtn.setTag(reduceListener);

				QuantityClickListener plusListener = new QuantityClickListener(quantityEdit, 1);
				goodQuantityPlusBtn.setOnClickListener(plusListener);
				goodQuantityPlusBtn.setTag(plusListener);

				DeleteClickListener delListener = new DeleteClickListener();
				delBtn.setOnClickListener(delListener);
				delBtn.setTag(delListener);
			}

			// Product details come from the device catalogue by the line's device id, and the
			// short name picks both the image and the shown name.
			Device good = MallContext.get(activity).getDevices().getDevice(detail.getDevice_id());
			goodPicView.setImageResource(DeviceImageResolver.getImageResource(good.getDevice_short_name()));
			goodNameView.setText(good.getDevice_short_name());
			// A for_sex of "1" shows the male label, and any other value shows the female one.
			forSexView.setText(good.getFor_sex().equals("1") ? R.string.common_general_male : R.string.common_general_female);
			goodDescView.setText(good.getDevice_desc());
			quantityEdit.setText(detail.getPurchase_quantity());
			goodPriceCurrencyView.setText(DeviceImageResolver.CURRENCY);
			goodPriceView.setText(detail.getPurchase_price());
			goodColorView.setText(detail.getColor_desc());

			// Reused rows keep their listeners; only the row position is refreshed
			((QuantityClickListener) goodQuantityPlusBtn.getTag()).setPosition(position);
			((QuantityClickListener) goodQuantityReduceBtn.getTag()).setPosition(position);
			((DeleteClickListener) delBtn.getTag()).setPosition(position);

			return view;
		}

		/**
		 * Besides refreshing the rows, this recomputes the cart total and passes it to
		 * onTotalChanged, so each quantity change also updates the shown total.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			onTotalChanged(MallContext.get(activity).getCart().getTotalAmount());
			initEvents();
		}

		private class QuantityClickListener implements View.OnClickListener {
			private int step;
			private EditText quantityEdit;
			private int position = 0;

			public QuantityClickListener(EditText quantityEdit, int step) {
				this.step = step;
				this.quantityEdit = quantityEdit;
			}

			public void setPosition(int position) {
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				selectedPosition = position;
				// The start value is the EditText text, not the SODetail. Example: text "2" with
				// step -1 gives 1, stored as "1". Text "1" with step -1 gives 0, which fails the
				// check and only shows the error toast.
				int currVal = StringUtils.toInt(quantityEdit.getText().toString()) + step;
				if (currVal > 0) {
					SODetail detail = (SODetail) getData().get(selectedPosition);
					detail.setPurchase_quantity(String.valueOf(currVal));
					notifyDataSetChanged();
				} else {
					WidgetUtils.showToast(inflater.getContext(), activity.getString(R.string.common_mall_shop_order_confirm_good_list_count_validate), WidgetUtils.ToastType.ERROR);
				}
			}
		}

		/**
		 * Asks for confirmation, then removes the row at this listener's current position.
		 */
		private class DeleteClickListener implements View.OnClickListener {
			int position = 0;

			public void setPosition(int position) {
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				WidgetUtils.areYouSure(inflater.getContext(), activity.getString(R.string.common_mall_shop_shop_car_sure_delete), new ConfirmCallback() {
					@Override
					public void onConfirm(Object obj) {
						getGoodsAdapter().removeItem(position);
					}
				});
			}

			/**
			 * Gives the anonymous callback a handle on the enclosing adapter, where a bare this
			 * would mean the callback itself.
			 */
			final GoodsAdapter getGoodsAdapter() {
				return GoodsAdapter.this;
			}
		}

		/**
		 * Position of the row whose plus or minus button was pressed last, set before that row's
		 * SODetail is fetched.
		 */
		private int selectedPosition;
	}
}
