/*
 * Shows the local user's roster friends in a Flutter screen, marks those already in a group, and
 * sends invitations for the uids the Dart side picks. The group entity and a usage code arrive
 * through the intent from createIntent and are read in onCreate. configureFlutterEngine wires a
 * method channel whose handler answers context queries at once. The friend-list and invite work
 * moves onto one single-thread executor, and its results are always posted back to the main looper
 * before the channel Result is answered. A successful invite ends the activity with RESULT_OK.
 */
package com.selsatec.chat.logic.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Flutter screen for choosing friends to invite into a group. Data flows over the
 * "com.selsatec.chat/memberselect" channel, and usedFor decides the title shown.
 */
public class MemberSelectFlutterActivity extends FlutterActivity {

    /**
     * Usage codes passed as the usedFor extra; 1 is also the fallback when the intent carries no
     * such extra, and only 2 selects the leader-transfer title.
     */
    private static final int USED_FOR_INVITE = 1;
    private static final int USED_FOR_TRANSFER_LEADER = 2;

    /**
     * Used to hop from the executor thread back to the main thread, where channel results are
     * answered and the activity is finished.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so a friend-list load and an invite submitted close together run one
     * after the other, never in parallel; it is shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private MethodChannel methodChannel;

    /**
     * Filled in onCreate from the serializable intent extra; if the extra is missing it stays
     * null, groupId stays null too, and getContext sends empty strings.
     */
    private GroupEntity groupInfo;
    private String groupId;
    private int usedFor;

    /**
     * The extra keys written here must match the ones read in onCreate, which reads the group back
     * with getSerializableExtra.
     */
    public static Intent createIntent(Context context, GroupEntity groupInfo, int usedFor) {
        Intent t = new Intent(context, MemberSelectFlutterActivity.class);
        t.putExtra("__groupInfo__", groupInfo);
        t.putExtra("__usedFor__", usedFor);
        return t;
    }

    @Override
    public String getDartEntrypointFunctionName() {
        // The engine starts this Dart function instead of main, so the Flutter side must expose
        // memberSelectMain.
        return "memberSelectMain";
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The method reference lets the helper obtain this activity as a Context when it needs
        // one.
        FinanceChannelHelper.registerChannel(flutterEngine, this::asContext, null);
        methodChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.selsatec.chat/memberselect");
        // Every Dart call on this channel is routed to handleMethodCall.
        methodChannel.setMethodCallHandler((call, result) -> MemberSelectFlutterActivity.this.handleMethodCall(call, result));
    }

    private Context asContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            groupInfo = (GroupEntity) getIntent().getSerializableExtra("__groupInfo__");
            usedFor = getIntent().getIntExtra("__usedFor__", USED_FOR_INVITE);
            // getG_id is read only when the extra was present; otherwise groupId stays null.
            if (groupInfo != null) {
                groupId = groupInfo.getG_id();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown rejects new tasks but lets already queued ones run to completion.
        executor.shutdown();
    }

    @Override
    public void onBackPressed() {
        // methodChannel is null until configureFlutterEngine runs; in that case back simply
        // finishes the activity.
        if (methodChannel != null) {
            // Dart decides first; a true result means it consumed the back press
            methodChannel.invokeMethod("onBackPressed", null, new MethodChannel.Result() {
                @Override
                public void success(Object o) {
                    // Any reply that is not a Boolean, including null, counts as not consumed.
                    boolean consumed = false;
                    if (o instanceof Boolean) {
                        consumed = (Boolean) o;
                    }
                    if (!consumed) {
                        mainHandler.post(() -> MemberSelectFlutterActivity.this.finish());
                    }
                }

                @Override
                public void error(String code, String message, Object details) {
                    // An error or a missing Dart handler both close the screen, so back cannot get
                    // stuck.
                    mainHandler.post(() -> MemberSelectFlutterActivity.this.finish());
                }

                @Override
                public void notImplemented() {
                    mainHandler.post(() -> MemberSelectFlutterActivity.this.finish());
                }
            });
            return;
        }

        finish();
    }

    /**
     * Cheap cases reply immediately; network cases hand the captured result to the executor, which
     * answers later through mainHandler.
     */
    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "getContext":
                Map<String, Object> ctx = new HashMap<>();
                // Nulls become empty strings so these map values never reach Dart as null; usedFor
                // is sent as its int code.
                ctx.put("groupId", groupId != null ? groupId : "");
                ctx.put("groupName", groupInfo != null ? nullToEmpty(groupInfo.getG_name()) : "");
                ctx.put("usedFor", Integer.valueOf(usedFor));
                result.success(ctx);
                return;
            case "getFriendList":
                executor.execute(() -> MemberSelectFlutterActivity.this.handleGetFriendList(result));
                return;
            case "confirmInvite": {
                // Unchecked cast: Dart must send uids as a list of strings. A missing or empty
                // list is rejected with code EMPTY before any background work starts.
                List<String> uids = (List<String>) call.argument("uids");
                if (uids == null || uids.isEmpty()) {
                    result.error("EMPTY", "没有选择要邀请的成员", null);
                    return;
                }
                executor.execute(() -> MemberSelectFlutterActivity.this.handleConfirmInvite(result, uids));
                return;
            }
            case "close":
                // finish is posted rather than called, so the success reply below goes out first
                // within this handler.
                mainHandler.post(this::finish);
                result.success(null);
                return;
            default:
                result.notImplemented();
        }
    }

    /**
     * Runs on the executor thread; any exception rethrown by buildFriendList becomes an ERR
     * channel error carrying its message.
     */
    private void handleGetFriendList(MethodChannel.Result result) {
        try {
            List<Map<String, Object>> list = buildFriendList();
            Map<String, Object> payload = new HashMap<>();
            payload.put("title", usedFor == USED_FOR_TRANSFER_LEADER ? "转让群主" : "邀请成员");
            payload.put("friends", list);
            mainHandler.post(() -> result.success(payload));
        } catch (Exception e) {
            mainHandler.post(() -> result.error("ERR", e.getMessage(), null));
        }
    }

    /**
     * Blocking call, so it must run off the main thread. Every roster friend is flagged isInGroup
     * if the group detail lists them. Any exception is logged and rethrown, so the caller
     * reports it as an error.
     */
    private List<Map<String, Object>> buildFriendList() {
        List<Map<String, Object>> out = new ArrayList<>();
        try {
            // Holds the uids of current members so that each friend's isInGroup flag is a
            // constant-time lookup.
            Set<String> inGroupSet = new HashSet<>();
            DataFromServer resp = HttpRestHelper.queryGroupDetail(groupId);
            Object value = resp.getReturnValue();
            // The return value is cast to a JSON string. A null value becomes empty, so parsing is
            // skipped and every friend comes back with isInGroup false.
            String detailJson = value != null ? (String) value : "";
            if (!detailJson.isEmpty()) {
                for (GroupMemberEntity m : HttpRestHelper.parseGroupMemberList(detailJson)) {
                    inGroupSet.add(m.getUser_uid());
                }
            }

            // Friends come from the app's cached roster rather than from the server; a null
            // observable yields an empty list.
            ArrayListObservable<UserEntity> observable = MyApplication
                    .getApp(this)
                    .getAppHelper()
                    .getRosterProvider()
                    .getRosterData();
            if (observable != null) {
                for (UserEntity u : observable.getDataList()) {
                    Map<String, Object> f = new HashMap<>();
                    f.put("userId", nullToEmpty(u.getUser_uid()));
                    f.put("nickname", nullToEmpty(u.getNickNameWithRemark()));
                    f.put("remark", nullToEmpty(u.getFriendRemark()));
                    f.put("avatarUrl", AvatarCache.buildAvatarUrl(u.getUser_uid()));
                    // Friends already in the group are still included, only flagged; example:
                    // members {a, b} and roster {a, c} give a true and c false.
                    f.put("isInGroup", inGroupSet.contains(u.getUser_uid()));
                    out.add(f);
                }
            }
        } catch (Exception e) {
            Log.e("MemberSelectFlutterAct", "buildFriendListForInvite error", e);
            throw new RuntimeException(e.getMessage(), e);
        }
        return out;
    }

    /**
     * Runs on the executor thread. It maps roster uids to nicknames, pairs each selected uid with
     * the group id and a nickname, sends one invite request, then finishes on the main thread.
     */
    private void handleConfirmInvite(MethodChannel.Result result, List<String> uids) {
        try {
            UserEntity currentUser = MyApplication
                    .getApp(this)
                    .getAppHelper()
                    .getLocalUserInfo();
            // Without a local user there is no inviter uid, so it replies NO_USER and sends
            // nothing.
            if (currentUser == null) {
                mainHandler.post(() -> result.error("NO_USER", "本地用户信息缺失", null));
                return;
            }
            // The inviter's nickname within this group, sent along with the request.
            String myGroupNickName = GroupCache.getGroupMemberNickname(this, groupId);
            ArrayListObservable<UserEntity> observable = MyApplication
                    .getApp(this)
                    .getAppHelper()
                    .getRosterProvider()
                    .getRosterData();
            Map<String, String> userNicknameMap = new HashMap<>();
            if (observable != null) {
                for (UserEntity u : observable.getDataList()) {
                    String uid = nullToEmpty(u.getUser_uid());
                    // Roster entries without a uid are skipped so none of them maps the empty key.
                    if (uid.isEmpty()) {
                        continue;
                    }
                    // The plain nickname is sent, not the remark-decorated name shown in the
                    // friend list.
                    userNicknameMap.put(uid, nullToEmpty(u.getNickname()));
                }
            }

            // Each entry: [groupId, invitee uid, invitee nickname]
            List<List<String>> inviteList = new ArrayList<>();
            for (String userUid : uids) {
                List<String> item = new ArrayList<>();
                item.add(groupId);
                item.add(userUid);
                // A uid missing from the roster still gets an entry with an empty nickname; for
                // example, uids [x, y] with only x in the roster give [[g, x, nameX], [g, y, ""]].
                item.add(userNicknameMap.getOrDefault(userUid, ""));
                inviteList.add(item);
            }

            // A single request carries the whole invite list; if it throws, the catch below
            // replies INVITE_ERR and the screen stays open.
            HttpRestHelper.inviteGroupMembers("0", currentUser.getUser_uid(), myGroupNickName, groupId, inviteList);
            mainHandler.post(() -> MemberSelectFlutterActivity.this.finishWithResult(result));
        } catch (Exception e) {
            mainHandler.post(() -> result.error("INVITE_ERR", e.getMessage(), null));
        }
    }

    /**
     * Must run on the main thread, as it does via mainHandler. It sets OK for the activity that
     * started this screen, finishes, and only then answers Dart.
     */
    private void finishWithResult(MethodChannel.Result result) {
        setResult(RESULT_OK);
        finish();
        result.success(null);
    }

    private String nullToEmpty(String value) {
        return value != null ? value : "";
    }
}
