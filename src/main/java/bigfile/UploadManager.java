/*
 * Runs upload tasks one after another on a single background thread. It also keeps the set of file
 * keys that are queued or running, so callers can check for an existing task before enqueueing
 * another for the same file.
 */
package bigfile;

import java.util.Collections;
import java.util.HashSet;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 大文件上传任务管理：同一文件（按fileKey）同时只允许一个任务，任务在后台线程依次执行。
 */
public class UploadManager
{
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Set<String> running = Collections.synchronizedSet(new HashSet<String>());
	/** 上传进度观察者（聊天界面用来刷新进度），收到 {fileName, fileMd5, tag} */
	private Observer observer = null;

	public void enqueue(final UploadTask task)
	{
		// The key is added before queueing, so isTaskExists is already true while the task waits
		// and not only while it runs.
		running.add(task.getFileKey());
		executor.execute(() -> {
			try
			{
				task.run();
			}
			finally
			{
				// Removed in finally, so a task that throws still frees its key.
				running.remove(task.getFileKey());
			}
		});
	}

	/** @return 是否已有该文件的上传任务（排队中或上传中） */
	public boolean isTaskExists(String fileKey)
	{
		return fileKey != null && running.contains(fileKey);
	}

	public boolean hasUploadTask(String fileKey)
	{
		return isTaskExists(fileKey);
	}

	public Observer getObserver()
	{
		return observer;
	}
}
