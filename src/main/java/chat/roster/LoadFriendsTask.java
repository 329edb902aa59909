/*
 * Background task that loads the friend list through the friend cache. On the main thread it
 * parses a successful response and hands the list to the subclass's onFriendsLoaded.
 */
package chat.roster;

import android.content.Context;

import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

import task.BackgroundTask;

/**
 * 从服务端加载当前用户的好友列表，成功时在主线程上交给 onFriendsLoaded。
 */
public abstract class LoadFriendsTask extends BackgroundTask {
    protected final Context context;

    public LoadFriendsTask(Context context) {
        this.context = context;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return FriendCache.fetchFriends(context);
    }

    @Override
    protected void onPostExecute(Object result) {
        DataFromServer dfs = (DataFromServer) result;
        // A failed, empty or unparsable response is dropped without a callback, so subclasses
        // receive no failure signal.
        if (dfs != null && dfs.isSuccess() && dfs.getReturnValue() != null) {
            ArrayList<UserEntity> friends = HttpRestHelper.parseContactList((String) dfs.getReturnValue());
            if (friends != null) {
                onFriendsLoaded(friends);
            }
        }
    }

    /**
     * Receives a non-null list, which may be empty.
     */
    protected abstract void onFriendsLoaded(ArrayList<UserEntity> list);
}
