/*
 * Turns the current chat's type and id into source filters so that chat is left out of the recent,
 * friend and group lists. Each call returns a new filter.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

/**
 * 按当前聊天界面创建目标选择的数据源过滤器：当前聊天对象本身不出现在可选目标中。
 */
public class TargetSourceFilterFactory
{
	/**
	 * @param chatType 当前聊天类型：0 好友，1 临时聊天，2 群聊
	 * @param chatId 当前聊天对象id（好友uid或群id）
	 */
	public static TargetSourceFilter4LatestChatting createSourceFilter(int chatType, String chatId)
	{
		// 聊天类型到最近聊天类型的映射：0→4，1→8，2→9
		int recentChatType = chatType == 0 ? 4 : (chatType == 1 ? 8 : (chatType == 2 ? 9 : -1));
		return new TargetSourceFilter4LatestChatting(recentChatType, chatId);
	}

	public static TargetSourceFilter4Friend createFriendFilter(int chatType, String chatId)
	{
		// Only a friend chat (type 0) excludes a uid. For any other type the filter lets every
		// friend through.
		return new TargetSourceFilter4Friend(chatType == 0 ? chatId : null);
	}

	public static TargetSourceFilter4Group createGroupFilter(int chatType, String chatId)
	{
		// Only a group chat (type 2) excludes its group id. Friend and temporary chats leave every
		// group selectable.
		return new TargetSourceFilter4Group(chatType == 2 ? chatId : null);
	}
}
