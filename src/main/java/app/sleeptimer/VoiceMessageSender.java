/*
 * Turns a voice recording into an outgoing voice message. send moves the recording into the chat
 * voice directory under a name that holds its content hash and duration. It then queues a message
 * that carries that file name so the file can be uploaded and the message sent. sendVoice builds a
 * message for a file name that already exists. A forward is added as already processed and sent at
 * once; a resend is queued again. startDownload uses the same move step for profile voice
 * recordings and reports the new path to an observer.
 */
package app.sleeptimer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.profile.voice.VoiceUtils;

import java.io.File;
import java.util.Observer;

import app.chat.ui.CallRecordHelper;
import app.chat.ui.MessageFactory;
import fileutil.FileUtils;
import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 语音消息的发送：把录音文件按“md5_时长毫秒.amr”重命名到语音目录，
 * 以待上传状态加入聊天记录（聊天列表负责上传并在上传后发出）。
 */
public class VoiceMessageSender
{
	private static final String TAG = "VoiceMessageSender";

	private final Activity activity;
	private final int chatType;
	private final String toId;
	private final String recordPath;
	private final long durationMs;

	public VoiceMessageSender(Activity activity, int chatType, String toId, String recordPath, long durationMs)
	{
		this.activity = activity;
		this.chatType = chatType;
		this.toId = toId;
		this.recordPath = recordPath;
		this.durationMs = durationMs;
	}

	public void send()
	{
		// The duration goes into the file name, where AudioDuration.getDuration reads it back.
		String finalPath = saveAs(recordPath, AudioDuration.getVoiceDir(activity), durationMs);
		if (finalPath == null)
		{
			Log.w(TAG, "语音文件" + recordPath + "无效，发送没有继续！");
			return;
		}
		// Only the bare file name goes into the message, together with a newly generated
		// fingerprint.
		Message message = MessageExt.createChatMsgEntity_OUTGO_VOICE(new File(finalPath).getName(), Protocal.genFingerPrint());
		MessageFactory.enqueueSend(activity, chatType, toId, message);
	}

	/**
	 * 把文件按内容md5和时长重命名（移动）到dir下。
	 *
	 * @return 新的完整路径，文件不存在或无法移动时返回null
	 */
	private static String saveAs(String srcPath, String dir, long durationMs)
	{
		File src = srcPath == null ? null : new File(srcPath);
		if (src == null || !src.isFile())
			return null;
		// Naming by content hash gives identical recordings of the same duration the same target
		// name.
		String md5 = FileUtils.fileHash(src);
		if (md5 == null)
			return null;
		File target = new File(dir, AudioDuration.buildFileName(durationMs, md5));
		// If the source already has the target path, copying it onto itself is skipped and the
		// path is returned as it is.
		if (target.getAbsolutePath().equals(src.getAbsolutePath()))
			return target.getAbsolutePath();
		// Copy then delete acts as a move; if the copy fails the source stays in place and null is
		// returned.
		if (!FileUtils.copyFile(src, target))
			return null;
		src.delete();
		return target.getAbsolutePath();
	}

	/**
	 * 语音消息的重发或转发。
	 *
	 * @param forwards true为转发（文件已在服务器，直接发出），false为重发（重新上传）
	 * @param fileName 语音文件名
	 */
	public static void sendVoice(Activity activity, boolean forwards, String toId, String toName, int chatType, String fileName, Observer observer)
	{
		String fp = Protocal.genFingerPrint();
		Message message = MessageExt.createChatMsgEntity_OUTGO_VOICE(fileName, fp);
		if (forwards)
		{
			// A forward needs no upload, so the message is marked processOk and flagged as
			// forwarded before it is added.
			message.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
			message.setForwardOutgoing(true);
			MessageFactory.addOutgoingMessage(activity, chatType, toId, message);
			// Reuses fp, so the sent message and the local entry share one fingerprint.
			CallRecordHelper.sendVideoCallRecord(activity, chatType, toId, toName, fileName, fp, observer);
		}
		else
		{
			MessageFactory.enqueueSend(activity, chatType, toId, message);
			// On a resend the observer receives the new message right after it is queued.
			if (observer != null)
				observer.update(null, message);
		}
	}

	/**
	 * 保存录好的个人介绍语音：按内容md5和时长重命名到个人语音目录。
	 *
	 * @param type 保留参数
	 * @param observer 收到保存后的完整路径
	 * @return 是否保存成功
	 */
	public static boolean startDownload(Context context, String recordPath, long durationMs, long type, Observer observer)
	{
		// Unlike send, this uses the profile voice directory, and type is not read.
		String finalPath = saveAs(recordPath, VoiceUtils.getVoiceDirPrefix(context), durationMs);
		if (finalPath == null)
			return false;
		// observer must not be null here, because it is called without a check.
		observer.update(null, finalPath);
		return true;
	}
}
