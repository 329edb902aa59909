/*
 * Writes error text to the Android log under the fixed tag Logs.
 */
package app.util;

import android.util.Log;

/**
 * 统一的日志输出
 */
public class Logs {
	private static final String TAG = "Logs";

	public static void error(String msg) {
		Log.e(TAG, msg);
	}
}
