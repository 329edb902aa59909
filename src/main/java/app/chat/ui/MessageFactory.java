package app.chat.ui;

import android.content.Context;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.config.AppComponents;

/**
 * 出站消息进入本地聊天记录（内存缓存 + 数据库）并更新首页会话。
 * <p>
 * 图片、语音消息以“待上传”状态加入后，由聊天列表负责上传文件并在上传成功后发出消息。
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
			UserEntity friend = app.getFriendsListProvider().getFriendInfo(toId);
			title = friend != null ? friend.getNickNameWithRemark() : null;
		}
		app.getDataCache().addChatAlarm(context, toId, title
				, MessageExt.parseMessageContentPreview(context, message.getText(), message.getMsgType())
				, message.getDate(), 0, chatType == 2 ? 9 : (chatType == 1 ? 8 : 4));
		return message;
	}

	public static void addMessage(Context context, int chatType, String toId, Message message)
	{
		addOutgoingMessage(context, chatType, toId, message);
	}

	/** 加入一条待上传的图片/语音消息，由聊天列表上传后发出。 */
	public static void enqueueSend(Context context, int chatType, String toId, Message message)
	{
		addOutgoingMessage(context, chatType, toId, message);
	}

	public static void sendMessage(Context context, int chatType, String toId, Message message)
	{
		addOutgoingMessage(context, chatType, toId, message);
	}
}
