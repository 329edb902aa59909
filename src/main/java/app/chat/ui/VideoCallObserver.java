/*
 * Handles an incoming video call request that carries the caller's uid. It looks the caller up in
 * the friend cache, then shows a busy prompt if a real-time voice call is in progress or the video
 * activity is active. Otherwise it opens the incoming-call screen only for a known, online friend,
 * and an offline or unknown caller is just logged.
 */
package app.chat.ui;

import android.app.Activity;
import android.util.Log;

import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.vv.RealtimeVoiceWrapper;
import com.selsatec.chat.logic.chat_friend.vv.VideoActivityNew;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.text.MessageFormat;
import java.util.Observable;

import observer.MessageObserver;

import app.chat.util.ActivityIntents;

public class VideoCallObserver extends MessageObserver
{
	private final static String logTag = "y";
	private Activity activity = null;

	public VideoCallObserver(Activity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void update(Observable observable, Object object)
	{
		final String A_UID = (String) object;
        UserEntity user = MyApplication.getApp(activity).getAppHelper().getAvatarCache().getFriendByUid(A_UID);

		// A_UID must parse as an int, because this print runs before any check; a non-numeric uid
		// throws NumberFormatException and neither a prompt nor a screen appears.
		System.out.println(">>>>Integer.parseInt(A_UID)=" + Integer.parseInt(A_UID));
		
		if(RealtimeVoiceWrapper.isInCall())
		{
			// The caller's display name plus a space fills the message placeholder, or an empty
			// string when the uid is not in the friend cache.
			new AlertDialogs.AlertDialogBuilder(activity)
			.setTitle(activity.getString(R.string.general_prompt))
			.setMessage(MessageFormat.format(activity.getString(R.string.video_chat_request_at_real_time_chating)
                    , user != null?user.getNickNameWithRemark() + " ":""))
			.setPositiveButton(activity.getString(R.string.general_got_it), null).show();
		}
		else if(VideoActivityNew.isActive())
		{
			new AlertDialogs.AlertDialogBuilder(activity)
			.setTitle(activity.getString(R.string.general_prompt))
			.setMessage(MessageFormat.format(activity.getString(R.string.video_chat_request_at_video_chating)
                    , user != null?user.getNickNameWithRemark() + " ":""))
			.setPositiveButton(activity.getString(R.string.general_got_it), null).show();
		}
		else
		{
			if(user != null && user.isOnline())
			{
				Log.i(logTag , "！接收到的视频请求用户的UID是："+A_UID+",user_id="+user.getUser_uid());
				activity.startActivity(ActivityIntents.createVideoCallComeIntent(activity, user.getUser_uid()));
			}
			else
			{
				Log.w(logTag , "！！！！！！！！！接收到的视频请求用户的UID是："+A_UID+"，但他现在不在线，视频聊天取消！");
			}
		}
	}
}
