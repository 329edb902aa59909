/*
 * Joins a group id and an optional sharer uid into one identifier: ("g1", "u2") gives "g1_u2", and
 * ("g1", null or "") gives "g1".
 */
package group;

/**
 * 群名片/群二维码所携带的“群id_分享者uid”标识的拼接。
 */
public class ChatIdUtils
{
	/** @return gid + "_" + 分享者uid，分享者为空时只返回gid */
	public static String buildChatId(String gid, String sharedByUid)
	{
		return sharedByUid == null || sharedByUid.isEmpty() ? gid : gid + "_" + sharedByUid;
	}
}
