/*
 * Stores, per logged-in user and group, how many days of group messages to keep, and deletes older
 * messages from the local group chat database. Values come either from explicit saves or from
 * system notices parsed by parseCode; applyAutoClear reads the stored value and deletes. Several
 * methods are aliases of the same read or save.
 */
package group;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import chat.storage.GroupChatDao;

/**
 * 群消息保留天数（群主设置的“自动清理聊天记录”）的本地存取。
 * <p>
 * 按当前登录用户和群id保存在SharedPreferences中；0表示不自动清理。
 */
public class GroupMemberStore
{
	private static final String TAG = "GroupMemberStore";
	private static final String PREFS_NAME = "group_msg_retention";

	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static String key(String gid)
	{
		UserEntity me = MyApplication.getInstance().getAppHelper().getLocalUserInfo();
		// The key is the user uid and the gid joined by "_"; with no local user it becomes "_" +
		// gid, which is shared by every logged-out state.
		return (me != null ? me.getUser_uid() : "") + "_" + gid;
	}

	/** 保留天数不能为负，负数按0（不自动清理）处理。 */
	public static int normalizeRetentionDays(int days)
	{
		return days < 0 ? 0 : days;
	}

	/** @return 该群的消息保留天数，未设置时为0 */
	public static int getJoinGroupTime(Context context, String gid)
	{
		if (gid == null)
			return 0;
		return prefs(context).getInt(key(gid), 0);
	}

	/** @return 该群的消息保留天数，未设置时为0 */
	public static int getFriendsRole(Context context, String gid)
	{
		return getJoinGroupTime(context, gid);
	}

	public static int getAutoClearDays(Context context, GroupEntity group)
	{
		return group == null ? 0 : getJoinGroupTime(context, group.getG_id());
	}

	public static void saveRetentionDays(Context context, GroupEntity group, int days)
	{
		if (group != null)
			saveRetentionDaysByGid(context, group.getG_id(), days);
	}

	public static void saveRetentionDaysByGid(Context context, String gid, int days)
	{
		if (gid == null)
			return;
		// Negative values are stored as 0, so reading back never gives a negative number; apply()
		// writes asynchronously.
		prefs(context).edit().putInt(key(gid), normalizeRetentionDays(days)).apply();
	}

	public static void setAutoClearDays(Context context, GroupEntity group, int days)
	{
		saveRetentionDays(context, group, days);
	}

	/** 按该群的保留天数删除本地数据库中过期的群消息。 */
	public static void applyAutoClear(Context context, String gid)
	{
		int days = getJoinGroupTime(context, gid);
		UserEntity me = MyApplication.getInstance().getAppHelper().getLocalUserInfo();
		// Zero days means auto-clear is off; a missing user or gid also skips the deletion.
		if (days <= 0 || me == null || gid == null)
			return;
		GroupChatDao dao = null;
		try
		{
			dao = GroupChatDao.getInstance(context);
			dao.open();
			dao.deleteGroupMessagesOlderThan(me.getUser_uid(), gid, days);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			// Closes the DAO on every path, including when open or the delete throws.
			if (dao != null)
				dao.close();
		}
	}

	/**
	 * 从群系统通知文本中解析出保留天数：“…关闭…自动清理…”为0，“…自动清理…N天…”为N，其它文本为-1。
	 */
	public static int parseCode(String notice)
	{
		if (notice == null || !notice.contains("自动清理"))
			return -1;
		if (notice.contains("关闭"))
			return 0;
		// Reached only for notices that mention auto-clear but not turning it off; "自动清理 保留 7 天"
		// gives 7, and the text without a day count gives -1. A digit run too large for int makes
		// Integer.parseInt throw NumberFormatException.
		Matcher m = Pattern.compile("(\\d+)\\s*天").matcher(notice);
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	public static void applyCode(Context context, GroupEntity group, int days)
	{
		saveRetentionDays(context, group, days);
	}

	public static void notifyChanged(Context context, String gid)
	{
		applyAutoClear(context, gid);
	}
}
