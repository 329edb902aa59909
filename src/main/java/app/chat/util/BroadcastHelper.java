/*
 * Sends and subscribes to four in-process broadcasts through LocalBroadcastManager. Each broadcast
 * has one action constant and carries string extras under fixed keys. Every public send method
 * builds an Intent for its action and goes through send. Every register method binds a receiver to
 * exactly one action through register. All of them get the manager from the application context,
 * so receivers sit in one app-wide registry no matter which component passes itself in. The
 * per-action unregister wrappers all do the same thing, and each must be given the same receiver
 * instance that was registered.
 */
package app.chat.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * 应用内广播（LocalBroadcastManager）的发送与注册：群名修改、好友备注修改、位置预览图保存完成、消息撤回完成。
 */
public class BroadcastHelper
{
	/** 群名已被修改（extra：gid、newGroupName） */
	public static final String ACTION_GROUP_NAME_CHANGED = "com.selsatec.chat.GROUP_NAME_CHANGED";
	/** 好友备注（显示名）已修改（extra：friend_uid、friend_nickname_with_remark） */
	public static final String ACTION_FRIEND_REMARK_CHANGED = "com.selsatec.chat.FRIEND_REMARK_CHANGED";
	/** 位置消息的地图预览图已保存（extra：fname） */
	public static final String ACTION_MAP_PREVIEW_SAVED = "com.selsatec.chat.MAP_PREVIEW_SAVED";
	/** 消息撤回指令已送达（extra：fp_for_revoke_cmd、fp_for_message） */
	public static final String ACTION_REVOKE_DONE = "com.selsatec.chat.REVOKE_DONE";

	private static void send(Context context, Intent intent)
	{
		// The application context resolves to the same manager from any Activity or Service, and
		// delivery never leaves this process.
		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
	}

	private static void register(Context context, BroadcastReceiver receiver, String action)
	{
		// A null receiver is silently ignored, so callers can pass a field that is not set yet
		// without checking it first.
		if (receiver != null)
			LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(receiver, new IntentFilter(action));
	}

	/** 注销本类注册过的任一接收器。 */
	public static void unregister(Context context, BroadcastReceiver receiver)
	{
		// Unregistering removes the receiver from every action it was bound to, which is why one
		// method serves all the per-action unregister wrappers below; null is ignored.
		if (receiver != null)
			LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(receiver);
	}

	public static void sendGroupNameChanged(Context context, String gid, String newGroupName)
	{
		send(context, new Intent(ACTION_GROUP_NAME_CHANGED).putExtra("gid", gid).putExtra("newGroupName", newGroupName));
	}

	public static void registerGroupNameChangedReceiver(Context context, BroadcastReceiver receiver)
	{
		register(context, receiver, ACTION_GROUP_NAME_CHANGED);
	}

	public static void notifyFriendRemarkChanged(Context context, String friendUid, String nickNameWithRemark)
	{
		send(context, new Intent(ACTION_FRIEND_REMARK_CHANGED).putExtra("friend_uid", friendUid)
				.putExtra("friend_nickname_with_remark", nickNameWithRemark));
	}

	/**
	 * Nickname changes reuse the remark-changed action and the same extra keys, so a receiver
	 * registered through registerReceiver gets both kinds of change and cannot tell them apart.
	 */
	public static void notifyNicknameChanged(Context context, String friendUid, String nickNameWithRemark)
	{
		notifyFriendRemarkChanged(context, friendUid, nickNameWithRemark);
	}

	/** 注册好友备注修改的接收器。 */
	public static void registerReceiver(Context context, BroadcastReceiver receiver)
	{
		register(context, receiver, ACTION_FRIEND_REMARK_CHANGED);
	}

	public static void unregisterReceiver(Context context, BroadcastReceiver receiver)
	{
		unregister(context, receiver);
	}

	public static void sendPreviewImageBroadcast(Context context, String fileName)
	{
		send(context, new Intent(ACTION_MAP_PREVIEW_SAVED).putExtra("fname", fileName));
	}

	public static void registerMapPreviewReceiver(Context context, BroadcastReceiver receiver)
	{
		register(context, receiver, ACTION_MAP_PREVIEW_SAVED);
	}

	public static void unregisterMapPreviewReceiver(Context context, BroadcastReceiver receiver)
	{
		unregister(context, receiver);
	}

	public static void sendRevokeDone(Context context, String fpForRevokeCMD, String fpForMessage)
	{
		send(context, new Intent(ACTION_REVOKE_DONE).putExtra("fp_for_revoke_cmd", fpForRevokeCMD)
				.putExtra("fp_for_message", fpForMessage));
	}

	public static void registerRevokeReceiver(Context context, BroadcastReceiver receiver)
	{
		register(context, receiver, ACTION_REVOKE_DONE);
	}

	public static void unregisterRevokeReceiver(Context context, BroadcastReceiver receiver)
	{
		unregister(context, receiver);
	}
}
