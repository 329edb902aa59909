/*
 * Base for the search result rows: it keeps the hosting fragment, which subclasses use for
 * context, translation and image loading, and looks up the four views every row layout shares.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractViewHolder<R> extends RecyclerView.ViewHolder {
	protected Fragment fragment = null;

	protected TextView categoryView;
	protected ImageView avatarView;
	protected TextView nameView;
	protected TextView moreInfoView;

	/**
	 * The ids are looked up once here; findViewById returns null for any id missing from the
	 * inflated layout, so each layout must contain all four.
	 */
	public AbstractViewHolder(Fragment fragment, View itemView) {
		super(itemView);
		this.fragment = fragment;

		this.categoryView = itemView.findViewById(com.selsatec.chat.R.id.search_result_item_categoryView);
		this.avatarView = itemView.findViewById(com.selsatec.chat.R.id.search_result_item_avatarView);
		this.nameView = itemView.findViewById(com.selsatec.chat.R.id.search_result_item_nameView);
		this.moreInfoView = itemView.findViewById(com.selsatec.chat.R.id.search_result_item_moreInfoView);
	}
}
