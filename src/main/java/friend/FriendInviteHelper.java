/*
 * Runs the add-friend flow. showAddFriend checks the cached friend count against a limit and
 * either shows an alert or goes on to inviteFriend. inviteFriend asks for a verification note in a
 * dialog, sends the request on BackgroundExecutor, and reports the outcome as a toast back on the
 * UI thread.
 */
package friend;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.FriendCache;

import app.chat.ui.FriendRequestApi;
import executor.BackgroundExecutor;

/**
 * 加好友：先检查好友数上限，再让用户填写验证附言，然后经IM发出加好友请求。
 */
public class FriendInviteHelper {

    /**
     * 好友数已达上限 maxFriend 时只提示，否则进入填写附言并发送请求的流程。
     */
    public static void showAddFriend(Activity activity, String friendUid, String friendNickname, int maxFriend) {
        FriendCache friendCache = MyApplication.getInstance().getAppHelper().getFriendCache();
        // The limit is inclusive: with maxFriend = 500 and 500 friends cached, only the alert is
        // shown.
        if (friendCache.getFriendCount() >= maxFriend) {
            WidgetUtils.showAlert(activity, activity.getString(R.string.friend_invite_title)
                    , activity.getString(R.string.friend_invite_limit, maxFriend));
            return;
        }
        inviteFriend(activity, friendUid, friendNickname, 0);
    }

    /**
     * 弹出附言输入框，确认后发出加好友请求（source 为会话来源，请求本身不带它）。
     */
    public static void inviteFriend(Activity activity, String friendUid, String friendNickname, int source) {
        final EditText descView = new EditText(activity);
        descView.setHint(R.string.friend_invite_desc_hint);
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.friend_invite_title))
                .setMessage(activity.getString(R.string.friend_invite_message, friendNickname))
                .setView(descView)
                .setPositiveButton(R.string.friend_invite_send, (dialog, which) -> {
                    // Read on the UI thread while the dialog is still valid, so the background
                    // task only handles a plain String.
                    final String desc = descView.getText().toString();
                    // addFriend is run off the main thread and returns a result code.
                    BackgroundExecutor.execute(() -> {
                        int code = FriendRequestApi.addFriend(activity, friendUid, desc);
                        // The toast has to be posted back to the UI thread; code 0 counts as
                        // success and any other value as failure.
                        activity.runOnUiThread(() -> WidgetUtils.showToast(activity
                                , activity.getString(code == 0 ? R.string.friend_invite_sent : R.string.friend_invite_failed)
                                , code == 0 ? WidgetUtils.ToastType.OK : WidgetUtils.ToastType.WARN));
                    });
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
