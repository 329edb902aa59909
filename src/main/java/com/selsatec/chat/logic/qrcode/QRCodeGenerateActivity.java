/*
 * Shows a QR code for either a user or a group, chosen by a scheme and target id taken from the
 * launching intent. initViews looks up the views. Then updateViews fills in the name, description
 * and title and encodes the QR string into a bitmap, and loadAvatars fills in the avatar images.
 * Both read scheme and targetId, so initDataFromIntent must have set them first. The title-bar
 * more button opens a popup menu whose clicks come back to onPopupItemClicked, which either saves
 * a snapshot of the content layout to the gallery or opens the scanner, and scan results returned
 * here go to QRCodeScanActivity.handleScanResult.
 */
package com.selsatec.chat.logic.qrcode;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;

import common.AppInfoUtils;

import popup.BasePopupMenu;

import app.chat.util.ActivityIntents;

import qrencode.QrCodeEncoder;

import qrscheme.QrSchemeUtils;

import util.StringUtils;

/**
 * 生成2维码界面。
 */
public class QRCodeGenerateActivity extends ActivityRoot {
	private static final String TAG = QRCodeGenerateActivity.class.getSimpleName();
	/**
	 * 用户名和群组名字的文本view
	 */
	private TextView nickNameView;
	
	/**
	 * 要显示的View的描述
	 */
	private TextView descView;
	
	
	/**
	 * 要显示的用户的性别（女还是男）。
	 */
	private ImageView sexView;
	
	
	/**
	 * 要显示的2维码相关信息的父容器(最终要产出图片的内容容器)。
	 */
	private ViewGroup contentLayout = null;
	/**
	 * 要显示的头像。
	 */
	private ImageView avatarView = null;

	/**
	 * 要显示的2维码原LOGO上的头像。
	 */
	private ImageView avatarLogoView = null;
	
	/**
	 * 要显示的2维码。
	 */
	private ImageView qrImageView = null;
	/**
	 * 二维码图片底部描述文字
	 */
	private TextView qrBottomDescView = null;
	
	/**
	 * 要显示的2维码LOGO父容器。
	 */
	private View qrLogoLayout = null;
	
	/**
	 * 右上角地菜单按钮 VIEW。
	 */
	private Button moreButton = null;
	/**
	 * 点击右上角菜单后的pop menu对象。
	 */
	private QRCodePopupMenu popupMenu = null;
	
	/**
	 * 本页面将要生成的2维码中要填充的业务标识scheme。
	 */
	private String scheme = null;
	/**
	 * 本界面中关联的业务对象ID。
	 * 当scheme为用户时，这个变量值就代表联系人的user_uid；
	 * 而为群组时，这个变量值就代表群组的group_uid。
	 */
	private String targetId = null;
	
	/**
	 * The whole content layout is drawn into the bitmap, so the saved image carries the name,
	 * description, avatar and QR code together, not just the code.
	 */
	private void saveQrCode() {
		// 截屏2维码所在的父容器，生成Bitmap对象
		Bitmap bmp = WidgetUtils.viewToBitmap(contentLayout);
		if (bmp != null) {
			boolean saveResult = AppInfoUtils.saveImageToGallery(self(), bmp);
			if (saveResult) {
				WidgetUtils.showToast(self(), getStr(R.string.qrcode_generate_activity_qr_save_sucess), WidgetUtils.ToastType.OK);
			} else {
				WidgetUtils.showToast(self(), getStr(R.string.qrcode_generate_activity_qr_save_fail), WidgetUtils.ToastType.WARN);
			}
		} else {
			Log.w(TAG, "将2维码保存到相册时失败了，从view生成Bitmap对象失败，生成后的bmp=null!");
			WidgetUtils.showToast(self(), getStr(R.string.qrcode_generate_activity_qr_generate_fail), WidgetUtils.ToastType.WARN);
		}
	}
	
	private void onMoreClicked(View v) {
		this.showPopupMenu();
	}
	
	private void onExitConfirmed(DialogInterface dialog, int which) {
		self().finish();
	}
	
	/**
	 * The menu is dismissed before dispatch; an id other than save or scan only closes the menu.
	 */
	private void onPopupItemClicked(View v) {
		// 先关闭pop
		popupMenu.dismiss();
		
		int id = v.getId();
		if (id == R.id.qrcode_generator_activity_popmenu_dialog_btn_save) {
			// 截屏2维码所在的父容器，生成Bitmap对象
			this.saveQrCode();
		} else if (id == R.id.qrcode_generator_activity_popmenu_dialog_btn_scan) {
			// 启动2维码扫描界面
			QRCodeScanActivity.startScan(self());
		}
	}
	
	/**
	 * 根据ID重新从数值中取内容生成对应的2维码并显示到UI上。
	 */
	private void updateViews() {
		// 先默认清空哈
		nickNameView.setText("");
		// The views are reset first, so a repeat call leaves no stale user or group text behind.
		descView.setText("");
		sexView.setVisibility(View.GONE);
		// 2维码logo中的头像默认总显示（群的情况请关闭之）
		qrLogoLayout.setVisibility(View.VISIBLE);
		
		// 本地联系人的2维码
		if (QrSchemeUtils.isUserScheme(scheme)) {
			// This branch reads the local user, not a lookup by targetId, so the name, id and sex
			// shown are those of getLocalUser; a null user leaves the cleared fields but still
			// sets the title and hint.
			UserEntity user = getLocalUser();
			if(user != null) {
				nickNameView.setText(user.getNickname());
				
				descView.setText(AppInfoUtils.formatString(self(), R.string.qrcode_generate_activity_user_id, user.getUser_uid()));
				
				int sexImgResId = user.isMan() ? R.drawable.sns_friend_list_form_item_male_img : R.drawable.sns_friend_list_form_item_female_img;
				sexView.setVisibility(View.VISIBLE);
				sexView.setImageResource(sexImgResId);
			}
			setTitle(getStr(R.string.qrcode_generate_activity_title1));
			// 生成二维码图片的描述文字
			this.qrBottomDescView.setText(getStr(R.string.qrcode_generate_activity_generate_hint1));
		}
		// 群的2维码
		else if (QrSchemeUtils.isGroupScheme(scheme)) {
			// A group missing from the provider leaves the name and description empty; the logo
			// layout is hidden for groups either way.
			GroupEntity g = MyApplication.getInstance().getAppHelper().getGroupsProvider().getGroup(targetId);
			if(g != null) {
				nickNameView.setText(g.getG_name());
				
				descView.setText(AppInfoUtils.formatString(self(), R.string.qrcode_generate_activity_group_create_since, g.getCreate_time()));
			}
			
			qrLogoLayout.setVisibility(View.GONE);
			setTitle(getStr(R.string.qrcode_generate_activity_title2));
			// 生成二维码图片的描述文字
			this.qrBottomDescView.setText(getStr(R.string.qrcode_generate_activity_generate_hint2));
		} else {
			// An unknown scheme shows an error dialog whose OK finishes the activity, and the
			// return skips QR generation.
			new AlertDialogs.AlertDialogBuilder(this)
				.setTitle(getResources().getString(R.string.general_error))
				.setMessage("无效的schemeFromIntent=" + scheme)
				.setPositiveButton(getResources().getString(R.string.general_ok), (dialog, which) -> onExitConfirmed(dialog, which)).show();
			return;
		}
		
		try {
			// 要转换到图片的文字内容
			String qrString = null;
			if(QrSchemeUtils.isGroupScheme(scheme)) {
				// A group code also carries the local user's uid, or an empty string when there is
				// no local user; user codes carry only the scheme and targetId.
				qrString = QrSchemeUtils.buildGroupQrString(targetId, getLocalUser() == null ? "" : getLocalUser().getUser_uid());
			} else {
				qrString = QrSchemeUtils.buildQrString(scheme, targetId);
			}
			
			// 生成二维码图片
			Bitmap bmp = QrCodeEncoder.createQRCode(qrString, WidgetUtils.dip2px(this, 230), null);
			if (bmp != null) {
				qrImageView.setImageBitmap(bmp);
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	@Override
	protected void initDataFromIntent() {
		ArrayList<String> proInfos = ActivityIntents.parseQrSchemeArgs(getIntent());
		// Index 0 is the scheme and index 1 the target id; the list needs at least two entries or
		// get throws.
		scheme = proInfos.get(0);
		targetId = proInfos.get(1);
	}
	
	@Override
	protected void initListeners() {
		moreButton.setOnClickListener((v)->onMoreClicked(v));
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState) {
		titleBarResId = R.id.qrcode_generate_activity_titleBar;
		
		setContentView(R.layout.qrcode_generate_activity);
		
		// 标题栏上的“more”按钮
		moreButton = getTitleBar().addRightImageButton(R.drawable.common_title_btn_more);
		
		// 要合成2维码View的内容容器
		contentLayout = findViewById(R.id.qrcode_generate_activity_contentLayout);
		// 用户或者群的姓名显示View
		nickNameView = findViewById(R.id.qrcode_generate_activity_nickNameView);
		// 用户的性别（女还是男）
		sexView = findViewById(R.id.qrcode_generate_activity_sexView);
		// 用户或者群的描述信息
		descView = findViewById(R.id.qrcode_generate_activity_descView);
		// 要显示的头像
		avatarView = findViewById(R.id.qrcode_generate_activity_adavarIv);
		// 要显示的2维码原图中间的logo
		avatarLogoView = findViewById(R.id.qrcode_generate_activity_avartarLogoIv);
		// 要显示的2维码图片
		qrImageView = findViewById(R.id.qrcode_generate_activity_qrIv);
		// 二维码图片的描述文字
		qrBottomDescView = findViewById(R.id.qrcode_generate_activity_qrBottomDescTv);
		// 用户或者群非头像描述信息的父容器View
		qrLogoLayout = findViewById(R.id.qrcode_generate_activity_qrLogoLayout);
		
		// 首次根据ID加载出界面信息 
		updateViews();
		
		// 加载头像
		loadAvatars();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only an OK result with data and request code 1018 is parsed; the decoded contents are
		// logged and handed to QRCodeScanActivity.
		if (resultCode == Activity.RESULT_OK && data != null) {
			if (requestCode == 1018) {
				// 解析2维码扫描结果
				String contents = com.king.zxing.CameraScan.parseScanResult(data);
				Log.v(TAG, "2维码扫码结果：" + contents);
				
				// 处理扫码结果
				QRCodeScanActivity.handleScanResult(this, contents);
			}
		}
	}
	
	public void loadAvatars() {
		// 显示联系人的头像
		if (QrSchemeUtils.isUserScheme(scheme)) {
			UserEntity user = getLocalUser();
			// Both avatars load only when the local user has a non-empty avatar file name;
			// otherwise the views keep what the layout gives them.
			if (user != null && !StringUtils.isEmpty(user.getUserAvatarFileName(), true)) {
				// 加载头像
				AvatarLoader.loadImage(this, user.getUser_uid(), user.getUserAvatarFileName(), avatarView, 35, R.drawable.default_avatar_yuan_70_3x, false, false);
				
				// 加载2维码内的头像logo
				AvatarLoader.loadImage(this, user.getUser_uid(), user.getUserAvatarFileName(), avatarLogoView, 7, R.drawable.default_avatar_for_contact_40dp_21pxround, false, false);
			}
		} else if (QrSchemeUtils.isGroupScheme(scheme)) {
			// Groups load only the large avatar; updateViews has already hidden the QR logo layout
			// for groups.
			AvatarLoader.loadGroupAvatar(Glide.with(this), targetId, avatarView, 7, false, -1);
		}
	}
	
	/**
	 * A new menu is built on every click and shown at the bottom centre of the main layout.
	 */
	public void showPopupMenu() {
		View.OnClickListener itemsOnClick = (v) -> onPopupItemClicked(v);
		
		// 实例化弹出菜单
		popupMenu = new QRCodePopupMenu(this, itemsOnClick);
		// 显示窗口
		popupMenu.showAtLocation((View) findViewById(R.id.qrcode_generate_activity_MainLL), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
	}
	
	/**
	 * 二维码生成界面上右上角“更多”菜单弹出的pop menu。
	 */
	private class QRCodePopupMenu extends BasePopupMenu {
		
		/**
		 * “保存到相册”按钮
		 */
		private Button saveButton;
		/**
		 * “扫一扫”按钮
		 */
		private Button scanButton;
		/**
		 * “取消”按钮
		 */
		private Button cancelButton;
		
		public QRCodePopupMenu(Activity activity, View.OnClickListener listener) {
			// The listener is passed to BasePopupMenu along with the menu layout and its root id;
			// bindMenuView then finds the three buttons in the view it is handed.
			super(activity, listener, R.layout.qrcode_generate_activity_popmenu_dialog, R.id.qrcode_generator_activity_popmenu_dialog_pop_layout);
		}
		
		@Override
		protected void bindMenuView(View mMenuView) {
			// All three buttons get a click listener; onPopupItemClicked tells them apart by view
			// id.
			saveButton = (Button) mMenuView.findViewById(R.id.qrcode_generator_activity_popmenu_dialog_btn_save);
			scanButton = (Button) mMenuView.findViewById(R.id.qrcode_generator_activity_popmenu_dialog_btn_scan);
			cancelButton = (Button) mMenuView.findViewById(R.id.qrcode_generator_activity_popmenu_dialog_btn_cancel);
			
			// 取消按钮
			cancelButton.setOnClickListener(getItemsOnClick());
			// 设置保存按钮监听
			saveButton.setOnClickListener(itemsOnClick);
			// 设置扫一扫按钮监听
			scanButton.setOnClickListener(itemsOnClick);
		}
	}
}
