/*
 * Base for the header rows of the friend list, such as friend requests, groups, adding a friend
 * and creating a group. It keeps the hosting fragment and the adapter in protected fields for
 * subclasses, and each subclass binds its own FriendListRow type in onBind.
 */
package com.selsatec.chat.logic.contact.viewholder.head;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.logic.contact.FriendListAdapter;

import app.contact.model.FriendListRow;

/**
 * 联系人列表头部条目（如“新朋友”“群组”等）的ViewHolder基类。
 */
public abstract class HeaderItemViewHolder<T extends FriendListRow> extends RecyclerView.ViewHolder
{
	/**
	 * 在RecyclerView中显示列表项的父容器，可用于应用listener或显示（如Activity、Fragment等）。
	 */
	protected Fragment fragment = null;
	/**
	 * 当前所对应的适配器，可用于讲真正的Listener类设置给列表项对应的View
	 */
	protected FriendListAdapter adapter = null;

	public HeaderItemViewHolder(Fragment fragment, FriendListAdapter adapter, View view)
	{
		super(view);
		this.fragment = fragment;
		this.adapter = adapter;
	}

	public abstract void onBind(T contactItem);
}
