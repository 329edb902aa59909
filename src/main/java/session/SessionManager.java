/*
 * A lazily created single instance owns one ImClient built from the configured server host and
 * port, plus a Handler on the main looper. The constructor gives the client one listener that
 * posts each client event to the main thread. There it is handed to one of three callback slots:
 * connection for login result, close and kick-out; message for data and errors; QoS for acked and
 * lost messages. Each slot holds one callback that a setter replaces. The other methods forward to
 * the client.
 */
package session;

import android.os.Handler;
import android.os.Looper;

import java.util.Observer;

import app.config.AppConfig;
import app.im.event.ImConnectionCallback;
import app.im.event.ImMessageCallback;
import app.im.event.ImQoSCallback;

import net.x52im.mobileimsdk.android.ImClient;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

/**
 * IM会话管理者（全局单例）：持有与IM服务器的长连接、当前登录信息，
 * 并把IM事件在主线程交给注册的连接、消息及QoS回调.
 */
public class SessionManager {
	private static SessionManager instance = null;

	/**
	 * Host and port are read once, when the single instance is created.
	 */
	private final ImClient client = new ImClient(AppConfig.imServerHost, AppConfig.imServerPort);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The slots are read when a posted event runs, not when it arrives. A null slot at that moment
	 * drops the event.
	 */
	private ImConnectionCallback connectionCallback = null;
	private ImMessageCallback messageCallback = null;
	private ImQoSCallback qosCallback = null;

	/**
	 * synchronized, so calls racing on first use still create only one instance.
	 */
	public static synchronized SessionManager getInstance() {
		if (instance == null)
			instance = new SessionManager();
		return instance;
	}

	private SessionManager() {
		client.setListener(new ImClient.Listener() {
			@Override
			public void onLoginResult(int code) {
				// Posting moves delivery to the main thread. A callback set or cleared between
				// arrival and delivery decides who receives the event.
				mainHandler.post(() -> {
					if (connectionCallback != null)
						connectionCallback.onConnectResult(code);
				});
			}

			@Override
			public void onClosed(int code) {
				mainHandler.post(() -> {
					if (connectionCallback != null)
						connectionCallback.onConnectionClosed(code);
				});
			}

			@Override
			public void onKickout(PKickoutInfo info) {
				mainHandler.post(() -> {
					if (connectionCallback != null)
						connectionCallback.onKickedOut(info);
				});
			}

			@Override
			public void onData(String fp, String from, String dataContent, int typeu) {
				mainHandler.post(() -> {
					if (messageCallback != null)
						messageCallback.onMessage(fp, from, dataContent, typeu);
				});
			}

			@Override
			public void onError(int code, String msg) {
				mainHandler.post(() -> {
					if (messageCallback != null)
						messageCallback.onError(code, msg);
				});
			}

			@Override
			public void onAcked(String fp) {
				mainHandler.post(() -> {
					if (qosCallback != null)
						qosCallback.onMessageAcked(fp);
				});
			}

			@Override
			public void onLost(String fp) {
				mainHandler.post(() -> {
					if (qosCallback != null)
						qosCallback.onMessageLost(fp);
				});
			}
		});
	}

	public void setConnectionCallback(ImConnectionCallback connectionCallback) {
		this.connectionCallback = connectionCallback;
	}

	public void setMessageCallback(ImMessageCallback messageCallback) {
		this.messageCallback = messageCallback;
	}

	public void setQoSCallback(ImQoSCallback qosCallback) {
		this.qosCallback = qosCallback;
	}

	/**
	 * 设置IM登录结果的观察者（登录成功时通知一次）.
	 */
	public void setLoginResultObserver(Observer observer) {
		// This has no effect unless a connection callback is already set, so call
		// setConnectionCallback first.
		if (connectionCallback != null)
			connectionCallback.setOnLoginObserver(observer);
	}

	/**
	 * 设置IM连接状态（连接结果、连接断开）的观察者.
	 */
	public void setObserver(Observer observer) {
		// The observer goes only to the connection callback's closed-observer slot, and it is
		// skipped when no connection callback is set.
		if (connectionCallback != null)
			connectionCallback.setOnClosedObserver(observer);
	}

	public ImClient getClient() {
		return client;
	}

	/**
	 * 发送数据（typeu为业务类型，toUserId为"0"时发给服务端），返回0表示已发出.
	 */
	public int send(String toUserId, String dataContent, boolean qos, String fingerPrint, int typeu) {
		return client.send(toUserId, dataContent, qos, fingerPrint, typeu);
	}

	/**
	 * 停止IM服务：断开与IM服务器的连接（不再通知连接断开）.
	 */
	public void stopImService() {
		client.logout();
	}

	public boolean isConnectedToServer() {
		return client.isConnected();
	}

	public boolean isLoggedIn() {
		return client.isLoggedIn();
	}

	public boolean isOnline() {
		// Online needs both a live connection and a completed login.
		return client.isConnected() && client.isLoggedIn();
	}

	public PLoginInfo getCurrentLoginInfo() {
		return client.getLoginInfo();
	}

	public PLoginInfo getLoginSession() {
		return client.getLoginInfo();
	}

	/**
	 * This, getCurrentLoginInfo and getLoginSession all return the same client login info.
	 */
	public PLoginInfo getCurrentSession() {
		return client.getLoginInfo();
	}

	public String getLoginUserId() {
		PLoginInfo info = client.getLoginInfo();
		// Returns null when the client holds no login info.
		return info == null ? null : info.getLoginUserId();
	}

	public String getCurrentUserId() {
		return getLoginUserId();
	}
}
