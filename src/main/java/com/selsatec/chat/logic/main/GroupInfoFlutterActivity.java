/*
 * Hosts a Flutter group-details screen and answers its requests over a method channel. The group
 * comes in as a serializable intent extra, and onCreate reads it and takes groupId from it.
 * configureFlutterEngine then wires handleMethodCall to the channel. Local preference changes are
 * answered right away on the main thread. Server calls run one at a time on a single-thread
 * executor, and their replies are posted back through mainHandler. Screens that can change the
 * group set needReload, so that the next onResume asks Dart to reload, and members are fetched in
 * pages of 20.
 */
package com.selsatec.chat.logic.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.logic.sns_friend.ChatInfoActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import app.avatar.AvatarCache;
import app.chat.util.ActivityIntents;
import app.chat.util.PreferencesToolkits;
import app.finance.FinanceChannelHelper;

import message.ChatMessageSaver;
import group.GroupMemberStore;

import io.flutter.embedding.android.FlutterActivity;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Flutter 群组详情页的 Android 宿主
 * MethodChannel: com.selsatec.chat/groupinfo
 */
public class GroupInfoFlutterActivity extends FlutterActivity {

    /**
     * The Dart side must open a channel with this exact name, or none of the calls below reach
     * handleMethodCall.
     */
    private static final String CHANNEL = "com.selsatec.chat/groupinfo";
    /**
     * Key shared by createIntent, which writes the group, and onCreate, which reads it back.
     */
    private static final String EXTRA_GROUP = "__groupInfo__";

    /**
     * Worker tasks hand every MethodChannel reply and every change to group or local caches to
     * this main-thread handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the network calls in the order Flutter sent them, so two quick edits
     * reach the server in sequence; onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Read once from the intent and then changed in place after each successful update, so later
     * getGroupInfo calls see the new values; null if the extra was absent.
     */
    private GroupEntity group;
    private String groupId;

    private MethodChannel channel;
    private Set cachedIds = new HashSet();
    /**
     * False until the first onResume, which is the first display of the page rather than a return
     * from another screen.
     */
    private boolean resumed = false;

    /**
     * Set by the transferOwner and inviteMembers cases before they leave this page, and consumed
     * by onResume to trigger a single reload.
     */
    private boolean needReload = false;

    /* ========================= 工具 ========================= */

    private String nullToEmpty(String s) {
        return s != null ? s : "";
    }

    /**
     * Null or non-numeric text gives 0, e.g. "35" -> 35, "3a" -> 0, null -> 0.
     */
    private int parseIntOrZero(String s) {
        try { return s != null ? Integer.parseInt(s) : 0; } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Has the same two keys as a loaded page, so Dart reads one shape whether or not the load
     * worked.
     */
    private HashMap emptyMembersResult() {
        HashMap r = new HashMap();
        r.put("members", new ArrayList());
        r.put("totalCount", 0);
        return r;
    }

    /**
     * Takes a Number or numeric text from a Map argument; e.g. offset 40 or "40" gives 40, 2.9
     * gives 2, and "abc", a missing key or non-Map arguments give def.
     */
    private int getIntArg(Object args, String key, int def) {
        if (args instanceof Map) {
            Object v = ((Map) args).get(key);
            if (v instanceof Number) return ((Number) v).intValue();
            if (v != null) {
                try { return Integer.parseInt(v.toString()); } catch (NumberFormatException ignored) {}
            }
        }
        return def;
    }

    /* ========================= 启动入口 ========================= */

    public static Intent createIntent(Context ctx, GroupEntity group) {
        // Only the group travels in the intent; groupId and everything else are derived from it in
        // onCreate.
        Intent it = new Intent(ctx, GroupInfoFlutterActivity.class);
        it.putExtra(EXTRA_GROUP, group);
        return it;
    }

    /**
     * Dart starts at this named function instead of main, so the bundle must define groupInfoMain.
     */
    @Override
    public String getDartEntrypointFunctionName() { return "groupInfoMain"; }

    /**
     * The engine belongs to this activity and is torn down with it, so each launch starts the Dart
     * page afresh.
     */
    @Override
    public boolean shouldDestroyEngineWithHost() { return true; }

    @Override
    public void configureFlutterEngine(io.flutter.embedding.engine.FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The finance channel is registered on the same engine, with a supplier that returns this
        // activity.
        FinanceChannelHelper.registerChannel(flutterEngine, () -> GroupInfoFlutterActivity.this, null);
        // Channel and handler are set up after super.configureFlutterEngine, and the back handling
        // below depends on channel being non-null.
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler((call, result) -> handleMethodCall(call, result));
    }

    @Override
    public void onBackPressed() {
        // Back is first offered to Dart; the page stays open only when Dart answers true, and any
        // other answer, an error or a missing handler closes it with RESULT_OK.
        if (channel != null) {
            channel.invokeMethod("onBackPressed", null, new MethodChannel.Result() {
                @Override
                public void success(Object handled) {
                    // A reply that is not a Boolean counts as not handled.
                    boolean h = (handled instanceof Boolean) ? (Boolean) handled : false;
                    if (!h) { setResult(RESULT_OK); finish(); }
                }
                @Override
                public void error(String code, String msg, Object details) {
                    setResult(RESULT_OK); finish();
                }
                @Override
                public void notImplemented() {
                    setResult(RESULT_OK); finish();
                }
            });
        } else { setResult(RESULT_OK); finish(); }
    }

    /* ========================= 生命周期 ========================= */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            group = (GroupEntity) intent.getSerializableExtra(EXTRA_GROUP);
            // Without the extra, group and groupId stay null: getGroupInfo then answers NO_DATA
            // and member requests answer an empty page.
            if (group != null) groupId = group.getG_id();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets tasks already queued finish and post their replies, but accepts no new
        // ones.
        executor.shutdown();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume is the initial display, so it neither reloads nor clears needReload.
        if (!resumed) { resumed = true; return; }
        if (needReload && channel != null) {
            // Cleared before invoking so the reload fires once per return to this page.
            needReload = false;
            channel.invokeMethod("reloadGroupInfo", null);
        }
    }

    /* ========================= 路由分发 ========================= */

    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "getGroupInfo":
                handleGetGroupInfo(result);
                break;

            case "getGroupMembers":
                Log.d("GroupInfoFlutterAct", "getGroupMembers, groupId=" + groupId);
                fetchGroupMembers(result);
                break;

            case "getMoreGroupMembers":
                Log.d("GroupInfoFlutterAct", "getMoreGroupMembers, groupId=" + groupId);
                // Dart passes the number of members it already has as offset; a missing or bad
                // value falls back to the first page.
                fetchGroupMembers(result, getIntArg(call.arguments, "offset", 0));
                break;

            case "setGroupName": {
                // The set* and deleteMember cases cast call.arguments to a Map and read the named
                // key straight from it.
                String name = (String) ((Map) call.arguments).get("name");
                Log.d("GroupInfoFlutterAct", "setGroupName: " + name);
                // The reply is not sent here; the worker answers it later from the main thread.
                executor.execute(() -> updateGroupName(name, result));
                break;
            }

            case "setGroupNotice": {
                String notice = (String) ((Map) call.arguments).get("notice");
                Log.d("GroupInfoFlutterAct", "setGroupNotice");
                executor.execute(() -> setGroupNotice(notice, result));
                break;
            }

            case "setMyNickname": {
                String nickname = (String) ((Map) call.arguments).get("nickname");
                Log.d("GroupInfoFlutterAct", "setMyNickname: " + nickname);
                executor.execute(() -> setMyNickname(nickname, result));
                break;
            }

            case "setPinned": {
                boolean pinned = (Boolean) ((Map) call.arguments).get("pinned");
                Log.d("GroupInfoFlutterAct", "setPinned: " + pinned);
                MyApplication.getInstance().getAppHelper().getAlarmsProvider();
                // Pinning is written straight to the alarm cache together with the current group
                // name and answered at once, with no server call.
                AlarmCache.setPinned(this, pinned, 9, groupId, group.getG_name());
                result.success(null);
                break;
            }

            case "setMsgMuted": {
                boolean muted = (Boolean) ((Map) call.arguments).get("muted");
                Log.d("GroupInfoFlutterAct", "setMsgMuted: " + muted);
                // Stored inverted as a message-tone flag: muted=true saves tone off, and
                // getGroupInfo inverts it back into msgMuted.
                PreferencesToolkits.setChatMessageTone(this, !muted, groupId);
                result.success(null);
                break;
            }

            case "setShowNick": {
                boolean show = (Boolean) ((Map) call.arguments).get("show");
                Log.d("GroupInfoFlutterAct", "setShowNick: " + show);
                // Stored with setGroupInviteNotify, and getGroupInfo reads it back as showNick via
                // isGroupInviteNotifyEnabled.
                PreferencesToolkits.setGroupInviteNotify(this, show, groupId);
                result.success(null);
                break;
            }

            case "setNoAddFriend": {
                boolean noAdd = (Boolean) ((Map) call.arguments).get("noAddFriend");
                Log.d("GroupInfoFlutterAct", "setNoAddFriend: " + noAdd);
                executor.execute(() -> updateNoAddFriend(noAdd, result));
                break;
            }

            case "setGroupMsgRetentionDays": {
                Object args = call.arguments;
                Object daysObj = ((Map) args).get("days");
                // Accepts a number or numeric text, e.g. 7 -> 7, "30" -> 30, missing -> 0.
                int days = daysObj instanceof Number ? ((Number) daysObj).intValue()
                        : parseIntOrZero(daysObj == null ? "0" : daysObj.toString());
                Log.d("GroupInfoFlutterAct", "setGroupMsgRetentionDays: " + days);
                executor.execute(() -> updateMsgRetentionDays(days, result));
                break;
            }

            case "clearHistory":
                Log.d("GroupInfoFlutterAct", "clearHistory");
                // The clear is posted to run later on the main thread, so the reply goes out
                // before the history is cleared.
                mainHandler.post(() -> clearChatHistory());
                result.success(null);
                break;

            case "openGroupQRCode":
                Log.d("GroupInfoFlutterAct", "openGroupQRCode (Flutter页面)");
                startActivity(GroupQRFlutterActivity.createIntent(this, group));
                result.success(null);
                break;

            case "transferOwner":
                Log.d("GroupInfoFlutterAct", "transferOwner - launch TransferOwnerFlutterActivity");
                // Ownership can change on the next screen, so isGroupOwner and the member list are
                // reloaded when this page resumes.
                needReload = true;
                startActivity(TransferOwnerFlutterActivity.createIntent(this, group));
                result.success(null);
                break;

            case "searchHistory":
                Log.d("GroupInfoFlutterAct", "searchHistory (Flutter页面)");
                startActivity(ChatSearchFlutterActivity.newGroupIntent(this, group));
                result.success(null);
                break;

            case "openGroupMedia": {
                Log.d("GroupInfoFlutterAct", "openGroupMedia (Flutter页面)");
                String notice = call.argument("notice");
                // A notice sent by Dart wins; otherwise the cached group notice is used, or ""
                // when there is no group.
                if (notice == null) notice = group != null ? group.getG_notice() : "";
                startActivity(GroupMediaFlutterActivity.createIntent(this, groupId, notice));
                result.success(null);
                break;
            }

            case "deleteMember": {
                String deleteUserId = (String) ((Map) call.arguments).get("userId");
                Log.d("GroupInfoFlutterAct", "deleteMember: " + deleteUserId);
                executor.execute(() -> removeMember(deleteUserId, result));
                break;
            }

            case "viewUserInfo": {
                String viewUserId = (String) ((Map) call.arguments).get("userId");
                Log.d("GroupInfoFlutterAct", "viewUserInfo: " + viewUserId);
                // An empty or missing id opens nothing but still replies success.
                if (viewUserId != null && !viewUserId.isEmpty()) {
                    UserEntity targetUser = new UserEntity();
                    targetUser.setUser_uid(viewUserId);
                    Intent userIntent = ActivityIntents.createFriendInfoIntent(this, targetUser);
                    startActivity(userIntent);
                }
                result.success(null);
                break;
            }

            case "inviteMembers":
                Log.d("GroupInfoFlutterAct", "inviteMembers (Flutter页面)");
                // New members change the list and count, so a reload is queued for the return.
                needReload = true;
                startActivity(MemberSelectFlutterActivity.createIntent(this, group, 1));
                result.success(null);
                break;

            case "exitGroup":
                Log.d("GroupInfoFlutterAct", "exitGroup");
                executor.execute(() -> exitGroup(result));
                break;

            case "dismissGroup":
                Log.d("GroupInfoFlutterAct", "dismissGroup");
                executor.execute(() -> dismissGroup(result));
                break;

            case "close":
                Log.d("GroupInfoFlutterAct", "close");
                // finish is called before replying; the reply is still delivered, since the engine
                // lives until the activity is destroyed.
                setResult(RESULT_OK);
                finish();
                result.success(null);
                break;

            default:
                // Unknown method names get notImplemented, which Dart sees as a
                // MissingPluginException.
                result.notImplemented();
                break;
        }
    }

    /* ========================= 群信息 ========================= */

    private void handleGetGroupInfo(MethodChannel.Result result) {
        Log.d("GroupInfoFlutterAct", "getGroupInfo");
        // Runs on the main thread and reads only the in-memory group, caches and preferences, so
        // it never waits on the network.
        if (group == null) { result.error("NO_DATA", "Group info not available", null); return; }

        HashMap info = new HashMap();
        info.put("groupId", nullToEmpty(group.getG_id()));
        info.put("groupName", nullToEmpty(group.getG_name()));
        info.put("groupOwnerUid", nullToEmpty(group.getG_owner_user_uid()));
        info.put("groupOwnerName", nullToEmpty(group.getG_owner_name()));
        info.put("groupNotice", nullToEmpty(group.getG_notice()));
        info.put("myNicknameInGroup", GroupCache.getUserNickname(this, group.getNickname_ingroup()));
        // The member count is stored as text; unparsable text is sent as 0.
        info.put("memberCount", parseIntOrZero(group.getG_member_count()));
        info.put("isGroupOwner", GroupCache.isGroupOwner(group.getG_id()));
        info.put("noAddFriend", group.isNoAddFriend());
        info.put("autoClearDays", GroupMemberStore.getAutoClearDays(this, group));
        info.put("showNick", PreferencesToolkits.isGroupInviteNotifyEnabled(this, group.getG_id()));
        info.put("msgMuted", !PreferencesToolkits.isChatMessageToneEnabled(this, group.getG_id()));
        MyApplication app = MyApplication.getInstance();
        // The pinned flag is read with the same code 9 and group id that setPinned writes with.
        info.put("isPinned", app.getAppHelper().getAlarmsProvider().isPinned(9, group.getG_id()));
        result.success(info);
    }


    /* ========================= 成员加载 ========================= */

    private void loadGroupMembers(int offset, MethodChannel.Result result) {
        try {
            // Runs on the executor; pages hold at most 20 members, and a negative offset is
            // clamped, e.g. -5 becomes 0.
            DataFromServer response = HttpRestHelper.queryGroupMembersPage(groupId, Math.max(0, offset), 20);
            List memberList = null;
            int totalCount = 0;
            if (response != null && response.isSuccess() && response.getReturnValue() != null) {
                String raw = (String) response.getReturnValue();
                String trimmed = raw.trim();
                // Two reply shapes are accepted: a JSON object with members and totalCount, or a
                // bare member list whose size becomes the total.
                if (trimmed.startsWith("{")) {
                    JSONObject json = new JSONObject(trimmed);
                    JSONArray membersArr = json.optJSONArray("members");
                    if (membersArr != null) {
                        memberList = HttpRestHelper.parseGroupMemberList(membersArr.toString());
                        if (memberList == null) memberList = new ArrayList();
                    } else {
                        memberList = new ArrayList();
                    }
                    // A missing totalCount reads as 0 and then goes through the fallbacks below.
                    totalCount = json.optInt("totalCount", 0);
                } else {
                    memberList = HttpRestHelper.parseGroupMemberList(raw);
                    if (memberList != null) totalCount = memberList.size();
                }
                if (memberList == null) memberList = new ArrayList();

                // Fallback: totalCount <= 0 时，从 group entity 取成员数
                if (totalCount <= 0 && group != null) {
                    // Worked case: server total 0, cached count "35", page of 20 -> 35; if the
                    // cached count is also 0 -> 20; a server total of 15 with 20 rows -> 20.
                    totalCount = parseIntOrZero(group.getG_member_count());
                }
                // Fallback: totalCount <= 0 仍然用实际列表大小
                if (totalCount <= 0) totalCount = memberList.size();
                // totalCount 至少为本批元素数
                totalCount = Math.max(totalCount, memberList.size());
                // Effectively final copies let the lambda capture the values computed on the
                // worker thread.
                List finalMembers = memberList;
                int finalTotalCount = totalCount;
                // Entities are turned into plain maps on the main thread, as the standard codec
                // only carries maps, lists and primitives.
                mainHandler.post(() -> {
                    try {
                        HashMap map = new HashMap();
                        List memberMaps = new ArrayList();
                        if (finalMembers != null) {
                            for (Object obj : finalMembers) {
                                GroupMemberEntity member = (GroupMemberEntity) obj;
                                HashMap memberMap = new HashMap();
                                memberMap.put("userId", nullToEmpty(member.getUser_uid()));
                                memberMap.put("nickname", nullToEmpty(member.getNickname()));
                                memberMap.put("nicknameInGroup", nullToEmpty(member.getNickname_ingroup()));
                                // The avatar URL is built from the user id alone, not taken from
                                // the server reply.
                                memberMap.put("avatarUrl", AvatarCache.buildAvatarUrl(member.getUser_uid()));
                                memberMaps.add(memberMap);
                            }
                        }
                        map.put("members", memberMaps);
                        map.put("totalCount", Math.max(finalTotalCount, memberMaps.size()));
                        result.success(map);
                    } catch (Exception e) {
                        Log.e("GroupInfoFlutterAct", "parse members failed", e);
                        result.success(emptyMembersResult());
                    }
                });
            } else {
                // A null, failed or empty server reply answers an empty page instead of an error.
                mainHandler.post(() -> result.success(emptyMembersResult()));
            }
        } catch (Exception e) {
            Log.e("GroupInfoFlutterAct", "loadGroupMembers failed", e);
            mainHandler.post(() -> result.success(emptyMembersResult()));
        }
    }

    private void fetchGroupMembers(MethodChannel.Result result) {
        fetchGroupMembers(result, 0);
    }

    private void fetchGroupMembers(MethodChannel.Result result, int offset) {
        // Without a group id nothing is queued; the empty page is answered straight away on the
        // calling thread.
        if (groupId == null || groupId.isEmpty()) {
            result.success(emptyMembersResult());
            return;
        }
        executor.execute(() -> loadGroupMembers(offset, result));
    }

    /* ========================= 群名称 ========================= */

    private void updateGroupName(String name, MethodChannel.Result result) {
        // The local group and provider change only after the server accepts; any exception,
        // including a missing current user, becomes an ERROR reply with the message.
        try {
            MyApplication app = MyApplication.getInstance();
            UserEntity user = app.getAppHelper().getCurrentUser();
            // The caller's in-group nickname is sent along with the new name and the user id.
            DataFromServer response = HttpRestHelper.updateGroupName(name, groupId, user.getUser_uid(), GroupCache.getGroupMemberNickname(this, groupId));
            mainHandler.post(() -> {
                if (response != null && response.isSuccess()) {
                    group.setG_name(name);
                    // The message store is told of the rename before the provider saves the
                    // changed group.
                    ChatMessageSaver.onGroupNameChanged(this, groupId, name);
                    app.getAppHelper().getGroupsProvider().updateGroup(group);
                    result.success(null);
                } else {
                    result.error("FAILED", "Failed to update group name", null);
                }
            });
        } catch (Exception e) {
            Log.e("GroupInfoFlutterAct", "setGroupName failed", e);
            mainHandler.post(() -> result.error("ERROR", e.getMessage(), null));
        }
    }

    private void setMyNickname(String nickname, MethodChannel.Result result) {
        try {
            MyApplication app = MyApplication.getInstance();
            UserEntity user = app.getAppHelper().getCurrentUser();
            // Same flow as the rename, but only group's in-group nickname and the groups provider
            // are updated on success.
            DataFromServer response = HttpRestHelper.updateGroupNickname(nickname, groupId, user.getUser_uid());
            mainHandler.post(() -> {
                if (response != null && response.isSuccess()) {
                    group.setNickname_ingroup(nickname);
                    app.getAppHelper().getGroupsProvider().updateGroup(group);
                    result.success(null);
                } else {
                    result.error("FAILED", "Failed to update nickname", null);
                }
            });
        } catch (Exception e) {
            Log.e("GroupInfoFlutterAct", "setMyNickname failed", e);
            mainHandler.post(() -> result.error("ERROR", e.getMessage(), null));
        }
    }

    /* ========================= 群公告 ========================= */

    private void setGroupNotice(String notice, MethodChannel.Result result) {
        try {
            MyApplication app = MyApplication.getInstance();
            UserEntity user = app.getAppHelper().getCurrentUser();
            // Unlike the other updates, the notice call takes the user id before the group id.
            DataFromServer response = HttpRestHelper.updateGroupNotice(notice, user.getUser_uid(), groupId);
            mainHandler.post(() -> {
                if (response != null && response.isSuccess()) {
                    group.setG_notice(notice);
                    app.getAppHelper().getGroupsProvider().updateGroup(group);
                    result.success(null);
                } else {
                    result.error("FAILED", "Failed to update notice", null);
                }
            });
        } catch (Exception e) {
            Log.e("GroupInfoFlutterAct", "setGroupNotice failed", e);
            mainHandler.post(() -> result.error("ERROR", e.getMessage(), null));
        }
    }

    /* ========================= 禁止加好友 ========================= */

    private void updateNoAddFriend(boolean isNoAddFriend, MethodChannel.Result result) {
        try {
            MyApplication app = MyApplication.getInstance();
            UserEntity user = app.getAppHelper().getCurrentUser();
            // The flag goes to the server as 1 or 0 and is stored on the group as the text "1" or
            // "0".
            DataFromServer response = HttpRestHelper.setGroupNoAddFriend(user.getUser_uid(), groupId, isNoAddFriend ? 1 : 0);
            mainHandler.post(() -> {
                if (response != null && response.isSuccess()) {
                    group.setG_no_add_friend(isNoAddFriend ? "1" : "0");
                    app.getAppHelper().getGroupsProvider().updateGroup(group);
                    result.success(null);
                } else {
                    result.error("FAILED", "Failed to update setting", null);
                }
            });
        } catch (Exception e) {
            Log.e("GroupInfoFlutterAct", "setNoAddFriend failed", e);
            mainHandler.post(() -> result.error("ERROR", e.getMessage(), null));
        }
    }

    /* ========================= 消息保留天数 ========================= */

    private void updateMsgRetentionDays(int days, MethodChannel.Result result) {
        try {
            MyApplication app = MyApplication.getInstance();
            UserEntity user = app.getAppHelper().getCurrentUser();
            DataFromServer response = HttpRestHelper.setGroupMsgRetention(user.getUser_uid(), groupId, days);
            // Success needs both isSuccess and a return value whose text is exactly "1"; the text
            // is taken on the worker thread before posting.
            String returnValue = response != null && response.getReturnValue() != null
                    ? String.valueOf(response.getReturnValue()) : null;
            mainHandler.post(() -> {
                if (response != null && response.isSuccess() && "1".equals(returnValue)) {
                    // The days are saved first and the group persisted, and only then is
                    // auto-clear applied, after the new value is in place.
                    GroupMemberStore.setAutoClearDays(this, group, days);
                    app.getAppHelper().getGroupsProvider().updateGroup(group);
                    GroupMemberStore.applyAutoClear(this, groupId);
                    result.success(null);
                } else {
                    result.error("FAILED", "Failed to update message retention", null);
                }
            });
        } catch (Exception e) {
            Log.e("GroupInfoFlutterAct", "setGroupMsgRetentionDays failed", e);
            mainHandler.post(() -> result.error("ERROR", e.getMessage(), null));
        }
    }

    /* ========================= 清空聊天记录 ========================= */

    private void clearChatHistory() {
        ChatInfoActivity.clearHistory(this, 9, groupId);
    }

    /* ========================= 移除成员 ========================= */

    private void removeMember(String targetUserId, MethodChannel.Result result) {
        try {
            // Each removal entry is a list of group id, user id and nickname; a removed member is
            // sent an empty nickname.
            ArrayList removeList = new ArrayList();
            ArrayList userInfo = new ArrayList();
            userInfo.add(groupId);
            userInfo.add(targetUserId);
            userInfo.add("");
            removeList.add(userInfo);
            MyApplication app = MyApplication.getInstance();
            DataFromServer response = HttpRestHelper.deleteGroupMembers(app.getAppHelper().getCurrentUser().getUser_uid(),
                    GroupCache.getGroupMemberNickname(this, groupId), groupId, removeList);
            // Only the server is changed here; no local group, member or alarm data is touched on
            // success.
            mainHandler.post(() -> {
                if (response != null && response.isSuccess()) {
                    result.success(null);
                } else {
                    result.error("FAILED", "Failed to remove member", null);
                }
            });
        } catch (Exception e) {
            Log.e("GroupInfoFlutterAct", "deleteMember failed", e);
            mainHandler.post(() -> result.error("ERROR", e.getMessage(), null));
        }
    }

    /* ========================= 退群 ========================= */

    private void exitGroup(MethodChannel.Result result) {
        try {
            MyApplication app = MyApplication.getInstance();
            UserEntity user = app.getAppHelper().getCurrentUser();
            ArrayList removeList = new ArrayList();
            ArrayList userInfo = new ArrayList();
            userInfo.add(groupId);
            userInfo.add(user.getUser_uid());
            // When leaving, the entry carries the caller's own in-group nickname, and the same
            // nickname is sent as the actor.
            userInfo.add(GroupCache.getGroupMemberNickname(this, groupId));
            removeList.add(userInfo);
            DataFromServer response = HttpRestHelper.deleteGroupMembers(user.getUser_uid(),
                    GroupCache.getGroupMemberNickname(this, groupId), groupId, removeList);
            mainHandler.post(() -> {
                // On success the group's alarm and local group record are removed, the reply is
                // sent, and then the page closes with RESULT_OK.
                if (response != null && response.isSuccess()) {
                    app.getAppHelper().getAlarmsProvider().removeGroupAlarm(groupId);
                    app.getAppHelper().getGroupsProvider().removeGroup(app.getAppHelper().getGroupsProvider().getGroupInfoById(groupId), true);
                    result.success(null);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    result.error("FAILED", "Failed to exit group", null);
                }
            });
        } catch (Exception e) {
            Log.e("GroupInfoFlutterAct", "exitGroup failed", e);
            mainHandler.post(() -> result.error("ERROR", e.getMessage(), null));
        }
    }

    /* ========================= 解散群 ========================= */

    private void dismissGroup(MethodChannel.Result result) {
        try {
            MyApplication app = MyApplication.getInstance();
            DataFromServer response = HttpRestHelper.dismissGroup(app.getAppHelper().getCurrentUser().getUser_uid(),
                    GroupCache.getUserNickname(this, group.getNickname_ingroup()), groupId);
            mainHandler.post(() -> {
                if (response != null && response.isSuccess()) {
                    // Same local cleanup and close as exitGroup, done only after the server
                    // confirms.
                    app.getAppHelper().getAlarmsProvider().removeGroupAlarm(groupId);
                    app.getAppHelper().getGroupsProvider().removeGroup(app.getAppHelper().getGroupsProvider().getGroupInfoById(groupId), true);
                    result.success(null);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    result.error("FAILED", "Failed to dismiss group", null);
                }
            });
        } catch (Exception e) {
            Log.e("GroupInfoFlutterAct", "dismissGroup failed", e);
            mainHandler.post(() -> result.error("ERROR", e.getMessage(), null));
        }
    }
}
