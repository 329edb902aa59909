/*
 * Keeps the logged-in user's friend list in memory as an observable list for the UI, plus a
 * uid-keyed map for constant-time lookups, and mirrors the list to a local SQLite store through
 * FriendStore. After login, init reads the stored list once. load then fetches from the server
 * through LoadFriendsTask, replaces the in-memory list and saves it back on a background thread.
 * Store writes each run on a new thread and only log their failures. clear empties both
 * collections and resets the loaded flag, so the next init reads the store again.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import app.chat.util.CommonUtils;
import chat.roster.LoadFriendsTask;
import chat.storage.FriendStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 好友数据缓存器
 *
 */
public class FriendCache {
    private static final String TAG = FriendCache.class.getSimpleName();

    /**
     * Used for every FriendStore lookup and to reach the application helper that holds the local
     * user.
     */
    private Context context;

    /** 最新的好友列表 */
    protected final ArrayListObservable<UserEntity> friends = new ArrayListObservable<UserEntity>();

    /** 自己的好友快速查找Map */
    protected ConcurrentHashMap<String, UserEntity> friendsByUid = new ConcurrentHashMap<String, UserEntity>();

    /**
     * Set after a successful local read, even an empty one, so later loadFriendsFromLocal calls
     * skip the database until clear resets it.
     */
    private boolean loaded = false;

    public FriendCache(Context context) {
        this.context = context;
    }

    /**
     * Returns null both when no local user is set and when reading it throws; the error is only
     * logged, so callers treat null as not logged in.
     */
    private String readLocalUid() {
        try {
            UserEntity user = MyApplication.getApp(this.context).getAppHelper().getLocalUserInfo();
            if (user != null) {
                return user.getUser_uid();
            }
        } catch (Exception e) {
            Log.w(TAG, "获取本地用户UID失败: " + e.getMessage());
        }
        return null;
    }

    /**
     * Static and independent of any cache instance. Without a local user it shows the
     * unrecoverable-error dialog and returns a default failure result instead of calling the
     * server; otherwise it queries contact requests for the local uid.
     */
    public static DataFromServer fetchFriends(Context context) {
        if (MyApplication.getApp(context).getAppHelper().getLocalUserInfo() == null) {
            CommonUtils.showUnrecoverableErrorDialog(context);
            return DataFromServer.createDefaultFailed();
        }

        return HttpRestHelper.queryContactRequests(MyApplication.getApp(context).getAppHelper().getLocalUserInfo().getUser_uid());
    }

    // ==================== 本地持久化方法 ====================

    /**
     * 从本地SQLite数据库删除指定好友
     *
     * @param ownerUid 本地用户UID
     * @param friendUid 好友UID
     */
    private void deleteFriendLocal(String ownerUid, String friendUid) {
        // Exceptions from the store are caught and logged here, so the background threads started
        // by the async methods do not end with an uncaught error.
        try {
            FriendStore friendStore = FriendStore.getInstance(context);
            friendStore.deleteFriend(ownerUid, friendUid);
        } catch (Exception e) {
            Log.e(TAG, "deleteFriendFromLocalDB异常: " + e.getMessage(), e);
        }
    }

    /**
     * 保存单个好友到本地SQLite数据库
     *
     * @param friend 好友实体
     * @param ownerUid 本地用户UID
     */
    private void saveFriendLocal(UserEntity friend, String ownerUid) {
        try {
            FriendStore friendStore = FriendStore.getInstance(context);
            friendStore.saveFriend(friend, ownerUid);
        } catch (Exception e) {
            Log.e(TAG, "saveFriendToLocalDB异常: " + e.getMessage(), e);
        }
    }

    /**
     * 保存完整好友列表到本地SQLite数据库
     *
     * @param list 好友列表
     * @param ownerUid 本地用户UID
     */
    private void saveFriendsLocal(List<UserEntity> list, String ownerUid) {
        try {
            FriendStore friendStore = FriendStore.getInstance(context);
            // saveAllFriends reports failure through its boolean, which is only logged; the
            // in-memory list is not touched either way.
            boolean success = friendStore.saveAllFriends(list, ownerUid);
            if (success) {
                Log.d(TAG, "保存好友列表到本地数据库成功，共 " + (list != null ? list.size() : 0) + " 个好友");
            } else {
                Log.w(TAG, "保存好友列表到本地数据库失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "saveFriendsToLocalDB异常: " + e.getMessage(), e);
        }
    }

    // ==================== 内存操作方法 ====================

    /**
     * 从内存缓存中删除指定索引的好友（可选触发UI通知）
     *
     * @param indexInList 好友在列表中的位置
     * @param userUid 用户UID（用于从friendsByUid中移除）
     * @param notifyObservers 是否通知观察者
     * @return true-成功删除，false-失败
     */
    private boolean removeAt(int indexInList, String userUid, boolean notifyObservers) {
        // The caller's notify flag is passed to remove, so observers hear of the removal only when
        // it is true.
        UserEntity removed = (UserEntity)this.friends.remove(indexInList, notifyObservers);
        boolean ret = removed != null;

        // The map entry is dropped even when the list held nothing at that index, so the result
        // reflects only the list removal.
        this.friendsByUid.remove(userUid);
        return ret;
    }

    // ==================== 异步操作方法 ====================

    /**
     * 异步保存单个好友到本地数据库（在新线程中执行）
     *
     * @param friend 好友实体
     * @param ownerUid 本地用户UID
     */
    public void saveFriendAsync(final UserEntity friend, final String ownerUid) {
        // A null friend, or a null or empty owner uid, returns silently without starting a thread.
        if (friend == null || ownerUid == null || ownerUid.isEmpty()) {
            return;
        }
        // Each call starts its own thread, so two quick saves may reach the store in either order.
        new Thread(() -> saveFriendLocal(friend, ownerUid)).start();
    }

    /**
     * 异步保存完整好友列表到本地数据库（在新线程中执行）
     *
     * @param friends 好友列表
     * @param ownerUid 本地用户UID
     */
    public void saveFriendsAsync(final List<UserEntity> friends, final String ownerUid) {
        // Only the owner uid is checked here, and a null or empty one is logged; the list itself
        // is passed on unchecked.
        if (ownerUid == null || ownerUid.isEmpty()) {
            Log.w(TAG, "saveFriendsToLocalDB失败：ownerUid为空");
            return;
        }
        new Thread(() -> saveFriendsLocal(friends, ownerUid)).start();
    }

    /**
     * 异步从本地SQLite数据库删除指定好友（在新线程中执行）
     *
     * @param ownerUid 本地用户UID
     * @param friendUid 好友UID
     */
    public void deleteFriendAsync(final String ownerUid, final String friendUid) {
        // Only null is rejected; empty strings are passed on to the store.
        if (ownerUid == null || friendUid == null) {
            return;
        }
        new Thread(() -> deleteFriendLocal(ownerUid, friendUid)).start();
    }

    public int getFriendCount(){
        return this.friends.getDataList().size();
    }

    /**
     * Linear scan of the observable list rather than the uid map, so it finds only entries present
     * in the list.
     */
    public UserEntity findFriend(String userUid) {
        if (this.friends != null) {
            ArrayList<UserEntity> c = this.friends.getDataList();
            Iterator<UserEntity> i = c.iterator();
            while (i.hasNext()) {
                UserEntity contact = i.next();
                if (contact.getUser_uid().equals(userUid)) {
                    return contact;
                }
            }
        }
        return null;
    }

    /**
     * 接听了该好友的语音来电（来电对话框的接听任务中调用）。
     * 代码中没有读取"已接听"标记的地方，故此处不保存任何状态。
     */
    public void markAccepted(String uid) {
    }

    /**
     * Constant-time lookup in the uid map. It can differ from findFriend when the map still holds
     * uids that setFriends left out of the new list.
     */
    public UserEntity getCachedFriend(String uid) {
        UserEntity f = friendsByUid.get(uid);
        return f;
    }

    public ArrayListObservable<UserEntity> getFriends() {
        return friends;
    }

    /**
     * 从实体列表中查找好友对象，定位下标
     * @param uid 用户uid
     * @return 大于等于0有效值，负数表示不存在
     */
    public int indexOfFriend(String uid) {
        // Returns the first matching position, or -1; addFriendAt and removeFriend use this index
        // for positional removal.
        if (this.friends != null) {
            for (int index = 0; index < this.friends.getDataList().size(); index++) {
                UserEntity contact = this.friends.get(index);
                if (contact.getUser_uid().equals(uid))
                    return index;
            }
        }
        return -1;
    }

    /**
     * 判断指定uid的是否在好友列表中
     * @param uid 用户uid
     * @return true表示存在，否则不存在
     */
    public boolean containsFriend(String uid) {
        if (this.friends != null) {
            ArrayList<UserEntity> c = this.friends.getDataList();
            Iterator<UserEntity> i = c.iterator();
            while (i.hasNext()) {
                UserEntity contact = i.next();
                if (contact.getUser_uid().equals(uid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks only the uid map, which addFriendAt uses to decide whether an older copy must be
     * removed first.
     */
    public boolean isCached(String uid) {
        return friendsByUid.containsKey(uid);
    }

    /**
     * 从本地SQLite数据库加载好友列表
     *
     * @param ownerUid 本地用户UID
     */
    public void loadFriendsFromLocal(String ownerUid) {
        // Nothing is read when the uid is null or empty, or when the list was already loaded since
        // the last clear; each case logs a different message.
        if (ownerUid == null || ownerUid.isEmpty()||this.loaded) {
            if(ownerUid == null || ownerUid.isEmpty()){
                Log.w(TAG, "loadFriendsFromLocalDB失败：ownerUid为空");
            }else{
                Log.d(TAG, "已从本地数据库加载过，跳过");
            }
            return;
        }
        try {
            FriendStore friendStore = FriendStore.getInstance(context);
            List<UserEntity> localFriends = friendStore.loadAllFriends(ownerUid);
            // An empty result leaves the current in-memory list as it is; a non-empty one is
            // copied into a new ArrayList before setFriends takes it.
            if (localFriends != null && !localFriends.isEmpty()) {
                // 设置到内存缓存
                this.setFriends(new ArrayList<>(localFriends));
                Log.d(TAG, "从本地数据库加载好友列表成功，共 " + localFriends.size() + " 个好友");
            } else {
                Log.d(TAG, "本地数据库中没有好友数据");
            }
            // Reached only when no exception was thrown, so a failed read leaves loaded false and
            // a later call tries again.
            loaded = true ;
        }catch (Exception e) {
            Log.e(TAG, "loadFriendsFromLocalDB异常: " + e.getMessage(), e);
        }
    }

    /**
     * Changes each friend object in place and sends no observer notification.
     */
    public void markAllOffline() {
        if (this.friends != null) {
    		ArrayList<UserEntity> c = this.friends.getDataList();
    		Iterator<UserEntity> i = c.iterator();
    		while (i.hasNext()) {
    			UserEntity contact = i.next();
    			contact.offline();
    		}
    	}
    }

    public void addFriendAt(int toPos, UserEntity onePutinSnapshot) {

        // Replacing a friend keeps a single copy: an existing entry with the same uid is removed,
        // with notification, before the new one is inserted at toPos. For example, with [A, B, C]
        // and a new B at 0, B is removed from index 1 and then inserted at 0, giving [B, A, C].
        String fuid = onePutinSnapshot.getUser_uid();
        // 如果该好友信息已存在，则先删除之再继续进行正常的添加流程
        if (isCached(fuid)) {
            // The map can report the uid as cached while the list lacks it, so -1 is checked
            // before removing.
            int index = indexOfFriend(fuid);
            if (index != -1) {
                // 在数据模型里删除该好友信息
                removeFriendAt(index, fuid);
            }
            Log.d(TAG, fuid + "已存在好友列表中，本次将先将老的从数据模型中删除后，再继续正常逻辑。");
        }

        this.friends.add(toPos, onePutinSnapshot);// 放入list集合中
        friendsByUid.put(fuid, onePutinSnapshot);// put到Map里
    }

    /**
     * Inserts at the head of the list, index 0.
     */
    public void appendFriend(UserEntity onePutinSnapshot) {
        addFriendAt(0, onePutinSnapshot);// 放入list集合中
    }
    public void setFriends(ArrayList<UserEntity> friends_) {
        // putData is told not to notify. Afterwards a single update of type unknow is sent,
        // carrying the last element, so observers refresh once per batch; an empty list sends
        // nothing. The map then gains or overwrites one entry per non-null friend and keeps
        // entries for uids absent from the new list.
        this.friends.putData(friends_, false);//此处传false不自动通知此list的观察者们

        // 数据放入后只统一通知一次观察者
        if (friends.getDataList().size() > 0)
            friends.notifyObservers(new ArrayListObservable.ObservableUpdate(ArrayListObservable.UpdateTypeToObserver.unknow, friends.get(friends.getDataList().size() - 1)));

        // 以下代码用于将Map中的数据也随之更新
        for (UserEntity p : friends_)
            if (p != null)
                friendsByUid.put(p.getUser_uid(), p); // put到Map里
    }

    public void refreshFriends(Context baseContext) {
        // LoadFriendsTask runs with the given context. Its callback replaces the list, then
        // persists it when both the owner uid and the list are non-null.
        new LoadFriendsTask(baseContext) {
            @Override
            protected void onFriendsLoaded(ArrayList<UserEntity> list) {
                setFriends(list);
                // ★ 自动持久化到本地数据库
                String ownerUid = FriendCache.getOwnerUid(FriendCache.this);
                if (ownerUid != null && list != null) {
                    saveFriendsAsync(list, ownerUid);
                }
                Log.d(TAG, "好友列表刷新成功，共 " + (list != null ? list.size() : 0) + " 个好友，已保存到本地数据库");
            }
        }.execute();
    }

    public boolean removeFriendAt(int index, String uid) {
        return removeAt(index, uid, true);
    }

    public boolean removeFriend(String uid) {
        boolean ret = true;
        int index = indexOfFriend(uid);
        ret = removeFriendAt(index, uid);
        return ret;
    }


    // ==================== 其它界面使用的读取方法 ====================

    public ArrayListObservable<UserEntity> getFriendListModel() {
        return friends;
    }

    public ArrayListObservable<UserEntity> getFriendsModel() {
        return friends;
    }

    public ArrayListObservable<UserEntity> getFriendList() {
        return friends;
    }

    /**
     * 当前好友列表的一份拷贝，供后台线程读取。
     */
    public ContactsSnapshot getContactsSnapshot() {
        // Copies the list's references into a new ArrayList, so later adds or removes in the cache
        // do not show in the snapshot, while changes made to a friend object do.
        return new ContactsSnapshot(new ArrayList<>(friends.getDataList()));
    }

    public UserEntity getFriendInfo(String uid) {
        return findFriend(uid);
    }

    public UserEntity getFriendInfoByUid(String uid) {
        return findFriend(uid);
    }

    public ArrayListObservable<UserEntity> getFriendsData() {
        return friends;
    }

    public ArrayListObservable<UserEntity> getFriendsList() {
        return friends;
    }

    public ArrayListObservable<UserEntity> getRosterData() {
        return friends;
    }

    public boolean hasFriend(String uid) {
        return containsFriend(uid);
    }

    public boolean isUserInRoster(String uid) {
        return containsFriend(uid);
    }

    public UserEntity getFriendByUid(String uid) {
        return findFriend(uid);
    }

    public UserEntity findUser(String uid) {
        return findFriend(uid);
    }

    public UserEntity getUser(String uid) {
        return findFriend(uid);
    }

    public boolean isFriend(String uid) {
        return containsFriend(uid);
    }

    /**
     * 登录后先从本地库载入该账号的好友列表。
     */
    public void init(String ownerUid) {
        // Meant to run once the local user is known; it reads the store only the first time after
        // construction or clear.
        loadFriendsFromLocal(ownerUid);
    }

    /**
     * 从服务端刷新好友列表。
     */
    public void load(Context baseContext) {
        refreshFriends(baseContext);
    }

    /**
     * 退出登录时清空内存中的好友数据（下次登录可重新从本地库载入）。
     */
    public void clear() {
        // The backing ArrayList is cleared directly, so this step sends no observer update.
        this.friends.getDataList().clear();
        this.friendsByUid.clear();
        this.loaded = false;
    }

    /**
     * Wraps the list it is given and hands back that same list from its getter.
     */
    public static class ContactsSnapshot {
        private final List<UserEntity> friendList;

        public ContactsSnapshot(List<UserEntity> friendList) {
            this.friendList = friendList;
        }

        public List<UserEntity> getFriendList() {
            return friendList;
        }
    }

    /**
     * 获取当前登录用户UID（FriendCache自行读取）
     *
     * @param cache FriendCache实例
     * @return 当前登录用户UID，未登录返回null
     */
    static String getOwnerUid(FriendCache cache) {
        // Static package-level access to the private uid reader, used by the LoadFriendsTask
        // callback in refreshFriends.
        return cache.readLocalUid();
    }
}
