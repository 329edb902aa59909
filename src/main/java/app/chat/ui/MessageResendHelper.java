package app.chat.ui;

import android.app.Activity;

import com.selsatec.chat.logic.chat_root.model.Message;

import java.util.Observer;

/** 
 * 功能：消息转发API
 * <br> 
 */
public abstract class MessageResendHelper
{
	/**
	 * 以转发方式重新发送消息。
	 * 
	 * @param activity
	 * @param chatType 聊天类型
	 * @param origin_message 原消息数据
	 * @param forwards_to_idOrGId 转发的聊天对象ID
	 * @param forwards_nameOnContainer 转发的聊天对象名
	 * @param onSendListener 消息发送结果或重发进程的观察者
	 */
	public static void resendMessage(Activity activity, int chatType, Message origin_message, String forwards_to_idOrGId, String forwards_nameOnContainer, Observer onSendListener)
	{
		// Always passes forwards=true. The original therefore need not be outgoing, and text is
		// sent without the original attached.
		MessageResender.resendMessageWithObserver(activity, true, chatType, origin_message, forwards_to_idOrGId, forwards_nameOnContainer, onSendListener);
	}
}
