/*
 * Header row for adding a friend; it only passes its arguments to the base class, and onBind sets
 * nothing, so the row shows just what its layout defines.
 */
package com.selsatec.chat.logic.contact.viewholder.head;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.logic.contact.FriendListAdapter;

import app.contact.model.FriendListRow;

/**
 * “添加好友”功能的ViewHolder实现类
 */
public class AddFriendItemViewHolder extends HeaderItemViewHolder<FriendListRow>
{
	public AddFriendItemViewHolder(Fragment fragment, FriendListAdapter adapter, View view)
	{
		super(fragment, adapter, view);
	}

	@Override
	public void onBind(FriendListRow entity)
	{
	}
}
