/*
 * Runs the chat screen for a temporary conversation with someone who is not yet a friend, using
 * the friendId, nickName and source read from the launching intent. initViews finds the views,
 * builds the list adapter, the plus-button toolbox, the face board and the media helper, and then
 * bindChatData subscribes to the message observable for friendId so new items either scroll the
 * list or raise the unread balloon. Sending text or voice, and every toolbox action, first checks
 * whether the peer has since become a friend and, if so, offers to switch to the friend chat
 * instead. Results from launched pickers come back through onActivityResult by request code.
 * onResume and onPause set and clear this conversation as the service's current chat.
 */
package com.selsatec.chat.logic.chat_guest;

import android.app.Activity;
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

import app.chat.ui.CallRecordHelper;
import app.chat.ui.MessageResendHelper;
import app.chat.ui.MessageResender;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.AbstractChattingActivity;
import com.selsatec.chat.logic.chat_root.BaseChatAdapter;
import com.selsatec.chat.logic.chat_root.face.FaceBoardView;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.selsatec.chat.logic.main.ContactsFlutterActivity;
import com.selsatec.chat.logic.main.GroupsFlutterActivity;

import app.chat.toolbox.ToolboxController;
import chatpanel.UnreadBalloonHelper;
import toolbox.ChatToolboxController;
import app.chat.paste.ImageTempDir;
import app.chat.util.ActivityIntents;
import app.chat.util.PreferencesToolkits;
import common.AppInfoUtils;
import observer.MessageObserver;
import app.ui2.StatusBarUtils;
import app.upload.FileSendHelper;
import friend.FriendInviteHelper;
import permission.PermissionHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 临时聊天
 */

public class TempChattingActivity extends AbstractChattingActivity
{
	// 发送防抖：超过超时时间仍未恢复，强制重置为可点击
	private boolean sending = false;
	/**
	 * Incremented on every send so that each send gets its own token; a completion callback or the
	 * 10 s timeout only re-enables the button if its token is still the latest one.
	 */
	private int sendCounter = 0;

	private android.widget.Button backButton = null;
	private android.widget.Button seeMoreButton = null;
	private UnreadBalloonHelper unreadBallon = null;
	private LinearLayout rootLayout = null;
	private ImageTempDir mediaHelper = null;
	private SendVoiceDialog voiceDialog = null;
	private FrameLayout bottomContentFrame = null;

	private GuestMessageAdapter chatAdapter;

	private ToolboxController bottomBoard = null;
	private FaceBoardView faceBoard;
	private ArrayListObservable messageList = null;

	private EditText msgEdit;
	private ImageView silentIconView;
	private Button openFaceBtn;
	private Button sendVoiceButton;
	private Button sendButton;
	private Button plusButton;
	private TextView nickNameView;
	private TextView titleHintView;
	private ListView listView;



	private String friendId = null;
	private String nickName = null;
	private int source = 0;

	private MessageObserver messageObserver = null;
	/**
	 * Built when the field is initialized, but it only reads chatAdapter when update fires, so it
	 * works once initViews has created the adapter; onResume installs it and onPause removes it
	 * from the realtime provider.
	 */
	private MessageObserver refreshObserver = createRefreshObserver();

	/**
	 * 判断是否已是好友，是则弹窗并返回 true（调用方应直接 return）。
	 * 用于在聊天前置校验（发语音、发消息等）。
	 */
	private boolean handleAlreadyFriend()
	{
		// When the peer is already a friend, the keyboard is hidden and a confirm dialog is shown;
		// the nick name fills placeholder {0} of the string resource through MessageFormat.
		// Confirming runs onFriendAddConfirmed, which opens the friend chat and finishes this
		// screen.
		if (isFriend())
		{
			AppInfoUtils.hideSoftInput(getActivity(), msgEdit);
			String friendHint = MessageFormat.format(getResString(R.string.temp_chat_has_already_be_friend_confirm), nickName);
			WidgetUtils.areYouSure(this,
					friendHint,
					getResString(R.string.temp_chat_has_already_be_friend_confirm_title),
					o -> onFriendAddConfirmed(o), null);
			return true;
		}
		return false;
	}

	/**
	 * 创建消息监听,监听接收消息
	 */
	private MessageObserver createMessageObserver()
	{
		return new MessageObserver()
		{
			@Override
			public void update(Observable observable, Object data)
			{
				// The list is redrawn on every change; data is only inspected afterwards, so a
				// null payload just refreshes the list.
				TempChattingActivity.getChatAdapter(TempChattingActivity.this).notifyDataSetChanged();

				if (data != null)
				{
					ArrayListObservable.ObservableUpdate u = (ArrayListObservable.ObservableUpdate)data;
					// Outgoing items always scroll to the bottom, so the user sees what they sent
					// even if they had scrolled up.
					if (u.getItem() != null && ((Message) u.getItem()).isOutgoing())
					{
						if (TempChattingActivity.getChatAdapter(TempChattingActivity.this) != null)
						{
							TempChattingActivity.getChatAdapter(TempChattingActivity.this).scrollToBottom();
						}
						return;
					}
					
					// For incoming items, a reader who has scrolled up gets the unread count
					// raised by one for each added item, while other update types change nothing.
					// A reader already at the bottom is kept there by scrolling.
					if (!TempChattingActivity.getChatAdapter(TempChattingActivity.this).isAtBottom())
					{
						if (u.getType() == ArrayListObservable.UpdateTypeToObserver.add && TempChattingActivity.getUnreadBallon(TempChattingActivity.this) != null)
						{
							TempChattingActivity.getUnreadBallon(TempChattingActivity.this).addUnreadCount(1);
						}
					}
					else
					{
						if (TempChattingActivity.getChatAdapter(TempChattingActivity.this) != null)
						{
							TempChattingActivity.getChatAdapter(TempChattingActivity.this).scrollToBottom();
						}
					}
				}
			}
		};
	}

	private MessageObserver createRefreshObserver()
	{
		return new MessageObserver()
		{
			@Override
			public void update(Observable observable, Object data)
			{
				TempChattingActivity.getChatAdapter(TempChattingActivity.this).notifyDataSetChanged();
			}
		};
	}

	private void observeChatMessages(String chatId)
	{
		// Fetches the observable for chatId again and detaches messageObserver from it. onDestroy
		// calls this with friendId, the same id bindChatData subscribed with, so the observer no
		// longer receives updates after the screen closes.
		messageList = getChatService().getMessagesProvider().getObservable(this, chatId);
		if (messageList != null && messageObserver != null)
		{
			messageList.removeObserver(messageObserver);
		}
	}

	private void openFriendProfile()
	{
		// Opens the regular friend chat for the same friendId; it is used once the peer turns out
		// to be a friend already.
		Intent intent = ActivityIntents.createFriendChattingIntent(this, friendId);
		startActivity(intent);
	}

	private boolean isFriend()
	{
		return getChatService().getFriendsListProvider().isFriend(friendId);
	}

	// ---- AbstractChattingActivity extension points ----

	@Override
	protected void refreshMessageList()
	{
		chatAdapter.notifyDataSetChanged();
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

	public void sendText(String content, Observer callback)
	{
		int chatType = this.chatType;
		String talkerId = this.friendId;
		String talkerName = this.nickName;
		// The quote is resolved from messageHelper only when one exists, otherwise the text is
		// sent without a quote.
		String quoteText = messageHelper != null ? messageHelper.resolveQuote(chatType, this.chatId) : null;
		// chatType, friendId and nickName are the values read at call time, so the message goes to
		// the conversation this screen was opened for.
		CallRecordHelper.sendText(this, chatType, talkerId, talkerName, content, quoteText, null, callback);
	}

	protected void sendTextMessage(Observer callback)
	{
		sendText(msgEdit.getText().toString(), callback);
	}

	private void initClickListeners()
	{
		//+，点开发送照片、拍照、位置等功能面板
		plusButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AppInfoUtils.hideSoftInput(TempChattingActivity.this.getActivity(), TempChattingActivity.getMsgEdit(TempChattingActivity.this));//收起输入法键盘
				TempChattingActivity.getFaceBoard(TempChattingActivity.this).hideToolBox();

				// When the toolbox is open, it toggles closed at once. When it is closed, opening
				// is posted 50 ms later on the bottom frame, after the keyboard and face board
				// were asked to hide, and the list then scrolls to the bottom.
				if (TempChattingActivity.getBottomBoard(TempChattingActivity.this).isShowing())
				{
					toggleBottomBoard();
				}
				else
				{
					TempChattingActivity.getBottomContent(TempChattingActivity.this).postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							toggleBottomBoard();
						}
					}, 50);
				}
			}

			private void toggleBottomBoard()
			{
				TempChattingActivity.getBottomBoard(TempChattingActivity.this).toggle();
				TempChattingActivity.getChatAdapter(TempChattingActivity.this).scrollToBottom();
			}
		});

		msgEdit.setOnClickListener(this::onEditClick);
		msgEdit.setOnFocusChangeListener(this::onEditFocusChange);
		msgEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				// All three callbacks run the same check. In beforeTextChanged the field still
				// holds the old text, so the later calls are the ones that set the final state.
				updateSendButtonState();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				updateSendButtonState();
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				updateSendButtonState();
			}

			private void updateSendButtonState()
			{
				String content = TempChattingActivity.getMsgEdit(TempChattingActivity.this).getText().toString();
				// The send button and the plus button swap places: any non-empty text, e.g. "a",
				// shows send and hides plus, and clearing the field brings plus back.
				if(content != null && content.length() > 0)
				{
					TempChattingActivity.getSendButton(TempChattingActivity.this).setVisibility(View.VISIBLE);
					TempChattingActivity.getPlusButton(TempChattingActivity.this).setVisibility(View.GONE);
				}
				else
				{
					TempChattingActivity.getSendButton(TempChattingActivity.this).setVisibility(View.GONE);
					TempChattingActivity.getPlusButton(TempChattingActivity.this).setVisibility(View.VISIBLE);
				}
			}
		});

		listView.setOnTouchListener(this::onListTouch);
	}

	private void initMoreMenu()
	{
		bottomBoard = new ChatToolboxController(this, bottomContentFrame)
		{
			@Override
			protected void onItemSelected(int actionId)
			{
				// Every toolbox action is blocked while the peer is already a friend; in that case
				// only the switch dialog appears. Each handled action closes the toolbox, and ids
				// not listed do nothing.
				if (!handleAlreadyFriend())
				{
					switch (actionId)
					{
						case 1:
							TempChattingActivity.getMediaHelper(TempChattingActivity.this).takePhoto();
							closeToolbox();
							break;
						case 2:
							TempChattingActivity.getMediaHelper(TempChattingActivity.this).pickPhoto();
							closeToolbox();
							break;
						case 3:
							FileSendHelper.openFilePicker(TempChattingActivity.this.getActivity());

							closeToolbox();
							break;
						case 4: {
							//短视频
							PermissionHelper.requestPermission(TempChattingActivity.this.getActivity(), (o1,o2)->launchShortVideo(o1, o2), null);

							closeToolbox();
							break;}
						case 6: {Intent intent = ActivityIntents.createGetLocationIntent(TempChattingActivity.this);
							// Request code 1015 is routed to handleLocationResult in
							// onActivityResult.
							ActivityCompat.startActivityForResult(TempChattingActivity.this.getActivity(), intent, 1015, null);
							closeToolbox();
							break;}
						case 7: {Intent intent = ContactsFlutterActivity.createSelectionIntent(TempChattingActivity.this.getActivity(), TempChattingActivity.this.chatType, TempChattingActivity.this.chatId);
							// Contact and group selection both use request code 1011, so both come
							// back through handleContactCardResult.
							ActivityCompat.startActivityForResult(TempChattingActivity.this.getActivity(), intent, 1011, null);
							closeToolbox();
							break;}
						case 8: {Intent intent = GroupsFlutterActivity.createSelectionIntent(TempChattingActivity.this.getActivity(), TempChattingActivity.this.chatType, TempChattingActivity.this.chatId);
							ActivityCompat.startActivityForResult(TempChattingActivity.this.getActivity(), intent, 1011, null);
							closeToolbox();
							break;}
						default:
							break;
					}
				}
			}

			private void launchShortVideo(Observable o1,Object o2)
			{
				Intent intent = ActivityIntents.createShortVideoRecordIntent(TempChattingActivity.this.getActivity());
				ActivityCompat.startActivityForResult(TempChattingActivity.this.getActivity(), intent, 1006, null);
			}
		};
	}

	private void initFaceBoard()
	{
		openFaceBtn = (Button) findViewById(R.id.temp_chatting_list_view_openFaceBtn);
		faceBoard = (FaceBoardView) findViewById(R.id.i_faceboard);

		// The input field is given to the face board directly and to the base setup as well, so
		// chosen faces are inserted into msgEdit.
		faceBoard.setInputEt(msgEdit);
		super.setupFaceBoard(this, faceBoard, msgEdit);

		faceBoard.setOnToolBoxListener(new FaceBoardView.ToolBoxListener()
		{
			@Override
			public void onToolBoxShown()
			{
				// Showing the face board closes the plus toolbox, so at most one of the two panels
				// is open. The face button then switches to the keyboard icon, and back to the
				// face icon when the board hides.
				TempChattingActivity.getBottomBoard(TempChattingActivity.this).closeToolbox();
				TempChattingActivity.getChatAdapter(TempChattingActivity.this).scrollToBottom();
				TempChattingActivity.getOpenFaceBtn(TempChattingActivity.this).setBackgroundResource(com.selsatec.chat.R.drawable.chat_keyboard_btn);
			}

			@Override
			public void onToolBoxHidden()
			{
				TempChattingActivity.getChatAdapter(TempChattingActivity.this).scrollToBottom();
				TempChattingActivity.getOpenFaceBtn(TempChattingActivity.this).setBackgroundResource(com.selsatec.chat.R.drawable.chat_face_btn);
			}
		});
		// Tool id 1 is the id passed here for the face panel toggle.
		openFaceBtn.setOnClickListener(faceBoard.createToolClickListener(1));

	}

	private void initListView()
	{
		// An empty observable stands in until bindChatData replaces it, so the adapter's
		// getObservableList never returns null in the meantime.
		if(messageList == null)
		{
			messageList = new ArrayListObservable();
		}

		unreadBallon = new UnreadBalloonHelper(this, R.id.temp_chatting_list_view_unreadBallonBtn)
		{
			@Override
			protected void onBalloonClick()
			{
				if (TempChattingActivity.getChatAdapter(TempChattingActivity.this) != null)
				{
					TempChattingActivity.getChatAdapter(TempChattingActivity.this).scrollToBottom();
				}
			}
		};
		
		// The adapter reads messageList through getObservableList at each use, so replacing the
		// field in bindChatData takes effect without creating a new adapter.
		chatAdapter = new GuestMessageAdapter(this, listView, chatType, chatId);
		listView.setAdapter(chatAdapter);
	}

	private void bindChatData()
	{
		nickNameView.setText(nickName);

		messageObserver = createMessageObserver();
		// This replaces the placeholder list from initListView with the provider's list for
		// friendId. The observer is attached before the first notify, so items that arrive right
		// after binding are still reported.
		messageList = getChatService().getMessagesProvider().getObservable(this, friendId);
		messageList.addObserver(messageObserver);
		chatAdapter.setData(messageList.getItems());
		chatAdapter.notifyDataSetChanged();

		// When doHighlightOnce returns true, the list keeps its highlighted position; otherwise it
		// opens at the newest message.
		if (!doHighlightOnce(listView))
		{
			chatAdapter.scrollToBottom();
		}
	}

	// ---- Activity lifecycle ----

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate, so anything the base lifecycle reads during creation already
		// sees chatType 1.
		chatType = 1;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		// The voice dialog and any playing voice clip are stopped before the message observer is
		// detached and the base teardown runs.
		if (voiceDialog != null)
		{
			voiceDialog.dismiss();
		}
		if (chatAdapter != null)
		{
			chatAdapter.stopVoicePlayback();
		}
		observeChatMessages(friendId);
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		getChatService().setCurrentChatId(null);
		getChatService().getRealtimeMessageProvider().setObserver(null);
		if (voiceDialog != null)
		{
			voiceDialog.hide();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The silent icon is visible only when the message tone for this chat is disabled.
		silentIconView.setVisibility(PreferencesToolkits.isChatMessageToneEnabled(this, friendId) ? View.GONE : View.VISIBLE);

		// Registers this chat as current and installs refreshObserver; onPause clears both, so
		// they are only set while the screen is in the foreground. The unread count for friendId
		// is reset every time the screen returns.
		getChatService().setCurrentChatId(friendId);
		getChatService().getRealtimeMessageProvider().setObserver(refreshObserver);
		getChatService().getAlarmsProvider().resetUnreadCount(8, friendId, 0, true);
	}

	// ---- Event handlers ----

	private void onNickNameClick(View view)
	{
		startActivity(ActivityIntents.createChatInfoIntent(getActivity(), friendId, nickNameView.getText().toString()));
	}

	private void showVoiceDialog(Observable observable, Object o)
	{
		this.chatAdapter.scrollToBottom();
		// The dialog is created once and reused; onPause hides it and onDestroy dismisses it.
		if (this.voiceDialog == null)
		{
			this.voiceDialog = new SendVoiceDialog(this.getActivity(), this.friendId, 1);
		}
		this.voiceDialog.show();
	}

	private void onSendVoiceClick(View view)
	{
		if (handleAlreadyFriend()) return;
		// The voice dialog is only shown from the permission callback, after the friend check has
		// passed.
		PermissionHelper.requestPermissionForVoice(getActivity(), (o1,o2)-> showVoiceDialog(o1, o2), null);
	}

	private void onSendClick(View view)
	{
		if (handleAlreadyFriend()) return;
		// While a send is in progress, further taps only show a warning toast, so a quick double
		// tap cannot send the text twice.
		if (sending)
		{
			WidgetUtils.showToast(this, "\u6d88\u606f\u6b63\u5728\u53d1\u9001\u4e2d\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\u3002", WidgetUtils.ToastType.WARN);
			return;
		}
		sending = true;
		final int sendToken = ++sendCounter;
		sendButton.setEnabled(false);
		// 安全阈值：10s 无响应则强制重置
		sendButton.postDelayed(() -> { if (sendCounter == sendToken) { sending = false; sendButton.setEnabled(true); } }, 10000);
		sendTextMessage((o,v)->onSendCallbackDone(sendToken, o, v));
	}

	private void onSendCallbackDone(int sendToken, Observable o, Object v)
	{
		// The button state is only restored for the latest send, but the input and the quote state
		// are cleared on every callback.
		if (sendCounter == sendToken) { sending = false; sendButton.setEnabled(true); }
		msgEdit.setText("");
		if (messageHelper != null) messageHelper.clear();
	}

	private boolean onListTouch(View view, MotionEvent motionEvent)
	{
		switch (motionEvent.getAction())
		{
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_DOWN:
				// ACTION_DOWN, ACTION_MOVE and ACTION_UP all close the keyboard and both panels.
				// Returning false leaves the touch to the list, so scrolling and clicks still
				// work.
				AppInfoUtils.hideSoftInput(this, getMsgEdit(TempChattingActivity.this));//收起输入法键盘
				getBottomBoard(TempChattingActivity.this).closeToolbox();
				getFaceBoard(TempChattingActivity.this).hideToolBox();
		}
		return false;
	}

	private void onEditClick(View view)
	{
		getChatAdapter(TempChattingActivity.this).scrollToBottom();
		getFaceBoard(TempChattingActivity.this).hideToolBox();
		getBottomBoard(TempChattingActivity.this).closeToolbox();
	}

	private void onEditFocusChange(View view, boolean hasFocus)
	{
		// Focus gained collapses both panels so the soft keyboard does not open on top of them;
		// focus lost changes nothing.
		if (hasFocus)
		{
			faceBoard.hideToolBox();
			bottomBoard.closeToolbox();
		}
	}

	private void onBackClick(View view)
	{
		finish();
	}

	private void onAddFriendClick(View view)
	{
		// source comes from the intent extras and is passed on unchanged with the invite.
		FriendInviteHelper.inviteFriend(
			getActivity(), friendId, nickName, source);
	}

	private void onFriendAddConfirmed(Object obj)
	{
		openFriendProfile();
		finish();
	}

	/**
	 * These static accessors let the anonymous and inner classes above reach private fields
	 * through the activity they are given. Each returns the field's current value, which is null
	 * until initViews has assigned it.
	 */
	static Button getOpenFaceBtn(TempChattingActivity activity)
	{
		return activity.openFaceBtn;
	}

	static Button getPlusButton(TempChattingActivity activity)
	{
		return activity.plusButton;
	}

	static Button getSendButton(TempChattingActivity activity)
	{
		return activity.sendButton;
	}

	static ArrayListObservable getMessageList(TempChattingActivity activity)
	{
		return activity.messageList;
	}

	static FaceBoardView getFaceBoard(TempChattingActivity activity)
	{
		return activity.faceBoard;
	}

	static FrameLayout getBottomContent(TempChattingActivity activity)
	{
		return activity.bottomContentFrame;
	}

	static GuestMessageAdapter getChatAdapter(TempChattingActivity activity)
	{
		return activity.chatAdapter;
	}

	static ImageTempDir getMediaHelper(TempChattingActivity activity)
	{
		return activity.mediaHelper;
	}

	static String getNickName(TempChattingActivity activity)
	{
		return activity.nickName;
	}

	static String getFriendId(TempChattingActivity activity)
	{
		return activity.friendId;
	}

	static ToolboxController getBottomBoard(TempChattingActivity activity)
	{
		return activity.bottomBoard;
	}

	static EditText getMsgEdit(TempChattingActivity activity)
	{
		return activity.msgEdit;
	}

	static UnreadBalloonHelper getUnreadBallon(TempChattingActivity activity)
	{
		return activity.unreadBallon;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 拍照、相册、裁剪的结果交给图片处理
		if (requestCode == 1001 || requestCode == 1002 || requestCode == 1021)
		{
			mediaHelper.handleResult(requestCode, resultCode, data);
		}
		else if (requestCode == 1004)
		{
			FileSendHelper.handleFilePickResult(
				this, requestCode, resultCode, data,
				1,
				friendId, nickName);
		}
		else if (requestCode == 1006)
		{
			handleShortVideoResult(data);
		}
		else if (requestCode == 1011)
		{
			super.handleContactCardResult(this, chatAdapter, data);
		}
		else if (requestCode == 1012)
		{
			super.handleForwardResult(this, chatAdapter, data);
			// After a forward completes, multi-select mode is left if it is active.
			super.exitMultiSelectIfActive();
		}
		else if (requestCode == 1015)
		{
			super.handleLocationResult(this, data);
		}
	}

	// ---- View binding ----

	@Override
	protected void readIntentExtras()
	{
		super.readIntentExtras();
		ArrayList<Object> args = ActivityIntents.parseTempChattingArgs(this.getIntent());
		friendId = (String)args.get(0);
		nickName = (String)args.get(1);
		// The extras are read by position: 0 is the id, 1 is the name, and 2 is unboxed to an int,
		// which throws if that element is null or not an Integer.
		source = (int)args.get(2);
		// 同步基类的会话 id 与名称
		this.chatId = this.friendId;
		this.chatName = this.nickName;
	}

	@Override
	protected void bindListeners()
	{
		nickNameView.setOnClickListener(this::onNickNameClick);
		titleHintView.setOnClickListener(this::onNickNameClick);
		seeMoreButton.setOnClickListener(this::onNickNameClick);
		sendVoiceButton.setOnClickListener(this::onSendVoiceClick);
		sendButton.setOnClickListener(this::onSendClick);
		backButton.setOnClickListener(this::onBackClick);
		((Button)findViewById(R.id.temp_chatting_list_view_hint_addFriendBtn)).setOnClickListener(this::onAddFriendClick);
		initClickListeners();
		// chatAdapter must exist here; initViews creates it through initListView.
		super.setupListListeners(this, listView, chatAdapter);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		super.initViews(savedInstanceState);
		setContentView(R.layout.chatting_list_view_guest);
		// 状态栏占位条
		StatusBarUtils.applyStatusBarHeight(findViewById(com.selsatec.chat.R.id.chatting_status_bar_placeholder));

		msgEdit = (EditText) findViewById(R.id.temp_chatting_list_view_msgEdit);
		sendVoiceButton = (Button) findViewById(R.id.temp_chatting_list_view_sendVoiceBtn);
		sendButton = (Button) findViewById(R.id.temp_chatting_list_view_sendBtn);
		plusButton = (Button) findViewById(R.id.temp_chatting_list_view_plusBtn);
		nickNameView = (TextView) findViewById(R.id.temp_chatting_list_view_nickNameView);
		backButton = (android.widget.Button) findViewById(R.id.temp_chatting_list_view_backBtn);
		seeMoreButton = (android.widget.Button) findViewById(R.id.temp_chatting_list_view_seeMoreBtn);
		titleHintView = (TextView) findViewById(R.id.temp_chatting_list_view_titleHintView);
		silentIconView = (ImageView) findViewById(R.id.temp_chatting_list_view_silentIconView);
		listView = (ListView) findViewById(R.id.temp_chatting_list_view_listView);
		// The adapter is created right after listView is found, because initListView sets it on
		// that list.
		initListView();

		rootLayout = (LinearLayout) findViewById(R.id.chatting_list_view_rootLL);
		bottomContentFrame = (FrameLayout) findViewById(R.id.temp_chatting_list_view_bottomContentFL);
		// mediaHelper is built with friendId as already read from the intent, and with chat type
		// 1.
		mediaHelper = new ImageTempDir(this, rootLayout, friendId, 1, 9);
		initMoreMenu();
		initFaceBoard();
		// bindChatData runs last because it needs nickNameView, chatAdapter and listView, all set
		// up above.
		bindChatData();
	}

	private class GuestMessageAdapter extends BaseChatAdapter
	{
		public GuestMessageAdapter(Activity activity, ListView listView, int chatType, String talkerId)
		{
			// The adapter is created for the peer's id with the final flag set to false.
			super(activity, listView, chatType, talkerId, false);
		}

		@Override
		protected ArrayListObservable getObservableList()
		{
			return TempChattingActivity.getMessageList(TempChattingActivity.this);
		}

		@Override
		protected void onReachBottom()
		{
			if (TempChattingActivity.getUnreadBallon(TempChattingActivity.this) != null)
			{
				TempChattingActivity.getUnreadBallon(TempChattingActivity.this).refresh();
			}
		}

		@Override
		protected void onResendMessage(Message message)
		{
			// Forwarded outgoing messages are resent through MessageResendHelper and then skip the
			// normal path.
			if (message.isForwardOutgoing())
			{
				MessageResendHelper.resendMessage(
					(Activity) context, TempChattingActivity.this.chatType, message,
					TempChattingActivity.getFriendId(TempChattingActivity.this),
					TempChattingActivity.getNickName(TempChattingActivity.this), null);
				return;
			}
			// For message types 1 and 6, the failed copy is deleted by its fingerprint before
			// MessageResender sends it again.
			if(message.getMsgType()==1||message.getMsgType()==6)
				TempChattingActivity.this.doMessageDelete(TempChattingActivity.this.chatType,message.getFingerPrintOfProtocal(),TempChattingActivity.getFriendId(TempChattingActivity.this));
			MessageResender.resendMessage(
				(Activity) context, TempChattingActivity.this.chatType, message,
				TempChattingActivity.getFriendId(TempChattingActivity.this),
				TempChattingActivity.getNickName(TempChattingActivity.this));
		}

		@Override
		protected void onMediaStateChanged(int mediaType, boolean resend, String peerName, String desc)
		{
			// Only resend events act here: type 1 sends a call record, type 2 sends a retry
			// record, and other types do nothing.
			if (!resend)
			{
				return;
			}
			if (mediaType == 1)
			{
				CallRecordHelper.sendCallRecord(
					(Activity) context, TempChattingActivity.this.chatType,
					TempChattingActivity.getFriendId(TempChattingActivity.this),
					TempChattingActivity.getNickName(TempChattingActivity.this),
					peerName, desc, null);
			}
			else if (mediaType == 2)
			{
				CallRecordHelper.sendCallRecordRetry(
					(Activity) context, TempChattingActivity.this.chatType,
					TempChattingActivity.getFriendId(TempChattingActivity.this),
					TempChattingActivity.getNickName(TempChattingActivity.this),
					peerName, desc, null);
			}
		}
	}

}
