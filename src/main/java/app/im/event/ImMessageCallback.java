package app.im.event;

/**
 * 收到IM服务器消息的回调.
 */
public interface ImMessageCallback {
	/**
	 * 收到一条消息.
	 *
	 * @param fingerPrintOfProtocal 消息指纹
	 * @param from_user_id 发送者uid（"0"为服务端）
	 * @param dataContent 消息内容
	 * @param typeu 消息的业务类型
	 */
	void onMessage(String fingerPrintOfProtocal, String from_user_id, String dataContent, int typeu);

	/**
	 * 服务端返回错误信息.
	 */
	void onError(int error_code, String error_msg);
}
