/*
 * Handles an incoming real-time voice call request that carries the caller's uid. It returns
 * without an activity, shows a warning toast if an incoming-call dialog is already open, and shows
 * a busy prompt while the floating call host is showing. Otherwise it opens a VoiceCallComeDialog
 * for a known online friend and only logs the request for anyone else. The dialog subclass ties
 * acceptance and connection events to the P2P controller, the floating host and the container
 * view.
 */
package app.chat.ui;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.vv.VoiceCallComeDialog;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.vc.sdk.AccountManager;
import com.vc.sdk.util.NetworkUtil;

import java.text.MessageFormat;
import java.util.Observable;

import app.callui.FloatHost;
import app.callui.P2PCallManager;

import observer.MessageObserver;

/**
 * <b>功能说明：</b><br>
 * 接到实时语音通话请求时的处理。<br>
 */
public class VoiceCallObserver extends MessageObserver
{
	private final static String logTag = "w";
	private Activity activity = null;
	private ViewGroup container = null;
	private FloatHost callManager = null;

	public VoiceCallObserver(Activity activity, ViewGroup container, FloatHost callManager)
	{
		this.activity = activity;
		this.container = container;
		this.callManager = callManager;
	}

	@Override
	public void update(Observable observable, Object object)
	{
		if(activity == null)
			return;

		// Checked before the uid is even read, so a second request while a dialog is open only
		// shows a toast.
		if(VoiceCallComeDialog.isActive())
		{
			WidgetUtils.showToast(activity
					, activity.getString(R.string.real_time_chat_be_request_from_notification_duplicate_be_calling)
					, WidgetUtils.ToastType.WARN);
			return;
		}

		final String A_UID = (String) object;
		UserEntity user = MyApplication.getApp(activity).getAppHelper().getAvatarCache().getFriendByUid(A_UID);

		if(callManager != null && callManager.isShowing2())
		{
			new AlertDialogs.AlertDialogBuilder(activity)
					.setTitle(activity.getString(R.string.general_prompt))
					.setMessage(MessageFormat.format(activity.getString(R.string.real_time_chat_request_at_real_time_voice_chating)
                            , user != null?user.getNickNameWithRemark() + " ":""))
					.setPositiveButton(activity.getString(R.string.general_got_it), null).show();
			return;
		}

		// The uid must be a decimal integer string, since both this print and the later
		// Long.parseLong parse it.
		System.out.println(">>>>Integer.parseInt(A_UID)=" + Integer.parseInt(A_UID));

		if(user != null && user.isOnline())
		{
			Log.i(logTag , "！接收到的视频请求用户的UID是："+A_UID+",user_id="+user.getUser_uid());

			// 打开来电窗口
			VoiceCallComeDialog dialog = new VoiceCallComeDialog(activity, A_UID)
			{
				@Override protected void onRejectStarted()
				{
					super.onRejectStarted();
				}

				@Override protected void onSdkAccepted()
				{
					super.onSdkAccepted();

					// After the SDK accepts, the P2P controller gets an action request with the
					// local account, the caller's uid as a long, the current APN and 1. The
					// floating host, if present, is then told about the caller.
					P2PCallManager.getInstance(activity).getP2PController().requestAction(
							AccountManager.myAccount
							, Long.parseLong(A_UID)
							, NetworkUtil.getApn(activity), 1);
					if(callManager != null)
						callManager.updateCaller(true, A_UID, -1);
				}

				@Override protected void onConnecting()
				{
					super.onConnecting();
					// container is used without a null check in onConnecting and onAnswerFailed,
					// so it must be non-null whenever the dialog can reach these events.
					container.setVisibility(View.GONE);
				}

				@Override protected void onAnswerFailed()
				{
					super.onAnswerFailed();
					if(callManager != null)
						callManager.setMinimized(false);
					container.setVisibility(View.GONE);
				}
			};
			dialog.show();
		}
		else
		{
			Log.w(logTag , "！接收到的实时语音聊天请求用户的UID是："+A_UID
					+ "，但他现在不在线，实时语音聊天取消！");
		}
	}
}
