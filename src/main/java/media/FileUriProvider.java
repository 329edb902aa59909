/*
 * Turns local files into content Uris from this app's FileProvider and starts other apps on them
 * with read access: openFile picks a viewer by the file's extension, installApk opens the package
 * installer, and both go through start.
 */
package media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

import fileutil.FileUtils;

/**
 * 通过本应用的FileProvider把本地文件以content Uri交给其它应用（拍照输出、打开文件、安装APK）。
 */
public class FileUriProvider
{
	/** @return 文件的content Uri */
	public static Uri getUri(Context context, File file)
	{
		// The authority must match the provider declared in the manifest; FileProvider throws
		// IllegalArgumentException for a file outside its configured paths.
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}

	public static Uri getUriForFile(Context context, File file)
	{
		return getUri(context, file);
	}

	public static Uri toUri(Context context, File file)
	{
		return getUri(context, file);
	}

	/** 用系统中能处理该类型的应用打开文件。@return 找不到可打开的应用时返回false */
	public static boolean openFile(Activity activity, String filePath)
	{
		File f = new File(filePath);
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getFileExtension(f.getName()).toLowerCase());
		return start(activity, new Intent(Intent.ACTION_VIEW).setDataAndType(getUri(activity, f), mime != null ? mime : "*/*"));
	}

	/** 调起系统安装器安装APK。@return 无法调起时返回false */
	public static boolean installApk(Activity activity, String apkPath)
	{
		return start(activity, new Intent(Intent.ACTION_VIEW)
				.setDataAndType(getUri(activity, new File(apkPath)), "application/vnd.android.package-archive"));
	}

	private static boolean start(Activity activity, Intent intent)
	{
		// Only ActivityNotFoundException becomes false; any other exception from startActivity
		// reaches the caller.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try
		{
			activity.startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			return false;
		}
	}
}
