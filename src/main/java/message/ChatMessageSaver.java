/*
 * Stores incoming group messages and locally generated group notices. saveGroupMessage is the
 * single path: type 92 removes a stored message by fingerprint, type 91 is passed to RevokeHelper
 * and refreshes the conversation entry, and any other type is built into a Message and added to
 * the group provider, which, once added, may ring, notify and update the conversation entry. The
 * notice helpers compose Chinese text and send it through saveGroupNotice with sound and
 * notification off.
 */
package message;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.GroupMessagesProvider;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.im.dto.MsgBody4Group;
import com.selvanor.chat.im.dto.RevokedMeta;

import java.util.ArrayList;

import app.chat.util.BroadcastHelper;
import app.chat.util.CommonUtils;
import app.chat.util.NotificationHelper;
import app.chat.util.PreferencesToolkits;
import app.chat.util.SoundPlayer;
import chatlogic.RevokeHelper;
import session.SessionManager;

/**
 * 群聊消息与群系统通知的本地保存：写入群消息缓存（并持久化）、更新首页会话。
 */
public class ChatMessageSaver
{
	private static final String TAG = "ChatMessageSaver";

	private static GroupMessagesProvider provider()
	{
		return MyApplication.getInstance().getAppHelper().getGroupsMessagesProvider();
	}

	/**
	 * 保存一条收到的群聊消息（含群系统通知MT47~50），处理撤回（91）与为所有人删除（92）指令。
	 *
	 * @param fingerPrint 协议包指纹，系统通知时为null（此时生成一个本地指纹）
	 * @param quote 引用信息，为null时表示没有引用
	 */
	public static void saveGroupMessage(Context context, String fingerPrint, String gid, String gname
			, MsgBody4Group body, long timestamp, boolean canPlaySound, boolean showNotification, MsgBody4Group quote)
	{
		if (body == null || gid == null)
			return;

		// 为所有人删除指令：按父指纹删除本地消息，不保存
		if (body.getTy() == 92)
		{
			try
			{
				// The body of a type 92 packet is RevokedMeta JSON; a parse failure is only
				// logged, and nothing is saved either way.
				RevokedMeta meta = new Gson().fromJson(body.getM(), RevokedMeta.class);
				if (meta != null && meta.getFpForMessage() != null)
					provider().removeMessageByFp(context, gid, meta.getFpForMessage(), true);
			}
			catch (Exception e)
			{
				Log.w(TAG, "【为所有人删除】处理失败：" + e.getMessage());
			}
			return;
		}
		// 撤回指令
		if (body.getTy() == 91)
		{
			RevokeHelper.processRevoke(2, fingerPrint, gid, body.getM());
			// The conversation entry uses the packet time, or the current time when timestamp is 0
			// or negative.
			MyApplication.getInstance().getAppHelper().getDataCache().addChatAlarm(context, gid, gname
					, MessageExt.parseMessageContentPreview(context, body.getM(), 91), timestamp > 0 ? timestamp : CommonUtils.getCurrentTime(), 0, 9);
			return;
		}

		Message message = MessageExt.prepareChatMessageData_incoming(body.getF(), body.getNickName()
				, body.getM(), context, timestamp, body.getTy());
		// Local notices carry no packet fingerprint, so one is generated for them.
		message.setFingerPrintOfProtocal(fingerPrint != null ? fingerPrint : net.x52im.mobileimsdk.server.protocal.Protocal.genFingerPrint());
		message.setFingerPrintOfParent(body.getParentFp());
		if (quote != null)
			message.setQuoteMeta(quote);

		// Sound, notification and the conversation update happen only when addMessage returns
		// true.
		if (provider().addMessage(context, gid, message))
		{
			boolean fromMe = SessionManager.getInstance().getLoginUserId() != null
					&& SessionManager.getInstance().getLoginUserId().equals(body.getF());
			String preview = MessageExt.parseMessageContentPreview(context, body.getM(), body.getTy());
			// Sound and notification each also require the per-group tone setting, checked
			// separately.
			if (!fromMe && canPlaySound && PreferencesToolkits.isChatMessageToneEnabled(context, gid))
				SoundPlayer.playMessageSound(context);
			if (!fromMe && showNotification && PreferencesToolkits.isChatMessageToneEnabled(context, gid))
				NotificationHelper.showChatMessageNotification(context, false, body.getTy(), preview, body.getNickName(), gid, gname);
			// The argument before 9 is 0 for the user's own messages and 1 otherwise; the revoke
			// branch above always passes 0.
			MyApplication.getInstance().getAppHelper().getDataCache().addChatAlarm(context, gid, gname, preview, message.getDate(), fromMe ? 0 : 1, 9);
		}
	}

	/** 保存一条群系统通知（消息类型90）。 */
	public static void saveGroupNotice(Context context, String gid, String gname, String content
			, long timestamp, boolean canPlaySound, boolean showNotification)
	{
		saveGroupMessage(context, null, gid, gname, MsgBody4Group.constructGroupSystenMsgBody(gid, content)
				, timestamp, canPlaySound, showNotification, null);
	}

	/** 加群成功后写入一条“你通过…加入群聊”的通知；joinBy为0表示扫描二维码，否则为群名片。 */
	public static void saveJoinGroupMessage(Context context, int joinBy, String sharedByNickName, String gid, String gname, int memberCount)
	{
		String by = sharedByNickName != null ? "\"" + sharedByNickName + "\"分享的" : "";
		// Example: joinBy 0, sharer "Ann", 12 members gives 你通过扫描"Ann"分享的二维码加入群聊，当前群聊参与者共12人。
		// while memberCount 0 or less ends with 。 alone.
		String content = (joinBy == 0 ? "你通过扫描" + by + "二维码加入群聊" : "你通过" + by + "群名片加入群聊")
				+ (memberCount > 0 ? "，当前群聊参与者共" + memberCount + "人。" : "。");
		// Timestamp 0 is passed through to the message builder, and no sound or notification is
		// requested.
		saveGroupNotice(context, gid, gname, content, 0L, false, false);
	}

	/** 邀请成员入群（或建群）后写入“你邀请…加入了群聊”的通知。 */
	public static void addMembersJoinedMessage(Context context, ArrayList members, String gid, String gname)
	{
		saveGroupNotice(context, gid, gname, "你邀请" + memberNames(members) + "加入了群聊", 0L, false, false);
	}

	/** 删除成员后写入“你将…移出了本群”的通知。 */
	public static void addMembersRemovedMessage(Context context, ArrayList members, String gid, String gname)
	{
		saveGroupNotice(context, gid, gname, "你将" + memberNames(members) + "移出了本群", 0L, false, false);
	}

	/** 转让群主后写入“你已将群主权限转让给…”的通知。 */
	public static void addOwnerTransferredMessage(Context context, String newOwnerName, String gid, String gname)
	{
		saveGroupNotice(context, gid, gname, "你已将群主权限转让给\"" + newOwnerName + "\"", 0L, false, false);
	}

	/** 修改群名后写入“你已将群名修改为…”的通知，并广播群名变化。 */
	public static void notifyGroupNameChanged(Context context, String gid, String newGroupName)
	{
		// The new name also serves as the conversation title of this notice.
		saveGroupNotice(context, gid, newGroupName, "你已将群名修改为\"" + newGroupName + "\"", 0L, false, false);
		BroadcastHelper.sendGroupNameChanged(context, gid, newGroupName);
	}

	public static void updateGroupName(Context context, String gid, String newGroupName)
	{
		notifyGroupNameChanged(context, gid, newGroupName);
	}

	public static void onGroupNameChanged(Context context, String gid, String newGroupName)
	{
		notifyGroupNameChanged(context, gid, newGroupName);
	}

	/** 成员显示名：三人以内逐个列出，更多时为 "A, B 等" N人。 */
	private static String memberNames(ArrayList members)
	{
		if (members == null || members.isEmpty())
			return "";
		ArrayList<String> names = new ArrayList<String>();
		for (Object o : members)
			names.add(o instanceof GroupMemberEntity ? ((GroupMemberEntity) o).getNickname() : String.valueOf(o));
		// Example: [A, B, C] gives "A, B, C" in quotes and [A, B, C, D] gives "A, B 等" 4人;
		// elements other than GroupMemberEntity are shown by String.valueOf.
		if (names.size() <= 3)
			return "\"" + String.join(", ", names) + "\"";
		return "\"" + names.get(0) + ", " + names.get(1) + " 等\" " + names.size() + "人";
	}
}
