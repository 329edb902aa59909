/*
 * Shows place search results as a list of rows, each with a title and a snippet. In each title,
 * the first occurrence of the current keyword gets a coloured span. refresh replaces the results
 * and the keyword together and redraws every row. Taps are reported by adapter position to the
 * registered callback, which can look the item up in the same list.
 */
package com.selsatec.chat.logic.chat_root.sendlocation.impl;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.PoiItem;
import com.selsatec.chat.R;

import java.util.List;

import locationutil.ItemClickCallback;

/**
 * 搜索位置结果列表的适配器：标题中的搜索关键字高亮显示。
 */
public class SearchLocationListAdapter extends RecyclerView.Adapter<SearchLocationListAdapter.Holder> {
	private final Activity activity;
	/**
	 * This is a raw list whose elements are cast to PoiItem when bound. A null list is allowed and
	 * shows no rows.
	 */
	private List list;
	/**
	 * Starts empty, so nothing is highlighted until refresh passes a keyword. A null keyword also
	 * turns highlighting off.
	 */
	private String keyword = "";
	private ItemClickCallback onItemClickListener;

	public SearchLocationListAdapter(Activity activity, List list) {
		this.activity = activity;
		this.list = list;
	}

	public void refresh(List list, String keyword) {
		this.list = list;
		this.keyword = keyword;
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(ItemClickCallback onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(LayoutInflater.from(activity).inflate(R.layout.chatting_location_poi_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(final Holder holder, int position) {
		PoiItem item = (PoiItem) list.get(position);
		String title = item.getTitle() == null ? "" : item.getTitle();
		SpannableString text = new SpannableString(title);
		// Only the first match is coloured, and the match is case-sensitive. For example, title
		// "Park Road Park" with keyword "Park" gives start 0 and a span over 0..4.
		int start = TextUtils.isEmpty(keyword) ? -1 : title.indexOf(keyword);
		if (start >= 0) {
			text.setSpan(new ForegroundColorSpan(Color.parseColor("#FF3B30")), start, start + keyword.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		holder.titleView.setText(text);
		holder.contentView.setText(item.getSnippet());
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read at click time because rows can move after binding. A removed row reports
				// -1, and the tap is ignored.
				int pos = holder.getAdapterPosition();
				if (pos >= 0 && onItemClickListener != null) {
					onItemClickListener.onItemClick(pos);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return list == null ? 0 : list.size();
	}

	static class Holder extends RecyclerView.ViewHolder {
		final TextView titleView;
		final TextView contentView;

		Holder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.chatting_location_poi_list_item_tv_title);
			contentView = (TextView) itemView.findViewById(R.id.chatting_location_poi_list_item_tv_content);
		}
	}
}
