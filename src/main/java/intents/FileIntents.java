/*
 * Builds ACTION_VIEW intents for local files, remote files and images, and delegates video
 * playback to VideoPlayerIntents. Local files are exposed through FileUriProvider with read
 * permission granted, and their MIME type is looked up from the extension with a fallback.
 */
package intents;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

import fileutil.FileUtils;
import media.FileUriProvider;
import video.VideoPlayerIntents;

/**
 * 查看/播放本地文件、下载网络文件的系统Intent（由系统中能处理该类型的应用完成）。
 */
public class FileIntents
{
	private static String mimeOf(String name, String fallback)
	{
		// The extension is lower-cased before lookup, so "Report.PDF" finds application/pdf;
		// unknown or missing extensions use the fallback.
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getFileExtension(name).toLowerCase());
		return mime != null ? mime : fallback;
	}

	private static Intent viewLocal(Context context, String path, String fallbackMime)
	{
		File f = new File(path);
		// FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the Uri that FileUriProvider
		// returns.
		return new Intent(Intent.ACTION_VIEW)
				.setDataAndType(FileUriProvider.getUri(context, f), mimeOf(f.getName(), fallbackMime))
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	/** 打开本地文件。 */
	public static Intent createOpenFileIntent(Context context, String filePath)
	{
		return viewLocal(context, filePath, "*/*");
	}

	public static Intent fileViewIntent(Context context, String filePath)
	{
		return viewLocal(context, filePath, "image/*");
	}

	/** 用本应用的短视频播放页播放本地视频。 */
	public static Intent createPlayVideoIntent(Context context, String filePath)
	{
		return VideoPlayerIntents.createPlayIntent(context, filePath, null);
	}

	/** 下载（查看）网络文件，saveDir为建议的保存目录。 */
	public static Intent createFileDownloadIntent(Context context, String url, String saveDir)
	{
		// The save directory is sent only as the "__saveDir__" extra; no MIME type is set, so the
		// handler is chosen from the URL alone.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("__saveDir__", saveDir);
	}

	/** 短视频播放页先把网络视频下载到saveDir再播放。 */
	public static Intent createVideoDownloadIntent(Context context, String url, String saveDir)
	{
		return VideoPlayerIntents.createPlayIntent(context, url, saveDir);
	}

	public static Intent imageViewIntent(Context context, String url, String saveDir)
	{
		return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "image/*").putExtra("__saveDir__", saveDir);
	}
}
