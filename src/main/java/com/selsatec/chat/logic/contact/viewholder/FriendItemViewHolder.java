/*
 * Binds one friend row of the contact list: an optional section letter header, the display name,
 * an online or offline flag and the avatar. The constructor looks up the child views once, and
 * onBind fills them from a FriendListItem each time RecyclerView reuses the holder, so each
 * visible part is set again on every bind. The fragment acts as the lifecycle owner for Glide and
 * AvatarLoader.
 */
package com.selsatec.chat.logic.contact.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.contact.FriendListAdapter;

import app.contact.model.FriendListItem;

import util.StringUtils;

/**
 * 好友列表项的ViewHolder实现类。
 */
public class FriendItemViewHolder extends RecyclerView.ViewHolder
{
	/**
	 * 在RecyclerView中显示列表项的父容器，可用于应用listener或显示（如Activity、Fragment等）。
	 */
	private Fragment fragment = null;
	/**
	 * 当前所对应的适配器，可用于讲真正的Listener类设置给列表项对应的View
	 */
	private FriendListAdapter adapter = null;

	private ImageView ivAvatar = null;

	private TextView tvNickname = null;
	private TextView tvCatlog = null;
	private TextView tvOnlineFlag = null;
	private TextView tvOfflineFlag = null;

	public FriendItemViewHolder(Fragment fragment, FriendListAdapter adapter, View view)
	{
		super(view);
		this.fragment = fragment;
		this.adapter = adapter;

		ivAvatar = view.findViewById(R.id.contact_item_avatarView);
		tvNickname = view.findViewById(R.id.contact_item_nameView);
		tvCatlog = view.findViewById(R.id.contact_item_categoryTextView);
		tvOnlineFlag = view.findViewById(R.id.contact_item_friend_statusOnlineFlagView);
		tvOfflineFlag = view.findViewById(R.id.contact_item_friend_statusOfflineFlagView);
	}

	public void onBind(FriendListItem item)
	{
		// Only rows flagged to start a section show the letter; the others use GONE, so a recycled
		// row loses the previous header and takes no space for it.
		if(item.isShowSectionHeader())
		{
			tvCatlog.setVisibility(View.VISIBLE);
			tvCatlog.setText(item.getSectionLetter());
		}
		else
		{
			tvCatlog.setVisibility(View.GONE);
		}

		tvNickname.setText(item.getUserEntity().getNickNameWithRemark());
		// 0：离线，1：在线
		if(item.getUserEntity().getLiveStatus() == 0)
		{
			// Status 0 shows only the offline flag and 1 shows only the online flag; any other
			// value changes neither, leaving the flags as the previous bind of this holder set
			// them.
			tvOnlineFlag.setVisibility(View.GONE);
			tvOfflineFlag.setVisibility(View.VISIBLE);
		}
		else if(1 == item.getUserEntity().getLiveStatus())
		{
			tvOnlineFlag.setVisibility(View.VISIBLE);
			tvOfflineFlag.setVisibility(View.GONE);
		}
		// 取消之前的头像加载并先设置默认头像图片
		Glide.with(fragment).clear(ivAvatar);
		// This placeholder stays when no load is started below, so an earlier friend's avatar
		// never remains on the row.
		ivAvatar.setImageResource(R.drawable.default_avatar_for_contact_40dp_21pxround);
		// 加载用户头像
		String avatarFileName = item.getUserEntity().getUserAvatarFileName();
		// A load starts only when StringUtils.isEmpty with its second argument true reports the
		// file name as not empty.
		if(!StringUtils.isEmpty(avatarFileName, true))
		{
			// Loads by the friend's uid and avatar file name into ivAvatar, tied to the fragment,
			// with the same placeholder drawable as above.
			AvatarLoader.loadImageForFragment(fragment
					, item.getUserEntity().getUser_uid(), avatarFileName
					, ivAvatar
					, 7
					, R.drawable.default_avatar_for_contact_40dp_21pxround
					, false, false);
		}
	}
}
