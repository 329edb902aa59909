/*
 * Deletes a friend through an HTTP request in the background, then updates local state when the
 * result arrives. executeDelete records the first user argument in targetUser, which
 * onDeleteResult later reads, so the result handling relies on the background step having run. On
 * success it removes the friend's alarm entry and drops the friend from the friend cache, showing
 * a toast only if that removal succeeds, and then reopens the main screen. On failure it shows a
 * toast with the server's return value.
 */
package chat.roster;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.text.MessageFormat;

import task.BackgroundTask;

public class FriendDeleteTask extends BackgroundTask {
    private final static String TAG = "FriendDeleteTask";

    /**
     * Set only by executeDelete; onDeleteResult uses it for the uid and the display name.
     */
    private UserEntity targetUser = null;
    private final Context context;

    public FriendDeleteTask(Context context) {
        this.context = context;
    }

    /**
     * Sends the local user's uid and the target's uid. A null user gives null, which
     * onDeleteResult treats as a failure.
     */
    private DataFromServer requestDeleteFriend(UserEntity userToDelete) {
        if (userToDelete != null) {
            return HttpRestHelper.requestFriend(
                    MyApplication.getApp(context).getAppHelper().getLocalUserInfo().getUser_uid(),
                    userToDelete.getUser_uid());
        } else
            return null;
    }

    @Override
    protected Object doInBackground(Object[] os) {
        // The cast requires the argument array to actually be a UserEntity[].
        return executeDelete((UserEntity[]) os);
    }

    @Override
    protected void onPostExecute(Object result) {
        onDeleteResult((DataFromServer) result);
    }

    protected DataFromServer executeDelete(UserEntity... params) {
        // Only the first user is deleted; a null or empty argument gives null, with no request
        // sent.
        if (params != null && params.length > 0) {
            targetUser = params[0];
            return requestDeleteFriend(targetUser);
        }
        return null;
    }

    protected void onDeleteResult(DataFromServer retInfo) {
        // Any exception during result handling is logged as a warning and swallowed.
        try {
            // 如果删除好友成功
            if (retInfo != null && retInfo.isSuccess()) {
                // 清除好友闪烁提醒
                int alarmIdx = MyApplication.getApp(context).getAppHelper().getAlarmsProvider().indexOfAlarm(4,
                        targetUser.getUser_uid());
                // Removes the alarm entry whose index indexOfAlarm found for this friend's uid.
                MyApplication.getApp(context)
                        .getAppHelper()
                        .getAlarmsProvider()
                        .removeAlarmOptional(context, alarmIdx, true, true, true);

                FriendCache friendCache = MyApplication.getApp(context)
                        .getAppHelper()
                        .getFriendsListProvider();
                // removeFriend's result controls both the stored-record deletion and the success
                // toast.
                if (friendCache != null && friendCache.removeFriend(targetUser.getUser_uid())) {
                    // 本地缓存中的"好友信息"一并删除
                    String currentLoginUserId = MyApplication.getApp(context)
                            .getAppHelper()
                            .getLocalUserInfo()
                            .getUser_uid();
                    // The stored record is keyed by both the friend and the current login user.
                    friendCache.deleteFriendAsync(targetUser.getUser_uid(), currentLoginUserId);

                    WidgetUtils.showToast(context, MessageFormat.format(
                            context.getString(R.string.roster_list_delete_return_success),
                            targetUser.getNickNameWithRemark()),
                            WidgetUtils.ToastType.OK);
                }

                // 重新打开主界面，以刷新好友列表
                Intent mIntent1 = new Intent(MyApplication.getInstance().getAppId() + ".main");
                // Runs whether or not the cache removal succeeded; the action is the app id
                // followed by ".main".
                context.startActivity(mIntent1);
            } else {
                // With a null result the return-value slot in the message is an empty string.
                WidgetUtils.showToast(context, MessageFormat.format(
                        context.getString(R.string.roster_list_delete_return_failure),
                        targetUser.getNickNameWithRemark(),
                        retInfo != null ? retInfo.getReturnValue() : ""),
                        WidgetUtils.ToastType.WARN);
            }
        } catch (Exception eee) {
            Log.w(TAG, eee);
        }
    }

}
