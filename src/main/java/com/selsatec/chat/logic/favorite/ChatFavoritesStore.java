/*
 * Keeps a per-user list of favorited chat messages as one Gson-encoded JSON array in
 * SharedPreferences, and turns stored entries back into display text or Message objects. Every
 * public method that changes the list loads the whole list, changes it in memory and writes the
 * whole list back. Those methods, and the read, are static synchronized, so they run one at a time
 * on the class lock. Entries are matched by an id built from chat type, conversation and either
 * the protocol fingerprint or a mix of message fields.
 */
package com.selsatec.chat.logic.favorite;

import android.content.Context;
import android.content.SharedPreferences;

import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import app.chat.util.Translator;
import session.SessionManager;

/**
 * 聊天消息收藏本地存储仓库。
 *
 * <p>收藏保存在本机 {@link SharedPreferences}，按当前登录用户隔离。</p>
 */
public abstract class ChatFavoritesStore {

    /**
     * 收藏 SharedPreferences 文件名前缀。
     */
    private static final String PREF_PREFIX = "chat_favorites_v1_";

    /**
     * 单用户收藏列表 key。
     */
    private static final String KEY_ITEMS = "items";

    /**
     * Gson 序列化实例。
     */
    private static final Gson gson = new Gson();

    /**
     * 收藏列表 TypeToken，用于 Gson 反序列化泛型集合。
     */
    private static final Type itemListType = new TypeToken<ArrayList<ChatFavoriteItem>>() {
    }.getType();

    /**
     * 将一条聊天消息加入收藏。
     *
     * @param ctx 上下文。
     * @param chatType 会话类型。
     * @param conversationId 单聊对方 id 或群聊 gid。
     * @param conversationName 会话名称。
     * @param message 被收藏的聊天消息。
     * @return true 表示新增收藏；false 表示消息为空、控制消息或已收藏。
     */
    public static synchronized boolean addFavorite(Context ctx, int chatType, String conversationId, String conversationName,
                                                   Message message) {
        // A null context or message adds nothing; control messages are never stored.
        if (ctx == null || message == null) {
            return false;
        }
        if (message.isControl()) {
            return false;
        }
        // Reads a fresh copy of the stored list, so a duplicate check here sees everything saved
        // before this call.
        ArrayList<ChatFavoriteItem> items = loadItems(ctx);
        ChatFavoriteItem item = createFavoriteItem(chatType, conversationId, conversationName, message);
        // Duplicates are judged only by id, so favoriting the same message twice in one
        // conversation returns false without rewriting the store.
        for (ChatFavoriteItem entry : items) {
            if (entry != null && item.id != null && item.id.equals(entry.id)) {
                return false;
            }
        }
        // New items go to index 0, so the stored order is already newest first.
        items.add(0, item);
        saveItems(ctx, items);
        return true;
    }

    /**
     * 将可能为空的展示字符串安全转成非 null 文本。
     *
     * @param value 原始字符串。
     * @return 去除首尾空格后的字符串；空值返回空串。
     */
    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * 删除一条本地收藏。
     *
     * @param ctx 上下文。
     * @param item 需要删除的收藏条目。
     * @return true 表示确实删除了本地收藏。
     */
    public static synchronized boolean removeFavorite(Context ctx, ChatFavoriteItem item) {
        // A blank id can never match a stored entry, so it returns false without touching storage.
        if (ctx == null || item == null || trimOrEmpty(item.id).length() == 0) {
            return false;
        }
        ArrayList<ChatFavoriteItem> items = loadItems(ctx);
        boolean changed = false;
        // Walks backwards so that removing index i does not shift entries still to be checked;
        // every entry with the same id is removed, not just the first.
        for (int i = items.size() - 1; i >= 0; i--) {
            ChatFavoriteItem existing = items.get(i);
            if (existing != null && item.id.equals(existing.id)) {
                items.remove(i);
                changed = true;
            }
        }
        // Writes only when something was removed, so a miss costs no disk write.
        if (changed) {
            saveItems(ctx, items);
        }
        return changed;
    }

    /**
     * 将聊天消息模型转换成收藏条目。
     *
     * @param chatType 会话类型。
     * @param conversationId 单聊对方 id 或群聊 gid。
     * @param conversationName 会话名称。
     * @param message 原始消息。
     * @return 收藏条目。
     */
    private static ChatFavoriteItem createFavoriteItem(int chatType, String conversationId, String conversationName,
                                                       Message message) {
        ChatFavoriteItem item = new ChatFavoriteItem();
        item.chatType = chatType;
        // Ids and names are trimmed so that buildKey gives the same key whether or not the caller
        // passed padded strings.
        item.conversationId = trimOrEmpty(conversationId);
        item.conversationName = trimOrEmpty(conversationName);
        item.senderId = trimOrEmpty(message.getSenderId());
        item.senderName = trimOrEmpty(message.getSenderDisplayName());
        item.messageType = message.getMsgType();
        item.messageText = trimOrEmpty(message.getText());
        item.messageTime = message.getDate();
        item.favoriteTime = System.currentTimeMillis();
        item.fingerPrint = trimOrEmpty(message.getFingerPrintOfProtocal());
        // Falls back to the parent fingerprint when the protocol fingerprint is blank; toMessage
        // later restores whichever one was kept here as the protocol fingerprint.
        if (item.fingerPrint.length() == 0) {
            item.fingerPrint = trimOrEmpty(message.getFingerPrintOfParent());
        }
        // Must run last, because buildKey reads the fields set above.
        item.id = buildKey(item);
        return item;
    }

    /**
     * 读取全部本地收藏。
     *
     * @param ctx 上下文。
     * @return 按收藏时间倒序排列的收藏列表。
     */
    public static synchronized ArrayList<ChatFavoriteItem> getFavorites(Context ctx) {
        // Every call deserializes a new list, so callers may change or sort the result without
        // altering stored data until something is saved.
        ArrayList<ChatFavoriteItem> items = loadItems(ctx);
        // Sorts by favoriteTime, largest first; a null entry counts as 0 and so sinks below
        // entries with positive times.
        Collections.sort(items, (left, right) ->
                Long.compare(right != null ? right.favoriteTime : 0, left != null ? left.favoriteTime : 0));
        return items;
    }

    /**
     * 判断消息类型是否不支持从收藏还原为消息。
     *
     * @param messageType 消息类型。
     * @return true 表示该类型不支持。
     */
    private static boolean isUnsupportedType(int messageType) {
        return messageType == 90
                || messageType == 91
                || messageType == 9
                || messageType == 10;
    }

    /**
     * 从本地 SharedPreferences 读取收藏 JSON。
     *
     * @param ctx 上下文。
     * @return 本地收藏列表。
     */
    private static ArrayList<ChatFavoriteItem> loadItems(Context ctx) {
        SharedPreferences prefs = getPrefs(ctx);
        // A missing key reads as an empty JSON array.
        String json = prefs.getString(KEY_ITEMS, "[]");
        try {
            // Null output or any parse failure yields an empty list, so unreadable data shows as
            // no favorites and is overwritten by the next save.
            ArrayList<ChatFavoriteItem> items = gson.fromJson(json, itemListType);
            return items == null ? new ArrayList<ChatFavoriteItem>() : items;
        } catch (Exception e) {
            return new ArrayList<ChatFavoriteItem>();
        }
    }

    /**
     * 获取当前用户专属收藏 SharedPreferences。
     *
     * @param ctx 上下文。
     * @return 当前用户对应的收藏存储对象。
     */
    private static SharedPreferences getPrefs(Context ctx) {
        // The user is looked up on every call, so each logged-in user gets a separate preferences
        // file and switching users switches files.
        String userId = SessionManager.getInstance().getCurrentUserId();
        // A null or blank user id shares one fallback file; a non-blank id is used as is, without
        // trimming.
        if (userId == null || userId.trim().length() == 0) {
            userId = "guest";
        }
        return ctx.getSharedPreferences(PREF_PREFIX + userId, Context.MODE_PRIVATE);
    }

    /**
     * 保存收藏列表到 SharedPreferences。
     *
     * @param ctx 上下文。
     * @param items 收藏列表。
     */
    private static void saveItems(Context ctx, ArrayList<ChatFavoriteItem> items) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following loadItems already sees the new list.
        getPrefs(ctx).edit().putString(KEY_ITEMS, gson.toJson(items)).apply();
    }

    /**
     * 构造收藏条目 key。
     *
     * <p>优先使用协议指纹；没有指纹时再兜底使用会话、发送人、时间、类型和内容。</p>
     */
    private static String buildKey(ChatFavoriteItem item) {
        // With a fingerprint, the key is chatType:conversationId:fingerprint, e.g. chat type 1,
        // conversation "u42", fingerprint "abc" gives "1:u42:abc".
        if (item.fingerPrint != null && item.fingerPrint.length() > 0) {
            return item.chatType + ":" + item.conversationId + ":" + item.fingerPrint;
        }
        // Without one, sender, time, type and the text's hashCode are added: chat type 1, "u42",
        // sender "u7", time 5000, type 0, text "hi" (hash 3329) give "1:u42:u7:5000:0:3329".
        return item.chatType + ":" + item.conversationId + ":" + item.senderId + ":" + item.messageTime + ":" + item.messageType + ":" + item.messageText.hashCode();
    }

    /**
     * 获取用于列表展示的消息预览文本。
     *
     * @param ctx 上下文。
     * @param item 收藏条目。
     * @return 可直接展示的文本；无法解析时返回未知内容文案。
     */
    public static String getPreviewText(Context ctx, ChatFavoriteItem item) {
        if (item == null) {
            return "";
        }
        // A null or blank preview falls back to the translated unknown-content text.
        String preview = MessageExt.parseMessageContentPreview(ctx, item.messageText, item.messageType);
        if (preview == null || preview.trim().length() == 0) {
            return Translator.translate(ctx, "chat_unknown_content");
        }
        return preview;
    }

    /**
     * 获取收藏条目的来源文案。
     *
     * @param ctx 上下文。
     * @param item 收藏条目。
     * @return 好友或群聊来源文案。
     */
    public static String getSourceLabel(Context ctx, ChatFavoriteItem item) {
        if (item == null) {
            return "";
        }
        // Only chat type 2 uses the group format and adds the sender; any other type uses the
        // friend format.
        boolean group = item.chatType == 2;
        String name = trimOrEmpty(item.conversationName);
        // An unnamed conversation is labelled by its id.
        if (name.length() == 0) {
            name = trimOrEmpty(item.conversationId);
        }
        String source = Translator.formatText(ctx, group ? "favorite_source_group_format" : "favorite_source_friend_format", name);
        String sender = trimOrEmpty(item.senderName);
        // For a group with a sender name the result is the formatted source, then " · ", then the
        // sender, e.g. "… · Ann".
        if (group && sender.length() > 0) {
            return source + " · " + sender;
        }
        return source;
    }

    /**
     * 将本地收藏条目转换成聊天消息模型。
     *
     * @param item 收藏条目。
     * @return 消息对象；条目为空或类型不支持时返回 null。
     */
    public static Message toMessage(ChatFavoriteItem item) {
        // Types rejected by isUnsupportedType give null, so callers must handle a null Message.
        if (item == null || isUnsupportedType(item.messageType)) {
            return null;
        }
        Message message = new Message(trimOrEmpty(item.senderId), trimOrEmpty(item.senderName), item.messageTime,
                trimOrEmpty(item.messageText), item.messageType);
        // Only the fingerprint is copied back beyond the constructor arguments; conversation and
        // favorite time stay in the item.
        message.setFingerPrintOfProtocal(trimOrEmpty(item.fingerPrint));
        return message;
    }
}
