/*
 * Keeps voice files in app storage and builds their names with the duration in them. getDuration
 * reads the duration back out of a name. The upload methods pass a directory and a file name to
 * FileDownloader.uploadFromDir, and each one takes its directory from a different place.
 */
package app.sleeptimer;

import android.content.Context;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.profile.voice.VoiceUtils;

import java.io.File;

import app.chat.paste.FileDownloader;

/**
 * 语音文件的目录、命名与上传。
 * <p>
 * 发送用的语音（以及短视频）文件名中带有时长：“摘要_时长毫秒.扩展名”，由 {@link #getDuration(String)} 解析。
 */
public class AudioDuration
{
	/** @return 聊天语音目录（以"/"结尾） */
	public static String getVoiceDir(Context context)
	{
		// The directory sits under the application's files dir and is created if it is missing, so
		// callers can write into it directly.
		File d = new File(MyApplication.getInstance().getFilesDir(), "chat_voice");
		if (!d.exists())
			d.mkdirs();
		// The trailing slash lets callers append a file name by plain string concatenation.
		return d.getAbsolutePath() + "/";
	}

	public static String getVoiceDirPath(Context context)
	{
		return getVoiceDir(context);
	}

	/** @return 录音临时文件名 */
	public static String buildFileName(String name)
	{
		return name + ".amr";
	}

	/** @return 带时长的语音文件名：摘要_时长毫秒.amr */
	public static String buildFileName(long durationMs, String hash)
	{
		// For example, hash abc and 3400 ms give abc_3400.amr, which getDuration parses back to 3
		// seconds.
		return hash + "_" + durationMs + ".amr";
	}

	/**
	 * 从“摘要_时长毫秒.扩展名”形式的文件名中取出时长。
	 *
	 * @return 时长（秒，四舍五入），无法解析时为0
	 */
	public static int getDuration(String fileName)
	{
		if (fileName == null)
			return 0;
		String name = new File(fileName).getName();
		// The last underscore and the last dot enclose the millisecond field, so underscores
		// inside the hash do not matter.
		int us = name.lastIndexOf('_');
		int dot = name.lastIndexOf('.');
		// Rejects names with no underscore, with no dot after it, or with nothing between them,
		// such as a_.amr.
		if (us < 0 || dot <= us + 1)
			return 0;
		try
		{
			long ms = Long.parseLong(name.substring(us + 1, dot));
			// Adding 500 rounds half up: 3400 ms gives 3 and 3500 ms gives 4.
			return (int) ((ms + 500) / 1000);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/** 上传聊天语音目录中的语音文件。 */
	public static void downloadAudio(Context context, String fileName, Message.SendStatusSecondaryResult result, boolean needDump)
	{
		FileDownloader.uploadFromDir(getVoiceDir(context), fileName, false, result);
	}

	/** 上传个人介绍语音目录中的语音文件。 */
	public static void prepare(Context context, String fileName, Message.SendStatusSecondaryResult result, boolean needDump)
	{
		// Works like downloadAudio but reads from the profile voice directory and passes the extra
		// "1" argument.
		FileDownloader.uploadFromDir(VoiceUtils.getVoiceDirPrefix(context), fileName, false, "1", result);
	}

	/** 上传给出完整路径的语音文件。 */
	public static void upload(Context context, String fullFilePath, Message.SendStatusSecondaryResult result, boolean needDump)
	{
		File f = new File(fullFilePath);
		// Splits the path into its parent directory with a slash and its bare name, which is the
		// form uploadFromDir takes.
		FileDownloader.uploadFromDir(f.getParent() + "/", f.getName(), false, "1", result);
	}
}
