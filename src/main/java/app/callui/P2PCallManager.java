/*
 * Singleton linking the app to the P2P call engine: construction initializes the engine network,
 * registers the app's request-event listener and installs a login listener. Static helpers open
 * the video call screen and send cancel, close or reject actions for the current account, logging
 * each return code and swallowing any exception. release unregisters, logs out, uninitializes the
 * engine and drops the instance so the next getInstance builds a new one.
 */
package app.callui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_friend.vv.VideoActivityNew;
import com.vc.core.P2PController;
import com.vc.core.VcController;
import com.vc.sdk.AccountManager;
import com.vc.sdk.iface.ILoginEventListener;
import com.vc.sdk.util.NetworkUtil;

/**
 * 功能描述: 呼叫界面及账号注册管理
 */
public class P2PCallManager {
	private static final String TAG = "[V$V$P2P]" +   P2PCallManager.class.getSimpleName();
	/**
	 * Overwritten with the application context on every getInstance call; initialize and the login
	 * listener read it, so getInstance must run before either.
	 */
	private static Context appContext = null;
	private static P2PCallManager instance = null;

	private P2PLoginListener loginListener = null;

	/**
	 * Lazy and unsynchronized; the context argument replaces appContext even when the instance
	 * already exists.
	 */
	public static P2PCallManager getInstance(Context context) {
		appContext = context.getApplicationContext();
		if (instance == null) {
			instance = new P2PCallManager();
		}
		return instance;
	}

	/**
	 * 启动 视频通话 页面入口
	 * */
	public static void startVideoActivity(Activity context, int type, long toAccount, String name){
		// Extras carry the peer account, display name and call type, with receive always true;
		// FLAG_ACTIVITY_NO_USER_ACTION keeps the launch from triggering onUserLeaveHint in the
		// activity being left.
		Intent intent = new Intent(context, VideoActivityNew.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		intent.putExtra("toAccount", toAccount);
		intent.putExtra("name", name);
		intent.putExtra("receive", true);
		intent.putExtra("type", type);
		context.startActivity(intent);
	}

	/**
	 * 主动取消呼叫（P2PController.cancelAction）
	 */
	public static void safeCancelOutgoing(Context context, long toAccount, int type, String from) {
		try {
			// Any exception, including from getting the engine, is caught and logged; the engine
			// return code is only logged, never acted on.
			int ret = P2PCallManager.getInstance(context).getP2PController().cancelAction(AccountManager.myAccount, toAccount, type);
			Log.i(TAG, "safeCancelOutgoing|reason=" + from + ",toAccount=" + toAccount + ",type=" + type + ",ret=" + ret);
		} catch (Exception e) {
			Log.w(TAG, "safeCancelOutgoing failed|reason=" + from + ",toAccount=" + toAccount + ",type=" + type, e);
		}
	}

	/**
	 * 主动关闭通话（P2PController.closeAction）
	 */
	public static void safeCloseCall(Context context, long toAccount, int type, String from) {
		try {
			// Same pattern as safeCancelOutgoing: the return code is logged and failures are
			// swallowed.
			int ret = P2PCallManager.getInstance(context).getP2PController().closeAction(AccountManager.myAccount, toAccount, type);
			Log.i(TAG, "safeCloseCall|reason=" + from + ",toAccount=" + toAccount + ",type=" + type + ",ret=" + ret);
		} catch (Exception e) {
			Log.w(TAG, "safeCloseCall failed|reason=" + from + ",toAccount=" + toAccount + ",type=" + type, e);
		}
	}

	/**
	 * 接收方「拒绝接听」专用：
	 * - deal=1：拒绝
	 */
	public static void safeRejectIncoming(Context context, long fromAccount, int type, String from) {
		final int deal = 1; // 1：拒绝
		try {
			// Passes the current network APN from NetworkUtil along with the reject flag.
			int ret = P2PCallManager.getInstance(context).getP2PController().receiveAction(
					AccountManager.myAccount,
					fromAccount,
					NetworkUtil.getApn(context),
					type,
					deal
			);
			Log.i(TAG, "safeRejectIncoming|reason=" + from + ",fromAccount=" + fromAccount + ",type=" + type + ",ret=" + ret);
		} catch (Exception e) {
			Log.w(TAG, "safeRejectIncoming failed|reason=" + from + ",fromAccount=" + fromAccount + ",type=" + type, e);
		}
	}


	public P2PController getP2PController(){
		return P2PController.getInstance();
	}
	public VcController getVcController(){
		return VcController.getInstance();
	}

	private P2PCallManager() {
		initialize();
	}

	/**
	 * V$V$登陆状态监听器。
	 */
	private class P2PLoginListener implements ILoginEventListener {

		/**
		 * Registers itself with the engine when constructed, so creating the listener is enough to
		 * receive login callbacks.
		 */
		public P2PLoginListener() {
			P2PController.getInstance().setLoginEventListener(this);
		}

		/**
		 * 功能描述: 登录初始化， 登录过程中的登录失败与成功事件由回调方式获得
		 *
		 * @param acount 数字形式的账号字符串
		 * @return 登录信息发送成功返回 true，否则返回 false
		 */
		public boolean login(String acount) {
			// Network is checked before the null account, so with no network a null account logs
			// the network warning instead.
			boolean isNetSupport = NetworkUtil.isNetSupport(appContext);
			if (isNetSupport) {
				if (acount == null) {
					Log.w(TAG, "帐号输入不能为空, acount==null!");
					return false;
				}
				// Text that is not a number makes parseLong throw to the caller.
				long account = Long.parseLong(acount);
				// A nonzero return means the request was not sent; the actual outcome arrives
				// later through onLoginSucc or onLoginFail.
				if (P2PController.getInstance().userLogin(account, "key") != 0) {
					Log.w(TAG, "登陆信息发送失败!");
					return false;
				}
				return true;
			} else {
				Log.w(TAG, "网络不可用, 本次登陆失败!");
				return false;
			}
		}

		/**
		 * 功能描述: 登出动作
		 */
		public void logout() {
			P2PController.getInstance().userLogOut(AccountManager.myAccount);
			// The shared account drops to 0, which the static action helpers then send.
			AccountManager.myAccount = 0;
		}

		/*
        回调接口，登录成功
         */
		@Override
		public void onLoginSucc(long acount, byte[] key) {
			Log.i(TAG, "【VV1】上报服务器成功.");
			// The confirmed account becomes the shared current account used by every static action
			// helper.
			AccountManager.myAccount = acount;
		}

		/*
        回调接口，登录失败
         */
		@Override
		public void onLoginFail(long acount, byte[] key) {
			Log.e(TAG, "【VV1】上报服务器失败!");
		}
	}

	/**
	 * Runs from the constructor; the null check stops a second call from creating another login
	 * listener, while engine init and listener registration repeat.
	 */
	public void initialize() {
		// 初始化 P2P 网络
		P2PController.getInstance().initNet(appContext);

		final MyApplication myApplication = MyApplication.getApp(appContext);
		// V$V$视频，语音 P2P 事件监听
		P2PController.getInstance().registryRequestEventListener(myApplication.getAppHelper().getRequestEventListener());

		if(loginListener == null) {
			loginListener = new P2PLoginListener();
		}
	}

	public void login(String account) {
		// 语音通话结束时（RealtimeVoiceWrapper.tearDown）登录监听会被清空，登录前重新注册
		P2PController.getInstance().setLoginEventListener(loginListener);
		// The boolean result of sending the login is discarded here.
		loginListener.login(account);
	}

	/**
	 * 功能描述: 引擎逆初始化，释放资源
	 */
	public void release() {
		// An exception at any step skips the remaining ones and is only logged; instance stays set
		// if a step before the last throws.
		try {
			final MyApplication myApplication = MyApplication.getApp(appContext);
			P2PController.getInstance().unRegistryRequestEventListener(myApplication.getAppHelper().getRequestEventListener());

			loginListener.logout();

			P2PController.getInstance().uinit();
			instance = null;
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}
}
