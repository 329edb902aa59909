/*
 * Opens the system document picker over any openable MIME type and hands the chosen document back
 * to the caller. The result Intent is the picker's own data with a "used" extra added.
 */
package filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 文件选择界面：打开系统的文档选择界面，选中的文档Uri标记"used"后交回调用方
 * （调用方据此按Uri而非按路径列表处理选择结果）。
 */
public class FilePickerActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Launches only on first creation; after a recreation the picker is already showing, so
		// launching it again would open a second one.
		if (savedInstanceState == null)
			startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
					.setType("*/*")
					.addCategory(Intent.CATEGORY_OPENABLE)
					.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null)
			setResult(RESULT_OK, new Intent(data).putExtra("used", "1"));
		// Finishes on cancel as well; the caller then receives the default RESULT_CANCELED with no
		// data.
		finish();
	}
}
