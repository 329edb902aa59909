/*
 * Opens a chat with the user uid through a static AlarmsFragment helper, passing highlightFp along
 * unchanged.
 */
package roster;

import android.content.Context;

import com.selsatec.chat.logic.alarm.AlarmsFragment;

/**
 * 从花名册（好友/最近聊天）中选定一个用户后打开与他的聊天界面（好友聊天或临时聊天）。
 */
public class RosterSelectUserActivity {

    public static void openChat(Context context, String uid, String highlightFp) {
        AlarmsFragment.openChat(context, uid, null, highlightFp);
    }
}
