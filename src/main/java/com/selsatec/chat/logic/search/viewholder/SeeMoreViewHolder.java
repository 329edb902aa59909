/*
 * Row that invites the user to see more results in one search scope.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;

import app.chat.util.Translator;

public class SeeMoreViewHolder extends RecyclerView.ViewHolder {
	private TextView descView = null;

	public SeeMoreViewHolder(View itemView) {
		super(itemView);
		this.descView = itemView.findViewById(R.id.search_result_item_see_more_descView);
	}

	/**
	 * The scope key is translated first and the result is inserted into the "search_see_more"
	 * template.
	 */
	public void bind(String scopeKey) {
		this.descView.setText(Translator.formatText(this.itemView.getContext(),
				"search_see_more", Translator.translate(this.itemView.getContext(), scopeKey)));
	}
}
