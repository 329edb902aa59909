/*
 * Shows a user's profile. openUserInfo opens the local user's own screen or a passed entity
 * directly. Otherwise, when online, it runs this task to fetch the user over HTTP; when offline it
 * can show only a cached friend. doInBackground stores its three arguments in fields that
 * onSuccess and onInviteClick read later. A found user is refreshed in the friend cache when
 * cached, or its alarm entry is updated when not, and then the friend info screen opens. A miss
 * shows either an invite dialog or a plain notice, depending on inviteMode.
 */
package chat.roster;

import android.app.Activity;
import android.content.DialogInterface;

import app.chat.util.ActivityIntents;
import app.ui.AsyncFileTask;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.logic.main.UserInfoFlutterActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import session.SessionManager;

public class UserLookupTask extends AsyncFileTask {
    /**
     * 是否邀请模式，默认：false(精确查找模式：先校验该好友是否本系统的已有用户，如果是，则查之并进入新的用户
     * 查看界面，否则提示用户该好友为非本系统用户），否则：true(邀请模式，如果查找不到，直接进入系统邀请界面）
     */
    private boolean inviteMode = false;

    /** 被查找的用户登录名（如果是邀请模式，则这也是即将被邀请的用户email地址哦） */
    private String lookupKey = null;
    /**
     * Taken from the third task argument and sent with the request.
     */
    private String source = null;

    public UserLookupTask(Activity context) {
        super(context, context.getString(R.string.general_loading));
    }

    /**
     * 打开好友详情。如果重载参数中传递的userEntity不为null，则直接打开不发起网络请求。
     *
     * @param context
     * @param lookupKey
     * @param userEntity
     */
    public static void openUserInfo(final Activity context, final String lookupKey, final UserEntity userEntity) {
        if (MyApplication.getInstance().getAppHelper().isLocalUser(lookupKey)) {
            // The local user gets their own profile screen, with request code 1.
            context.startActivityForResult(UserInfoFlutterActivity.createIntent(context), 1);
        } else if (userEntity != null) {
            // A passed entity is shown without any request.
            context.startActivity(ActivityIntents.createFriendInfoIntent(context, userEntity));
        } else {
            if (SessionManager.getInstance().isOnline()) {
                // The key goes in the third slot, so doInBackground stores it as source and leaves
                // the lookupKey field null; invite mode is off on this path.
                new UserLookupTask(context).execute(false, null, lookupKey);
            } else {
                //从本地查询
                FriendCache friendCache = MyApplication.getInstance().getAppHelper().getFriendsListProvider();
                // When offline, only a cached friend can be shown; anything else ends in the
                // warning toast.
                if (friendCache.isCached(lookupKey)) {
                    UserEntity entity = friendCache.getCachedFriend(lookupKey);
                    if (entity != null) {
                        context.startActivity(ActivityIntents.createFriendInfoIntent(context, entity));
                        return;
                    }
                }
                WidgetUtils.showToast(context, context.getResources().getString(R.string.chat_message_send_error),
                        WidgetUtils.ToastType.WARN);
            }
        }
    }

    @Override
    protected DataFromServer doInBackground(Object... params) {
        // These fields are set only here, so onSuccess and onInviteClick rely on the background
        // step having run.
        inviteMode = (Boolean) params[0];
        lookupKey = (String) params[1];// 如果是邀请模式，则这也代表邀请的用户email地址
        source = (String) params[2];
        return HttpRestHelper.sendFriendMailRequest(inviteMode, lookupKey, source);
    }

    @Override
    protected void onSuccess(Object httpResponseJSONStr) {
        if (httpResponseJSONStr != null) {
            // A null or unparsable response falls through to the not-found handling below.
            UserEntity user = HttpRestHelper.parseUserEntity((String) httpResponseJSONStr);
            if (user != null) {
                FriendCache friendCache = MyApplication.getInstance().getAppHelper().getFriendsListProvider();
                // A cached friend gets fresh data through appendFriend; otherwise only the
                // matching alarm entry's title, summary and avatar are updated.
                if (friendCache != null && friendCache.isCached(user.getUser_uid())) {
                    friendCache.appendFriend(user);
                } else {
                    AlarmCache alarmCache = MyApplication.getInstance().getAppHelper().getAlarmsProvider();
                    if (alarmCache != null) {
                        alarmCache.updateAlarmTitleAndSummary(8, user.getUser_uid(),
                                user.getNickname(),
                                user.getUserAvatarFileName(), true);
                    }
                }

                // The info screen opens only when a context is present; either way the return
                // skips the not-found dialogs.
                if (context != null) {
                    context.startActivity(ActivityIntents.createFriendInfoIntent(context, user));
                }

                return;
            }
        }

        // 未查到该用户
        if (context != null) {
            // Invite mode offers to invite the missing user; otherwise a plain notice is shown.
            if (inviteMode) {
                AlertDialogs.AlertDialogBuilder alertBuilder = new AlertDialogs.AlertDialogBuilder(context);
                alertBuilder.setTitle(R.string.sns_find_firend_form_mail_not_exist)
                        .setMessage(R.string.sns_find_firend_form_mail_not_exist_tip)
                        .setPositiveButton(R.string.sns_find_firend_form_invite_uid, (di, which) -> onInviteClick(di, which))
                        .setNegativeButton(R.string.general_back, null).show();

            } else {
                AlertDialogs.AlertDialogBuilder alertBuilder = new AlertDialogs.AlertDialogBuilder(context);
                alertBuilder.setTitle(R.string.general_tip)
                        .setMessage(R.string.sns_find_firend_form_uid_not_exist_tip)
                        .setNegativeButton(R.string.general_ok, null).show();
            }
        }
    }

    /**
     * 邀请模式下未查到用户时，点击邀请按钮：打开通过邮件邀请该用户的界面。
     *
     * @param dialog
     * @param which
     */
    private void onInviteClick(DialogInterface dialog, int which) {
        // Reachable only from the invite-mode dialog; lookupKey is passed as the address to
        // invite.
        context.startActivity(ActivityIntents.createInviteFriendByMailIntent((Activity) context, lookupKey));
    }
}
