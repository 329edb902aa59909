/*
 * Runs a background job behind a progress dialog. execute shows the dialog on the calling thread
 * and runs a chain of overridable steps on BackgroundExecutor. Then, on the main thread, it closes
 * the dialog and passes the result down a chain of result hooks. The default of each link in both
 * chains only calls the next one, ending in runRequest returning null and handleResult doing
 * nothing. Subclasses override whichever link they need.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selsatec.android.widget.AProgressDialog;
import com.selvanor.framework.dto.DataFromServer;

import executor.BackgroundExecutor;

/**
 * 带 loading 框的后台任务：开始时显示带 message 的进度框，后台工作在 {@link BackgroundExecutor}
 * 上运行，结束后在主线程上先关闭进度框，再调用 onPostExecute。
 * <p>
 * 后台工作可写在 doInBackground、doWork、doRequest、process 或 runRequest 中（前者默认调用后者）。
 * 默认的 onPostExecute 把结果交给 onSuccess：结果为 {@link DataFromServer} 时，成功交出其
 * returnValue，失败交出 null；其它结果原样交出。onSuccess 默认依次交给 onResult、onWorkDone、
 * handleResult。后台工作抛出异常时结果为 null。
 */
public abstract class AsyncFileTask {
	private static final String TAG = AsyncFileTask.class.getSimpleName();
	/**
	 * Bound to the main looper, so results come back on the UI thread whatever thread execute was
	 * called from.
	 */
	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	protected Context context;
	protected String message;
	private Dialog progressDialog;

	public AsyncFileTask(Context context, String message) {
		this.context = context;
		this.message = message;
	}

	/** 运行任务，参数原样（同一个数组）交给 doInBackground */
	public void execute(final Object... params) {
		// onPreExecute runs on the calling thread, so execute must be called on the main thread
		// for the dialog to show.
		onPreExecute();
		BackgroundExecutor.execute(() -> {
			Object result;
			try {
				result = doInBackground(params);
			} catch (Exception e) {
				Log.w(TAG, "后台任务出错", e);
				result = null;
			}
			final Object taskResult = result;
			MAIN_HANDLER.post(() -> {
				dismissProgressDialog();
				onPostExecute(taskResult);
			});
		});
	}

	public void start(Object... params) {
		execute(params);
	}

	public void executeTask(Object... params) {
		execute(params);
	}

	public void submit(Object... params) {
		execute(params);
	}

	/** 显示进度框（activity 已关闭时不显示） */
	protected void onPreExecute() {
		// A finishing activity cannot show a dialog, so none is shown, but the job still runs.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		try {
			progressDialog = new AProgressDialog(context, message);
			progressDialog.show();
		} catch (Exception e) {
			Log.w(TAG, "进度框显示失败", e);
			progressDialog = null;
		}
	}

	private void dismissProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			Log.w(TAG, "进度框关闭失败", e);
		}
		// Cleared even if dismiss throws, so running the task again does not find the old dialog.
		progressDialog = null;
	}

	protected Object doInBackground(Object... params) {
		return doWork(params);
	}

	protected Object doWork(Object... params) {
		return doRequest(params);
	}

	protected Object doRequest(Object... params) {
		return process(params);
	}

	protected Object process(Object... params) {
		return runRequest(params);
	}

	protected Object runRequest(Object... params) {
		return null;
	}

	protected void onPostExecute(Object result) {
		if (result instanceof DataFromServer) {
			DataFromServer dfs = (DataFromServer) result;
			// A failed DataFromServer is passed on as null, the same as a thrown exception.
			onSuccess(dfs.isSuccess() ? dfs.getReturnValue() : null);
		} else {
			onSuccess(result);
		}
	}

	protected void onSuccess(Object result) {
		onResult(result);
	}

	protected void onResult(Object result) {
		onWorkDone(result);
	}

	protected void onWorkDone(Object result) {
		handleResult(result);
	}

	protected void handleResult(Object result) {
	}
}
