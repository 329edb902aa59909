/*
 * Binds one matching message: its date, its text with the keyword highlighted, and the sender's
 * name and avatar. Sender details come from several sources tried in turn: the current user, the
 * avatar cache, then the data cache or the stranger text from MsgSummaryViewHolder.resolveName.
 * Chat type 1 and type 0 resolve names differently, and any other type shows only the DTO's
 * display name over a default avatar.
 */
package com.selsatec.chat.logic.search.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.search.model.MsgDetailContentDTO;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.chat.util.Translator;
import app.config.AppComponents;

import model.RecentChatItem;

import util.StringUtils;

public class MsgDetailViewHolder extends AbstractViewHolder<MsgDetailContentDTO> {
	protected TextView dateView;

	public MsgDetailViewHolder(Fragment fragment, View itemView) {
		super(fragment, itemView);
		this.dateView = itemView.findViewById(com.selsatec.chat.R.id.search_result_item_dateView);
	}

	public void bind(String keyword, MsgDetailContentDTO msgDetailContent, boolean isSearch) {
		if (isSearch) {
			itemView.findViewById(com.selsatec.chat.R.id.search_result_item_categoryLL).setVisibility(View.VISIBLE);
			categoryView.setText(Translator.translate(this.fragment.getContext(), "search_scope_chat_history"));
		} else {
			itemView.findViewById(com.selsatec.chat.R.id.search_result_item_categoryLL).setVisibility(View.GONE);
			categoryView.setText(null);
		}

		this.dateView.setText(TimeToolKit.getTimeStringAutoShort2(
				TimeToolKit.getDateTime(msgDetailContent.getDate()),
				false,
				false));

		CharSequence contentSPAText = WidgetUtils.highlightKeyword(this.fragment.getContext(), msgDetailContent.getText(), keyword
				, com.selsatec.chat.R.color.common_list_light_red_for_text);
		// Falls back to the unhighlighted text when the highlighter returns null.
		this.moreInfoView.setText(contentSPAText == null ? msgDetailContent.getText() : contentSPAText);

		// 头像
		Glide.with(this.fragment).clear(this.avatarView);
		// Both lookups are shared by the branches below; a null currentUser is never dereferenced,
		// and the self-sender shortcuts are then skipped.
		AppComponents appHelper = MyApplication.getInstance().getAppHelper();
		UserEntity currentUser = appHelper.getCurrentUser();

		String avatarFileName = null;
		boolean isAvatarEmpty;

		// 群聊
		if (msgDetailContent.getChatType() == 1) {
			this.avatarView.setImageResource(com.selsatec.chat.R.drawable.default_avatar_for_contact_40dp_21pxround);
			String logicalSenderId = msgDetailContent.getSenderId();
			String logicalDisplayName = msgDetailContent.getSenderDisplayName();
			boolean isLogicalCurrentUser = appHelper.isCurrentUserUid(logicalSenderId);

			// Name order for group messages: the current user's nickname for own messages,
			// otherwise the DTO's name unless blank, then the cached user's nickname with remark,
			// then resolveName.
			if (isLogicalCurrentUser && currentUser != null) {
				logicalDisplayName = currentUser.getNickname();
			} else if (!isLogicalCurrentUser && StringUtils.isEmpty(logicalDisplayName, true)
					&& logicalSenderId != null) {
				UserEntity cacheUser = appHelper.getAvatarCache().findUser(logicalSenderId);
				if (cacheUser != null) {
					logicalDisplayName = cacheUser.getNickNameWithRemark();
				} else {
					logicalDisplayName = MsgSummaryViewHolder.resolveName(logicalSenderId);
				}
			}

			// A null sender id skips loading and leaves the default drawable. shouldRequestServer
			// is false for the current user, true for a cached user only when its file name is
			// blank, and true whenever the sender is not in the avatar cache.
			if (logicalSenderId != null) {
				boolean shouldRequestServer;
				if (isLogicalCurrentUser && currentUser != null) {
					shouldRequestServer = false;
					avatarFileName = currentUser.getUserAvatarFileName();
				} else {
					UserEntity cacheUser = appHelper.getAvatarCache().findUser(logicalSenderId);
					if (cacheUser != null) {
						avatarFileName = cacheUser.getUserAvatarFileName();
						isAvatarEmpty = StringUtils.isEmpty(avatarFileName, true);
						shouldRequestServer = isAvatarEmpty;
					} else {
						RecentChatItem recent = appHelper.getDataCache().findItem(8, logicalSenderId);
						avatarFileName = recent != null ? recent.getAvatarFileName() : null;
						shouldRequestServer = true;
					}
				}

				AvatarLoader.loadImageForFragment(this.fragment,
						logicalSenderId,
						avatarFileName,
						this.avatarView,
						7,
						com.selsatec.chat.R.drawable.default_avatar_for_contact_40dp_21pxround,
						shouldRequestServer,
						false);
			}

			this.nameView.setText(logicalDisplayName != null ? logicalDisplayName : "");
		} else if (msgDetailContent.getChatType() == 0) {
			// 单聊
			this.avatarView.setImageResource(com.selsatec.chat.R.drawable.default_avatar_for_contact_40dp_21pxround);

			String logicalSenderId = msgDetailContent.getSenderId();
			String logicalDisplayName = msgDetailContent.getSenderDisplayName();
			boolean isSelfMsg = appHelper.isCurrentUserUid(logicalSenderId);
			if (logicalSenderId != null) {
				// Unlike the group branch, a found cached user always replaces the DTO's name, and
				// a missing one replaces it with resolveName, so the DTO name survives only for
				// own messages when currentUser is null.
				if (!isSelfMsg) {
					UserEntity cacheUser = appHelper.getAvatarCache().findUser(logicalSenderId);
					if (cacheUser != null) {
						avatarFileName = cacheUser.getUserAvatarFileName();
						logicalDisplayName = cacheUser.getNickNameWithRemark();
						isAvatarEmpty = StringUtils.isEmpty(avatarFileName, true);
					} else {
						RecentChatItem friendItem = appHelper.getDataCache().findItem(8, logicalSenderId);
						avatarFileName = friendItem != null ? friendItem.getAvatarFileName() : null;
						logicalDisplayName = MsgSummaryViewHolder.resolveName(logicalSenderId);
						isAvatarEmpty = true;
					}
				} else {
					if (currentUser != null) {
						avatarFileName = currentUser.getUserAvatarFileName();
						logicalDisplayName = currentUser.getNickname();
					}
					// Own messages pass false, so no request is flagged even when the file name
					// stays null.
					isAvatarEmpty = false;
				}

				AvatarLoader.loadImageForFragment(this.fragment,
						logicalSenderId,
						avatarFileName,
						this.avatarView,
						7,
						com.selsatec.chat.R.drawable.default_avatar_for_contact_40dp_21pxround,
						isAvatarEmpty,
						false);
			}

			this.nameView.setText(logicalDisplayName);
		} else {
			// Any chat type other than 0 or 1 skips all cache lookups.
			this.avatarView.setImageResource(com.selsatec.chat.R.drawable.default_avatar_for_contact_40dp_21pxround);
			this.nameView.setText(msgDetailContent.getSenderDisplayName() != null ? msgDetailContent.getSenderDisplayName() : "");
		}
	}
}
