/*
 * Holds one pending quote for a chat screen. setQuote stores the chosen message with its chat type
 * and id. buildQuoteMeta turns the message into quote metadata only when it is asked for that same
 * chat, and resolveQuote serializes the result with Gson. clear drops the selection.
 * resolveSenderName separately picks the display name for a quoted sender.
 */
package chatlogic;

import android.content.Context;

import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.AbstractChattingActivity;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.QuoteMeta;

import app.chat.util.Translator;

/**
 * 聊天界面的“引用（回复）”：记住用户选中要引用的消息，发送时据此生成引用信息。
 */
public class QuoteResolver
{
	private final AbstractChattingActivity activity;
	/**
	 * -1 means nothing is selected, the same value clear restores.
	 */
	private int quoteChatType = -1;
	private String quoteChatId = null;
	private Message quoted = null;

	public QuoteResolver(AbstractChattingActivity activity)
	{
		this.activity = activity;
	}

	/** 选中一条要引用的消息。 */
	public void setQuote(int chatType, String chatId, Message message)
	{
		this.quoteChatType = chatType;
		this.quoteChatId = chatId;
		this.quoted = message;
	}

	/**
	 * @return 当前会话中被引用消息的引用信息，没有引用时返回null
	 */
	public QuoteMeta buildQuoteMeta(int chatType, String chatId)
	{
		// A quote picked in another conversation or chat type is ignored. For example, setQuote(2,
		// "g1", m) followed by buildQuoteMeta(0, "g1") returns null.
		if (quoted == null || chatType != quoteChatType || chatId == null || !chatId.equals(quoteChatId))
			return null;
		QuoteMeta q = new QuoteMeta();
		// 群聊消息以父指纹标识（各成员收到的同一条消息父指纹相同）
		q.setQuote_fp(chatType == 2 && quoted.getFingerPrintOfParent() != null
				? quoted.getFingerPrintOfParent() : quoted.getFingerPrintOfProtocal());
		q.setQuote_sender_uid(quoted.getSenderId());
		q.setQuote_sender_nick(quoted.getSenderDisplayName());
		// 0 marks quoted content as visible; RevokeHelper sets 1 on messages whose quoted source
		// was revoked.
		q.setQuote_status(0);
		q.setQuote_content(quoted.getText());
		q.setQuote_type(quoted.getMsgType());
		return q;
	}

	/** @return 引用信息的json，没有引用时返回null */
	public String resolveQuote(int chatType, String chatId)
	{
		QuoteMeta q = buildQuoteMeta(chatType, chatId);
		return q == null ? null : new Gson().toJson(q);
	}

	public void clear()
	{
		quoted = null;
		quoteChatId = null;
		quoteChatType = -1;
	}

	public void clearQuote()
	{
		clear();
	}

	/**
	 * 被引用消息发送者的显示名：自己显示为“你”，好友显示备注名，其余用引用里带的昵称。
	 */
	public static String resolveSenderName(Context context, int chatType, String chatId, String senderUid, String senderNickName)
	{
		// With no uid there is nothing to match, so the nickname carried in the quote is used.
		if (senderUid == null)
			return senderNickName;
		UserEntity me = MyApplication.getInstance().getAppHelper().getLocalUserInfo();
		if (me != null && senderUid.equals(me.getUser_uid()))
			return Translator.translate(context, "chat_you");
		// A friend's remark name takes precedence over the nickname carried in the quote; the
		// carried nickname is used only when the sender is neither self nor a friend with a name.
		UserEntity friend = MyApplication.getInstance().getAppHelper().getFriendsListProvider().getFriendInfo(senderUid);
		if (friend != null && friend.getNickNameWithRemark() != null)
			return friend.getNickNameWithRemark();
		return senderNickName;
	}
}
