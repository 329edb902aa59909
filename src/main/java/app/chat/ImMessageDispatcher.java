/*
 * Routes server messages to handlers by their numeric typeu, and moves peer-to-peer events onto a
 * Handler thread. onMessage walks a fixed chain of typeu values. Each value goes to a
 * SystemMessageHandler method, the call coordinator, the notification helper or a local notify
 * method, together with whichever stored observer that branch uses. Unknown types are logged, and
 * any exception is caught and logged. onReceiveEvent posts the peer id to a Handler on the
 * constructing thread, where what values 1 and 2 become agree notifications unless an
 * incoming-call screen is up.
 */
package app.chat;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.selsatec.chat.logic.chat_friend.vv.VideoCallComeActivity;
import com.selsatec.chat.logic.chat_friend.vv.VoiceCallComeDialog;
import com.selsatec.chat.logic.chat_friend.call.livekit.CallCoordinator;
import com.vc.sdk.iface.IReceiveEventListener;

import java.util.Observer;

import app.chat.util.NotificationHelper;
import app.im.event.ImMessageCallback;

/**
 * IM服务器消息接收处理默认类.
 * 
 */
public class ImMessageDispatcher implements ImMessageCallback, IReceiveEventListener {
	private static final String TAG = "ImMessageDispatcher";

	/**
	 * Passed to every handler; the call coordinator is looked up with its application context
	 * instead.
	 */
	private Context context;
	/**
	 * Every observer field starts null, changes only through its setter, and may be passed to
	 * handlers while still null.
	 */
	private Observer friendRequestObserver = null;
	private Observer groupObserver = null;
	private Observer groupInviteObserver = null;
	private Observer videoCallObserver = null;
	private Observer voiceCallObserver = null;
	private Observer voiceAgreeObserver = null;
	private Observer videoAgreeObserver = null;
	private Observer fileObserver = null;
	private Observer fileAcceptObserver = null;

	/**
	 * 构造方法.
	 * 
	 * @param context
	 */
	public ImMessageDispatcher(Context context) {
		this.context = context;
	}

	/**
	 * 接收IM服务器消息的回调方法.
	 */
	@Override
	public void onMessage(String fingerPrintOfProtocal, String from_user_id, String dataContent, int typeu) {
		// An exception thrown by any handler is caught below and logged as a warning, so a bad
		// message never escapes this callback.
		try
		{
			// 显示消息或送处理
			Log.d(TAG, "[typeu=" + typeu + "] IM通道收到来自对象"
					+ from_user_id + "的数据dataContent=" + dataContent
					+ "，fingerPrintOfProtocal=" + fingerPrintOfProtocal);

			// The values are all distinct, so each typeu matches at most one branch of the chain.
			if (typeu == 1) {
				SystemMessageHandler.setUserOnline(context, dataContent);
			} else if (typeu == 2) {
				SystemMessageHandler.setUserOffline(dataContent);
			} else if (typeu == 43) {
				SystemMessageHandler.handleGuestMessage(context, fingerPrintOfProtocal, dataContent);
			} else if (typeu == 45) {
				SystemMessageHandler.handleGroupChatMessage(context, fingerPrintOfProtocal, dataContent);
			} else if (typeu == 46) {
				SystemMessageHandler.handleInvitedToGroup(context, dataContent);
			} else if (typeu == 47) {
				SystemMessageHandler.handleGroupAddFriendPolicy(context, from_user_id, dataContent);
			} else if (typeu == 48) {
				SystemMessageHandler.handleGroupKicked(context, from_user_id, dataContent);
			} else if (typeu == 49) {
				SystemMessageHandler.handleGroupRemoved(context, from_user_id, dataContent);
			} else if (typeu == 50) {
				SystemMessageHandler.handleGroupDismissed(context, from_user_id, dataContent);
			} else if (typeu == 51) {
				SystemMessageHandler.handleGroupNameChanged(context, dataContent);
			} else if (typeu == 6) {
				// The raw content is both logged at error level and shown as a notification.
				Log.e(TAG, dataContent);
                NotificationHelper.showServerErrorNotification(context, dataContent);
			} else if (typeu == 7) {
				SystemMessageHandler.handleFriendRequest(context, dataContent);
			} else if (typeu == 10) {
				SystemMessageHandler.handleFriendAdded(context, dataContent);
			} else if (typeu == 12) {
				SystemMessageHandler.handleFriendRejected(context, dataContent);
			} else if (typeu == 14) {
				// For both typeu 14 and 35, the coordinator learns of the hangup before the end
				// handler runs.
				CallCoordinator
					.getInstance(context.getApplicationContext())
					.onPeerHangup(dataContent);
				SystemMessageHandler.handleVideoChatEnd(context, dataContent);
			} else if (typeu == 15) {
				SystemMessageHandler.switchToAudioMode(context, dataContent);
			} else if (typeu == 16) {
				SystemMessageHandler.switchToVideoMode(context, dataContent);
			} else if (typeu == 19) {
				// dataContent is passed as the id argument, so a null content makes
				// notifyVideoAgree return without notifying.
				notifyVideoAgree(dataContent);
			} else if (typeu == 20) {
				SystemMessageHandler.handleVideoCallAccepted(context,
                        dataContent, videoCallObserver);
			} else if (typeu == 17) {
				SystemMessageHandler.handleVideoCallRequest(context,
                        dataContent, friendRequestObserver);
			} else if (typeu == 18) {
				SystemMessageHandler.handleVideoCallCancel(context,
                        dataContent, voiceCallObserver);
			} else if (typeu == 35) {
				CallCoordinator
					.getInstance(context.getApplicationContext())
					.onPeerHangup(dataContent);
				SystemMessageHandler.handleVoiceCallEnd(context, dataContent);
			} else if (typeu == 34) {
				SystemMessageHandler.handleVoiceCallAccepted(context,
                        dataContent, voiceAgreeObserver);
			} else if (typeu == 31) {
				SystemMessageHandler.handleVoiceCallRequest(context,
                        dataContent, groupObserver, groupInviteObserver);
			} else if (typeu == 32) {
				SystemMessageHandler.handleVoiceCallCancel(context,
                        dataContent, videoAgreeObserver);
			} else if (typeu == 61) {
                SystemMessageHandler.handleNegotiationMessage(context,
                        from_user_id, dataContent);
			} else if (typeu == 3) {
                // typeu 3 is the only branch given both file observers and the message fingerprint
                // together with the sender.
                SystemMessageHandler.handleOneToOneChatMessage(context, from_user_id,
                        fingerPrintOfProtocal, dataContent, fileObserver,
                        fileAcceptObserver);
            }
			// 【此时是客户端尚未支持的协议】约定性地输出提示
			else {
				// Unmatched types are only logged; nothing is thrown and no handler runs.
				Log.e(TAG, "【非法】来自" + from_user_id + "的未定义typeu="
						+ typeu + "数据包，无法继续处理，请核实协议定义！！！");
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
	}
	
	/**
	 * 通知"同意"一对一实时视频聊天的请求信息.
	 * 
	 * @param from_user_id
	 */
	private void notifyVideoAgree(String from_user_id) {
		// Fires videoCallObserver with argument 1; the id serves only the null check and the debug
		// log.
		if(from_user_id == null)
			return;
		
		if(this.videoCallObserver != null) {
			this.videoCallObserver.update(null, 1);
		} else { // for debug
			Log.d(TAG, "收到了来自" + from_user_id + "的同意视频聊天请求，但videoCallOutObserver==null，无法进入视频聊天!");
		}
	}
	
	/**
	 * 通知"同意"一对一实时语音聊天的请求信息.
	 * 
	 * @param from_user_id
	 */
	private void notifyVoiceAgree(String from_user_id) {
		// Same pattern with voiceAgreeObserver; called only from the handler's what == 2 case.
		if(from_user_id == null)
			return;
		
		if(this.voiceAgreeObserver != null) {
			this.voiceAgreeObserver.update(null, 1);
		} else { // for debug
			Log.d(TAG, "收到了来自" + from_user_id + "的同意实时语音聊天请求，但realTimeVoiceCallOutObserver==null，无法进入实时语音聊天!");
		}
	}

	/**
	 * 服务端返回错误信息时的回调.
	 */
	@Override
	public void onError(int error_code, String error_msg) {
		// Server errors are only logged; no observer is notified.
		Log.e(TAG, "收到了服务端返回的错误信息：errorCode=" + error_code + ", errorMsg="
                + error_msg);
	}
	
	public void setVideoAgreeObserver(Observer observer) {
		this.videoAgreeObserver = observer;
	}

	public void setVoiceAgreeObserver(Observer observer) {
		this.voiceAgreeObserver = observer;
	}
	
	public void setGroupInviteObserver(Observer observer) {
		this.groupInviteObserver = observer;
	}

	public void setGroupObserver(Observer observer) {
		this.groupObserver = observer;
	}
	
	public void setFileAcceptObserver(Observer observer) {
		this.fileAcceptObserver  = observer;
	}
	
	public void setFileObserver(Observer observer) {
		this.fileObserver  = observer;
	}
	
	public void setVoiceCallObserver(Observer observer) {
		this.voiceCallObserver = observer;
	}
	
	public void setVideoCallObserver(Observer observer) {
		this.videoCallObserver = observer;
	}
	
	/**
	 * Bound to Looper.myLooper() at construction, so the dispatcher must be built on a thread with
	 * a looper. handleMessage then runs on that thread, whichever thread calls onReceiveEvent.
	 */
	private Handler handler = new Handler(Looper.myLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A missing fromAccount reads as 0, which both cases treat as invalid and log as an
			// error.
			long p2pFromId = msg.getData().getLong("fromAccount", 0L);
			switch (msg.what)
			{
				// Skipped while the incoming video screen is in the foreground; otherwise a
				// non-zero id, such as 42, becomes "42" and goes to notifyVideoAgree.
				case 1:
				{
					System.out.println("NTMD:2\u540c\u610f\u4e86\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
					Log.d(TAG,"《VV》《VEDEO》收到来自" + p2pFromId + "的实时视频聊天\"同意\"指令。。。");
					// 被叫侧：已在响铃/接听流程中时，忽略 P2P REQUEST
					if (VideoCallComeActivity.isForeground()) {
						Log.d(TAG, "《VV》《VEDEO》视频被叫响铃中，忽略 P2P REQUEST（由 VideoCallComeActivity 接听流程处理）");
						break;
					}
				    if (p2pFromId != 0)
				    {
						String from_user_id = String.valueOf(p2pFromId);
						notifyVideoAgree(from_user_id);
				    }
					else
					{
						Log.e(TAG, "《VV》《VEDEO》收到来自" + p2pFromId + "的实时视频聊天\"同意\"指令，可是fromAccount=0！");
					}
					break;
				}
				case 2:
				{
					Log.d(TAG,"《VV》《VOICE》收到来自" + p2pFromId + "的实时语音聊天\"同意\"指令。。。");
					// 被叫侧：已在响铃/接听流程中时，忽略 P2P REQUEST
					if (VoiceCallComeDialog.isActive()) {
						Log.d(TAG, "《VV》《VOICE》被叫响铃/接听中，忽略 P2P REQUEST（由 VoiceCallComeDialog 处理）");
						break;
					}
				    if (p2pFromId != 0)
				    {
						String from_user_id = String.valueOf(p2pFromId);
						notifyVoiceAgree(from_user_id);
				    }
					else
					{
						Log.e(TAG, "《VV》《VOICE》收到来自" + p2pFromId + "的实时语音聊天\"同意\"指令，可是fromAccount=0！");
					}
					break;
				}
			}
		}
	};

	
	/**
	 * 收到P2P事件时，转交到handler所在线程处理.
	 */
	@Override
	public void onReceiveEvent(int what, long p2pFromId, byte[] detail)
	{
		// Copies the event into a Message so handleMessage sees the same what value and the id
		// under fromAccount; what values other than 1 and 2 reach the handler but match no case.
		Message msg = new Message();
		msg.what = what;
		Bundle b = new Bundle();
		b.putLong("fromAccount", p2pFromId);
		b.putByteArray("detail", detail);
		msg.setData(b);
		this.handler.sendMessage(msg);
	}
	
	/**
	 * 设置有人邀请您加好友时的观察者.
	 */
	public void setFriendRequestObserver(Observer observer) {
		this.friendRequestObserver = observer;
	}
	
}
