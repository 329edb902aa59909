/*
 * Shows a group that the user reached through a shared join code and lets them join it or, if
 * already a member, open its chat. readArguments splits the code into a group id and a sharer uid.
 * initViews then either shows a closing error dialog or calls refreshJoinState, which decides
 * membership from the local groups provider, resolves the sharer and subscribes to the three
 * LiveData channels of JoinGroupViewModel. Parsed server group details are kept in groupEntity by
 * onSuccessValue, and handleJoinResult needs that groupEntity to record a successful join locally.
 */
package com.selsatec.chat.logic.sns_group;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.DataLoadableActivity2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.sns_group.viewmodel.JoinGroupViewModel;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

import app.chat.util.ActivityIntents;
import message.ChatMessageSaver;
import common.AppInfoUtils;
import util.StringUtils;

// 扫码加群页面
public class JoinGroupActivity extends DataLoadableActivity2 {
	private static final String TAG = JoinGroupActivity.class.getSimpleName();

	/**
	 * Stays null, like sharedByUid, when the share code is missing or has no underscore, which
	 * initViews treats as an invalid code.
	 */
	private String groupId = null;
	// 加群申请的分享者
	private String sharedByUid = null;
	/**
	 * Join source read from the intent; JoinGroupViewModel sends it as "1" when it is 0 and "2"
	 * otherwise, and it is also stored with the join message.
	 */
	private int joinBy = 0;

	/**
	 * Server copy of the group, set only by onSuccessValue; handleJoinResult will not record a
	 * join while it is null.
	 */
	private GroupEntity groupEntity = null;
	// 加群申请的分享者
	private UserEntity sharedByUser = null;

	private ImageView groupIconView = null;
	private TextView groupNameView = null;
	private TextView groupDescView = null;
	private Button joinButton = null;

	// ViewModel声明
	private JoinGroupViewModel viewModel;

	@Override
	protected void	initViews(Bundle savedInstanceState)
	{
		titleBarResId = R.id.groupchat_join_group_title_bar;

		setContentView(R.layout.groupchat_join_group_activity);

		groupIconView = (ImageView)this.findViewById(R.id.groupchat_join_group_imageView);
		groupNameView = (TextView)this.findViewById(R.id.groupchat_join_group_nameView);
		groupDescView = (TextView)this.findViewById(R.id.groupchat_join_group_descView);

		joinButton = (Button)this.findViewById(R.id.groupchat_join_group_okBtn);
		setTitle(getStr(R.string.join_group_activity_title));

		// Auto-loading starts off here, and refreshJoinState turns it back on only when the group
		// is not in the local list.
		setAutoLoad(false);
		// 参数有效时显示加群按钮，否则显示参数错误提示框
		if(StringUtils.isEmpty(groupId, true) || StringUtils.isEmpty(sharedByUid, true))
		{
			Log.w(TAG, "无效的群id="+groupId+"、sharedByUid="+sharedByUid+"(joinBy="+joinBy+")！");
			showErrorDialog(getStr(R.string.join_group_activity_invalid_qrcode));
		}
		else
		{
			refreshJoinState();
		}
	}

	@Override
	protected void bindListeners() {
		joinButton.setOnClickListener((e)->{onJoinClick(e);});
	}

	// 初始化ViewModel
	@Override
	protected void initViewModel() {
		viewModel = new ViewModelProvider(this).get(JoinGroupViewModel.class);
	}

	// 分享码格式：群id_分享者uid
	@Override
	protected void readArguments() {
		// Element 0 is the share code string and element 1 the join source as a boxed int.
		ArrayList<Object> l = ActivityIntents.parseJoinGroupArgs(this.getIntent());
		String sharedCodeStr = (String)l.get(0);
		if(sharedCodeStr != null)
		{
			try
			{
				// lastIndexOf lets the group id itself contain underscores, so "a_b_c" gives
				// groupId "a_b" and sharedByUid "c". With no underscore the index is -1 and
				// substring(0, -1) throws. The exception is only logged and both ids stay null, so
				// initViews shows the invalid-code dialog.
				int spliterIndex = sharedCodeStr.lastIndexOf("_");

				this.groupId = sharedCodeStr.substring(0, spliterIndex);
				this.sharedByUid = sharedCodeStr.substring(spliterIndex + 1);

				Log.v(TAG, "initDataFromIntent中："+"gid="+groupId+", sharedByUid="+sharedByUid);
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
		}

		joinBy = (int)l.get(1);
	}

	// 加载群信息
	@Override
	protected void showProgressConditionally(boolean force, String progressText) {
		super.showProgressConditionally(force, progressText);
		// Each time the base class shows loading progress, the group-info request is issued; a
		// call made while one is still queued is dropped by the view model's counter.
		viewModel.loadGroupInfo(groupId);
	}

	@Override
	protected void onSuccessValue(String returnValue) {
		// A null value, or one HttpRestHelper cannot parse into a group, ends in the not-exists
		// dialog, which finishes the activity; only a parsed group enables the join button.
		if (returnValue != null) {
			GroupEntity group = HttpRestHelper.parseGroupEntityRaw(returnValue);
			if (group != null) {
				this.groupEntity = group;
				showGroupInfo(this.groupEntity);
				joinButton.setEnabled(true);
				return;
			}
		}
		showErrorDialog(getStr(R.string.join_group_activity_group_not_exists));
	}

	/**
	 * Calls and observes viewModel, so it must run after initViewModel has created it.
	 */
	protected void refreshJoinState()
	{
		// 加载群头像
		loadGroupIcon();

		// 刷新加群按钮
		GroupEntity ge = MyApplication.getInstance().getAppHelper().getGroupsProvider().getLocalGroupInfo(groupId);
		// 本地有true意味着本地已是群成员
		boolean isJoined = (ge != null);
		// 已是群成员了
		if (isJoined) {
			joinButton.setText(getStr(R.string.join_group_activity_btn_text1));

			joinButton.setBackgroundResource(R.drawable.common_btn_lightgray_weixin_2019);
			joinButton.setTextColor(this.getResources().getColor(R.color.common_list_light_red_for_text));

			// 已是群成员时，显示已有的群信息
			showGroupInfo(ge);
		}
		// 不是群成员
		else {
			joinButton.setText(getStr(R.string.join_group_activity_btn_text2));

			joinButton.setBackgroundResource(R.drawable.common_btn_lightred_2019);
			joinButton.setTextColor(this.getResources().getColor(R.color.white));
			// Enabled once the group info has loaded in onSuccessValue.
			joinButton.setEnabled(false);

			setAutoLoad(true);
		}

		// 找到要显示的加群邀请者
		if (sharedByUid == null || !sharedByUid.equals(getLocalUser().getUser_uid())) {
			if (MyApplication.getInstance().getAppHelper().getFriendsProvider().isFriend(sharedByUid)) {
				sharedByUser = MyApplication.getInstance().getAppHelper().getFriendsProvider().getFriendInfo(sharedByUid);
				Log.v(TAG, "分享者是好友：sharedByUid="+sharedByUid+"，sharedByUser="+sharedByUser);
			} else {
				Log.v(TAG, "分享者是陌生人，马上开始从网络加载......");
				// 网络请求加载加群邀请者的信息
				viewModel.loadSharedByUserInfo(sharedByUid);
			}
		} else {
			Log.v(TAG, "分享者正是本地用户自已：sharedByUid="+sharedByUid);
			sharedByUser = getLocalUser();
		}

		// = = = = 设置结果回调
		// 群信息加载完成后的回调处理
		viewModel.getGroupInfoData().observe(this, (returnValue)->{handleResult(returnValue);});
		// 群邀请者信息加载完成后的回调处理
		viewModel.getSharedByUserData().observe(this, (dataFromServer)->{handleSharedByUserInfo(dataFromServer);});
		// 申请加入群聊完成会回调处理
		viewModel.getSubmitJoinData().observe(this, (dataFromServer)->{handleJoinResult(dataFromServer);});
	}
	
	// 把群邀请者的信息加载到ui中
	private void handleSharedByUserInfo(DataFromServer data) {
		// On failure or an empty value, sharedByUser keeps what it had, so the join request later
		// sends the uid in place of the sharer's name.
		if (data != null && data.isSuccess()) {// 服务端调用与返回均成功了
			Object resultObj = data.getReturnValue();
			if(resultObj != null) {
				this.sharedByUser = HttpRestHelper.parseUserEntity((String) resultObj);
			} else
				Log.w(TAG, "processLoadedSharedByUserInfo中jsonOfResult=null!");
		} else {
			Log.w(TAG, "processLoadedSharedByUserInfo中无法解析result内容，"
					+ "因为dataFromServer="+data+"， "
					+ "dataFromServer.isSuccess()?" + (data != null && data.isSuccess()));
		}
	}

	/**
	 * Membership is checked again at click time, so a group added locally since the page opened
	 * makes the button open the chat instead of submitting.
	 */
	private void onJoinClick(View v) {
		// 如果自已已经是群成员时，加群button的点击变成“查看”功能（点击后直接进入群聊天页面即可）
		GroupEntity ge = MyApplication.getInstance().getAppHelper().getGroupsProvider().getLocalGroupInfo(groupId);
		if (ge != null) {
			JoinGroupActivity.this.startActivity(ActivityIntents.createGroupChattingIntent(this.self(), ge.getG_id(), ge.getG_name()));
			JoinGroupActivity.this.finish();
		}
		// 申请成为群成员
		else {
			// 显示loading提示
			showProgressDialog(getStr(R.string.join_group_activity_join_loading));
			// Sends the sharer's nickname when it was resolved, otherwise the uid in the name
			// position.
			viewModel.submitJoinGroup(
					groupId,
					// 加群申请的分享者
					sharedByUid,
					sharedByUser == null ? sharedByUid : sharedByUser.getNickname(),
							joinBy);
		}
	}
	
	// 加群结果处理
	private void handleJoinResult(DataFromServer dataFromServer) {
		// 隐藏等待提示框
		dismissProgressDialog();

		// The progress dialog is dismissed first for every result, including null.
		if (dataFromServer != null) {
			if (checkServerSuccess(dataFromServer)) {
				System.out.println("--成功");

				Object jsonOfResultObj = dataFromServer.getReturnValue();
				// The server signals a successful join with the return value "1"; any other value
				// counts as failure.
				boolean joinSucess = "1".equals((String) jsonOfResultObj);

				// groupEntity is set only by onSuccessValue, and the join button for a non-member
				// is enabled only after that.
				if (!joinSucess || groupEntity == null) {
					// 添加加群失败则弹出错误提示框
					WidgetUtils.showToast(this, R.string.join_group_activity_join_fail, WidgetUtils.ToastType.WARN);
					Log.w(TAG, "扫码加群失败，原因是：joinSucess=" + joinSucess + "， groupInfo=" + groupEntity);
				} else {
					MyApplication.getInstance().getAppHelper().getGroupsProvider().addGroup(groupEntity);
					// Adds one to the stored member count for this group.
					GroupMemberActivity.updateGroupMemberCount(this.self(), groupId, 1);
					// Uses the member count from groupEntity as loaded before the join, and a null
					// sharer name when the sharer was never resolved.
					ChatMessageSaver.saveJoinGroupMessage(this.self(), this.joinBy, this.sharedByUser == null ? null : this.sharedByUser.getNickname(), groupId, groupEntity.getG_name(), StringUtils.getIntValue(groupEntity.getG_member_count()));
					MyApplication.getInstance().getAppHelper().getGroupsProvider().notifyGroupChanged(groupEntity);

					// 添加加群成功则弹出成功提示框
					WidgetUtils.showToast(this, getStr(R.string.join_group_activity_join_sucess), WidgetUtils.ToastType.OK);

					// 跳转到群聊天页面
					startActivity(ActivityIntents.createGroupChattingIntent(this.self(), groupId, groupEntity.getG_name()));
					// finish本页
					this.finish();
				}
			}
		}
	}

	// 加载并设置群头像显示
	public void loadGroupIcon() {
		AvatarLoader.loadGroupAvatar(Glide.with(this), groupId, groupIconView, 7, false, R.drawable.groupchat_groups_icon_default_r21px);
	}

	private void showGroupInfo(GroupEntity groupInfo) {
		// A null group is ignored and leaves the views unchanged.
		if(groupInfo != null) {
			groupNameView.setText(groupInfo.getG_name());
			groupDescView.setText(AppInfoUtils.getString(this.self(), R.string.join_group_activity_group_member_count, groupInfo.getG_member_count()));
		}
	}

	/**
	 * The dialog is not cancelable, so OK is the only way out, and pressing it finishes the
	 * activity.
	 */
	private void showErrorDialog(String errorMsg) {
		// 弹出错误提示并里点确定即finish掉本页返回
		new AlertDialogs.AlertDialogBuilder(this)
		.setTitle(getResources().getString(R.string.general_error))
		.setMessage(errorMsg)
		.setPositiveButton(getResources().getString(R.string.general_ok)
		, (dialog, idx) -> { onErrorDialogOkClick(dialog, idx); }
		)
		.setCancelable(false)
		.show();
	}

	private void onErrorDialogOkClick(DialogInterface dialog, int which) {
		this.self().finish();
	}
}
