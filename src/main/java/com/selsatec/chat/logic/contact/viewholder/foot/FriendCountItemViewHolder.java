/*
 * Shows the friend count footer. The count comes from the adapter, not from the bound FooterItem,
 * which onBind does not read. A count of zero gets a separate no-friends string; any other count
 * is formatted into the count string through the fragment, which also needs a fragment attached to
 * a context.
 */
package com.selsatec.chat.logic.contact.viewholder.foot;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.contact.FriendListAdapter;

import app.contact.model.FooterItem;

/**
 * 联系人列表尾部的文字提示条目（"共N位好友"）的ViewHolder实现类
 */
public class FriendCountItemViewHolder extends FooterItemViewHolder<FooterItem>
{
	private TextView countTextView = null;
	private FriendListAdapter adapter = null;

	public FriendCountItemViewHolder(Fragment fragment, FriendListAdapter adapter, View view)
	{
		super(fragment, adapter, view);
		this.adapter = adapter;
		countTextView = view.findViewById(R.id.countTextView);
	}

	@Override
	public void onBind(FooterItem contactItem)
	{
		int count = adapter.getFriendCount();
		if(count == 0)
		{
			countTextView.setText(R.string.contact_footer_no_friends);
		}
		else
			countTextView.setText(fragment.getString(R.string.contact_footer_friend_count, count));
	}
}
