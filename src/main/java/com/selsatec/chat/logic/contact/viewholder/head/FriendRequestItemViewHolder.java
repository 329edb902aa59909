/*
 * Header row for friend requests that shows an unread badge. onBind reads the count from the row's
 * getSectionIndex, formats it with AppInfoUtils.formatUnreadCount and shows the badge only when
 * the count is positive; zero or a negative value hides it.
 */
package com.selsatec.chat.logic.contact.viewholder.head;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.contact.FriendListAdapter;

import common.AppInfoUtils;

import app.contact.model.FriendSectionRow;

/**
 * “好友请求”功能的ViewHolder实现类
 */
public class FriendRequestItemViewHolder extends HeaderItemViewHolder<FriendSectionRow>
{
	private FriendSectionRow value;
	private TextView unreadRequestCountTextView = null;

	@Override
	public void onBind(FriendSectionRow entity)
	{
		this.value = entity;
		int count = entity.getSectionIndex();

		String str = AppInfoUtils.formatUnreadCount(count);

		// The text is set on every bind before the visibility is chosen, so a reused holder never
		// keeps an earlier count.
		unreadRequestCountTextView.setText(str);

		// 有未读的好友请求时才显示数量
		if (count > 0){
			unreadRequestCountTextView.setVisibility(View.VISIBLE);
		}else{
			unreadRequestCountTextView.setVisibility(View.GONE);
		}

	}

	public FriendRequestItemViewHolder(Fragment fragment, FriendListAdapter adapter, View view)
	{
		super(fragment, adapter, view);
		unreadRequestCountTextView = view.findViewById(R.id.unreadFriendRequestCountTextView);
	}
}
