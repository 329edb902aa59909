/*
 * Static entry points the chat screen uses to send each kind of message, all funnelling into
 * MessageSenderBase. Ordinary messages go through sendNew, which records the message locally and
 * then sends it. Messages whose file is already uploaded go through sendUploaded, which looks up
 * the existing record by fingerprint and only sends. Revoke and delete-for-all commands call
 * sendToServer directly and never enter the chat history. Many methods forward to another with the
 * same arguments. Types used: 0 text, 1 image, 2 voice, 3 and 4 gift, 5 file, 6 short video, 7
 * contact, 8 location, 9 call record, 10 red packet, 90 notice, 91 revoke, 92 delete for all.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selvanor.chat.im.dto.QuoteMeta;
import com.selvanor.chat.im.dto.RevokedMeta;

import java.util.List;
import java.util.Observer;

import app.chat.util.BroadcastHelper;
import chatlogic.RevokeHelper;

/**
 * 聊天界面发送各类消息的API：文本、名片、位置、通话记录、图片/语音/文件/短视频（文件已上传后）、
 * 撤回与为所有人删除指令、群通知。
 * <p>
 * chatType：0 好友，1 临时聊天，2 群聊；toName为临时聊天时对方的昵称（其它情况可为null）。
 * 观察者（可为null）收到发出的消息对象（指令类消息收到null）。
 */
public class CallRecordHelper
{
	// ------------------------------------------------------------------ 文本

	public static void sendTextMessage(Context context, int chatType, String toId, String toName, String content
			, QuoteMeta quote, List<String> ats, Observer observer)
	{
		// Text is type 0 and is the only path here that carries both the quote and the @-mention
		// list.
		MessageSenderBase.sendNew(context, chatType, toId, 0, content, null, quote, ats, observer);
	}

	public static void sendMessage(Context context, int chatType, String toId, String toName, String content
			, QuoteMeta quote, List<String> ats, Observer observer)
	{
		sendTextMessage(context, chatType, toId, toName, content, quote, ats, observer);
	}

	/**
	 * @param quoteJson 引用信息的json（见 {@link chatlogic.QuoteResolver#resolveQuote(int, String)}），没有引用时为null
	 */
	public static void sendText(Activity activity, int chatType, String toId, String toName, String content
			, String quoteJson, List<String> ats, Observer observer)
	{
		// A null quoteJson means no quote; otherwise Gson builds the QuoteMeta that
		// sendTextMessage attaches.
		QuoteMeta quote = quoteJson == null ? null : new Gson().fromJson(quoteJson, QuoteMeta.class);
		sendTextMessage(activity, chatType, toId, toName, content, quote, ats, observer);
	}

	/** 群通知（系统消息，类型90），如红包领取通知。 */
	public static void sendNotice(Activity activity, int chatType, String toId, String toName, String content, Observer observer)
	{
		// Notices go through sendNew like a normal message, so they also land in the local history
		// and the conversation list.
		MessageSenderBase.sendNew(activity, chatType, toId, 90, content, null, null, null, observer);
	}

	// ------------------------------------------------------------------ 名片、位置、礼物

	public static void sendContactCard(Activity activity, int chatType, String toId, String toName, ContactMeta meta, Observer observer)
	{
		MessageSenderBase.sendContact(activity, chatType, toId, toName, meta, observer);
	}

	public static void sendLocation(Activity activity, int chatType, String toId, String toName, LocationMeta meta, Observer observer)
	{
		MessageSenderBase.sendLocation(activity, chatType, toId, toName, meta, observer);
	}

	public static void requestGift(Activity activity, int chatType, String toId, String toName, String giftIdent, Observer observer)
	{
		// A gift request is type 4 and sendGift is type 3; both send the gift identifier as the
		// raw content.
		MessageSenderBase.sendNew(activity, chatType, toId, 4, giftIdent, null, null, null, observer);
	}

	public static void sendGift(Activity activity, int chatType, String toId, String toName, String giftIdent, Observer observer)
	{
		MessageSenderBase.sendNew(activity, chatType, toId, 3, giftIdent, null, null, null, observer);
	}

	/** 红包/转账消息（类型10），content为红包或转账的json。 */
	public static void sendRedPacket(Activity activity, int chatType, String toId, String toName, String packetJson, Observer observer)
	{
		MessageSenderBase.sendNew(activity, chatType, toId, 10, packetJson, null, null, null, observer);
	}

	// ------------------------------------------------------------------ 音视频通话记录（类型9）

	public static void sendCallRecord(Context context, int chatType, String toId, String toName, VoipRecordMeta meta, Observer observer)
	{
		// Call details are serialised to JSON with Gson and sent as type 9.
		MessageSenderBase.sendNew(context, chatType, toId, 9, new Gson().toJson(meta), null, null, null, observer);
	}

	public static void recordCall(Context context, int chatType, String toId, String toName, VoipRecordMeta meta, Observer observer)
	{
		sendCallRecord(context, chatType, toId, toName, meta, observer);
	}

	public static void saveCallRecord(Context context, int chatType, String toId, String toName, VoipRecordMeta meta, Observer observer)
	{
		sendCallRecord(context, chatType, toId, toName, meta, observer);
	}

	public static void saveRecord(Context context, int chatType, String toId, String toName, VoipRecordMeta meta, Observer observer)
	{
		sendCallRecord(context, chatType, toId, toName, meta, observer);
	}

	public static void sendVoipRecord(Context context, int chatType, String toId, String toName, VoipRecordMeta meta, Observer observer)
	{
		sendCallRecord(context, chatType, toId, toName, meta, observer);
	}

	// ------------------------------------------------------------------ 文件已上传的消息（已在本地聊天记录中）

	/** 发出已在聊天记录中的一条消息（指纹为fingerPrint），发送失败时将其标为发送失败。 */
	private static void sendUploaded(int chatType, String toId, int msgType, String content, String fingerPrint, Observer observer)
	{
		// Group chats keep their records in a separate provider, so the lookup source depends on
		// chatType being 2.
		Message message = chatType == 2
				? MyApplication.getInstance().getAppHelper().getGroupsMessagesProvider().findMessage(toId, fingerPrint)
				: MyApplication.getInstance().getAppHelper().getMessagesProvider().findMessage(toId, fingerPrint);
		// No quote or mentions are sent for uploaded-file messages.
		int code = MessageSenderBase.sendToServer(chatType, toId, msgType, content, fingerPrint, null, null);
		// If the record is not found, the send still happens, but nothing is marked failed and the
		// observer receives null.
		if (code != 0 && message != null)
			message.setSendStatus(Message.SendStatus.sendFaild);
		if (observer != null)
			observer.update(null, message);
	}

	/** 图片已上传后发出图片消息。 */
	public static void sendImageMessage(Activity activity, int chatType, String toId, String toName, String fileName, String fingerPrint, Observer observer)
	{
		sendUploaded(chatType, toId, 1, fileName, fingerPrint, observer);
	}

	/**
	 * This overload takes a file name and fingerprint and sends an image message (type 1) through
	 * sendImageMessage.
	 */
	public static void sendCallRecord(Activity activity, int chatType, String toId, String toName, String fileName, String fingerPrint, Observer observer)
	{
		sendImageMessage(activity, chatType, toId, toName, fileName, fingerPrint, observer);
	}

	public static void sendVoiceCallRecord(Activity activity, int chatType, String toId, String toName, String fileName, String fingerPrint, Observer observer)
	{
		sendImageMessage(activity, chatType, toId, toName, fileName, fingerPrint, observer);
	}

	public static void addToMessageRecords(Activity activity, int chatType, String toId, String toName, String fileName, String fingerPrint, Observer observer)
	{
		sendImageMessage(activity, chatType, toId, toName, fileName, fingerPrint, observer);
	}

	public static void addPendingUpload(Activity activity, int chatType, String toId, String toName, String fileName, String fingerPrint, Observer observer)
	{
		sendImageMessage(activity, chatType, toId, toName, fileName, fingerPrint, observer);
	}

	/** 语音文件已上传后发出语音消息。 */
	public static void sendVideoCallRecord(Activity activity, int chatType, String toId, String toName, String fileName, String fingerPrint, Observer observer)
	{
		// Type 2 carries the uploaded voice file's name as content.
		sendUploaded(chatType, toId, 2, fileName, fingerPrint, observer);
	}

	public static void sendCallRecordRetry(Activity activity, int chatType, String toId, String toName, String fileName, String fingerPrint, Observer observer)
	{
		sendVideoCallRecord(activity, chatType, toId, toName, fileName, fingerPrint, observer);
	}

	/** 短视频已上传后发出短视频消息。 */
	public static void sendShortVideoMessage(Activity activity, int chatType, String toId, String toName, FileMeta meta, String fingerPrint, Observer observer)
	{
		// Short-video metadata is sent as JSON with type 6; files use the same path with type 5.
		sendUploaded(chatType, toId, 6, new Gson().toJson(meta), fingerPrint, observer);
	}

	/** 文件已上传后发出文件消息。 */
	public static void sendFileMessage(Activity activity, int chatType, String toId, String toName, FileMeta meta, String fingerPrint, Observer observer)
	{
		sendUploaded(chatType, toId, 5, new Gson().toJson(meta), fingerPrint, observer);
	}

	// ------------------------------------------------------------------ 指令（不进入聊天记录）

	/**
	 * 发出撤回指令（类型91）；发出后把本地的被撤回消息改为撤回提示，并广播撤回完成。
	 *
	 * @param fpForRevokeCMD 撤回指令本身的指纹
	 */
	public static void sendRevoke(Activity activity, int chatType, String fpForRevokeCMD, String chatId, String toName, RevokedMeta meta, Observer observer)
	{
		// The command uses its own fingerprint, distinct from the fingerprint of the revoked
		// message held in meta.
		int code = MessageSenderBase.sendToServer(chatType, chatId, 91, RevokedMeta.toJSON(meta), fpForRevokeCMD, null, null);
		// Local history is rewritten only when the send returned 0, but the completion broadcast
		// and the observer fire either way.
		if (code == 0)
			RevokeHelper.applyRevoke(activity, chatType, chatId, meta);
		BroadcastHelper.sendRevokeDone(activity, fpForRevokeCMD, meta.getFpForMessage());
		if (observer != null)
			observer.update(null, null);
	}

	/** 发出“为所有人删除”指令（类型92），content为RevokedMeta的json。 */
	public static void sendDeleteForAll(Activity activity, int chatType, String fpForCMD, String chatId, String toName, String content, Observer observer)
	{
		// The send code is not checked, and the observer is notified with null either way.
		MessageSenderBase.sendToServer(chatType, chatId, 92, content, fpForCMD, null, null);
		if (observer != null)
			observer.update(null, null);
	}
}
