/*
 * Hosts the contacts page in Flutter on a pooled engine that outlives this activity, and answers
 * calls that Flutter makes on the contacts channel. Data requests for friends and phone contacts
 * run on one background thread and post their replies back through mainHandler. Navigation
 * requests are posted to the main thread and acknowledged at once. Intent extras read in onCreate
 * set selectionMode, chatType and toId, which shape the page context, filter the friend list and
 * gate selectFriend, which returns the chosen friend as an activity result. onResume asks Flutter
 * to reload, back presses go to Flutter first, and onDestroy detaches handlers and stops the
 * executor.
 */
package com.selsatec.chat.logic.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;
import com.selsatec.chat.logic.sns_group.GroupsFragment;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.avatar.AvatarCache;
import app.chat.util.ActivityIntents;
import app.contact.model.FriendListItem;
import app.finance.FinanceChannelHelper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 通讯录 Flutter 页面（主入口）。
 *
 * - 选择好友模式：通过 Intent extras 传入 selectionMode / chatType / toId。
 * - 好友列表与电话本在后台线程读取，结果回到主线程再返回给 Flutter 端。
 * - 页面跳转复用原 Java Activity，统一使用 ActivityIntents。
 */
public class ContactsFlutterActivity extends FlutterActivity {

	// Channel：负责 Flutter 与 Java/Android 侧的数据与事件交互
	private MethodChannel methodChannel;
	/**
	 * Registered by FinanceChannelHelper on the same engine; it is kept so that onDestroy can
	 * detach its handler.
	 */
	private MethodChannel financeChannel;

	// UI 线程 Handler：后台任务的 result 回调回到主线程
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	// 后台线程：用于读取电话本/本地好友缓存，避免阻塞 UI
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	// 是否为“选择好友模式”
	private boolean selectionMode = false;
	// 选择模式下的聊天类型（用于过滤当前会话目标）
	private int chatType = 0;
	// 选择模式下的目标会话 id（用于过滤当前会话目标）
	private String toId = null;

	// -------------------- 页面上下文与入口参数 --------------------

	@Override
	public String getDartEntrypointFunctionName() {
		// Matches the entry point name given to FlutterEnginePool in provideFlutterEngine.
		return "contactsMain";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Missing extras leave the defaults false, 0 and null, so the page runs in plain browsing
		// mode.
		if (getIntent() != null) {
			// These keys must match the ones written by createSelectionIntent.
			selectionMode = getIntent().getBooleanExtra("__selectionMode__", false);
			chatType = getIntent().getIntExtra("__chatType__", 0);
			toId = getIntent().getStringExtra("__toId__");
		}
	}

	// -------------------- 引擎与 Channel 管理 --------------------

	@Override
	public FlutterEngine provideFlutterEngine(Context context) {
		// The engine is looked up by the key "engine_contacts". Because
		// shouldDestroyEngineWithHost returns false, the engine and its Dart state survive this
		// activity and can serve the next instance.
		return FlutterEnginePool.getOrCreateEngine(context, "engine_contacts", "contactsMain");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// methodChannel stays null until configureFlutterEngine has run. Reloading on every resume
		// lets Flutter refetch after returning from friend info, friend requests, settings or SMS
		// screens.
		if (methodChannel != null) {
			// 通知 Flutter 刷新上下文与通讯录
			methodChannel.invokeMethod("reloadContactsContext", null);
			methodChannel.invokeMethod("reloadContacts", null);
		}
	}

	@Override
	public boolean shouldDestroyEngineWithHost() {
		// The pooled engine is shared across activity instances, so destroying it here would break
		// reuse.
		return false;
	}

	@Override
	protected void onDestroy() {
		// Handlers are cleared because the engine lives on after this activity; without this,
		// later channel calls would reach a destroyed activity.
		if (methodChannel != null) {
			methodChannel.setMethodCallHandler(null);
		}
		if (financeChannel != null) {
			financeChannel.setMethodCallHandler(null);
		}
		// shutdown lets tasks that are already queued finish but accepts no new ones.
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public void configureFlutterEngine(FlutterEngine flutterEngine) {
		super.configureFlutterEngine(flutterEngine);
		// The method reference lets the helper ask for a Context when it needs one.
		financeChannel = FinanceChannelHelper.registerChannel(flutterEngine, this::asContext, null);

		// 注册通讯录 Channel，接收 Flutter 的调用请求
		methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.selsatec.chat/contacts");
		// Every call on the contacts channel is routed to handleMethodCall.
		methodChannel.setMethodCallHandler((methodCall, result) -> {
			handleMethodCall(methodCall, result);
		});
	}

	@Override
	public void onBackPressed() {
		if (methodChannel != null) {
			// 优先询问 Flutter 端是否拦截返回事件
			methodChannel.invokeMethod("onBackPressed", null, new MethodChannel.Result() {
				@Override
				public void success(Object result) {
					if (result instanceof Boolean && (Boolean) result) {
						return;
					}
					finish();
				}

				@Override
				public void error(String errorCode, String errorMessage, Object errorDetails) {
					finish();
				}

				@Override
				public void notImplemented() {
					finish();
				}
			});
			return;
		}
		// Reached only before configureFlutterEngine has created the channel.
		super.onBackPressed();
	}

	// -------------------- Intent 构建 --------------------

	public static Intent createIntent(Context context) {
		// Carries no extras, so the page opens in browsing mode.
		return new Intent(context, ContactsFlutterActivity.class);
	}

	/**
	 * 创建“选择好友”页面 Intent。
	 *
	 * @param context 上下文
	 * @param chatType 当前会话类型（用于过滤当前会话目标）
	 * @param toId 当前会话 id（用于过滤当前会话目标）
	 */
	public static Intent createSelectionIntent(Context context, int chatType, String toId) {
		// Turns on selection mode. The caller should start this intent for a result to receive the
		// "selected_user" extra.
		Intent intent = new Intent(context, ContactsFlutterActivity.class);
		intent.putExtra("__selectionMode__", true);
		intent.putExtra("__chatType__", chatType);
		intent.putExtra("__toId__", toId);
		return intent;
	}

	// -------------------- Channel 方法处理 --------------------

	/**
	 * 统一的 Flutter 方法入口。
	 */
	private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
		// Each branch replies exactly once. Load branches reply later from the main thread, while
		// navigation branches reply null before the posted navigation runs.
		switch (call.method) {
			case "close":
				finish();
				result.success(null);
				return;
			case "getContext":
				// 返回上下文信息，用于 Flutter 端 UI 展示切换
				result.success(buildPageContext());
				return;
			case "getFriends":
				loadFriendsInBackground(result);
				return;
			case "getPhoneContacts":
				loadPhoneContactsInBackground(result);
				return;
			case "getNewFriendCount":
				loadNewFriendCount(result);
				return;
			case "gotoFriendRequests":
				// Posted so that the reply to Flutter is not held up by starting the activity.
				mainHandler.post(this::startFriendRequestsActivity);
				result.success(null);
				return;
			case "gotoAddFriend":
				mainHandler.post(this::startAddFriendActivity);
				result.success(null);
				return;
			case "gotoGroups":
				mainHandler.post(this::startGroupsActivity);
				result.success(null);
				return;
			case "gotoCreateGroup":
				mainHandler.post(this::startCreateGroupActivity);
				result.success(null);
				return;
			case "gotoFriendInfo": {
				// Assumes the arguments are a map. Any missing key becomes "" through orEmpty.
				Map<String, Object> args = (Map<String, Object>) call.arguments;
				String uid = orEmpty((String) args.get("uid"));
				String nickname = orEmpty((String) args.get("nickname"));
				String avatarUrl = orEmpty((String) args.get("avatarUrl"));
				String sex = orEmpty((String) args.get("sex"));
				String whatsUp = orEmpty((String) args.get("whatsUp"));
				String userDesc = orEmpty((String) args.get("userDesc"));
				mainHandler.post(() -> openFriendInfo(uid, nickname, sex, whatsUp, userDesc));
				result.success(null);
				return;
			}
			case "invitePhoneContact": {
				Map<String, Object> args = (Map<String, Object>) call.arguments;
				String phone = orEmpty((String) args.get("phone"));
				// The phone value is used exactly as Flutter sent it.
				mainHandler.post(() -> sendInviteSms(phone));
				result.success(null);
				return;
			}
			case "openAppSettings":
				// 供 Flutter 端跳转系统权限设置页
				mainHandler.post(() -> openAppSettings());
				result.success(null);
				return;
			case "selectFriend": {
				// 选择好友模式下，将目标用户信息通过 Activity Result 返回
				if (!selectionMode) {
					result.success(null);
					return;
				}
				Map<String, Object> args = (Map<String, Object>) call.arguments;
				String uid = orEmpty((String) args.get("uid"));
				String nickname = orEmpty((String) args.get("nickname"));
				mainHandler.post(() -> returnSelectedUser(uid, nickname));
				result.success(null);
				return;
			}
			default:
				result.notImplemented();
				return;
		}
	}

	// -------------------- 页面上下文 --------------------

	/**
	 * 返回页面上下文，供 Flutter 端进行标题切换与 UI 展示。
	 */
	private Map<String, Object> buildPageContext() {
		// "selectionMode" is always present. "title" and "hint" are added only in selection mode.
		Map<String, Object> context = new HashMap<>();
		context.put("selectionMode", selectionMode);
		if (selectionMode) {
			context.put("title", "选择好友");
			context.put("hint", "选择一个好友名片，发送到当前聊天中。");
		}
		return context;
	}

	// -------------------- 本页面内部跳转 --------------------

	private void startFriendRequestsActivity() {
		Intent intent = ActivityIntents.createFriendRequestsIntent(this);
		startActivity(intent);
	}

	private void startAddFriendActivity() {
		Intent intent = ActivityIntents.createAddFriendIntent(this);
		startActivity(intent);
	}

	private void startGroupsActivity() {
		// false is passed as the second argument of ActivityIntents.createGroupsIntent.
		Intent intent = ActivityIntents.createGroupsIntent(this, false);
		startActivity(intent);
	}

	private void startCreateGroupActivity() {
		// Group creation opens through GroupsFragment rather than ActivityIntents.
		GroupsFragment.openGroupCreate(this, null);
	}

	private void openAppSettings() {
		try {
			// Failures such as having no activity to handle the settings intent are logged and
			// ignored.
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.parse("package:" + getPackageName());
			intent.setData(uri);
			startActivity(intent);
		} catch (Exception e) {
			Log.e("ContactsFlutterActivity", "打开应用设置失败", e);
		}
	}

	private void sendInviteSms(String phone) {
		try {
			// The "sms:" URI selects the recipient, and the sms_body extra pre-fills the message
			// text.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phone));
			intent.putExtra("sms_body", "我在使用 ChatApp，邀请你一起加入！下载地址：https://chatapp.example");
			startActivity(intent);
		} catch (Exception e) {
			Log.e("ContactsFlutterActivity", "打开短信失败", e);
		}
	}

	private void openFriendInfo(String uid, String nickname, String sex, String whatsUp, String userDesc) {
		// 优先从缓存中获取完整信息
		FriendCache friendCache = MyApplication.getInstance().getAppHelper().getFriendCache();
		// If the cache is null or has no entry for this uid, the fallback below is used.
		UserEntity cached = (friendCache == null) ? null : friendCache.getFriendInfo(uid);
		if (cached != null) {
			// 命中缓存，直接跳转
			Intent intent = ActivityIntents.createFriendInfoIntent(this, cached);
			startActivity(intent);
			return;
		}

		// 缓存未命中时，兜底使用 Flutter 端传入的信息构造实体
		UserEntity entity = new UserEntity();
		entity.setUser_uid(uid);
		entity.setNickname(nickname);
		entity.setUser_sex(sex);
		entity.setWhatsUp(whatsUp);
		entity.setUserDesc(userDesc);
		Intent intent = ActivityIntents.createFriendInfoIntent(this, entity);
		startActivity(intent);
	}

	// -------------------- 选择好友模式结果 --------------------

	/**
	 * 好友选择模式下：将选中的好友信息回传给调用方。
	 */
	private void returnSelectedUser(String uid, String nickname) {
		TargetEntity entity = new TargetEntity();
		// The result always uses chat type 0 and null other info. It is returned with RESULT_OK
		// under the "selected_user" extra before the page finishes.
		entity.setTargetChatType(0);
		entity.setTargetId(uid);
		entity.setTargetName(nickname);
		entity.setTargetOtherInfo(null);

		Intent data = new Intent();
		data.putExtra("selected_user", entity);
		setResult(RESULT_OK, data);
		finish();
	}

	// -------------------- 数据拼装与线程管理 --------------------

	/**
	 * 后台线程加载电话本，避免在 UI 线程执行 ContentResolver 查询。
	 */
	private void loadPhoneContactsInBackground(MethodChannel.Result result) {
		// The executor is single-threaded, so friend and phone-contact loads never overlap and run
		// in the order they were submitted.
		executor.execute(() -> loadPhoneContacts(result));
	}

	/**
	 * 加载电话本联系人列表。
	 */
	private void loadPhoneContacts(MethodChannel.Result result) {
		// Permission is only checked here, never requested. When it is denied, the reply carries
		// an empty list and permissionDenied true; on the normal path that key is absent.
		boolean hasPermission = checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
		if (!hasPermission) {
			// 无权限直接返回空列表，交由 Flutter 端做权限提示
			Map<String, Object> response = new HashMap<>();
			response.put("contacts", new ArrayList<>());
			response.put("permissionDenied", true);
			mainHandler.post(() -> result.success(response));
			return;
		}

		List<Map<String, Object>> contacts = new ArrayList<>();
		try {
			// 预加载已添加好友的手机号，用于过滤电话本中已添加的联系人
			Set<String> existingPhoneNumbers = new HashSet<>();
			FriendCache friendCache = MyApplication.getInstance().getAppHelper().getFriendCache();
			if (friendCache != null && friendCache.getFriendListModel() != null) {
				ArrayList<UserEntity> friends = friendCache.getFriendListModel().getDataList();
				if (friends != null) {
					for (UserEntity friend : friends) {
						if (friend.getPhoneNum() != null) {
							existingPhoneNumbers.add(friend.getPhoneNum());
						}
					}
				}
			}

			Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			String[] projection = {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER
			};
			// Sorting by display name means that when two rows share a number, the row with the
			// name that sorts first is kept.
			Cursor cursor = getContentResolver().query(phoneUri, projection, null, null,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
			if (cursor != null) {
				// 同一次查询内按号码去重
				Set<String> phoneSet = new HashSet<>();
				int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
				int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				while (cursor.moveToNext()) {
					String name = cursor.getString(nameIndex);
					String phone = cursor.getString(phoneIndex);
					// Rows that lack a name or a number are skipped.
					if (name == null || phone == null) {
						continue;
					}
					// 统一移除空格、符号，提升去重稳定性
					phone = phone.replaceAll("[\\s\\-()]", "");
					// Drops numbers already seen in this query and numbers that already belong to
					// a friend.
					if (phoneSet.contains(phone) || existingPhoneNumbers.contains(phone)) {
						continue;
					}
					phoneSet.add(phone);

					Map<String, Object> item = new HashMap<>();
					item.put("name", name);
					item.put("phone", phone);
					contacts.add(item);
				}
				cursor.close();
			}
		} catch (Exception e) {
			// On failure, any contacts collected before the error are still returned.
			Log.e("ContactsFlutterActivity", "loadPhoneContacts failed", e);
		}

		Map<String, Object> response = new HashMap<>();
		response.put("contacts", contacts);
		// The reply is posted because results must be sent on the main thread and this code runs
		// on the executor.
		mainHandler.post(() -> result.success(response));
	}

	/**
	 * 后台线程加载好友列表，避免阻塞 UI。
	 */
	private void loadFriendsInBackground(MethodChannel.Result result) {
		executor.execute(() -> loadFriends(result));
	}

	/**
	 * 加载好友列表（含头像字段，便于 Flutter 端直接渲染）。
	 */
	private void loadFriends(MethodChannel.Result result) {
		List<Map<String, Object>> friends = new ArrayList<>();
		try {
			FriendCache friendCache = MyApplication.getInstance().getAppHelper().getFriendCache();
			if (friendCache != null && friendCache.getFriendListModel() != null) {
				ArrayList<UserEntity> friendList = friendCache.getFriendListModel().getDataList();
				if (friendList != null && !friendList.isEmpty()) {
					// The helper receives a copy of the cached list, and its item order and
					// section letters decide the output order.
					List<FriendListItem> items = FriendListItem.fromUserEntities(new ArrayList<>(friendList));
					for (FriendListItem item : items) {
						UserEntity friend = item.getUserEntity();
						if (!shouldIncludeFriend(friend)) {
							continue;
						}
						// An avatar URL is built even when the uid is empty.
						String avatarUrl = orEmpty(AvatarCache.buildAvatarUrl(orEmpty(friend.getUser_uid())));
						String remarkName = orEmpty(friend.getFriendRemark());
						String uid = orEmpty(friend.getUser_uid());
						String nickname = orEmpty(friend.getNickname());
						String firstLetter = orEmpty(item.getSectionLetter());
						String sex = orEmpty(friend.getUser_sex());
						String whatsUp = (friend.getWhatsUp() != null) ? friend.getWhatsUp() : "";
						String userDesc = (friend.getUserDesc() != null) ? friend.getUserDesc() : "";
						boolean isOnline = friend.isOnline();

						Map<String, Object> map = new HashMap<>();
						map.put("uid", uid);
						map.put("nickname", nickname);
						map.put("remarkName", remarkName);
						map.put("avatarUrl", avatarUrl);
						map.put("firstLetter", firstLetter);
						map.put("sex", sex);
						map.put("whatsUp", whatsUp);
						map.put("userDesc", userDesc);
						map.put("isOnline", isOnline);
						friends.add(map);
					}
				}
			}
		} catch (Exception e) {
			Log.e("ContactsFlutterActivity", "loadFriends failed", e);
		}

		// The reply has the same shape on error, with an empty or partial list.
		Map<String, Object> response = new HashMap<>();
		response.put("friends", friends);
		mainHandler.post(() -> result.success(response));
	}

	/**
	 * 加载新的好友申请数量。
	 */
	private void loadNewFriendCount(MethodChannel.Result result) {
		// Unlike the other loads, this runs on the calling thread and replies directly. Any
		// exception yields a count of 0.
		try {
			int count = 0;
			if (MyApplication.getInstance() != null
					&& MyApplication.getInstance().getAppHelper() != null
					&& MyApplication.getInstance().getAppHelper().getFriendReqCounter() != null) {
				count = MyApplication.getInstance().getAppHelper().getFriendReqCounter().get();
			}
			Map<String, Object> data = new HashMap<>();
			data.put("count", count);
			result.success(data);
		} catch (Exception e) {
			Log.e("ContactsFlutterActivity", "loadNewFriendCount failed", e);
			Map<String, Object> data = new HashMap<>();
			data.put("count", 0);
			result.success(data);
		}
	}

	/**
	 * 选择模式下，chatType 为 0 或 1 时过滤当前会话的目标好友。
	 */
	private boolean shouldIncludeFriend(UserEntity friend) {
		// Outside selection mode, and for null entries, every friend is kept.
		if (!selectionMode || friend == null) {
			return true;
		}

		String friendId = friend.getUser_uid();
		// For example, with chatType 0 and toId "u42", friend "u42" is hidden and "u7" is shown; a
		// friend with a null uid is kept. Other chat types apply no filter.
		if (chatType == 0 || chatType == 1) {
			return friendId == null || !friendId.equals(toId);
		}

		return true;
	}

	/**
	 * 将 null 转为空字符串。
	 */
	private String orEmpty(String value) {
		return value != null ? value : "";
	}

	/**
	 * 返回当前页面 Context。
	 */
	private Context asContext() {
		// Passed as a method reference to FinanceChannelHelper.
		return this;
	}
}
