/*
 * Serializable chat message model built on QuoteMeta, which supplies the quote fields. Besides
 * sender, time, text and type, it carries a send status, a secondary processing status with its
 * progress, and a per-message DownloadStatus. The is...Enabled checks combine message type, send
 * status and whether senderId matches the logged-in user from SessionManager. parseTextObject
 * turns the text or the quoted content into a metadata object chosen by type. showTopTime and
 * highlightOnce are transient, so they come back false after deserialization.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.im.dto.QuoteMeta;
import com.selvanor.chat.im.dto.RevokedMeta;

import java.io.Serializable;

import session.SessionManager;

/**
 * 一条消息的数据模型。
 */
public class Message extends QuoteMeta implements Serializable
{
	protected String senderId;// 消息发送者用户id
	protected String senderDisplayName;// 消息发送者显示名
	protected long date;// 消息时间
	protected String text;// 消息内容
	/** 消息类型。 */
	protected int msgType = 0;
	protected String fingerPrintOfProtocal = null;
	protected String fingerPrintOfParent = null;
	/**
	 * Starts at 0, SendStatus.sending, so a new outgoing message cannot be forwarded, quoted or
	 * revoked until it is set to beReceived.
	 */
	protected int sendStatus = 0;// 消息发送状态。参考 Message.SendStatus.*
	/** 消息发送的二级处理状态。参考{@link SendStatusSecondary} */
	protected int sendStatusSecondary = SendStatusSecondary.none;
	/** 消息发送的二级处理状态的处理进度。 */
	protected int sendStatusSecondaryProgress = SendStatusSecondary.none;
	/**
	 * Each message owns its own DownloadStatus, which is serialized along with it.
	 */
	protected DownloadStatus downloadStatus = new DownloadStatus();
	
	protected boolean forwardOutgoing = false;
	
	/*
	 * 标示显示时是否在消息顶部显示时间。
	 * 此字段为临时运行时状态值，不参与序列化。
	 */
	protected transient boolean showTopTime = false;
	
	protected transient boolean highlightOnce = false;
	
	
	public interface SendStatus
	{
		// 正在发送中
		int sending = 0;
		// 已被服务器接收
		int beReceived = 1;
		// 发送失败
		int sendFaild = 2;
	}
	
	/** 消息二级处理的状态定义。 */
	public interface SendStatusSecondary
	{
		/** 无 */
		int none = 0;
		/** 等待处理 */
		int pending = 1;
		/** 正在处理中 */
		int processing = 2;
		/** 处理成功 */
		int processOk = 3;
		/** 处理失败 */
		int processFaild = 4;
	}
	

	/** 更新消息二级状态所用的回调。 */
	public interface SendStatusSecondaryResult {
		/** 处理中。 */
		void processing();

		/** 处理成功。 */
		void processOk();

		/** 处理失败。 */
		void processFaild();
	}

	/** 是否为控制类消息（类型 90 或 91）。 */
	public boolean isControl() {
		return msgType == 90
				|| msgType == 91;
	}

	/**
	 * 当前消息是否允许出现在“转发”弹窗里。
	 * 控制类消息、类型 9 和 10 的消息以及尚未被服务器接收的自发消息都不允许转发。
	 */
	public boolean isForwardEnabled() {
		// An outgoing message counts only once sendStatus is beReceived, while an incoming one
		// counts whatever its status: an own message still sending is blocked, a received one is
		// allowed. Types 9 and 10 are never forwardable.
		return !isControl()
				&& msgType != 9
				&& msgType != 10
				&& ((sendStatus == SendStatus.beReceived && isOutgoing()) || !isOutgoing());
	}

	/** 当前消息是否允许被引用（回复）。云会议消息不允许引用。 */
	public boolean isQuoteEnabled() {
		// Type 11, a meeting card, fails here even when forwarding is allowed.
		return isForwardEnabled() && msgType != MeetingMessage.TYPE;
	}

	/** 只有非控制类、本人发出且已被服务器接收的消息才允许撤回。 */
	public boolean isRevokeEnabled() {
		// Unlike forwarding, this checks no message types besides the control ones, only the
		// sender and the send status.
		return !isControl()
				&& isOutgoing()
				&& sendStatus == SendStatus.beReceived;
	}
	
	public boolean isForwardOutgoing() {
		return forwardOutgoing;
	}

	public void setForwardOutgoing(boolean forwardOutgoing) {
		this.forwardOutgoing = forwardOutgoing;
	}

	/** 返回此消息的发送者是否是自己。 */
	public boolean isOutgoing()
	{
		return isOutgoing(this.senderId);
	}
	
	/** 返回此消息的发送者是否是自己。 */
	public static boolean isOutgoing(String senderId)
	{
		// A null senderId is never outgoing; the login user id is read on every call, so the
		// result follows the current session.
		return senderId != null && senderId.equals(SessionManager.getInstance().getLoginUserId());
	}
	
	/**
	 * 以二级处理状态 {@link SendStatusSecondary#none} 构造消息。
	 *
	 * @param senderId            消息发送者id
	 * @param senderDisplayName   消息发送方的显示名称
	 * @param date                消息时间
	 * @param text                消息内容
	 * @param msgType             消息类型
	 */
	public Message(String senderId, String senderDisplayName, long date, String text, int msgType)
	{
		this(senderId, senderDisplayName, date, text, msgType, Message.SendStatusSecondary.none);
	}
	
	/**
	 * @param sendStatusSecondary 具体值参见：{@link
	 *                            Message.SendStatusSecondary#none} 系列的值
	 */
	public Message(String senderId, String senderDisplayName, long date
		, String text, int msgType, int sendStatusSecondary)
	{
		super();
		
		this.senderId = senderId;
		this.senderDisplayName = senderDisplayName;
		this.date = date;
		this.text = text;
		this.msgType = msgType;
		this.sendStatusSecondary = sendStatusSecondary;
	}
	
	public Message()
	{
		super();
	}
	
	/**
	 * 把文本消息内容转为实际数据对象，msgType不适合转换则按原始文本内容返回。
	 */
	private static Object parseTextObject(int msgType, String text)
	{
		// Mapping: types 5 and 6 become FileMeta, 7 ContactMeta, 8 LocationMeta, 9 VoipRecordMeta
		// and 91 RevokedMeta; any other type, such as 11, returns the text unchanged, and null
		// text returns null for every type.
		if (text != null)
		{
			// 解析文件元数据
			if (msgType == 5)
				return FileMeta.fromJSON(text);
			// 类型 6 同样按文件元数据解析
			if (msgType == 6)
				return FileMeta.fromJSON(text);
			// 解析名片元数据
			else if (msgType == 7)
				return ContactMeta.fromJSON(text);
			// 解析位置定位元数据
			else if (msgType == 8)
				return LocationMeta.fromJSON(text);
			else if (msgType == 91)
				return RevokedMeta.fromJSON(text);
			else if (msgType == 9)
				return VoipRecordMeta.fromJSON(text);
		}
		// 其它类型默认只返回内容本身
		return text;
	}
	
	public long getDate()
	{
		return date;
	}
	
	/** 把当前对象的原始消息发送时间转换成前端可显示的形式。 */
	public String getDateHuman()
	{
		return TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(this.date)
			, true, true);
	}
	
	public DownloadStatus getDownloadStatus()
	{
		return downloadStatus;
	}
	
	public String getFingerPrintOfParent()
	{
		return fingerPrintOfParent;
	}
	
	public String getFingerPrintOfProtocal()
	{
		return fingerPrintOfProtocal;
	}
	
	/**
	 * 返回该消息类型。
	 *
	 * @return int 消息类型
	 */
	public int getMsgType()
	{
		return msgType;
	}
	
	/**
	 * 返回当前引用消息内容的实际对象，quote_type不适合转换则按原始内容返回。
	 */
	public Object getQuoteContentObject()
	{
		// Applies the same type mapping to the quoted content, using quote_type and the quote
		// content from QuoteMeta.
		return parseTextObject(this.quote_type, this.getQuote_content());
	}
	
	public int getSendStatus()
	{
		return sendStatus;
	}
	
	/**
	 * @see #sendStatusSecondary
	 */
	public int getSendStatusSecondary()
	{
		return sendStatusSecondary;
	}
	
	/**
	 * @see #sendStatusSecondaryProgress
	 */
	public int getSendStatusSecondaryProgress()
	{
		return sendStatusSecondaryProgress;
	}
	
	/**
	 * @return 该消息发送方的名称
	 */
	public String getSenderDisplayName()
	{
		return senderDisplayName;
	}
	
	public String getSenderId()
	{
		return senderId;
	}
	
	public String getText()
	{
		return text;
	}
	
	/**
	 * 把消息内容按消息类型解析为对应的元数据对象。
	 *
	 * @return 无需解析时返回原始字符串内容
	 */
	public Object getTextObject()
	{
		// Callers have to check the returned type, since unmapped types give back a String.
		return parseTextObject(this.msgType, this.getText());
	}
	
	public boolean isHighlightOnce()
	{
		return highlightOnce;
	}
	
	/**
	 * @return the showTopTime
	 */
	public boolean isShowTopTime()
	{
		return showTopTime;
	}
	
	/**
	 * @param date the date to set
	 */
	public void setDate(long date)
	{
		this.date = date;
	}
	
	public Message setFingerPrintOfParent(String fingerPrintOfParent)
	{
		this.fingerPrintOfParent = fingerPrintOfParent;
		// Returns this so the fingerprint setters can be chained.
		return this;
	}
	
	public Message setFingerPrintOfProtocal(String fingerPrintOfProtocal)
	{
		this.fingerPrintOfProtocal = fingerPrintOfProtocal;
		return this;
	}
	
	public void setHighlightOnce(boolean highlightOnce)
	{
		this.highlightOnce = highlightOnce;
	}
	
	/**
	 * @param msgType the msgType to set
	 */
	public void setMsgType(int msgType)
	{
		this.msgType = msgType;
	}
	
	public void setSendStatus(int sendStatus)
	{
		this.sendStatus = sendStatus;
	}
	
	/**
	 * @see #sendStatusSecondary
	 */
	public void setSendStatusSecondary(int sendStatusSecondary)
	{
		this.sendStatusSecondary = sendStatusSecondary;
	}
	
	/**
	 * @see #sendStatusSecondaryProgress
	 */
	public void setSendStatusSecondaryProgress(int sendStatusSecondaryProgress)
	{
		this.sendStatusSecondaryProgress = sendStatusSecondaryProgress;
	}
	
	public void setSenderDisplayName(String senderDisplayName)
	{
		this.senderDisplayName = senderDisplayName;
	}
	
	public void setSenderId(String senderId)
	{
		this.senderId = senderId;
	}
	
	/**
	 * @param showTopTime the showTopTime to set
	 */
	public void setShowTopTime(boolean showTopTime)
	{
		this.showTopTime = showTopTime;
	}
	
	public void setText(String text)
	{
		this.text = text;
	}
	
	@Override
	public String toString()
	{
		// Leaves out the send status, the secondary status and the download status.
		return "[senderId=" + senderId + ", senderDisplayName=" + senderDisplayName + ", date=" + date
			+ ", text=" + text + ", msgType=" + msgType + ", fingerPrintOfProtocal="
			+ fingerPrintOfProtocal + ", fingerPrintOfParent=" + fingerPrintOfParent + ", highlightOnce="
			+ highlightOnce +", forwardOutgoing" + forwardOutgoing+ "]";
	}
	
	
	/**
	 * 文件下载状态。
	 */
	public static class DownloadStatus implements Serializable
	{
		/** 无。 */
		public static final int NONE = 0;
		/**
		 * Codes for the status field of DownloadStatus, alongside NONE and PROCESS_FAILD.
		 */
		public static final int PROCESSING = 1;
		public static final int PROCESS_OK = 2;
		/** 处理失败。 */
		public static final int PROCESS_FAILD = 3;
		
		/**
		 * Starts at NONE; the setters check neither status nor progress against any range.
		 */
		private int status = 0;
		private int progress = 0;
		
		public int getProgress()
		{
			return progress;
		}
		
		public int getStatus()
		{
			return status;
		}
		
		public void setProgress(int progress)
		{
			this.progress = progress;
		}
		
		public void setStatus(int status)
		{
			this.status = status;
		}
	}

}
