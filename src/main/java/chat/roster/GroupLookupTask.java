/*
 * Opens a group's info screen. openGroupInfo uses a passed entity directly; otherwise, when online
 * with a known local user, it queries the group's members over HTTP in this task, and failing that
 * it falls back to the group cache. When the query returns a group, membership decides the
 * outcome: as a member, the group is updated in the cache and its info screen opens. As a
 * non-member, the group is removed from the cache and a not-found dialog appears, and the same
 * dialog covers an empty or unparsable response.
 */
package chat.roster;

import android.app.Activity;
import android.util.Log;

import app.chat.util.ActivityIntents;
import app.ui.AsyncFileTask;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import session.SessionManager;

public class GroupLookupTask extends AsyncFileTask {
    private final static String TAG = "GroupLookupTask";

    private String groupId = null;
    private String myUserId = null;

    public GroupLookupTask(Activity context) {
        super(context, context.getString(R.string.general_loading));
    }

    /**
     * 打开群信息。如果重载参数中传递的glGroupEntity不为null，则直接打开不发起网络请求。
     *
     * @param context
     * @param groupId
     * @param glGroupEntity
     */
    public static void openGroupInfo(final Activity context, final String groupId,
                                     final GroupEntity glGroupEntity) {
        if (glGroupEntity != null) {
            // Request code 1007 is used on every path that opens the group info screen.
            context.startActivityForResult(ActivityIntents.createGroupInfoIntent(context, glGroupEntity), 1007);
        } else {
            UserEntity u;
            // The network query runs only when online with a local user; either missing falls
            // through to the cache lookup.
            if (SessionManager.getInstance().isOnline()) {
                u = MyApplication.getInstance().getAppHelper().getLocalUserInfo();
                if (u != null) {
                    // The argument order, group id then user uid, matches what doInBackground
                    // reads.
                    new GroupLookupTask(context).execute(groupId, u.getUser_uid());
                    return;
                }
            }
            GroupCache cache = MyApplication.getInstance().getAppHelper().getGroupsProvider();
            if (cache != null) {
                GroupEntity gE = cache.findGroup(groupId);
                if (gE != null) {
                    context.startActivityForResult(ActivityIntents.createGroupInfoIntent(context, gE), 1007);
                    return;
                }
            }
            // Shown when the group is neither queried online nor found in the cache.
            WidgetUtils.showToast(context, context.getResources().getString(R.string.chat_message_send_error),
                    WidgetUtils.ToastType.WARN);
        }
    }

    @Override
    protected DataFromServer doInBackground(Object... params) {
        // Both ids are kept in fields only so that onSuccess can log them.
        groupId = (String) params[0];
        myUserId = (String) params[1];

        return HttpRestHelper.queryGroupMember(groupId, myUserId);
    }

    @Override
    protected void onSuccess(Object httpResponseJSONStr) {
        // A null response, an entity that fails to parse, or a group the user is no longer in all
        // end at the dialog below.
        if (httpResponseJSONStr != null) {
            GroupEntity glGroupEntity = HttpRestHelper.parseGroupEntityRaw((String) httpResponseJSONStr);
            if (glGroupEntity != null) {
                // Membership comes from the freshly parsed server data, not from the cache.
                boolean iAmInGroup = glGroupEntity.myselfIsInGroup();
                if (iAmInGroup) {
                    Log.i(TAG, "【查询群信息】gid=" + groupId + ", myUserId=" + myUserId
                            + " 【结果：YES-我在此群内】(" + "尝试更新群列表缓存中的信息为最新）");

                    // 更新缓存中相关的群信息

                    MyApplication.getApp(context).getAppHelper().getGroupsProvider()
                            .updateGroup(glGroupEntity);

                    // 打开群信息界面
                    ((Activity) context).startActivityForResult(ActivityIntents.createGroupInfoIntent(context, glGroupEntity), 1007);
                    // Returning here skips the not-found dialog.
                    return;
                } else {
                    // 已不在此群内，清除该群的缓存
                    Log.i(TAG, "【查询群信息】gid=" + groupId + ", myUserId=" + myUserId
                            + " 【结果：NO-我已不在此群内！】(" + "尝试清除群列表缓存中的记录）");

                    // Drops the stale cache entry, then falls through to the dialog.
                    MyApplication.getApp(context).getAppHelper().getGroupsProvider()
                            .removeGroup(glGroupEntity.getG_id());
                }
            }
        }

        new AlertDialogs.AlertDialogBuilder(context)
                .setTitle(R.string.general_tip)
                .setMessage("没有查到该群信息，该群已解散或您已不在群内！")
                .setNegativeButton(R.string.general_ok, null).show();
    }
}
