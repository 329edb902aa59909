/*
 * Activity that reads an image from the launching intent's data URI, cuts the largest centred
 * region with the requested aspect ratio, optionally scales it, and shows it so the user can
 * accept or cancel. onCreate loads the bitmap through loadBitmap, passes it with the intent to
 * crop, and keeps the result in croppedBitmap. onSave later compresses that bitmap to the
 * image-path file, returns it inline, or both. A failure to load or to save ends the activity with
 * RESULT_CANCELED.
 */
package com.selsatec.android.widget.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.selsatec.chat.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片裁剪界面：从 intent 的 data（图片uri）读入图片，按 aspectX:aspectY 的比例取图片正中最大的区域，
 * 缩放到 outputX × outputY（scale为true时），预览后由用户确认使用。
 * <p>
 * 确认后：以 outputFormat（默认JPEG）格式写入 image-path 指定的文件，return-data 为true时
 * 同时以 "data" 附带裁剪后的Bitmap，结果为 RESULT_OK；取消或图片读取失败时结果为 RESULT_CANCELED。
 */
public class CropImage extends Activity
{
	private final static String TAG = CropImage.class.getSimpleName();

	/** 读入图片时的最大边长（px），更大的图片按2的幂缩小读入 */
	private final static int MAX_DECODE_SIZE = 2048;

	/**
	 * Assigned in onCreate before the save listener is installed, so onSave only ever runs after
	 * it has been set.
	 */
	private Bitmap croppedBitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_crop_image);

		// A null here covers both a missing data URI and any failure to open or decode the image;
		// the activity then finishes without wiring the buttons.
		Bitmap source = loadBitmap(getIntent().getData());
		if(source == null)
		{
			Log.w(TAG, "无法读取要裁剪的图片：" + getIntent().getData());
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		croppedBitmap = crop(source, getIntent());

		((ImageView)findViewById(R.id.widget_crop_image_imageView)).setImageBitmap(croppedBitmap);
		findViewById(R.id.widget_crop_image_cancelBtn).setOnClickListener(v -> {
			setResult(RESULT_CANCELED);
			finish();
		});
		findViewById(R.id.widget_crop_image_saveBtn).setOnClickListener(v -> onSave());
	}

	private Bitmap loadBitmap(Uri uri)
	{
		if(uri == null)
			return null;
		try
		{
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			// The first pass fills only the dimensions into bounds. That stream is consumed, so a
			// second stream is opened for the real decode.
			try(InputStream in = getContentResolver().openInputStream(uri))
			{
				BitmapFactory.decodeStream(in, null, bounds);
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			// Doubles the sample size until the longer side fits. For a 5000×3000 image: 5000/1
			// and 5000/2=2500 both exceed 2048, and 5000/4=1250 does not, so inSampleSize ends at
			// 4. A failed bounds pass leaves outWidth negative, so the loop is skipped and the
			// size stays 1.
			while(Math.max(bounds.outWidth, bounds.outHeight) / opts.inSampleSize > MAX_DECODE_SIZE)
				opts.inSampleSize *= 2;
			try(InputStream in = getContentResolver().openInputStream(uri))
			{
				return BitmapFactory.decodeStream(in, null, opts);
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			return null;
		}
	}

	/**
	 * 取图片正中符合 aspectX:aspectY 比例的最大区域（未给出比例时取整张图），
	 * scale 为true且给出了 outputX、outputY 时再缩放到该尺寸。
	 */
	private static Bitmap crop(Bitmap source, Intent intent)
	{
		int w = source.getWidth(), h = source.getHeight();
		int aspectX = intent.getIntExtra("aspectX", 0);
		int aspectY = intent.getIntExtra("aspectY", 0);
		int cropW = w, cropH = h;
		if(aspectX > 0 && aspectY > 0)
		{
			// 宽度够时以高为准，否则以宽为准
			if((long)w * aspectY >= (long)h * aspectX)
				cropW = (int)((long)h * aspectX / aspectY);
			else
				cropH = (int)((long)w * aspectY / aspectX);
		}
		// The offsets centre the region; in the 1000×600 example x = (1000-600)/2 = 200 and y = 0.
		// Without a valid aspect pair the whole image is copied from 0,0.
		Bitmap result = Bitmap.createBitmap(source, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);

		int outputX = intent.getIntExtra("outputX", 0);
		int outputY = intent.getIntExtra("outputY", 0);
		// Scaling uses outputX and outputY directly, so a target ratio that differs from
		// aspectX:aspectY stretches the image.
		if(intent.getBooleanExtra("scale", false) && outputX > 0 && outputY > 0)
			result = Bitmap.createScaledBitmap(result, outputX, outputY, true);
		return result;
	}

	private void onSave()
	{
		Intent data = new Intent();
		String path = getIntent().getStringExtra("image-path");
		if(path != null)
		{
			Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
			String formatName = getIntent().getStringExtra("outputFormat");
			if(formatName != null)
			{
				try
				{
					// valueOf needs the exact, case-sensitive name of an enum constant; any other
					// string is logged and JPEG is kept.
					format = Bitmap.CompressFormat.valueOf(formatName);
				}
				catch (IllegalArgumentException e)
				{
					Log.w(TAG, "不支持的图片格式：" + formatName + "，改用JPEG");
				}
			}
			try(OutputStream out = new FileOutputStream(path))
			{
				// The quality value of 90 only matters for lossy formats such as JPEG.
				croppedBitmap.compress(format, 90, out);
			}
			catch (Exception e)
			{
				Log.w(TAG, "裁剪后的图片保存失败：" + path, e);
				// A failed write cancels the whole result, even when return-data was also
				// requested.
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			data.putExtra("image-path", path);
		}
		// Without image-path and without return-data, the result is RESULT_OK with an empty
		// intent.
		if(getIntent().getBooleanExtra("return-data", false))
			data.putExtra("data", croppedBitmap);
		setResult(RESULT_OK, data);
		finish();
	}
}
