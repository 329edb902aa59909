/*
 * Downloads one large file at a time with resume support. download stops any running worker,
 * records the task (md5, directory, name, expected length) in shared fields and starts a new
 * thread that requests the file from skipLength on and appends the bytes to the local file.
 * Callers steer the worker through volatile flags it checks on each chunk: pause, stop, and
 * replacement of the worker itself. Results go through post to whatever DownloadListener is set
 * when the main thread runs them. refreshStatus and clear let callers correct or reset the shared
 * state.
 */
package com.selsatec.chat.network.http.bigfile;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.config.AppConfig;

/**
 * 大文件的断点续传下载（同一时间只有一个下载任务）：从服务器按已下载长度续传，追加写入本地文件，
 * 进度与结果在主线程回调给当前的 {@link DownloadListener}。
 */
public class BigFileDownloadManager
{
	private static final String TAG = "BigFileDownloadManager";

	/** 当前任务（文件）的下载状态 */
	public enum FileStatus
	{
		/** 未下载完成（未开始或已停止） */
		FILE_NOT_COMPLETE,
		FILE_DOWNLOADING,
		FILE_DOWNLOAD_PAUSE,
		FILE_COMPLETE
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private DownloadListener downloadListener = null;
	/**
	 * Written by the worker and read by callers on other threads, hence volatile.
	 */
	private volatile FileStatus fileStatus = FileStatus.FILE_NOT_COMPLETE;
	private volatile String fileMd5 = null;
	private String fileName = null;
	private String fileDir = null;
	private long fileLength = 0;
	/** 暂停当前任务 */
	private volatile boolean pauseRequested = false;
	/** 停止当前任务（以开始另一个文件的下载） */
	private volatile boolean stopCurrent = false;
	/**
	 * Each run compares this field with its own thread; after download() starts a new worker, an
	 * older one sees the mismatch and quits silently.
	 */
	private volatile Thread worker = null;

	public void setDownloadListener(DownloadListener listener)
	{
		this.downloadListener = listener;
	}

	/**
	 * Null never matches, so after clear() no md5 is the current task.
	 */
	public boolean isCurrentTask(String md5)
	{
		return md5 != null && md5.equals(fileMd5);
	}

	public FileStatus getFileStatus()
	{
		return fileStatus;
	}

	public String getFileName()
	{
		return fileName;
	}

	public boolean isDownloading()
	{
		return fileStatus == FileStatus.FILE_DOWNLOADING;
	}

	public boolean isPaused()
	{
		return fileStatus == FileStatus.FILE_DOWNLOAD_PAUSE;
	}

	public void pause()
	{
		// Only sets a flag; the worker stops at its next chunk and only then reports
		// FILE_DOWNLOAD_PAUSE.
		if (isDownloading())
			pauseRequested = true;
	}

	public void setStopCurrent(boolean stopCurrent)
	{
		this.stopCurrent = stopCurrent;
	}

	/** 退出登录时：停止当前任务并清空任务信息 */
	public void clear()
	{
		// The listener is dropped before the worker notices the flag, so its onCancel is not
		// delivered unless a new listener has been set by then.
		stopCurrent = true;
		downloadListener = null;
		fileMd5 = null;
		fileStatus = FileStatus.FILE_NOT_COMPLETE;
	}

	/** 按本地文件重新确认当前任务的状态（下载线程已结束但状态未更新时）。 */
	public void refreshStatus()
	{
		// Checks only when a task exists and no worker is alive, because a live worker still owns
		// the status.
		if (fileMd5 == null || (worker != null && worker.isAlive()))
			return;
		File f = new File(fileDir, fileName);
		// A file of exactly the expected length counts as complete; a status stuck at DOWNLOADING
		// with no live worker becomes NOT_COMPLETE, while PAUSE is kept.
		if (f.exists() && f.length() == fileLength)
			fileStatus = FileStatus.FILE_COMPLETE;
		else if (fileStatus == FileStatus.FILE_DOWNLOADING)
			fileStatus = FileStatus.FILE_NOT_COMPLETE;
	}

	/**
	 * 开始（或继续）下载，正在下载的其它文件先被停止。
	 *
	 * @param skipLength 本地已下载的长度，从此处续传
	 */
	public synchronized void download(String md5, long skipLength, String dir, String name, long length)
	{
		if (worker != null && worker.isAlive())
		{
			stopCurrent = true;
			try
			{
				// Waits at most 5 seconds; if the old thread is still alive, it keeps running
				// until its next check sees that it has been replaced and returns.
				worker.join(5000);
			}
			catch (InterruptedException ignored)
			{
			}
		}
		this.fileMd5 = md5;
		this.fileDir = dir;
		this.fileName = name;
		this.fileLength = length;
		this.pauseRequested = false;
		this.stopCurrent = false;
		// The status is set before the thread starts, so isDownloading() is already true when this
		// method returns.
		this.fileStatus = FileStatus.FILE_DOWNLOADING;
		final String task = md5;
		// Posted before the thread starts, so onPreExecute reaches the listener before any
		// progress callback.
		post(l -> l.onPreExecute(task));
		worker = new Thread(() -> run(task, skipLength), "bigfile-" + name);
		worker.start();
	}

	private void run(String task, long skipLength)
	{
		// Without a local user the user_uid parameter is sent empty.
		UserEntity me = MyApplication.getInstance().getAppHelper().getLocalUserInfo();
		// Snapshots name and length so that a later download() replacing the fields does not
		// change this run.
		final String name = fileName;
		final long length = fileLength;
		HttpURLConnection conn = null;
		try
		{
			File dir = new File(fileDir);
			if (!dir.exists())
				dir.mkdirs();
			// With skipLength 1024 the query ends "&skip_length=1024", asking the server for the
			// bytes after those already on disk.
			String url = AppConfig.bigFileDownloadUrl + "?user_uid=" + (me != null ? me.getUser_uid() : "")
					+ "&file_md5=" + task + "&skip_length=" + skipLength;
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(AppConfig.requestTimeoutMs);
			conn.setReadTimeout(AppConfig.requestTimeoutMs);
			// A non-200 status goes to the failure callback.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + conn.getResponseCode());
			// Counting starts at skipLength, so progress includes the bytes already saved.
			long done = skipLength;
			try (InputStream in = conn.getInputStream();
				 FileOutputStream out = new FileOutputStream(new File(dir, name), skipLength > 0))
			{
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0)
				{
					if (worker != Thread.currentThread())
						return;
					// Stop and pause are checked before writing, so the chunk just read is
					// discarded and the next resume must start from the file's real length.
					if (stopCurrent)
					{
						fileStatus = FileStatus.FILE_NOT_COMPLETE;
						post(l -> l.onCancel(task));
						return;
					}
					if (pauseRequested)
					{
						fileStatus = FileStatus.FILE_DOWNLOAD_PAUSE;
						post(l -> l.onPause(task));
						return;
					}
					out.write(buf, 0, n);
					done += n;
					// Multiplies in long before dividing: done 512 of length 2048 gives 25; a
					// length of 0 gives 0.
					final int progress = length > 0 ? (int) (done * 100 / length) : 0;
					post(l -> l.onProgressUpdate(task, progress));
				}
			}
			if (worker != Thread.currentThread())
				return;
			// Ending early is a failure; reaching or exceeding the expected length counts as
			// success.
			if (done < length)
				throw new Exception("incomplete " + done + "/" + length);
			fileStatus = FileStatus.FILE_COMPLETE;
			final String path = new File(dir, name).getAbsolutePath();
			post(l -> l.onPostExecuteSuccess(task, path));
		}
		catch (Exception e)
		{
			Log.w(TAG, "下载" + name + "失败：" + e.getMessage());
			// A replaced worker neither changes the status nor reports its error.
			if (worker != Thread.currentThread())
				return;
			fileStatus = FileStatus.FILE_NOT_COMPLETE;
			post(l -> l.onPostExecuteException(task, e));
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}

	private interface Call
	{
		void on(DownloadListener l);
	}

	/**
	 * The listener is read when the main thread runs the call, not when it is posted, so a
	 * listener swapped in between receives it and a null listener drops it.
	 */
	private void post(Call call)
	{
		mainHandler.post(() -> {
			DownloadListener l = downloadListener;
			if (l != null)
				call.on(l);
		});
	}

	/** 下载进度与结果的回调（主线程）。taskCode为任务文件的md5。 */
	public static abstract class DownloadListener
	{
		protected abstract void onPreExecute(String taskCode);

		protected abstract void onProgressUpdate(String taskCode, Integer... values);

		protected abstract void onPostExecuteSuccess(String taskCode, String rtnString);

		protected abstract void onPostExecuteException(String taskCode, Exception e);

		protected abstract void onPause(String taskCode);

		protected abstract void onCancel(String taskCode);
	}
}
