/*
 * Lets the user pick one group member to mention in a Flutter screen and returns the choice to the
 * starting activity. The group id and a needInsertAt flag come from the intent. The Dart side
 * loads members through getGroupMembers, which fetches the group detail on a single-thread
 * executor and answers on the main looper. It records a pick with selectMember and ends with close
 * or cancel. Only close after a recorded pick yields RESULT_OK with a TargetEntity; close without
 * a pick, cancel and back set RESULT_CANCELED.
 */
package com.selsatec.chat.logic.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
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

public class MentionSelectFlutterActivity extends FlutterActivity {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private MethodChannel methodChannel;

    private String groupId;
    /**
     * Set by selectMember and overwritten by each later call; close reads the last values stored.
     */
    private String selectedUserId;
    private String selectedUserName;
    /**
     * Returned unchanged as the extra_obj extra of the result; this activity does not otherwise
     * use it.
     */
    private boolean needInsertAt;

    /**
     * The extra keys must match those read in onCreate, where needInsertAt defaults to false if
     * absent.
     */
    public static Intent createIntent(Context context, String groupId, boolean needInsertAt) {
        Intent t = new Intent(context, MentionSelectFlutterActivity.class);
        t.putExtra("__gid__", groupId);
        t.putExtra("__needInsertAt__", needInsertAt);
        return t;
    }

    @Override
    public String getDartEntrypointFunctionName() {
        return "mentionSelectMain";
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        FinanceChannelHelper.registerChannel(flutterEngine, this::asContext, null);
        methodChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.selsatec.chat/mentionselect");
        methodChannel.setMethodCallHandler((call, result) -> MentionSelectFlutterActivity.this.handleMethodCall(call, result));
    }

    private Context asContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // groupId may be null if the extra is missing; it is passed as-is to queryGroupDetail.
        groupId = getIntent().getStringExtra("__gid__");
        needInsertAt = getIntent().getBooleanExtra("__needInsertAt__", false);
    }

    @Override
    protected void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Cancelled is set up front so any back path that ends the screen reports RESULT_CANCELED;
        // if Dart keeps the screen open, a later close with a pick can still replace it.
        setResult(RESULT_CANCELED);
        if (methodChannel != null) {
            // Dart decides first; a true result means it consumed the back press
            methodChannel.invokeMethod("onBackPressed", null, new MethodChannel.Result() {
                @Override
                public void success(Object data) {
                    // Only a true Boolean keeps the screen open; null or any other type finishes
                    // it.
                    boolean handled = false;
                    if (data instanceof Boolean) {
                        handled = (Boolean) data;
                    }
                    if (!handled) {
                        MentionSelectFlutterActivity.this.finish();
                    }
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    MentionSelectFlutterActivity.this.finish();
                }

                @Override
                public void notImplemented() {
                    MentionSelectFlutterActivity.this.finish();
                }
            });
            return;
        }

        // Without a channel the default back handling runs, which finishes the activity.
        super.onBackPressed();
    }

    private void handleMethodCall(MethodCall call, final MethodChannel.Result result) {
        switch (call.method) {
            case "getGroupMembers":
                submitLoadGroupMembers(result);
                return;
            case "selectMember":
                // Raw Map cast: arguments must be a non-null map whose userId and nickname values
                // are strings.
                Map args = (Map) call.arguments;
                selectedUserId = (String) args.get("userId");
                selectedUserName = (String) args.get("nickname");
                result.success(null);
                return;
            case "close":
                // Example: selectMember with userId u1 and nickname Ann, then close, returns
                // RESULT_OK with TargetEntity (u1, Ann) under selected_user and the flag under
                // extra_obj; close with no prior selectMember returns RESULT_CANCELED.
                if (selectedUserId != null) {
                    TargetEntity selectedFriend = new TargetEntity();
                    selectedFriend.setTargetId(selectedUserId);
                    // A missing nickname is sent back as an empty name rather than null.
                    selectedFriend.setTargetName(selectedUserName != null ? selectedUserName : "");
                    Intent data = new Intent();
                    data.putExtra("selected_user", selectedFriend);
                    data.putExtra("extra_obj", needInsertAt);
                    setResult(RESULT_OK, data);
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
                result.success(null);
                return;
            case "cancel":
                setResult(RESULT_CANCELED);
                finish();
                result.success(null);
                return;
            default:
                result.notImplemented();
        }
    }

    /**
     * Hands the network load to the worker thread; the result is answered later on the main
     * looper.
     */
    private void submitLoadGroupMembers(MethodChannel.Result result) {
        executor.execute(() -> MentionSelectFlutterActivity.this.loadGroupMembers(result));
    }

    private void loadGroupMembers(MethodChannel.Result result) {
        try {
            DataFromServer resp = HttpRestHelper.queryGroupDetail(groupId);
            // A null or unsuccessful response is answered with an empty members list rather than
            // an error; only exceptions are reported as ERROR.
            if (resp != null && resp.isSuccess()) {
                // The return value is cast to a JSON string and parsed into member entities here,
                // off the main thread.
                String json = (String) resp.getReturnValue();
                ArrayList<GroupMemberEntity> members = HttpRestHelper.parseGroupMemberList(json);
                mainHandler.post(() -> MentionSelectFlutterActivity.this.replyMembers(members, result));
            } else {
                mainHandler.post(() -> {
                    Map<String, Object> out = new HashMap<>();
                    out.put("members", new ArrayList<Map<String, Object>>());
                    result.success(out);
                });
            }
        } catch (Exception e) {
            Log.e("MentionSelectFlutterAct", "loadGroupMembers failed", e);
            mainHandler.post(() -> result.error("ERROR", e.getMessage(), null));
        }
    }

    /**
     * Runs on the main thread. Each member becomes a map whose null fields are sent as empty
     * strings, plus an avatar URL built from the uid; a null list gives an empty members list.
     */
    private void replyMembers(ArrayList<GroupMemberEntity> members, MethodChannel.Result result) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (members != null) {
            for (GroupMemberEntity m : members) {
                Map<String, Object> one = new HashMap<>();
                one.put("userId", nullToEmpty(m.getUser_uid()));
                one.put("nickname", nullToEmpty(m.getNickname()));
                one.put("nicknameInGroup", nullToEmpty(m.getNickname_ingroup()));
                one.put("avatarUrl", AvatarCache.buildAvatarUrl(m.getUser_uid()));
                list.add(one);
            }
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("members", list);
        result.success(payload);
    }

    private String nullToEmpty(String v) {
        return v != null ? v : "";
    }
}
