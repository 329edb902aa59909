/*
 * Posts status-bar notifications for chat, call and friend events and clears them. Each show
 * method builds the Intent the notification opens through ActivityIntents and formats ticker,
 * title and body text from string resources or fixed text. It then hands everything to
 * buildNotificationManager with a fixed notification id. That method adds the message-tone
 * preference and delegates construction to NotificationFactory. cancelAllNotifications cancels by
 * id, and every id the show methods here pass appears in its list.
 */
package app.chat.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.text.MessageFormat;

import factory.NotificationFactory;
import util.StringUtils;

public abstract class NotificationHelper {

    public static NotificationManager buildNotificationManager(int notifyId,
                                                               Context context, Intent contentIntent,
                                                               int iconResId, String tickerText, String title, String content,
                                                               boolean useDefaultIcon,
                                                               boolean useDefaultAlarmAudio, boolean useLightLed) {
        // all_sound_on is true when the message-tone preference is disabled. It is inserted before
        // useLightLed, and the other arguments pass through to the factory in their given order.
        boolean all_sound_on = !PreferencesToolkits.isMessageToneEnabled(
                context);
        return NotificationFactory.create(notifyId, context, contentIntent, iconResId, tickerText, title, content, useDefaultIcon, useDefaultAlarmAudio, all_sound_on, useLightLed);
    }


	/**
	 * 取消本类产生的各类系统状态栏Notification.
	 * 
	 * @param context
	 */
	public static void cancelAllNotifications(Context context)
	{
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// getSystemService may return null, and then nothing is cancelled.
		if (nm != null)
		{
			// These ids match those the show methods pass to buildNotificationManager, e.g. 11 for
			// group chat and 7 for text messages; a new show method needs its id added here to be
			// cleared.
			nm.cancel(1);
			nm.cancel(2);
			nm.cancel(3);
			nm.cancel(4);
			nm.cancel(5);
			nm.cancel(7);
			nm.cancel(9);
			nm.cancel(11);
			nm.cancel(12);
		}
	}
	
	/**
	 * 显示一条新的“收到1条聊天消息”Notification.
	 * 
	 * @param context
	 * @param isHistoryMessage 是否“历史消息”。
	 * @param msgType
	 * @param msgContent
	 * @param fromNickName
	 * @param toGid
	 * @param fromGroupName
	 */
	public static void showChatMessageNotification(Context context, boolean isHistoryMessage, int msgType, String msgContent, String fromNickName, String toGid, String fromGroupName) {
		// MessageExt builds the preview from the content and the message type, and both branches
		// below use it.
		String conentPreview = MessageExt.parseMessageContentPreview(
				context, msgContent, msgType);

		// An empty nickname drops the speaker prefix; otherwise nickname A and preview hi give the
		// body "A 说:hi".
		final boolean devMode = StringUtils.isEmpty(fromNickName, true);
		final String prefix = devMode?"":fromNickName+" 说:";

		// History messages use resource text and a body formatted with nickname then preview; live
		// messages use fixed ticker text, the group name as title and the prefixed preview.
		String tickerText = isHistoryMessage?context.getResources().getString(R.string.notification_bbs_text_chatting_message_ticker_text):"收到1条群聊消息!";
		String infoTitle = isHistoryMessage?context.getResources().getString(R.string.notification_bbs_text_chatting_message_info_title):fromGroupName;
		String content = isHistoryMessage?MessageFormat.format(context.getResources().getString(R.string.notification_bbs_text_chatting_message_info_text), fromNickName, conentPreview):prefix+conentPreview;

		// Tapping opens the group chat through createGroupChattingIntent, which sets CLEAR_TOP.
		Intent nIntent = ActivityIntents.createGroupChattingIntent(context,
				toGid, fromGroupName);
		int iconId = R.drawable.main_alarms_bbschat_message_icon ;
		NotificationHelper.buildNotificationManager(11, context, nIntent,
				iconId, tickerText, infoTitle, content, true, true, false);
	}
	
	/**
	 * 显示一条新的“好友请求被拒绝”Notification.
	 * 
	 * @param context
	 * @param friendUserinfo
	 */
	public static void showAddFriendRejectedNotification(Context context, UserEntity friendUserinfo) {
		// friendUserinfo must be non-null, because its nickname is read below; tapping opens that
		// user's profile.
		final Intent newIntent = ActivityIntents.createFriendInfoIntent(context, friendUserinfo);
		int iconId = R.drawable.main_alarms_sns_addfriendreject2r_message_icon;
		String tickerText = MessageFormat.format(
				context.getResources().getString(R.string.notification_sns_add_friend_reject_ticker_text),
				friendUserinfo.getNickname());
		String infoTitle = context.getResources().getString(
				R.string.notification_sns_add_friend_reject_info_title);
		String info = MessageFormat.format(
				context.getResources().getString(R.string.notification_sns_add_friend_reject_info_text),
				friendUserinfo.getNickname());

		NotificationHelper.buildNotificationManager(4, context,
				newIntent, iconId, tickerText, infoTitle, info, true, true, false);
	}

	/**
	 * 显示一条新的“有新的好友请求”Notification.
	 * 
	 * @param context
	 * @param friendUserinfo
	 */
	public static void showAddFriendRequestNotification(Context context, UserEntity friendUserinfo) {
		// Tapping opens the request-processing screen carrying the requesting UserEntity.
		final Intent newIntent = ActivityIntents.createFriendReqProcessIntent(context,
				friendUserinfo);
		int iconId = R.drawable.main_alarms_sns_addfriendrequest_message_icon;
		String tickerText = MessageFormat.format(
				context.getResources().getString(
						R.string.notification_sns_add_friend_reauest_ticker_text),
				friendUserinfo.getNickname());
		String infoTitle = context.getResources().getString(
				R.string.notification_sns_add_friend_reauest_info_title);
		String info = MessageFormat.format(
				context.getResources().getString(
						R.string.notification_sns_add_friend_reauest_info_text),
				friendUserinfo.getNickname());

		NotificationHelper.buildNotificationManager(1, context,
				newIntent, iconId, tickerText, infoTitle, info, true, true, false);
	}

	/**
	 * 显示一条服务器端回复错误提示信息的Notification.
	 * 
	 * @param context
	 * @param error
	 */
	public static void showServerErrorNotification(Context context, String error) {
		// An empty Intent names no target component or action, so the notification has no screen
		// to open.
		final Intent newIntent = new Intent();
		int iconId = R.drawable.main_alarms_system_message_icon;
		String tickerText = context
				.getResources()
				.getString(
						R.string.notification_sns_add_friend_response_from_server_error_ticker_text);
		String infoTitle = context
				.getResources()
				.getString(
						R.string.notification_sns_add_friend_response_from_server_error_info_title);
		// The error text is shown unchanged as the body.
		String info = error;

		NotificationHelper.buildNotificationManager(2, context,
				newIntent, iconId, tickerText, infoTitle, info, true, true, false);
	}
	
	
	
	public static void showGroupJoinedNotification(Context context, String toGroupName ,String toGroupId) {
		final Intent newIntent = ActivityIntents.createGroupChattingIntent(context, toGroupId, toGroupName);
		int iconId = R.drawable.main_alarms_sns_addgroupok_cmd_icon;
		// Fixed text puts the group name in quotes, e.g. group X gives the ticker 您已加入群聊"X".
		String tickerText = "您已加入群聊\""+toGroupName+"\"";
		String infoTitle = "已加入群聊";
		String info = "您已加入群聊\""+toGroupName+"\"，点击进入...";

		NotificationHelper.buildNotificationManager(12, context,
				newIntent, iconId, tickerText, infoTitle, info, true, true, false);
	}

	/**
	 * 显示一条新的“实时语音邀请”
	 * Notification.
	 * 
	 * @param context
	 * @param friendUid
	 * @param friendNickName
	 */
	public static void showRealtimeChatRequestNotification(Context context, String friendUid, String friendNickName) {
		// The current time is captured when the notification is posted and travels as the call
		// time, with the being-called flag set to true.
		final Intent newIntent = ActivityIntents.createFriendChattingWithVoiceIntent(context,
				friendUid, true, CommonUtils.getCurrentTime());
		int iconId = R.drawable.main_alarms_chat_opr_realtime_voice_icon;
		String tickerText = MessageFormat.format(
				context.getResources().getString(
						R.string.notification_real_time_chat_request_ticker_text),
				friendNickName);
		String infoTitle = context.getResources().getString(
				R.string.notification_real_time_chat_request_info_title);
		String info = MessageFormat.format(
				context.getResources().getString(
						R.string.notification_real_time_chat_request_info_text),
				friendNickName);

		// The last argument true enables the LED, as in the video request notification.
		NotificationHelper.buildNotificationManager(9, context,
				newIntent, iconId, tickerText, infoTitle, info, true, true, true);
	}

	/**
	 * 显示一条新的“有1条来自xx的新文字消息”Notification.
	 * 
	 * @param context
	 * @param fromUid
	 * @param fromNickName
	 * @param msg
	 */
	public static void showTextMessageNotification(Context context, String fromUid, String fromNickName, String msg) {
		final Intent newIntent = ActivityIntents.createFriendChattingIntent(context,
				fromUid);// 点击查看时，应该立即转到该条单聊消息的窗口中去
		int iconId = R.drawable.main_alarms_chat_message_icon;
		String tickerText = MessageFormat.format(
				context.getResources().getString(
						R.string.notification_text_chatting_message_ticker_text),
				fromNickName, msg);
		String infoTitle = MessageFormat.format(
				context.getResources().getString(
						R.string.notification_text_chatting_message_info_title),
				fromNickName);
		String info = msg;

		// Alarm audio is false here, unlike in every other show method in this class.
		NotificationHelper.buildNotificationManager(7, context,
				newIntent, iconId, tickerText, infoTitle, info, true, false, false);
	}

	/**
	 * 显示一条新的“有音视频邀请”Notification.
	 * 
	 * @param context
	 * @param fromUid
	 * @param fromNickName
	 */
	public static void showVideoChatRequestNotification(Context context, String fromUid, String fromNickName) {
		// Opens the plain friend chat without the being-called flag, unlike the realtime voice
		// request.
		final Intent newIntent = ActivityIntents.createFriendChattingIntent(context,
				fromUid);
		int iconId = R.drawable.main_alarms_chat_opr_realtime_video_icon;
		String tickerText = MessageFormat.format(
				context.getResources().getString(
						R.string.notification_video_and_voice_chat_request_ticker_text),
				fromNickName);
		String infoTitle = context.getResources().getString(
				R.string.notification_video_and_voice_chat_request_info_title);
		String info = MessageFormat.format(
				context.getResources().getString(
						R.string.notification_video_and_voice_chat_request_info_text),
				fromNickName);

		NotificationHelper.buildNotificationManager(5, context,
				newIntent, iconId, tickerText, infoTitle, info, true, true, true);
	}
}
