/*
 * Fetches the friend requests addressed to the logged-in user in the background. Back on the main
 * thread it counts the requests newer than the last recorded time, stores that count and, when any
 * are unread, records an alarm for the newest requester. queryFriendRequests can also be called on
 * its own.
 */
package chat.roster;

import android.content.Context;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

import app.chat.util.PreferencesToolkits;
import task.BackgroundTask;
import util.StringUtils;

/**
 * 好友请求接口：查询发给当前用户的好友请求；登录后执行时据此刷新未读好友请求数和首页的“新朋友”会话。
 */
public class FriendsApi extends BackgroundTask {
    private final Context context;

    public FriendsApi(Context context) {
        this.context = context;
    }

    /**
     * 查询发给当前用户的好友请求（请求者列表，最新的在前；附言在 ex1，请求时间在 ex10）。须在后台线程调用。
     */
    public static DataFromServer queryFriendRequests(Context context) {
        UserEntity me = MyApplication.getApp(context).getAppHelper().getLocalUserInfo();
        // Without a logged-in user there is no uid to query, so a default failed result is
        // returned instead of calling the server.
        if (me == null)
            return DataFromServer.createDefaultFailed();
        return HttpRestHelper.queryFriends(me.getUser_uid());
    }

    @Override
    protected Object doInBackground(Object... params) {
        return queryFriendRequests(context);
    }

    /**
     * 比上次查看好友请求列表时更新的请求算作未读。
     */
    @Override
    protected void onPostExecute(Object result) {
        DataFromServer dfs = (DataFromServer) result;
        if (dfs == null || !dfs.isSuccess() || dfs.getReturnValue() == null)
            return;
        ArrayList<UserEntity> requests = HttpRestHelper.parseUserList((String) dfs.getReturnValue());
        // An empty or unparsable list leaves the counter and the alarm untouched.
        if (requests == null || requests.isEmpty())
            return;
        long lastRecordTime = PreferencesToolkits.getLastRecordTime(context);
        int unread = 0;
        for (UserEntity ue : requests) {
            // The request time in ex10 is compared with the last record time. With lastRecordTime
            // 1000, request times 1500, 800 and 1200 give unread = 2.
            if (StringUtils.parseLong(ue.getEx10()) > lastRecordTime)
                unread++;
        }
        // The counter is set to the fresh count, including 0, rather than incremented.
        MyApplication.getApp(context).getAppHelper().getFriendReqCounter().set(unread, true);
        if (unread > 0) {
            // Index 0 is taken as the newest because the server returns requests newest first.
            UserEntity latest = requests.get(0);
            MyApplication.getApp(context).getAppHelper().getAlarmCache().putFriendReqAlarm(latest.getUser_uid()
                    , latest.getNickname(), StringUtils.parseLong(latest.getEx10()), unread, true, false);
        }
    }
}
