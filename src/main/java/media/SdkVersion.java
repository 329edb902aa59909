/*
 * Answers whether the device runs API level 29 (Android Q) or later, under several alias names
 * that all call isAndroidQOrLater, and builds a log tag holding the SDK level.
 */
package media;

import android.os.Build;

/**
 * 系统版本判断。
 */
public class SdkVersion
{
	/** @return 是否为Android 10（Q）及以上（分区存储） */
	public static boolean isAndroidQOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}

	public static boolean isQOrLater()
	{
		return isAndroidQOrLater();
	}

	public static boolean isAtLeastAndroid10()
	{
		return isAndroidQOrLater();
	}

	public static boolean isAndroidQOrAbove()
	{
		return isAndroidQOrLater();
	}

	public static boolean isScopedStorage()
	{
		return isAndroidQOrLater();
	}

	/** 日志标签后缀，如 "[SDK29]"。 */
	public static String getSdkTag()
	{
		return "[SDK" + Build.VERSION.SDK_INT + "]";
	}
}
