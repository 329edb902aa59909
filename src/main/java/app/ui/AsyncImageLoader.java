/*
 * Loads bitmaps for image views in three stages. It checks an in-memory LRU cache keyed by file
 * name and target size, then a file in the given directory, and then downloads or copies the
 * source into that directory. A cache hit is returned at once. Otherwise null is returned, the
 * work runs on BackgroundExecutor, and the callback is posted to the main thread.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import executor.BackgroundExecutor;

/**
 * 图片加载：先查内存缓存，再查本地目录中的文件，都没有时在后台下载到本地目录再解码。
 * 已缓存时直接返回图片；否则返回 null，加载完成后在主线程上回调。
 */
public class AsyncImageLoader {
	private static final String TAG = AsyncImageLoader.class.getSimpleName();
	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	/** 加载结果回调（主线程） */
	public interface ImageLoadCallback {
		void onLoaded(ImageView imageView, Bitmap bitmap);

		void onFailed(ImageView imageView);
	}

	private final String cacheDir;
	/**
	 * Capacity is 16 MiB counted in bitmap bytes through sizeOf, so a 1000x1000 bitmap at 4 bytes
	 * per pixel uses 4,000,000 of it.
	 */
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	/**
	 * @param cacheDir 图片文件保存的本地目录
	 */
	public AsyncImageLoader(String cacheDir) {
		this.cacheDir = cacheDir;
	}

	public Bitmap loadImage(ImageView imageView, String url, String fileName, ImageLoadCallback callback) {
		return loadImageSized(imageView, url, fileName, callback, 0, 0);
	}

	/**
	 * 解码时按 maxWidth、maxHeight（大于 0 时）缩小取样
	 */
	public Bitmap loadImageSized(final ImageView imageView, final String url, final String fileName, final ImageLoadCallback callback, final int maxWidth, final int maxHeight) {
		// The size is part of the key, so one file decoded at 0x0 and at 200x200 is cached twice,
		// for example as a.jpg@0x0 and a.jpg@200x200.
		final String key = fileName + "@" + maxWidth + "x" + maxHeight;
		Bitmap cached = memoryCache.get(key);
		if (cached != null) {
			return cached;
		}
		BackgroundExecutor.execute(() -> {
			Bitmap bitmap = null;
			try {
				File file = new File(cacheDir, fileName);
				// A zero-length file counts as missing and is fetched again.
				if (!file.exists() || file.length() == 0) {
					download(url, file);
				}
				// decodeFile returns null for data it cannot decode, which leads to onFailed.
				bitmap = decode(file.getAbsolutePath(), maxWidth, maxHeight);
			} catch (Exception e) {
				Log.w(TAG, "图片加载失败：" + url, e);
			}
			final Bitmap result = bitmap;
			// Failures are not cached, so the next call for the same key tries again.
			if (result != null) {
				memoryCache.put(key, result);
			}
			MAIN_HANDLER.post(() -> {
				// With no callback the bitmap still goes into the cache for later calls.
				if (callback == null) {
					return;
				}
				if (result != null) {
					callback.onLoaded(imageView, result);
				} else {
					callback.onFailed(imageView);
				}
			});
		});
		return null;
	}

	/** 把 url 的内容存到 file（url 不是 http(s) 时当作本地文件路径复制） */
	private static void download(String url, File file) throws Exception {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// Writing to a .tmp file and renaming it afterwards means the target name appears only
		// once the data is fully written, so the exists check does not pick up a partial download.
		File temp = new File(file.getAbsolutePath() + ".tmp");
		HttpURLConnection conn = null;
		InputStream in;
		if (url.startsWith("http://") || url.startsWith("https://")) {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any status other than 200 ends the call with an IOException before a temp file is
			// created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				throw new java.io.IOException("HTTP " + conn.getResponseCode() + " " + url);
			}
			in = conn.getInputStream();
		} else {
			in = new java.io.FileInputStream(url);
		}
		// try-with-resources closes both streams, and the finally block then disconnects the HTTP
		// connection if there is one.
		try (InputStream input = in; OutputStream out = new FileOutputStream(temp)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = input.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// If the rename fails, the temp file stays and the call throws, so the load reports a
		// failure.
		if (!temp.renameTo(file)) {
			throw new java.io.IOException("rename failed: " + file);
		}
	}

	private static Bitmap decode(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (maxWidth > 0 && maxHeight > 0) {
			// The first pass reads only the image dimensions and allocates no pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int sample = 1;
			// Doubles the sample while the halved image would still cover both limits. For
			// example, 4000x3000 with limits 1000x1000 goes to 2, then stops because 3000/4 is
			// 750, so it decodes at 2000x1500.
			while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
				sample *= 2;
			}
			// A fresh Options clears inJustDecodeBounds, so the second pass decodes pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
		}
		return BitmapFactory.decodeFile(path, options);
	}
}
