package app.im.event;

import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

/**
 * 与IM服务器连接状态的回调（登录结果、连接断开、被踢）.
 */
public interface ImConnectionCallback {
	/**
	 * 登录IM服务器的结果：0 成功，1025 token校验失败，其它为错误码.
	 */
	void onConnectResult(int code);

	/**
	 * 与IM服务器的连接已断开.
	 */
	void onConnectionClosed(int code);

	/**
	 * 被服务器踢出会话.
	 */
	void onKickedOut(PKickoutInfo kickoutInfo);

	/**
	 * 设置登录成功的观察者（由IM管理者的setLoginResultObserver交来）.
	 */
	void setOnLoginObserver(Observer observer);

	/**
	 * 设置连接结果或连接断开时的观察者（由IM管理者的setObserver交来）.
	 */
	void setOnClosedObserver(Observer observer);
}
