/*
 * Shows an incoming voice call as a dialog, rings, and turns the user's choice into an accept or a
 * reject. onCreate builds the views, starts the local ringtone and coordinator ringing, and
 * registers a cancel observer and a call listener; show also hooks permission results. Accept goes
 * through CallCoordinator.acceptIncoming, whose callback runs respond(true) and a task that marks
 * the friend accepted. Reject, timeout, permission denial and any plain dismiss end in
 * release(false), which sends the SDK rejection and an abort request. Peer cancellation and a
 * connected call end in dismissAndFinish, whose release(true) sends neither.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import app.chat.ui.CallRecordHelper;
import app.chat.ui.CallRequestApi;

import app.callui.P2PCallManager;
import app.callui.UiHelper;

import app.chat.util.SoundPlayer;
import app.chat.util.Translator;
import app.config.AppConfig;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.call.livekit.CallCoordinator;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selvanor.chat.http.logic.dto.UserEntity;

import permission.PermissionHelper;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import task.BackgroundTask;
import task.CountdownTimer;

//语音来电对话框
public class VoiceCallComeDialog extends AppCompatDialog
{
	private static final String TAG = VoiceCallComeDialog.class.getSimpleName();
	private Activity activity = null;
	private String friendUid = null;
	private TextView nickNameView = null;
	private ViewGroup rejectBtn = null;
	private ViewGroup acceptBtn = null;
	private ImageView avatarView = null;
	private MediaPlayer ringPlayer = null;
	/**
	 * Set by the first rejectIncoming call, so the cancel and dismiss paths, which can both reach
	 * it, send the SDK rejection at most once; it is never cleared.
	 */
	private boolean rejectSent = false;
	/**
	 * Blocks repeated accept taps until the acceptIncoming callback clears it in acceptCall.
	 */
	private boolean acceptClicked = false;
	/**
	 * Static, so every instance shares it: it is true from onCreate until release, and isActive
	 * reads it.
	 */
	private static boolean active = false;
    /**
     * A connected call closes the dialog through dismissAndFinish, so no reject or abort is sent.
     */
    private CallCoordinator.CallListener callListener = new CallCoordinator.CallListener() {
        @Override
        public void onConnected(boolean remoteVideoEnabled) {
            dismissAndFinish();
        }
    };
	/**
	 * Installed in the video-agree observer slot by registerListener and cleared by
	 * unregisterListener; any notification on it is handled as the caller cancelling.
	 */
	private Observer cancelObserver = (observable, object) -> onCallCancelled(observable, object);
	private CountdownTimer timeoutTimer;

	public VoiceCallComeDialog(Activity _this, String friendUid)
	{
		super(_this, R.style.voice_call_dialog);
		// 30秒无应答自动关闭
		timeoutTimer = new CountdownTimer(30000)
		{
			@Override
			protected void onFinish()
			{
				WidgetUtils.showToast(activity, Translator.translate(activity, "voip_request_timeout"), WidgetUtils.ToastType.WARN);
				VoiceCallComeDialog.this.dismiss();
			}
		};
		this.activity = _this;
		this.friendUid = friendUid;
	}

	/**
	 * Sends the reject with its own reason first, because the release(true) inside
	 * dismissAndFinish sends none.
	 */
	private void onCallCancelled(Observable observable, Object object)
	{
		showInfoToast(Translator.translate(activity, "voip_request_cancelled"));
		rejectIncoming("voice-in-peer-im-cancel");
		dismissAndFinish();
	}

	/**
	 * Looks up the friend on each call. When the friend is offline, only a toast naming them is
	 * shown and the dialog stays open. An online refusal goes through dismiss, which calls
	 * release(false).
	 */
	private void respond(final boolean agree)
	{
		UserEntity bigUserEntity = MyApplication.getApp(activity).getAppHelper().getContactManager().findFriend(friendUid);
		String logMsg = (agree?"[Accepted.]":"[Refused.]");
		if(bigUserEntity.isOnline())
		{
			if(agree)
			{
				final String logMsgF = logMsg;
				// doInBackground records the acceptance with the contact manager, calls the
				// onSdkAccepted hook and returns 0. A result of 0 logs and closes the dialog with
				// dismissAndFinish. Any other code shows a failure toast, closes the same way and
				// calls onAnswerFailed. onFinish stops the ringtone.
				new BackgroundTask()
				{
					@Override protected void onFinish()
					{
						try
						{
							if (ringPlayer != null)
							{
								ringPlayer.stop();
							}
						}
						catch (Exception e)
						{
							Log.w(TAG, e);
						}
					}

					@Override
					protected Integer doInBackground(Object... params)
					{
						MyApplication.getApp(activity).getAppHelper().getContactManager().markAccepted(friendUid);
						onSdkAccepted();
						return 0;
					}

					@Override
					protected void onPostResult(Object result)
					{
						handleResult((Integer)result);
					}

					protected void handleResult(Integer errorCode)
					{
						if(0 == errorCode)
						{
							Log.d(TAG, logMsgF);
							dismissAndFinish();
						}
						else
						{
							showInfoToast(Translator.translate(activity, "voip_request_agree_failed"));
							dismissAndFinish();
							onAnswerFailed();
						}
					}
				}.execute();
				return;
			}
			else
			{
				dismiss();
				return;
			}
		}
		else
		{
			WidgetUtils.showToast(activity, Translator.formatText(activity, "voip_peer_offline_format", String.valueOf(nickNameView.getText())), WidgetUtils.ToastType.INFO);
		}
	}

	private void init()
	{
		this.bindViews();
		bindClickListeners();
	}

	private void bindClickListeners()
	{
		rejectBtn.setOnClickListener((v)->onRejectClicked(v));
		acceptBtn.setOnClickListener((v)->onAcceptClicked(v));
	}

	//挂断
	private void onRejectClicked(View v)
	{
		// The call record below is sent whatever respond did, including when the friend was
		// offline and the dialog stayed open.
		boolean agree = false;
		respond(agree);
		onRejectStarted();
		CallRecordHelper.sendCallRecord(MyApplication.getInstance(),
				0, friendUid, null,
				new VoipRecordMeta(0, 1), null);
	}
	protected void onRejectStarted(){}

	private void onAcceptClicked(View v)
	{
		// Debug builds only add a warning toast; the accept still continues below.
		if(AppConfig.isDebug)
		{
			WidgetUtils.showToast(activity, Translator.translate(activity, "realtime_service_not_deployed"), WidgetUtils.ToastType.WARN);
		}
		if(acceptClicked)
		{
			Log.w(TAG, "忽略重复语音接听点击，friendUID="+friendUid);
			return;
		}
		acceptClicked = true;
		// Both buttons are disabled so a reject cannot race the pending accept; nothing here
		// enables them again.
		acceptBtn.setEnabled(false);
		rejectBtn.setEnabled(false);
		WidgetUtils.showToast(activity, Translator.translate(activity, "voip_connecting_status"), WidgetUtils.ToastType.INFO );
		//停止超时计时器
		if(timeoutTimer != null)
		{
			timeoutTimer.cancel();
		}
		// respond(true) runs only when the coordinator invokes this callback, while the
		// onConnecting hook runs right after the request is made.
		CallCoordinator.getInstance(activity.getApplicationContext()).acceptIncoming(() -> acceptCall());
		onConnecting();
	}

	protected void onConnecting(){}

	private void acceptCall()
	{
		// Cleared before responding, so if respond leaves the dialog open because the friend is
		// offline, the guard no longer blocks taps. The buttons stay disabled.
		acceptClicked = false;
		boolean agree = true;
		respond(agree);
	}

	private void bindViews()
	{
		// The content must be set before the findViewById calls below, and the view tree can be
		// translated only once it exists.
		setContentView(R.layout.voice_call_come_dialog);
		// 本地化界面文本
		Translator.translateViewTree(activity, findViewById(android.R.id.content));
		setCanceledOnTouchOutside(false);
		nickNameView = (TextView) this.findViewById(R.id.chatting_real_time_voice_request_come_dialog_nickNameView);
		rejectBtn = (ViewGroup) this.findViewById(R.id.chatting_real_time_voice_request_come_dialog_rejectBtn);
		acceptBtn = (ViewGroup) this.findViewById(R.id.chatting_real_time_voice_request_come_dialog_acceptBtn);
		avatarView = (ImageView) this.findViewById(R.id.chatting_real_time_voice_request_come_dialog_target_avatarView);
		ImageView bgBlurView = (ImageView) findViewById(R.id.voip_blur_background);

		// 设置 caption 文本
		TextView caption = (TextView) this.findViewById(R.id.voipcall_status_msg);
		// The caption view may be absent from the layout, so it is null-checked; the other views
		// are used without a check.
		if (caption != null) {
			caption.setText(Translator.translate(activity, "voip_voice_invite_status"));
		}

		UserEntity bigUserEntity = MyApplication.getInstance().getAppHelper().getContactManager().findFriend(friendUid);
		//显示对方昵称
		nickNameView.setText(UiHelper.getDisplayName(bigUserEntity, friendUid));
		// 显示对方头像
		UiHelper.loadAvatarWithBlur(activity, bigUserEntity, friendUid, avatarView, bgBlurView);
		// 播放来电铃声
		ringPlayer = SoundPlayer.playCallingRingtoneAlt(activity, friendUid);
		CallCoordinator.getInstance(activity.getApplicationContext()).startRinging(friendUid, getCallerDisplayName(), false);
	}

	/** 来电方展示名称，出错时回退UID */
	private String getCallerDisplayName() {
		// Any exception from the lookup or from name formatting falls back to the raw friendUid.
		try {
			UserEntity entity = MyApplication.getInstance().getAppHelper().getContactManager().findFriend(friendUid);
			return UiHelper.getDisplayName(entity, friendUid);
		} catch (Exception e) {
			return friendUid;
		}
	}


	public static boolean isActive()
	{
		return active;
	}

	/**
	 * 解注册取消通知与通话监听
	 */
	protected void unregisterListener() {
		// Passing null clears the observer slot. Both dismiss paths run this, so the cancel
		// observer does not fire on a closed dialog.
		MyApplication.getApp(activity).getAppHelper().getVoipObservers().setVideoAgreeObserver(null);
		CallCoordinator.getInstance(activity.getApplicationContext()).removeListener(callListener);
	}

    protected void onSdkAccepted(){}

	protected void onAnswerFailed(){}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		active = true;
		init();
		try
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			UiHelper.setupTransparentWindow(getWindow());
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		// Registered after init, so the listeners only act on a dialog whose views exist.
		registerListener();
	}

	/**
	 * 注册取消通知与通话监听
	 */
	protected void registerListener() {
		MyApplication.getApp(activity).getAppHelper().getVoipObservers().setVideoAgreeObserver(cancelObserver);
		CallCoordinator.getInstance(activity.getApplicationContext()).addListener(callListener);
	}

	/**
	 * Closes without sending a reject or an abort. It is used when the call was accepted,
	 * connected or cancelled by the peer.
	 */
	public void dismissAndFinish()
	{
		unregisterListener();
		release(true);
		super.dismiss();
	}


	/**
	 * Any plain dismiss, including the timeout and an online refusal, counts as declining:
	 * release(false) sends the reject and the abort request.
	 */
	@Override public void dismiss()
	{
		unregisterListener();
		release(false);
		super.dismiss();
	}

	/** 拒绝来电，只发送一次 */
	private void rejectIncoming(String rejectReason) {
		// The flag is set before the attempt. A failed reject, for example a friendUid that
		// Long.parseLong cannot parse, is only logged and not retried.
		if(rejectSent)
		{
			return;
		}
		rejectSent = true;
		try
		{
			P2PCallManager.safeRejectIncoming(activity, Long.parseLong(friendUid),
					1, rejectReason);
		}
		catch (Exception e)
		{
			Log.w(TAG, "rejectIncomingSdkRequest failed|reason="+rejectReason
					+ ",friendUid=" + friendUid, e);
		}
	}
	private void abortRequest() {
		// Sends the request with the friend's uid and the local user's uid. A result of 0 shows
		// the abort toast; any other result shows the refusal-failed toast.
		new BackgroundTask()
		{
			@Override
			protected Integer doInBackground(Object... params)
			{
				UserEntity bigUserEntity = MyApplication.getApp(activity).getAppHelper().getContactManager().findFriend(friendUid);
				return CallRequestApi.sendRequest34(activity, bigUserEntity.getUser_uid(),
						MyApplication.getApp(activity).getAppHelper().getLocalUserInfo().getUser_uid(),
						false, -1);
			}

			@Override
			protected void onPostResult(Object result)
			{
				handleResult((Integer)result);
			}

			protected void handleResult(Integer errorCode)
			{
				if(0 == errorCode)
				{
					showInfoToast(Translator.translate(activity, "voip_request_abort"));
				}
				else
				{
					showInfoToast(Translator.translate(activity, "voip_request_refuse_failed"));
				}
			}
		}.execute();
	}

	/**
	 * 播放结束音并提示
	 */
	public void showInfoToast(String msg) {
		// Every info message from this dialog plays the end sound before its toast.
		SoundPlayer.playEndSound(activity);
		WidgetUtils.showToast(activity, msg, WidgetUtils.ToastType.INFO);
	}
	/**
	 * Teardown shared by both dismiss paths: it cancels and nulls the timer, calls cancelOutgoing
	 * on the coordinator, stops the ringtone (logging errors) and clears active. Only isFinish
	 * false also sends the reject and the abort.
	 */
	public void release(boolean isFinish){
		if(timeoutTimer != null)
		{
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
		CallCoordinator.getInstance(activity.getApplicationContext()).cancelOutgoing();
		try
		{
			if(ringPlayer != null)
			{
				ringPlayer.stop();
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		if (!isFinish) {
			rejectIncoming("voice-in-finish");
			abortRequest();
		}
		System.out.println("DDDDDDDDDDDD_finish时finishNotSendReject？" + isFinish);


		active = false;
	}

	@Override
	public void show() {
		super.show();
		// Each show registers a new pair of observers. Grants are ignored, and denials reject the
		// call.
		registerPermissionObserver();
	}

	/**
	 * 注册一个观察者
	 */
	private void registerPermissionObserver() {
		Observer deniedObserver = (observable,object) -> onPermissionDenied(observable,object);
		Observer grantedObserver = (observable,object) -> {};
		PermissionHelper.registerCallback(activity,grantedObserver,deniedObserver);
	}


	/**
	 * @param observable 被观察者
	 * @param object     更新数据
	 */
	private void onPermissionDenied(Observable observable, Object object) {
		// The denied observer's payload is cast to a list of permission names. After the warning
		// toast, performClick runs the reject handler just as a tap would.
		List<String> deniedList = (List<String>) object;
		String message = PermissionHelper.getDeniedMessage(activity, deniedList);
		Log.w(TAG, "[动态权限onDenied]" + message);
		WidgetUtils.showToast(activity, message, WidgetUtils.ToastType.WARN);
		rejectBtn.performClick();
	}
}
