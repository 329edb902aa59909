/*
 * Does no background work of its own. On the main thread it sends a generic change to the friend
 * list observers and refreshes the alarm cache, so both lists redraw their online state.
 */
package chat.roster;

import android.content.Context;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;

import task.BackgroundTask;

/**
 * 好友在线状态变化后（或登录后）在主线程上通知好友列表和首页消息列表的观察者，使在线圆点刷新。
 * 参数为上线用户的uid（可无）。
 */
public class UserOnlineTask extends BackgroundTask {
    private final Context context;

    public UserOnlineTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPostExecute(Object result) {
        // The unknow type with null data follows the bulk-change form, telling observers to redraw
        // everything rather than one item.
        MyApplication.getApp(context).getAppHelper().getFriendCache().getFriends()
                .notifyObservers(new ArrayListObservable.ObservableUpdate(ArrayListObservable.UpdateTypeToObserver.unknow, null));
        MyApplication.getApp(context).getAppHelper().getAlarmCache().refresh();
    }
}
