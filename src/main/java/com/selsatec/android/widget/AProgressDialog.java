/*
 * ProgressDialog preset to an indeterminate spinner showing the given message, so callers pass
 * only the context and the text.
 */
package com.selsatec.android.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 带文字提示的转圈进度对话框（不确定进度），用于数据加载、上传等耗时操作期间。
 */
public class AProgressDialog extends ProgressDialog
{
	/**
	 * @param context 对话框所在的上下文（通常为Activity）
	 * @param message 要显示的提示文本
	 */
	public AProgressDialog(Context context, CharSequence message)
	{
		super(context);
		setIndeterminate(true);
		setProgressStyle(ProgressDialog.STYLE_SPINNER);
		setMessage(message);
	}
}
