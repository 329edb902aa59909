/*
 * Reads a local file in fixed 512 KiB chunks, copies each chunk to a temporary cache file and
 * posts it with the user uid, MD5 and chunk position. Each outcome is reported to the listener on
 * the main thread. The builder sets all fields before UploadManager runs the task on its
 * background thread. The run stops at the first failed chunk, and the temporary part file is
 * deleted however the run ends.
 */
package bigfile;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpUploader;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * 一个大文件的分块上传任务：从startChunk块起逐块以multipart方式POST到上传地址
 * （参数user_uid、file_md5、chunk_index（从0起）、chunk_count），全部完成后回调onSuccess。
 */
public class UploadTask implements Runnable
{
	private static final String TAG = "UploadTask";
	/** 分块大小 */
	static final int CHUNK_SIZE = 512 * 1024;

	private String fileName;
	private String fileMd5;
	private String filePath;
	private String uploadUrl;
	private String fileKey;
	/**
	 * 1-based; run treats any value below 1 as 1.
	 */
	private int startChunk = 1;
	private UploadListener callback;
	/**
	 * Bound to the main looper, so every listener callback is delivered on the UI thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	String getFileKey()
	{
		return fileKey;
	}

	@Override
	public void run()
	{
		File file = new File(filePath);
		// Ceiling division with a floor of one chunk. A 1,200,000-byte file gives (1,200,000 +
		// 524,287) / 524,288 = 3 chunks, and an empty file still yields 1.
		int chunks = (int) Math.max(1, (file.length() + CHUNK_SIZE - 1) / CHUNK_SIZE);
		UserEntity me = MyApplication.getInstance().getAppHelper().getLocalUserInfo();
		// One part file per fileKey, overwritten for every chunk.
		File part = new File(MyApplication.getInstance().getCacheDir(), "upload_" + fileKey.hashCode() + ".part");
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
		{
			for (int chunk = Math.max(1, startChunk); chunk <= chunks; chunk++)
			{
				// The last chunk is shorter: in the 3-chunk example, chunk 3 holds 1,200,000 - 2 ×
				// 524,288 = 151,424 bytes. For an empty file the buffer has length 0.
				byte[] buf = new byte[(int) Math.min(CHUNK_SIZE, file.length() - (long) (chunk - 1) * CHUNK_SIZE)];
				raf.seek((long) (chunk - 1) * CHUNK_SIZE);
				// If fewer bytes remain than the buffer expects, readFully throws, and the catch
				// branch reports chunk -1.
				raf.readFully(buf);
				try (FileOutputStream out = new FileOutputStream(part))
				{
					out.write(buf);
				}
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("user_uid", me != null ? me.getUser_uid() : "");
				params.put("file_md5", fileMd5);
				// The server index is 0-based while the loop counter is 1-based.
				params.put("chunk_index", String.valueOf(chunk - 1));
				params.put("chunk_count", String.valueOf(chunks));
				// A false result ends the whole run. The reported chunk is the 1-based number that
				// failed, the same numbering setStartChunk accepts.
				if (!HttpUploader.upload(uploadUrl, fileName, part.getAbsolutePath(), params))
				{
					final int c = chunk;
					mainHandler.post(() -> callback.onError(fileName, fileMd5, filePath, -1, c, chunks));
					return;
				}
				// Integer percentage after this chunk: chunk 2 of 3 gives 200 / 3 = 66, and the
				// last chunk always gives 100.
				final int c = chunk, progress = chunk * 100 / chunks;
				mainHandler.post(() -> callback.onProgress(fileName, fileMd5, filePath, progress, c, chunks));
			}
			mainHandler.post(() -> callback.onSuccess(fileName, fileMd5, filePath, chunks, chunks));
		}
		catch (Exception e)
		{
			Log.w(TAG, "上传" + filePath + "失败：" + e.getMessage());
			// A missing file, a read error or a write error lands here with chunk -1, because the
			// loop position is not kept outside the loop.
			mainHandler.post(() -> callback.onError(fileName, fileMd5, filePath, -1, -1, chunks));
		}
		finally
		{
			// Runs after success, after the early return on a failed chunk, or after an exception,
			// so no chunk copy stays in the cache directory.
			part.delete();
		}
	}

	/** 上传任务的构造器。 */
	public static class UploadTaskBuilder
	{
		/**
		 * Each builder wraps exactly one task, and build returns that same instance, so setters
		 * called after build still change it.
		 */
		private final UploadTask task = new UploadTask();

		public void setFileName(String fileName)
		{
			task.fileName = fileName;
		}

		public void setFileMd5(String fileMd5)
		{
			task.fileMd5 = fileMd5;
		}

		public void setFilePath(String filePath)
		{
			task.filePath = filePath;
		}

		public void setUploadUrl(String uploadUrl)
		{
			task.uploadUrl = uploadUrl;
		}

		/** @param startChunk 从第几块开始上传（从1起） */
		public void setStartChunk(int startChunk)
		{
			task.startChunk = startChunk;
		}

		public void setFileKey(String fileKey)
		{
			task.fileKey = fileKey;
		}

		public void setCallback(UploadListener callback)
		{
			task.callback = callback;
		}

		public UploadTask build()
		{
			return task;
		}
	}
}
