/*
 * Copies the content behind a content or file Uri into a local file and reads a Uri's name, size,
 * modification time and MIME type. copy uses the ContentResolver of the MyApplication instance,
 * while the query methods use the Context passed in. queryFileInfo and queryInfo share fill, which
 * reads file Uris from the file system and other Uris through a ContentResolver query.
 */
package media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.selsatec.chat.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 把content/file Uri指向的内容复制到本地文件，以及查询Uri的文件信息。
 */
public class UriCopier
{
	private static final String TAG = "UriCopier";

	/** 复制Uri内容到目标文件（目标目录不存在时创建）。@return 是否成功 */
	public static boolean copy(Uri uri, File target)
	{
		if (uri == null || target == null)
			return false;
		File parent = target.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		ContentResolver resolver = MyApplication.getInstance().getContentResolver();
		try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(target))
		{
			if (in == null)
				return false;
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of stream, which ends the loop; a 20000-byte source needs at
			// least three reads, e.g. 8192, 8192 and 3616 bytes.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return true;
		}
		catch (Exception e)
		{
			Log.w(TAG, "复制" + uri + "到" + target + "失败：" + e.getMessage());
			return false;
		}
	}

	public static boolean copyToFile(Uri uri, File target)
	{
		return copy(uri, target);
	}

	public static boolean copyUriToFile(Uri uri, File target)
	{
		return copy(uri, target);
	}

	public static boolean isFileUri(Uri uri)
	{
		return uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme());
	}

	/** 查询Uri的文件名、大小、修改时间和类型；查不到的项为null或0。 */
	public static FileInfo queryFileInfo(Context context, Uri uri)
	{
		return fill(new FileInfo(), context, uri);
	}

	public static UriInfo queryInfo(Context context, Uri uri)
	{
		// fill returns the same object it was given, so the cast gives back the new UriInfo.
		return (UriInfo) fill(new UriInfo(), context, uri);
	}

	private static FileInfo fill(FileInfo info, Context context, Uri uri)
	{
		// getType may return null, and then mimeType stays null.
		info.mimeType = context.getContentResolver().getType(uri);
		if (isFileUri(uri))
		{
			File f = new File(uri.getPath());
			info.name = f.getName();
			// File.length and lastModified return 0 for a missing file, matching the 0 used for
			// unknown values.
			info.size = f.length();
			info.lastModified = f.lastModified();
			return info;
		}
		try (Cursor c = context.getContentResolver().query(uri, null, null, null, null))
		{
			if (c != null && c.moveToFirst())
			{
				int nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				int sizeIdx = c.getColumnIndex(OpenableColumns.SIZE);
				// A provider lacking a column gives index -1, and that field keeps its default.
				int modIdx = c.getColumnIndex("last_modified");
				if (nameIdx >= 0)
					info.name = c.getString(nameIdx);
				if (sizeIdx >= 0)
					info.size = c.getLong(sizeIdx);
				if (modIdx >= 0)
					info.lastModified = c.getLong(modIdx);
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, "查询" + uri + "的信息失败：" + e.getMessage());
		}
		// Falls back to the last path segment when the query gave no name or failed, so name is
		// null only when the Uri has no path segments.
		if (info.name == null)
			info.name = uri.getLastPathSegment();
		return info;
	}

	/** Uri的文件信息。 */
	public static class FileInfo
	{
		String name;
		long size;
		long lastModified;
		String mimeType;

		public String getName()
		{
			return name;
		}

		public long getSize()
		{
			return size;
		}

		public long getLastModified()
		{
			return lastModified;
		}

		public String getMimeType()
		{
			return mimeType;
		}
	}

	/** 系统分享所用的Uri信息。 */
	public static class UriInfo extends FileInfo
	{
		public String getDisplayName()
		{
			return name;
		}
	}
}
