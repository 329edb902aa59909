/*
 * Adds messages the user sends to the local history and refreshes the home conversation list; for
 * image messages it also drives the upload and the IM send. addOutgoingMessage is the shared step.
 * enqueueSend adds the message, then either uploads the local file through FileDownloader or, when
 * no local file exists, asks the server whether it already has it; on success it sends through
 * MessageSenderBase.sendToServer. Progress is tracked in the message's secondary status: 2 in
 * progress, 3 done, 4 failed.
 */
package app.chat.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.io.File;

import app.chat.paste.FileDownloader;
import app.config.AppComponents;

/**
 * 出站消息进入本地聊天记录（内存缓存 + 数据库）并更新首页会话。
 * <p>
 * 图片消息由 {@link #enqueueSend} 上传并发出；语音消息以“待上传”状态加入后，由聊天列表负责上传文件并在上传成功后发出消息。
 */
public class MessageFactory
{
	/**
	 * 把一条自己发出的消息加入与toId的聊天记录。
	 *
	 * @param chatType 0 好友，1 临时聊天，2 群聊
	 * @return 加入的消息
	 */
	public static Message addOutgoingMessage(Context context, int chatType, String toId, Message message)
	{
		AppComponents app = MyApplication.getInstance().getAppHelper();
		if (chatType == 2)
		{
			// 群消息以父指纹标识（服务端转发给各成员时保留），自己发出的消息父指纹即其指纹
			if (message.getFingerPrintOfParent() == null)
				message.setFingerPrintOfParent(message.getFingerPrintOfProtocal());
			app.getGroupsMessagesProvider().addMessage(context, toId, message);
		}
		else
		{
			app.getMessagesProvider().addMessage(context, toId, message);
		}

		// 首页会话：4 好友，8 临时聊天，9 群聊；自己发出的消息不计未读
		String title = null;
		if (chatType == 0)
		{
			// Only friend chats get a title, taken from the friend list's nickname or remark;
			// other chat types pass null.
			UserEntity friend = app.getFriendsListProvider().getFriendInfo(toId);
			title = friend != null ? friend.getNickNameWithRemark() : null;
		}
		// The unread count is 0 because the user wrote the message. The conversation kind maps
		// chatType 2 to 9, 1 to 8, and anything else to 4.
		app.getDataCache().addChatAlarm(context, toId, title
				, MessageExt.parseMessageContentPreview(context, message.getText(), message.getMsgType())
				, message.getDate(), 0, chatType == 2 ? 9 : (chatType == 1 ? 8 : 4));
		return message;
	}

	public static void addMessage(Context context, int chatType, String toId, Message message)
	{
		addOutgoingMessage(context, chatType, toId, message);
	}

	/**
	 * 加入一条待发送的图片/语音消息。待上传的图片在此上传（本地图片目录中没有而服务器上已有时不再上传），
	 * 上传成功后通过IM发出；语音由聊天列表上传后发出。
	 */
	public static void enqueueSend(Context context, final int chatType, final String toId, final Message message)
	{
		addOutgoingMessage(context, chatType, toId, message);
		// Only images (type 1) still waiting for upload (secondary status 1) go further;
		// everything else is just recorded.
		if (message.getMsgType() != 1 || message.getSendStatusSecondary() != 1)
			return;
		Message.SendStatusSecondaryResult result = new Message.SendStatusSecondaryResult()
		{
			@Override
			public void processing()
			{
				message.setSendStatusSecondary(2);
			}

			@Override
			public void processOk()
			{
				message.setSendStatusSecondary(3);
				// Runs on the main thread after a successful upload. The IM send reuses the
				// message's fingerprint, so the record and the sent message share it.
				if (MessageSenderBase.sendToServer(chatType, toId, 1, message.getText(), message.getFingerPrintOfProtocal(), null, null) != 0)
					message.setSendStatus(Message.SendStatus.sendFaild);
			}

			@Override
			public void processFaild()
			{
				message.setSendStatusSecondary(4);
				message.setSendStatus(Message.SendStatus.sendFaild);
			}
		};
		// A local copy in the chat image folder is uploaded together with a thumbnail.
		if (new File(FileDownloader.getBaseDir(), message.getText()).isFile())
		{
			FileDownloader.uploadImage(context, message.getText(), result, false);
			return;
		}
		// 本地没有该图片（如转发收到的图片）：服务器上已有时直接发出，否则为发送失败
		final Handler main = new Handler(Looper.getMainLooper());
		result.processing();
		new Thread(() -> {
			UserEntity me = MyApplication.getInstance().getAppHelper().getLocalUserInfo();
			DataFromServer dfs = HttpRestHelper.checkFileExists(message.getText(), me != null ? me.getUser_uid() : "", 0);
			// The file counts as present only when the call succeeded, returned a value, and its
			// JSON retCode is "1"; any other outcome fails the message.
			boolean onServer = dfs != null && dfs.isSuccess() && dfs.getReturnValue() != null
					&& "1".equals(HttpRestHelper.parseJsonObject((String) dfs.getReturnValue()).getString("retCode"));
			main.post(onServer ? result::processOk : result::processFaild);
		}, "check-" + message.getText()).start();
	}

	public static void sendMessage(Context context, int chatType, String toId, Message message)
	{
		// Only records the message; no upload or IM send happens here.
		addOutgoingMessage(context, chatType, toId, message);
	}
}
