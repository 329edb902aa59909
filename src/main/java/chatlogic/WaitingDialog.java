/*
 * Shows a progress dialog while an operation is pending. show creates the dialog unless the
 * activity is finishing, and close dismisses it and logs the outcome. A back-press cancel goes
 * through onCancel, which subclasses may override.
 */
package chatlogic;

import android.app.Activity;
import android.util.Log;

import com.selsatec.android.widget.AProgressDialog;
import com.selsatec.chat.R;

/**
 * 等待某个操作（如消息撤回）完成时显示的“请稍候”进度框。按返回键取消时回调 {@link #onCancel()}。
 */
public class WaitingDialog
{
	private final static String TAG = WaitingDialog.class.getSimpleName();

	private final Activity activity;
	private AProgressDialog dialog = null;
	/** 正在等待的操作（如被撤回消息的指纹），用于日志 */
	private String waitingFor = null;

	public WaitingDialog(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * 显示进度框。
	 *
	 * @param waitingFor 正在等待的操作（如被撤回消息的指纹），仅用于日志
	 */
	public void show(String waitingFor)
	{
		this.waitingFor = waitingFor;
		// waitingFor is stored before this check, so close still logs it when no dialog was shown.
		if(activity.isFinishing())
			return;
		dialog = new AProgressDialog(activity, activity.getString(R.string.widgets_waiting_dialog_message));
		dialog.setCanceledOnTouchOutside(false);
		// Back-press cancellation goes to onCancel, so a subclass can react before or instead of
		// closing.
		dialog.setOnCancelListener(d -> onCancel());
		dialog.show();
	}

	/**
	 * 操作结束，关闭进度框。
	 *
	 * @param success 操作是否成功
	 * @param result 结果说明（如消息指纹），仅用于日志
	 */
	public void close(boolean success, String result)
	{
		Log.d(TAG, "等待结束：waitingFor=" + waitingFor + ", success=" + success + ", result=" + result);
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
		// Cleared even when the dialog is not showing, so a repeated close only logs.
		dialog = null;
	}

	/**
	 * 用户按返回键取消了等待，默认只关闭进度框。
	 */
	protected void onCancel()
	{
		close(false, null);
	}
}
