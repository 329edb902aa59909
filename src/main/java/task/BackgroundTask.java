/*
 * execute runs onPreExecute synchronously on the calling thread and then hands the work to
 * BackgroundExecutor. The result is posted to the main thread, where onPostExecute and then
 * onFinish run in the same message. The default methods chain
 * doInBackground→runTask→runInBackground and onPostExecute→onPostResult→onResult, so overriding a
 * higher level skips the lower ones. launch and start are aliases of execute.
 */
package task;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import executor.BackgroundExecutor;

/**
 * 后台任务：onPreExecute 在调用线程上运行，后台工作在 {@link BackgroundExecutor} 上运行，
 * 之后在主线程上依次调用 onPostExecute 和 onFinish。
 * <p>
 * 后台工作可写在 doInBackground、runTask 或 runInBackground 中（前者默认调用后者）；
 * 结果可在 onPostExecute、onPostResult 或 onResult 中处理（同样前者默认调用后者）。
 * 后台工作抛出异常时结果为 null。
 */
public abstract class BackgroundTask {
	private static final String TAG = BackgroundTask.class.getSimpleName();
	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	/** 运行任务，参数原样（同一个数组）交给 doInBackground */
	public void execute(final Object... params) {
		onPreExecute();
		BackgroundExecutor.execute(() -> {
			Object result;
			try {
				// Only Exception is caught, so an Error thrown by the background work is not
				// turned into a null result.
				result = doInBackground(params);
			} catch (Exception e) {
				Log.w(TAG, "后台任务出错", e);
				result = null;
			}
			// The result is copied into a final local so the main-thread lambda can capture it.
			final Object taskResult = result;
			MAIN_HANDLER.post(() -> {
				// onFinish runs right after onPostExecute in the same posted runnable.
				onPostExecute(taskResult);
				onFinish();
			});
		});
	}

	public void launch(Object... params) {
		execute(params);
	}

	public void start(Object... params) {
		execute(params);
	}

	protected void onPreExecute() {
	}

	/**
	 * Overriding this method skips both runTask and runInBackground.
	 */
	protected Object doInBackground(Object... params) {
		return runTask(params);
	}

	protected Object runTask(Object... params) {
		return runInBackground(params);
	}

	protected Object runInBackground(Object... params) {
		return null;
	}

	protected void onPostExecute(Object result) {
		onPostResult(result);
	}

	protected void onPostResult(Object result) {
		onResult(result);
	}

	protected void onResult(Object result) {
	}

	/** 结果处理完之后调用（无论结果如何） */
	protected void onFinish() {
	}
}
