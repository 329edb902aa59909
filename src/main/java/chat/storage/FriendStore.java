/*
 * Keeps each owner's friend list in the "friends_list" table, one row per friend, with rows tagged
 * by the owner's uid. A UserEntity is flattened into column values by buildFriendValues and
 * rebuilt column by column in loadAllFriends, so the two sets of column names must stay in step.
 * The public read and write methods other than clearAllFriends wrap their work in open() and a
 * close() in a finally block. clearAllFriends does neither and runs inside the open() made by
 * saveAllFriends. One shared instance is created lazily through getInstance.
 */
package chat.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;
import java.util.List;

public class FriendStore extends BaseDao {
    private static final String TAG = "FriendStore";
    /**
     * volatile makes a thread that skips the lock in getInstance see a fully constructed store,
     * not a half-built one.
     */
    private static volatile FriendStore instance;
    
    private FriendStore(Context context) {
        super(context);
    }

    /**
     * Stores an empty string in place of each null text field, so loads give "" rather than null
     * for those columns. live_status is stored as given. friend_uid gets no default, so callers
     * such as saveFriend check it first.
     */
    private ContentValues buildFriendValues(UserEntity user, String ownerUid) {
        ContentValues cv = new ContentValues();
        cv.put("owner_uid", ownerUid);
        
        cv.put("friend_uid", user.getUser_uid());
        cv.put("nickname", user.getNickname() != null ? user.getNickname() : "");
        cv.put("user_mail", user.getUser_mail() != null ? user.getUser_mail() : "");
        cv.put("user_sex", user.getUser_sex() != null ? user.getUser_sex() : "");
        cv.put("avatar_file", user.getUserAvatarFileName() != null ? user.getUserAvatarFileName() : "");
        cv.put("whats_up", user.getWhatsUp() != null ? user.getWhatsUp() : "");
        cv.put("user_desc", user.getUserDesc() != null ? user.getUserDesc() : "");
        cv.put("user_type", user.getUserType() != null ? user.getUserType() : "");
        cv.put("live_status", user.getLiveStatus());
        cv.put("friend_remark", user.getFriendRemark() != null ? user.getFriendRemark() : "");
        cv.put("friend_mobile", user.getFriendMobileNum() != null ? user.getFriendMobileNum() : "");
        cv.put("friend_more_desc", user.getFriendMoreDesc() != null ? user.getFriendMoreDesc() : "");
        cv.put("register_time", user.getRegister_time() != null ? user.getRegister_time() : "");
        cv.put("latest_login_time", user.getLatest_login_time() != null ? user.getLatest_login_time() : "");

        return cv;
    }

    @Override
    public String getTableName() {
        return "friends_list";
    }

    /**
     * Double-checked locking: the outer check skips the lock once the store exists. The inner
     * check stops two threads that both saw null from each building a store. The context passed on
     * later calls is ignored.
     */
    public static FriendStore getInstance(Context context) {
        if (instance == null) {
            synchronized (FriendStore.class) {
                if (instance == null) {
                    instance = new FriendStore(context);
                }
            }
        }
        return instance;
    }
    
    /**
     * Returns an empty list when ownerUid is null or empty. If an exception is thrown while
     * reading, the rows mapped so far are returned.
     */
    public List<UserEntity> loadAllFriends(String ownerUid) {
        List<UserEntity> friends = new ArrayList<>();
        if (ownerUid == null || ownerUid.isEmpty()) {
            Log.w(TAG, "loadAllFriends失败：ownerUid为空");
            return friends;
        }
        
        try {
            open();
            // Limits the rows to this owner. Selecting "*" returns every column, and each one is
            // found below by name rather than by position.
            String selection = "owner_uid='" + ownerUid + "'";
            Cursor cursor = query2(new String[]{"*"}, selection);
            
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    UserEntity friend = new UserEntity();
                    // getColumnIndexOrThrow throws if a column is missing, which lands in the
                    // catch block. Each name here mirrors a key written by buildFriendValues.
                    friend.setUser_uid(cursor.getString(cursor.getColumnIndexOrThrow("friend_uid")));
                    friend.setNickname(cursor.getString(cursor.getColumnIndexOrThrow("nickname")));
                    friend.setUser_mail(cursor.getString(cursor.getColumnIndexOrThrow("user_mail")));
                    friend.setUser_sex(cursor.getString(cursor.getColumnIndexOrThrow("user_sex")));
                    friend.setUserAvatarFileName(cursor.getString(cursor.getColumnIndexOrThrow("avatar_file")));
                    friend.setWhatsUp(cursor.getString(cursor.getColumnIndexOrThrow("whats_up")));
                    friend.setUserDesc(cursor.getString(cursor.getColumnIndexOrThrow("user_desc")));
                    friend.setUserType(cursor.getString(cursor.getColumnIndexOrThrow("user_type")));
                    friend.setLiveStatus(cursor.getInt(cursor.getColumnIndexOrThrow("live_status")));
                    friend.setFriendRemark(cursor.getString(cursor.getColumnIndexOrThrow("friend_remark")));
                    friend.setFriendMobileNum(cursor.getString(cursor.getColumnIndexOrThrow("friend_mobile")));
                    friend.setFriendMoreDesc(cursor.getString(cursor.getColumnIndexOrThrow("friend_more_desc")));
                    friend.setRegister_time(cursor.getString(cursor.getColumnIndexOrThrow("register_time")));
                    friend.setLatest_login_time(cursor.getString(cursor.getColumnIndexOrThrow("latest_login_time")));

                    friends.add(friend);
                }
                cursor.close();
            }
            
            Log.d(TAG, "从本地数据库加载好友列表成功，共 " + friends.size() + " 个好友");
        } catch (Exception e) {
            Log.e(TAG, "loadAllFriends异常: " + e.getMessage(), e);
        } finally {
            // Runs on every path after open(), including when mapping a row throws.
            close();
        }
        return friends;
    }

    /**
     * Inserts one row and reports success only when insert2 returns something other than -1.
     * Unlike saveAllFriends, it does not first remove the owner's existing rows.
     */
    public boolean saveFriend(UserEntity entity, String ownerUid) {
        if (entity == null || ownerUid == null || entity.getUser_uid() == null) {
            Log.w(TAG, "saveFriend失败：参数无效");
            return false;
        }
        try {
            open();
            ContentValues cv = buildFriendValues(entity, ownerUid);
            long result = insert2("friends_list", null, cv);
            return result != -1;
        } catch (Exception e) {
            Log.e(TAG, "saveFriend异常: " + e.getMessage(), e);
            return false;
        } finally {
            close();
        }
    }

    /**
     * Replaces the owner's whole list: all of that owner's rows are deleted, then one row is
     * inserted per entry. A null or empty list leaves the owner with no rows and returns true. A
     * failed insert clears the success flag, but the loop still writes the rest. For example, with
     * 3 friends where the 2nd insert returns -1, 2 rows are stored and the method returns false.
     */
    public boolean saveAllFriends(List<UserEntity> friends, String ownerUid) {
        if (ownerUid == null || ownerUid.isEmpty()) {
            Log.w(TAG, "saveAllFriends失败：ownerUid为空");
            return false;
        }
        
        boolean success = true;
        try {
            open();
            // Runs while the store is already open from the line above. Its boolean result is not
            // checked; ownerUid was already validated, so the empty-id case cannot trigger here.
            clearAllFriends(ownerUid);
            
            if (friends != null && !friends.isEmpty()) {
                for (UserEntity friend : friends) {
                    ContentValues cv = buildFriendValues(friend, ownerUid);
                    
                    long result = insert2("friends_list", null, cv);
                    if (result == -1) {
                        success = false;
                    }
                }
                
                Log.d(TAG, "保存好友列表到本地数据库完成，共 " + friends.size() + " 个好友");
            } else {
                Log.d(TAG, "好友列表为空，已清空本地数据");
            }
        } catch (Exception e) {
            Log.e(TAG, "saveAllFriends异常: " + e.getMessage(), e);
            success = false;
        } finally {
            close();
        }
        
        return success;
    }
    
    /**
     * Returns true once delete2 returns without throwing, whether or not any row matched.
     */
    public boolean clearAllFriends(String ownerUid) {
        if (ownerUid == null || ownerUid.isEmpty()) {
            return false;
        }
        
        try {
            String whereClause = "owner_uid='" + ownerUid + "'";
            delete2("friends_list", whereClause);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "clearAllFriends异常: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Returns true only when at least one row was removed. A friend not stored, or an exception,
     * gives false. Empty strings pass the null check.
     */
    public boolean deleteFriend(String friendUid, String ownerUid) {
        if (friendUid == null || ownerUid == null) {
            Log.w(TAG, "deleteFriend失败：参数无效");
            return false;
        }
        
        try {
            open();
            String where = "owner_uid='" + ownerUid + "' AND friend_uid='" + friendUid + "'";
            long result = delete2("friends_list", where);
            if (result > 0) {
                Log.d(TAG, "删除好友成功：friendUid=" + friendUid);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "deleteFriend异常: " + e.getMessage(), e);
        } finally {
            close();
        }
        return false;
    }
}
