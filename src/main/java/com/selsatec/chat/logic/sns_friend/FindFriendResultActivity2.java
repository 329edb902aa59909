/*
 * Shows users found by a server search run with the online and gender filters parsed from the
 * launching intent. The base class's loadData runs doLoad, which calls HttpRestHelper.searchUsers,
 * and onDataLoaded parses the returned string into UserEntity objects for the adapter. The
 * activity and its inner adapter share the entities list: the adapter reads it as its initial
 * data, and row clicks index into it to open that user's info screen. A title-bar refresh button
 * asks for confirmation before searching again. A null result shows a no-result dialog and leaves
 * the current list in place.
 */
package com.selsatec.chat.logic.sns_friend;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.List;

import app.chat.util.ActivityIntents;

import util.StringUtils;

/**
 * 查找用户结果列表界面。
 */
public class FindFriendResultActivity2 extends DataLoadableActivity
{
	/**
	 * Online filter string from intent index 0; passed to searchUsers after the gender filter.
	 */
	private String onlineFilter;
	/**
	 * Gender filter string from intent index 1.
	 */
	private String genderFilter;

	private RecyclerView resultList = null;
	private FindFriendResultAdapter adapter = null;
	
	/** 无结果时的界面展示 */
	private LinearLayout emptyView = null;

	/**
	 * The raw list shared with the adapter through initListData. Clicks index into it by position,
	 * so it must stay the same list the adapter shows.
	 */
	private ArrayList entities = new ArrayList();
	private Button refreshButton = null;

	private void initRecyclerView()
	{
		resultList.setHasFixedSize(true);
		// 通过DividerItemDecoration来实现每条条目之间加分割线
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
		dividerItemDecoration.setDrawable(ContextCompat.getDrawable(FindFriendResultActivity2.this, R.drawable.sns_find_friend_result_recyclerview_divider2));
		resultList.addItemDecoration(dividerItemDecoration);

		// 设置布局管理器
		resultList.setLayoutManager(new LinearLayoutManager(this));

		// 设置适配器
		adapter = new FindFriendResultAdapter(this, new ARecyclerViewAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// Looks up by position in entities, which is why onDataLoaded replaces entities
				// with the same list it gives the adapter.
				UserEntity data = (UserEntity) entities.get(position);
				if (data != null) {

					// 进入用户详情界面
					startActivity(ActivityIntents.createFriendInfoIntent(FindFriendResultActivity2.this
							, data));
				}

			}
		});
		resultList.setAdapter(adapter);

		// At this point entities is still the empty list created with the field, so the first draw
		// has no rows.
		adapter.notifyDataSetChanged();
	}

	//--------------------------------------------------- Super extends methods
	@Override
	protected void initDataFromIntent()
	{
		// 从Intent中获取必须的参数
		ArrayList<String> args = ActivityIntents.parseFindFriendResultArgs(getIntent());
		// Index 0 is online and index 1 is gender, matching the order createFindFriendResultIntent
		// receives them in the form.
		onlineFilter = args.get(0);
		genderFilter = args.get(1);
	}
	
	@Override
	protected void initListeners()
	{
		refreshButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) 
		    {
		    	AlertDialogs.AlertDialogBuilder adb = new AlertDialogs.AlertDialogBuilder(
		    			FindFriendResultActivity2.this);
		    	adb.setTitle(str(R.string.general_prompt)).setMessage(str(R.string.find_result_refresh))
		    		.setPositiveButton(str(R.string.general_ok)
		    			, new DialogInterface.OnClickListener()
		    		{
		    			public void onClick(DialogInterface dialog, int which)
		    			{
		    				// Runs the same search again with the unchanged filters; nothing is
		    				// cleared first.
		    				loadData();
		    			}
		    		}).setNegativeButton(str(R.string.general_cancel), null).show();
		    }
		});
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		titleBarResId = R.id.sns_friend_list_form_titleBar;
		setContentView(R.layout.sns_friend_result_list2);
		
		setTitle(R.string.sns_friend_list_form_title);
		
		//-------------------------------------- 初始化"刷新"按钮的显示和自定义样式
		// 显示刷新按钮
		refreshButton = getCustomTitleBar().getRightGeneralButton();
		refreshButton.setVisibility(View.VISIBLE);
		refreshButton.setText("");
		refreshButton.setBackgroundResource(R.drawable.common_title_btn_refresh_t);

		emptyView = (LinearLayout) findViewById(R.id.sns_friend_list_form_noAlarmsLL);
		resultList = (RecyclerView) findViewById(R.id.sns_friend_list_form_listView);

		initRecyclerView();
	}

	@Override
	protected DataFromServer doLoad(String... params)
	{
		UserEntity ue = MyApplication.getApp(this).getAppHelper().getLocalUserInfo();
		String uid = ue.getUser_uid();
		// The searching user's own uid goes first, then gender, then online; note this order
		// differs from the intent's online-then-gender order.
		return HttpRestHelper.searchUsers(uid, genderFilter, onlineFilter);
	}

	@Override
	protected void onDataLoaded(Object result)
	{
		// A null result means nothing came back; the dialog is shown and the old rows stay.
		if(result != null)
		{
			ArrayList users = HttpRestHelper.parseContactList((String)result);
			// A failed parse becomes an empty list, so the list is cleared rather than left stale.
			if(users == null)
				users = new ArrayList();
			// Entities and the adapter data are set to the same list, keeping click positions
			// aligned with the rows shown.
			entities = users;
			adapter.setListData(users);
			adapter.notifyDataSetChanged();
		}
		else
		{
			// 没有结果时提示
			AlertDialogs.AlertDialogBuilder adb = new AlertDialogs.AlertDialogBuilder(FindFriendResultActivity2.this);
			adb.setTitle(getResources().getString(R.string.general_prompt))
				.setMessage(str(R.string.fint_result_no_result))
				.setPositiveButton(str(R.string.general_ok), null)
				.show();
		}
	}

	//---------------------------------------------------------- 列表Adapter：START
	private class FindFriendResultAdapter extends ARecyclerViewAdapter {

		public FindFriendResultAdapter(Activity context, ARecyclerViewAdapter.ItemClickListener clickListener) {
			super(context, R.layout.sns_friend_result_list_item2, clickListener);
		}

		@Override
		protected List initListData() {
			// Returns the shared field as the adapter's starting data; it is read by the base
			// adapter, not by this class.
			return entities;
		}

		@Override
		protected void onListDataChanged() {
			// Shows the empty-state layout instead of the list when there are no rows, and
			// switches back once rows exist.
			if (this.getItemCount() <= 0) {
				emptyView.setVisibility(View.VISIBLE);
				resultList.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.GONE);
				resultList.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			super.onBindViewHolder(holder, position);
			ResultViewHolder vh = (ResultViewHolder) holder;

			UserEntity entity = (UserEntity)listData.get(position);

			// 用户昵称
			vh.getNicknameView().setText(entity.getNickNameWithRemark());

			String whatsup = entity.getWhatsUp();
			// A non-blank status replaces the uid: the uid label is hidden and the status text
			// goes into the uid view. With a blank status, the label shows and the view holds the
			// uid.
			if(!StringUtils.isBlank(whatsup, true)) {
				vh.getUidLabelView().setVisibility(View.GONE);
				vh.getUidView().setText(entity.getWhatsUp());
			} else {
				vh.getUidLabelView().setVisibility(View.VISIBLE);
				vh.getUidView().setText(entity.getUser_uid());
			}

			// 头像
			vh.getAvatarView().setImageResource(R.drawable.default_avatar_yuan_50_3x);
			// 显示性别
			vh.getManFlagView().setVisibility(entity.isMan()?View.VISIBLE:View.GONE);
			// Exactly one gender flag is visible: the male flag when isMan is true, the female
			// flag otherwise.
			vh.getWomanFlagView().setVisibility(entity.isMan()?View.GONE:View.VISIBLE);
			// Held views are recycled, so any pending Glide load is cleared and the default image
			// is set again before a new avatar load. Otherwise an old row's image could appear for
			// a user without an avatar.
			Glide.with(context).clear(vh.getAvatarView());
			vh.getAvatarView().setImageResource(R.drawable.default_avatar_yuan_50_3x);
			if(!StringUtils.isBlank(entity.getUserAvatarFileName(), true))
			{
				// 在线头像显示
				AvatarLoader.loadImage(context, entity.getUser_uid(), entity.getUserAvatarFileName()
						, vh.getAvatarView(), 25
						, R.drawable.default_avatar_yuan_50_3x, false, false);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Each row uses the item layout given to the super constructor.
			return new ResultViewHolder(layoutInflater.inflate(itemLayoutId, parent, false));
		}

		/**
		 * Looks up the six row views once when the row is created, so binding does not search the
		 * layout again.
		 */
		class ResultViewHolder extends RecyclerView.ViewHolder {

			private TextView nicknameView = null;
			private TextView uidView = null;
			private ImageView avatarView = null;
			private TextView uidLabelView = null; // 显示whatsup时隐藏
			private TextView manFlagView = null;
			private TextView womanFlagView = null;

			public ResultViewHolder(View itemView) {
				super(itemView);

				nicknameView = (TextView) itemView.findViewById(R.id.sns_friend_list_form_item_nickname);
				uidView = (TextView) itemView.findViewById(R.id.sns_friend_list_form_item_uid);
				avatarView = (ImageView) itemView.findViewById(R.id.sns_friend_list_form_item_nickname_imageView);
				uidLabelView = (TextView) itemView.findViewById(R.id.sns_friend_list_form_item_uidLabel);
				manFlagView = (TextView) itemView.findViewById(R.id.sns_friend_list_form_item_sexManFlagView);
				womanFlagView = (TextView) itemView.findViewById(R.id.sns_friend_list_form_item_sexWomanFlagView);
			}

			public ImageView getAvatarView() {
				return avatarView;
			}

			public TextView getNicknameView() {
				return nicknameView;
			}

			public TextView getManFlagView() {
				return manFlagView;
			}

			public TextView getWomanFlagView() {
				return womanFlagView;
			}

			public TextView getUidView() {
				return uidView;
			}

			public TextView getUidLabelView() {
				return uidLabelView;
			}
		}
	}
	//---------------------------------------------------------- 列表Adapter：END
}
