/*
 * Runs a QR-code scanning screen on top of the zxing CaptureActivity. It also lets the user pick a
 * gallery image, which is decoded on a background task and returned the same way a camera scan
 * would be. startScan asks for camera permission and launches the screen with request code 1018.
 * The screen returns the decoded text as a CameraScan.SCAN_RESULT extra. handleScanResult then
 * maps that text's scheme to a user lookup or a group invite. The popupMenu field links
 * showPopupMenu to onPopupItemClick, and onCreate and onDestroy register and unregister the
 * activity with ActivityStack.
 */
package com.selsatec.chat.logic.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.king.zxing.CaptureActivity;
import com.king.zxing.CameraScan;
import com.king.zxing.DecodeConfig;
import com.king.zxing.DecodeFormatManager;

import java.io.IOException;

import com.king.zxing.analyze.MultiFormatAnalyzer;

import app.core.ActivityStack;
import media.ImagePickerLauncher;

import decoder.BitmapDecoder;

import app.chat.util.ActivityIntents;

import permission.PermissionHelper;

import chat.roster.UserLookupTask;

import util.StringUtils;

import app.ui.AsyncFileTask;
import popup.BasePopupMenu;

import util.QRParser;
import util.QRParser.ParsedQr;
import app.ui2.StatusBarUtils;

/**
 * 扫描二维码界面代码。
 */
public class QRCodeScanActivity extends CaptureActivity {
	private final static String TAG = QRCodeScanActivity.class.getSimpleName();

	private ImageView rightIcon = null;
	/**
	 * Stays null until showPopupMenu runs for the first time; onPopupItemClick dismisses whichever
	 * menu was stored last.
	 */
	private PopupMenu popupMenu = null;

	private void configureWindow() {
		Window window = getWindow();
		if (window != null) {
			int currentApiVersion = android.os.Build.VERSION.SDK_INT;

			// The bar-background flag must be set and translucency cleared, or the black
			// navigation bar color set next would not be drawn.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			window.setNavigationBarColor(Color.BLACK);

			if (currentApiVersion >= 29) {
				//set false to disable nav bar contrast
				window.setNavigationBarContrastEnforced(false);
			}

			if (currentApiVersion < 30) {
				int options = window.getDecorView().getSystemUiVisibility();   // 获取原始设置
				// Masking with the complement clears only the light-navigation bit and keeps every
				// other visibility flag as it was, so the bar icons turn light against the black
				// bar.
				options &= (~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
				window.getDecorView().setSystemUiVisibility(options); //重新更新选项到当前app,以使其生效
			} else {
				final WindowInsetsController controller = window.getInsetsController();

				if (controller != null) {
					// An appearance of 0 with this mask clears just the light-navigation-bars bit,
					// which matches the bit clearing used below API 30.
					controller.setSystemBarsAppearance(
							0,
							WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
					);
				}
			}
		}
	}

	/**
	 * 启动二维码扫描界面（需先获得相机权限）。
	 *
	 */
	static public void startScan(final Activity _parent) {
		// The scan screen is launched only from the permission callback, under request code 1018,
		// so the caller's onActivityResult must watch for that code.
		PermissionHelper.requestCameraPermission(_parent, (observable, o) -> {
			try {
				ActivityCompat.startActivityForResult(_parent, ActivityIntents.createQRCodeScanIntent(_parent), 1018, null);
			} catch (Exception e) {
				Log.w(TAG, e);

				// This inner try keeps a failure to show the alert from escaping the permission
				// callback; it is only logged.
				try {
					WidgetUtils.showAlert(_parent, _parent.getString(R.string.general_error)
							, _parent.getString(R.string.qrcode_scan_activity_not_surpport_camera));
				} catch (Exception ex) {
					Log.w(TAG, ex);
				}
			}
		}, null);
	}

	private void initViews() {
		// Views are looked up only after super.onCreate has run, because onCreate calls initViews
		// after it.
		StatusBarUtils.fitToolbarStatusBar(this, findViewById(R.id.toolbar), 0.2f);

		//标题栏：标题
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.qrcode_scan_activity_title);
		//标题栏；右侧"..."号按钮初始化
		rightIcon = ((ImageView) findViewById(R.id.ivRight));
		rightIcon.setVisibility(View.VISIBLE);
		rightIcon.setOnClickListener(v -> {
			onRightIconClick(v);
		});
	}

	private void onRightIconClick(View v) {
		this.showPopupMenu();
	}

	private void onPopupItemClick(View v) {
		// The menu is closed before any item is handled; only the select-from-photo id triggers
		// further action.
		popupMenu.dismiss();
		int id = v.getId();

		if (id == R.id.qrcode_scan_activity_popmenu_dialog_btn_selectFromPhoto) {
			//---【从相册选择】菜单项的事件处理
			onFromPhoto(null);
		}
	}

	public void onFromPhoto(View v) {
		// Request code 1019 must match the check in onActivityResult, or the picked image is
		// ignored.
		ImagePickerLauncher.launchGallery(this, 1019);
	}

	public void onBackClick(View v) {
		finish();
	}

	public void onShowMyCard(View v) {
		Intent intent = ActivityIntents.createAddUserQrIntent(this);
		if (intent != null)
			startActivity(intent);
	}

	/*--------------------- ↓↓↓ 二维码识别 逻辑代码 /Start ↓↓↓ --------------------------*/
	@Override
	public int getLayoutId() {
		return R.layout.qrcode_scan_activity;  // 返回自定义layout
	}

	@Override
	public void initCameraScan() {
		// Calling super first lets the base class create the camera scan before its settings are
		// changed below.
		super.initCameraScan();

		// 扫码解码配置
		DecodeConfig captureConfig = new DecodeConfig();
		// The hints restrict decoding to QR codes, and full-area scanning is turned on; the area
		// ratio of 0.8 has zero vertical and horizontal offsets.
		captureConfig.setHints(DecodeFormatManager.QR_CODE_HINTS).setFullAreaScan(true).setAreaRectRatio(0.8F).setAreaRectVerticalOffset(0).setAreaRectHorizontalOffset(0);

		getCameraScan().setVibrate(true).setPlayBeep(true).setNeedAutoZoom(true)
				.setAnalyzer(new MultiFormatAnalyzer(captureConfig));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only an OK gallery pick carrying an intent is handled here; cancelled picks and other
		// request codes fall through silently.
		if (resultCode == Activity.RESULT_OK && intent != null && requestCode == 1019) {
			try {
				// An IOException while loading the picked image is logged, and the same failure
				// message is shown.
				Bitmap bitmapTmp = MediaStore.Images.Media.getBitmap(this.getContentResolver(), intent.getData());
				if (bitmapTmp != null) {
					decodeBitmap(bitmapTmp);
				} else {
					// A null bitmap shows the same failure alert as an IOException, so the user
					// sees one message for every load failure.
					Log.w(TAG, "二维码识别失败，从相册中选择的图片bitmap=null!");
					WidgetUtils.showAlert(this, getString(R.string.general_error)
							, getString(R.string.qrcode_scan_activity_distinguish_fail));
				}
			} catch (IOException e) {
				Log.w(TAG, e);
				WidgetUtils.showAlert(this, getString(R.string.general_error)
						, getString(R.string.qrcode_scan_activity_distinguish_fail));
			}
		}
	}

	/**
	 * The null guard returns before any task is created, so no progress task starts for a missing
	 * image.
	 */
	private void decodeBitmap(final Bitmap bitmap) {
		if (bitmap == null) {
			Log.w(TAG, "无效的参数：bitmap=null!");
			return;
		}

		new AsyncFileTask(this, getString(R.string.qrcode_scan_activity_scaning)) {
			@Override
			protected String doInBackground(Object[] objects) {
				// Whatever the decoder returns is handed to onPostExecute, which treats null as
				// "no code found".
				return BitmapDecoder.decode(bitmap);
			}

			@Override
			protected void onPostExecute(Object result) {
				String qrContent = (String) result;
				if (qrContent != null) {
					Intent i = new Intent();
					i.putExtra(CameraScan.SCAN_RESULT, qrContent);
					// The decoded text goes under the same SCAN_RESULT key that the camera path
					// uses, so the caller reads both paths the same way.
					setResult(RESULT_OK, i);    // 用于返回结果，可以在OnActivityResult中接收
					finish();
				} else {
					Log.w(TAG, "二维码识别失败，识别从相册中选择的图片后result=null!");
					WidgetUtils.showAlert(QRCodeScanActivity.this, getString(R.string.general_error)
							, getString(R.string.qrcode_scan_activity_distinguish_fail));
				}
			}
		}.execute();
	}

	/**
	 * 在二维码扫描返回结果后，根据二维码表示的协议类型，解析出相应的内容并进行交互操作。
	 *
	 */
	public static void handleScanResult(Activity _activity, String _scanResultStr) {
		if (_scanResultStr != null) {
			try {
				final ParsedQr parsed = QRParser.parse(_scanResultStr);
				String _scheme = parsed.getScheme();
				String _content = parsed.getValue();
				// A missing scheme or a missing value both count as an invalid code.
				if (StringUtils.isEmpty(_scheme, true) || StringUtils.isEmpty(_content, true)) {
					WidgetUtils.showToast(_activity, _activity.getString(R.string.qrcode_scan_activity_not_invalid_qrcode), WidgetUtils.ToastType.INFO);
				} else {
					//============================================= 识别出来结果是个人名片信息
					// 是否是个人名片信息
					switch (_scheme) {
						// Schemes are matched as exact strings; the part after the scheme becomes
						// the user id for the profile lookup.
						case "demoapp://add_user/":
							UserLookupTask.openUserInfo(_activity, _content, null);
							break;
						//============================================= 识别出来结果是群聊邀请信息
						// 是否是群聊邀请信息
						case "demoapp://join_group/":
							_activity.startActivity(ActivityIntents.createGroupInviteIntent(_activity, _content, 0));
							break;
						// A well-formed code whose scheme is neither case is reported as
						// unsupported content, not as invalid.
						default:
							WidgetUtils.showToast(_activity, _activity.getString(R.string.qrcode_scan_activity_not_surpport_qrcontent), WidgetUtils.ToastType.INFO);
							break;
					}
				}
			} catch (Exception e) {
				// Any exception from parsing or from the actions above is only logged, and no
				// toast is shown to the user.
				Log.w(QRCodeScanActivity.TAG, e);
			}
		} else {
			WidgetUtils.showToast(_activity, _activity.getString(R.string.qrcode_scan_activity_not_invalid_qrcode), WidgetUtils.ToastType.INFO);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		configureWindow();
		// Registering here and removing in onDestroy keeps the activity in ActivityStack for
		// exactly its lifetime.
		ActivityStack.getInstance().addActivity(this);

		initViews();

	}

	@Override
	protected void onDestroy() {
		// The activity is removed from the stack before super.onDestroy tears it down.
		ActivityStack.getInstance().removeActivity(this);

		super.onDestroy();
	}

	// ------------------------------------------------------------ 内部类
	private class PopupMenu extends BasePopupMenu {
		private Button selectFromPhotoButton;
		private Button cancelButton;

		public PopupMenu(final Activity context, View.OnClickListener listener) {
			super(context, listener, R.layout.qrcode_scan_activity_popmenu_dialog, R.id.qrcode_scan_activity_popmenu_dialog_pop_layout);
		}

		@Override
		protected void bindMenuView(View popupView) {
			// Both buttons are bound to the listener passed into the constructor through the base
			// class.
			selectFromPhotoButton = popupView.findViewById(R.id.qrcode_scan_activity_popmenu_dialog_btn_selectFromPhoto);
			cancelButton = popupView.findViewById(R.id.qrcode_scan_activity_popmenu_dialog_btn_cancel);

			cancelButton.setOnClickListener(getItemsOnClick());
			selectFromPhotoButton.setOnClickListener(itemsOnClick);
		}
	}

	public void showPopupMenu() {
		// A new menu is built on each call and replaces the field, so onPopupItemClick always
		// dismisses the latest one.
		popupMenu = new PopupMenu(this, (View.OnClickListener) v -> {
			onPopupItemClick(v);
		});
		// The menu is anchored to the main layout at bottom-center with no offset.
		popupMenu.showAtLocation((View) this.findViewById(R.id.qrcode_scan_activity_MainLL), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/*--------------------- ↑↑↑ 二维码识别 逻辑代码 /End ↑↑↑ --------------------------*/
}
