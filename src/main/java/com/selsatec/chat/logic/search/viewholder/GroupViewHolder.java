/*
 * Binds a group search result: the group name with the keyword highlighted, the group avatar, and
 * a secondary line that explains how the group matched.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.search.model.GroupSearchResult;
import com.selvanor.chat.http.logic.dto.GroupEntity;

import app.chat.util.Translator;

public class GroupViewHolder extends AbstractViewHolder<GroupSearchResult> {

	public GroupViewHolder(Fragment fragment, View itemView) {
		super(fragment, itemView);
	}

	/**
	 * Returns the formatted match text for types 1 and 2 and, as a side effect, makes the
	 * secondary line visible; any other type returns null and leaves visibility alone.
	 */
	private String buildContainsText(int matchType, String keyword) {
		switch (matchType) {
			case 1:
				this.moreInfoView.setVisibility(View.VISIBLE);
				return Translator.formatText(
						GroupViewHolder.this.fragment.getContext(),
						"search_contains",
						keyword);
			case 2:
				this.moreInfoView.setVisibility(View.VISIBLE);
				return Translator.formatText(
						GroupViewHolder.this.fragment.getContext(),
						"search_group_and_members_contains",
						keyword);
			default:
				return null;
		}
	}

	public void bind(String keyword, GroupSearchResult groupSearchResult, boolean isSearch) {
		Context context = GroupViewHolder.this.fragment.getContext();
		GroupEntity group = groupSearchResult.getGroup();
		// A result without a group is logged and the method returns before touching any view.
		if (group == null) {
			Log.w(GroupViewHolder.class.getSimpleName(), "GroupViewHolder中无效的GroupEntity，g=null!");
			return;
		}
		if (isSearch) {
			itemView.findViewById(com.selsatec.chat.R.id.search_result_item_categoryLL).setVisibility(View.VISIBLE);
			categoryView.setText(Translator.translate(this.fragment.getContext(), "search_scope_groups"));
		} else {
			itemView.findViewById(com.selsatec.chat.R.id.search_result_item_categoryLL).setVisibility(View.GONE);
			categoryView.setText(null);
		}

		// The default icon is set after clearing any pending load, and loading is only attempted
		// when the group id is non-null.
		Glide.with(context).clear(this.avatarView);
		this.avatarView.setImageResource(com.selsatec.chat.R.drawable.groupchat_groups_icon_default_r21px);
		if (group.getG_id() != null) {
			AvatarLoader.loadGroupAvatar(Glide.with(context),
					group.getG_id(),
					this.avatarView,
					7,
					false,
					com.selsatec.chat.R.drawable.groupchat_groups_icon_default_r21px);
		}

		String nameText = group.getG_name();
		CharSequence nameSPAText = WidgetUtils.highlightKeyword(context,
				nameText, keyword, com.selsatec.chat.R.color.common_list_light_red_for_text);
		this.nameView.setText(nameSPAText != null ? nameSPAText : nameText);

		// This must run before buildContainsText, which may set the line visible again; swapping
		// the order would hide the match text. A null result shows an empty line.
		this.moreInfoView.setVisibility(View.GONE);
		String containsText = buildContainsText(groupSearchResult.getMatchType(), keyword);
		this.moreInfoView.setText(containsText != null ? containsText : "");
	}
}
