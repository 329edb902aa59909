/*
 * Hosts the add-friend Flutter screen on an engine from FlutterEnginePool, keyed by
 * "engine_add_friend" with entrypoint "addFriendMain", and keeps that engine alive after the
 * activity ends. configureFlutterEngine registers a finance channel and an add-friend method
 * channel; search and friend-request calls run on one background thread and their results are
 * posted back to the main thread. onResume asks Dart to reload the page, back presses are offered
 * to Dart first, and onDestroy detaches both handlers from the shared engine.
 */
package com.selsatec.chat.logic.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Patterns;

import app.avatar.AvatarCache;
import app.chat.ui.FriendRequestApi;
import app.finance.FinanceChannelHelper;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 添加好友 Flutter宿主 Activity（Platform Channel bridge）。
 */
public class AddFriendFlutterActivity extends FlutterActivity {

	/**
	 *  与 Flutter 添加好友页面进行方法通信的 Channel。
	 */
	private MethodChannel methodChannel;
	/**
	 * Kept so onDestroy can detach its handler.
	 */
	private MethodChannel financeChannel;

	/**
	 *  切换到主线程，用于 success / error / finish 等 UI 操作。
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * One worker thread, so searches and requests run in the order received, one at a time, off
	 * the main thread.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * 创建启动添加好友 Flutter 页面的 Intent。
	 */
	public static Intent createIntent(Context context) {
		return new Intent(context, AddFriendFlutterActivity.class);
	}

	/**
	 * 返回当前 Activity，供 FinanceChannelHelper 获取宿主的 Context。
	 */
	private Context getActivityContext() {
		// Passed as a method reference, so the helper reads the context when it needs it.
		return this;
	}

	/**
	 * 指定 Flutter 走这条 initialRoute。
	 */
	@Override
	public String getDartEntrypointFunctionName() {
		return "addFriendMain";
	}

	/**
	 * 不销毁引擎（复用全局引擎池）。
	 */
	@Override
	public boolean shouldDestroyEngineWithHost() {
		// The pooled engine outlives this activity; handlers registered on it must be removed in
		// onDestroy.
		return false;
	}

	/**
	 * 从引擎池获取或创建 Flutter 引擎。
	 */
	@Override
	public FlutterEngine provideFlutterEngine(Context context) {
		return FlutterEnginePool.getOrCreateEngine(context, "engine_add_friend", "addFriendMain");
	}

	/**
	 * Flutter 引擎配置完成后的初始化回调。
	 */
	@Override
	public void configureFlutterEngine(FlutterEngine flutterEngine) {
		super.configureFlutterEngine(flutterEngine);

		// 注册 Finance channel。
		financeChannel = FinanceChannelHelper.registerChannel(
				flutterEngine,
				this::getActivityContext,
				null
		);

		// 注册与 Flutter 端添加好友页面通信的方法 Channel。
		methodChannel = new MethodChannel(
				flutterEngine.getDartExecutor().getBinaryMessenger(),
				"com.selsatec.chat/addfriend"
		);

		// Calls arrive on the main thread; the slow ones are handed to the executor by
		// handleMethodCall.
		methodChannel.setMethodCallHandler((call, result) -> handleMethodCall(call, result));
	}

	/**
	 * 统一处理 Flutter 发起的 Method Channel 调用。
	 */
	private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
		switch (call.method) {
			case "searchUser": {
				// Missing arguments or a non-map argument become empty strings rather than an
				// error.
				String keyword = "";
				if (call.arguments instanceof Map) {
					Object raw = ((Map<?, ?>) call.arguments).get("keyword");
					keyword = nullToEmpty((String) raw);
				}
				dispatchSearch(keyword, result);
				break;
			}
			case "sendFriendRequest": {
				String userId = "";
				String message = "";
				if (call.arguments instanceof Map) {
					Map<?, ?> args = (Map<?, ?>) call.arguments;
					userId = nullToEmpty((String) args.get("userId"));
					message = nullToEmpty((String) args.get("message"));
				}
				dispatchFriendRequest(userId, message, result);
				break;
			}
			case "close": {
				// Replies to Dart at once; finish runs on a later pass of the main loop.
				mainHandler.post(this::finish);
				result.success(null);
				break;
			}
			default:
				// Unknown method names get notImplemented.
				result.notImplemented();
				break;
		}
	}

	/**
	 * 执行用户查询逻辑。
	 */
	private void searchUser(String keyword, MethodChannel.Result result) {
		try {
			boolean isEmail = Patterns.EMAIL_ADDRESS.matcher(keyword).matches();
			// 调这里的方法发送网络请求
			DataFromServer dataFromServer = HttpRestHelper.sendFriendMailRequest(
					isEmail,
					isEmail ? keyword : "",
					!isEmail ? keyword : ""
			);

			// A failed or empty response is reported as success(null), the same answer Dart gets
			// for no match and for an exception.
			if (dataFromServer == null || !dataFromServer.isSuccess() || dataFromServer.getReturnValue() == null) {
				mainHandler.post(() -> result.success(null));
				return;
			}

			UserEntity userEntity =
					HttpRestHelper.parseUserEntity((String) dataFromServer.getReturnValue());

			if (userEntity == null) {
				mainHandler.post(() -> result.success(null));
				return;
			}

			// 当前登录用户，用于判断是否搜索到了自己。
			UserEntity curUser =
					MyApplication.getInstance().getAppHelper().getLocalUserInfo();

			String resultUserId = nullToEmpty(userEntity.getUser_uid());
			// With no local user the id is "", so isSelf is true only if the found user's id is
			// also empty.
			String currentUserId = nullToEmpty(curUser != null ? curUser.getUser_uid() : "");

			// 是否搜索到了自己。
			boolean isSelf = resultUserId.equals(currentUserId);
			// 是否已经在好友缓存中。
			FriendCache fc = MyApplication.getInstance().getAppHelper().getFriendCache();
			// Friendship is decided only from the local friend cache, without a server call.
			boolean isFriend = fc != null && fc.isCached(userEntity.getUser_uid());
			// 头像
			String avatarUrl = nullToEmpty(AvatarCache.buildAvatarUrl(nullToEmpty(userEntity.getUser_uid())));
			// 昵称
			String nick = nullToEmpty(userEntity.getNickname());
			// 当前登录用户自己的昵称。
			String myNick = nullToEmpty(curUser != null ? curUser.getNickname() : "");

			Map<String, Object> map = new HashMap<>();
			map.put("userId", nullToEmpty(userEntity.getUser_uid()));
			map.put("nickname", nick);
			map.put("avatarUrl", avatarUrl);
			map.put("whatsUp", nullToEmpty(userEntity.getWhatsUp()));
			map.put("isFriend", isFriend);
			map.put("isSelf", isSelf);
			// Always false here.
			map.put("isRequested", false);
			map.put("currentNickname", myNick);

			mainHandler.post(() -> result.success(map));
		} catch (Exception e) {
			Log.e("AddFriendFlutterActivity", "搜索用户失败", e);
			// Errors are logged and reported as "not found" rather than as a channel error.
			mainHandler.post(() -> result.success(null));
		}
	}

	/**
	 * 发起添加好友请求。
	 */
	private void sendFriendRequest(String userId, String message, MethodChannel.Result result) {
		try {
			UserEntity curUser = MyApplication.getInstance().getAppHelper().getLocalUserInfo();
			if (curUser != null && curUser.getMaxFriend() != null) {
				try {
					// 解析结果未被使用
					Integer.parseInt(curUser.getMaxFriend());
				} catch (Exception ignored) {}
			}

			// A return value of 0 is reported as success true; any other value as false.
			int ret = FriendRequestApi.addFriend(this, userId, message);
			boolean ok = (ret == 0);

			mainHandler.post(() -> result.success(ok));
		} catch (Exception e) {
			Log.e("AddFriendFlutterActivity", "发送好友请求失败", e);
			// Unlike search, exceptions here reach Dart as an error with code SEND_FAILED.
			mainHandler.post(() -> result.error("SEND_FAILED", e.getMessage(), null));
		}
	}

	private String nullToEmpty(String value) {
		return value != null ? value : "";
	}

	private void dispatchSearch(String keyword, MethodChannel.Result result) {
		// The Result is completed later from the worker thread through mainHandler, never from
		// this method.
		executor.execute(() -> searchUser(keyword, result));
	}

	private void dispatchFriendRequest(String userId, String message, MethodChannel.Result result) {
		executor.execute(() -> sendFriendRequest(userId, message, result));
	}

	/**
	 * 页面恢复时通知 Flutter 重新加载添加好友页面。
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (methodChannel != null) {
			// Runs on every resume, including the first once the channel exists, so Dart reloads
			// the page each time the activity returns.
			methodChannel.invokeMethod("reloadAddFriend", null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Handlers are cleared because the engine outlives the activity; without this, Dart calls
		// would still reach a destroyed activity.
		if (methodChannel != null) {
			methodChannel.setMethodCallHandler(null);
			financeChannel.setMethodCallHandler(null);
		}
		// shutdown() takes no new tasks but lets ones already queued finish.
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (methodChannel != null) {
			// Dart decides first; a true reply means it handled the back press.
			methodChannel.invokeMethod("onBackPressed", null, new MethodChannel.Result() {
				@Override
				public void success(Object result) {
					// Any reply other than Boolean true, as well as an error or notImplemented,
					// falls through to the default back behaviour.
					if (result instanceof Boolean && (Boolean) result) {
						return;
					}
					AddFriendFlutterActivity.super.onBackPressed();
				}

				@Override
				public void error(String errorCode, String errorMessage, Object errorDetails) {
					AddFriendFlutterActivity.super.onBackPressed();
				}

				@Override
				public void notImplemented() {
					AddFriendFlutterActivity.super.onBackPressed();
				}
			});
			return;
		}
		// Before the engine is configured there is no channel, so back behaves normally.
		super.onBackPressed();
	}
}
