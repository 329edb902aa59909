/*
 * Routes one incoming chat message by its content type, then updates local storage and the
 * conversation list. Type 92 removes the referenced message locally and, when it was the latest,
 * rewrites the conversation preview from the previous message or from the newest stored record.
 * Type 91 is handed to RevokeHelper and its preview is added to the list. Any other type is built
 * into a Message and saved, and only a successful save leads to sound, a notification and an alarm
 * entry. sendFriendSystemMessage builds a friend system body and feeds it through the same
 * dispatch.
 */
package app.chat.ui;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.cache.MessagesProvider;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBody4Friend;
import com.selvanor.chat.im.dto.MsgBodyRoot;
import com.selvanor.chat.im.dto.QuoteMeta;
import com.selvanor.chat.im.dto.RevokedMeta;
import com.google.gson.Gson;

import chatlogic.RevokeHelper;

import session.SessionManager;

import app.config.AppComponents;

import app.chat.util.NotificationHelper;
import app.chat.util.PreferencesToolkits;
import app.chat.util.SoundPlayer;

import chat.storage.MessageStore;

/**
 * 功能：定义与消息调度相关的接口。
 * <p>
 * 
 * <b>功能：</b>
 * 直接供<b>ChattingActivity</b>类使用的消息调度静态方法类。 <br>
 * 
 */
public abstract class ChatMessageHandler extends MessageFactory
{
	private final static String logTag = "q";
	
	/**
	 * 消息调度机制接口实现。
	 * 
	 * @param context
	 * @param chatType 聊天类型
	 * @param fingerPrint 指纹ID
	 * @param srcId 消息发送者UID
	 * @param srcNickName 消息发送者昵称
	 * @param messageContentType  消息内容类型
	 * @param messageContent 消息内容
	 * @param timestamp  消息时间戳
	 * @param canPlaySound 此消息是否可以播放提示声音
	 * @param showNotification 是否显示通知给用户
	 * @param quoteMeta  消息引用内容，为null时表示没有引用信息
	 */
	public static void dispatchMessage(Context context, int chatType,
			String fingerPrint, String srcId, String srcNickName,
			final int messageContentType, String messageContent,
			long timestamp, boolean canPlaySound, boolean showNotification, QuoteMeta quoteMeta)
	{
		// Fetched once so all branches share the same provider and cache; alertType below is 8 for
		// chatType 1 and 4 otherwise, and every cache update uses it.
		AppComponents app = MyApplication.getInstance().getAppHelper();

		// 提醒信息类型依据聊天类型
		int alertType = (chatType == 1 ? 8 : 4);
		
		//为所有人删除指令
        if(messageContentType == 92)
        {
        	Log.i(logTag, "【为所有人删除指令】 ==> "+"fingerPrint="+fingerPrint+"，messageContent="+messageContent);
        	
        	try
			{
        		// A parse failure or a null meta throws inside this try, is logged by the outer
        		// catch, and the method still returns without saving anything.
        		RevokedMeta meta = new Gson().fromJson(messageContent, RevokedMeta.class);
    			String fp = meta.getFpForMessage();
    			// Without a fingerprint there is nothing to locate, so the method ends before
    			// touching storage or the list.
    			if(fp == null)
    			{
    				return;
    			}
    			
    			//①：从本地删除消息
    			MessagesProvider.RemovalResult removedResult 
    					= app.getMessagesProvider().removeMessage(context, srcId, fp, true);
    			Log.i(logTag, "【为所有人删除】已删除本地消息，fp="+fp);
    			
    			//------------------首页
    			AlarmCache dataCache = app.getDataCache();
    			// There are three outcomes. If the message is found and last, the preview falls
    			// back to the previous message, or to an empty string with time 0L when there is
    			// none. If it is not found, the preview is read from the store. If it is found but
    			// not last, nothing is updated.
    			if(removedResult.isFound() && removedResult.isLast())
    			{
    				//②：当删除的消息就是当前会话列表中的最后一条消息，那么就要重新更新当前会话首页上对方的会话最后显示信息
    				Message lastMsg = removedResult.getPrevious();
    				dataCache.updateAlarm(alertType, srcId, 
    						lastMsg!=null?MessageExt.parseMessageContentPreview(context, lastMsg.getText()
        							, lastMsg.getMsgType()):""
        							, lastMsg!=null?lastMsg.getDate():0L, true);
    			}
    			else if(!removedResult.isFound())
    			{
    				//③：当在会话列表中找不到被删除的消息时，从本地聊天记录中查询最后一条聊天记录，从而更新首页消息
    				UserEntity currentUser = app.getCurrentUser();
    				// The store query needs the local user's uid, so without a logged-in user the
    				// list is left as it is.
    				if(currentUser == null)
    					return ;
    					
					MessageStore imStore = null;
					try
					{
		    			imStore = MessageStore.getInstance(context);
		    			// The store is closed in finally even if the query throws, and a failure
		    			// to close is swallowed so it cannot replace the logged error.
		    			imStore.open();
		    			Message lastMsg = imStore.getLatestMessage(currentUser.getUser_uid(), srcId);
		    			
		    			dataCache.updateAlarm(alertType, srcId
		    					, lastMsg!=null? MessageExt.parseMessageContentPreview(context, lastMsg.getText()
		    	    							, lastMsg.getMsgType()):""
		    	    							, lastMsg!=null? lastMsg.getDate():0L, true);
					}
					catch(Exception e)
					{
						Log.w(logTag, "【为所有人删除】更新首页会话列表失败："+e.getMessage());
					}
					finally
					{
						if(imStore != null)
						try
						{
							imStore.close();
						}
						catch(Exception e)
						{}
					}
    			}
			}
			catch(Exception e)
			{
				Log.e(logTag, "【为所有人删除】处理失败："+e.getMessage());
			}
        	
        	//--------- 不需要后续通用消息及通用处理（本地已删除、首页消息已刷新），直接return
        	return;
		}
		//消息撤回指令
		else if (messageContentType == 91)
		{
			Log.i(logTag, "【这是消息撤回指令，马上处理撤回逻辑】 ==> "
					+ "msgType=" + messageContentType
					+ "，fingerPrint = " + fingerPrint
					+ "，messageContent=" + messageContent);

			// The revoke itself is delegated. This branch only adds a preview of the revoke
			// content with unread count 0 and never saves a new message.
			RevokeHelper.processRevoke(chatType, fingerPrint, srcId, messageContent);

			// 消息预览
			String msgPreview = MessageExt.parseMessageContentPreview(context
					, messageContent, messageContentType);

			AlarmCache dataCache = app.getDataCache();
			dataCache.addChatAlarm(context, srcId, srcNickName, msgPreview
					, timestamp, 0, alertType);

			return;
		}
		
		//--------------------------------常规消息通知，保存本地
		//保存消息
		Message message = MessageExt.prepareChatMessageData_incoming(srcId, srcNickName
				, messageContent, context, timestamp, messageContentType);
		
		// The protocol fingerprint and quote are set before addMessage, so they are part of the
		// object it receives.
		message.setFingerPrintOfProtocal(fingerPrint);
		//--------------------------------引用消息
        message.setQuoteMeta(quoteMeta);
        //--------------------------------
		
		// 把消息保存到DB中
		boolean messageSaveResult = app.getMessagesProvider().addMessage(context, srcId, message);
		
		// 刷新UI
		if(messageSaveResult)
		{
			// 如果可以播放，则播放提示声音
			if (canPlaySound
					&& PreferencesToolkits.isChatMessageToneEnabled(context, srcId))
			{
				SoundPlayer.playMessageSound(context);
			}
				
			final String content = MessageExt.parseMessageContentPreview(context, messageContent, messageContentType);

			// 判断：1.不是来自自已，以免发给自己后来自于自己的通知条提醒；2.启用了聊天通知开关
			int notReaded = 1;
			// A message whose sender equals the login account counts as read (0) and raises no
			// notification. Any other sender counts 1 unread and notifies only when
			// showNotification is true and the tone preference for that sender is on.
			if( app.getLoginAccount() != null && app.getLoginAccount().equals(srcId))// 如果消息来自于我自已
			{
				notReaded = 0;
			}
			else if( showNotification && PreferencesToolkits.isChatMessageToneEnabled(context, srcId))// 如果显示通知
			{
				// 显示通知
				NotificationHelper.showTextMessageNotification(context
						, srcId
						, srcNickName
						, content);
			}
			
			//重要：来新消息时将将来源会话添加到首页消息列表并更新消息未读计数
			AlarmCache dataCache = app.getDataCache();
			dataCache.addChatAlarm(context, srcId, srcNickName, content
					, timestamp, notReaded, alertType);
	    }
	}

	
	/**
	 * 构造好友系统消息，并按收到的消息进行调度处理。
	 * 
     * @param context
     * @param chatType
     * @param srcId
     * @param srcNickName
     * @param srcAvatar
     * @param timestamp
     * @param canPlaySound
     * @param showNotification
     */
    public static void sendFriendSystemMessage(Context context, int chatType
    		, String srcId, String srcNickName
    		, String srcAvatar, long timestamp, boolean canPlaySound, boolean showNotification)
	{
		// The body is built from the sender id, the current session's login user id and the
		// avatar. Its type and content then go through dispatchMessage with a null fingerprint and
		// no quote.
		MsgBodyRoot body = MsgBody4Friend.constructFriendSystemMsgBody(srcId
				, SessionManager.getInstance().getCurrentSession().getLoginUserId() , srcAvatar);
		
		dispatchMessage(context
				, chatType
				, null
				, srcId         // from id
				, srcNickName   // from nickname
				, body.getTy()
				, body.getM()
				, timestamp
				, canPlaySound
				, showNotification, null);
	}
}
