/*
 * Sends a new local file. It hashes the file content, adds a file message with the local path to
 * the chat list, and uploads the file under that hash. When the upload callback fires, it sends
 * the file message. The fields are fixed at construction, so each instance describes one file to
 * one target.
 */
package app.upload;

import android.app.Activity;

import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;

import java.io.File;

import app.chat.ui.CallRecordHelper;
import app.chat.ui.MessageFactory;
import common.AppInfoUtils;
import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 发送一个普通文件：先在聊天列表中加入文件消息，上传文件成功后再发出文件消息。
 */
public class GeneralFileSender
{
	private final Activity activity;
	private final int chatType;
	private final String toId;
	private final String toName;
	private final String filePath;

	/**
	 * @param toName 临时聊天时对方的昵称（其它情况可为null）
	 */
	public GeneralFileSender(Activity activity, int chatType, String toId, String toName, String filePath)
	{
		this.activity = activity;
		this.chatType = chatType;
		this.toId = toId;
		this.toName = toName;
		this.filePath = filePath;
	}

	public void send()
	{
		File file = new File(filePath);
		// 文件以内容md5为键上传（先向服务端查询该md5是否已上传过）
		final String fileMd5 = AppInfoUtils.getFileMd5(filePath);
		// One fingerprint covers both the local entry and the message sent after the upload.
		String fp = Protocal.genFingerPrint();
		final FileMeta fm = new FileMeta(file.getName(), fileMd5, file.length(), filePath);
		Message message = MessageFactory.addOutgoingMessage(activity, chatType, toId, MessageExt.createChatMsgEntity_OUTGO_FILE(fm, fp));
		// 上传完成后发出的文件消息不带本地路径
		FileSendHelper.uploadLargeFile(activity, fm.getFileName(), filePath, fileMd5, message, (o, arg) ->
				CallRecordHelper.sendFileMessage(activity, chatType, toId, toName, new FileMeta(fm.getFileName(), fileMd5, fm.getFileLength(), null), fp, null));
	}
}
