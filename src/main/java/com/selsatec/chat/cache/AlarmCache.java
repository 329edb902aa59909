/*
 * Keeps the recent-conversation list shown on the messages tab in an observable in-memory list.
 * Every change is mirrored into the alarms_history table, keyed by the logged-in account uid, the
 * conversation type and the data id. Mutators find an entry with indexOf, change it, and write it
 * with save, which updates the row or inserts one when none matched. They re-sort where the order
 * may change, then notify observers. The constructor stores itself in a static field so the static
 * helpers reach the newest instance, and friend-request entries (type 1) are matched without their
 * data id.
 */
package com.selsatec.chat.cache;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observer;

import app.chat.util.PreferencesToolkits;
import app.config.AppComponents;
import chat.storage.DatabaseManager;
import model.RecentChatItem;

/**
 * 首页“消息”列表（最近聊天会话，即提醒 alarms）的数据缓存器。
 * <p>
 * 内存中的列表（ArrayListObservable）供界面观察，每次改动同时写入本地表 alarms_history（按当前登录账号区分）。
 * 列表顺序：置顶项在前，同组内按最近消息时间倒序。
 * 会话类型 alarmType：1 好友请求、2 好友请求被拒、4 好友聊天、8 临时聊天、9 群聊。
 */
public class AlarmCache {
    private static final String TAG = AlarmCache.class.getSimpleName();

    private static final String TABLE = "alarms_history";

    /**
     * Used for string resources, the notification service, the tone preference and the database.
     */
    private final Context context;

    /** 最近聊天会话列表 */
    private final ArrayListObservable<RecentChatItem> alarms = new ArrayListObservable<RecentChatItem>();

    /** 世界频道（bbs）提醒的通知者 */
    private final BbsNotifier bbsNotifier = new BbsNotifier();

    /** 当前（最近创建的）实例，供静态入口使用 */
    private static AlarmCache instance = null;

    public AlarmCache(Context context) {
        this.context = context;
        // The newest instance replaces any earlier one for the static entry points, which all
        // require that one has been constructed.
        instance = this;
    }

    // ==================== 静态入口（界面直接调用） ====================

    private static AlarmCache getInstance() {
        return instance;
    }

    /**
     * 设置会话是否置顶；会话不在列表中时，置顶会先为它建一条空会话。
     */
    public static void setAlarmAlwaysTop(Context context, boolean alwaysTop, int chatType, String dataId, String title) {
        AlarmCache cache = getInstance();
        RecentChatItem item = cache.findItem(chatType, dataId);
        if (item == null) {
            // Unpinning a conversation that is not listed has nothing to change, so no placeholder
            // is made for it.
            if (!alwaysTop)
                return;
            // The placeholder has an empty preview, time 0 and unread count "0"; with time 0 it
            // sorts last among the pinned entries.
            item = new RecentChatItem(chatType, dataId, title, "", 0, "0");
            // putItem adds and saves without sorting; the setPinned call right after it sorts and
            // notifies.
            cache.putItem(item);
        }
        cache.setPinned(context, alwaysTop, item);
    }

    public static void setPinned(Context context, boolean pinned, int chatType, String dataId, String title) {
        setAlarmAlwaysTop(context, pinned, chatType, dataId, title);
    }

    /**
     * 取消该会话的系统通知（聊天消息通知和/或音视频邀请通知）。
     */
    public static void cancelNotification(Context context, int chatType, String dataId, boolean messageNotification, boolean callNotification) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null)
            return;
        // Group chats (type 9) use one message-notification id and every other type uses another.
        // dataId is not used, so the cancel covers every conversation that shares that id.
        if (messageNotification)
            nm.cancel(chatType == 9 ? 11 : 7);
        // Call notifications are only cancelled for non-group types.
        if (callNotification && chatType != 9) {
            nm.cancel(5);
            nm.cancel(9);
        }
    }

    /**
     * 自己在群里发出一条消息后更新该群会话（自己发的不计未读）。
     */
    public static void newGroupAlarm(Context context, int msgType, String gid, String gname, String msgContent) {
        String preview = MessageExt.parseMessageContentPreview(context, msgContent, msgType);
        // With an unread increment of 0, the group entry gets the current time and moves to the
        // top of its pin group, but its unread count is unchanged.
        getInstance().addChatAlarm(context, gid, gname, preview, System.currentTimeMillis(), 0, 9);
    }

    // ==================== 数据 ====================

    public ArrayListObservable<RecentChatItem> getAlarmsData() {
        return alarms;
    }

    /**
     * getAlarmsData, getMessagesData, getRecentChatData and getChatList all return the same live
     * list object, so observers added through any of them get the same updates.
     */
    public ArrayListObservable<RecentChatItem> getMessagesData() {
        return alarms;
    }

    public ArrayListObservable<RecentChatItem> getRecentChatData() {
        return alarms;
    }

    public ArrayListObservable<RecentChatItem> getChatList() {
        return alarms;
    }

    public BbsNotifier getBbsNotifier() {
        return bbsNotifier;
    }

    /**
     * 登录（IM连接成功）后：丢弃内存中的旧数据，重新从本地库载入当前账号的会话列表。
     */
    public synchronized void reset() {
        // Clears and refills the same list object in place, so observers already attached stay
        // attached. Without a logged-in account, loadFromDb returns nothing and the list stays
        // empty.
        ArrayList<RecentChatItem> list = alarms.getDataList();
        list.clear();
        list.addAll(loadFromDb());
        sort();
        notifyChanged();
    }

    /**
     * 重新排序并通知界面刷新。
     */
    public synchronized void refresh() {
        sort();
        notifyChanged();
    }

    /**
     * 未读消息总数（未开启消息提示音即“免打扰”的会话不计入）。
     */
    public synchronized int getUnreadCount() {
        int count = 0;
        for (RecentChatItem item : alarms.getDataList()) {
            // Muted conversations add nothing; a null or unparsable count adds 0 through
            // parseCount.
            if (isMuted(item))
                continue;
            count += parseCount(item.getFlagNum());
        }
        return count;
    }

    private boolean isMuted(RecentChatItem item) {
        int t = item.getChatType();
        // Only friend, temporary and group chats (types 4, 8, 9) can be muted; a null dataId is
        // never muted, and request entries always count.
        return (t == 4 || t == 8 || t == 9) && item.getDataId() != null
                && !PreferencesToolkits.isChatMessageToneEnabled(context, item.getDataId());
    }

    // ==================== 查找 ====================

    /**
     * @return 会话在列表中的位置，不存在时返回 -1。好友请求（类型1）只有一条，不按 dataId 匹配。
     */
    public synchronized int indexOf(int chatType, String dataId) {
        ArrayList<RecentChatItem> list = alarms.getDataList();
        for (int i = 0; i < list.size(); i++) {
            RecentChatItem item = list.get(i);
            // A linear scan where the first match wins. Type 1 matches any friend-request entry
            // whatever its dataId; other types need a non-null dataId equal to the entry's.
            if (item.getChatType() == chatType && (chatType == 1 || (dataId != null && dataId.equals(item.getDataId()))))
                return i;
        }
        return -1;
    }

    /**
     * indexOfAlarm and findSessionPosition are plain aliases of indexOf.
     */
    public int indexOfAlarm(int chatType, String dataId) {
        return indexOf(chatType, dataId);
    }

    public int findSessionPosition(int chatType, String dataId) {
        return indexOf(chatType, dataId);
    }

    public synchronized RecentChatItem findItem(int chatType, String dataId) {
        int index = indexOf(chatType, dataId);
        // Returns the list's own object, not a copy.
        return index == -1 ? null : alarms.getDataList().get(index);
    }

    public String getAvatarFileName(int chatType, String dataId) {
        RecentChatItem item = findItem(chatType, dataId);
        return item == null ? null : item.getAvatarFileName();
    }

    /**
     * getAlarmAvatar and getValue both return the stored avatar file name, or null when the
     * conversation is absent.
     */
    public String getAlarmAvatar(int chatType, String dataId) {
        return getAvatarFileName(chatType, dataId);
    }

    public String getValue(int chatType, String dataId) {
        return getAvatarFileName(chatType, dataId);
    }

    public boolean isAlwaysTop(int chatType, String dataId) {
        RecentChatItem item = findItem(chatType, dataId);
        return item != null && item.isAlwaysTop();
    }

    public boolean isPinned(int chatType, String dataId) {
        return isAlwaysTop(chatType, dataId);
    }

    /**
     * 与该用户的好友聊天或临时聊天是否置顶。
     */
    public boolean isChatAlwaysTop(String uid) {
        // Checks the friend chat (type 4) first, then the temporary chat (type 8) for the same
        // uid.
        return isAlwaysTop(4, uid) || isAlwaysTop(8, uid);
    }

    public boolean isAlwaysTop(String uid) {
        return isChatAlwaysTop(uid);
    }

    // ==================== 新消息 ====================

    /**
     * 收到（或发出）一条聊天消息后：把会话放到列表中（已存在则更新标题、预览和时间），未读数加上 unreadAdd。
     */
    public synchronized void addChatAlarm(Context context, String dataId, String title, String content, long time, int unreadAdd, int chatType) {
        // 与收到消息时的规则一致：没有时间（<=0）的按当前时间
        if (time <= 0)
            time = System.currentTimeMillis();
        // For an existing entry, a null title keeps the old one, the preview and time are
        // replaced, and the count grows; for example "3" with unreadAdd 2 becomes "5". A new entry
        // starts with unreadAdd as its count.
        RecentChatItem item = findItem(chatType, dataId);
        if (item == null) {
            item = new RecentChatItem(chatType, dataId, title, content, time, String.valueOf(unreadAdd));
            alarms.getDataList().add(item);
        } else {
            if (title != null)
                item.setTitle(title);
            item.setText(content);
            item.setTime(time);
            item.setFlagNum(String.valueOf(parseCount(item.getFlagNum()) + unreadAdd));
        }
        // The entry is saved, then sorted so the new time places it, and only then are observers
        // notified.
        save(item);
        sort();
        notifyChanged();
    }

    /**
     * 收到好友请求：好友请求会话（只有一条）显示最新的请求者，未读数加 count。
     */
    public void addRequest(String uid, String nickname, long time, int count, boolean notify, boolean accumulate) {
        putFriendReqAlarm(uid, nickname, time, count, notify, accumulate);
    }

    /**
     * 设置好友请求会话；accumulate 为 true 时 count 累加到原未读数上，否则直接作为未读数。
     */
    public synchronized void putFriendReqAlarm(String uid, String nickname, long time, int count, boolean notify, boolean accumulate) {
        // Because type 1 ignores uid, an earlier request entry from another user is found and
        // replaced.
        RecentChatItem item = findItem(1, uid);
        String text = context.getString(R.string.main_alarms_friend_request_text, nickname);
        String title = context.getString(R.string.main_alarms_friend_request_title);
        int oldCount = 0;
        if (item != null) {
            oldCount = parseCount(item.getFlagNum());
            // The old entry and row are dropped and a fresh entry is added, so it carries the new
            // requester's uid and text. For example, old count 2 plus count 1 gives 3 with
            // accumulate and 1 without.
            alarms.getDataList().remove(item);
            deleteFromDb(item);
        }
        item = new RecentChatItem(1, uid, title, text, time, String.valueOf(accumulate ? oldCount + count : count));
        alarms.getDataList().add(item);
        save(item);
        sort();
        // Without notify, the list is already saved and sorted, but observers only learn of it at
        // a later notifyChanged.
        if (notify)
            notifyChanged();
    }

    public synchronized void clearFriendReqAlarm() {
        // dataId plays no part for type 1, so null is passed.
        int index = indexOf(1, null);
        if (index != -1)
            removeAt(index, true, true);
    }

    /**
     * 对方拒绝了好友请求。
     */
    public synchronized void addRejected(String uid, String nickname) {
        String text = context.getString(R.string.main_alarms_friend_rejected_text, nickname);
        // Each rejection is a type 2 entry keyed by the rejecting uid that adds one unread.
        addChatAlarm(context, uid, nickname, text, System.currentTimeMillis(), 1, 2);
    }

    // ==================== 修改 ====================

    /**
     * 更新会话的消息预览和时间（time 小于 0 时不改时间）。text 为 null 时即清空聊天记录：清空预览，并删除该会话
     * 在内存和本地库中的全部消息。会话不在列表中时不改列表。
     */
    public synchronized void updateAlarm(int chatType, String dataId, String text, long time, boolean notify) {
        if (text == null) {
            // The message provider is the group one for type 9 and the one-to-one one otherwise.
            // This call runs even when the conversation has no entry in the list.
            AppComponents app = MyApplication.getInstance().getAppHelper();
            (chatType == 9 ? app.getGroupsMessagesProvider() : app.getMessagesProvider()).updateSession(context, dataId, true, true);
        }
        RecentChatItem item = findItem(chatType, dataId);
        if (item == null)
            return;
        item.setText(text == null ? "" : text);
        // A negative time keeps the old time, while 0 is accepted and stored.
        if (time >= 0)
            item.setTime(time);
        save(item);
        sort();
        if (notify)
            notifyChanged();
    }

    /**
     * updateAlarmContent and updateNickname are plain aliases.
     */
    public void updateAlarmContent(int chatType, String dataId, String text, long time, boolean notify) {
        updateAlarm(chatType, dataId, text, time, notify);
    }

    public synchronized void updateAlarmTitle(int chatType, String dataId, String title, boolean notify) {
        RecentChatItem item = findItem(chatType, dataId);
        if (item == null)
            return;
        // A title change does not affect the order, so no sort is done.
        item.setTitle(title);
        save(item);
        if (notify)
            notifyChanged();
    }

    public void updateNickname(int chatType, String dataId, String title, boolean notify) {
        updateAlarmTitle(chatType, dataId, title, notify);
    }

    /**
     * 更新会话的标题和头像（陌生人资料查到后）。
     */
    public synchronized void updateAlarmTitleAndSummary(int chatType, String dataId, String title, String avatarFileName, boolean notify) {
        RecentChatItem item = findItem(chatType, dataId);
        if (item == null)
            return;
        item.setTitle(title);
        item.setAvatarFileName(avatarFileName);
        save(item);
        if (notify)
            notifyChanged();
    }

    /**
     * 把未读数设为 count（通常为0，即进入聊天界面后已读）。
     */
    public synchronized void resetUnreadCount(int chatType, String dataId, int count, boolean notify) {
        RecentChatItem item = findItem(chatType, dataId);
        if (item == null)
            return;
        // Also clears the @-mention flag.
        item.setFlagNum(String.valueOf(count));
        item.setAtMe(false);
        save(item);
        if (notify)
            notifyChanged();
    }

    /**
     * 未读数加上 delta（结果不小于0）。
     */
    public synchronized void updateAlarmCount(int chatType, String dataId, int delta) {
        RecentChatItem item = findItem(chatType, dataId);
        if (item == null)
            return;
        // Clamped at 0, so "2" with delta -5 becomes "0". It always notifies, and no sort is
        // needed since the time is unchanged.
        item.setFlagNum(String.valueOf(Math.max(0, parseCount(item.getFlagNum()) + delta)));
        save(item);
        notifyChanged();
    }

    /**
     * 标记已读（未读数清零并取消通知）或未读（未读数至少为1）。
     */
    public synchronized void markRead(Context context, RecentChatItem item, boolean read) {
        if (read) {
            item.setFlagNum("0");
            item.setAtMe(false);
            cancelNotification(context, item.getChatType(), item.getDataId(), true, false);
        } else if (parseCount(item.getFlagNum()) <= 0) {
            item.setFlagNum("1");
        }
        save(item);
        notifyChanged();
    }

    public synchronized void setPinned(Context context, boolean pinned, RecentChatItem item) {
        item.setAlwaysTop(pinned);
        // The sort orders only by the pin flag and the message time; updateTime is stored but not
        // used for ordering.
        item.setUpdateTime(System.currentTimeMillis());
        save(item);
        sort();
        notifyChanged();
    }

    /**
     * 会话类型转换（陌生人成为好友后 8→4，好友被删后 4→8）。
     */
    public synchronized void updateSessionType(int oldType, String dataId, int newType, boolean notify) {
        RecentChatItem item = findItem(oldType, dataId);
        if (item == null)
            return;
        // The old row must go first because alarmType is part of the database key; saving after
        // the type change would leave the old-type row behind.
        deleteFromDb(item);
        item.setChatType(newType);
        save(item);
        if (notify)
            notifyChanged();
    }

    // ==================== 删除 ====================

    /**
     * 删除列表中 index 处的会话（index 无效时什么也不做）。
     */
    public synchronized void remove(Context context, int index, boolean notify, boolean deleteFromDb, boolean cancelNotification) {
        // An out-of-range index, including -1 from indexOf, is ignored.
        if (index < 0 || index >= alarms.getDataList().size())
            return;
        RecentChatItem item = alarms.getDataList().get(index);
        if (cancelNotification)
            cancelNotification(context, item.getChatType(), item.getDataId(), true, true);
        removeAt(index, notify, deleteFromDb);
    }

    public void removeAlarmOptional(Context context, int index, boolean notify, boolean deleteFromDb, boolean cancelNotification) {
        remove(context, index, notify, deleteFromDb, cancelNotification);
    }

    /**
     * deleteSession always removes the row and cancels both message and call notifications.
     */
    public void deleteSession(Context context, int index, boolean notify) {
        remove(context, index, notify, true, true);
    }

    /**
     * 删除该群的会话（退群、被踢、群解散后）。
     */
    public synchronized void removeGroupAlarm(String gid) {
        int index = indexOf(9, gid);
        if (index != -1)
            removeAt(index, true, true);
    }

    /**
     * removeGroupItem and removeGroup are plain aliases of removeGroupAlarm.
     */
    public void removeGroupItem(String gid) {
        removeGroupAlarm(gid);
    }

    public void removeGroup(String gid) {
        removeGroupAlarm(gid);
    }

    /**
     * Callers check the index before calling; the list's remove would throw for an invalid one.
     */
    private void removeAt(int index, boolean notify, boolean deleteFromDb) {
        RecentChatItem item = alarms.getDataList().remove(index);
        if (deleteFromDb)
            deleteFromDb(item);
        if (notify)
            notifyChanged();
    }

    // ==================== 世界频道 ====================

    public WorldChatAlarm getWorldChatAlarm() {
        // Builds a new helper on each call; it holds no state and acts on this cache.
        return new WorldChatAlarm();
    }

    /**
     * 世界频道（群id为 -1）的会话。
     */
    public class WorldChatAlarm {
        public void clearUnread(boolean notify) {
            // The world channel is stored as a group (type 9) entry under the default bbs group
            // id.
            resetUnreadCount(9, GroupEntity.DEFAULT_GROUP_ID_FOR_BBS, 0, notify);
        }
    }

    /**
     * 世界频道提醒的通知者：只有一个观察者。
     */
    public static class BbsNotifier {
        private Observer observer = null;

        public void setObserver(Observer observer) {
            this.observer = observer;
        }

        public void notifyAlarm(RecentChatItem item) {
            // The field is read once, so a setObserver(null) in between cannot clear it after the
            // null check.
            Observer o = observer;
            if (o != null)
                o.update(null, item);
        }
    }

    // ==================== 内部 ====================

    private void putItem(RecentChatItem item) {
        // Appends at the end without sorting or notifying.
        synchronized (this) {
            alarms.getDataList().add(item);
            save(item);
        }
    }

    /**
     * 置顶项在前，同组内按最近消息时间倒序（稳定排序）。
     */
    private void sort() {
        // Collections.sort is stable, so entries with an equal pin flag and time keep their
        // relative order. Example: unpinned t=500, pinned t=100 and unpinned t=900 become pinned
        // 100, unpinned 900, unpinned 500.
        Collections.sort(alarms.getDataList(), (a, b) -> {
            if (a.isAlwaysTop() != b.isAlwaysTop())
                return a.isAlwaysTop() ? -1 : 1;
            return Long.compare(b.getTime(), a.getTime());
        });
    }

    private void notifyChanged() {
        // Each kind of change sends the same update, of type unknow and with no payload.
        alarms.notifyObservers(new ArrayListObservable.ObservableUpdate(ArrayListObservable.UpdateTypeToObserver.unknow, null));
    }

    private static int parseCount(String flagNum) {
        try {
            // Trims before parsing, so " 3 " gives 3; null, empty or non-numeric text gives 0.
            return flagNum == null ? 0 : Integer.parseInt(flagNum.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String accountUid() {
        // Any exception while reading the user yields null, and a null uid makes save,
        // deleteFromDb and loadFromDb return without touching the database.
        try {
            UserEntity me = MyApplication.getInstance().getAppHelper().getLocalUserInfo();
            return me != null ? me.getUser_uid() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String keyWhere(RecentChatItem item) {
        // Friend requests are keyed without dataId, which matches indexOf's rule of one type 1
        // entry per account.
        return item.getChatType() == 1 ? "_acount_uid=? AND alarmType=?" : "_acount_uid=? AND alarmType=? AND dataId=?";
    }

    private static String[] keyArgs(String acc, RecentChatItem item) {
        // The arguments line up with the placeholders of keyWhere: two for type 1 and three
        // otherwise.
        return item.getChatType() == 1
                ? new String[]{acc, "1"}
                : new String[]{acc, String.valueOf(item.getChatType()), String.valueOf(item.getDataId())};
    }

    private void save(RecentChatItem item) {
        String acc = accountUid();
        if (acc == null)
            return;
        // Every path through the try ends in release, which pairs with the getDatabase call.
        DatabaseManager dm = DatabaseManager.getInstance(context);
        try {
            SQLiteDatabase db = dm.getDatabase(true);
            ContentValues cv = new ContentValues();
            cv.put("_acount_uid", acc);
            cv.put("alarmType", String.valueOf(item.getChatType()));
            cv.put("dataId", item.getDataId());
            cv.put("title", item.getTitle());
            cv.put("alarm_content", item.getText());
            cv.put("date", item.getTime());
            cv.put("flag_num", item.getFlagNum());
            cv.put("extra_string1", item.getAvatarFileName());
            cv.put("is_always_top", item.isAlwaysTop() ? "1" : "0");
            cv.put("is_at_me", item.isAtMe() ? "1" : "0");
            cv.put("_update_time2025", item.getUpdateTime());
            // Update-then-insert acts as an upsert: zero updated rows means no row exists yet for
            // this key.
            if (db.update(TABLE, cv, keyWhere(item), keyArgs(acc, item)) <= 0)
                db.insert(TABLE, null, cv);
        } catch (Exception e) {
            // Failures are only logged, and the in-memory list keeps the change either way.
            Log.w(TAG, "保存会话失败：" + e.getMessage());
        } finally {
            dm.release();
        }
    }

    private void deleteFromDb(RecentChatItem item) {
        String acc = accountUid();
        if (acc == null)
            return;
        DatabaseManager dm = DatabaseManager.getInstance(context);
        try {
            dm.getDatabase(true).delete(TABLE, keyWhere(item), keyArgs(acc, item));
        } catch (Exception e) {
            Log.w(TAG, "删除会话失败：" + e.getMessage());
        } finally {
            dm.release();
        }
    }

    private ArrayList<RecentChatItem> loadFromDb() {
        ArrayList<RecentChatItem> list = new ArrayList<>();
        String acc = accountUid();
        if (acc == null)
            return list;
        DatabaseManager dm = DatabaseManager.getInstance(context);
        Cursor c = null;
        try {
            // The column order fixes the indices 0 to 9 read below. Rows come back unordered, and
            // reset sorts them afterwards.
            c = dm.getDatabase(false).query(TABLE
                    , new String[]{"alarmType", "dataId", "title", "alarm_content", "date", "flag_num", "extra_string1", "is_always_top", "is_at_me", "_update_time2025"}
                    , "_acount_uid=?", new String[]{acc}, null, null, null);
            while (c.moveToNext()) {
                // alarmType is stored as text and read back through parseCount, so an unparsable
                // value gives type 0.
                RecentChatItem item = new RecentChatItem(parseCount(c.getString(0)), c.getString(1), c.getString(2), c.getString(3), c.getLong(4), c.getString(5));
                item.setAvatarFileName(c.getString(6));
                // The boolean flags are stored as "1" and "0", so any other value reads as false.
                item.setAlwaysTop("1".equals(c.getString(7)));
                item.setAtMe("1".equals(c.getString(8)));
                item.setUpdateTime(c.getLong(9));
                list.add(item);
            }
        } catch (Exception e) {
            Log.w(TAG, "读取会话失败：" + e.getMessage());
        } finally {
            // The cursor is closed before the database is released.
            if (c != null)
                c.close();
            dm.release();
        }
        return list;
    }
}
