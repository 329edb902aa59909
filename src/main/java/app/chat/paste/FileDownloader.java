/*
 * Manages the local chat image folders, builds server download addresses keyed by file name, and
 * uploads local files on background threads. Uploads go through uploadFromDir, which calls upload
 * for the file and, when asked, for a scaled JPEG thumbnail keyed with a "th_" prefix. It reports
 * processing, success or failure through the SendStatusSecondaryResult callbacks, and success or
 * failure arrive on the main thread. DownloadTask is a separate AsyncTask that streams a URL into
 * a folder and publishes percentage progress.
 */
package app.chat.paste;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.profile.photo.PhotoFiles;
import com.selsatec.chat.network.http.HttpUploader;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import app.config.AppConfig;
import media.BitmapSaver;

/**
 * 聊天图片的本地目录、服务器地址与上传。
 * <p>
 * 图片以文件名为键存放在服务器上（上传时同时上传以"th_"为前缀的缩略图），
 * 本地收发的图片都放在 {@link #getBaseDir()} 下。
 */
public class FileDownloader
{
	private static final String TAG = "FileDownloader";
	/** 缩略图的最长边（像素） */
	private static final int THUMB_SIZE = 240;

	/**
	 * Resolves a subfolder of the app's private files directory, creating it when missing. It
	 * returns the absolute path with a trailing slash so callers can append a file name directly.
	 */
	private static String dir(String name)
	{
		File d = new File(MyApplication.getInstance().getFilesDir(), name);
		if (!d.exists())
			d.mkdirs();
		return d.getAbsolutePath() + "/";
	}

	/** @return 聊天图片目录（以"/"结尾） */
	public static String getBaseDir()
	{
		return dir("chat_image");
	}

	public static String getBaseDirSlash()
	{
		return getBaseDir();
	}

	public static String getImageDir()
	{
		return getBaseDir();
	}

	/** @return 用户保存（下载）图片的目录（以"/"结尾） */
	public static String getDownloadDirectory()
	{
		return dir("download");
	}

	public static String getImageSaveDir()
	{
		return getDownloadDirectory();
	}

	/** @return 按内容md5命名的图片文件名 */
	public static String getFileNameForMd5(String md5)
	{
		return md5 + ".jpg";
	}

	public static String hashedName(String hash)
	{
		return getFileNameForMd5(hash);
	}

	/** @return 服务器上该文件的下载地址 */
	public static String buildDownloadUrl(Context context, String fileName, boolean needDump)
	{
		try
		{
			// The name is URL-encoded so characters such as spaces or '&' do not break the query
			// string; if encoding throws, the raw name is appended instead.
			return AppConfig.bigFileDownloadUrl + "?file_md5=" + URLEncoder.encode(fileName, "UTF-8");
		}
		catch (Exception e)
		{
			return AppConfig.bigFileDownloadUrl + "?file_md5=" + fileName;
		}
	}

	/** @return 图片的下载地址（图片加载器下载后以文件名缓存到本地图片目录） */
	public static String getLocalPath(Context context, String fileName, boolean needDump)
	{
		return buildDownloadUrl(context, fileName, needDump);
	}

	/** @return 可直接交给图片加载的来源：本地已有时为本地文件，否则为下载地址 */
	public static Object getLocalFile(Context context, String fileName, boolean needDump)
	{
		// Prefers the copy already in the chat image folder so the caller can show a local file.
		// The return type is Object because the result is either a File or a URL String.
		File f = new File(getBaseDir() + fileName);
		return f.exists() ? f : buildDownloadUrl(context, fileName, needDump);
	}

	/**
	 * 在后台把本地图片目录中的图片（及其缩略图）上传到服务器，结果在主线程回调。
	 */
	public static void downloadFile(Context context, String fileName, Message.SendStatusSecondaryResult result, boolean needDump)
	{
		// Uploads from the chat image folder with a thumbnail and no resource type.
		uploadFromDir(getBaseDir(), fileName, true, result);
	}

	public static void uploadImage(Context context, String fileName, Message.SendStatusSecondaryResult result, boolean needDump)
	{
		downloadFile(context, fileName, result, needDump);
	}

	/** 上传个人相册目录中的照片。 */
	public static void download(Context context, String fileName, Message.SendStatusSecondaryResult result, boolean needDump)
	{
		// Profile photos are uploaded without a thumbnail and tagged with resource type "0".
		uploadFromDir(PhotoFiles.getPhotoCacheDirWithSeparator(context), fileName, false, "0", result);
	}

	/**
	 * 在后台上传dirPath下的文件fileName（withThumb时同时上传缩略图），结果在主线程回调。
	 */
	public static void uploadFromDir(final String dirPath, final String fileName, final boolean withThumb, final Message.SendStatusSecondaryResult result)
	{
		uploadFromDir(dirPath, fileName, withThumb, null, result);
	}

	/**
	 * 同上；resType非空时（"0"相册照片，"1"语音介绍）服务器把文件记为用户的个人资料资源。
	 */
	public static void uploadFromDir(final String dirPath, final String fileName, final boolean withThumb, final String resType, final Message.SendStatusSecondaryResult result)
	{
		// The handler is created on the calling thread but bound to the main looper, so callbacks
		// reach the UI thread wherever this is called from.
		final Handler main = new Handler(Looper.getMainLooper());
		// processing() runs synchronously on the caller's thread before the worker starts, so the
		// status change is visible immediately.
		if (result != null)
			result.processing();
		new Thread(() -> {
			boolean ok = upload(dirPath + fileName, fileName, resType);
			// The thumbnail is made only after the main file has uploaded. If the image cannot be
			// decoded, the thumbnail is skipped and the result stays successful.
			if (ok && withThumb)
			{
				Bitmap src = BitmapFactory.decodeFile(dirPath + fileName);
				if (src != null)
				{
					File th = new File(MyApplication.getInstance().getCacheDir(), "th_" + fileName);
					// Scales the image to fit within 240x240, saves it at JPEG quality 75 to the
					// cache folder, and uploads it under the "th_" key; a failure in either step
					// makes the whole upload fail.
					ok = BitmapSaver.saveJpeg(BitmapSaver.scaleBitmap(src, BitmapSaver.computeScalePercent(src, THUMB_SIZE, THUMB_SIZE), true), 75, th)
							&& upload(th.getAbsolutePath(), "th_" + fileName, null);
					// The temporary thumbnail is deleted whether or not its upload succeeded.
					th.delete();
				}
			}
			// Copied into an effectively final local because the lambda posted below cannot
			// capture the reassigned ok.
			final boolean success = ok;
			if (result != null)
				main.post(() -> {
					if (success)
						result.processOk();
					else
						result.processFaild();
				});
		}, "upload-" + fileName).start();
	}

	/** 以文件名为键把本地文件整体上传到服务器。 */
	static boolean upload(String filePath, String key, String resType)
	{
		// A missing path or a directory returns false without any network call.
		if (!new File(filePath).isFile())
		{
			Log.w(TAG, "要上传的文件不存在：" + filePath);
			return false;
		}
		UserEntity me = MyApplication.getInstance().getAppHelper().getLocalUserInfo();
		HashMap<String, String> params = new HashMap<String, String>();
		// When no local user is available, the uid is sent as an empty string.
		params.put("user_uid", me != null ? me.getUser_uid() : "");
		params.put("file_md5", key);
		// The whole file is sent as a single chunk: index 0 of a count of 1.
		params.put("chunk_index", "0");
		params.put("chunk_count", "1");
		if (resType != null)
			params.put("res_type", resType);
		return HttpUploader.upload(AppConfig.bigFileUploadUrl, key, filePath, params);
	}

	/**
	 * 后台下载一个网络文件到指定目录（文件名取地址中的file_name参数，没有时取地址最后一段），
	 * 下载进度以百分比发布（Integer[]），结果回调onSuccess（本地路径）或onFailure。
	 */
	public abstract static class DownloadTask extends AsyncTask
	{
		protected Context context;
		private final String url;
		private final String saveDir;

		public DownloadTask(Activity context, String url, String saveDir)
		{
			this.context = context;
			this.url = url;
			this.saveDir = saveDir;
		}

		protected abstract void onSuccess(String filePath);

		protected abstract void onFailure(Exception e);

		@Override
		protected Object doInBackground(Object[] params)
		{
			HttpURLConnection conn = null;
			try
			{
				Uri uri = Uri.parse(url);
				String name = uri.getQueryParameter("file_name");
				if (name == null)
					name = uri.getLastPathSegment();
				// Only the last name component is kept, so a name containing folders still lands
				// directly in saveDir.
				File target = new File(saveDir, new File(name).getName());
				target.getParentFile().mkdirs();
				conn = (HttpURLConnection) new URL(url).openConnection();
				// Any non-200 status becomes an exception, which is returned as the task result.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new Exception("HTTP " + conn.getResponseCode());
				long total = conn.getContentLength(), done = 0;
				try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(target))
				{
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0)
					{
						out.write(buf, 0, n);
						done += n;
						// getContentLength is -1 when the server gives no length, so progress is
						// published only for a known size; for example, 4096 of 16384 bytes
						// reports 25.
						if (total > 0)
							publishProgress(new Integer[]{(int) (done * 100 / total)});
					}
				}
				return target.getAbsolutePath();
			}
			catch (Exception e)
			{
				// Errors are returned rather than thrown so that onPostExecute can route them to
				// onFailure on the UI thread.
				return e;
			}
			finally
			{
				if (conn != null)
					conn.disconnect();
			}
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// A String result is the saved path; anything else is the Exception from
			// doInBackground.
			if (result instanceof String)
				onSuccess((String) result);
			else
				onFailure((Exception) result);
		}
	}
}
