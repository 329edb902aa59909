/*
 * Runs the HTTP login and acts on the server's answer. doInBackground uploads the credentials, and
 * onSuccess expects a JSON string with "update_info" and "authed_info". A null "authed_info" shows
 * a password error and calls the failure listener. Otherwise the credentials are saved and the
 * installed version is compared with the server's latest version, either showing an UpdateDialog
 * or going straight to enterMainOrUpdate. That method enforces the minimum version, stores the
 * user and calls LoginHelper.loginToChatServer with the uid and token.
 */
package app.finance;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs.AlertDialogBuilder;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.UpdateDialog;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.common.dto.AutoUpdateInfoFromServer;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.selvanor.framework.dto.LoginInfo2;
import com.google.gson.Gson;

import java.util.Observer;

import app.core.ApkUpdater;

import app.ui.LoadingTask;

import app.chat.util.PreferencesToolkits;

import util.StringUtils;

/**
 * 登陆到服务器的异步任务.
 *
 */
public class LoginTask extends LoadingTask
{
	public static final String TAG = "LoginTask";
	
	/**
	 * When null, the credential-saving step in onSuccess is skipped.
	 */
	private LoginInfo2 loginInfo = null;
	// 登陆失败时的回调
	private Observer successListener = null;
	// 连接IM服务器成功后的回调
	private Observer loginListener = null;
	
	/**
	 * 构造函数.
	 * 
	 * @param context 当前所在的Activity
	 * @param loginInfo 要提交到服务端认证的登陆信息
	 * @param successListener 登陆失败时的回调处理代码
	 * @param loginListener 连接IM服务器成功时的回调处理代码
	 */
	public LoginTask(Activity context, LoginInfo2 loginInfo, Observer successListener, Observer loginListener)
	{
		// The loading message is read from context's resources, so context must not be null.
		super(context, context.getResources().getString(R.string.login_form_loading_login));
		this.loginInfo = loginInfo;
		this.successListener = successListener;
		this.loginListener = loginListener;
	}
	
	
	private String getResString(int resId)
	{
		return context.getResources().getString(resId);
	}

	/**
	 * Does nothing if the activity is gone; a download error shows a toast, and the login is not
	 * continued from here.
	 */
	private void startApkDownload(AutoUpdateInfoFromServer dto)
	{
		final Activity activity = this.getActivity();
		if(activity != null)
		{
			// 开始进行新版本下载&安装
			ApkUpdater lup = new ApkUpdater(activity
					, dto.getLatestClientAPKVercionCode()
					, dto.getLatestClientAPKFileSize()
					, dto.getLatestClientAPKURL());
			try
			{
				lup.start();
			}
			catch (Exception e2)
			{
				WidgetUtils.showToast(context, this.getResString(R.string.login_form_version_error), WidgetUtils.ToastType.ERROR);
				Log.d(TAG, "新版下载时遇到错误，"+e2.getMessage(), e2);
				return;
			}
		}
	}
	
	/**
	 * 检查是否必须升级，不需要时保存当前用户并连接IM服务器.
	 * 
	 * @param dcuForServer 服务端返回的当前登陆用户信息
	 */
	private void enterMainOrUpdate(UserEntity dcuForServer)
	{
		// 当前安装的版本号低于服务端配置的最低要求版本号时，提示必须升级
		if(dcuForServer != null && dcuForServer.getMustVersion4A() != null)
		{
			// Example: installed version 41 and minimum "42" gives 41 < 42, so the must-update
			// dialog is shown and the method returns without an IM login or a failure callback.
			int mustVersionCode = StringUtils.toInt(dcuForServer.getMustVersion4A());
			String mustVersionDesc4A = dcuForServer.getMustVersionDesc4A();
						
			// 当前版本号未达到指定的“必须升级”版本号则：
			if(LoginHelper.getVersionCode() < mustVersionCode)
			{
				// The dialog is shown only while an activity exists, but the early return happens
				// either way.
				final Activity activity = this.getActivity();
				if(activity != null)
				{
					new AlertDialogBuilder(activity)
					.setTitle("您必须更新此版本").setMessage(mustVersionDesc4A)
					.setPositiveButton("确认", null).show();
				}

				return;
			}
		}
		
		// 非强制升级情况下统一走这个过程
		{
			// 先存储当前用户信息
        	MyApplication.getApp(context).getAppHelper().setCurrentUser(dcuForServer);
        	
        	// 版本检查完毕，发起到IM服务器的登陆连接
        	LoginHelper.loginToChatServer(getActivity(), dcuForServer.getUser_uid(), dcuForServer.getToken(), loginListener);
		}
	}
	
	
//	= 业务逻辑代码部分 =============================================================
	
	@Override
	protected void onFailure(Object object)
	{
    	// The failure argument is ignored; the listener always receives null, null.
    	if(this.successListener != null)
    		this.successListener.update(null, null);
	}

	/**
	 * 服务器端返回合法的登陆结果时触发.
	 * <p>
	 * 该方法只会检查服务端返回的登陆数据、版本更新信息，如客户端安装的版本
	 * 号小于服务端配置的最新版本号，则会提示升级。本方法将不负责检查IM服务器是
	 * 否可连通等状况。
	 */
	@Override
	protected void onSuccess(Object object)
	{
		// Any non-String result is only logged at the end, and no listener is called.
		if (object instanceof String){
			// map=update_info+authed_info
			JSONObject jsonObject = JSON.parseObject((String)object);
			String updateInfoJson = jsonObject.getString("update_info");
			String userInfoJson = jsonObject.getString("authed_info");
			System.out.println("服务端返回>>updateInfoJson="+updateInfoJson+", userInfoJson="+(userInfoJson != null ? "***" : null));
			// 后台api认证验证失败会返回null值
			if (userInfoJson == null){
				final Activity context = getActivity();
				if (context != null && (!context.isFinishing())) {
					// 弹出错误信息提示
					new AlertDialogBuilder(this.context)
					.setTitle(R.string.login_form_error_psw_tip)
					.setMessage(R.string.login_form_error_psw_message)
					.setPositiveButton(R.string.general_ok, null)
					.show();
					// 失败观察者
					if(this.successListener != null){
						this.successListener.update(null, null);
					}
				}
				return;
			}

			if (loginInfo != null) {
				// 【API验证通过】 登录数据构建并缓存
				LoginInfoToSave loginInfoToSave = new LoginInfoToSave(
						loginInfo.getLoginName(), loginInfo.getLoginPsw());
				
				// 判断登录方式并设置 loginType
				String loginPsw = loginInfo.getLoginPsw();
				// A password starting with "eyJ" is treated as a JWT: loginType becomes 1 and the
				// token and any refresh token are saved; other passwords leave loginType unset
				// here.
				if (loginPsw != null && loginPsw.startsWith("eyJ")) {
					// Token 格式（JWT 以 eyJ 开头）
					loginInfoToSave.setLoginType(1);
					loginInfoToSave.setToken(loginPsw);
					
					// 从 TokenManager 取 refreshToken
					String tmRefreshToken = TokenManager.getInstance().getRefreshToken();
					if (tmRefreshToken != null) {
						loginInfoToSave.setRefreshToken(tmRefreshToken);
					}
					Log.d("Login$CheckUpdateAsyc", "【登录保存】邮箱登录，保存 loginType=1, token长度=" + loginPsw.length());
				}
				
				// Saved before any version check, so the credentials persist even if an update is
				// later required.
				PreferencesToolkits.saveLoginInfo(context, loginInfoToSave);
			}

			// 自动更新信息、当前登陆用户信息来需要从map中取出
			AutoUpdateInfoFromServer dto = new Gson().fromJson(updateInfoJson, AutoUpdateInfoFromServer.class);
			UserEntity userDTO = HttpRestHelper.parseCurrentUser(userInfoJson);

            // ============================================================ 对区服务端的最新版本号配置进行升级逻辑>
            int serverVercode = 0;
            // serverVercode stays 0 when the code is missing or non-numeric, so the update branch
            // cannot be taken because the client code is never below 0.
            try {
                serverVercode = Integer.parseInt(dto.getLatestClientAPKVercionCode());
            } catch (Exception e) {

            }
            int clientVercode = LoginHelper.getVersionCode();

            Log.d(TAG, "版本比较: localCode=" + clientVercode +
                    ", serverCode=" + serverVercode +
                    ", isNeedUpdate=" + dto.isNeedUpdate());

	        // Example: isNeedUpdate true, server "43", client 42 gives 42 < 43, so the update
	        // dialog is shown; with client 43 the login goes straight to enterMainOrUpdate.
	        if(dto.isNeedUpdate() && clientVercode < serverVercode)
	        {
	        	Log.d(TAG, "isNeedUpdate?"+dto.isNeedUpdate()+",getLatestClientAPKVercionCode="+dto.getLatestClientAPKVercionCode()+",getLatestClientAPKFileSize="+dto.getLatestClientAPKFileSize()+",getLatestClientAPKURL"+dto.getLatestClientAPKURL());

	        	//防止系统异常导致getActivity不存在
				Activity activity = this.getActivity();
				// Without an activity, neither dialog action can run, so the login does not
				// proceed.
				if(activity!=null) {
					// The first action starts the APK download; the second continues the login
					// through the minimum-version check.
					new UpdateDialog(activity
							, LoginHelper.getVersionName(), LoginHelper.getVersionCode(), dto.getLatestClientAPKVercionCode(), this.getResString(R.string.login_form_have_latest_version_descrption)
							, () -> startApkDownload(dto)
							, () -> enterMainOrUpdate(userDTO)
					).show();
				}

	        }
			// ===============================================================<
			// 不需要升级
			else {
				// Goes through enterMainOrUpdate, which also enforces the minimum version.
				enterMainOrUpdate(userDTO);
			}
		}
		else {
			Log.e(TAG, "服务端返回了无效的登陆反馈信息，result=" + object);
		}
	}

	@Override
	protected DataFromServer doInBackground(Object... params)
	{
		// Blocking HTTP upload of the credentials given to the constructor, run off the main
		// thread.
		return HttpRestHelper.uploadLoginInfo(this.loginInfo);
	}
}
