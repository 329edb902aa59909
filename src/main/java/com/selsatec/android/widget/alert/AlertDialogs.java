/*
 * Supplies a dialog builder that works like the platform AlertDialog.Builder but always applies
 * the device-default light alert dialog theme.
 */
package com.selsatec.android.widget.alert;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 应用内统一风格的对话框。
 */
public class AlertDialogs
{
	/**
	 * 应用内通用的对话框构建器（用法同 {@link AlertDialog.Builder}，使用设备默认的浅色对话框主题）。
	 */
	public static class AlertDialogBuilder extends AlertDialog.Builder
	{
		public AlertDialogBuilder(Context context)
		{
			super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		}
	}
}
