/*
 * Posts one system notification and returns the NotificationManager it used. On Android O and
 * later, it first makes sure the single "chat_messages" channel exists, then builds the
 * notification with NotificationCompat and optionally attaches a tap action.
 */
package factory;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * 构造并显示一条系统通知。
 */
public class NotificationFactory
{
	private static final String CHANNEL_ID = "chat_messages";

	/**
	 * @param notifyId 通知id，相同id的通知互相替换
	 * @param iconResId 通知图标
	 * @param useDefaultIcon 是否使用应用默认图标
	 * @param useDefaultAlarmAudio 是否使用默认提示音
	 * @param silent 为true时不发声
	 * @param useLightLed 是否闪灯
	 * @return 系统通知管理器
	 */
	public static NotificationManager create(int notifyId, Context context, Intent contentIntent, int iconResId
			, String tickerText, String title, String content, boolean useDefaultIcon
			, boolean useDefaultAlarmAudio, boolean silent, boolean useLightLed)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels only exist from API 26; the channel is created once and reused on later calls.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null)
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
		int defaults = 0;
		// silent overrides the default-sound request; for example, useDefaultAlarmAudio = true
		// with silent = true adds no sound bit.
		if (useDefaultAlarmAudio && !silent)
			defaults |= NotificationCompat.DEFAULT_SOUND;
		if (useLightLed)
			defaults |= NotificationCompat.DEFAULT_LIGHTS;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(iconResId != 0 ? iconResId : android.R.drawable.sym_def_app_icon)
				.setContentTitle(title)
				.setContentText(content)
				.setTicker(tickerText)
				.setAutoCancel(true)
				.setDefaults(defaults)
				.setSilent(silent);
		// Using notifyId as the PendingIntent request code keeps a separate pending intent for
		// each notification; FLAG_UPDATE_CURRENT replaces the extras when the same id is posted
		// again.
		if (contentIntent != null)
			builder.setContentIntent(PendingIntent.getActivity(context, notifyId, contentIntent
					, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		nm.notify(notifyId, builder.build());
		return nm;
	}
}
