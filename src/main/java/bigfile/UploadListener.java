/*
 * Callback contract through which a chunked upload reports progress, success, pause or failure,
 * each call carrying the file name, MD5, tag and chunk position.
 */
package bigfile;

/**
 * 大文件分块上传的进度回调（在主线程回调）。tag为上传任务的本地文件路径，chunk从1开始。
 */
public interface UploadListener
{
	void onProgress(String fileName, String fileMd5, String tag, int progress, int chunk, int chunks);

	void onSuccess(String fileName, String fileMd5, String tag, int chunk, int chunks);

	void onPause(String fileName, String fileMd5, String tag, int chunk, int chunks);

	void onError(String fileName, String fileMd5, String tag, int code, int chunk, int chunks);
}
