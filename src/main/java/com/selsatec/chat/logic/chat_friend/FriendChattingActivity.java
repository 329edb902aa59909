/*
 * Runs the one-to-one chat screen with a friend. readIntentExtras must run before initViews,
 * because initViews uses chatId and chatName. initViews builds the views, the call and toolbox
 * helpers, and then binds the friend's observable message list to FriendMessageAdapter; its
 * observer refreshes the list and either scrolls down or raises the unread balloon. The keyboard,
 * the face board and the plus toolbox are kept from showing together by closePanels and by the
 * touch, focus and click listeners. Text sends pass a token-guarded gate that allows one send at a
 * time, while photos, files, videos, cards, forwards and locations come back through
 * onActivityResult by request code.
 */
package com.selsatec.chat.logic.chat_friend;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.GiftToolsUI;
import com.selsatec.chat.logic.chat_friend.vv.RealtimeVoiceWrapper;
import com.selsatec.chat.logic.chat_root.AbstractChattingActivity;
import com.selsatec.chat.logic.chat_root.BaseChatAdapter;
import com.selsatec.chat.logic.chat_root.face.FaceBoardView;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.selsatec.chat.logic.main.ContactsFlutterActivity;
import com.selsatec.chat.logic.main.GroupsFlutterActivity;
import com.selsatec.chat.logic.redpacket.RedPacketDetailBottomSheet;
import com.selsatec.chat.logic.redpacket.RedPacketSendBottomSheet;
import com.selsatec.chat.logic.transfer.TransferSendBottomSheet;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import app.chat.paste.ImageTempDir;
import app.chat.toolbox.ToolboxController;
import app.chat.ui.CallRecordHelper;
import app.chat.ui.MessageResendHelper;
import app.chat.ui.MessageResender;
import app.chat.ui.VoiceCallObserver;
import app.chat.util.ActivityIntents;
import app.chat.util.BroadcastHelper;
import app.chat.util.PreferencesToolkits;
import app.chat.util.Translator;
import app.redpacket.RedPacketDialog;
import app.ui2.StatusBarUtils;
import app.upload.FileSendHelper;
import chatpanel.UnreadBalloonHelper;
import common.AppInfoUtils;
import observer.MessageObserver;
import permission.PermissionHelper;
import toolbox.ChatToolboxController;

/**
 * 好友聊天（一对一）
 */
public class FriendChattingActivity extends AbstractChattingActivity
{
	// 发送防抖：10秒内未收到发送回调则强制恢复可点击
	private boolean sending = false;
	/**
	 * Incremented once per accepted send, and each send keeps its value as a token; this stops a
	 * late callback or the 10-second timer of an older send from re-enabling the button while a
	 * newer send is still pending.
	 */
	private int sendCounter = 0;

	private LinearLayout rootLayout = null;
	private FrameLayout bottomContentFrame = null;
	private ListView listView;
	private EditText msgEdit;
	private Button backButton;
	private Button moreButton;
	private Button sendVoiceButton;
	private Button sendButton;
	private Button plusButton;
	private Button openFaceBtn;
	private TextView nickNameView;
	private ImageView silentIconView;

	private FriendMessageAdapter chatAdapter;
	private ToolboxController bottomBoard = null;
	private FaceBoardView faceBoard;
	private UnreadBalloonHelper unreadBalloon = null;
	private ImageTempDir mediaHelper = null;
	private SendVoiceDialog voiceDialog = null;
	/** 实时语音通话（P2P）界面，及接听来电后将通话交给它的观察者 */
	private RealtimeVoiceWrapper realtimeVoiceWrapper = null;
	private VoiceCallObserver voiceCallObserver = null;
	/** 礼物面板（送礼、想要、我的礼物），首次打开时创建 */
	private GiftToolsUI giftPanel = null;

	// 占位，initMessages中换成该好友的消息列表（适配器创建时即读取）
	private ArrayListObservable messageList = new ArrayListObservable();
	/**
	 * Built during field initialization, before any view exists; its callback dereferences
	 * chatAdapter and unreadBalloon only when an update arrives, and it is registered only in
	 * initMessages, after both exist.
	 */
	private final MessageObserver messageObserver = createMessageObserver();
	/**
	 * Registered in bindListeners and unregistered in onDestroy.
	 */
	private BroadcastReceiver friendRemarkReceiver = null;

	/** 由来电通知打开时：是否要接着进入实时语音通话 */
	private boolean startupRealTimeVoiceBeCalling = false;
	/**
	 * Epoch milliseconds, compared against System.currentTimeMillis in afterInitViews.
	 */
	private long startupRealTimeVoiceBeCallingTime = 0;

	/** 从好友资料等处直接发起视频通话。 */
	public static void startVideoChat(Activity activity, String friendUid, String friendNickName)
	{
		// Only the uid goes into the outgoing video-call intent, and this chat screen is not
		// opened.
		activity.startActivity(ActivityIntents.createVideoCallOutIntent(activity, friendUid));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// 须在super.onCreate之前设置，基类创建过程中即用到聊天类型
		chatType = 0;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void readIntentExtras()
	{
		super.readIntentExtras();
		// 参数按位置：0 好友uid，1 是否由语音来电打开，2 来电时间
		ArrayList args = ActivityIntents.parseFriendChattingArgs(getIntent());
		// chatId must be set before friendDisplayName, which looks the friend up by it; the casts
		// at positions 1 and 2 throw if those entries are null or of another type.
		chatId = (String) args.get(0);
		startupRealTimeVoiceBeCalling = (Boolean) args.get(1);
		startupRealTimeVoiceBeCallingTime = (Long) args.get(2);
		chatName = friendDisplayName();
	}

	/** @return 好友的显示名（有备注时为备注），不在好友列表中时为uid */
	private String friendDisplayName()
	{
		UserEntity friend = getChatService().getFriendsListProvider().getFriendInfo(chatId);
		// Null-safe on both the lookup and the name, so the title set in initViews is never null.
		return friend != null && friend.getNickNameWithRemark() != null ? friend.getNickNameWithRemark() : chatId;
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		super.initViews(savedInstanceState);
		// The layout must be set before the findViewById calls below, otherwise each lookup
		// returns null.
		setContentView(R.layout.chatting_list_view_friend);
		StatusBarUtils.applyStatusBarHeight(findViewById(R.id.chatting_status_bar_placeholder));

		rootLayout = (LinearLayout) findViewById(R.id.friend_chatting_list_view_rootLL);
		listView = (ListView) findViewById(R.id.friend_chatting_list_view_listView);
		msgEdit = (EditText) findViewById(R.id.friend_chatting_list_view_msgEdit);
		backButton = (Button) findViewById(R.id.friend_chatting_list_view_backBtn);
		moreButton = (Button) findViewById(R.id.friend_chatting_list_view_seeMoreBtn);
		sendVoiceButton = (Button) findViewById(R.id.friend_chatting_list_view_sendVoiceBtn);
		sendButton = (Button) findViewById(R.id.friend_chatting_list_view_sendBtn);
		plusButton = (Button) findViewById(R.id.friend_chatting_list_view_plusBtn);
		openFaceBtn = (Button) findViewById(R.id.friend_chatting_list_view_openFaceBtn);
		nickNameView = (TextView) findViewById(R.id.friend_chatting_list_view_nickNameView);
		silentIconView = (ImageView) findViewById(R.id.friend_chatting_list_view_silentIconView);
		bottomContentFrame = (FrameLayout) findViewById(R.id.friend_chatting_list_view_bottomContentFL);
		faceBoard = (FaceBoardView) findViewById(R.id.i_faceboard);
		nickNameView.setText(chatName);
		// Created here rather than later because afterInitViews may pass an incoming call straight
		// to voiceCallObserver, which shows the call inside this wrapper's container.
		realtimeVoiceWrapper = new RealtimeVoiceWrapper(this);
		voiceCallObserver = new VoiceCallObserver(this, realtimeVoiceWrapper.getContainer(), realtimeVoiceWrapper);

		unreadBalloon = new UnreadBalloonHelper(this, R.id.friend_chatting_list_view_unreadBallonBtn)
		{
			@Override
			protected void onBalloonClick()
			{
				chatAdapter.scrollToBottom();
			}
		};
		// The adapter reads messageList through getObservableList, and at this point that is still
		// the empty placeholder; initMessages swaps in the real list.
		chatAdapter = new FriendMessageAdapter(this, listView, chatType, chatId);
		listView.setAdapter(chatAdapter);

		// mediaHelper must exist before the toolbox photo actions and onActivityResult use it.
		mediaHelper = new ImageTempDir(this, rootLayout, chatId, chatType, 9);
		initToolbox();
		initFaceBoard();
		// Runs last because it needs chatAdapter and listView, and its observer may touch
		// unreadBalloon.
		initMessages();
	}

	@Override
	protected void afterInitViews()
	{
		// Example of the window: a call stamped 45000 ms ago passes the 60000 ms check and the
		// call screen opens for chatId; a call stamped 61000 ms ago is ignored and only the chat
		// shows.
		super.afterInitViews();
		// 由语音来电通知打开（1分钟内的来电）时接着显示来电界面
		if (startupRealTimeVoiceBeCalling && System.currentTimeMillis() - startupRealTimeVoiceBeCallingTime < 60 * 1000)
			voiceCallObserver.update(null, chatId);
	}

	private void initToolbox()
	{
		// Extends the shared toolbox with friend-only entries; the action id of the tapped item
		// drives the switch in onItemSelected.
		bottomBoard = new ChatToolboxController(this, bottomContentFrame)
		{
			@Override
			protected ArrayList createMenuItems()
			{
				// 好友聊天另有红包、转账、礼物（临时聊天没有）
				ArrayList items = super.createMenuItems();
				// Ids 10, 11 and 12 are the ones handled in onItemSelected; the third argument is
				// passed as given.
				items.add(createMenuItem(10, Translator.translate(activity, "chat_plus_red_packet"), 7));
				items.add(createMenuItem(11, Translator.translate(activity, "chat_plus_transfer"), 8));
				items.add(createMenuItem(12, activity.getString(R.string.chat_plus_gift), 9));
				return items;
			}

			@Override
			protected void onItemSelected(int actionId)
			{
				// 请求码：1001/1002 拍照/相册，1004 文件，1006 短视频，1011 名片/群名片，1015 位置
				switch (actionId)
				{
					case 1:
						mediaHelper.takePhoto();
						break;
					case 2:
						mediaHelper.pickPhoto();
						break;
					case 3:
						FileSendHelper.openFilePicker(FriendChattingActivity.this);
						break;
					case 4:
						// The recorder starts only from the permission helper's callback, and its
						// result returns as request code 1006.
						PermissionHelper.checkCameraPermission(FriendChattingActivity.this, (o, arg) -> ActivityCompat.startActivityForResult(
								FriendChattingActivity.this, ActivityIntents.createShortVideoRecordIntent(FriendChattingActivity.this), 1006, null), null);
						break;
					case 6:
						ActivityCompat.startActivityForResult(FriendChattingActivity.this, ActivityIntents.createGetLocationIntent(FriendChattingActivity.this), 1015, null);
						break;
					case 7:
						// The contact picker and the group picker both return through 1011, so
						// onActivityResult hands both to handleContactCardResult.
						ActivityCompat.startActivityForResult(FriendChattingActivity.this, ContactsFlutterActivity.createSelectionIntent(FriendChattingActivity.this, chatType, chatId), 1011, null);
						break;
					case 8:
						ActivityCompat.startActivityForResult(FriendChattingActivity.this, GroupsFlutterActivity.createSelectionIntent(FriendChattingActivity.this, chatType, chatId), 1011, null);
						break;
					case 10:
						showRedPacketSheet();
						break;
					case 11:
						showTransferSheet();
						break;
					case 12:
						if (giftPanel == null)
							giftPanel = new GiftToolsUI(FriendChattingActivity.this, chatId);
						giftPanel.show();
						break;
					default:
						// Unknown ids return before closeToolbox, so the panel stays open.
						return;
				}
				// Reached by every handled action, so the toolbox closes once the action has been
				// launched.
				closeToolbox();
			}
		};
	}

	/** 私聊红包：付款成功后作为红包消息（类型10）发给好友。 */
	private void showRedPacketSheet()
	{
		RedPacketSendBottomSheet sheet = RedPacketSendBottomSheet.newPrivateInstance(chatId);
		// The listener receives the paid packet's JSON and sends it to this friend through
		// sendRedPacket.
		sheet.setPacketListener(packetJson -> CallRecordHelper.sendRedPacket(this, chatType, chatId, null, packetJson, null));
		sheet.show(getSupportFragmentManager(), "PrivateRedPacketSendBottomSheet");
	}

	/** 转账给好友（按其邮箱）：成功后转账作为类型10的消息发给好友。 */
	private void showTransferSheet()
	{
		UserEntity friend = getChatService().getFriendsListProvider().getFriendInfo(chatId);
		// A friend missing from the friends list yields a null mail, which is handed to the sheet
		// as is.
		TransferSendBottomSheet sheet = TransferSendBottomSheet.newInstance(chatId, friend != null ? friend.getUser_mail() : null, chatName);
		// Transfers reuse sendRedPacket, so the payload goes out the same way as a red packet.
		sheet.setOnTransferSentListener(payload -> CallRecordHelper.sendRedPacket(this, chatType, chatId, null, payload, null));
		sheet.show(getSupportFragmentManager(), "TransferSendBottomSheet");
	}

	private void initFaceBoard()
	{
		faceBoard.setInputEt(msgEdit);
		super.setupFaceBoard(this, faceBoard, msgEdit);
		faceBoard.setOnToolBoxListener(new FaceBoardView.ToolBoxListener()
		{
			@Override
			public void onToolBoxShown()
			{
				// Opening faces closes the plus toolbox so that only one bottom panel shows, and
				// the button icon switches to the keyboard image.
				bottomBoard.closeToolbox();
				chatAdapter.scrollToBottom();
				openFaceBtn.setBackgroundResource(R.drawable.chat_keyboard_btn);
			}

			@Override
			public void onToolBoxHidden()
			{
				chatAdapter.scrollToBottom();
				openFaceBtn.setBackgroundResource(R.drawable.chat_face_btn);
			}
		});
		openFaceBtn.setOnClickListener(faceBoard.createToolClickListener(1));
	}

	private void initMessages()
	{
		// Replaces the placeholder with the provider's list for this friend.
		messageList = getChatService().getMessagesProvider().getObservable(this, chatId);
		// Attached before the first setData and notify, and removed again in onDestroy.
		messageList.addDataObserver(messageObserver);
		chatAdapter.setData(messageList.getDataList());
		chatAdapter.notifyDataSetChanged();
		// 有一次性高亮（如从搜索跳转）时由高亮定位，否则滚到底部
		if (!doHighlightOnce(listView))
			chatAdapter.scrollToBottom();
	}

	/**
	 * 消息列表变化：自己发出的消息滚到底部；收到新消息时在底部则滚到底部，否则累计未读气泡。
	 */
	private MessageObserver createMessageObserver()
	{
		return new MessageObserver()
		{
			@Override
			protected void onUpdate(Observable observable, Object data)
			{
				// Refreshes on any notification, but only an ObservableUpdate carries the item and
				// the change kind that the scroll decision needs.
				chatAdapter.notifyDataSetChanged();
				if (!(data instanceof ArrayListObservable.ObservableUpdate))
					return;
				ArrayListObservable.ObservableUpdate u = (ArrayListObservable.ObservableUpdate) data;
				// Example: a message the user sent scrolls down; an incoming add while scrolled up
				// adds 1 to the balloon; any other change while scrolled up does neither.
				if ((u.getItem() instanceof Message && ((Message) u.getItem()).isOutgoing()) || chatAdapter.isAtBottom())
					chatAdapter.scrollToBottom();
				else if (u.getType() == ArrayListObservable.UpdateTypeToObserver.add)
					unreadBalloon.addUnreadCount(1);
			}
		};
	}

	@Override
	protected void bindListeners()
	{
		super.bindListeners();
		backButton.setOnClickListener(v -> finish());
		moreButton.setOnClickListener(v -> startActivity(ActivityIntents.createChatInfoIntent(this, chatId, nickNameView.getText().toString())));
		nickNameView.setOnClickListener(v -> startActivity(ActivityIntents.createChatInfoIntent(this, chatId, nickNameView.getText().toString())));
		sendButton.setOnClickListener(this::onSendClick);
		// The dialog opens from the permission helper's callback rather than directly from the
		// click.
		sendVoiceButton.setOnClickListener(v -> PermissionHelper.requestPermissionForVoice(this, (o, arg) -> showVoiceDialog(), null));
		// Hides the keyboard and the faces before toggling, so the toolbox does not show alongside
		// them.
		plusButton.setOnClickListener(v -> {
			AppInfoUtils.hideSoftInput(this, msgEdit);
			faceBoard.hideToolBox();
			bottomBoard.toggle();
			chatAdapter.scrollToBottom();
		});
		// A tap and a gain of focus both close the panels, since tapping a field that already has
		// focus fires no focus change.
		msgEdit.setOnClickListener(v -> closePanels());
		msgEdit.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus)
				closePanels();
		});
		msgEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// 有文字时显示发送按钮，否则显示“+”按钮
				boolean hasText = s.length() > 0;
				sendButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
				plusButton.setVisibility(hasText ? View.GONE : View.VISIBLE);
			}
		});
		listView.setOnTouchListener(this::onListTouch);
		super.setupListListeners(this, listView, chatAdapter);

		// The uid check ignores remark changes for other friends.
		friendRemarkReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// 好友备注修改后更新标题
				if (chatId.equals(intent.getStringExtra("friend_uid")))
				{
					// chatName is updated as well, so later red-packet dialogs and transfer sheets
					// use the new remark.
					chatName = intent.getStringExtra("friend_nickname_with_remark");
					nickNameView.setText(chatName);
				}
			}
		};
		BroadcastHelper.registerReceiver(this, friendRemarkReceiver);
	}

	private void closePanels()
	{
		faceBoard.hideToolBox();
		bottomBoard.closeToolbox();
	}

	private boolean onListTouch(View view, MotionEvent event)
	{
		// Only ACTION_DOWN acts, so one gesture hides the keyboard and the panels once rather than
		// on every move event.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			AppInfoUtils.hideSoftInput(this, msgEdit);
			closePanels();
		}
		// 返回false，列表仍可滚动
		return false;
	}

	private void showVoiceDialog()
	{
		chatAdapter.scrollToBottom();
		// Created once and reused; onPause hides it and onDestroy dismisses it.
		if (voiceDialog == null)
			voiceDialog = new SendVoiceDialog(this, chatId, chatType);
		voiceDialog.show();
	}

	private void onSendClick(View view)
	{
		String text = msgEdit.getText().toString();
		// Input of only whitespace is ignored, but text that is not blank is sent untrimmed.
		if (text.trim().length() == 0)
			return;
		// A second tap while a send is pending only shows a warning toast.
		if (sending)
		{
			WidgetUtils.showToast(this, getLocalizedString("chat_sending_wait"), WidgetUtils.ToastType.WARN);
			return;
		}
		sending = true;
		// Example: the first send gets token 1; if its callback never comes, the 10000 ms timer
		// still finds 1 and re-enables the button; if a second send has taken token 2, the old
		// timer finds 2 and changes nothing.
		final int token = ++sendCounter;
		sendButton.setEnabled(false);
		sendButton.postDelayed(() -> {
			if (sendCounter == token)
			{
				sending = false;
				sendButton.setEnabled(true);
			}
		}, 10000);
		// The quote meta is built only when messageHelper exists; the callback hands this send's
		// token and text to onSendDone.
		CallRecordHelper.sendTextMessage(this, chatType, chatId, null, text
				, messageHelper != null ? messageHelper.buildQuoteMeta(chatType, chatId) : null, null
				, (o, arg) -> onSendDone(token, text));
	}

	private void onSendDone(int token, String sentText)
	{
		// Only the newest send clears the pending state, which is the same rule the timer uses.
		if (sendCounter == token)
		{
			sending = false;
			sendButton.setEnabled(true);
		}
		// 仅当输入框仍是本次发送的文字时才清空
		if (sentText.equals(msgEdit.getText().toString()))
			msgEdit.setText("");
		// The quote state is cleared whether or not the token matched.
		if (messageHelper != null)
			messageHelper.clear();
		chatAdapter.scrollToBottom();
	}

	@Override
	protected BaseChatAdapter getChatAdapter()
	{
		return chatAdapter;
	}

	@Override
	protected EditText getInputEditText()
	{
		return msgEdit;
	}

	@Override
	protected void refreshMessageList()
	{
		chatAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// 对该好友关闭了消息提示音时显示静音图标
		silentIconView.setVisibility(PreferencesToolkits.isChatMessageToneEnabled(this, chatId) ? View.GONE : View.VISIBLE);
		// 正在与该好友聊天：其会话的未读数清零
		getChatService().setCurrentChatId(chatId);
		// Pairs with onPause, which clears the current chat id; it runs on every resume, so coming
		// back to the screen also resets the unread count that built up while away.
		getChatService().getAlarmsProvider().resetUnreadCount(4, chatId, 0, true);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Undoes setCurrentChatId from onResume; the voice dialog is only hidden, not dismissed,
		// so it can be shown again.
		getChatService().setCurrentChatId(null);
		if (voiceDialog != null)
			voiceDialog.hide();
	}

	@Override
	protected void onDestroy()
	{
		// Voice playback, the message observer and the remark receiver are all released before
		// super.onDestroy, so no later list update or broadcast reaches this screen.
		if (voiceDialog != null)
			voiceDialog.dismiss();
		chatAdapter.stopVoicePlayback();
		if (messageList != null)
			messageList.removeDataObserver(messageObserver);
		BroadcastHelper.unregisterReceiver(this, friendRemarkReceiver);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches by the request code each picker was started with; codes not listed are
		// ignored.
		if (requestCode == 1001 || requestCode == 1002 || requestCode == 1021)
			mediaHelper.handleResult(requestCode, resultCode, data);
		else if (requestCode == 1004)
			FileSendHelper.handleFilePickResult(this, requestCode, resultCode, data, chatType, chatId, null);
		else if (requestCode == 1006)
			handleShortVideoResult(data);
		else if (requestCode == 1011)
			handleContactCardResult(this, chatAdapter, data);
		else if (requestCode == 1012)
		{
			handleForwardResult(this, chatAdapter, data);
			// After a forward, multi-select mode is left so the list returns to normal.
			exitMultiSelectIfActive();
		}
		else if (requestCode == 1015)
			handleLocationResult(this, data);
	}

	/**
	 * 好友聊天消息列表。
	 */
	private class FriendMessageAdapter extends BaseChatAdapter
	{
		FriendMessageAdapter(Activity activity, ListView listView, int chatType, String friendUid)
		{
			super(activity, listView, chatType, friendUid, false);
		}

		@Override
		protected ArrayListObservable getObservableList()
		{
			// Reads the activity's current field, so after initMessages it returns the friend's
			// real list rather than the placeholder.
			return messageList;
		}

		@Override
		protected void onReachBottom()
		{
			// Reaching the bottom resets the balloon, so its count only covers messages that
			// arrived while scrolled up.
			if (unreadBalloon != null)
				unreadBalloon.reset();
		}

		@Override
		protected void onResendMessage(Message message)
		{
			// 转发出去的消息按转发重发；图片、短视频先删掉原消息再重新发送
			if (message.isForwardOutgoing())
			{
				MessageResendHelper.resendMessage(FriendChattingActivity.this, chatType, message, chatId, null, null);
				return;
			}
			// The delete uses the message fingerprint, so only that failed entry is removed before
			// MessageResender sends it again.
			if (message.getMsgType() == 1 || message.getMsgType() == 6)
				doMessageDelete(chatType, message.getFingerPrintOfProtocal(), chatId);
			MessageResender.resendMessage(FriendChattingActivity.this, chatType, message, chatId, null);
		}

		@Override
		protected void onMediaStateChanged(int msgType, boolean fileIsReady, String fileName, String fingerPrint)
		{
			// 图片（1）、语音（2）文件上传完成后发出消息
			if (!fileIsReady)
				return;
			// Files that are not ready return early, and message types other than 1 and 2 send
			// nothing.
			if (msgType == 1)
				CallRecordHelper.sendImageMessage(FriendChattingActivity.this, chatType, chatId, null, fileName, fingerPrint, null);
			else if (msgType == 2)
				CallRecordHelper.sendVideoCallRecord(FriendChattingActivity.this, chatType, chatId, null, fileName, fingerPrint, null);
		}

		@Override
		protected void onRedPacketClicked(Message msg, String content)
		{
			// 红包卡片：与群聊一样打开红包弹窗（领取、查看明细）；发送者昵称即好友昵称
			JSONObject json = JSON.parseObject(content);
			RedPacketDialog dialog = new RedPacketDialog(FriendChattingActivity.this, json.getString("packet_id"),
					json.getString("sender_uid"), chatName, json.getString("message"), json.getIntValue("type"), null);
			dialog.setListener(new RedPacketDialog.RedPacketCallback()
			{
				// Claims and status changes need no action here; only a detail request opens a
				// sheet.
				@Override
				public void onClaimed(String packetId, BigDecimal amount, String currency) { }

				@Override
				public void onStatusChanged(String packetId, int status) { }

				@Override
				public void onDetailRequested(String packetId)
				{
					RedPacketDetailBottomSheet.newInstance(packetId, null).show(getSupportFragmentManager(), "RedPacketDetailSheet");
				}
			});
			dialog.show();
		}
	}
}
