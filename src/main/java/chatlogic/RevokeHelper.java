/*
 * Handles message recall. createRevokedMeta builds the recall payload for the current user.
 * processRevoke parses an incoming payload and passes it to applyRevoke. applyRevoke turns the
 * in-memory message into type 91 carrying the payload, marks messages quoting it, persists the
 * change and notifies observers. Chat type 2 selects the group provider and group DAO, and every
 * other type uses the single-chat provider and store.
 */
package chatlogic;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.MessagesProvider;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.RevokedMeta;

import chat.storage.GroupChatDao;
import chat.storage.MessageStore;

/**
 * 消息撤回：撤回指令内容的构造，以及把本地的被撤回消息改为撤回提示（消息类型91）。
 */
public class RevokeHelper
{
	private static final String TAG = "RevokeHelper";

	/**
	 * 以当前用户为操作者构造撤回元数据。
	 *
	 * @param fpForMessage 被撤回消息的指纹（群聊时为父指纹）
	 * @param beUid 被撤回消息的发送者uid（撤回自己的消息时为null）
	 * @param beNickName 被撤回消息的发送者昵称（撤回自己的消息时为null）
	 */
	public static RevokedMeta createRevokedMeta(String fpForMessage, String beUid, String beNickName)
	{
		UserEntity me = MyApplication.getInstance().getAppHelper().getLocalUserInfo();
		// Returns null when no user is logged in or no fingerprint is given, so callers must check
		// the result before sending it.
		if (me == null || fpForMessage == null)
			return null;
		RevokedMeta meta = new RevokedMeta(me.getUser_uid(), me.getNickname(), fpForMessage);
		meta.setBeUid(beUid);
		meta.setBeNickName(beNickName);
		return meta;
	}

	/**
	 * 收到撤回指令后的处理：把本地被撤回的消息（内存及数据库）替换为撤回提示。
	 *
	 * @param chatType 0 好友，1 临时聊天，2 群聊
	 * @param fpForRevokeCMD 撤回指令本身的指纹
	 * @param chatId 会话id（单聊为对方uid，群聊为群id）
	 * @param revokedMetaJson 撤回元数据（json）
	 */
	public static void processRevoke(int chatType, String fpForRevokeCMD, String chatId, String revokedMetaJson)
	{
		RevokedMeta meta = RevokedMeta.fromJSON(revokedMetaJson);
		// A payload that parses but lacks the message fingerprint is dropped, because applyRevoke
		// finds messages only by that fingerprint.
		if (meta == null || meta.getFpForMessage() == null)
		{
			Log.w(TAG, "【消息撤回】无效的撤回指令内容：" + revokedMetaJson);
			return;
		}
		applyRevoke(MyApplication.getInstance(), chatType, chatId, meta);
	}

	/** 把本地会话chatId中指纹为meta.getFpForMessage()的消息标记为已撤回。 */
	public static void applyRevoke(Context context, int chatType, String chatId, RevokedMeta meta)
	{
		String fp = meta.getFpForMessage();
		// The replaced message's text becomes this serialized meta, so the recall notice keeps who
		// revoked it and whose message it was.
		String json = RevokedMeta.toJSON(meta);
		UserEntity me = MyApplication.getInstance().getAppHelper().getLocalUserInfo();
		MessagesProvider provider;
		Message m;
		if (chatType == 2)
		{
			provider = MyApplication.getInstance().getAppHelper().getGroupsMessagesProvider();
			m = MyApplication.getInstance().getAppHelper().getGroupsMessagesProvider().findMessageByFp(chatId, fp);
		}
		else
		{
			provider = MyApplication.getInstance().getAppHelper().getMessagesProvider();
			m = provider.findMessage(chatId, fp);
		}
		// When the message is not in memory, only the quoting messages, the database and the
		// observers are updated.
		if (m != null)
		{
			m.setMsgType(91);
			m.setText(json);
		}
		// 引用了被撤回消息的消息，其引用内容也不再可见
		for (Object o : provider.findQuotes(chatId, fp))
			((Message) o).setQuote_status(1);

		// The stores are keyed by the local uid, so without a logged-in user only memory changes.
		if (me != null)
		{
			try
			{
				if (chatType == 2)
				{
					GroupChatDao dao = GroupChatDao.getInstance(context);
					dao.open();
					// close sits in finally so a failed update still closes the DAO; the exception
					// is then logged, not rethrown.
					try { dao.markRevoked(me.getUser_uid(), fp, meta); } finally { dao.close(); }
				}
				else
				{
					MessageStore store = MessageStore.getInstance(context);
					store.open();
					try { store.updateForRevoke(me.getUser_uid(), fp, meta); } finally { store.close(); }
				}
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
		}
		// Observers are notified even when nothing matched, so lists redraw after every recall.
		provider.notifyAllObservers();
	}

	/**
	 * 正在撤回中的消息（撤回指令发出后、收到应答前）。
	 */
	public static class MessageBeRevoke
	{
		private final int chatType;
		private final String chatId;
		private final Message message;

		private MessageBeRevoke(int chatType, String chatId, Message message)
		{
			this.chatType = chatType;
			this.chatId = chatId;
			this.message = message;
		}

		/** @return 参数不全时返回null */
		public static MessageBeRevoke create(int chatType, String chatId, Message message)
		{
			// Returns null instead of a holder with a missing chat or message.
			if (chatId == null || message == null)
				return null;
			return new MessageBeRevoke(chatType, chatId, message);
		}

	}
}
