/*
 * Builds the IM protocol body for a chat message and sends it, and creates or resends locally
 * recorded messages. sendToServer picks the body class, typeu and receiver from chatType. sendNew
 * first records a new message through MessageFactory, then sends it; resend reuses an existing
 * message's fingerprint. A non-zero code from sendToServer marks the message as failed, and
 * observers receive the message afterwards.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBody4Group;
import com.selvanor.chat.im.dto.MsgBody4Guest;
import com.selvanor.chat.im.dto.MsgBodyRoot;
import com.selvanor.chat.im.dto.QuoteMeta;

import java.util.List;
import java.util.Observer;

import app.chat.ImSender;
import app.chat.util.CommonUtils;
import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 聊天消息的发送：构造协议体并通过IM发出（好友 typeu 3、临时聊天 typeu 43，群聊 typeu 44 发给服务端由其转发）。
 */
public class MessageSenderBase
{
	private static final String TAG = "MessageSenderBase";

	/**
	 * 通过IM发出一条聊天消息（不涉及本地记录）。
	 *
	 * @return 0 表示已发出，其它为错误码
	 */
	protected static int sendToServer(int chatType, String toId, int msgType, String content, String fingerPrint, QuoteMeta quote, List<String> ats)
	{
		UserEntity me = MyApplication.getInstance().getAppHelper().getLocalUserInfo();
		// With no local user, the uid and nickname go out as null rather than aborting the send.
		String myUid = me != null ? me.getUser_uid() : null;
		String myNick = me != null ? me.getNickname() : null;
		MsgBodyRoot body;
		int typeu;
		String receiver;
		if (chatType == 2)
		{
			// Group bodies carry the sender, group id, fingerprint and @-mention uids; the
			// mentions are converted to an array or left null.
			body = MsgBody4Group.constructGroupChatMsgBody(msgType, myUid, myNick, toId, content, fingerPrint
					, ats == null ? null : ats.toArray(new String[0]));
			typeu = 44;
			// Group messages go to receiver "0", the server, which forwards them; typeu 44 marks
			// them as group chat.
			receiver = "0";
		}
		else if (chatType == 1)
		{
			// Temporary-chat bodies also carry the sender's uid and nickname and the target id,
			// and are sent with typeu 43.
			MsgBody4Guest b = new MsgBody4Guest();
			b.setF(myUid);
			b.setNickName(myNick);
			b.setT(toId);
			body = b;
			typeu = 43;
			receiver = toId;
		}
		else
		{
			// Any chatType other than 1 or 2 is treated as a friend chat, with a bare body and
			// typeu 3.
			body = new MsgBodyRoot();
			typeu = 3;
			receiver = toId;
		}
		// Message type and content are set after the branch, so every body kind gets them the same
		// way.
		body.setTy(msgType);
		body.setM(content);
		if (quote != null)
			body.setQuoteMeta(quote);
		// QoS is always requested, and the body is serialised to JSON with Gson.
		int code = ImSender.sendData(receiver, new Gson().toJson(body), true, fingerPrint, typeu);
		if (code != 0)
			Log.w(TAG, "消息(fp=" + fingerPrint + ", ty=" + msgType + ")发送失败，code=" + code);
		return code;
	}

	/**
	 * 新建一条自己发出的消息，加入本地聊天记录后发出；发送失败时消息标为发送失败。
	 * 观察者（可为null）收到该消息对象。
	 */
	protected static Message sendNew(Context context, int chatType, String toId, int msgType, String content
			, String fingerPrint, QuoteMeta quote, List<String> ats, Observer observer)
	{
		UserEntity me = MyApplication.getInstance().getAppHelper().getLocalUserInfo();
		// A caller-supplied fingerprint is kept; otherwise a new one is generated, so the local
		// record and the sent message share it.
		String fp = fingerPrint != null ? fingerPrint : Protocal.genFingerPrint();
		Message message = new Message(me != null ? me.getUser_uid() : null, "我", CommonUtils.getCurrentTime(), content, msgType);
		message.setFingerPrintOfProtocal(fp);
		if (quote != null)
			message.setQuoteMeta(quote);
		// The message is recorded before sending, so it appears in the chat even when the send
		// fails and is then marked failed.
		MessageFactory.addOutgoingMessage(context, chatType, toId, message);
		if (sendToServer(chatType, toId, msgType, content, fp, quote, ats) != 0)
			message.setSendStatus(Message.SendStatus.sendFaild);
		if (observer != null)
			observer.update(null, message);
		return message;
	}

	/**
	 * 重新发出已在本地聊天记录中的消息（沿用其指纹）。
	 */
	protected static void resend(Message message, int chatType, String toId, Observer observer)
	{
		// Status goes to sending before the attempt, and to failed if the send returns non-zero.
		message.setSendStatus(Message.SendStatus.sending);
		if (sendToServer(chatType, toId, message.getMsgType(), message.getText(), message.getFingerPrintOfProtocal(), message, null) != 0)
			message.setSendStatus(Message.SendStatus.sendFaild);
		if (observer != null)
			observer.update(null, message);
	}

	/**
	 * 发送（或重发）文本消息。
	 *
	 * @param old 重发时为原消息（沿用其指纹），新发送时为null
	 */
	public static void sendText(Activity activity, int chatType, String toId, String toName, String content
			, Message old, QuoteMeta quote, Observer observer)
	{
		// When resending, the content and quote arguments are ignored and the stored message's own
		// text is sent again.
		if (old != null)
			resend(old, chatType, toId, observer);
		else
			sendNew(activity, chatType, toId, 0, content, null, quote, null, observer);
	}

	public static void sendLocation(Activity activity, int chatType, String toId, String toName, LocationMeta meta, Observer observer)
	{
		sendNew(activity, chatType, toId, 8, new Gson().toJson(meta), null, null, null, observer);
	}

	public static void sendContact(Activity activity, int chatType, String toId, String toName, ContactMeta meta, Observer observer)
	{
		sendNew(activity, chatType, toId, 7, new Gson().toJson(meta), null, null, null, observer);
	}

	/** 转发礼物（消息类型4）的原始内容。 */
	public static void sendRedEnvelope(Activity activity, int chatType, String toId, String toName, String content, Observer observer)
	{
		sendNew(activity, chatType, toId, 4, content, null, null, null, observer);
	}

	/** 转发礼物（消息类型3）的原始内容。 */
	public static void sendTransfer(Activity activity, int chatType, String toId, String toName, String content, Observer observer)
	{
		sendNew(activity, chatType, toId, 3, content, null, null, null, observer);
	}

	/** 转发会议卡片（消息类型11）的原始内容。 */
	public static void sendCard(Activity activity, int chatType, String toId, String toName, String content, Observer observer)
	{
		sendNew(activity, chatType, toId, 11, content, null, null, null, observer);
	}
}
