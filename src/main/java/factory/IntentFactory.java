/*
 * Builds the Intent that starts an image-viewing activity and passes its ten arguments as named
 * extras. The receiving activity has to read them back with these same key constants.
 */
package factory;

import android.content.Context;
import android.content.Intent;

/**
 * 看图类页面（ImageViewActivity 的子类）的启动 Intent。参数按位置放入下列 extra。
 */
public class IntentFactory {
	/** 0 表示 imagePath 是文件路径，1 表示 Uri */
	public static final String EXTRA_IMAGE_DATA_TYPE = "imageDataType";
	public static final String EXTRA_IMAGE_PATH = "imagePath";
	public static final String EXTRA_WIDTH = "width";
	public static final String EXTRA_HEIGHT = "height";
	public static final String EXTRA_UID = "extraUid";
	public static final String EXTRA_FLAG = "extraFlag";
	public static final String EXTRA_FILE_NAME = "extraFileName";
	public static final String EXTRA_TEXT = "extraText";
	public static final String EXTRA_TEXT2 = "extraText2";
	public static final String EXTRA_TEXT3 = "extraText3";

	public static Intent create(Context context, int imageDataType, String imagePath, Class<?> activityClass
			, int width, int height, String uid, String flag, String fileName, String text, String text2, String text3) {
		// activityClass picks which activity opens, so one factory serves every subclass of the
		// viewer.
		Intent intent = new Intent(context, activityClass);
		// Stored as an int extra, so the reader must use getIntExtra; the String arguments are
		// stored as String extras.
		intent.putExtra(EXTRA_IMAGE_DATA_TYPE, imageDataType);
		intent.putExtra(EXTRA_IMAGE_PATH, imagePath);
		intent.putExtra(EXTRA_WIDTH, width);
		intent.putExtra(EXTRA_HEIGHT, height);
		intent.putExtra(EXTRA_UID, uid);
		intent.putExtra(EXTRA_FLAG, flag);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		intent.putExtra(EXTRA_TEXT, text);
		intent.putExtra(EXTRA_TEXT2, text2);
		intent.putExtra(EXTRA_TEXT3, text3);
		return intent;
	}
}
