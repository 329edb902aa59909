/*
 * Binds a conversation-level search summary: one row per chat, showing either the single matching
 * message with its date or a count of matches, plus the chat's name and avatar. Chat type 0 is
 * treated as a one-to-one chat keyed by user id and every other type as a group keyed by group id.
 * resolveName is shared with MsgDetailViewHolder as the last fallback for user names.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.chat.util.Translator;
import app.config.AppComponents;

import model.RecentChatItem;

import util.StringUtils;

public class MsgSummaryViewHolder extends AbstractViewHolder<MsgSummaryContentDTO> {
	protected TextView dateView;

	public MsgSummaryViewHolder(Fragment fragment, View itemView) {
		super(fragment, itemView);
		this.dateView = itemView.findViewById(com.selsatec.chat.R.id.search_result_item_dateView);
	}

	/**
	 * Returns the display name of the data-cache item found with key 8 for this id or, when none
	 * exists, the translated stranger text formatted with the id itself.
	 */
	public static String resolveName(String dataId) {
		AppComponents appHelper = MyApplication.getInstance().getAppHelper();
		RecentChatItem recent = appHelper.getDataCache().findItem(8, dataId);
		return recent != null
				? recent.getDisplayName()
				: Translator.formatText(MyApplication.getInstance(), "search_stranger_uid", dataId);
	}

	public void bind(String keyword, MsgSummaryContentDTO msgSummaryContent, boolean isSearch) {
		if (isSearch) {
			itemView.findViewById(com.selsatec.chat.R.id.search_result_item_categoryLL).setVisibility(View.VISIBLE);
			categoryView.setText(Translator.translate(this.fragment.getContext(), "search_scope_chat_history"));
		} else {
			itemView.findViewById(com.selsatec.chat.R.id.search_result_item_categoryLL).setVisibility(View.GONE);
			categoryView.setText(null);
		}

		// Only an exact count of 1 shows the message; 0 and anything above 1 take the count
		// branch, e.g. a count of 5 formats "search_related_chat_records" with 5 and hides the
		// date.
		if (msgSummaryContent.getResultCount() == 1) {
			this.dateView.setVisibility(View.VISIBLE);
			this.dateView.setText(TimeToolKit.getTimeStringAutoShort2(
					TimeToolKit.getDateTime(msgSummaryContent.getDate()),
					false,
					false));

			String contentText = msgSummaryContent.getText();
			CharSequence contentSPAText = WidgetUtils.highlightKeyword(this.fragment.getContext(), contentText, keyword
					, com.selsatec.chat.R.color.common_list_light_red_for_text);
			this.moreInfoView.setText(contentSPAText != null ? contentSPAText : contentText);
		} else {
			this.dateView.setVisibility(View.GONE);
			// The date text is also cleared so the hidden view does not carry an earlier row's
			// value.
			this.dateView.setText(null);

			this.moreInfoView.setText(Translator.formatText(this.fragment.getContext(),
					"search_related_chat_records",
					msgSummaryContent.getResultCount()));
		}

		Glide.with(this.fragment).clear(this.avatarView);

		if (msgSummaryContent.getChatType() == 0) {
			this.avatarView
					.setImageResource(com.selsatec.chat.R.drawable.default_avatar_for_contact_40dp_21pxround);

			String nameText = "";
			String dataId = msgSummaryContent.getDataId();
			if (dataId != null) {
				AppComponents appHelper = MyApplication.getInstance().getAppHelper();
				String friendUid = dataId;
				UserEntity friend = appHelper.getAvatarCache().findUser(friendUid);

				String avatarFileName;
				boolean isAvatarEmpty;
				// A cached friend supplies both avatar and name, and the flag is true only when
				// its file name is blank; without one, the data-cache file name and resolveName
				// are used and the flag is always true.
				if (friend != null) {
					avatarFileName = friend.getUserAvatarFileName();
					nameText = friend.getNickNameWithRemark();
					isAvatarEmpty = StringUtils.isEmpty(avatarFileName, true);
				} else {
					RecentChatItem recent = appHelper.getDataCache().findItem(8, friendUid);
					avatarFileName = recent != null ? recent.getAvatarFileName() : null;
					nameText = resolveName(friendUid);
					isAvatarEmpty = true;
				}

				AvatarLoader.loadImageForFragment(this.fragment,
						friendUid,
						avatarFileName,
						this.avatarView,
						7,
						com.selsatec.chat.R.drawable.default_avatar_for_contact_40dp_21pxround,
						isAvatarEmpty,
						false);
			}

			this.nameView.setText(nameText != null ? nameText : "");
		} else {
			// for chatType == 1 即群聊
			this.avatarView.setImageResource(com.selsatec.chat.R.drawable.groupchat_groups_icon_default_r21px);

			String nameText = "";
			String dataId = msgSummaryContent.getDataId();
			if (dataId != null) {
				AppComponents appHelper = MyApplication.getInstance().getAppHelper();
				String g_id = dataId;
				// Falls back to the raw group id as the name when the conversation cache has no
				// group; a null dataId leaves the name empty and skips avatar loading.
				GroupEntity group = appHelper.getConversationCache().findGroup(g_id);

				if (group != null) {
					nameText = group.getG_name();
				} else {
					nameText = g_id;
				}

				AvatarLoader.loadGroupAvatar(Glide.with(this.fragment),
						g_id,
						this.avatarView,
						7,
						false,
						com.selsatec.chat.R.drawable.groupchat_groups_icon_default_r21px);
			}

			this.nameView.setText(nameText != null ? nameText : "");
		}
	}
}
