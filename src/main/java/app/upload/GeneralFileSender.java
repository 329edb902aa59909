package app.upload;

import android.app.Activity;

import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;

import java.io.File;

import app.chat.ui.CallRecordHelper;
import app.chat.ui.MessageFactory;
import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 发送一个普通文件：先在聊天列表中加入文件消息，上传文件成功后再发出文件消息。
 */
public class GeneralFileSender
{
	private final Activity activity;
	private final int chatType;
	private final String toId;
	private final String fileMd5;
	private final String filePath;

	public GeneralFileSender(Activity activity, int chatType, String toId, String fileMd5, String filePath)
	{
		this.activity = activity;
		this.chatType = chatType;
		this.toId = toId;
		this.fileMd5 = fileMd5;
		this.filePath = filePath;
	}

	public void send()
	{
		File file = new File(filePath);
		String fp = Protocal.genFingerPrint();
		final FileMeta fm = new FileMeta(file.getName(), fileMd5, file.length(), filePath);
		Message message = MessageFactory.addOutgoingMessage(activity, chatType, toId, MessageExt.createChatMsgEntity_OUTGO_FILE(fm, fp));
		// 上传完成后发出的文件消息不带本地路径
		FileSendHelper.uploadLargeFile(activity, fm.getFileName(), filePath, fileMd5, message, (o, arg) ->
				CallRecordHelper.sendFileMessage(activity, chatType, toId, null, new FileMeta(fm.getFileName(), fileMd5, fm.getFileLength(), null), fp, null));
	}
}
