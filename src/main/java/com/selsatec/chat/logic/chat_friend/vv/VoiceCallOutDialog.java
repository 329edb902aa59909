package com.selsatec.chat.logic.chat_friend.vv;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.ui.CallRecordHelper;
import app.chat.ui.CallRequestApi;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.call.livekit.CallCoordinator;
import com.selsatec.chat.logic.chat_friend.call.livekit.LiveKitCallActivity;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.callui.P2PCallManager;
import app.callui.UiHelper;

import java.util.Observable;
import java.util.Observer;

import task.BackgroundTask;
import task.CountdownTimer;

import app.chat.util.SoundPlayer;
import app.chat.util.Translator;

/**
 * 语音聊天
 *
 */
public class VoiceCallOutDialog extends Dialog {
    private final static String TAG = "VoiceCallOutDialog";

    private Activity activity = null;
    // 对方用户uid
    private String friendUid = null;
    private TextView nickNameView = null;
    private View endButton = null;
    private ImageView targetAvatarView = null;
	private MediaPlayer mediaPlayer = null;

    private boolean cancelled = false;
    private CallCoordinator.CallListener livekitListener = new CallCoordinator.CallListener() {
        @Override
        public void onLiveKitPicked(boolean voiceOnly) {
            // Cancel the pending SDK request before opening the call screen. finish() then
            // releases quietly, so no second cancel and no server cancel are sent.
            cancelWithReason(VoiceCallOutDialog.this, "voice-out-peer-picked-livekit");
            getActivity(VoiceCallOutDialog.this).startActivity(LiveKitCallActivity.newIntent(getActivity(VoiceCallOutDialog.this), getFriendUid(VoiceCallOutDialog.this), voiceOnly, getFriendDisplayNameOf(VoiceCallOutDialog.this)));
            finish();
        }
    };

    public VoiceCallOutDialog(Activity activity, String friendUid) {
		super(activity, R.style.voice_call_dialog);
        this.activity = activity;
        this.friendUid = friendUid;
	}

    static Activity getActivity(VoiceCallOutDialog dialog) {
        return dialog.activity;
    }

    static String getFriendUid(VoiceCallOutDialog dialog) {
        return dialog.friendUid;
    }

    static void cancelWithReason(VoiceCallOutDialog dialog, String reason) {
        dialog.cancelOutgoingRequest(reason);
    }

    static String getFriendDisplayNameOf(VoiceCallOutDialog dialog) {
        return dialog.getFriendDisplayName();
    }

    static String getTag() {
        return TAG;
    }

	/**
	 * Runs at most once per dialog. Both the refusal path and release(false, …) call this, so the
	 * flag keeps the SDK from getting a second cancel. It is set before the attempt, so a failed
	 * attempt is not retried.
	 */
	private void cancelOutgoingRequest(String reason) {
		if (cancelled) {
			return;
		}
		cancelled = true;
		try {
			// A friendUid that is not numeric makes Long.parseLong throw. That is caught below and
			// only logged, so closing the dialog still goes on.
			P2PCallManager.safeCancelOutgoing(activity, Long.parseLong(friendUid), 1, reason);
		} catch (Exception e) {
			Log.w(TAG, "cancelOutgoingSdkRequest failed|reason=" + reason + ",friendUid=" + friendUid, e);
		}
	}

    /**
     * 初始化views
     */
    private void initViews() {
        bindViews();
        setListeners();
    }

    /**
     * 绑定并获取界面组件引用
     */
    private void bindViews() {
        setContentView(R.layout.voice_call_out_dialog);
        Translator.translateViewTree(activity, findViewById(android.R.id.content));
        // 设置点击边缘不可取消dialog，因为要点击确认、取消按钮，所以这里得设置为不可点击边缘取消dialog
        /// 不可点击边缘取消
        this.setCanceledOnTouchOutside(false);

        this.nickNameView = findViewById(R.id.chatting_real_time_voice_request_out_dialog_nickNameView);
        this.endButton = (ViewGroup) findViewById(R.id.chatting_real_time_voice_request_out_dialog_end_btn);
        this.targetAvatarView = (ImageView) findViewById(R.id.chatting_real_time_voice_request_out_dialog_target_avatarView);
        ImageView blurBackground = findViewById(R.id.voip_blur_background);

        // 语音已呼叫，请等待
        TextView statusMsgView = findViewById(R.id.voipcall_status_msg);
        if (statusMsgView != null) {
            statusMsgView.setText(Translator.getString(activity, "voip_voice_calling_status"));
        }

        // 获取目标用户信息
        UserEntity targetUser = MyApplication.getInstance(
                ).getAppHelper().getFriendsListProvider().findFriend(friendUid);

        // 初始化界面（目标用户昵称）
        this.nickNameView.setText(UiHelper.getDisplayName(targetUser, friendUid));
        UiHelper.loadAvatarWithBlur(activity,
                targetUser,
                friendUid,
                this.targetAvatarView, blurBackground);

        // 注册P2PRequest事件接收器
        requestEventListener = new VideoCallOutActivity.PeerEventReceiver(activity);
        P2PCallManager.getInstance(activity).getP2PController().registryRequestEventListener(requestEventListener);

        // 播放响铃
		mediaPlayer = SoundPlayer.playCallingRingtoneAlt(activity, friendUid);

        // 发送语音聊天请求
		sendRequest();
	}
	
	/**
	 * 结束按钮被按下的监听事件（当正在等待对方接收语音聊天时，此时应该是结束响铃、取消当前语音聊天，就像微信中点的“取消”按钮）。
	 */
	private void onEndClicked(View v) {
		// 语音聊天请求已拒绝
		onRejected();

		// 关闭本dialog
        this.dismiss();
	}
	
	/**
	 * 语音聊天请求发送状态变化事件通知观察者。
	 * @param o 被观察对象
	 * @param arg 状态值（Integer类型）
	 */
	private void onCallStateChanged(Observable o, Object arg) {
		// The argument must be an Integer. Any other type, or null, throws here.
		int state = ((Integer)arg).intValue();
		
		// 对方拒绝
		if(state == 0) {
			showToast(Translator.getString(activity, "voip_request_refused"));
			onRejected();
			// finish() releases in quiet mode, so the SDK request has to be cancelled explicitly
			// on refusal.
			cancelOutgoingRequest("voice-out-remote-refused");
			finish();
		}
		// 对方同意（则马上进入语音聊天界面）
		else if(state == 1) {
			showToast(Translator.getString(activity, "voip_request_agreed"));
			Log.d("BBBBBBBB","好友同意了你的实时语音聊天请求！");
			onAnswered();
			finish();
		}
			
		// 未知的状态
		else {
			WidgetUtils.showAlert(activity, Translator.formatText(activity, "voip_unknown_response_format", String.valueOf(state)));
			// This goes through the overridden dismiss(), so the peer also gets a cancel request.
			dismiss();
		}
	}
	
	private String getFriendDisplayName() {
		try {
			return UiHelper.getDisplayName(MyApplication.getInstance().getAppHelper().getFriendsListProvider().findFriend(friendUid), friendUid);
		} catch (Exception e) {
			return friendUid;
		}
	}

    /**
     * 取消请求发送（当前界面关闭时候条用）.
     */
    private void cancelRequest(final boolean quiet) {
        new BackgroundTask() {
            @Override
            protected void onPostExecute(Object result) {
                handleResult((Integer) result);
            }

            @Override
            protected Integer doInBackground(Object... params) {
                final UserEntity frind = MyApplication.getApp(getActivity(VoiceCallOutDialog.this)
                        ).getAppHelper().getFriendsListProvider().findFriend(getFriendUid(VoiceCallOutDialog.this));
                return CallRequestApi.sendRequest32(getActivity(VoiceCallOutDialog.this),
                        frind != null ? frind.getUser_uid() : getFriendUid(VoiceCallOutDialog.this),
                        MyApplication.getApp(getActivity(VoiceCallOutDialog.this)).getAppHelper().getLocalUserInfo().getUser_uid());
            }

            // A "canceled" call record is written only when the server accepted the cancel and
            // quiet is true. The dismiss() path passes true.
            protected void handleResult(Integer result) {
                if (result != null && result == 0) {
                    showToast(Translator.getString(getActivity(VoiceCallOutDialog.this), "voip_request_canceled"));
                    if (quiet) {
                        CallRecordHelper.recordCall(MyApplication.getInstance(), 0, getFriendUid(VoiceCallOutDialog.this), null, new VoipRecordMeta(0, 0), null);
                    }
                } else {
                    Log.w(VideoCallOutActivity.class.getSimpleName(), "Canceled request is failed to send.");
                    WidgetUtils.showToast(getActivity(VoiceCallOutDialog.this), Translator.getString(getActivity(VoiceCallOutDialog.this), "voip_request_cancel_send_failed"), WidgetUtils.ToastType.WARN);
                }
            }
        }.execute();
    }

	/**
	 * 语音聊天请求发送
	 */
	private void sendRequest() {
        new BackgroundTask() {
			@Override
            protected void onPostExecute(Object result) {
				handleResult((Integer)result);
			}

            @Override
            protected Integer doInBackground(Object... params) {
                final UserEntity frind = MyApplication.getApp(getActivity(VoiceCallOutDialog.this)
                        ).getAppHelper().getFriendsListProvider().findFriend(getFriendUid(VoiceCallOutDialog.this));
				// 发送语音聊天请求
				return CallRequestApi.sendRequest31(getActivity(VoiceCallOutDialog.this),
                        frind != null ? frind.getUser_uid() : getFriendUid(VoiceCallOutDialog.this),
                        MyApplication.getApp(getActivity(VoiceCallOutDialog.this)).getAppHelper().getLocalUserInfo().getUser_uid(), false, -1);
                
			}
			
			protected void handleResult(Integer result) {
				// A dialog the user already closed has sent its cancel, so a late reply starts nothing.
				if (!isShowing())
					return;
				// 当返回0时，表示请求成功发送了
				if(result != null && result == 0) {
					Log.d(getTag(), "Request has been sent out,please wait...");
					CallCoordinator.getInstance(getActivity(VoiceCallOutDialog.this).getApplicationContext())
							.startOutgoing(getFriendUid(VoiceCallOutDialog.this), getFriendDisplayNameOf(VoiceCallOutDialog.this), false);
				} else {
					showToast(Translator.getString(getActivity(VoiceCallOutDialog.this), "voip_request_send_failed"));
					VoiceCallOutDialog.this.dismiss();
				}
			}
		}.execute();
	}
	
	private Observer callStateObserver = (o, arg) -> {
        onCallStateChanged(o, arg);
    };

	/**
	 * 请求超时计时器（30秒）。
	 */
	private CountdownTimer timeoutTimer = new CountdownTimer(30 * 1000) {
		@Override
		protected void onTimeout() {
			// 记录超时事件
			CallRecordHelper.recordCall(MyApplication.getInstance(), 0,
					getFriendUid(VoiceCallOutDialog.this), null,
                    new VoipRecordMeta(0, 2), null);

			// toast提示
			WidgetUtils.showToastLong(getActivity(VoiceCallOutDialog.this), Translator.getString(getActivity(VoiceCallOutDialog.this), "voip_request_timeout_retry"), WidgetUtils.ToastType.WARN);

			// Passing false here means no second record is written. The timeout record (meta 0, 2)
			// has already been saved above.
			closeDialog(false);
		}
	};

	// SDK请求事件监听器
    private VideoCallOutActivity.PeerEventReceiver requestEventListener = null;

    /**
     *
     * @param quiet 是否为安静模式，true 表示取消时不会发送请求通知给对方
     * @param uninit 发送取消请求成功后是否保存“已取消”的通话记录
     */
	public void release(boolean quiet, boolean uninit) {
		// 取消注册事件接受器
		P2PCallManager.getInstance(activity).getP2PController().unRegistryRequestEventListener(requestEventListener);
        // Listeners are removed and the coordinator's outgoing call is cancelled on every close
        // path, including the quiet one.
        CallCoordinator.getInstance(activity.getApplicationContext()).cancelOutgoing();
		
		// 停止超时计时器
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			// Cleared after cancelling, so a later release() skips the timer.
			timeoutTimer = null;
		}
		
		// stop() can throw if the player is in a state that does not allow it. Closing must not
		// fail because of that.
		try {
			if(mediaPlayer !=null) {
				mediaPlayer.stop();
			}
		}catch (Exception e){
			Log.w(TAG, e);
		}
		
		// With quiet set, neither the SDK cancel nor the server cancel is sent.
		if(!quiet) {
            cancelOutgoingRequest("voice-out-finish");
			cancelRequest(uninit);
		}
	}
	
	/**
	 * 请求被拒绝或取消被触发后的动作（默认为空实现）.
	 */
	protected void onRejected() {
	}
	
	/**
	 * 请求被接受后的动作（默认为空实现）
	 */
	protected void onAnswered() {
	}
	
	protected void unregisterListeners() {
        // The notifier holds a single observer. Setting null drops this dialog's observer, and
        // registering replaces whatever observer was there before.
        MyApplication.getApp(activity).getAppHelper().getVoipObservers().setVoiceAgreeObserver(null);
        CallCoordinator.getInstance(activity.getApplicationContext()).removeListener(livekitListener);
		if (requestEventListener != null) {
			requestEventListener.setPaused(true);
		}
	}

	protected void registerListeners() {
        MyApplication.getApp(activity).getAppHelper().getVoipObservers().setVoiceAgreeObserver(callStateObserver);
        CallCoordinator.getInstance(activity.getApplicationContext()).addListener(livekitListener);
		if (requestEventListener != null) {
			requestEventListener.setPaused(false);
		}
	}

	/**
	 * 取消当前请求并关闭对话框。
	 * @param quiet 发送取消请求成功后是否保存“已取消”的通话记录
	 */
	protected void closeDialog(boolean quiet) {
        unregisterListeners();

        // uninit receives this method's quiet argument. dismiss() passes true, so a successful
        // cancel also writes a "canceled" record.
        release(false, quiet);

		// super.dismiss() is called directly. The overridden dismiss() would re-enter closeDialog
		// and loop.
		super.dismiss();
	}

	/**
	 * Closes without notifying the peer. Used after the call was answered, refused, or moved to
	 * LiveKit.
	 */
	public void finish() {
        unregisterListeners();
        release(true, false);

        super.dismiss();
    }
	
	@Override
	public void dismiss() {
		// Every plain dismiss, including the end button, becomes a non-quiet close that sends
		// cancel requests.
		closeDialog(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init ui
		initViews();

        // A window setup failure is only logged. Listener registration below still runs.
        try {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            UiHelper.setupTransparentWindow(window);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        registerListeners();
    }

    protected void setListeners() {
        endButton.setOnClickListener(v -> onEndClicked(v));
    }

	/**
	 * 更精美的toast提示.
	 * <p>
	 * 加声音
	 * @param text 提示的内容
	 */
	public void showToast(String text) {
		// 播放提示音
		SoundPlayer.playEndSound(activity);
		WidgetUtils.showToast(activity, text, WidgetUtils.ToastType.INFO);
	}
}
