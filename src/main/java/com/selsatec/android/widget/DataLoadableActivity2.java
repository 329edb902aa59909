package com.selsatec.android.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;

import com.selsatec.chat.R;
import com.selvanor.framework.dto.DataFromServer;

import util.ServerResultChecker;

/**
 * 初始数据异步加载的Activity基类。
 * <br>
 * 加载时显示进度条，以防后台无反应。
 */
public abstract class DataLoadableActivity2 extends ActivityRoot {
	private static final String TAG = "DataLoadableActivity2";
	
	protected AProgressDialog progressDialog = null;	// 进度对话框，只创建一个实例
	
	/**
	 * 重新加载数据。
	 */
	public void reloadData() {
		loadData(true, null);
	}

	/**
	 * 加载数据。
	 * @param showProgress 是否要显示一个遮罩对话框阻止用户操作。
	 * @param message 要显示的进度提示文字，为null默认。
	 */
	public void loadData(boolean showProgress, String message) {
		// 显示进度条
		showProgressConditionally(showProgress, message);
	}
	
	/**
	 * 数据加载、上传后成功时调用。
	 * @param result 数据加载结果本身。
	 */
	protected abstract void onSuccessValue(String result);

	/**
	 * 数据加载、上传后出错时调用。<br>
	 * 默认不做任何处理。
	 * @param returnValue 服务端返回的任意类型数据对象。
	 */
	protected void onFailure(Object returnValue) {
	}

	// 返回true表示服务器返回内容无错，否则有错.
	protected boolean checkServerSuccess(DataFromServer df){
		return df==null ? false : ServerResultChecker.isSuccess(df, this);
	}
	
	private boolean autoLoad = true;

	public boolean isAutoLoad() {
		return this.autoLoad;
	}

	/**
	 * 如果autoLoad为真，则在Activity的onCreate方法中自动调用reloadData。
	 * @param auto
	 */
	public void setAutoLoad(boolean auto) {
		this.autoLoad = auto;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setAutoLoad(false) must be called before super.onCreate to stop this load.
		if (this.isAutoLoad())
			this.reloadData();
	}

	protected void handleResult(DataFromServer df){
		if (checkServerSuccess(df)) {
			System.out.println("--成功");
			dismissProgressDialog();
			// Every successful result goes through onSuccess, whose default casts it to String.
			// Subclasses expecting another type must override onSuccess.
			onSuccess(df.getReturnValue());;
		} else {
			System.out.println("--失败");
			dismissProgressDialog();
			// A null result counts as a failure and reaches onFailure as null.
			onFailure(df == null ? null : df.getReturnValue());;
		}
	}
	
	/**
	 * 数据加载、上传后成功时调用。
	 * @param resultValue 返回的任意类型数据对象。
	 */
	protected void onSuccess(Object resultValue) {
		// 调用默认行为
		onSuccessValue((String)resultValue);
	}

	/**
	 * 显示等待提示，如显示一个等待进度条。
	 * @param message
	 */
	protected void showProgressConditionally(boolean showProgress, String message) {
		if (!showProgress) {
			return;
		}

		// 显示进度提示。
		this.showProgressDialog(message);
	}
	
	/**
	 * 创建一个等待提示对话框。
	 * 可以重载本方法，创建个性化任意进度提示框。
	 * @return 返回创建的进度提示框对象，之后可用于关闭对话框。
	 */
	protected AProgressDialog createProgressDialog(String message) {
		try {
			AProgressDialog dialog =  new AProgressDialog(this
					, message == null ? getResString(R.string.general_data_loading) : message);
			dialog.show();
			return dialog;
		} catch (Exception e) {
			Log.w(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 显示等待提示，如显示一个等待进度条。
	 */
	public void showProgressDialog(String message) {
		// Only one dialog is kept. If creation failed and returned null, the next call tries to
		// create it again.
		if(progressDialog == null) {
			this.progressDialog = createProgressDialog(message);
		} else {
			progressDialog.setMessage(message == null ? getResString(R.string.general_data_loading) : message);
			if (!progressDialog.isShowing())
				progressDialog.show();
		}
	}

	/**
	 * 销毁进度提示框。
	 */
	public void dismissProgressDialog() {
		// The dialog is dismissed but not released, so the next showProgressDialog reuses it,
		// updates its message and shows it again.
		Dialog dialog = this.progressDialog;
		if(dialog != null)
			dialog.dismiss();
	}
}
