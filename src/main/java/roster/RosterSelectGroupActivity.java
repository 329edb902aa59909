/*
 * Opens a group chat for gid through a static AlarmsFragment helper, passing highlightFp along
 * unchanged.
 */
package roster;

import android.content.Context;

import com.selsatec.chat.logic.alarm.AlarmsFragment;

/**
 * 从群列表中选定一个群后打开群聊界面。
 */
public class RosterSelectGroupActivity {

    public static void openGroupChat(Context context, String gid, String highlightFp) {
        AlarmsFragment.openGroupChat(context, gid, null, highlightFp, true);
    }
}
