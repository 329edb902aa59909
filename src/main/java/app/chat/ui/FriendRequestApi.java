/*
 * Static senders for friend-related commands, each ending in one ImSender.sendData call with a
 * fixed numeric type and returning its int result. Add, accept and reject send Gson-serialized
 * command bodies to destination "0". Delete and block send the current user's uid to the target
 * user. The video-call and verify methods pass the given content straight to the target.
 */
package app.chat.ui;

import android.content.Context;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.im.dto.CMDBody4AddFriendRequest;
import com.selvanor.chat.im.dto.CMDBody4ProcessFriendRequest;
import com.google.gson.Gson;

import app.chat.ImSender;
import app.config.AppComponents;

/**
 * 功能：好友相关指令的发送API方法库
 */
public abstract class FriendRequestApi extends MessageSenderBase
{
    /**
     * Builds the request from the current user's uid, the target id and the description, then
     * sends it as JSON with type 5.
     */
    public static int addFriend(Context context, String userId, String desc)
    {
        CMDBody4AddFriendRequest c = new CMDBody4AddFriendRequest();
        AppComponents app = MyApplication.getApp(context).getAppHelper();
        // getCurrentUser() must be non-null here, as it must be in deleteFriend and blockFriend; a
        // null user throws NullPointerException before anything is sent.
        c.setLocalUserUid(app.getCurrentUser().getUser_uid());
        c.setFriendUserUid(userId);
        c.setDesc(desc);
        return ImSender.sendData("0",
                new Gson().toJson(c), true, null, 5);
    }

    public static int acceptFriendRequest(Context context, CMDBody4ProcessFriendRequest c)
    {
        // Accept and reject send the same caller-built body and differ only in type, 8 against 9.
        return ImSender.sendData("0",
                new Gson().toJson(c), true, null, 8);
    }

    public static int rejectFriendRequest(Context context, CMDBody4ProcessFriendRequest c)
    {
        return ImSender.sendData("0",
                new Gson().toJson(c), true, null, 9);
    }

    public static int sendVideoCallHangUp(Context context, String userId, String content)
    {
        String msg = content;
        return ImSender.sendData(userId,
                msg, true, null, 14);
    }

    public static int deleteFriend(Context context, String userId)
    {
        AppComponents app = MyApplication.getApp(context).getAppHelper();
        String msg = app.getCurrentUser().getUser_uid();
        return ImSender.sendData(userId,
                msg, true, null, 16);
    }

    public static int blockFriend(Context context, String userId)
    {
        AppComponents app = MyApplication.getApp(context).getAppHelper();
        String msg = app.getCurrentUser().getUser_uid();
        return ImSender.sendData(userId,
                msg, true, null, 15);
    }

    public static int sendVideoCallCancel(Context context, String userId, String content)
    {
        String msg = content;
        return ImSender.sendData(userId,
                msg, true, null, 18);
    }

    public static int requestFriendVerify(Context context, String userId, String content)
    {
        String msg = content;
        return ImSender.sendData(userId,
                msg, true, null, 20);
    }

    public static int sendVideoCallRequest(Context context, String userId, String content)
    {
        String msg = content;
        return ImSender.sendData(userId,
                msg, true, null, 17);
    }
}
