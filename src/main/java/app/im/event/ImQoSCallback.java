package app.im.event;

/**
 * QoS消息的送达结果回调（对应MessagesProvider的待应答ghost列表）.
 */
public interface ImQoSCallback {
	/**
	 * 指纹为fp的消息已收到服务端应答.
	 */
	void onMessageAcked(String fingerPrint);

	/**
	 * 指纹为fp的消息超时未收到应答.
	 */
	void onMessageLost(String fingerPrint);
}
