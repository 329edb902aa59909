/*
 * Hosts the create-group page in Flutter on a pooled engine that outlives the activity, answering
 * calls on the creategroup channel. getFriends reads cached friends on one background thread and
 * returns them with an optional default-selected uid taken from the launching intent. createGroup
 * collects the selected uids from the call arguments and builds member records, adding the
 * logged-in user. It then calls the server and stores the returned group; on the main thread it
 * replies to Flutter, opens the group chat and finishes. Background results post back through
 * mainHandler, and the lifecycle handling mirrors the contacts page.
 */
package com.selsatec.chat.logic.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import app.chat.util.ActivityIntents;
import app.avatar.AvatarCache;
import app.finance.FinanceChannelHelper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 创建群聊 Flutter 页面（主入口）。
 *
 * - 好友列表在后台线程读取，避免阻塞 UI。
 * - 建群请求在后台线程执行，回调到主线程再通知 Flutter 端。
 * - Channel 名称固定为 com.selsatec.chat/creategroup，统一处理建群动作。
 * - 建群成功后跳转使用 ActivityIntents。
 */
public class CreateGroupFlutterActivity extends FlutterActivity {

	// Channel：负责与 Flutter 侧约定数据/动作
	private MethodChannel methodChannel;
	/**
	 * Registered by FinanceChannelHelper on the same engine; it is kept so that onDestroy can
	 * detach its handler.
	 */
	private MethodChannel financeChannel;

	// 主线程 Handler：后台任务的 result 回调回到主线程
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	// 后台线程：用于读取好友列表与创建群聊请求
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	@Override
	public String getDartEntrypointFunctionName() {
		// Matches the entry point name given to FlutterEnginePool.
		return "createGroupMain";
	}

	@Override
	public FlutterEngine provideFlutterEngine(Context context) {
		// The engine key "engine_create_group" keeps this page's Dart state apart from other
		// pooled pages.
		return FlutterEnginePool.getOrCreateEngine(context, "engine_create_group", "createGroupMain");
	}

	@Override
	public boolean shouldDestroyEngineWithHost() {
		// The engine is kept alive for reuse by later instances of this page.
		return false;
	}

	@Override
	public void configureFlutterEngine(FlutterEngine flutterEngine) {
		super.configureFlutterEngine(flutterEngine);
		financeChannel = FinanceChannelHelper.registerChannel(flutterEngine, this::asContext, null);

		// 创建群聊 Channel，处理建群动作
		methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.selsatec.chat/creategroup");
		// Every call on the creategroup channel is routed to handleMethodCall.
		methodChannel.setMethodCallHandler((call, result) -> handleMethodCall(call, result));
	}

	/**
	 * 统一处理 Flutter 的方法调用请求。
	 */
	private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
		switch (call.method) {
			case "close":
				// finish is posted, and Flutter gets its reply immediately.
				mainHandler.post(this::finish);
				result.success(null);
				return;
			case "getFriends":
				// 后台拉取好友列表，避免读取缓存时卡顿
				loadFriendsInBackground(result);
				return;
			case "createGroup":
				// Flutter 端提交建群请求
				List<String> selectedIds = new ArrayList<>();
				// Parsing is tolerant: non-map arguments or a missing or non-list
				// "selectedUserIds" give an empty list, null items are dropped and other items go
				// through toString. For example, ["u1", null, 7] becomes ["u1", "7"].
				Object rawArgs = call.arguments;
				if (rawArgs instanceof Map) {
					Object selectedObj = ((Map<?, ?>) rawArgs).get("selectedUserIds");
					if (selectedObj instanceof List) {
						for (Object item : (List<?>) selectedObj) {
							if (item != null) {
								selectedIds.add(item.toString());
							}
						}
					}
				}
				// The request is submitted even when the list is empty.
				createGroupInBackground(selectedIds, result);
				return;
			default:
				result.notImplemented();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Handlers are detached because the engine outlives the activity.
		if (methodChannel != null) {
			methodChannel.setMethodCallHandler(null);
			financeChannel.setMethodCallHandler(null);
		}
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page is refreshed on every resume, including the first one after the engine
		// attaches.
		if (methodChannel != null) {
			// 通知 Flutter 刷新建群页面
			methodChannel.invokeMethod("reloadCreateGroup", null);
		}
	}

	@Override
	public void onBackPressed() {
		if (methodChannel != null) {
			// 优先询问 Flutter 是否拦截返回事件
			methodChannel.invokeMethod("onBackPressed", null, new MethodChannel.Result() {
				@Override
				public void success(Object result) {
					if (result instanceof Boolean && (Boolean) result) {
						return;
					}
					CreateGroupFlutterActivity.super.onBackPressed();
				}

				@Override
				public void error(String errorCode, String errorMessage, Object errorDetails) {
					CreateGroupFlutterActivity.super.onBackPressed();
				}

				@Override
				public void notImplemented() {
					CreateGroupFlutterActivity.super.onBackPressed();
				}
			});
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Carries no default uid, so loadFriends returns "" for it.
	 */
	public static Intent createIntent(Context context) {
		return new Intent(context, CreateGroupFlutterActivity.class);
	}

	/**
	 * 创建带“默认选中用户”的 Intent。
	 *
	 * @param context 上下文
	 * @param defaultSelectedUid 默认选中的好友 uid
	 */
	public static Intent createIntentWithDefaultUid(Context context, String defaultSelectedUid) {
		Intent intent = new Intent(context, CreateGroupFlutterActivity.class);
		// The extra is read later, in loadFriends, not in onCreate.
		intent.putExtra("__defaultSelectedUid__", defaultSelectedUid);
		return intent;
	}

	// -------------------- 数据加载与建群逻辑 --------------------

	/**
	 * 后台线程加载好友列表，避免阻塞 UI。
	 */
	private void loadFriendsInBackground(MethodChannel.Result result) {
		executor.execute(() -> loadFriends(result));
	}

	/**
	 * 读取好友列表并拼装头像 URL 等字段给 Flutter 端渲染，
	 * 同时回传外部传入的默认选中用户 uid。
	 */
	private void loadFriends(MethodChannel.Result result) {
		// Each entry has the keys userId, nickname and avatarUrl, with no selection-mode
		// filtering. On error, the entries collected so far are returned.
		List<Map<String, Object>> friends = new ArrayList<>();
		try {
			FriendCache friendCache = MyApplication.getInstance().getAppHelper().getFriendCache();
			if (friendCache != null && friendCache.getFriendListModel() != null) {
				ArrayList<UserEntity> friendList = friendCache.getFriendListModel().getDataList();
				for (UserEntity friend : friendList) {
					String avatarUrl = orEmpty(AvatarCache.buildAvatarUrl(orEmpty(friend.getUser_uid())));

					Map<String, Object> item = new HashMap<>();
					item.put("userId", orEmpty(friend.getUser_uid()));
					item.put("nickname", orEmpty(friend.getNickname()));
					item.put("avatarUrl", avatarUrl);
					friends.add(item);
				}
			}
		} catch (Exception e) {
			Log.e("CreateGroupFlutter", "加载好友列表失败", e);
		}

		// 获取外部传入的默认选中用户 uid
		String defaultSelectedUid = getIntent().getStringExtra("__defaultSelectedUid__");

		Map<String, Object> response = new HashMap<>();
		response.put("friends", friends);
		// 未传入时返回空字符串
		response.put("defaultSelectedUid", defaultSelectedUid != null ? defaultSelectedUid : "");
		mainHandler.post(() -> result.success(response));
	}

	/**
	 * 后台线程创建群聊，避免阻塞 UI 线程。
	 */
	private void createGroupInBackground(List<String> selectedUids, MethodChannel.Result result) {
		// The shared single thread means a create never overlaps a friend load.
		executor.execute(() -> createGroup(selectedUids, result));
	}

	/**
	 * 调用服务端建群接口，并将群信息写入本地缓存。
	 */
	private void createGroup(List<String> selectedUids, MethodChannel.Result result) {
		try {
			UserEntity loginUser = MyApplication.getInstance().getAppHelper().getLocalUser();
			FriendCache friendCache = MyApplication.getInstance().getAppHelper().getFriendCache();

			ArrayList<GroupMemberEntity> groupMembers = new ArrayList<>();
			for (String uid : selectedUids) {
				// A uid that is not in the friend cache is still added, with an empty nickname and
				// avatar.
				UserEntity friend = (friendCache != null) ? friendCache.getFriendInfo(uid) : null;
				GroupMemberEntity member = new GroupMemberEntity();
				// The group id is null because the group does not exist yet.
				member.setG_id(null);
				member.setUser_uid(uid);
				if (friend != null) {
					member.setNickname(orEmpty(friend.getNickname()));
					member.setUserAvatarFileName(orEmpty(friend.getUserAvatarFileName()));
				} else {
					member.setNickname("");
					member.setUserAvatarFileName("");
				}
				groupMembers.add(member);
			}

			// 添加当前登录用户为群成员
			if (loginUser != null && !groupMembers.isEmpty()) {
				GroupMemberEntity loginMember = new GroupMemberEntity();
				loginMember.setG_id(null);
				loginMember.setUser_uid(loginUser.getUser_uid());
				loginMember.setNickname(GroupCache.getGroupMemberNickname(this, null));
				loginMember.setUserAvatarFileName(orEmpty(loginUser.getUserAvatarFileName()));
				groupMembers.add(loginMember);
			}

			// Without a logged-in user, empty strings are sent as the creator's uid and nickname.
			DataFromServer dfs = HttpRestHelper.createGroup(
					orEmpty(loginUser != null ? loginUser.getUser_uid() : ""),
					orEmpty(loginUser != null ? loginUser.getNickname() : ""),
					groupMembers);

			// Success needs a response, its success flag and a return value, which is parsed as a
			// String into a group. The group is added to the local provider before Flutter is
			// told.
			if (dfs != null && dfs.isSuccess() && dfs.getReturnValue() != null) {
				GroupEntity group = HttpRestHelper.parseGroupEntity((String) dfs.getReturnValue());
				if (group != null) {
					MyApplication.getInstance().getAppHelper().getGroupsProvider().addGroup(group);
					mainHandler.post(() -> onGroupCreated(result, group));
					return;
				}
			}

			// Any other outcome replies CREATE_FAILED with a fixed message, while exceptions reply
			// with the exception's own message.
			mainHandler.post(() -> result.error("CREATE_FAILED", "建群失败，请稍后重试", null));
		} catch (Exception e) {
			Log.e("CreateGroupFlutter", "创建群聊失败", e);
			mainHandler.post(() -> result.error("CREATE_FAILED", e.getMessage(), null));
		}
	}

	/**
	 * 建群成功后通知 Flutter 端并跳转到群会话。
	 */
	private void onGroupCreated(MethodChannel.Result result, GroupEntity group) {
		// Replies true first, then opens the chat by group id and name, and finishes so that going
		// back from the chat does not return here.
		result.success(true);
		Intent intent = ActivityIntents.createGroupChattingIntent(this, group.getG_id(), group.getG_name());
		startActivity(intent);
		finish();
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
		return this;
	}
}
