/*
 * Shows one web address, read from the launching intent, inside an embedded WebView with a title
 * bar, a load progress bar and a tap-to-reload error panel. readIntent fills url, title and
 * restricted, and initView uses title while wiring the views and WebView clients. onInitView loads
 * url once the base setup has returned. The WebView client keeps every link in this same view,
 * shows the error panel for failed main pages, hides it when any page starts, and cancels every
 * page that has a certificate error. The title button opens a popup menu, built on first use,
 * whose copy and open-in-browser items are replaced by a warning when restricted is true.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import java.util.ArrayList;

import com.selsatec.chat.R;

import app.chat.util.ActivityIntents;
import popup.BasePopupMenu;

import common.AppInfoUtils;

/**
 * 通用网页2。
 */
public class CommonWebActivity2 extends ActivityRoot {
	private static final String TAG = "CommonWebActivity2";
	
	private Button moreButton;

	/**
	 * Protected and set only in initView; loadUrl, reload and onBackPressed all dereference it, so
	 * they need initView to have run first.
	 */
	protected WebView webView;
	protected ProgressBar progressBar;
	private View errorView;
	protected String url;
	private String title;
	/**
	 * When true, the menu's copy and open-in-browser items only show a warning alert and never
	 * expose url.
	 */
	private boolean restricted;
	
	/**
	 * Built on the first menu tap and reused afterwards, so its click listener is created only
	 * once.
	 */
	private MoreMenuDialog moreDialog = null;

	@Override
	protected void onInitView(Bundle savedInstanceState) {
		// The base setup runs first; loading url afterwards needs both webView and url to be set
		// by then.
		super.onInitView(savedInstanceState);
		//加载url
		loadUrl();
	}

	/**
	 * Arguments come back as a positional list: index 0 is the url, 1 the title and 2 a Boolean
	 * restricted flag. A null at index 2 throws on unboxing, and a wrong type at any index throws
	 * ClassCastException.
	 */
	@Override
	protected void readIntent() {
		// 读取Intent参数
		ArrayList<Object> args = ActivityIntents.parseCommonWebArgs(getIntent());
		// 要加载的图文URL
		url = (String) args.get(0);
		title = (String) args.get(1);
		restricted = ((Boolean) args.get(2)).booleanValue();
	}

	@Override
	protected void bindListeners() {
		// 绑定各种控件事件
		// 显示更多选项的按钮点击事件
		moreButton.setOnClickListener(v -> onMoreClick(v));
		// 出错时重新加载点击事件
		errorView.setOnClickListener(v -> onReloadClick(v));
	}

	@Override
	protected void initView(Bundle savedInstanceState) {
		// 1.从布局文件加载
		customTitleBarResId = R.id.common_web_view_activity_titleBar;
		// setTitle below reads title, so readIntent must have filled it before this method runs.
		setContentView(R.layout.common_web_view_activity);
		// 1.+ 设置标题文字
		setTitle(title);
		// 2.取各个控件的引用
		moreButton = getCustomTitle().getRightGeneralButton();
		moreButton.setVisibility(View.VISIBLE);
		// The text is cleared so only the more-icon background shows on the button.
		moreButton.setText("");
		moreButton.setBackgroundResource(R.drawable.common_title_btn_more);
		webView = findViewById(R.id.common_web_view2_webview);
		progressBar = findViewById(R.id.common_web_view_activity_progressbar);
		errorView = findViewById(R.id.common_web_view_activity_errorLL);
		// 3.个性化设置
		WebSettings webSettings = webView.getSettings();
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		// 设置setWebViewClient对象
		webView.setWebViewClient(new MyWebViewClient());
		// Progress 100 hides the bar; any lower value, e.g. 40, shows it and sets it to 40, so
		// each new load brings it back.
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);// 加载完网页进度条消失
				} else {
					progressBar.setVisibility(View.VISIBLE);// 开始加载网页时显示进度条
					progressBar.setProgress(newProgress);// 设置进度值
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// 网页可后退时先在网页内后退
		if (webView.canGoBack()) {
			webView.goBack();
			return;
		}
		super.onBackPressed();
	}

	private void loadUrl() {
		// 加载url内容 
		webView.loadUrl(url);
	}
	
	private void onMoreClick(View v) {
		// 更多选项如：复制链接地址、用浏览器打开。
		showMoreMenu();
	}
	
	private void onReloadClick(View v) {
		// 出错后重新加载
		reload();
	}

	private void reload() {
		webView.reload();
	}
	
	/**
	 * Showing only changes visibility when the panel is not already visible, while hiding always
	 * sets GONE. The panel stays up until the next onPageStarted hides it.
	 */
	private void setErrorVisibility(boolean visible) {
		if (visible) {
			if (errorView.getVisibility() != View.VISIBLE) {
				errorView.setVisibility(View.VISIBLE);
			}
		} else {
			errorView.setVisibility(View.GONE);
		}
	}


	private void showMoreMenu() {
		// 显示更多菜单
		if(moreDialog == null) {
			// The listener reads moreDialog, which is assigned just below; clicks arrive only
			// after the menu is shown, so the field is set by then.
			View.OnClickListener l = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 隐藏这个菜单
					moreDialog.dismiss();
					// Any exception from reloading, copying or opening the browser is logged and
					// turned into a generic error alert instead of escaping the click.
					try {
						int id = v.getId();
						if (id == R.id.common_web_activity_more_choice_dialog_btn_reload) {
							// 刷新网页
							reload();
						} else if (id == R.id.common_web_activity_more_dialog_btn_pick_copy) {
							// Restricted pages never reveal url: the copy and open-with items show
							// the safety hint instead.
							if (restricted) {
								WidgetUtils.showAlert(CommonWebActivity2.this, getResString(R.string.general_prompt), getResString(R.string.common_web_activity_more_choice_safe_hint));
							} else {
								// 复制网页地址
								AppInfoUtils.copyText(CommonWebActivity2.this, url);
								WidgetUtils.showToast(CommonWebActivity2.this, getResString(R.string.common_web_activity_more_choice_copy_ok_hint), WidgetUtils.ToastType.OK);
							}
						} else if (id == R.id.common_web_activity_more_dialog_btn_pick_openwith) {
							if (restricted) {
								WidgetUtils.showAlert(CommonWebActivity2.this, getResString(R.string.general_prompt), getResString(R.string.common_web_activity_more_choice_safe_hint));
							} else {
								// 用浏览器打开
								AppInfoUtils.openWithBrowser(CommonWebActivity2.this, url);
							}
						}
					} catch (Exception e) {
						Log.w(TAG, e);
						WidgetUtils.showAlert(CommonWebActivity2.this
								, getResString(R.string.general_prompt)
								, getResString(R.string.general_error));
					}
				}
			};
			moreDialog = new MoreMenuDialog(CommonWebActivity2.this, l);
		}
		// 显示更多菜单
		moreDialog.showAtLocation(moreButton, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	// ============private static class定义区================
	/**
	 * 更多选项的菜单对话框。
	 */
	private static class MoreMenuDialog extends BasePopupMenu {
		private Button reloadButton;
		private Button copyButton;
		private Button openWithButton;
		private Button cancelButton;
		
		/**
		 * Static, so it holds no reference to the activity itself; every menu action goes through
		 * the listener passed in here.
		 */
		public MoreMenuDialog(Activity activity, View.OnClickListener l) {
			super(activity, l, R.layout.common_web_activity_more_choice_dialog
					, R.id.common_web_activity_more_choice_dialog_pop_layout);
			// 单独处理输入框时，本构造函数一定要加以下两个方法.
			this.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
			this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		@Override
		protected void bindMenuView(View menuView) {
			// 2.1 选项
			reloadButton = (Button) menuView.findViewById(R.id.common_web_activity_more_choice_dialog_btn_reload);
			copyButton = (Button) menuView.findViewById(R.id.common_web_activity_more_dialog_btn_pick_copy);
			openWithButton = (Button) menuView.findViewById(R.id.common_web_activity_more_dialog_btn_pick_openwith);
			cancelButton = (Button) menuView.findViewById(R.id.common_web_activity_more_dialog_btn_cancel);
			
			// 2.2 按钮事件
			cancelButton.setOnClickListener(getItemsOnClick());
			reloadButton.setOnClickListener(itemsOnClick);
			copyButton.setOnClickListener(itemsOnClick);
			openWithButton.setOnClickListener(itemsOnClick);
		}
	}
	
	// ============内部类定义区================
	private class MyWebViewClient extends WebViewClient {
		/**
		 * This older callback has no request object, so it cannot tell a main page from a
		 * sub-resource and shows the error panel for any failure.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.e(TAG, "WEB【onReceivedError1】errorCode="+errorCode+"， description="+description);
            setErrorVisibility(true);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedError(
			WebView view,
			WebResourceRequest request,
			WebResourceError error) {
			Log.e(TAG, "WEB【onReceivedError2】getErrorCode="+error.getErrorCode());
            // Failures of images, scripts or other sub-resources are only logged; only a failed
            // main document shows the error panel.
            if (request.isForMainFrame()) {
                setErrorVisibility(true);
            }
			super.onReceivedError(view, request, error);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.e(TAG, "WEB【onPageFinished】");
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.e(TAG, "WEB【onPageStarted】" + url);
            // Every page start, including a reload from the error panel, hides the panel; a
            // failure during that load shows it again.
            setErrorVisibility(false);
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
			// HTTP status errors such as 404 are only logged and never show the error panel.
			Log.e(TAG, "WEB【onReceivedHttpError】getStatusCode="+error.getStatusCode());
			
			super.onReceivedHttpError(view, request, error);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Only four error kinds are logged, and any other kind skips the switch. Every kind
			// still reaches cancel, so such a page never loads.
			switch (error.getPrimaryError()) {
			case SslError.SSL_NOTYETVALID:
				Log.w(TAG, "WEB【onReceivedSslError】" +  "The certificate is not yet valid.");
				break;
			case SslError.SSL_EXPIRED:
				Log.w(TAG, "WEB【onReceivedSslError】" +  "SslError : The certificate has expired.");
				break;
			case SslError.SSL_IDMISMATCH:
				Log.w(TAG, "WEB【onReceivedSslError】" + "The certificate Hostname mismatch.");
				break;
			case SslError.SSL_UNTRUSTED:
				Log.w(TAG, "WEB【onReceivedSslError】" +  "SslError : The certificate authority is not trusted.");
				break;
			}
			// 证书有误时不继续加载
			handler.cancel();
		}

		// 使页面的url在当前webView中打开，如果没有重写此方法的话，每次点击url都会调用系统浏览器打开
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the link here and returning true keeps navigation inside this WebView and
			// its back history.
			view.loadUrl(url);
			return true;
		}
	}
}
