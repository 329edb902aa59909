/*
 * Shows the friend requests fetched from the server as a list, each row with the sender's
 * nickname, message, date and avatar. doLoad fetches the raw response. onDataLoaded parses it into
 * FriendRequestItem rows, flags rows newer than the stored last-record time as unread, and updates
 * the alarm entry and friend-request counter held by the application provider. Tapping a row opens
 * the sender's profile for a result, and a successful return removes that user's rows and lowers
 * both counts. The adapter switches between the list and an empty-state layout that opens the
 * invite form.
 */
package com.selsatec.chat.logic.sns_friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import model.FriendRequestItem;
import chat.roster.FriendsApi;
import util.StringUtils;
import app.ui.BaseListAdapter;
import app.chat.util.ActivityIntents;
import app.chat.util.PreferencesToolkits;

import java.util.ArrayList;

/**
 * 好友请求列表界面。
 */
public class FriendsReqListActivity extends DataLoadableActivity {

	private ListView listView;
							// 没有任何警告提示UI字段定义
	private LinearLayout noAlarmsLayout = null;
	private RequestAdapter adapter;

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.customTitleBarId = R.id.main_verification_reminders_list_titleBar;
		setContentView(R.layout.sns_friends_req_list_activity);
		
		noAlarmsLayout = (LinearLayout)this.findViewById(R.id.main_verification_reminders_list_noAlarmsLL);

		listView = (ListView)findViewById(R.id.main_verification_reminders_list_listView);
		adapter = new RequestAdapter(this);
		listView.setAdapter(adapter);
		this.setTitle(R.string.verification_reminders_title);
	}

	private void removeRequest(String uid)
	{
		// Walks from the end so that removing index i does not shift the indices still to visit.
		// Every matching row is removed, and each removal lowers the alarm count and the request
		// counter by one, so two rows for one uid lower each by two.
		for (int i = adapter.getItems().size() - 1; i >= 0; i--)
		{
			FriendRequestItem fri = (FriendRequestItem)adapter.getItems().get(i);
			if (fri.getUser() != null)
			{
				// A null uid matches no row, because it is passed to equals rather than called on.
				if (fri.getUser().getUser_uid().equals(uid))
				{
					adapter.removeItem(i);
					
					MyApplication.getInstance(this).getProvider().getAlarmsProvider().updateAlarmCount(1, null, -1);
					
					MyApplication.getCurrentInstance().getProvider().getFriendReqCounter().addAndGet(-1, true);
				}
			}
		}
	}

	@Override
	protected void initListeners()
	{
		FriendsReqListActivity activity = this;
		// Both listeners forward to private handlers; tapping the empty-state layout opens the
		// invite form.
		listView.setOnItemClickListener((adapterView, view, position, id)->{activity.onRequestItemClick(adapterView, view, position, id);});
		noAlarmsLayout.setOnClickListener((view)->{activity.onInviteClick(view);});
	}

	private void onInviteClick(View v)
	{
		startActivity(ActivityIntents.createInviteFriendIntent(this));
	}

	private void onRequestItemClick(AdapterView<?> adapterView, View paramView, int position, long id)
	{
		FriendRequestItem item = (FriendRequestItem)(adapter.getItem(position));
		if (item.getUser() != null)
		{
			// Request code 1 is the value onActivityResult checks before removing rows.
			Intent intent = ActivityIntents.createFriendInfoIntent(this, item.getUser());
			startActivityForResult(intent, 1);
		}
		else
		{
			// A row without a user has no profile to open, so a prompt that must be dismissed with
			// its button is shown instead.
			new AlertDialogs.AlertDialogBuilder(this).setCancelable(false).setTitle(getResString(R.string.general_prompt))
					.setMessage(getResString(R.string.verification_reminders_goto_friendinfo_invalid_data))
					.setPositiveButton(getResString(R.string.general_got_it), null).show();
		}
	}

	@Override
	protected DataFromServer doLoad(String... params)
	{
		return FriendsApi.queryFriendRequests(this);
	}

	@Override
	protected void onDataLoaded(Object paramObject)
	{
		// A null payload leaves the list, alarm and counters as they were.
		if (paramObject != null)
		{
			ArrayList datas = HttpRestHelper.parseUserList((String)paramObject);
			
			ArrayList<FriendRequestItem> reqItems = new ArrayList<FriendRequestItem>();
			
			if (datas.size() > 0)
			{
				// A request counts as unread when its time is greater than the saved time; with a
				// saved time of 1000, rows at 1200 and 900 get unread true and false.
				long lastRecordTime = PreferencesToolkits.getLastRecordTime(MyApplication.getCurrentInstance());
				for (Object o : datas)
				{
					UserEntity ue = (UserEntity)o;
					long tmp = StringUtils.parseLong(ue.getEx10());
					
					String requestMsg = ue.getEx1();
					// When StringUtils reports the message empty, a default text from resources is
					// shown instead.
					if(StringUtils.isEmpty(requestMsg, true))
						requestMsg = getResString(R.string.verification_reminders_list_item_content);
					
					reqItems.add(new FriendRequestItem(
							requestMsg
							, tmp, tmp > lastRecordTime, ue));
				}
				
				// The alarm entry and the new saved time both come from the first entry, so the
				// next load flags as unread only requests later than that entry's time.
				UserEntity ue = (UserEntity)datas.get(0);
				long tmp = StringUtils.parseLong(ue.getEx10());
				MyApplication.getInstance(this).getProvider().getAlarmsProvider().putFriendReqAlarm(ue.getUser_uid(), ue.getNickname(), tmp, 0, true, false);
				// The unread counter goes to zero because the requests are now on screen.
				MyApplication.getInstance(this).getProvider().getFriendReqCounter().set(0, true);
				
				PreferencesToolkits.saveLastRecordTime(this, tmp);
			}
			else
			{
				// An empty result clears the alarm entry and resets the counter.
				MyApplication.getInstance(this).getProvider().getAlarmsProvider().clearFriendReqAlarm();
				MyApplication.getInstance(this).getProvider().getFriendReqCounter().reset(true);
			}
			
			// 刷新列表
			adapter.setData(reqItems);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request code 1 removes rows; the profile screen must put the
		// friend's uid under "__friendInfoForInit__".
		if (requestCode == 1 && resultCode == Activity.RESULT_OK)
		{
			String fUid = data.getStringExtra("__friendInfoForInit__");
			removeRequest(fUid);
		}
	}

	/**
	 * 好友请求列表的数据适配器对象。
	 */
	private class RequestAdapter extends BaseListAdapter {
		
		public RequestAdapter(Activity context)
		{
			super(context, R.layout.sns_friends_req_list_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A null convertView means there is no recycled row, so the layout is inflated;
			// otherwise the recycled view's children are rebound.
			boolean isNew = (convertView == null);
			FriendRequestItem item = (FriendRequestItem)items.get(position);
			
			if (isNew)
			{
				convertView = (View)inflater.inflate(layoutId, null);
			}

			TextView titleView = (TextView)convertView.findViewById(R.id.main_verification_reminders_list_item_titleView);
			TextView msgView = (TextView)convertView.findViewById(R.id.main_verification_reminders_list_item_msgView);
			TextView dateView = (TextView)convertView.findViewById(R.id.main_verification_reminders_list_item_dateView);
			ImageView iconView = (ImageView)convertView.findViewById(R.id.main_verification_reminders_list_item_iconView);
			ImageView arrowicoiew = (ImageView)convertView.findViewById(R.id.multi_chatting_list_view_arrowIco);
			Button agreeBtn = (Button)convertView.findViewById(R.id.multi_chatting_list_view_agreeBtn);

			titleView.setText(item.getUser().getNickname());
			msgView.setText(item.getContent());
			dateView.setText(item.getDate());
			
			// “处理状态”是：未读
			if (item.isUnread())
			{
				// Unread rows show the agree button and hide the arrow and date; read rows show
				// the reverse.
				agreeBtn.setVisibility(View.VISIBLE);
				arrowicoiew.setVisibility(View.GONE);
				dateView.setVisibility(View.GONE);
			}
			else
			{
				agreeBtn.setVisibility(View.GONE);
				arrowicoiew.setVisibility(View.VISIBLE);
				dateView.setVisibility(View.VISIBLE);
			}
			
			// Clearing the pending Glide request on a recycled ImageView keeps an earlier row's
			// avatar from landing here. The default avatar then shows until a load replaces it.
			Glide.with(context).clear(iconView);
			// 记录app中当前系统所用的默认头像
			int defaultAvatarId = R.drawable.default_avatar_yuan_50_3x;
			iconView.setImageResource(defaultAvatarId);
			
			String fileName =  null;
			String userUid = null;
			if(item.getUser() != null)
			{
				fileName = item.getUser().getUserAvatarFileName();
				userUid = item.getUser().getUser_uid();
			}
			// With no avatar file name no load starts and the default image stays.
			boolean noAvatarFile = StringUtils.isNullOrEmpty(fileName);
			if(!noAvatarFile)
			{
				AvatarLoader.loadImage(this.context, userUid, fileName
					, iconView, 25, defaultAvatarId, false, false);
			}
			
			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();

			// Runs on every data change; with zero rows the empty-state layout takes the list's
			// place.
			if(getCount() <= 0)
			{
				noAlarmsLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
			else
			{
				noAlarmsLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		}

	}

}
