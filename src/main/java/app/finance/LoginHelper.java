/*
 * Static helpers for the login and logout flow. loginToChatServer sends an IM login packet on a
 * background task. When the send succeeds, it shows the shared ConnectingDialog with a timeout
 * observer that offers a retry. It also registers a login-result observer that dismisses the
 * dialog and then either calls the success listener or shows the error code. restartAfterLogin
 * opens the main screen and, after 1200 ms, registers the call channel and prepares LiveKit.
 * logout notifies the servers when connected, then releases notifications and activities and runs
 * the callback; logoutToLoginScreen and showErrorDialog both lead into it.
 */
package app.finance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs.AlertDialogBuilder;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.LoginFlutterActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.LoginInfo2;
import com.selvanor.framework.dto.LogoutInfo;

import app.callui.P2PCallManager;

import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

import app.core.ActivityStack;

import app.im.ImDataSender;


import app.config.AppComponents;
import app.config.AppConfig;

import app.chat.util.ActivityIntents;
import app.chat.util.NotificationHelper;
import app.chat.util.PreferencesToolkits;

import session.SessionManager;


import com.selsatec.chat.logic.chat_friend.call.livekit.LiveKitManager;

/**
 * 一些常用的登陆工具方法、登陆逻辑等的封装实现.
 *
 */
public abstract class LoginHelper
{
	public static final String TAG = "LoginHelper";

	/**
	 * These stay 0 and "" if the application instance is null when the class loads or the package
	 * lookup fails, so createLoginInfo would then send "0" as the client version.
	 */
	private static int versionCode = 0;
	private static String versionName = "";

	static{
		// Runs once, when the class is first used, so the application instance must already exist
		// by then for the version values to be filled in.
		loadPackageInfo();
	}


    /**
     * 登录成功后统一的跳转处理
     */
    public static void restartAfterLogin(final Activity context) {
        // The main screen is started first; the delayed work below is only scheduled here and runs
        // after this method has returned.
        context.startActivity(ActivityIntents.createMainIntent(context));

        // 登录完成 → 延迟在主线程注册来电通道并预热 LiveKit 引擎
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // This runs 1200 ms later on the main looper, after context.finish() has already been
            // called, and the application context is resolved from that finished activity.
            final Context appCtx = MyApplication.getApp(context);
            // Requires a current user to be set by now; this lookup sits outside both try blocks.
            final String myUid = MyApplication.getApp(context).getAppHelper()
                    .getCurrentUser().getUser_uid();
            // This outer try only covers creating and starting the thread; exceptions from the
            // login call itself are caught inside the thread.
            try {
                // 1. 注册来电通道
                new Thread(() -> {
                    try {
                        // Runs on its own thread so the main looper is not blocked. Failures are
                        // logged.
                        P2PCallManager.getInstance(appCtx).login(myUid);
                    } catch (Exception e) {
                        android.util.Log.w("LoginHelper", "来电通道注册失败: " + e.getMessage(), e);
                    }
                }, "p2p-login").start();
            } catch (Exception e) { /* ignore */ }
            // 2. 预热 LiveKit 引擎
             try {
                 // Runs on the main thread; a failure is logged as a warning without a stack trace
                 // and does not affect the call-channel registration.
                 LiveKitManager.getInstance(appCtx).prepare();
             } catch (Exception e) {
                 android.util.Log.w("LoginHelper", "LiveKit 引擎预热失败（无害）: " + e.getMessage());
             }
        }, 1200);

        // Called immediately, so the activity is gone before the delayed registration runs.
        context.finish();
    }

	/**
	 * 构造从服务端查询的登录信息(含登陆认证)的方法.
	 *
	 * 以本方法方式得到对象，可方便地把登录信息http方式上传至服务器端进行校验并获得结果
	 *
	 * @param context
	 * @param loginName 用户登录名
	 * @param loginPsw 用户登录密码(明码)
	 * @return
	 */
	public static LoginInfo2 createLoginInfo(Activity context, String loginName, String loginPsw)
	{
		LoginInfo2 loginInfo = new LoginInfo2();
		loginInfo.setLoginName(loginName);
		loginInfo.setLoginPsw(loginPsw);
		// The numeric version code is sent as a decimal string, e.g. 42 becomes "42".
		loginInfo.setClientVersion(""+getVersionCode());
		loginInfo.setDeviceInfo("Android设备");

		loginInfo.setAppKey(AppConfig.apiKey);

		return loginInfo;
	}
	
	/**
	 * 构造默认的登录信息.
	 * 
	 * @param context
	 * @param loginName
	 * @param loginPsw
	 * @return
	 */
	public static LoginInfo2 createDefaultLoginInfo(Activity context, String loginName, String loginPsw)
	{
		// Sets exactly the same fields as createLoginInfo, so both methods return equivalent
		// objects.
		LoginInfo2 loginInfo = new LoginInfo2();
		loginInfo.setLoginName(loginName);
		loginInfo.setLoginPsw(loginPsw);
		loginInfo.setClientVersion(""+getVersionCode());
		loginInfo.setDeviceInfo("Android设备");

		loginInfo.setAppKey(AppConfig.apiKey);

		return loginInfo;
	}
	
	/**
	 * 使用用户登陆名和密码连接IM服务器的实现方法.
	 *
	 * @param context
	 * @param loginName 登陆名
	 * @param loginPsw 登陆密码
	 * @param successListener 连接成功时要进行的后续页面消息通知处理
	 */
	public static void loginToChatServer(final Activity context, final String loginName, final String loginPsw
			, final Observer successListener){
		// onLoginSent only reports whether the packet was sent; the server's answer arrives later
		// through the IM manager's login-result observer registered below.
		new ImDataSender.SendLoginTask(new PLoginInfo(loginName, loginPsw))
		{
			private String getResString(int id) {
				return context.getResources().getString(id);
			}
			// Retry restarts the whole flow with a fresh send task; Cancel only dismisses the
			// connecting dialog.
			private void showTimeoutDialog(final Activity context, final String loginName, final String loginPsw, final Observer successListener,
					Observable o, Object arg) {
				// 弹出失败信息提示
				new AlertDialogBuilder(context).setCancelable(false)
						.setTitle(getResString(R.string.login_form_connect_to_chatserver_timeout_title))
						.setMessage(getResString(R.string.login_form_connect_to_chatserver_timeout_content))
						.setPositiveButton(getResString(R.string.login_form_connect_to_chatserver_timeout_retry),
								(dialog, which) -> loginToChatServer(context, loginName, loginPsw, successListener))
						.setNegativeButton(getResString(R.string.general_cancel),
								(dialog, which) -> {
									ConnectingDialog.getInstance(context).showOrDismiss(false);
								}).show();
			}
			@Override
			protected void onLoginSent(int errorCode)
			{
				if(errorCode == 0) {
					// This observer is attached to the connecting dialog, whose timed wait is
					// built with 6000 in ConnectingDialog.
					Observer timeoutObserver = (o, arg) -> showTimeoutDialog(context, loginName, loginPsw, successListener, o, arg);
					Observer executeResultObserver = (o, arg) -> {
						ConnectingDialog.getInstance(context).showOrDismiss(false);

						// arg must be an Integer error code; 0 means the IM server accepted the
						// login and any other value is shown in the error dialog.
						int errCode = (Integer) arg;
						if (errCode == 0) {
							if (successListener != null)
								successListener.update(null, null);
						} else {
							// 弹出失败信息提示
							new AlertDialogBuilder(context).setCancelable(false).setTitle(R.string.general_error)
									.setMessage("Connected to chat server failure(" + errCode + ")")
									.setPositiveButton(R.string.general_ok, null)
									.show();
						}
					};
					// 连接等待框及超时判定
					ConnectingDialog.getInstance(context).showOrDismiss(true);
					// getInstance returns the same dialog while the activity stays the same, so
					// the show, the observer and the later dismiss all act on one instance.
					ConnectingDialog.getInstance(context).setObserver(timeoutObserver);
					MyApplication.getApp(context).getAppHelper().getImManager()
							.setLoginResultObserver(executeResultObserver);
					Log.d(TAG, "登陆IM长连接服务器的指令已成功发出！");
				}else{
					// A failed send shows a toast and dismisses the dialog; no observers are
					// registered in this case.
					Log.e(TAG, "socket长连接失败，请检查您的网络（code=" + errorCode + "）！");
					WidgetUtils.showToast(context, "socket长连接失败，请检查您的网络！", WidgetUtils.ToastType.ERROR);
					ConnectingDialog.getInstance(context).showOrDismiss(false);
				}
			}
		}.start();
	}
	
	/**
	 * 确认退出信息弹出.
	 * 
	 * @param context 此参数不能为null
	 * @param loginDlg 
	 * @param logoutOrExit
	 * @param callback
	 */
	public static void confirmExit(final Activity context, final ConnectingDialog loginDlg, final boolean logoutOrExit, final Observer callback)
	{
		// OK runs logout with the same flag and callback; Cancel just closes the dialog.
		new AlertDialogBuilder(context)
		.setTitle(context.getResources().getString(R.string.general_are_u_sure))
		.setMessage(context.getResources().getString(R.string.login_form_exit_app_tip))
		.setPositiveButton(context.getResources().getString(R.string.general_ok),
				(dialogInterface, i) -> LoginHelper.logout(context, logoutOrExit, callback))
		.setNegativeButton(context.getResources().getString(R.string.general_cancel), null).show();
	}
	
	/**
	 * Goes through the same confirmation dialog, passing null for the dialog argument.
	 */
	public static void exitApp(final Activity context, final boolean logoutOrExit, final Observer callback)
	{
		confirmExit(context, null, logoutOrExit, callback);
	}
	
	/**
	 * 退出处理.
	 * 
	 * @param context 当前需要退出的处理环境所在Context
	 * @param logoutOrExit true表示退出整个APP应用，否则仅退出当前账户
	 * @param callback
	 */
	public static void logout(final Context context, final boolean logoutOrExit, final Observer callback)
	{
		// This check runs before anything is released, so the current user is still available to
		// the background upload, which is not awaited.
		if(SessionManager.getInstance().isConnectedToServer())
		{
			// 离线提示：必须在logout动作前进性，否则将拿不到currentLoginUserInfo而无法完成数据提交
			new AsyncTask()
			{
				@Override
				protected Object doInBackground(Object[] objs) {
					// 通知业务服务器用户已退出登陆
	        		UserEntity currentLoginUserInfo = MyApplication.getInstance().getAppHelper().getCurrentUser();
	        		// With no current user, no logout record is uploaded.
	        		if(currentLoginUserInfo != null) {
	        			//接口api方式
						LogoutInfo ldto = new LogoutInfo();
						ldto.setUid(currentLoginUserInfo.getUser_uid());
						ldto.setDeviceInfo("just in android!");
	        			HttpRestHelper.uploadLogoutInfo(ldto);
					}
					return null;
				}
			}.execute();
		 }

		// Runs after the IM logout completes in the connected case, or synchronously in the
		// not-connected case below.
		Observer logoutDone = (o, arg) -> {
			// 退出完成后释放资源并回调
			releaseResources(context, logoutOrExit);
			if(callback != null)
				callback.update(null, null);
		};

		// 已连接IM服务器时先发送下线通知，否则直接释放
		if(SessionManager.getInstance().isConnectedToServer()){
            // The release waits for sendLogoutAsync to call logoutDone, but the lines after this
            // if/else run immediately, so the download manager and saved uid may be cleared before
            // activities are finished.
            AppComponents.sendLogoutAsync(context, logoutDone);
		} else {
			try {
				// Not connected: the local IM logout runs directly, any exception is only logged,
				// and logoutDone still runs.
				MyApplication.getInstance().getAppHelper().logout();
			} catch (Exception e) {
				Log.e(TAG, "错误发生于logoutMobileIMSDK:!isConnectedToServer:releaseMobileIMSDK()时："+e.getMessage(), e);
			}

			logoutDone.update(null, null);
		}

		// Runs in both branches, regardless of connection state.
		MyApplication.getInstance().getAppHelper().getBigFileDownloadManager().clear();
		// 清除登录后缓存的用户信息
		PreferencesToolkits.clearLastLoginUid(context);
		Log.d(TAG, "【logout】已清除保存的用户信息缓存");
	}
	
	/**
	 * 带跳转的退出
	 */
	public static void logoutToLoginScreen(Context context){
		// Uses the application context so the flow does not depend on the caller's activity; false
		// means all activities are finished but the process is not exited.
		LoginHelper.logout(MyApplication.getInstance(), false, (observable, o) -> {

            // 关闭自动登录，退回到LoginFlutterActivity显示登录页
			PreferencesToolkits.setAutoLogin(context, false);

			Context appCtx = MyApplication.getInstance();
			Intent intent = LoginFlutterActivity.createIntent(appCtx);
			// 从非Activity的Context启动需要NEW_TASK
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appCtx.startActivity(intent);
		});
	}
	
	/**
	 * 读取当前程序包的版本信息并加载到本类的静态变量中.
	 * <p>
	 * 方便其它地方使用时不需要再去读取，提高效率
	 */
	private static void loadPackageInfo()
	{
		try {
			Context context = MyApplication.getInstance();
			if(context != null)
			{
				// Flag 0 requests only the basic package information, which is enough for the
				// version code and name.
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				versionCode = pi.versionCode;
				versionName = pi.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "读程序版本信息时出错,"+e.getMessage(), e);
		}
	}
	
	public static int getVersionCode() {
		return versionCode;
	}

	public static String getVersionName() {
		return versionName;
	}

	public static void showErrorDialog(final Context context, final String title, final String msg) {
		// Posted to the main looper, so callers may invoke this from any thread.
		new Handler(Looper.getMainLooper()).post(() -> {
            try {
                final Activity appManagerCurrentActivity = ActivityStack.getCurrentActivity();
                // Without a foreground activity, only a toast is shown, and auto-login is left
                // unchanged.
                if (appManagerCurrentActivity == null) {
                    WidgetUtils.showToast(context, msg, WidgetUtils.ToastType.WARN);
                    return;
                }

                // 在弹出dlg前关闭自动登录
                PreferencesToolkits.setAutoLogin(context, false);

                // The got-it button is the only path to logoutToLoginScreen; touches outside the
                // dialog do not close it.
                new AlertDialogBuilder(appManagerCurrentActivity)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(context.getString(R.string.general_got_it), (dialogInterface, i) -> {
                            logoutToLoginScreen(context);
                        }).show().setCanceledOnTouchOutside(false);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        });
	}

    public static void releaseResources(Context context, boolean exitApp) {
        NotificationHelper.cancelAllNotifications(context);

        // true hands the shutdown to ActivityStack.exitApp; false only finishes the open
        // activities and logs any failure.
        if (exitApp) {
            ActivityStack.getInstance().exitApp(context);
        } else {
            try {
                ActivityStack.getInstance().finishAllActivities();
            } catch (Exception e) {
                Log.w(TAG, e.getMessage(), e);
            }
        }
    }
}
