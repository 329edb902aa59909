/*
 * Hosts a Flutter screen for handing a group's ownership to another member. The group arrives as a
 * Serializable extra, which is read before super.onCreate. A MethodChannel lets Dart load members,
 * request a transfer or close the screen. Member loading and the transfer both query the group
 * detail over HTTP on a single background thread, then post their replies to the main looper so
 * they reach Flutter on the UI thread. Back presses go to Dart first, and the activity finishes
 * unless Dart answers true.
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

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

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
 * 转让群主的 Flutter UI 容器
 *
 * <p>启动时通过 Intent 携带 {@link GroupEntity}，经 MethodChannel {@code com.selsatec.chat/transferowner}
 * 加载群成员并执行转让。</p>
 */
public class TransferOwnerFlutterActivity extends FlutterActivity {

    private MethodChannel channel;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs loads and transfers in the order they are requested. After shutdown in
     * onDestroy, queued tasks still run but new execute calls throw RejectedExecutionException.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private String groupId;
    private GroupEntity groupEntity;

    public static Intent createIntent(Context context, GroupEntity group) {
        Intent intent = new Intent(context, TransferOwnerFlutterActivity.class);
        intent.putExtra("__groupInfo__", group);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which configures the engine, so groupId is set before Dart
        // can call in.
        readGroupFromIntent();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private void readGroupFromIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // Without the extra, groupId stays null and is passed as is to the HTTP queries.
        groupEntity = (GroupEntity) intent.getSerializableExtra("__groupInfo__");
        if (groupEntity != null) {
            groupId = groupEntity.getG_id();
        }
    }

    @Override
    public String getDartEntrypointFunctionName() {
        return "transferOwnerMain";
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The finance channel is registered on the same engine, with this activity as its context
        // supplier.
        FinanceChannelHelper.registerChannel(flutterEngine, this::getContext, null);
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.selsatec.chat/transferowner");
        channel.setMethodCallHandler((call, result) -> onMethodCall(call, result));
    }

    @Override
    public void onBackPressed() {
        if (channel != null) {
            channel.invokeMethod("onBackPressed", null, new MethodChannel.Result() {
                @Override
                public void success(@Nullable Object handled) {
                    // Only Boolean true counts as handled; null or any other value closes the
                    // screen.
                    boolean wasHandled = (handled instanceof Boolean) ? (Boolean) handled : false;
                    if (!wasHandled) finish();
                }
                @Override
                public void error(@NonNull String code, @Nullable String msg, @Nullable Object details) {
                    finish();
                }
                @Override
                public void notImplemented() { finish(); }
            });
        } else {
            // Reached only before configureFlutterEngine has created the channel.
            super.onBackPressed();
        }
    }

    private Context getContext() {
        return this;
    }

    private void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "getGroupMembers":
                loadMembersAsync(result);
                break;
            case "transferTo":
                // Expects a map argument; a missing "userId" key gives null, which
                // transferOwnership passes on.
                Map<?, ?> args = (Map<?, ?>) call.arguments;
                String userId = (String) args.get("userId");
                executor.execute(() -> transferOwnership(userId, result));
                break;
            case "close":
                finish();
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private void loadMembersAsync(@NonNull MethodChannel.Result result) {
        executor.execute(() -> loadGroupMembers(result));
    }

    private void loadGroupMembers(@NonNull MethodChannel.Result result) {
        try {
            UserEntity currentUser = MyApplication.getInstance().getAppHelper().getCurrentUser();
            // Falls back to an empty id when there is no current user, so the equals check in
            // deliverMembers cannot throw.
            String currentUserId = currentUser != null ? currentUser.getUser_uid() : "";
            DataFromServer server = HttpRestHelper.queryGroupDetail(groupId);
            // A failed query answers with success and an empty member list, not an error, so Dart
            // sees zero candidates.
            if (server == null || !server.isSuccess()) {
                mainHandler.post(() -> {
                    Map<String, Object> out = new HashMap<>();
                    out.put("members", new ArrayList<>());
                    result.success(out);
                });
                return;
            }
            ArrayList<GroupMemberEntity> list = HttpRestHelper.parseGroupMemberList((String) server.getReturnValue());
            mainHandler.post(() -> deliverMembers(list, currentUserId, result));
        } catch (Exception e) {
            Log.e("TransferOwnerFlutterAct", "loadGroupMembers failed", e);
            mainHandler.post(() -> result.error("ERROR", e.getMessage(), null));
        }
    }

    private void deliverMembers(@Nullable ArrayList<GroupMemberEntity> list, @NonNull String currentUserId,
                               @NonNull MethodChannel.Result result) {
        List<Map<String, Object>> members = new ArrayList<>();
        if (list != null) {
            for (GroupMemberEntity me : list) {
                // The current user is left out of the candidates; members A, B and the current
                // user give [A, B].
                if (currentUserId.equals(me.getUser_uid())) {
                    continue;
                }
                Map<String, Object> item = new HashMap<>();
                item.put("userId", nonNull(me.getUser_uid()));
                item.put("nickname", nonNull(me.getNickname()));
                item.put("nicknameInGroup", nonNull(me.getNickname_ingroup()));
                item.put("avatarUrl", AvatarCache.buildAvatarUrl(me.getUser_uid()));
                members.add(item);
            }
        }
        Map<String, Object> out = new HashMap<>();
        out.put("members", members);
        result.success(out);
    }

    private void transferOwnership(String newOwnerId, @NonNull MethodChannel.Result result) {
        try {
            UserEntity currentUser = MyApplication.getInstance().getAppHelper().getCurrentUser();
            // A null current user throws here; the exception is caught below and reported as an
            // ERROR.
            String currentUserId = currentUser.getUser_uid();
            DataFromServer server = HttpRestHelper.queryGroupDetail(groupId);
            GroupMemberEntity target = null;
            // The member list is used only to find a nickname; if the query fails or the id is
            // absent, an empty nickname is sent and the transfer is still requested.
            if (server != null && server.isSuccess()) {
                ArrayList<GroupMemberEntity> list = HttpRestHelper.parseGroupMemberList((String) server.getReturnValue());
                if (list != null) {
                    for (GroupMemberEntity me : list) {
                        if (newOwnerId != null && newOwnerId.equals(me.getUser_uid())) {
                            target = me;
                            break;
                        }
                    }
                }
            }
            String nickname = target != null
                    ? GroupCache.pickNonBlank(target.getNickname(), target.getNickname_ingroup()) : "";
            DataFromServer response = HttpRestHelper.transferGroupOwner(currentUserId, newOwnerId, nickname, groupId);
            // Every Result call is posted to the main looper, because Flutter requires
            // method-channel replies on the platform thread.
            mainHandler.post(() -> finishTransfer(response, result));
        } catch (Exception e) {
            Log.e("TransferOwnerFlutterAct", "transferTo failed", e);
            mainHandler.post(() -> result.error("ERROR", e.getMessage(), null));
        }
    }

    private void finishTransfer(@Nullable DataFromServer response, @NonNull MethodChannel.Result result) {
        // On success the reply is sent and the screen closes; on failure the screen stays open
        // with a FAILED error.
        if (response != null && response.isSuccess()) {
            result.success(null);
            finish();
        } else {
            result.error("FAILED", "转让群主失败", null);
        }
    }

    @NonNull
    private String nonNull(@Nullable String value) {
        return value != null ? value : "";
    }
}
