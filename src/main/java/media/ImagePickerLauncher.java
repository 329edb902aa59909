/*
 * Starts the camera or the image gallery for a result; the captured or picked image comes back to
 * the calling activity's onActivityResult under the given request code.
 */
package media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 调起拍照或相册选图（结果在调用方的onActivityResult中按requestCode返回）。
 */
public class ImagePickerLauncher
{
	/** 拍照，照片写入output。 */
	public static void launchCamera(Activity activity, int requestCode, Uri output)
	{
		activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, output)
				.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), requestCode);
	}

	/** 从相册选一张图片。 */
	public static void launchGallery(Activity activity, int requestCode)
	{
		activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
				.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), requestCode);
	}
}
