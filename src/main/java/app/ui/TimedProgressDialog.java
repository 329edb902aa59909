/*
 * Shows a progress dialog and notifies an observer once timeoutMillis has passed while the timeout
 * is still scheduled. showOrDismiss(true) shows the dialog and schedules the timeout on a Handler.
 * showOrDismiss(false) is also reached when cancel runs on a back-key press. It unschedules the
 * timeout, drops the observer, dismisses the dialog and releases references. The timeout only
 * notifies; it does not close the dialog. The constructor creates the Handler, so it must run on a
 * looper thread.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.selsatec.android.widget.AProgressDialog;

import java.util.Observer;

import app.finance.ConnectingDialog;

/**
 * 具有超时等待并且有取消功能的对话框.
 * 
 */
public abstract class TimedProgressDialog {
	private static final String TAG = ConnectingDialog.class
			.getSimpleName();

	protected Activity activity;
	protected String title;
	protected int timeoutMillis;
	private Handler handler = null;
	private Runnable timeoutTask = null;
	private Observer observer = null;
	private AProgressDialog dialog = null;

	/**
	 * 构造方法.
	 * 
	 * @param activity
	 *            对话框所在的Activity
	 * @param title
	 *            显示的文本信息
	 * @param timeoutMillis
	 *            超时(单位：毫秒)
	 */
	public TimedProgressDialog(Activity activity, String title, int timeoutMillis) {
		this.activity = activity;
		this.title = title;
		this.timeoutMillis = timeoutMillis;

		initDialog();
	}

	/** 键盘事件响应. */
	private boolean onBackKey(DialogInterface dialog,
			int keyCode, KeyEvent event) {
		// Only the first back press (repeat count 0) cancels; returning false leaves the key to
		// the dialog's default handling as well.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.cancel();
		}
		return false;
	}

	/**
	 * 超时处理.
	 */
	private void onTimeout() {
		if (this.observer != null)
			this.observer.update(null, null);
	}

	/** 返回取消时的处理事件. */
	protected void cancel() {
		this.showOrDismiss(false);
	}

	/** 初始化. */
	protected void initDialog() {
		this.dialog = new AProgressDialog(this.activity,
				this.title);
		this.dialog.setTitle(null);
		this.dialog.setCanceledOnTouchOutside(false);
		
		// 返回键触发取消
		final TimedProgressDialog self = this;
		// 设置监听
		this.dialog.setOnKeyListener((dialog, keyCode, event) -> {
			return self.onBackKey(dialog, keyCode, event);
		});

		this.handler = new Handler();
		this.timeoutTask = () -> {
			self.onTimeout();
		};
	}

	/**
	 * 判定对话框是否显示中.
	 * 
	 * @return true表示正在显示中否则不是
	 */
	public boolean isShowing() {
		return this.dialog != null && this.dialog.isShowing();
	}

	/**
	 * 设定观察对象，当进度框返回时以便观察者去更新数据.
	 * 
	 * @param ob 观察对象
	 */
	public void setObserver(Observer ob) {
		this.observer = ob;
	}

	/** 对对话框进行进度显示或关闭. */
	public void showOrDismiss(boolean toShow) {
		// 显示
		if (toShow) {
			try {
				// The timeout is scheduled even when the activity is finishing and the dialog is
				// not shown.
				if (this.activity != null && !activity.isFinishing()) {
					this.dialog.show();
				}
				// With timeoutMillis 15000, onTimeout runs 15 s later unless showOrDismiss(false)
				// removes the task first.
				this.handler.postDelayed(this.timeoutTask, this.timeoutMillis);

			} catch (WindowManager.BadTokenException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		// 隐藏
		else {
			this.handler.removeCallbacks(this.timeoutTask);
			// Nulling the observer before dismiss means a timeout can no longer reach it, even
			// before release runs.
			this.observer = null;
			if (this.dialog != null && this.dialog.isShowing() && !this.activity.isDestroyed())
				this.dialog.dismiss();
			// release nulls the dialog and the activity, so a later showOrDismiss(true) shows
			// nothing.
			this.release();
		}
	}

	/** 释放所有对象. */
	protected void release() {
		if (this.observer != null)
			this.observer = null;
		// The Handler itself is kept; only its pending timeout task is removed.
		if (this.handler != null)
			this.handler.removeCallbacks(this.timeoutTask);
		if (this.dialog != null)
			this.dialog = null;
		if (this.activity != null)
			this.activity = null;
	}
}
