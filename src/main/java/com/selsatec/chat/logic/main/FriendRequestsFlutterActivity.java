/*
 * Hosts a Flutter friend-request list that is served by a pooled engine, which is kept alive when
 * this Activity is destroyed. `configureFlutterEngine` registers the finance channel and the
 * `com.selsatec.chat/friendrequests` channel, and reaches this Activity only through a
 * `WeakReference`. Loading the list and accepting or rejecting a request run on a single
 * background executor, and their replies are posted back through `mainHandler`. Each time the page
 * resumes, Flutter is asked to reload, and a back press is offered to Flutter before the default
 * handling.
 */
package com.selsatec.chat.logic.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.avatar.AvatarCache;
import app.chat.ui.FriendRequestApi;
import app.chat.util.PreferencesToolkits;
import app.finance.FinanceChannelHelper;

import chat.roster.FriendsApi;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.CMDBody4ProcessFriendRequest;
import com.selvanor.framework.dto.DataFromServer;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Flutter 好友请求列表页宿主 Activity
 *
 * 职责：
 * 1. 承载 Flutter 好友请求列表页面
 * 2. 通过 MethodChannel 与 Flutter 侧通信
 * 3. 提供好友请求数据
 * 4. 处理接受/拒绝好友请求
 *
 * 对应 Flutter 侧：route: "friendRequestsMain"
 */
public class FriendRequestsFlutterActivity extends FlutterActivity {

    private static final String LOG_TAG = "FriendRequestsFlutter";

    /**
     * Null until `configureFlutterEngine` runs, so `onResume` and `onBackPressed` check it first.
     */
    private MethodChannel methodChannel;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // 缓存好友请求列表
    private java.util.List<UserEntity> requests = new ArrayList<>();

    /**
     * 创建跳转 Intent
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, FriendRequestsFlutterActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 页面重新可见时通知Flutter端重新拉取好友请求列表
        if (methodChannel != null) {
            // Sent without a result callback, so the reply is ignored.
            methodChannel.invokeMethod("reloadRequests", null);
        }
    }

    @Override
    protected void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public String getDartEntrypointFunctionName() {
        return "friendRequestsMain";
    }

    @Override
    public FlutterEngine provideFlutterEngine(Context context) {
        // The engine is taken from `FlutterEnginePool` under the key `engine_friend_requests` with
        // entrypoint `friendRequestsMain`, instead of being created by `FlutterActivity`.
        return FlutterEnginePool.getOrCreateEngine(context, "engine_friend_requests", "friendRequestsMain");
    }

    @Override
    public boolean shouldDestroyEngineWithHost() {
        // Keeps the engine alive after this Activity is destroyed. For that reason, the handlers
        // below hold this Activity only weakly.
        return false;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // The engine holds the channel handlers, so a weak reference keeps them from holding this
        // Activity alive.
        WeakReference<FriendRequestsFlutterActivity> hostRef = new WeakReference<>(this);

        // 注册 FinanceChannel
        FinanceChannelHelper.registerChannel(flutterEngine, hostRef::get, null);

        methodChannel = new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "com.selsatec.chat/friendrequests"
        );

        methodChannel.setMethodCallHandler((call, result) -> {
            // If the Activity has been collected, the call is answered with `notImplemented`.
            FriendRequestsFlutterActivity host = hostRef.get();
            if (host != null) {
                host.handleMethodCall(call, result);
            } else {
                result.notImplemented();
            }
        });
    }

    /**
     * 固定使用当前 Activity 作为 Context
     */
    private Context getActivityContext() {
        return this;
    }

    private void handleMethodCall(MethodCall call,
                                   MethodChannel.Result result) {
        switch (call.method) {
            case "getRequests":
                fetchRequests(result);
                break;

            case "acceptRequest":
                // Accepts either a map containing userId or the bare uid string.
                String acceptUid = call.arguments instanceof Map
                    ? (String) ((Map<?, ?>) call.arguments).get("userId")
                    : (String) call.arguments;
                processRequestAsync(acceptUid, true, result);
                break;

            case "rejectRequest":
                String rejectUid = call.arguments instanceof Map
                    ? (String) ((Map<?, ?>) call.arguments).get("userId")
                    : (String) call.arguments;
                processRequestAsync(rejectUid, false, result);
                break;

            case "close":
                // Flutter is answered first, and `finish` runs afterwards from the posted task.
                mainHandler.post(() -> finish());
                result.success(null);
                break;

            default:
                result.notImplemented();
                break;
        }
    }

    private void fetchRequests(MethodChannel.Result result) {
        executor.execute(() -> loadRequests(result));
    }

    private void processRequestAsync(String userId, boolean isAccept, MethodChannel.Result result) {
        executor.execute(() -> processRequest(userId, isAccept, result));
    }

    /** 在后台线程加载好友请求列表，回主线程返回给 Flutter */
    private void loadRequests(MethodChannel.Result result) {
        // The list is returned even on failure, so an error reaches Flutter as an empty "requests"
        // list.
        java.util.List<Map<String, Object>> requestList = new ArrayList<>();

        try {

            DataFromServer dfs = FriendsApi.queryFriendRequests(this);
            if (dfs != null && dfs.isSuccess() && dfs.getReturnValue() != null) {
                java.util.ArrayList<UserEntity> list = HttpRestHelper.parseUserList((String) dfs.getReturnValue());

                if (list != null) {
                    requests = list;
                } else {
                    requests = new ArrayList<>();
                }

                // A request is unread when its Ex10 time is later than the stored time; for
                // example, Ex10 "1500" against a stored 1000 is unread. An empty Ex10 becomes 0
                // and shows no time.
                long lastRecordTime = PreferencesToolkits.getLastRecordTime(this);

                for (UserEntity user : requests) {
                    // A non-numeric Ex10 throws. That skips the remaining rows and the cache
                    // refresh below, but rows already built are still returned.
                    long time = nullToEmpty(user.getEx10()).isEmpty() ? 0 : Long.parseLong(nullToEmpty(user.getEx10()));
                    boolean isUnread = time > lastRecordTime;

                    String avatarUrl = nullToEmpty(AvatarCache.buildAvatarUrl(nullToEmpty(user.getUser_uid())));

                    Map<String, Object> requestMap = new HashMap<>();
                    requestMap.put("userId", nullToEmpty(user.getUser_uid()));
                    requestMap.put("nickname", nullToEmpty(user.getNickname()));
                    requestMap.put("avatarUrl", avatarUrl);
                    requestMap.put("message", nullToEmpty(user.getEx1()));
                    requestMap.put("time", formatTime(time));
                    requestMap.put("isUnread", isUnread);
                    requestList.add(requestMap);
                }

                // Refreshes the group and data caches only after a successful query.
                MyApplication.getInstance().getAppHelper().getGroupCache().update(0, true);
                MyApplication.getInstance().getAppHelper().getDataCache().refresh();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "加载好友请求失败", e);
        }

        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("requests", requestList);

        mainHandler.post(() -> result.success(responseMap));
    }

    private void processRequest(String userId, boolean isAccept, MethodChannel.Result result) {
        try {

            UserEntity currentUser = MyApplication.getInstance().getAppHelper().getCurrentUser();
            CMDBody4ProcessFriendRequest body = new CMDBody4ProcessFriendRequest();
            // If there is no current user, this throws, and Flutter receives PROCESS_FAILED.
            body.setLocalUserUid(currentUser.getUser_uid());
            body.setSrcUserUid(userId);
            body.setLocalUserNickName(currentUser.getNickname());

            int returnCode = isAccept ?
                FriendRequestApi.acceptFriendRequest(this, body) :
                FriendRequestApi.rejectFriendRequest(this, body);

            // Only a return code of 0 counts as success; any other code yields false.
            mainHandler.post(() -> result.success(returnCode == 0));

        } catch (Exception e) {
            Log.e(LOG_TAG, "处理好友请求失败", e);
            mainHandler.post(() -> result.error("PROCESS_FAILED", e.getMessage(), null));
        }
    }

    /**
     * 格式化时间戳为显示字符串
     */
    private String formatTime(long timestamp) {
        // Zero or negative timestamps, which include an empty Ex10, show as "".
        if (timestamp <= 0) return "";
        try {
            java.util.Date date = new java.util.Date(timestamp);
            java.util.Date now = new java.util.Date();
            
            java.text.SimpleDateFormat timeFormat = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
            java.text.SimpleDateFormat dayFormat = new java.text.SimpleDateFormat("MM-dd", java.util.Locale.getDefault());

            
            java.text.SimpleDateFormat fullDayFormat = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.getDefault());
            
            String dateStr = fullDayFormat.format(date);
            String nowDateStr = fullDayFormat.format(now);
            
            // Compares calendar days in the default time zone. The same day shows HH:mm, and any
            // other day, even one in another year, shows MM-dd.
            if (dateStr.equals(nowDateStr)) {
                return timeFormat.format(date);
            } else {

                return dayFormat.format(date);
            }
        } catch (Exception e) {
            return "";
        }
    }

    private String nullToEmpty(String s) {
        return s != null ? s : "";
    }

    /**
     * Unlike the friend-info page, these fallbacks call the default `onBackPressed` instead of
     * finishing with a result.
     */
    @Override
    public void onBackPressed() {
        if (methodChannel != null) {
            methodChannel.invokeMethod("onBackPressed", null, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    handleBackResult(result);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    FriendRequestsFlutterActivity.super.onBackPressed();
                }

                @Override
                public void notImplemented() {
                    FriendRequestsFlutterActivity.super.onBackPressed();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only a Boolean true means Flutter handled the press; any other value runs the default back
     * handling.
     */
    private void handleBackResult(Object result) {
        boolean isHandled = false;
        if (result instanceof Boolean) {
            isHandled = (Boolean) result;
        }

        if (!isHandled) {
            FriendRequestsFlutterActivity.super.onBackPressed();
        }
    }
}
