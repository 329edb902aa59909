/*
 * Hosts the chat-info screen for one single-chat peer in a Flutter engine taken from
 * FlutterEnginePool, and answers Flutter's requests over one MethodChannel. The peer uid and
 * nickname come from the launching Intent in onCreate and are read by the handlers. Most handlers
 * reply success(null) without acting when uid is null or empty. Settings writes run inline,
 * history clearing runs on a single background thread, and screen launches and finish are posted
 * to the main-thread Handler. Each onResume pushes "reloadChatInfo" so Flutter refetches state,
 * and back presses are offered to Flutter before the Activity finishes.
 */
package com.selsatec.chat.logic.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmCache;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.avatar.AvatarCache;
import app.finance.FinanceChannelHelper;
import app.chat.util.PreferencesToolkits;
import chat.roster.UserLookupTask;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 聊天信息页的 Flutter 容器层。
 *
 * <h3>Flutter -&gt; Native 命令（Map + MethodChannel）</h3>
 * <ul>
 *   <li>{@code "close"}：关闭当前 Activity。</li>
 *   <li>{@code "onBackPressed"}：与 {@code "close"} 相同，关闭当前 Activity。</li>
 *   <li>{@code "getChatInfo"}：返回聊天信息 Map（uid/nickname/isFriend/avatarUrl/isAlwaysTop/isMuted）。</li>
 *   <li>{@code "searchHistory"}：打开搜索聊天记录页。</li>
 *   <li>{@code "clearHistory"}：清空聊天记录。</li>
 *   <li>{@code "setAlwaysTop"}：设置聊天置顶状态（参数 {@code value}）。</li>
 *   <li>{@code "setMute"}：设置消息免打扰（参数 {@code value}）。</li>
 *   <li>{@code "openFriendInfo"}：打开好友信息。</li>
 *   <li>{@code "createGroup"}：将当前单聊加入群聊。</li>
 * </ul>
 *
 * <h3>Native -&gt; Flutter</h3>
 * {@link #onResume()} 时调用 {@code "reloadChatInfo"} 通知 Flutter 刷新数据。
 *
 * <h3>返回键</h3>
 * 覆写 {@link #onBackPressed()}：转发 {@code "onBackPressed"}，Flutter 以 {@code success(true)}
 * 消费则留在聊天信息页（{@code Navigator.pop} 只关 Flutter 子页）；以 {@code success(false)}、
 * {@code notImplemented} 或 {@code error} 响应时仅在此处 {@code finish()} 结束本 Activity。
 */
public class ChatInfoFlutterActivity extends FlutterActivity {

    /**
     * Must equal the channel name the Dart side of chatInfoMain opens, or no calls arrive in
     * either direction.
     */
    private static final String CHANNEL    = "com.selsatec.chat/chatinfo";

    /**
     * Pool key for this screen's engine, passed to FlutterEnginePool.getOrCreateEngine together
     * with the entrypoint name.
     */
    private static final String ENGINE_ID_CHAT_INFO = "engine_chat_info";

    private static final String DART_ENTRYPOINT_CHAT_INFO = "chatInfoMain";

    private MethodChannel channel;
    /**
     * Returned by FinanceChannelHelper and kept only so onDestroy can detach its handler from the
     * pooled engine.
     */
    private MethodChannel financeChannel;

    /**
     * Main-thread Handler that defers finish and startActivity until after the channel reply has
     * been sent, and carries toasts back from the executor thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so repeated clear requests run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private String nickname;
    private String uid;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The method reference lets the helper obtain this Activity as its Context when it needs
        // one.
        financeChannel = FinanceChannelHelper.registerChannel(flutterEngine, this::getHostContext, null);
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        // Setting a handler on this channel name replaces whatever handler an earlier Activity
        // left on the same pooled engine.
        channel.setMethodCallHandler((call, result) -> handleMethodCall(call, result));
    }

    /**
     * Stores a null nickname as "", while createIntent stores it unchanged; both write the extra
     * keys that onCreate reads.
     */
    public static Intent newIntent(Context context, String uid, String nickname) {
        Intent intent = new Intent(context, ChatInfoFlutterActivity.class);
        intent.putExtra("__uid__", uid);
        intent.putExtra("__nickname__", (nickname == null ? "" : nickname));
        return intent;
    }

    @Override
    public String getDartEntrypointFunctionName() {
        // Must match the entrypoint passed to the pool in provideFlutterEngine, so the Activity
        // and the engine agree on the Dart entry.
        return DART_ENTRYPOINT_CHAT_INFO;
    }

    /** 打开与uid的单聊设置页（onCreate中读取的两个参数）。 */
    public static Intent createIntent(Context context, String uid, String nickname) {
        Intent intent = new Intent(context, ChatInfoFlutterActivity.class);
        intent.putExtra("__uid__", uid);
        intent.putExtra("__nickname__", nickname);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the Intent lacks the extras, uid and nickname stay null, and the uid-checking
        // handlers then reply without acting.
        Intent argIntent = getIntent();
        if (argIntent != null) {
            uid = argIntent.getStringExtra("__uid__");
            nickname = argIntent.getStringExtra("__nickname__");
        }
    }

    /**
     * Uses the same entrypoint name that getDartEntrypointFunctionName() returns, so the pooled
     * engine and this Activity agree on which Dart entry runs.
     */
    @Override
    public FlutterEngine provideFlutterEngine(Context context) {
        return FlutterEnginePool.getOrCreateEngine(context, ENGINE_ID_CHAT_INFO, DART_ENTRYPOINT_CHAT_INFO);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets an already submitted clear finish but rejects new tasks.
        executor.shutdown();
        // The engine outlives this Activity (see shouldDestroyEngineWithHost), so both handlers
        // are removed to stop the pooled engine calling into a destroyed host.
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        if (financeChannel != null) {
            financeChannel.setMethodCallHandler(null);
        }
    }

    @Override
    public boolean shouldDestroyEngineWithHost() {
        // Returning false keeps the pooled engine alive after this Activity is destroyed, so
        // another launch can use it again.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (channel != null) {
            // Runs on every resume, including the first one; no reply callback is given, so
            // whatever Flutter returns is ignored.
            channel.invokeMethod("reloadChatInfo", null);
        }
    }

    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        // Every branch replies exactly once before returning, and unknown method names get
        // notImplemented.
        switch (call.method) {
            case "getChatInfo":
                getChatInfo(result);
                break;
            case "setAlwaysTop":
                setAlwaysTop(getBooleanArg(call.arguments, "value"), result);
                break;
            case "setMute":
                setMute(getBooleanArg(call.arguments, "value"), result);
                break;
            case "clearHistory":
                clearHistory(result);
                break;
            case "openFriendInfo":
                openFriendInfo(result);
                break;
            case "createGroup":
                createGroup(result);
                break;
            case "searchHistory":
                openSearchHistory(result);
                break;
            case "close":
            case "onBackPressed":
                // finish is posted, so the success reply below goes out before the Activity starts
                // closing.
                handler.post(this::finish);
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * 获取聊天信息。
     */
    private void getChatInfo(MethodChannel.Result result) {
        boolean isFriend = isFriend();
        // Display name rule: start from the Intent nickname, or "" if it is null, and replace it
        // with a non-empty friend remark. For example, nickname "Li" with remark "Boss" gives
        // "Boss"; a non-friend keeps "Li".
        String displayName = (nickname != null ? nickname : "");

        // 尝试获取好友备注名
        if (isFriend) {
            UserEntity friend = getUserEntity();
            if (friend != null) {
                String remarkName = friend.getNickNameWithRemark();
                if (remarkName != null && !remarkName.isEmpty()) {
                    displayName = remarkName;
                }
            }
        }

        String targetUid = uid;
        AlarmCache alarmCache = MyApplication.getInstance().getAppHelper().getAlarmCache();
        boolean isTop = alarmCache.isChatAlwaysTop(targetUid);
        // The stored flag means message tone enabled, so muted is its negation.
        boolean isMuted = !PreferencesToolkits.isChatMessageToneEnabled(this, targetUid);
        String avatarUrl = AvatarCache.buildAvatarUrl(targetUid);

        Map<String, Object> info = new HashMap<>();
        // uid and avatarUrl are mapped to "" so Dart receives strings rather than null for these
        // keys.
        info.put("uid", nullToEmpty(targetUid));
        info.put("nickname", displayName);
        info.put("isFriend", isFriend);
        info.put("avatarUrl", nullToEmpty(avatarUrl));
        info.put("isAlwaysTop", isTop);
        info.put("isMuted", isMuted);
        result.success(info);
    }

    /**
     * 设置聊天置顶状态。
     */
    private void setAlwaysTop(boolean top, MethodChannel.Result result) {
        String targetUid = uid;
        if (targetUid == null || targetUid.isEmpty()) {
            result.success(null);
            return;
        }

        // Friendship is checked on every call and selects chat type 4 or 8, the same mapping
        // clearHistory uses.
        int chatType = isFriend() ? 4 : 8;
        AlarmCache.setAlarmAlwaysTop(this, top, chatType, targetUid, (nickname != null ? nickname : ""));
        result.success(null);
    }

    /**
     * 设置消息免打扰。
     */
    private void setMute(boolean mute, MethodChannel.Result result) {
        String targetUid = uid;
        if (targetUid == null || targetUid.isEmpty()) {
            result.success(null);
            return;
        }

        // Mute is stored inverted, as "tone enabled = !mute".
        PreferencesToolkits.setChatMessageTone(this, !mute, targetUid);
        result.success(null);
    }

    /**
     * 清空聊天记录。
     */
    private void clearHistory(MethodChannel.Result result) {
        String targetUid = uid;
        if (targetUid == null || targetUid.isEmpty()) {
            result.success(null);
            return;
        }

        // The chat type is computed on the calling thread before the handoff. The reply is sent at
        // once without waiting, and the outcome reaches the user only as a toast.
        final int chatType = isFriend() ? 4 : 8;
        executor.execute(() -> clearChatHistory(chatType, targetUid));
        result.success(null);
    }

    /**
     * 打开好友信息。
     */
    private void openFriendInfo(MethodChannel.Result result) {
        String targetUid = uid;
        if (targetUid == null || targetUid.isEmpty()) {
            result.success(null);
            return;
        }

        handler.post(this::openChat);
        result.success(null);
    }

    /**
     * 将当前单聊加入群聊。
     */
    private void createGroup(MethodChannel.Result result) {
        // Unlike the other launch handlers, this one has no uid check, and uid is passed through
        // exactly as read in onCreate.
        handler.post(this::openCreateGroup);
        result.success(null);
    }

    /**
     * 打开搜索聊天记录页面。
     */
    private void openSearchHistory(MethodChannel.Result result) {
        String targetUid = uid;
        if (targetUid == null || targetUid.isEmpty()) {
            result.success(null);
            return;
        }

        handler.post(this::openSearch);
        result.success(null);
    }

    private UserEntity getUserEntity() {
        // Any exception from the provider becomes null, which getChatInfo treats as having no
        // remark name.
        try {
            return MyApplication.getInstance().getAppHelper().getFriendsListProvider().getFriendInfo(uid);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean isFriend() {
        // Any exception counts as not a friend, which selects chat type 8 in setAlwaysTop and
        // clearHistory.
        try {
            return MyApplication.getInstance().getAppHelper().getFriendsListProvider().isFriend(uid);
        } catch (Exception e) {
            return false;
        }
    }

    // ==================== 辅助方法 ====================

    private boolean getBooleanArg(Object args, String key) {
        // Accepts either {"value": true} or a bare Boolean. A missing key, null, or a string
        // "true" all give false.
        if (args instanceof Map) {
            Object value = ((Map<?, ?>) args).get(key);
            return Boolean.TRUE.equals(value);
        }
        return Boolean.TRUE.equals(args);
    }

    private String nullToEmpty(String value) {
        return value != null ? value : "";
    }

    private void showClearSuccess() {
        Toast.makeText(this, "聊天记录清空成功！", Toast.LENGTH_SHORT).show();
    }

    private void showClearFailure() {
        Toast.makeText(this, "清空失败，请稍后再试！", Toast.LENGTH_SHORT).show();
    }

    /**
     * 后台线程清空聊天记录。
     */
    private void clearChatHistory(int chatType, String uid) {
        try {
            // When the alarm cache is null, nothing is cleared and no toast appears. An exception
            // in either step shows the failure toast instead.
            AlarmCache alarmCache = MyApplication.getInstance().getAppHelper().getAlarmCache();
            if (alarmCache != null) {
                // The notification is cancelled first, and then the alarm entry for this chat is
                // reset through updateAlarm.
                AlarmCache.cancelNotification(this, chatType, uid, true, true);
                alarmCache.updateAlarm(chatType, uid, null, -1L, true);
                handler.post(this::showClearSuccess);
            }
        } catch (Exception e) {
            Log.w("ChatInfoFlutterAct", "clearHistory 失败", e);
            handler.post(this::showClearFailure);
        }
    }

    private void openCreateGroup() {
        startActivity(CreateGroupFlutterActivity.createIntentWithDefaultUid(this, uid));
    }

    private void openChat() {
        UserLookupTask.openUserInfo(this, uid, null);
    }

    private void openSearch() {
        String chatTitle = (nickname != null ? nickname : "");
        // Passes the Intent nickname (or "") as the search screen's title; the remark name that
        // getChatInfo may show is not used here.
        startActivity(ChatSearchFlutterActivity.newSingleIntent(this, uid, chatTitle));
    }

    @Override
    public void onBackPressed() {
        if (channel != null) {
            channel.invokeMethod("onBackPressed", null, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    // 消费则不关闭本 Activity（Flutter 已 pop 子页）；否则由本页结束
                    if (result instanceof Boolean && (Boolean) result) {
                        return;
                    }
                    handler.post(ChatInfoFlutterActivity.this::finish);
                }

                @Override
                public void error(String code, String message, Object details) {
                    handler.post(ChatInfoFlutterActivity.this::finish);
                }

                @Override
                public void notImplemented() {
                    handler.post(ChatInfoFlutterActivity.this::finish);
                }
            });
            return;
        }
        finish();
    }

    private Context getHostContext() {
        // Supplies this Activity as the Context for FinanceChannelHelper's callback.
        return this;
    }
}
