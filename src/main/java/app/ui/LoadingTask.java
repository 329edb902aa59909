/*
 * Wraps AsyncTask with a progress dialog and server-result handling. onPreExecute builds and
 * stores the dialog, showing it only when showDialog is true, so setShowDialog must be called
 * before execute. onPostExecute dismisses the dialog and routes the result. A DataFromServer
 * result goes to onSuccess or onFailure with its return value, depending on
 * ResponseUtils.isSuccess. Any other result goes to onSuccess as is. Either callback runs only
 * when isActivityAlive returns true.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.android.widget.AProgressDialog;
import com.selsatec.chat.R;
import com.selvanor.framework.dto.DataFromServer;

import app.http.ResponseUtils;

public abstract class LoadingTask extends AsyncTask {
	private static final String TAG = "LoadingTask";

	protected Context context;
	protected String message;
	protected Dialog progressDialog = null;
	protected boolean showDialog = true;

	public LoadingTask(Context context) {
		this(context, true);
	}

	public LoadingTask(Context context, boolean showDialog) {
		this(context, context.getResources().getString(
				R.string.general_data_loading));
		// Set after the delegated constructor runs, so this path always uses the
		// general_data_loading string as the dialog text.
		this.showDialog = showDialog;
	}

	/**
	 * 构造方法.
	 * 
	 * @param context 用就构建因 {@link AProgressDialog} 时的context参数
	 * @param message {@link Dialog} 要显示的文本
	 */
	public LoadingTask(Context context, String message) {
		this.context = context;
		this.message = message;
	}

	/**
	 * 判定当前 {@link Activity} 是否存活.
	 * 
	 * @return true表示是否存活,否则false
	 */
	private boolean isActivityAlive() {
		try {
			Activity a = this.getActivity();
			if (a == null || (a.isFinishing() && a.isDestroyed())) {
				if (this.context != null) {
					return true;
				}
				return false;
			} else
				return true;
		} catch (Exception e) {
			Log.w(TAG, e);
			return false;
		}
	}

	/**
	 * 标准web服务的数据调用是否成功.
	 * 
	 * @param result 服务端返回来的数据
	 * @return 是成功（true），还是否（false）
	 */
	protected boolean isSuccess2(Object result) {
		// A null result counts as failure without consulting ResponseUtils.
		if (result == null)
			return false;

		return ResponseUtils.isSuccess(
				(DataFromServer) result, context);
	}

	/**
	 * 标准web服务的成功时回调处理方法.<br>
	 * 注意：本方法须由子类实现
	 * 
	 * @param result 服务端返回来的数据
	 */
	protected abstract void onSuccess(Object result);

	/**
	 * 标准web服务的失败时回调处理方法.<br>
	 * 注意：本方法为子类被继承方法，子类应重写此方法（但不能直接调用，直接调用实际没有实现）
	 * 
	 * @param result 服务端返回来的数据
	 */
	protected void onFailure(Object result) {
	}

	/** 创建loading框. */
	protected Dialog createProgressDialog() {
		try {
			// Built even when showDialog is false, so progressDialog is non-null unless
			// construction throws.
			Dialog d = new AProgressDialog(this.context, this.message);
			if (this.showDialog)
				d.show();
			return d;
		} catch (Exception e) {
			Log.w(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 取到当前class对应的activity上下文对象.
	 * 
	 * @return 当前class对应的activity上下文对象
	 */
	public Activity getActivity() {
		if (this.context instanceof Activity)
			return (Activity) this.context;
		else
			return null;
	}

	public LoadingTask setShowDialog(boolean showDialog) {
		this.showDialog = showDialog;
		return this;
	}

	/** 默认后台线程完毕后的动作处理. */
	@Override
	protected void onPostExecute(Object result) {
		// A null result is not a DataFromServer, so it takes the else branch and reaches onSuccess
		// as null.
		if (result instanceof DataFromServer) {
			// 失败
			if (!isSuccess2(result)) {
				System.out.println("--失败");
				if (this.progressDialog != null)
					this.progressDialog.dismiss();
				if (isActivityAlive())
					onFailure(((DataFromServer) result)
							.getReturnValue());

			} // 成功
			else {
				System.out.println("--成功");
				// 正常执行后执行进度框消失
				if (this.progressDialog != null && this.progressDialog.isShowing())
					this.progressDialog.dismiss();
				if (isActivityAlive())
					onSuccess(((DataFromServer) result)
							.getReturnValue());
			}
		} // 非DataFromServer对象，正常执行后执行进度框消失，然后交给onSuccess处理标准之外的业务逻辑
		else {
			if (this.progressDialog != null)
				this.progressDialog.dismiss();
			if (isActivityAlive())
				onSuccess(result);
		}
	}

	/** 默认后台线程未执行前的动作处理. */
	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before the background work, so progressDialog is set before
		// onPostExecute reads it.
		this.progressDialog = createProgressDialog();
	}
}
