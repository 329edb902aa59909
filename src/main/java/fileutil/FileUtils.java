/*
 * Static helpers for copying, deleting and reading files, taking file-name extensions, and
 * computing MD5 digests. Failures are logged and reported as false or null instead of being
 * thrown, and the hash helpers chain together: getFileDigest gives raw bytes and toHexString turns
 * them into lowercase hex.
 */
package fileutil;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * 文件的复制、删除、读取、扩展名与md5摘要。
 */
public class FileUtils
{
	private static final String TAG = "FileUtils";

	/** 复制文件（目标目录不存在时创建）。@return 是否成功 */
	public static boolean copyFile(File src, File dest)
	{
		if (src == null || dest == null || !src.isFile())
			return false;
		File parent = dest.getParentFile();
		// Creates any missing parent directories so that opening the output stream does not fail
		// for a new path.
		if (parent != null && !parent.exists())
			parent.mkdirs();
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest))
		{
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of stream, which ends the copy; try-with-resources closes
			// both streams on success and on failure.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return true;
		}
		catch (Exception e)
		{
			Log.w(TAG, "复制" + src + "到" + dest + "失败：" + e.getMessage());
			return false;
		}
	}

	public static boolean copy(File src, File dest)
	{
		return copyFile(src, dest);
	}

	/** 删除文件，路径为空或文件不存在时什么也不做。 */
	public static void deleteFile(String path)
	{
		if (path != null)
		{
			File f = new File(path);
			if (f.exists() && !f.delete())
				Log.w(TAG, "删除文件失败：" + path);
		}
	}

	/** @return 文件全部内容，读取失败时返回null */
	public static byte[] readFileBytes(File file)
	{
		try (InputStream in = new FileInputStream(file))
		{
			// The buffer is sized from file.length() as it stands at open time; the loop stops
			// when the buffer is full or the stream reports no more bytes.
			byte[] data = new byte[(int) file.length()];
			int off = 0, n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0)
				off += n;
			return data;
		}
		catch (Exception e)
		{
			Log.w(TAG, "读取文件失败：" + file + "，" + e.getMessage());
			return null;
		}
	}

	/** @return 文件名中最后一个"."之后的扩展名（不含"."），没有时返回"" */
	public static String getFileExtension(String fileName)
	{
		if (fileName == null)
			return "";
		String name = new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		// Only the final path segment is examined, so "a.b/c" gives "" and "x.tar.gz" gives "gz";
		// a trailing dot gives "".
		return dot >= 0 ? name.substring(dot + 1) : "";
	}

	public static String getExtension(String fileName)
	{
		return getFileExtension(fileName);
	}

	public static String getExtensionFromPath(String path)
	{
		return getFileExtension(path);
	}

	/** @return 数据的md5（32位小写十六进制） */
	public static String getMd5(byte[] data)
	{
		try
		{
			// A 16-byte MD5 digest becomes 32 hex characters.
			return toHexString(MessageDigest.getInstance("MD5").digest(data));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** @return 文件内容的md5摘要，读取失败时返回null */
	public static byte[] getFileDigest(File file)
	{
		try (InputStream in = new FileInputStream(file))
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				md.update(buf, 0, n);
			return md.digest();
		}
		catch (Exception e)
		{
			Log.w(TAG, "计算文件摘要失败：" + file + "，" + e.getMessage());
			return null;
		}
	}

	public static String toHexString(byte[] bytes)
	{
		if (bytes == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/** @return 文件内容的md5（32位小写十六进制） */
	public static String fileHash(File file)
	{
		return toHexString(getFileDigest(file));
	}

	/** @return 用作文件名的摘要部分（小写） */
	public static String hashSuffix(String hash)
	{
		// A null hash gives null; any other hash is only lower-cased.
		return hash == null ? null : hash.toLowerCase();
	}
}
