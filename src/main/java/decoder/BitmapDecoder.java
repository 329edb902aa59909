/*
 * Copies a bitmap's ARGB pixels into ZXing and returns the text of the decoded code, or null when
 * none is found.
 */
package decoder;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * 识别图片中的二维码/条码。
 */
public class BitmapDecoder
{
	/** @return 识别出的文字，图片中没有可识别的码时返回null */
	public static String decode(Bitmap bitmap)
	{
		if (bitmap == null)
			return null;
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		// A stride of w stores rows back to back, so pixel (x, y) lands at index y*w + x.
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		try
		{
			// HybridBinarizer turns luminance into black and white, and MultiFormatReader without
			// hints tries its supported formats. NotFoundException and any other failure become
			// null.
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
