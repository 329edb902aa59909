/*
 * Keeps the in-memory list of the user's groups in one observable list that list screens can
 * watch, and offers lookups, inserts, replacements, removals and change notifications on it.
 * Lookups by group id scan the list in order. Two calls load from the server through
 * GroupsLoadTask: loadGroupsFromServer appends the results, while load clears the list first. The
 * dirty flag, set by markDirty, makes update(int, boolean) reload instead of only notifying.
 * Static helpers resolve nicknames and group ownership from the local user's info and the
 * application's group cache.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

import app.chat.util.CommonUtils;

import task.GroupsLoadTask;

import util.StringUtils;

public class GroupCache {

    private static final String logTag = "i";

    /**
     * The single list that all instance methods read and write; entries are GroupEntity objects
     * cast on read.
     */
    private ArrayListObservable groups = new ArrayListObservable();

    /** 群列表是否需要重新从服务端加载 */
    private boolean dirty = false;

    public GroupCache() {
    }

    /**
     * Builds a standalone entity with id "-1" and does not add it to the list.
     */
    public static GroupEntity createWorldGroup() {
        GroupEntity worldGroup = new GroupEntity();
        worldGroup.setG_id("-1");
        worldGroup.setG_name("世界频道");
        return worldGroup;
    }

    public ArrayListObservable getGroups() {
        return this.groups;
    }

    public static DataFromServer getCurrentUserData(Context context) {
        // With no local user info, an unrecoverable-error dialog is shown and a default failed
        // result is returned without querying the server.
        UserEntity rosterElementEntity = MyApplication.getApp(context).getAppHelper().getLocalUserInfo();
        if (rosterElementEntity == null) {
            CommonUtils.showUnrecoverableErrorDialog(context);
            return DataFromServer.createDefaultFailed();
        }

        return HttpRestHelper.queryGroupInfo(rosterElementEntity.getUser_uid());
    }

    // Falls back to the local user's nickname when the given one is empty
    public static String getUserNickname(Context context, String uid) {
        // A non-empty value is returned as is; with no local user info the result is "".
        if (!StringUtils.isEmpty(uid, true)) {
            return uid;
        }

        UserEntity rosterElementEntity = MyApplication.getApp(context).getAppHelper().getLocalUserInfo();
        if (rosterElementEntity != null) {
            return rosterElementEntity.getNickname();
        } else {
            return "";
        }
    }

    public static String getGroupMemberNickname(Context context, String gid) {
        // Uses the cached group's in-group nickname and falls back through getUserNickname. For
        // example, an uncached group gives a null nickname and so the local user's nickname. Any
        // exception is logged and gives null.
        try {
            GroupEntity group = (GroupEntity) MyApplication.getInstance().getAppHelper().getGroupCache()
                    .findGroup(gid);
            String str = group != null ? group.getNickname_ingroup() : null;
            return getUserNickname(context, str);
        } catch (Exception e) {
            Log.w(logTag, e);
        }
        return null;
    }

    public static String pickNonBlank(String localuser, String remoteuser) {
        // The remote value wins whenever it is not empty; otherwise the local one is returned
        // unchecked.
        if (!StringUtils.isEmpty(remoteuser, true)) {
            return remoteuser;
        }
        return localuser;
    }


    public static boolean isCurrentUser(String userid) {
        // Compares with equals on the local uid, so a null userid gives false.
        return MyApplication.getInstance().getAppHelper().getLocalUserInfo().getUser_uid().equals(userid);
    }

    public static boolean isGroupOwner(String gid) {
        // An uncached group id gives false.
        GroupEntity GroupEntity = MyApplication.getInstance().getAppHelper().getGroupCache().findGroup(gid);

        if (GroupEntity != null) {
            String g_owner_user_uid = GroupEntity.getG_owner_user_uid();
            return isCurrentUser(g_owner_user_uid);
        }
        return false;
    }


    public boolean isValidIndex(int index) {
        // Valid indexes run from 0 to size-1, so an empty list rejects every index.
        if (index < 0 || index > this.groups.getDataList().size() - 1) {
            return false;
        }
        return true;
    }


    public String getGroupImageVersion(String groupId) {
        GroupEntity group = findGroup(groupId);
        // A timestamp of 0 or less counts as no version, and AvatarLoader then loads without a
        // signature.
        if (group != null && group.getGroupImageUpdateTimestamp() > 0) {
            return String.valueOf(group.getGroupImageUpdateTimestamp());
        }
        return null;
    }

    public GroupEntity findGroup(String group_id) {
        if (this.groups != null) {
            // Returns the first entry whose id matches.
            for (GroupEntity g : (ArrayList<GroupEntity>) this.groups.getDataList()) {
                if (g.getG_id().equals(group_id))
                    return g;
            }
        }
        return null;
    }


    public int indexOfGroup(String group_id) {
        if (this.groups != null) {
            for (int i = 0; i < this.groups.getDataList().size(); i++) {
                // Scans in the same order as findGroup, so the index returned points at the same
                // entry findGroup would return.
                if (((GroupEntity) this.groups.get(i)).getG_id().equals(group_id))
                    return i;
            }
        }
        return -1;
    }

    public boolean containsGroup(String group_id) {
        return (findGroup(group_id) != null);
    }

    /**
     * When the id is already cached, the group replaces that entry at its position and the given
     * index is ignored.
     */
    public void putGroupAt(int index, GroupEntity group) {
        if (containsGroup(group.getG_id())) {
            // The position is kept on replacement: with [A,B,C], putGroupAt(0, B') removes index 1
            // and inserts at 1, giving [A,B',C].
            int at = indexOfGroup(group.getG_id());
            this.groups.remove(at, false);
            this.groups.add(at, group);
        } else {

            // addGroup passes 0, so new groups go to the head of the list.
            this.groups.add(index, group);
        }
    }


    public void addGroup(GroupEntity group) {
        putGroupAt(0, group);
    }


    public void addGroups(ArrayList<GroupEntity> groups) {
        // The bulk add runs with the flag false, then one add notification is sent carrying only
        // the last entry of the list. Because the check is on the whole list, an empty result
        // added to a non-empty list still notifies, with the old last entry.
        this.groups.addAll(groups, false);
        if (this.groups.getDataList().size() > 0) {
            GroupEntity lastGroup = (GroupEntity) this.groups.get(this.groups.getDataList().size() - 1);
            ArrayListObservable.ObservableUpdate observableUpdate = new ArrayListObservable.ObservableUpdate(ArrayListObservable.UpdateTypeToObserver.add, lastGroup);
            this.groups.notifyUpdate(observableUpdate);
        }
    }


    public void refreshGroupImageTimestamp(GroupEntity groupData) {
        if (groupData != null) {
            // Setting the timestamp to now changes getGroupImageVersion's result, so
            // AvatarLoader's next group-avatar load uses a new signature and fetches the image
            // again.
            groupData.setGroupImageUpdateTimestamp(System.currentTimeMillis());
            Log.v(logTag, "注意：正在刷新群id=" + groupData.getG_id() + ", gname=" + groupData.getG_name() + " 的GroupImageUpdateTimestamp！");
        }
    }

    public void loadGroupsFromServer(Context context) {
        // Appends to whatever is already cached, unlike load.
        GroupsLoadTask worldLoadTask = new GroupsLoadTask(context) {
            @Override
            protected void onGroupsLoaded(ArrayList result) {
                addGroups(result);
            }
        };
        worldLoadTask.execute(new String[0]);
    }


    public boolean removeGroupAt(int index, boolean needUpdate) {
        // An invalid index, such as -1 from indexOfGroup for an unknown id, returns false and
        // leaves the list unchanged.
        if (isValidIndex(index)) {
            Object removeObj = this.groups.remove(index,
                    needUpdate);
            return (removeObj != null);
        }
        return false;
    }


    public boolean removeGroup(String group_id) {
        // Removing by id alone always passes true for needUpdate.
        return removeGroupById(group_id, true);
    }


    public boolean removeGroupById(String group_id, boolean needUpdate) {
        int index = indexOfGroup(group_id);
        return removeGroupAt(index, needUpdate);
    }

    public int getGroupCount() {
        return this.groups.getDataList().size();
    }


    public void updateGroup(GroupEntity group) {
        if (group != null) {
            GroupEntity origGroup = findGroup(group.getG_id());
            if (origGroup != null) {
                // Merges the new data into the cached instance and sends no notification; putGroup
                // and update(GroupEntity) notify afterwards.
                origGroup.update(group);
            }
        }
    }

    // ==================== 其它界面使用的读取与维护方法 ====================

    public GroupEntity getGroup(String gid) {
        return findGroup(gid);
    }

    public GroupEntity getGroupInfo(String gid) {
        return findGroup(gid);
    }

    public GroupEntity getGroupInfoByGid(String gid) {
        return findGroup(gid);
    }

    public GroupEntity getGroupInfoById(String gid) {
        return findGroup(gid);
    }

    public GroupEntity getLocalGroupInfo(String gid) {
        return findGroup(gid);
    }

    /**
     * Each of these getters returns the same live list object held in the field, not a copy.
     */
    public ArrayListObservable getGroupList() {
        return this.groups;
    }

    public ArrayListObservable getGroupsData() {
        return this.groups;
    }

    public ArrayListObservable getGroupsList() {
        return this.groups;
    }

    public ArrayListObservable getGroupsListData() {
        return this.groups;
    }

    public int size() {
        return getGroupCount();
    }

    public int indexOf(String gid) {
        return indexOfGroup(gid);
    }

    public boolean remove(int index, boolean needUpdate) {
        return removeGroupAt(index, needUpdate);
    }

    /**
     * A null group removes nothing.
     */
    public boolean removeGroup(GroupEntity group, boolean needUpdate) {
        return group != null && removeGroupById(group.getG_id(), needUpdate);
    }

    /**
     * 已缓存的群就地更新，否则加到列表头部。
     */
    public void putGroup(GroupEntity group) {
        if (group == null)
            return;
        if (containsGroup(group.getG_id())) {
            updateGroup(group);
            // A changed group is announced with the unknow update type and the group as payload; a
            // new group reaches observers through addGroup and putGroupAt instead.
            notifyGroupChanged(group);
        } else {
            addGroup(group);
        }
    }

    public void notifyGroupChanged(GroupEntity group) {
        this.groups.notifyUpdate(new ArrayListObservable.ObservableUpdate(ArrayListObservable.UpdateTypeToObserver.unknow, group));
    }

    public void update(GroupEntity group) {
        updateGroup(group);
        notifyGroupChanged(group);
    }

    /**
     * 标记群列表需要重新从服务端加载（在下次 update 时加载）。
     */
    public void markDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * 群列表被标记过时重新加载，否则只通知观察者刷新。
     */
    public void update(int updateType, boolean notify) {
        if (dirty) {
            // When dirty, the notify flag is not used; the reload runs with the application as
            // context.
            load(MyApplication.getInstance());
        } else if (notify) {
            // The null payload tells observers that something changed without naming a group.
            this.groups.notifyUpdate(new ArrayListObservable.ObservableUpdate(ArrayListObservable.UpdateTypeToObserver.unknow, null));
        }
    }

    /**
     * 登录后（重新）从服务端加载群列表，加载结果替换现有列表。
     */
    public void load(Context context) {
        // The flag is cleared before the task starts, so a markDirty(true) made while the load is
        // running stays set for the next update.
        dirty = false;
        new GroupsLoadTask(context) {
            @Override
            protected void onGroupsLoaded(ArrayList result) {
                // Clearing happens inside the callback, so the old list stays visible until the
                // server results arrive.
                groups.clear(false);
                addGroups(result);
            }
        }.execute(new String[0]);
    }
}
