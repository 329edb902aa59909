/*
 * Connects to the IM server and sends the login on a background thread, then reports the connect
 * code to a subclass callback on the main thread.
 */
package app.im;

import android.os.Handler;
import android.os.Looper;

import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

import session.SessionManager;

/**
 * 向IM服务器发送数据的异步任务.
 */
public abstract class ImDataSender {
	/**
	 * 连接IM服务器并发送登录指令：在后台线程连接，在主线程回调{@link #onLoginSent(int)}
	 * （0 表示登录指令已发出，登录结果稍后通过连接回调的onConnectResult到达）.
	 */
	public static abstract class SendLoginTask {
		private final PLoginInfo loginInfo;

		public SendLoginTask(PLoginInfo loginInfo) {
			this.loginInfo = loginInfo;
		}

		public void start() {
			final Handler mainHandler = new Handler(Looper.getMainLooper());
			new Thread(() -> {
				SessionManager sm = SessionManager.getInstance();
				// A nonzero connect code skips sending the login, and onLoginSent receives that
				// code.
				int code = sm.getClient().connect();
				// 先把发送结果排入主线程再发登录指令，登录结果因此总在onLoginSent之后到达
				mainHandler.post(() -> onLoginSent(code));
				if (code == 0)
					sm.getClient().login(loginInfo);
			}, "im-login").start();
		}

		/**
		 * 登录指令的发送结果（主线程）.
		 */
		protected abstract void onLoginSent(int code);
	}
}
