/*
 * Fluent builder that collects the launching activity, request code, multi-select flag and start
 * path, then starts FilePickerActivity. The result arrives in the caller's onActivityResult under
 * that request code.
 */
package filepicker;

import android.app.Activity;
import android.content.Intent;

/**
 * 打开文件选择界面（结果在调用方的onActivityResult中按requestCode返回）。
 */
public class FilePickerBuilder
{
	private Activity activity;
	private int requestCode;
	private boolean multiSelect = false;
	private String startPath;

	public FilePickerBuilder withActivity(Activity activity)
	{
		this.activity = activity;
		return this;
	}

	public FilePickerBuilder requestCode(int requestCode)
	{
		this.requestCode = requestCode;
		return this;
	}

	public FilePickerBuilder multiSelect(boolean multiSelect)
	{
		this.multiSelect = multiSelect;
		return this;
	}

	/** @param startPath 选择器的起始目录 */
	public FilePickerBuilder withPath(String startPath)
	{
		this.startPath = startPath;
		return this;
	}

	/**
	 * withActivity must have been called first, because activity is used directly here;
	 * requestCode defaults to 0 and multiSelect to false.
	 */
	public void build()
	{
		Intent intent = new Intent(activity, FilePickerActivity.class)
				.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiSelect)
				.putExtra("__startPath__", startPath);
		activity.startActivityForResult(intent, requestCode);
	}
}
