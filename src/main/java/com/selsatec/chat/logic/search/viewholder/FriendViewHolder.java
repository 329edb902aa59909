/*
 * Binds a user to a search row, choosing between the friend remark and the nickname for the title
 * and highlighting the keyword in whichever text is shown. When a remark exists but does not
 * contain the keyword, the nickname moves to the secondary line so the match stays visible. The
 * avatar is reset to a default drawable and then loaded only when a file name is present.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.text.SpannableStringBuilder;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.cache.AvatarLoader;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.chat.util.Translator;

import util.StringUtils;

public class FriendViewHolder extends AbstractViewHolder<UserEntity> {

	public FriendViewHolder(Fragment fragment, View itemView) {
		super(fragment, itemView);
	}

	public void bind(String keyword, UserEntity user, boolean isSearch) {
		if (isSearch) {
			itemView.findViewById(com.selsatec.chat.R.id.search_result_item_categoryLL).setVisibility(View.VISIBLE);
			categoryView.setText(Translator.translate(this.fragment.getContext(), "search_scope_friends"));
		} else {
			itemView.findViewById(com.selsatec.chat.R.id.search_result_item_categoryLL).setVisibility(View.GONE);
			categoryView.setText(null);
		}
		// Hidden first because a recycled holder may still show the line from an earlier bind;
		// only the remark-without-match case turns it back on.
		this.moreInfoView.setVisibility(View.GONE);

		String nicknameText = user.getNickname();
		String remarkText = user.getFriendRemark();
		boolean remarkIsEmpty = StringUtils.isEmpty(remarkText, true);
		boolean remarkContainsWords = false;
		// Case-insensitive test; a null keyword leaves this false, which sends a non-blank remark
		// down the branch that also shows the nickname.
		if (!remarkIsEmpty && keyword != null) {
			remarkContainsWords = remarkText.toLowerCase().contains(keyword.toLowerCase());
		}

		if (!remarkIsEmpty) {
			if (remarkContainsWords) {
				CharSequence nicknameSPAText = WidgetUtils.highlightKeyword(this.fragment.getContext(),
						remarkText, keyword, com.selsatec.chat.R.color.common_list_light_red_for_text);

				this.nameView.setText(nicknameSPAText != null ? nicknameSPAText : remarkText);
			} else {
				this.nameView.setText(remarkText);

				this.moreInfoView.setVisibility(View.VISIBLE);
				CharSequence nicknameSPAText = WidgetUtils.highlightKeyword(this.fragment.getContext(),
						nicknameText, keyword, com.selsatec.chat.R.color.common_list_light_red_for_text);
				// Example: remark "Boss", nickname "alice", keyword "ali": the title shows "Boss"
				// and this line shows the translated prefix followed by the highlighted nickname;
				// if highlighting returns null the bare nickname appears without the prefix.
				this.moreInfoView.setText(nicknameSPAText != null ? new SpannableStringBuilder(
						Translator.translate(this.fragment.getContext(), "search_nickname_prefix")).append(
						nicknameSPAText) : nicknameText);
			}
		} else {
			CharSequence nicknameSPAText = WidgetUtils.highlightKeyword(this.fragment.getContext(),
					nicknameText, keyword, com.selsatec.chat.R.color.common_list_light_red_for_text);
			this.nameView.setText(nicknameSPAText != null ? nicknameSPAText : nicknameText);
		}

		// Clearing the pending load stops an image requested for this view's previous user from
		// arriving after the default is set.
		Glide.with(this.fragment).clear(this.avatarView);
		this.avatarView.setImageResource(com.selsatec.chat.R.drawable.default_avatar_for_contact_40dp_21pxround);
		String avatarFileName = user.getUserAvatarFileName();
		if (!StringUtils.isEmpty(avatarFileName, true)) {
			AvatarLoader.loadImageForFragment(this.fragment,
					user.getUser_uid(),
					avatarFileName,
					this.avatarView,
					7,
					com.selsatec.chat.R.drawable.default_avatar_for_contact_40dp_21pxround,
					false,
					false);
		}
	}
}
