/*
 * Decodes image files at a reduced power-of-two sample size, scales bitmaps down to fit a box, and
 * writes bitmaps as JPEG files. A typical path is createDecodeOptions, which reads only the bounds
 * through computeSampleSize, then decodeBitmap, then optionally computeScalePercent with
 * scaleBitmap for an exact fit, and finally saveJpeg. All methods are static and share no state
 * beyond the log tag.
 */
package media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片的解码（按采样率缩小）、缩放与保存为JPEG文件。
 */
public class BitmapSaver
{
	private static final String TAG = "BitmapSaver";

	/** 保存为JPEG（目标目录不存在时创建）。@return 是否成功 */
	public static boolean saveJpeg(Bitmap bitmap, int quality, File file)
	{
		if (bitmap == null || file == null)
			return false;
		File parent = file.getParentFile();
		// The result of mkdirs is not checked; if the directory still cannot be made, opening the
		// stream throws and the catch below returns false.
		if (parent != null && !parent.exists())
			parent.mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// quality goes straight to Bitmap.compress, which takes 0 to 100; try-with-resources
			// closes the stream whether or not compression succeeds.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		catch (Exception e)
		{
			Log.w(TAG, "保存图片" + file + "失败：" + e.getMessage());
			return false;
		}
	}

	public static boolean saveBitmap(Bitmap bitmap, int quality, File file)
	{
		return saveJpeg(bitmap, quality, file);
	}

	public static void save(Bitmap bitmap, int quality, File file)
	{
		saveJpeg(bitmap, quality, file);
	}

	/** @return 使图片不超过 maxWidth x maxHeight 的最小2的幂采样率 */
	public static int computeSampleSize(String path, int maxWidth, int maxHeight)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Bounds-only decode: no pixels are allocated and only outWidth and outHeight are filled;
		// if the file cannot be decoded they are -1, so the loop never runs and 1 is returned.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		int sample = 1;
		// Each side is divided rounding up so the decoded size never exceeds the limit; e.g.
		// 4000x3000 into 1080x1080 tries 1, then 2 (2000 wide), then 4 (1000x750) and returns 4.
		// Expects positive limits.
		while ((o.outWidth + sample - 1) / sample > maxWidth || (o.outHeight + sample - 1) / sample > maxHeight)
			sample *= 2;
		return sample;
	}

	/** @return 带好采样率的解码参数 */
	public static BitmapFactory.Options createDecodeOptions(String path, int maxWidth, int maxHeight)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inSampleSize = computeSampleSize(path, maxWidth, maxHeight);
		return o;
	}

	public static BitmapFactory.Options createSampleOptions(String path, int maxWidth, int maxHeight)
	{
		return createDecodeOptions(path, maxWidth, maxHeight);
	}

	public static Bitmap decodeBitmap(String path, int sampleSize)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, o);
	}

	public static Bitmap decodeBitmap(String path, BitmapFactory.Options options)
	{
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap loadBitmapResource(Context context, int resId)
	{
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	public static Bitmap loadResourceBitmap(Context context, int resId)
	{
		return loadBitmapResource(context, resId);
	}

	/** @return 使图片缩放到不超过 maxWidth x maxHeight 的比例（不放大，最大为1） */
	public static float computeScalePercent(Bitmap bitmap, int maxWidth, int maxHeight)
	{
		float w = (float) maxWidth / bitmap.getWidth();
		float h = (float) maxHeight / bitmap.getHeight();
		// Example: 2000x1000 into 1000x1000 gives min(0.5, 1.0) = 0.5; an image already inside the
		// box gives 1.
		return Math.min(1f, Math.min(w, h));
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, float percent, boolean filter)
	{
		// Rounding to nearest with a floor of 1 keeps a tiny percent from producing a zero size,
		// which createScaledBitmap rejects.
		int w = Math.max(1, Math.round(bitmap.getWidth() * percent));
		int h = Math.max(1, Math.round(bitmap.getHeight() * percent));
		return Bitmap.createScaledBitmap(bitmap, w, h, filter);
	}
}
