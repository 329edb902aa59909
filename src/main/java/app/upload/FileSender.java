/*
 * Resends or forwards a file message. A local entry that carries the file path is added first. A
 * forward then sends the message at once; a resend uploads the file first and sends the message
 * when the upload callback fires. Both paths send a FileMeta without the local path, under the
 * fingerprint of the local entry.
 */
package app.upload;

import android.app.Activity;

import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;

import java.io.File;
import java.util.Observer;

import app.chat.ui.CallRecordHelper;
import app.chat.ui.MessageFactory;
import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 文件消息的重发与转发。
 */
public class FileSender
{
	/**
	 * @param forwards true为转发（文件已在服务器，直接发出消息），false为重发（重新上传后发出）
	 */
	public static void sendFile(Activity activity, boolean forwards, String toId, String toName, int chatType
			, String filePath, String fileMd5, long fileLength, Observer observer)
	{
		// String.valueOf turns a null path into the text null instead of throwing.
		String fileName = new File(String.valueOf(filePath)).getName();
		String fp = Protocal.genFingerPrint();
		FileMeta forSend = new FileMeta(fileName, fileMd5, fileLength, null);
		Message message = MessageFactory.addOutgoingMessage(activity, chatType, toId
				, MessageExt.createChatMsgEntity_OUTGO_FILE(new FileMeta(fileName, fileMd5, fileLength, filePath), fp));
		if (forwards)
		{
			// A forwarded entry gets status 3 and the forward flag, since no upload happens for
			// it.
			message.setSendStatusSecondary(3);
			message.setForwardOutgoing(true);
			CallRecordHelper.sendFileMessage(activity, chatType, toId, toName, forSend, fp, observer);
		}
		else
		{
			FileSendHelper.uploadLargeFile(activity, fileName, filePath, fileMd5, message
					, (o, arg) -> CallRecordHelper.sendFileMessage(activity, chatType, toId, toName, forSend, fp, observer));
		}
	}
}
