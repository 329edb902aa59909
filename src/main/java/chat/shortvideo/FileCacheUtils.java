/*
 * Builds local directories, file names and download URLs for short videos. Videos go in a
 * short_video folder under the app files directory, and first-frame images go in the downloader's
 * base directory. getVideoPath prefers a local copy and otherwise returns the server URL.
 */
package chat.shortvideo;

import android.content.Context;

import com.selsatec.chat.MyApplication;

import java.io.File;

import app.chat.paste.FileDownloader;
import app.config.AppConfig;

/**
 * 短视频的本地目录、文件命名与服务器地址。
 * <p>
 * 短视频文件名为“md5_时长毫秒.mp4”，在服务器上以md5为键；首帧预览图放在聊天图片目录，
 * 以便图片加载器直接从本地取到。
 */
public class FileCacheUtils
{
	/** @return 短视频目录（以"/"结尾），录制、发送和接收的短视频都放在这里 */
	public static String getCacheRoot()
	{
		File d = new File(MyApplication.getInstance().getFilesDir(), "short_video");
		// The directory is created on demand, so callers can write into the returned path at once;
		// a failed mkdirs is not reported.
		if (!d.exists())
			d.mkdirs();
		return d.getAbsolutePath() + "/";
	}

	public static String getCacheDirPath()
	{
		return getCacheRoot();
	}

	public static String getVideoCacheDir()
	{
		return getCacheRoot();
	}

	public static String getSaveDir()
	{
		return getCacheRoot();
	}

	/** @return 首帧预览图目录（以"/"结尾） */
	public static String getFirstFrameDir()
	{
		return FileDownloader.getBaseDir();
	}

	public static String getThumbDir()
	{
		return getFirstFrameDir();
	}

	/** @return 短视频文件名：md5_时长毫秒.mp4 */
	public static String getShortVideoFileName(long durationMs, String fileMd5)
	{
		// For example, MD5 abc and 3500 ms give abc_3500.mp4.
		return fileMd5 + "_" + durationMs + ".mp4";
	}

	/** @return 短视频的首帧预览图文件名 */
	public static String getFirstFrameFileName(String videoFileName)
	{
		// The video extension is kept: abc_3500.mp4 becomes th_abc_3500.mp4.jpg.
		return "th_" + videoFileName + ".jpg";
	}

	public static String getThumbName(String videoFileName)
	{
		return getFirstFrameFileName(videoFileName);
	}

	/** @return 首帧预览图的下载地址 */
	public static String getThumbPath(Context context, String thumbName, String fileMd5)
	{
		// Only the thumbnail name goes into the query; context and fileMd5 do not affect the
		// result.
		return AppConfig.shortVideoThumbDownloadUrl + "?file_name=" + thumbName;
	}

	/** @return 短视频的下载地址 */
	public static String getVideoCachePath(Context context, String fileName, String fileMd5)
	{
		// The file name is URI-encoded so that spaces or ampersands stay inside one query value;
		// the MD5 is appended as is.
		return AppConfig.bigFileDownloadUrl + "?file_md5=" + fileMd5 + "&file_name=" + android.net.Uri.encode(fileName);
	}

	/** @return 本地已有时为本地路径，否则为下载地址 */
	public static String getVideoPath(Context context, String fileName, String fileMd5)
	{
		File f = new File(getCacheRoot() + fileName);
		// Only the existence of the named file in the short video directory decides between the
		// local path and the URL.
		return f.exists() ? f.getAbsolutePath() : getVideoCachePath(context, fileName, fileMd5);
	}
}
