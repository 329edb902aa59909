/*
 * Launches the camera or gallery picker from the chat screen. When the chosen activity returns, it
 * places the image in a temporary file in the chat image folder and opens the preview-and-send
 * screen for this chat. openCamera stores the output path in cameraPath, which
 * handleActivityResult later checks, so both calls must go through the same instance.
 */
package app.chat.paste;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.LinearLayout;

import java.io.File;

import app.chat.util.ActivityIntents;
import media.FileUriProvider;
import media.UriCopier;

/**
 * 聊天界面发送图片的来源（相册、拍照）与图片临时文件。
 * <p>
 * 拍照（1001）或从相册选图（1002）返回后，把图片放到临时文件，再打开图片预览发送界面。
 */
public class ImageTempDir
{
	private static final int REQ_CAMERA = 1001;
	private static final int REQ_ALBUM = 1002;

	private final Activity activity;
	private final String chatId;
	private final int chatType;
	/** 拍照输出的临时文件 */
	private String cameraPath = null;

	/**
	 * @param maxCount 一次最多可选的图片数
	 */
	public ImageTempDir(Activity activity, LinearLayout rootLayout, String chatId, int chatType, int maxCount)
	{
		this.activity = activity;
		this.chatId = chatId;
		this.chatType = chatType;
	}

	/** 临时图片放在聊天图片目录中：发送前按内容md5就地改名，之后由该目录上传 */
	private static String tempDir()
	{
		return FileDownloader.getBaseDir();
	}

	/** @return 一个新的临时图片文件路径 */
	public static String createTempImageFile()
	{
		// Names are made unique by the current time in milliseconds.
		return tempDir() + "img_" + System.currentTimeMillis() + ".jpg";
	}

	/** @return 待处理（发送前压缩）图片的临时路径 */
	public static String getPath()
	{
		return tempDir() + "send_temp.jpg";
	}

	/** @return 第index张待处理图片的临时路径 */
	public static String getTempPath(int index)
	{
		return tempDir() + "send_temp_" + index + ".jpg";
	}

	public void openAlbum()
	{
		Intent intent = new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, REQ_ALBUM);
	}

	public void pickPhoto()
	{
		openAlbum();
	}

	public void openCamera()
	{
		// The path is recorded before launching so that the result handler can find the photo the
		// camera wrote.
		cameraPath = createTempImageFile();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, FileUriProvider.getUri(activity, new File(cameraPath)))
				.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		activity.startActivityForResult(intent, REQ_CAMERA);
	}

	public void takePhoto()
	{
		openCamera();
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode != Activity.RESULT_OK)
			return;
		String imagePath = null;
		// A camera result is accepted only if the expected file now exists.
		if (requestCode == REQ_CAMERA && cameraPath != null && new File(cameraPath).exists())
		{
			imagePath = cameraPath;
		}
		else if (requestCode == REQ_ALBUM && data != null && data.getData() != null)
		{
			Uri uri = data.getData();
			String path = createTempImageFile();
			// Gallery images are copied from their content URI into a new temp file so that later
			// steps work on a plain file path; a failed copy opens nothing.
			if (UriCopier.copy(uri, new File(path)))
				imagePath = path;
		}
		if (imagePath != null)
			activity.startActivity(ActivityIntents.createPreviewAndSendIntent(activity, 0, imagePath, chatId, chatType));
	}

	public void handleResult(int requestCode, int resultCode, Intent data)
	{
		handleActivityResult(requestCode, resultCode, data);
	}
}
