/*
 * Shows an incoming friend request (the requester's nickname, uid, note and avatar) and lets the
 * user accept it, reject it or open the requester's profile. The requester UserEntity is read from
 * the intent in readArguments and displayed directly by initViews, with auto-load off. Accepting
 * first checks the local friend limit and then runs SendFriendRequestTask; rejecting runs
 * RejectFriendRequestTask. Both tasks send a body built by buildProcessRequest through
 * FriendRequestApi in the background, and on a result of 0 they return RESULT_OK with the
 * requester's uid and close the screen.
 */
package com.selsatec.chat.logic.sns_friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs.AlertDialogBuilder;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.CMDBody4ProcessFriendRequest;
import com.selvanor.framework.dto.DataFromServer;

import java.text.MessageFormat;
import java.util.List;

import app.chat.ui.FriendRequestApi;
import chat.roster.UserLookupTask;
import task.BackgroundTask;
import util.StringUtils;
import app.chat.util.ActivityIntents;

/**
 * 处理好友请求的界面。
 */
public class FriendReqProcessActivity extends DataLoadableActivity
{
	private static String logTag = "FriendReqProcessActivity";
	
	private TextView nicknameText = null;
	private TextView uidAndMailText = null;
	private TextView bzText = null;
	private ImageView faceView = null;
	private Button agreeButton = null;
	private Button rejectButton = null;
	private LinearLayout personInfoLayout = null;
	/**
	 * Set in readArguments; every click handler and both tasks read it.
	 */
	private UserEntity requester = null;

	/**
	 * Background task that accepts the request; despite its name it calls acceptFriendRequest.
	 */
	private class SendFriendRequestTask extends BackgroundTask
	{
		@Override
		protected void onResult(Object result)
		{
			// The Integer produced by runTask is unboxed here; 0 means success.
			this.showSendResult((Integer) result);
		}

		@Override
		protected Integer runTask(Object... args)
		{
			return FriendRequestApi.acceptFriendRequest(FriendReqProcessActivity.this,
					buildProcessRequest());
		}

		protected void showSendResult(Integer result)
		{
			// On success the caller receives the requester's uid and the screen closes; any other
			// code shows a failure toast and keeps the screen open.
			if (result == 0)
			{
				FriendReqProcessActivity.this.setFriendResult();
				FriendReqProcessActivity.this.finish();
			} else
			{
				WidgetUtils
						.showToast(FriendReqProcessActivity.this
								, FriendReqProcessActivity.this
										.getResString(R.string.sns_friend_request_process_form_send_request_failure_tip)
						        , WidgetUtils.ToastType.WARN);
			}
		}
	}

	/**
	 * Background task that rejects the request.
	 */
	private class RejectFriendRequestTask extends BackgroundTask
	{
		@Override
		protected void onResult(Object result)
		{
			this.showRejectResult((Integer) result);
		}

		@Override
		protected Integer runTask(Object... args)
		{
			return FriendRequestApi.rejectFriendRequest(FriendReqProcessActivity.this,
					buildProcessRequest());
		}

		protected void showRejectResult(Integer result)
		{
			// Both the success toast and the failure toast are formatted with the requester's
			// nickname and uid.
			if (result == 0)
			{
				WidgetUtils
						.showToast(FriendReqProcessActivity.this
								, MessageFormat
										.format(FriendReqProcessActivity.this
												.getResString(R.string.sns_friend_request_process_form_refuse_friend_request)
												, requester.getNickname()
												, requester.getUser_uid())
						        , WidgetUtils.ToastType.OK);
				FriendReqProcessActivity.this.setFriendResult();
				FriendReqProcessActivity.this.finish();
			} else
			{
				WidgetUtils
						.showToast(FriendReqProcessActivity.this
								, MessageFormat
										.format(FriendReqProcessActivity.this
												.getResString(R.string.sns_friend_request_process_form_refuse_friend_request_failure)
												, requester.getNickname()
												, requester.getUser_uid())
						        , WidgetUtils.ToastType.WARN);
			}
		}
	}

	/**
	 * The request body carries the local user's uid and nickname, with the requester as the source
	 * user.
	 */
	private CMDBody4ProcessFriendRequest buildProcessRequest()
	{
		UserEntity curentUser = MyApplication.getApp(this)
				.getAppHelper().getLocalUserInfo();

		CMDBody4ProcessFriendRequest processReq = new CMDBody4ProcessFriendRequest();
		processReq.setLocalUserUid(curentUser.getUser_uid());
		processReq.setSrcUserUid(requester.getUser_uid());

		processReq.setLocalUserNickName(curentUser.getNickname());
		return processReq;
	}

	/**
	 * 点击同意按钮处理逻辑。
	 */
	private void onAgreeClicked(View v)
	{
		// 自己的好友数检查
		UserEntity curentUser = MyApplication.getApp(this)
				.getAppHelper().getLocalUserInfo();

		// The friend limit comes from the local user's maxFriend string, with 1 as the fallback
		// argument to parseInt; when there is no local user the string "1" is parsed, giving a
		// limit of 1.
		int maxFriendCount = StringUtils
				.parseInt(curentUser == null? "1": curentUser.getMaxFriend() 
						, 1);
		// If the requester is already a friend, an info toast is shown, the limit check is skipped
		// and the accept still proceeds.
		if (MyApplication.getApp(this).getAppHelper().
				getRosterProvider().isFriend(this.requester.getUser_uid()))
		{
			WidgetUtils
					.showToastLong(this
							, MessageFormat
									.format(this
											.getResString(R.string.sns_friend_request_process_form_tip)
											, this.requester.getNickname())
					        , WidgetUtils.ToastType.INFO);
		} else
		{
			// When the current friend count is at or above the limit, for example 200 friends
			// against a limit of 200, a dialog is shown and the method returns without sending.
			if (MyApplication.getApp(this).getAppHelper().getRosterProvider().getFriendCount()
							>= maxFriendCount)
			{
				new AlertDialogBuilder(this)
						.setTitle(MessageFormat.format(this
								.getResString(R.string.sns_friend_request_process_form_only_one_friend_tip)
								, maxFriendCount))
						.setMessage(MessageFormat.format(this
								.getResString(R.string.sns_friend_request_process_form_only_one_friend_message)
								, maxFriendCount))
						.setPositiveButton(R.string.general_ok, null).show();
				return;
			}
		}
		// Reached when the requester is already a friend or the friend count is under the limit.
		new SendFriendRequestTask().launch();
	}

	/**
	 * 点击拒绝按钮处理逻辑。
	 */
	private void onRejectClicked(View v)
	{
		// If the requester is already a friend, a toast is shown, but the reject task is launched
		// either way.
		if (MyApplication
				.getApp(this).getAppHelper().getRosterProvider()
				.hasFriend(this.requester.getUser_uid()))
		{
			WidgetUtils
					.showToastLong(this
							, MessageFormat
									.format(this
											.getResString(R.string.sns_friend_request_process_form_tip)
											, this.requester.getNickname())
					        , WidgetUtils.ToastType.INFO);
		}
		new RejectFriendRequestTask().launch();
	}

	private void onPersonInfoClicked(View v)
	{
		UserLookupTask.openUserInfo(self()
				, this.requester.getUser_uid(), null);
	}

	/**
	 * The result intent carries the requester's uid under "__friendInfoForInit__" for the calling
	 * screen.
	 */
	private void setFriendResult()
	{
		Intent intent = new Intent();
		intent.putExtra("__friendInfoForInit__"
				, this.requester.getUser_uid());
		setResult(Activity.RESULT_OK, intent);
	}

	@Override
	protected void readArguments()
	{
		List parsedFriendInfo = ActivityIntents
				.parseFriendRequestArgs(this.getIntent());
		// The parsed list carries the requester UserEntity at index 0.
		this.requester = (UserEntity) parsedFriendInfo.get(0);
	}

	@Override
	protected void bindListeners()
	{
		agreeButton.setOnClickListener(v -> FriendReqProcessActivity.this.onAgreeClicked(v));

        rejectButton.setOnClickListener(v -> FriendReqProcessActivity.this.onRejectClicked(v));
		
		personInfoLayout .setOnClickListener(v -> FriendReqProcessActivity.this.onPersonInfoClicked(v));
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.titleBarId = R.id.sns_friend_request_process_form_titleBar;
		this.setContentView(R.layout.sns_friend_request_process_form);

		this.nicknameText = (TextView) findViewById
				(R.id.sns_friend_request_process_form_nicknameView);
		this.uidAndMailText = (TextView) findViewById
				(R.id.sns_friend_request_process_form_uidAndMailView);
		this.bzText = (TextView) findViewById
				(R.id.sns_friend_request_process_form_bzView);

		this.agreeButton = (Button) findViewById
				(R.id.sns_friend_request_process_form_agreeBtn);
		this.rejectButton = (Button) findViewById
				(R.id.sns_friend_request_process_form_rejectBtn);
		this.faceView = (ImageView) findViewById
				(R.id.sns_friend_request_process_form_faceView);
		
		this.personInfoLayout = (LinearLayout) findViewById
				(R.id.sns_friend_request_person_info_LL);
		
		this.setTitle(R.string.sns_friend_request_process_form_title);
		this.setAutoLoad(false);

		// Displays the requester passed in the intent without any server load.
		this.onDataLoaded(this.requester);
		
		// Loads the avatar by uid and file name, with the default round avatar as the placeholder.
		AvatarLoader.loadImage(this
				, this.requester.getUser_uid()
				, this.requester.getUserAvatarFileName()
		        , this.faceView, 30
				, R.drawable.default_avatar_yuan_60_3x
                , true, true);
	}

	@Override
	protected DataFromServer doLoad(String... params)
	{
		return null;
	}

	@Override
	protected void onDataLoaded(Object dateToView)
	{
		if (dateToView != null && dateToView instanceof UserEntity)
		{
			UserEntity person = (UserEntity) dateToView;
			this.nicknameText.setText(person.getNickname());
			this.uidAndMailText.setText(person.getUser_uid());
			
			// The note field is filled only when ex1 is non-null and its string form is non-empty;
			// otherwise the layout's default text remains.
			if(requester.getEx1() != null && !StringUtils.isEmpty(String.valueOf(requester.getEx1())))
				this.bzText.setText(String.valueOf(requester.getEx1()));
		} else
		{
			Log.w(FriendReqProcessActivity.logTag, "dateToView=" + dateToView);
			WidgetUtils.showToast(this
					, "dateToView="
							+ dateToView
			        , WidgetUtils.ToastType.WARN);
		}

	}
}
