/*
 * Gives a readable local File for a Uri: file Uris and scheme-less ones map to their path, and any
 * other Uri is copied by UriCopier into cache/uri_files under its display name, or null if the
 * copy fails.
 */
package media;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * 由Uri得到可直接读取的本地文件：file Uri直接取路径，content Uri复制到缓存目录。
 */
public class UriFileResolver
{
	/** @return 本地文件，无法得到时返回null */
	public static File resolve(Context context, Uri uri)
	{
		if (uri == null)
			return null;
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null)
			return uri.getPath() == null ? null : new File(uri.getPath());
		File dir = new File(context.getCacheDir(), "uri_files");
		UriCopier.FileInfo info = UriCopier.queryFileInfo(context, uri);
		// getName of the display name drops any directory parts so the copy stays inside dir; a
		// later Uri with the same name overwrites the earlier copy.
		String name = info.getName() != null ? new File(info.getName()).getName() : ("uri_" + System.currentTimeMillis());
		File target = new File(dir, name);
		return UriCopier.copy(uri, target) ? target : null;
	}

	public static File resolveFile(Context context, Uri uri)
	{
		return resolve(context, uri);
	}

	public static File getFile(Context context, Uri uri)
	{
		return resolve(context, uri);
	}

	public static File getFileFromUri(Context context, Uri uri)
	{
		return resolve(context, uri);
	}
}
