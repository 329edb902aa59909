package app.chat;

import session.SessionManager;

/**
 * 通过IM长连接发送业务数据的方法库.
 */
public abstract class ImSender {
	/**
	 * 发送数据.
	 *
	 * @param toUid 接收者uid，"0"表示发给服务端
	 * @param dataContent 数据内容
	 * @param qos 是否需要应答（QoS）
	 * @param fingerPrint 消息指纹，为null时自动生成
	 * @param typeu 业务类型
	 * @return 0 表示已发出，其它为错误码
	 */
	public static int sendData(String toUid, String dataContent, boolean qos, String fingerPrint, int typeu) {
		return SessionManager.getInstance().send(toUid, dataContent, qos, fingerPrint, typeu);
	}
}
