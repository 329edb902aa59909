/*
 * Hosts chat-message search for either one single chat or one group in a Flutter engine, and
 * serves Flutter's requests over one MethodChannel. onCreate fixes the mode: a non-empty single
 * uid extra means single chat, otherwise the serialized group extra is read. That mode then
 * selects the search scope, the context map and the chat that openMessage opens. Message search
 * runs on a single background thread against MessageStore and replies on the main thread. Recent
 * keywords are kept newest first, at most ten, as a JSON array string in private
 * SharedPreferences.
 */
package com.selsatec.chat.logic.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.search.model.MsgDetailContentDTO;
import com.selsatec.chat.logic.search.model.MsgSummaryContentDTO;
import com.selvanor.chat.http.logic.dto.GroupEntity;

import app.avatar.AvatarCache;
import app.finance.FinanceChannelHelper;
import app.search.MsgSummarySearchScope;

import chat.storage.MessageStore;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * 聊天搜索聊天记录 Flutter 宿主（单聊/群聊区分由 {@code Intent} 中单聊 uid 是否为空推断）。
 *
 * <h3>与 {@link ChatInfoFlutterActivity} 一致的要点</h3>
 * <ul>
 *   <li>{@link #onBackPressed()}：先问 Flutter，消费则不 {@code finish()}，避免子页 push 时误关 Activity。</li>
 * </ul>
 *
 * <h3>Map 命令（MethodChannel）</h3>
 * <ul>
 *   <li>{@code "onBackPressed"}（→Flutter）：返回键同步。</li>
 *   <li>{@code "openMessage"}（Flutter→）：{@code Map{ "msgId": "..." }}，打开对应聊天并定位到该消息。</li>
 *   <li>{@code "clearRecentSearches"}（Flutter→）：清空搜索历史缓存。</li>
 *   <li>{@code "getSearchContext"}（Flutter→）：单聊 {@code Map{ uid, chatTitle, chatType }}，群聊 {@code Map{ groupId, chatTitle, groupName, chatType }}。</li>
 *   <li>{@code "searchMessages"}（Flutter→）：{@code Map{ keyword }}，返回 {@code List<Map>}（msgId, senderId, senderName, senderAvatar, content, timestamp, timeStr）。</li>
 *   <li>{@code "getRecentSearches"}（Flutter→）：从 SharedPreferences 读取最近搜索词列表。</li>
 *   <li>{@code "saveRecentSearch"}（Flutter→）：将搜索词写入缓存，参数 {@code Map{ keyword }}。</li>
 *   <li>{@code "close"}（Flutter→）：{@code finish()}。</li>
 * </ul>
 */
public class ChatSearchFlutterActivity extends FlutterActivity {

    /**
     * Must equal the channel name opened by the Dart chatSearchMain side.
     */
    private static final String CHANNEL = "com.selsatec.chat/chatsearch";

    private static final String SP_NAME = "chat_search_recent_prefs";
    /**
     * The value under this key is a JSON array string of trimmed keywords, newest first; an absent
     * key reads as "[]".
     */
    private static final String KEY_RECENT = "recent_searches";

    private MethodChannel channel;

    /**
     * Main-thread Handler used for finish, for openMessage (which starts a screen) and for
     * delivering search results computed on the executor.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so a slow search delays any search requested after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set once in onCreate. uid and singleTitle matter only when true, and group and groupId only
     * when false.
     */
    private boolean isSingle;
    private String uid;
    private String singleTitle;
    private GroupEntity group;
    private String groupId;

    @Override
    public String getDartEntrypointFunctionName() {
        // Must match an entry function defined in the Dart code loaded by this engine.
        return "chatSearchMain";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            uid = getIntent().getStringExtra("__singleUid__");
            // An empty or missing uid selects group mode; if the group extra is also absent, group
            // and groupId stay null and the group lookups fall back to "".
            isSingle = uid != null && !uid.isEmpty();
            if (isSingle) {
                singleTitle = getIntent().getStringExtra("__singleTitle__");
            } else {
                group = (GroupEntity) getIntent().getSerializableExtra("__groupInfo__");
                groupId = (group != null) ? group.getG_id() : null;
            }
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        FinanceChannelHelper.registerChannel(flutterEngine, this::getHostContext, null);
        // The handler is set after super.configureFlutterEngine, on the engine's binary messenger.
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler((call, result) -> handleMethodCall(call, result));
    }

    // ==================== Flutter -> Java ====================

    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "close":
                handler.post(this::finish);
                result.success(null);
                break;
            case "openMessage":
                // The reply is sent later by openMessage on the main thread, not in this branch.
                String msgId = (String) call.argument("msgId");
                handler.post(() -> openMessage(msgId, result));
                break;
            case "clearRecentSearches":
                // apply updates the in-memory preferences at once, so a following
                // getRecentSearches already sees an empty list while the disk write finishes in
                // the background.
                clearRecentSearchesPrefs();
                result.success(true);
                break;
            case "getSearchContext":
                Map<String, Object> ctx = new HashMap<>();
                // The key sets differ by mode, and every null becomes "". In group mode, chatTitle
                // and groupName both carry the group name.
                if (isSingle) {
                    ctx.put("uid", uid != null ? uid : "");
                    ctx.put("chatType", "single");
                    ctx.put("chatTitle", singleTitle != null ? singleTitle : "");
                } else {
                    ctx.put("groupId", groupId != null ? groupId : "");
                    ctx.put("chatTitle", group != null ? nullToEmpty(group.getG_name()) : "");
                    ctx.put("groupName", group != null ? nullToEmpty(group.getG_name()) : "");
                    ctx.put("chatType", "group");
                }
                result.success(ctx);
                break;
            case "searchMessages":
                String keyword = (String) call.argument("keyword");
                // A blank keyword such as "  " returns an empty list without touching the message
                // store.
                if (keyword == null || keyword.trim().isEmpty()) {
                    result.success(new ArrayList<>());
                    break;
                }
                // 单聊按 uid 检索（类型 0），群聊按群 id 检索（类型 1）
                int chatType = isSingle ? 0 : 1;
                String dataId = isSingle ? uid : groupId;
                // The Result is captured and answered later by searchMessages through the
                // main-thread Handler.
                executor.execute(() -> searchMessages(chatType, dataId, keyword, result));
                break;
            case "getRecentSearches":
                result.success(getRecentSearches());
                break;
            case "saveRecentSearch":
                String inKw = (String) call.argument("keyword");
                result.success(saveRecentSearch(inKw));
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    // ==================== 业务操作 ====================

    private static String nullToEmpty(String s) { return s != null ? s : ""; }

    /**
     * Always replies, even on failure: an exception is logged and the reply carries whatever items
     * were added before it, possibly none. The store is closed in finally, and errors from close
     * are swallowed.
     */
    private void searchMessages(int chatType, String dataId, String keyword, MethodChannel.Result result) {
        List<Map<String, Object>> results = new ArrayList<>();
        MessageStore store = null;
        try {
            store = MessageStore.getInstance(MyApplication.getInstance());
            store.open();
            List<MsgDetailContentDTO> msgList = store.searchMessages(chatType, dataId, keyword.trim());
            // Formats as month-day hour:minute in the default locale; a date of zero or less gives
            // "" for timeStr.
            DateFormat fmt = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
            for (MsgDetailContentDTO m : msgList) {
                Map<String, Object> item = new HashMap<>();
                item.put("msgId", nullToEmpty(m.getFp()));
                item.put("senderId", nullToEmpty(m.getSenderId()));
                item.put("senderName", nullToEmpty(m.getSenderDisplayName()));
                // Unlike the other fields, the avatar URL is not mapped to "" when null.
                item.put("senderAvatar", AvatarCache.buildAvatarUrl(m.getSenderId()));
                item.put("content", nullToEmpty(m.getText()));
                // The raw value is sent too; Date(long) reads it as milliseconds since the epoch.
                item.put("timestamp", m.getDate());
                item.put("timeStr", m.getDate() > 0 ? fmt.format(new Date(m.getDate())) : "");
                results.add(item);
            }
        } catch (Exception e) {
            Log.e("ChatSearchFlutterAct", "searchMessages error", e);
        } finally {
            if (store != null) {
                try { store.close(); } catch (Exception ignored) {}
            }
        }
        handler.post(() -> result.success(results));
    }

    private void openMessage(String msgId, MethodChannel.Result result) {
        // Uses the same 0/1 chat type and the same uid-or-groupId data id as the search, so the
        // opened chat is the one that was searched; a null msgId is passed as "".
        MsgSummaryContentDTO item = new MsgSummaryContentDTO();
        item.setChatType(isSingle ? 0 : 1);
        item.setDataId(isSingle ? uid : groupId);
        MsgSummarySearchScope.openChatWithPreload(this, item, msgId != null ? msgId : "");
        result.success(null);
    }

    /**
     * 读取搜索历史（最新在前）。
     */
    private List<String> getRecentSearches() {
        // Entries are trimmed and blanks dropped. If the stored string is not valid JSON, the
        // constructor throws before the loop, so an empty list is returned.
        List<String> list = new ArrayList<>();
        try {
            SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
            JSONArray arr = new JSONArray(sp.getString(KEY_RECENT, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                String kw = arr.optString(i, "").trim();
                if (!kw.isEmpty()) list.add(kw);
            }
        } catch (Exception e) {
            Log.w("ChatSearchFlutterAct", "getRecentSearches error", e);
        }
        return list;
    }

    private void clearRecentSearchesPrefs() {
        getSharedPreferences(SP_NAME, MODE_PRIVATE)
                .edit()
                .remove(KEY_RECENT)
                .apply();
    }

    /**
     * 保存一条搜索记录（去重至顶，最多 10 条）。
     * @return 更新后的完整列表
     */
    private List<String> saveRecentSearch(String keyword) {
        // Trace: stored ["a","b"] and input " b " give kw "b"; remove gives ["a"], insert gives
        // ["b","a"], which is written back and returned. A blank input returns the current list
        // and writes nothing.
        String kw = keyword != null ? keyword.trim() : "";
        List<String> list = getRecentSearches();
        if (kw.isEmpty()) {
            return list;
        }
        list.remove(kw);
        list.add(0, kw);
        if (list.size() > 10) {
            // subList is a view, so it is copied into a new list before the rest is discarded; an
            // eleventh keyword drops the oldest.
            list = new ArrayList<>(list.subList(0, 10));
        }
        JSONArray arr = new JSONArray();
        for (String k : list) {
            arr.put(k);
        }
        getSharedPreferences(SP_NAME, MODE_PRIVATE)
                .edit()
                .putString(KEY_RECENT, arr.toString())
                .apply();
        return list;
    }

    @Override
    public void onBackPressed() {
        if (channel != null) {
            channel.invokeMethod("onBackPressed", null, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    if (result instanceof Boolean && (Boolean) result) {
                        return;
                    }
                    handler.post(ChatSearchFlutterActivity.this::finish);
                }

                @Override
                public void error(String code, String message, Object details) {
                    handler.post(ChatSearchFlutterActivity.this::finish);
                }

                @Override
                public void notImplemented() {
                    handler.post(ChatSearchFlutterActivity.this::finish);
                }
            });
            return;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets a search already queued run to completion but accepts no new ones.
        executor.shutdown();
    }

    /** 单聊搜索：{@code uid} 为空串或 null 时按群聊处理。 */
    public static Intent newSingleIntent(Context context, String uid, String singleTitle) {
        Intent i = new Intent(context, ChatSearchFlutterActivity.class);
        i.putExtra("__singleUid__", uid);
        i.putExtra("__singleTitle__", singleTitle != null ? singleTitle : "");
        return i;
    }

    /**
     * No single uid extra is written, so onCreate always takes group mode and reads the group from
     * "__groupInfo__".
     */
    public static Intent newGroupIntent(Context context, GroupEntity g) {
        Intent i = new Intent(context, ChatSearchFlutterActivity.class);
        i.putExtra("__groupInfo__", g);
        return i;
    }

    private Context getHostContext() {
        // Supplies this Activity as the Context for FinanceChannelHelper's callback.
        return this;
    }
}
