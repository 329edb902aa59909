/*
 * Turns incoming IM messages and commands, each delivered as a user id and/or raw JSON, into local
 * effects: saved message records, cache changes, notifications, broadcasts, or calls into
 * Observers supplied by the caller. Most handlers parse the JSON with Gson or a helper parser.
 * They then reach the shared caches through MyApplication's AppComponents and either act on the
 * entry they find or log a warning and drop the message. The group handlers share one path:
 * resolve the group by id (a world-chat id gets a freshly built world group), save the message,
 * then change the cached group. Call-signalling handlers prefer a live call listener or observer
 * and fall back to a system notification or a log line when none is present.
 */
package app.chat;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.callui.CallViewListener;
import app.callui.FloatHost;

import app.chat.ui.CallRequestApi;
import app.chat.ui.ChatMessageHandler;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.logic.chat_friend.gift.GiftManager;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selsatec.chat.logic.chat_friend.call.livekit.CallCoordinator;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.CMDBody4GroupNameChangedNotification;
import com.selvanor.chat.im.dto.CMDBody4MyselfBeInvitedGroupResponse;
import com.selvanor.chat.im.dto.MsgBody4Group;
import com.selvanor.chat.im.dto.MsgBody4Guest;
import com.selvanor.chat.im.dto.MsgBodyRoot;
import com.google.gson.Gson;

import app.config.AppComponents;

import executor.BackgroundExecutor;

import message.ChatMessageSaver;
import group.GroupMemberStore;

import java.util.Observable;
import java.util.Observer;

import app.chat.util.BroadcastHelper;
import app.chat.util.NotificationHelper;
import app.chat.util.SoundPlayer;

import chat.roster.UserOnlineTask;

import app.rtc.caps.CapsRequest;

import util.StringUtils;

/**
 * 处理收到的 IM 消息与指令。
 */
public abstract class SystemMessageHandler {
	/**
	 * Log tag used by every handler in the class.
	 */
	private static final String TAG = "SystemMessageHandler";

	/**
	 * Prefix of the debug line written when a world-channel group message is dropped; the sender
	 * id and a closing phrase are appended to it.
	 */
	private static final String MSG_WORLD_DISABLED = "[HIDDEN_WORLD_MSG] 世界频道消息已被开关隐藏，忽略来自userid=";

	/**
	 * 【MT47】群聊系统指令/通知的回调方法：保存消息并更新群内加好友设置。
	 *
	 * @param context     上下文
	 * @param userid      用户的UID
	 * @param jsonMessage 原始的json字符串内容
	 */
	public static void handleGroupAddFriendPolicy(final Context context, final String userid, final String jsonMessage) {
		final AppComponents app = MyApplication.getInstance().getAppHelper();
		final MsgBody4Group body = new Gson().fromJson(jsonMessage, MsgBody4Group.class);
		Log.d(TAG, body != null ? body.toString() : null);
		// Field T of the group body carries the target group id, which drives the lookup below.
		String gid = body.getT();
		// World-chat ids never come from the cache: a world group is built on each call, so those
		// messages always have a group to be saved under. Any other id must already be in the
		// conversation cache, or the message falls through to the warning.
		final GroupEntity ge = GroupEntity.isWorldChat(gid) ? GroupCache.createWorldGroup() : app.getConversationCache().findGroup(gid);
		if (ge != null) {
			// The message is saved before any flag is touched, so the record exists even when the
			// text matches none of the known phrases; the parsed body is passed both as content
			// and as the final argument.
			ChatMessageSaver.saveGroupMessage(context, null, ge.getG_id(), ge.getG_name(),
					body, 0L, true, true, body);
			String noAddMsg = body.getM();
			// The add-friend flag changes only on an exact match of the whole message text against
			// the two fixed announcement strings: the forbid text sets "1", the allow text sets
			// "0", and any other text leaves the flag as it was.
			if ("群主已禁止群内添加好友".equals(noAddMsg)) {
				ge.setG_no_add_friend("1");
			} else if ("群主已允许群内添加好友".equals(noAddMsg)) {
				ge.setG_no_add_friend("0");
			}
			// The same text is also parsed for a member code. A negative result means no code was
			// found; a non-negative code is applied to the group, the group is written back to the
			// conversation cache, and listeners for gid are notified, in that order.
			int roleCode = GroupMemberStore.parseCode(noAddMsg);
			if (roleCode >= 0) {
				GroupMemberStore.applyCode(context, ge, roleCode);
				app.getConversationCache().updateGroup(ge);
				GroupMemberStore.notifyChanged(context, gid);
			}
			// Returning here keeps the not-in-my-list warning for groups that were not found.
			return;
		}
		Log.w(TAG, "来自userid=" + userid + "的群聊系统MT47指令/通知虽收到，但目标群"
				+ gid + "并不在我的群列表里，本条群消息将被忽略！！");
	}

	/**
	 * 【MT48】群聊系统指令/通知的回调方法：保存消息并从群列表中移除该群。
	 *
	 * @param context     上下文
	 * @param userid      用户的UID
	 * @param jsonMessage 原始的json字符串内容
	 */
	public static void handleGroupKicked(final Context context, final String userid, final String jsonMessage) {
		final AppComponents app = MyApplication.getInstance().getAppHelper();
		final MsgBody4Group body = new Gson().fromJson(jsonMessage, MsgBody4Group.class);
		Log.d(TAG, body != null ? body.toString() : null);
		String gid = body.getT();
		// Group resolution is the same as in the MT47 handler: world ids get a new world group,
		// other ids must be cached.
		final GroupEntity ge = GroupEntity.isWorldChat(gid) ? GroupCache.createWorldGroup() : app.getConversationCache().findGroup(gid);
		if (ge != null) {
			ChatMessageSaver.saveGroupMessage(context, null, ge.getG_id(), ge.getG_name(),
					body, 0L, true, true, body);
			// Removal comes after the save, because the save reads ge's id and name from the entry
			// before it leaves the list.
			app.getConversationCache().removeGroup(ge.getG_id());
			return;
		}
		Log.w(TAG, "来自userid=" + userid + "的群聊系统MT48指令/通知虽收到，但目标群"
				+ gid + "并不在我的群列表里，本条群消息将被忽略！！");
	}

	/**
	 * 【MT49】群聊系统指令/通知的回调方法：保存消息并从群列表中移除该群。
	 *
	 * @param context     上下文
	 * @param userid      用户的UID
	 * @param jsonMessage 原始的json字符串内容
	 */
	public static void handleGroupRemoved(final Context context, final String userid, final String jsonMessage) {
		final AppComponents app = MyApplication.getInstance().getAppHelper();
		final MsgBody4Group body = new Gson().fromJson(jsonMessage, MsgBody4Group.class);
		Log.d(TAG, body != null ? body.toString() : null);
		String gid = body.getT();
		final GroupEntity ge;
		if (GroupEntity.isWorldChat(gid)) {
			ge = GroupCache.createWorldGroup();
		} else {
			ge = app.getConversationCache().findGroup(gid);
		}
		if (ge != null) {
			ChatMessageSaver.saveGroupMessage(context, null, ge.getG_id(), ge.getG_name(),
					body, 0L, true, true, body);
			// Same removal as the MT48 handler, with the cache reached through getApp(context)
			// instead of the local app reference.
			MyApplication.getApp(context).getAppHelper().getConversationCache().removeGroup(ge.getG_id());
			return;
		}
		Log.w(TAG, "来自userid=" + userid + "的群聊系统MT49指令/通知虽收到，但目标群"
				+ gid + "并不在我的群列表里，本条群消息将被忽略！！");
	}

	/**
	 * 【MT50】群聊系统指令/通知的回调方法：保存消息并刷新该群。
	 *
	 * @param context     上下文
	 * @param userid      用户的UID
	 * @param jsonMessage 原始的json字符串内容
	 */
	public static void handleGroupDismissed(final Context context, final String userid, final String jsonMessage) {
		final AppComponents app = MyApplication.getInstance().getAppHelper();
		final MsgBody4Group body = new Gson().fromJson(jsonMessage, MsgBody4Group.class);
		Log.d(TAG, body != null ? body.toString() : null);
		String gid = body.getT();
		final GroupEntity ge;
		if (GroupEntity.isWorldChat(gid)) {
			ge = GroupCache.createWorldGroup();
		} else {
			ge = app.getConversationCache().findGroup(gid);
		}
		if (ge != null) {
			ChatMessageSaver.saveGroupMessage(context, null, ge.getG_id(), ge.getG_name(),
					body, 0L, true, true, body);
			// Unlike the MT48 and MT49 handlers, the group stays in the list; only its image
			// timestamp is refreshed through the conversation cache.
			MyApplication.getInstance().getAppHelper().getConversationCache().refreshGroupImageTimestamp(ge);
			return;
		}
		Log.w(TAG, "来自userid=" + userid + "的群聊系统MT50指令/通知虽收到，但目标群"
				+ gid + "并不在我的群列表里，本条群消息将被忽略！！");
	}

	/**
	 * 【CMD指令】某群名变更变知消息的回调方法。
	 *
	 * @param context     Context
	 * @param jsonMessage 原始的json字符串内容
	 */
	public static void handleGroupNameChanged(Context context, String jsonMessage) {
		final AppComponents app = MyApplication.getInstance().getAppHelper();

		CMDBody4GroupNameChangedNotification gnn = new Gson().fromJson(jsonMessage, CMDBody4GroupNameChangedNotification.class);
		Log.d(TAG, gnn != null ? gnn.toString() : null);

		String gid = gnn.getGid();
		// Only the conversation cache is searched here; there is no world-chat special case, so a
		// name change for a group that is not cached is logged and dropped.
		GroupEntity ge = app.getConversationCache().findGroup(gid);
		// 本群在自己的群聊列表里找到了：
		if(ge != null) {
			// 更新群列表里的此群显示名字
			if(!StringUtils.isEmpty(gnn.getNnewGroupName(), true)) {
				// An empty new name keeps the old one; the notice and the broadcast below then use
				// whatever name ge holds.
				ge.setG_name(gnn.getNnewGroupName());
			}

			// The notification text from the server is saved as-is as a group notice with
			// timestamp 0L.
			String toCCC = gnn.getNotificationContent();

			// 写消息记录
			ChatMessageSaver.saveGroupNotice(context, ge.getG_id(), ge.getG_name(),
					toCCC, 0L
					, true, true);

			// 广播群名变化
			BroadcastHelper.sendGroupNameChanged(MyApplication.getInstance(), ge.getG_id(), ge.getG_name());

		} else {
			Log.w(TAG, "来自gid="+gid+"的群名被改通知，但ge==null，本条通知将被忽略！！");
		}
	}

	/**
	 * 【MT61】收到对方的协商消息的回调方法。
	 *
	 * @param context     Context
	 * @param userid      用户的UID
	 * @param json        原始的json字符串内容
	 */
	public static void handleNegotiationMessage(final Context context, final String userid, final String json) {
		// parse may return null; the log then shows "unparsable", and the null request is still
		// passed on to onSignal.
		CapsRequest req = CapsRequest.parse(json);
		Log.i(TAG, "【MT61】收到协商消息 from=" + userid
				+ " op=" + (req != null ? req.op : "unparsable"));

		// 转到主线程处理
		new Handler(Looper.getMainLooper()).post(() -> {
			// The signal is handled on the main looper. Any exception from onSignal is caught and
			// logged, because an uncaught exception on the main thread would end the app.
			try {
				// The coordinator singleton is given the application context rather than the
				// context this callback received.
				CallCoordinator.getInstance(context.getApplicationContext())
						.onSignal(userid, req);
			} catch (Exception e) {
				Log.w(TAG, "【MT61】处理异常: " + e.getMessage());
			}
		});
	}

	/**
	 * 【CMD指令】指定用户上线处理方法。
	 *
	 * @param context Context
	 * @param userid 用户的UID
	 */
	public static void setUserOnline(Context context, String userid) {
		// 尝试从缓存中直接更新
		UserEntity u = MyApplication.getInstance().getAppHelper().getAvatarCache().getCachedFriend(userid);
		// On a cache hit the cached entity is marked online at once; the UserOnlineTask below is
		// started even on a cache miss.
		if(u != null) {
			u.online();
		}

		new UserOnlineTask(context).execute(userid);
	}

	/**
	 * 【CMD指令】指定用户下线处理方法。
	 *
	 * @param userid 用户的UID
	 */
	public static void setUserOffline(String userid) {
		// 尝试从缓存中直接更新
		UserEntity u = MyApplication.getInstance().getAppHelper().getAvatarCache().getCachedFriend(userid);
		// Going offline only touches the cache: nothing else runs, so an offline signal for an
		// uncached user has no effect.
		if(u != null) {
			u.offline();
		}
	}

	/**
	 * 收到一对一聊天消息的回调方法。
	 * <p>
	 * 消息入库；若为礼物消息，再加载礼物数据并通知观察者。
	 *
	 * @param context     Context
	 * @param userid      用户的UID
	 * @param flag        消息唯一ID
	 * @param jsonMessage 原始的json字符串内容
	 * @param giftObserver 礼物显示回调 Observer
	 * @param entryObserver 礼物入口回调 Observer
	 */
	public static void handleOneToOneChatMessage(final Context context, final String userid, final String flag, final String jsonMessage, final Observer giftObserver, final Observer entryObserver) {
		final AppComponents app = MyApplication.getInstance().getAppHelper();
		UserEntity senderUser = app.getAvatarCache().getCachedFriend(userid);
		// Fallback display name: an uncached sender with userid "1001" is shown as "用户1001".
		String nickName = senderUser != null && senderUser.getNickNameWithRemark() != null ? senderUser.getNickNameWithRemark() : "用户" + userid;
		// This is true whenever userid is non-null, so uncached senders are still dispatched under
		// the fallback name; the warning branch runs only when both the cached entry and userid
		// are null.
		if(senderUser != null || userid != null) {
			final MsgBodyRoot root = MsgBodyRoot.parseFromSender(jsonMessage);
			// Type 3 marks a gift message, whose m field holds the gift id. The message is
			// dispatched first, and the gift data is loaded after that.
			if (root != null && root.getTy() == 3) {
				String giftId = root.getM();
				ChatMessageHandler.dispatchMessage(context, 0, flag,
						userid, nickName,
						root.getTy(), root.getM(),
						0L, true, true, root);
				// 礼物消息：加载礼物数据并通知观察者
				loadGiftAndNotify(context, giftId, giftObserver, entryObserver);
			} else if (root != null) {
				// Any other parsed type is dispatched the same way, with chat kind 0. A null root,
				// meaning the message could not be parsed, is dropped without a log line.
				ChatMessageHandler.dispatchMessage(context, 0, flag, userid, nickName, root.getTy(),
						root.getM(), 0L, true, true, root);
			}
		} else {
			Log.w(TAG, "来自userid="+userid+"的一对一聊天消息缓存未命中，已使用UID作为昵称入库。");
		}
	}

	/**
	 * 收到礼物消息后加载礼物数据并通知观察者。
	 *
	 * @param context      Context
	 * @param giftId       礼物 ID
	 * @param giftObserver 礼物显示回调 Observer
	 * @param entryObserver 礼物入口回调 Observer
	 */
	private static void loadGiftAndNotify(Context context, String giftId, Observer giftObserver, Observer entryObserver) {
		// Package metadata is fetched with false as the first argument, and its loaded state
		// decides between the two paths below.
		final GiftInPackageMeta meta = GiftManager.getInstance().getPackageMeta(false, context);
		// Not loaded yet: GiftLoadTask fills the package first, then each non-null observer
		// receives a new array holding the gift id and the package metadata.
		if (!meta.isHasLoaded()) {
			// 尚未加载：异步加载礼物包数据后通知
			AsyncTask task = new GiftManager.GiftLoadTask(context).setShowLoading(false);
			// The raw AsyncTask type lets execute take the metadata and an Observer as mixed
			// parameters.
			task.execute(meta, new Observer() {
				@Override
				public void update(Observable o, Object arg) {
					// Null observers are skipped, so a caller may pass only one of the two.
					if (giftObserver != null)
						giftObserver.update(o, new Object[]{giftId, meta});
					if (entryObserver != null)
						entryObserver.update(o, new Object[]{giftId, meta});
				}});
		} else {
			// 已加载：取出新收到的礼物并追加后通知
			Observer observer = new Observer() {
						@Override
						public void update(Observable o, Object arg) {
							// The cast relies on GiftInitTask passing a GiftsMeta as the update
							// argument.
							final GiftsMeta gm = (GiftsMeta)arg;
							final Gift gift = gm.getGift(giftId);
							// The gift is recorded in the package before the observers run, so
							// they see metadata that already holds the new gift.
							meta.receivedNewGift(gift);
							if (giftObserver != null)
								giftObserver.update(o, new Object[]{giftId, meta});
							if (entryObserver != null)
								entryObserver.update(o, new Object[]{giftId, meta});
						}};
			new GiftManager.GiftInitTask(context).setShowLoading(false).execute(
					GiftManager.getInstance().getGifts(false)
					, observer);
		}
	}

	/**
	 * 有新好友请求时收到此消息的回调方法。
	 *
	 * @param context     Context
	 * @param jsonMessage 原始的json字符串内容
	 */
	public static void handleFriendRequest(Context context, String jsonMessage) {
		final AppComponents app = MyApplication.getInstance().getAppHelper();

		// The request payload is read directly as a UserEntity; its uid, nickname and ex10 fields
		// feed the notification and the stored request.
		UserEntity requestUser = new Gson().fromJson(jsonMessage, UserEntity.class);
		Log.d(TAG, "收到了来自"+requestUser.getNickname()+"("+requestUser.getUser_uid()+")"+"的加好友请求！！！");

		// 显示"请求加好友"的通知
		NotificationHelper.showAddFriendRequestNotification(context, requestUser);

		// 记录新的好友请求
		long requestUserTime = StringUtils.toLong(requestUser.getEx10());
		// The request is stored with the sender's uid, nickname and time, with 1 as the fourth
		// argument.
		app.getDataCache().addRequest(requestUser.getUser_uid(), requestUser.getNickname(), requestUserTime
				, 1, true, true);

		// After the request is recorded, the group cache is marked dirty.
		app.getGroupCache().markDirty(true);
	}

	/**
	 * 新好友已添加时的处理方法。
	 *
	 * @param context     Context
	 * @param jsonMessage 原始的json字符串内容
	 */
	public static void handleFriendAdded(Context context, String jsonMessage) {
		final AppComponents app = MyApplication.getInstance().getAppHelper();

		UserEntity requestUser = new Gson().fromJson(jsonMessage, UserEntity.class);

		final String uid = requestUser.getUser_uid();
		final String nickNameWithRemark = requestUser.getNickNameWithRemark();
		Log.d(TAG, "新好友"+requestUser.getNickname()+"("+requestUser.getUser_uid()+")"+"已成功添加在好友列表中，可以聊天了！");
		FriendCache ac = app.getAvatarCache();
		// The friend is added to the in-memory cache first; it is persisted asynchronously only
		// when the current user is known, since the save is keyed by that user's uid.
		ac.appendFriend(requestUser);
		String myUID = app.getCurrentUser() != null ? app.getCurrentUser().getUser_uid() : null;
		if(myUID != null)
			ac.saveFriendAsync(requestUser, myUID);

		// 写入一条本地提示消息
		ChatMessageHandler.sendFriendSystemMessage(context, 0, uid, nickNameWithRemark
				, String.valueOf("你们已经是好友了，现在可以好友模式聊天了。")
				, 0L, true, true);
	}

	/**
	 * 对方拒绝了你的好友请求 处理方法。
	 *
	 * @param context     Context
	 * @param jsonMessage 原始的json字符串内容
	 */
	public static void handleFriendRejected(Context context, String jsonMessage) {
		final AppComponents app = MyApplication.getInstance().getAppHelper();

		UserEntity requestUser = new Gson().fromJson(jsonMessage, UserEntity.class);

		final String uid = requestUser.getUser_uid();
		final String nickName = requestUser.getNickname();
		Log.d(TAG, nickName+"("+uid+")"+"拒绝了你的加好友请求哦！");

		// Prompt sound, notification, then recording the rejection by uid and nickname.
		SoundPlayer.playPromptSound(context);
		NotificationHelper.showAddFriendRejectedNotification(context, requestUser);

		app.getDataCache().addRejected(uid, nickName);
	}

	/**
	 * 收到指定用户的结束视频聊天 处理方法.
	 *
	 * @param context     Context
	 * @param userid 用户的UID
	 */
	public static void handleVideoChatEnd(final Context context, final String userid) {
		// With no call UI listener registered, the end command is only logged.
		final CallViewListener connectListener = MyApplication.getInstance().getAppHelper().getConnectListener();
		if (connectListener != null) {
			// showTip and finish run in one background task, so the tip is always issued before
			// the UI is finished.
			BackgroundExecutor.execute(() -> {
				// 显示给用户提示信息
				connectListener.showTip(context.getString(R.string.partnet_exit_talk), true);
				connectListener.finish();
			});
		}
		else {
			Log.d(TAG, "收到了来自"+userid+"的视频聊天：结束本次音视频聊天指令.");
		}
	}

	/**
	 * 收到指定用户的切换成纯音频聊天模式 处理方法.
	 *
	 * @param context     Context
	 * @param userid 用户的UID
	 */
	public static void switchToAudioMode(final Context context, final String userid) {
		final CallViewListener connectListener = MyApplication.getInstance().getAppHelper().getConnectListener();
		// The mode switch is called directly on the calling thread, unlike the end handlers, which
		// go through BackgroundExecutor.
		if (connectListener != null)
			connectListener.switchToAudio(true);
		else {
			Log.d(TAG, "收到了来自"+userid+"的视频聊天：切换到纯音频聊天模式.");
		}
	}

	/**
	 * 收到指定用户的切换成视频（含音频）聊天模式 处理方法.
	 *
	 * @param context     Context
	 * @param userid 用户的UID
	 */
	public static void switchToVideoMode(final Context context, final String userid) {
		final CallViewListener virtualCallUI = MyApplication.getInstance().getAppHelper().getConnectListener();
		if(virtualCallUI != null)
			virtualCallUI.switchToVideo(true);
		else {
			Log.d(TAG, "收到了来自"+userid+"的视频聊天：切换回音视频聊天模式.");
		}
	}

	/**
	 * 【CMD指令】收到指定用户的邀请其进入实时视频聊天请求 处理方法.
	 *
	 * @param context     Context
	 * @param userid 用户的UID
	 */
	public static void handleVideoCallRequest(final Context context, final String userid, final Observer videoCallComeObserver) {
		final AppComponents app = MyApplication.getInstance().getAppHelper();

		if(userid != null) {
			boolean needToast = true;
			// The observer takes over only when the app is in the foreground and an observer was
			// given; otherwise needToast stays true and a notification is posted.
			boolean isAppInForeground = MyApplication.getInstance().isForeground();
			if(isAppInForeground) {
				if(videoCallComeObserver != null) {
					Log.w(TAG, "！！！收到了好友的[实时视频]聊天请求，聊天观察者对象不为null，直接通过弹出ui界面通知用户了。");
					videoCallComeObserver.update(null, userid);
					needToast = false;
				}
			}

			// 通知栏提示
			if(needToast) {
				Log.w(TAG, "！！！收到了好友的[实时视频]聊天请求，但聊天观察者对象为null，只能用Notification的方式通知用户了（isAppInForeground="+isAppInForeground+"）！");
				UserEntity u = app.getAvatarCache().getCachedFriend(userid);
				// An uncached caller is named by the fallback, for example "null(42)" for uid 42.
				NotificationHelper.showVideoChatRequestNotification(
						context,
						userid,
						u!=null?u.getNickNameWithRemark():"null("+userid+")");
			}
		}
		else {
			Log.w(TAG, "收到了好友的[实时视频]聊天请求，但传过来的UID="+userid+",这中间肯定出错了！");
		}
	}

	/**
	 * 【CMD指令】收到指定用户的取消实时视频聊天请求 处理方法.
	 *
	 * @param context     Context
	 * @param userid 用户的UID
	 */
	public static void handleVideoCallCancel(final Context context, final String userid, final Observer videoCallOutObserver) {
		if(videoCallOutObserver != null) {
			// The observer receives the caller's uid as the update argument.
			videoCallOutObserver.update(null, userid);
		} else {
			Log.d(TAG, "收到了来自" + userid + "的取消视频聊天请求，但videoCallOutObserver==null，无法通知上层界面!");
		}
	}

	/**
	 * 【CMD指令】收到指定用户的同意其进入实时视频聊天请求 处理方法.
	 *
	 * @param context     Context
	 * @param userid 用户的UID
	 */
	public static void handleVideoCallAccepted(final Context context, final String userid, final Observer videoCallOutObserver) {
		System.out.println("NTMD:\u6536\u5230\u62d2\u7edd\u4e86\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
		if(videoCallOutObserver != null) {
			// On acceptance the observer receives the integer 0 instead of a uid.
			videoCallOutObserver.update(null, 0);
		}
		else {
			Log.d(TAG, "收到了来自"+userid+"的同意视频聊天请求，但videoCallOutObserver==null，无法进入视频聊天!");
		}
	}

	/**
	 * 【CMD指令】收到指定用户的邀请其进入实时语音聊天请求 处理方法.
	 *
	 * @param context     Context
	 * @param userid 用户的UID
	 */
	public static void handleVoiceCallRequest(final Context context, String userid, final Observer realTimeVoiceCallComeObserver, final Observer realTimeVoiceCallOutObserver) {
		final AppComponents app = MyApplication.getInstance().getAppHelper();

		// userid is replaced by the value that getRequestUid extracts; everything below uses that
		// value, and a null result takes the warning branch.
		userid = CallRequestApi.getRequestUid(userid);
		if(userid != null) {
			boolean needToast = true;
			boolean isAppInForeground = MyApplication.getInstance().isForeground();
			if(isAppInForeground) {
				// The incoming-call observer is preferred; the outgoing-call observer is notified
				// only when the first one is null, and never both.
				if(realTimeVoiceCallComeObserver != null) {
					Log.w(TAG, "！！收到了好友的[实时语音]聊天请求，聊天观察者对象不为null，直接通过弹出ui界面通知用户了。");
					realTimeVoiceCallComeObserver.update(null, userid);
					needToast = false;
				}
				else if(realTimeVoiceCallOutObserver != null) {
					Log.w(TAG, "！！收到了好友的[实时语音]聊天请求，聊天观察者对象不为null，直接通过弹出ui界面通知用户了。");
					realTimeVoiceCallOutObserver.update(null, userid);
					needToast = false;
				}
			}

			// 通知栏提示
			if(needToast) {
				Log.w(TAG, "！！收到了好友的[实时语音]聊天请求，但聊天观察者对象为null，只能用Notification的方式通知用户了（isAppInForeground="+isAppInForeground+"）！");
				UserEntity u = app.getAvatarCache().getCachedFriend(userid);
				NotificationHelper.showRealtimeChatRequestNotification(
						context,
						userid,
						u!=null?u.getNickNameWithRemark():"null("+userid+")");
			}
		}
		else {
			Log.w(TAG, "收到了好友的[实时语音]聊天请求，但传过来的UID="+userid+",这中间肯定出错了！");
		}
	}

	/**
	 * 【CMD指令】收到指定用户的取消实时语音聊天请求 处理方法.
	 *
	 * @param context     Context
	 * @param userid 用户的UID
	 */
	public static void handleVoiceCallCancel(final Context context, final String userid, final Observer realTimeVoiceCallComeObserver) {
		// The uid extracted by getCancelUid, not the raw parameter, is what the observer receives
		// and what the log prints.
		final String uuid = CallRequestApi.getCancelUid(userid);
		if(realTimeVoiceCallComeObserver != null) {
			realTimeVoiceCallComeObserver.update(null, uuid);
		}
		else {
			Log.d(TAG, "收到了来自" + uuid + "的取消实时语音聊天请求，但realTimeVoiceCallComeObserver==null，无法通知上层界面!");
		}
	}

	/**
	 * 【CMD指令】收到指定用户的同意进入实时语音聊天请求 处理方法.
	 *
	 * @param context     Context
	 * @param userid 用户的UID
	 */
	public static void handleVoiceCallAccepted(final Context context, final String userid, final Observer realTimeVoiceCallOutObserver) {
		// The extracted uid appears only in the log; the observer receives 0, as in the
		// video-accept handler.
		final String uuid = CallRequestApi.getAcceptUid(userid);
		if(realTimeVoiceCallOutObserver != null) {
			realTimeVoiceCallOutObserver.update(null, 0);
		}
		else {
			Log.d(TAG, "收到了来自"+uuid+"的同意实时语音聊天请求，但realTimeVoiceCallOutObserver==null，无法进入实时语音聊天!");
		}
	}

	/**
	 * 【CMD指令】收到指定用户的结束实时语语音聊天 处理方法.
	 *
	 * @param context     Context
	 * @param userid 用户的UID
	 */
	public static void handleVoiceCallEnd(final Context context, final String userid) {
		final AppComponents app = MyApplication.getInstance().getAppHelper();

		final String uuid = CallRequestApi.getEndUid(userid);

		FloatHost floatHost = app.getMessageListener();
		// A floating call window that is showing takes precedence: it is dismissed, and the return
		// skips the call UI listener entirely.
		if(floatHost != null && floatHost.isShowing2())
		{
			Log.d(TAG, "收到了来自"+uuid+"的实时语音聊天：对方结束通话，立即关闭当前 Android 原生语音通话.");
			BackgroundExecutor.execute(() -> floatHost.dismiss()
			);
			return;
		}

		final CallViewListener connectListener = app.getConnectListener();
		if (connectListener != null)
		{
			// Otherwise the same tip-then-finish sequence as the video end handler runs, and the
			// method returns.
			BackgroundExecutor.execute(() -> {
				// 显示给用户提示信息
				connectListener.showTip(context.getString(R.string.partnet_exit_talk), true);
				connectListener.finish();
			});
			return;
		}
		else {
			Log.d(TAG, "收到了来自"+uuid+"的实时语音聊天：结束本次实时语音聊天指令.");
		}
	}

	/**
	 * 接收到临时会话用户客户端/游客消息的回调方法。
	 *
	 * @param context     Context
	 * @param result      消息唯一ID
	 * @param jsonMessage 原始的json字符串内容
	 */
	public static void handleGuestMessage(final Context context, final String result, final String jsonMessage) {
		MsgBody4Guest body = new Gson().fromJson(jsonMessage, MsgBody4Guest.class);
		Log.d(TAG, body.toString());
		// Guest messages are dispatched with chat kind 1, whereas one-to-one messages use 0; the
		// sender id and nickname come from the body rather than from a cache.
		ChatMessageHandler.dispatchMessage(context, 1, result, body.getF(), body.getNickName(), body.getTy(), body.getM(), 0L, true, true, body);
	}

	/**
	 * 收到群聊消息的回调方法。
	 *
	 * @param context     Context
	 * @param result      消息唯一ID
	 * @param jsonMessage 原始的json字符串内容
	 */
	public static void handleGroupChatMessage(final Context context, final String result, final String jsonMessage) {
		final AppComponents app = MyApplication.getInstance().getAppHelper();

		MsgBody4Group body = new Gson().fromJson(jsonMessage, MsgBody4Group.class);
		Log.d(TAG, body.toString());

		String gid = body.getT();
		// World-channel messages return before the group lookup, so they are never saved here.
		if (GroupEntity.isWorldChat(gid)) {
			Log.d(TAG, MSG_WORLD_DISABLED + body.getF() + "的世界频道消息。");
			// 世界频道消息被隐藏，直接忽略
			return;
		}

		GroupEntity ge = GroupEntity.isWorldChat(gid) ? GroupCache.createWorldGroup() : app.getConversationCache().findGroup(gid);
		// 群缓存缺少ID或名称时，用 gid 兜底
		String roomId = (ge != null && ge.getG_id() != null) ? ge.getG_id() : gid;
		String roomName = (ge != null && ge.getG_name() != null) ? ge.getG_name() : gid;
		// roomId can be null or empty only when gid itself is, and that case is logged instead of
		// saved.
		if (roomId != null && !roomId.isEmpty()) {
			ChatMessageSaver.saveGroupMessage(context, result, roomId, roomName, body, 0L, true, true, body);
		} else {
			Log.w(TAG, "收到群聊消息但协议体缺少群ID，无法入库，from=" + body.getF());
		}
	}

	/**
	 * 【CMD指令】 自己被"邀请"进群通知消息的回调方法。
	 *
	 * @param context     Context
	 * @param jsonMessage 原始的json字符串内容
	 */
	public static void handleInvitedToGroup(Context context, String jsonMessage) {
		final AppComponents app = MyApplication.getInstance().getAppHelper();

		CMDBody4MyselfBeInvitedGroupResponse gvo = new Gson().fromJson(jsonMessage, CMDBody4MyselfBeInvitedGroupResponse.class);

		Log.d(TAG, gvo != null ? gvo.toString() : null);

		if (gvo != null) {
			// 将此群加入群列表
			app.getConversationCache().addGroup(gvo);

			// 显示UI层通知
			NotificationHelper.showGroupJoinedNotification(context, gvo.getG_name(), gvo.getG_id());

			// 写消息记录
			String toCCC = "\"" + gvo.getInitveBeNickName() + "\"" + "邀请您加入了群聊";

			ChatMessageSaver.saveGroupNotice(context, gvo.getG_id(), gvo.getG_name(),
					toCCC, 0L
					, true, true);
		} else {
			Log.w(TAG, "来自gid=null的加群成功后通知，但ge==null，本条通知将被忽略！！");
		}
	}

}
