/*
 * Hosts the group list, drawn by Flutter, and serves it over the "com.selsatec.chat/groups" method
 * channel. Launch extras read in onCreate decide whether the screen is in selection mode. In that
 * mode, picking a group returns it to the caller as a result. Calls from Flutter that touch UI are
 * posted to the main-thread handler. getGroups builds its list on a single background thread and
 * then posts the reply back to the main thread. The Flutter engine comes from a shared pool and
 * outlives this Activity, so the channel is rebuilt each time the engine is configured.
 */
package com.selsatec.chat.logic.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.chat.util.ActivityIntents;
import app.chat.util.PreferencesToolkits;
import app.finance.FinanceChannelHelper;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;
import com.selsatec.chat.logic.sns_group.GroupsFragment;
import com.selvanor.chat.http.logic.dto.GroupEntity;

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
 * 群聊 Flutter 界面 Activity
 * 
 * 这是群聊功能的 Flutter 入口页面，通过 Platform Channel (MethodChannel)
 * 实现与 Android 原生代码的双向通信。
 * 
 * 功能：
 * - 展示群聊列表（使用 Flutter 渲染）
 * - 支持选择群名片发送（选择模式）
 * - 支持创建群聊、进入群聊等操作
 * 
 * 通信协议：
 * - getGroups: 获取群聊列表
 * - gotoGroupChat: 跳转到群聊
 * - selectGroup: 选择群名片（选择模式）
 * - createGroup: 打开创建群聊页面
 * - getContext: 获取页面上下文（选择模式标志等）
 * - close: 关闭页面
 * - onBackPressed: 返回键处理
 * 
 * Flutter 入口：groupsMain
 */
public class GroupsFlutterActivity extends FlutterActivity {
    /**
     * Created in configureFlutterEngine, so it stays null until the engine is attached;
     * onBackPressed and onResume check for that.
     */
    private MethodChannel channel;

    /**
     * Main-thread handler used to start activities and to deliver channel replies from the
     * background thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single worker, so overlapping getGroups calls run one after another rather than in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // 选择模式标志：true=用于选择群名片发送，false=普通模式
    private boolean selectionMode = false;
    // 聊天类型：2=群聊（用于判断是否需要排除当前群）
    private int chatType = 0;
    // 目标ID：如果选择模式且chatType==2，用于排除当前群
    private String toId = null;

    public static Intent createIntent(Context context) {
        return new Intent(context, GroupsFlutterActivity.class);
    }

    /**
     * 创建选择模式的 Intent（选择群名片发送到当前聊天）
     */
    public static Intent createSelectionIntent(Context context, int chatType, String toId) {
        // These extra keys must match the ones onCreate reads, or the screen silently falls back
        // to normal mode.
        Intent intent = new Intent(context, GroupsFlutterActivity.class);
        intent.putExtra("__selectionMode__", true);
        intent.putExtra("__chatType__", chatType);
        intent.putExtra("__toId__", toId);
        return intent;
    }

    @Override
    public String getDartEntrypointFunctionName() {
        return "groupsMain";
    }

    
    /**
     * 引擎由 FlutterEnginePool 提供并复用，不随 Activity 销毁
     */
    @Override
    public boolean shouldDestroyEngineWithHost() {
        return false;
    }

    
    @Override
    public FlutterEngine provideFlutterEngine(@NonNull Context context) {
        // The fixed id lets every launch of this screen reuse the same pooled engine; the
        // entrypoint must match getDartEntrypointFunctionName.
        String engineId = "engine_groups";
        String dartEntrypoint = "groupsMain";
        return FlutterEnginePool.getOrCreateEngine(context, engineId, dartEntrypoint);
    }
    
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        
        // Registers the shared finance channel on this engine, resolving the context lazily
        // through getActivityContext.
        FinanceChannelHelper.registerChannel(flutterEngine, () -> getActivityContext(), null);
        
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.selsatec.chat/groups");
        channel.setMethodCallHandler((call, result) -> handleMethodCall(call, result));
    }

    
    @Override
    public void onBackPressed() {
        if (channel != null) {
            // Flutter decides whether it handles Back itself. Only a Boolean true reply keeps the
            // Activity open. Any other reply, an error, or an unimplemented handler closes the
            // page, so Back always works when the Dart side has no handler.
            channel.invokeMethod("onBackPressed", null, new MethodChannel.Result() {
                @Override
                public void success(@Nullable Object result) {
                    if (!(result instanceof Boolean) || !(Boolean) result) {
                        finish();
                    }
                }

                @Override
                public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                    finish();
                }

                @Override
                public void notImplemented() {
                    finish();
                }
            });
        } else {
            // No channel yet, so the default back behaviour applies.
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 获取启动参数（选择模式标志等）
        if (getIntent() != null) {
            // Missing extras leave normal mode, with chatType 0 and toId null.
            selectionMode = getIntent().getBooleanExtra("__selectionMode__", false);
            chatType = getIntent().getIntExtra("__chatType__", 0);
            toId = getIntent().getStringExtra("__toId__");
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Both calls are fire-and-forget. The context is reloaded first so the list refresh sees
        // the current selection-mode flags.
        if (channel != null) {
            // 通知 Flutter 重新读取 context 并刷新群聊列表
            channel.invokeMethod("reloadGroupsContext", null);
            channel.invokeMethod("reloadGroups", null); // 刷新群聊列表
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the getGroups worker; tasks already queued still run to completion.
        executor.shutdown();
        super.onDestroy();
    }
    
    private Context getActivityContext() {
        return this;
    }

    
    private void handleMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Every branch answers the Result exactly once. Navigation calls are answered right away,
        // before the posted work runs.
        switch (call.method) {
            case "getContext":
                result.success(buildContextMap());
                break;
            case "getGroups":
                loadGroupsAsync(result);
                break;
            case "gotoGroupChat":
                @SuppressWarnings("unchecked")
                Map<String, Object> gotoArgs = (Map<String, Object>) call.arguments;
                // Assumes Flutter sends a map argument; missing keys give null ids and names to
                // the chat intent.
                String groupId = (String) gotoArgs.get("groupId");
                String groupName = (String) gotoArgs.get("groupName");
                handler.post(() -> gotoGroupChat(groupId, groupName));
                result.success(null);
                break;
            case "selectGroup":
                // 选择群聊（发送群名片）- 用于选择模式
                if (!selectionMode) {
                    // 如果不是选择模式，忽略此调用
                    result.success(null);
                    // Answers the call so Flutter is not left waiting, and skips the selection.
                    return;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> selectArgs = (Map<String, Object>) call.arguments;
                String selectedGroupId = (String) selectArgs.get("groupId");
                String selectedGroupName = (String) selectArgs.get("groupName");
                handler.post(() -> selectTarget(selectedGroupId, selectedGroupName));
                result.success(null);
                break;
            case "createGroup":
                // 打开创建群聊页面
                handler.post(() -> openCreateGroup());
                result.success(null);
                break;
            case "close":
                // 关闭群聊页面
                finish();
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    
    private Map<String, Object> buildContextMap() {
        Map<String, Object> contextMap = new HashMap<>();
        contextMap.put("selectionMode", selectionMode);  // 告知Flutter是否为选择模式
        // Title and hint are sent only in selection mode; in normal mode Flutter receives the flag
        // alone.
        if (selectionMode) {
            contextMap.put("title", "选择群聊");
            contextMap.put("hint", "选择一个群名片，发送到当前聊天中。");
        }
        return contextMap;
    }

    
    /**
     * Drops a group only in selection mode, with chatType 2, when its id equals toId. For example,
     * with toId "g1", group "g1" is dropped and "g2" is kept. With chatType 1, every group is
     * kept. A null entity is kept.
     */
    private boolean shouldInclude(GroupEntity groupEntity) {
        if (!selectionMode) {
            return true; // 普通模式：包含所有群聊
        }
        // 选择模式：如果是群聊，排除当前群
        return !(groupEntity != null 
                && chatType == 2 
                && groupEntity.getG_id() != null
                && groupEntity.getG_id().equals(toId));
    }

    
    private void loadGroupsAsync(MethodChannel.Result result) {
        executor.execute(() -> loadGroups(result));
    }
    
    /**
     * Runs on the executor thread. It reads the in-memory group list, filters and flattens each
     * GroupEntity into a map of strings and booleans, and posts the reply on the main thread,
     * because channel replies are expected on the platform thread.
     */
    private void loadGroups(MethodChannel.Result result) {
        try {
            List<Map<String, Object>> groupList = new ArrayList<>();
            ArrayListObservable<GroupEntity> groupsList = MyApplication.getInstance().getAppHelper().getGroupsProvider().getGroupsListData();
            if (groupsList != null) {
                List<GroupEntity> formatedGroups = groupsList.getDataList();
                // Rechecks for null on each pass, so a list with no data yields an empty "groups"
                // array instead of an error.
                for (int index = 0; formatedGroups != null && index < formatedGroups.size(); index++) {
                    Object object = formatedGroups.get(index);
                    if (object instanceof GroupEntity) {
                        GroupEntity gEntity = (GroupEntity) object;
                        
                        // 选择模式：如果是群聊，排除当前群
                        if (!shouldInclude(gEntity)) {
                            continue;
                        }
                        
                        String groupId = gEntity.getG_id() != null ? gEntity.getG_id() : "";
                        String groupName = gEntity.getG_name() != null ? gEntity.getG_name() : "";
                        // A missing member count becomes the string "0"; other missing text fields
                        // become empty strings.
                        String memberCount = gEntity.getG_member_count() != null ? gEntity.getG_member_count() : "0";
                        String createTime = gEntity.getCreate_time() != null ? gEntity.getCreate_time() : "";
                        boolean isOwner = GroupCache.isCurrentUser(gEntity.getG_owner_user_uid());
                        
                        // isMuted 表示群聊消息免打扰状态，false=非免打扰（提示音开启），true=免打扰（提示音关闭）
                        boolean isMuted = !PreferencesToolkits.isChatMessageToneEnabled(GroupsFlutterActivity.this, groupId);
                        
                        Map<String, Object> groupMap = new HashMap<>();
                        groupMap.put("id", groupId);
                        groupMap.put("name", groupName);
                        groupMap.put("avatarUrl", nonNullString(GroupsFragment.buildAvatarUrl(groupId)));
                        groupMap.put("memberCount", memberCount);
                        groupMap.put("isOwner", isOwner);
                        groupMap.put("isMuted", isMuted);  // 群聊消息免打扰状态（false=非免打扰，提示音开启；true=免打扰，提示音关闭）
                        groupMap.put("createTime", createTime);
                        
                        groupList.add(groupMap);
                    }
                }
            }
            
            // groupList is not modified after this point, so handing it to the main thread is
            // fine.
            handler.post(() -> {
                Map<String, Object> root = new HashMap<>();
                root.put("groups", groupList);
                result.success(root);
            });
            
        } catch (Exception e) {
            Log.e("GroupsFlutterActivity", "loadGroups failed", e);
            // Any failure while reading or mapping is reported to Flutter as error code "ERROR"
            // with the exception message.
            handler.post(() -> result.error("ERROR", e.getMessage(), null));
        }
    }
    
    private String nonNullString(@Nullable String value) {
        return value != null ? value : "";
    }
    
    private void gotoGroupChat(String groupId, String groupName) {
        // 跳转到群聊页面
        Intent intent = ActivityIntents.createGroupChattingIntent(
                GroupsFlutterActivity.this, groupId, groupName);
        startActivity(intent);
    }
    
    
    private void openCreateGroup() {
        Intent intent = CreateGroupFlutterActivity.createIntent(GroupsFlutterActivity.this);
        startActivity(intent);
    }
    
    private void selectTarget(String groupId, String groupName) {
        // 选择群名片，发送到当前聊天中
        // 这里需要回传数据给聊天页面
        TargetEntity entity = new TargetEntity();
        // Type 2 marks the target as a group chat for the receiving chat page.
        entity.setTargetChatType(2); // 群聊
        entity.setTargetId(groupId);
        entity.setTargetName(groupName);
        entity.setTargetOtherInfo(null);
        // 使用Intent回传数据
        Intent resultIntent = new Intent();
        // The caller reads the picked target from the "selected_user" extra when it gets
        // RESULT_OK.
        resultIntent.putExtra("selected_user", entity);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

}
