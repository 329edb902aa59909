/*
 * List adapter for recharge records that shows each server row as one line of text.
 */
package com.selsatec.mall.logic.shop;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsatec.chat.R;

import java.util.ArrayList;
import java.util.Vector;

import app.ui.BaseListAdapter;

/**
 * 充值记录列表：每行是服务端返回的一条记录（各列的文本）.
 */
public class RecordAdapter extends BaseListAdapter {
	public RecordAdapter(Activity context) {
		super(context, R.layout.common_score_recharge_history_list_item);
	}

	public void setItems(ArrayList<Vector<String>> items) {
		// Null becomes an empty list, so the count is 0 instead of the adapter throwing.
		this.items = items == null ? new ArrayList() : items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when there is no recycled view to reuse.
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, parent, false);
		}
		Vector<String> row = (Vector<String>) getItem(position);
		((TextView) convertView.findViewById(R.id.common_score_recharge_history_list_item_text)).setText(TextUtils.join("  ", row));
		return convertView;
	}
}
