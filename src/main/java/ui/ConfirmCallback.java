package ui;

/**
 * 确认对话框的回调：用户确认（或在取消回调中：取消）时被调用。
 */
public interface ConfirmCallback
{
	/**
	 * @param obj 回调参数（由弹出对话框的一方决定，如对话框对象）
	 */
	void onConfirm(Object obj);
}
