/*
 * Drives a group chat screen, including a world-channel variant chosen by isWorldChat(), on top of
 * the shared chat base class. It binds the layout, the text, voice, emoji and toolbox input paths,
 * and a paged message list. Messages come from an observable list supplied by the group messages
 * provider, and observers on it and on the realtime provider redraw, scroll and count unread
 * items. Text goes out through CallRecordHelper with quote and mention data, and voice comes from
 * a hold-to-talk recorder. Red packets are created from a bottom sheet, sent over the IM channel
 * on a worker thread and later refreshed from the server. chatType is fixed before creation,
 * observers and the current-chat id are set in onResume and cleared in onPause, and onDestroy
 * detaches the list observer, mute observer and name receiver before calling the base class.
 */
package com.selsatec.chat.logic.chat_group;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.finance.TokenManager;
import app.chat.toolbox.ToolboxController;
import chatpanel.UnreadBalloonHelper;
import app.chat.ui.CallRecordHelper;
import app.chat.ui.MessageResendHelper;
import app.chat.ui.MessageResender;
import app.chat.mute.ChatPlusMenuBase;
import app.chat.mute.MuteTrackerRegistry;
import common.AppInfoUtils;
import observer.MessageObserver;
import app.upload.FileSendHelper;
import session.SessionManager;
import app.chat.ImSender;
import mention.AtMentionHelper;
import app.chat.paste.ClipboardImageHelper;
import app.chat.paste.ImageTempDir;
import permission.PermissionHelper;
import app.redpacket.RedPacketDialog;
import chat.roster.GroupLookupTask;
import app.ui2.StatusBarUtils;
import app.chat.util.ActivityIntents;
import app.chat.util.BroadcastHelper;
import app.chat.util.PreferencesToolkits;
import app.sleeptimer.AudioDuration;
import app.sleeptimer.SleepTimerDialog;
import app.sleeptimer.VoiceMessageSender;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.PasteAwareEditText;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.logic.chat_root.AbstractChattingActivity;
import com.selsatec.chat.logic.chat_root.face.FaceBoardView;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.selsatec.chat.logic.main.ContactsFlutterActivity;
import com.selsatec.chat.logic.main.GroupMediaFlutterActivity;
import com.selsatec.chat.logic.main.GroupsFlutterActivity;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selsatec.chat.logic.redpacket.RedPacketDetailBottomSheet;
import com.selsatec.chat.logic.redpacket.RedPacketSendBottomSheet;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBody4Group;
import com.selvanor.chat.im.dto.QuoteMeta;
import com.google.gson.Gson;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;

import net.x52im.mobileimsdk.server.protocal.Protocal;

public class GroupChattingActivity extends AbstractChattingActivity {
	private static final String TAG = GroupChattingActivity.class.getSimpleName();

	// 顶部UI组件
	private TextView titleView;
	private ImageView silentIconView;

	// 底部输入区
	private Button sendVoiceBtn;       // 切换语音/键盘按钮
	private Button holdToTalkBtn;      // 按住说话按钮
	private PasteAwareEditText msgEdit;
	private ViewGroup msgEditWrapper;
	private Button sendBtn;
	private Button plusBtn;            // + 号（工具箱）按钮
	private Button openFaceBtn;        // 表情按钮
	private TextView prohibitText;
	/**
	 * Starts as true and is replaced in onResume by the group invite notification preference. The
	 * adapter returns it from shouldShowSenderName, so a change forces a full list redraw.
	 */
	private boolean silenced = true;

	// 语音录制状态
	private boolean voiceMode = false;           // false=键盘模式, true=语音模式
	/**
	 * A new recorder is created for each recording in startVoiceRecording and the field stays
	 * non-null afterwards, so callers test isRecording() rather than null to know whether capture
	 * is live.
	 */
	private com.selsatec.android.VoiceRecorder voiceRecorder = null;
	private String voiceFilePath = null;          // 当前录音文件路径
	private boolean inCancelZone = false;         // 是否在取消区域
	/**
	 * Holds 0 outside any alert zone, otherwise the zone value 1 or 2 from hitTest. It is kept so
	 * that the heavy vibration fires once per zone change rather than on every move event.
	 */
	private int touchState = 0;                   // 当前触摸区域状态（用于震动反馈）
	private SleepTimerDialog voiceTouchHelper = null;  // 按住说话触摸区域助手
	// 发送按钮避免重复提交
	private boolean sendingMessage = false;
	/**
	 * Incremented on every send click. The timeout and the send callback each capture its value
	 * and unlock the button only if no newer send has started since.
	 */
	private int sendSeq = 0;

	// 列表与适配器
	private ListView listView;
	private GroupMessageAdapter messageAdapter;

	// 顶部栏三种模式：返回按钮、群信息按钮、世界频道禁言按钮
	private Button backBtn = null;
	private ViewGroup userHintLayout = null;
	private ViewGroup silenceLayout = null;
	private CheckBox silenceBtn = null;
	private ViewGroup groupInfoLayout = null;
	private Button groupInfoBtn = null;
	private Button groupShareBtn = null;

	private UnreadBalloonHelper unreadBalloonHelper = null;
	private LinearLayout rootLayout = null;

	// 图片选择工具
	private ImageTempDir mediaSelector = null;

	// 发送语音对话框
	private SendVoiceDialog sendVoiceDialog = null;

	// 底部容器
	private FrameLayout bottomContentLayout = null;

	// 统一底部面板
	private ToolboxController toolboxPanel = null;

	// 表情面板
	private FaceBoardView faceBoard = null;

	// @提及处理助手
	private AtMentionHelper atMentionHelper = null;

	/**
	 * Replaced in initMessages by the provider's observable for this group. The adapter reads it
	 * through getObservableList, and history pages are prepended into it.
	 */
	private ArrayListObservable messageList = null;
	/**
	 * Registered on messageList in initMessages and removed in onDestroy through bindMessageList.
	 * The reference is kept so that removal targets the same instance that was added.
	 */
	private MessageObserver messageObserver = null;
	/** 是否正在加载更多历史消息 */
	private volatile boolean loadingMore = false;
	/** 是否还有更多历史消息可加载 */
	private boolean hasMoreHistory = true;
	/** 首次加载完成标记：置 true 后才允许 onReachTop 分页 */
	private boolean historyReady = false;

	/** 实时消息观察者（收到消息时刷新列表） */
	private MessageObserver messageReceivedObserver = createRefreshObserver();

	/** 群名称修改广播接收器 */
	private BroadcastReceiver groupNameReceiver = null;

	/**
	 * Tints the button background black. mutate() gives this button its own drawable state, so the
	 * color filter does not spread to other views that share the same drawable resource.
	 */
	private void applyButtonTheme(Button button, int drawableResId) {
		button.setBackgroundResource(drawableResId);
		// 将按钮图标统一着色为黑色
		if (button.getBackground() != null){
			button.getBackground().mutate().setColorFilter(0xFF000000, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reuses one dialog across recordings and feeds it a source that polls the current recorder.
	 * Amplitude is reported as the position, recording state as playing and recording length as
	 * duration, each falling back to zero or false when no recorder exists.
	 */
	private void initVoiceHelper() {
		if (voiceTouchHelper == null) {
			voiceTouchHelper = new SleepTimerDialog(getActivity());
		}
		voiceTouchHelper.show(new SleepTimerDialog.PlaybackSource() {
			@Override
			public double getPosition() {
				return voiceRecorder != null ? voiceRecorder.getAmplitude() : 0.0;
			}

			@Override
			public boolean isPlaying() {
				return voiceRecorder != null && voiceRecorder.isRecording();
			}

			@Override
			public long getDuration() {
				return voiceRecorder != null ? voiceRecorder.getDuration() : 0L;
			}
		});
	}

	/**
	 * Recording starts only from the permission callback. If permission is still pending when the
	 * finger lifts, finishVoiceRecording finds nothing recording and does nothing.
	 */
	private void requestRecordPermission() {
		PermissionHelper.checkAudioPermission(getActivity(), (obs, o) -> {
			startVoiceRecording(obs, o);
		}, null);
	}

	/**
	 * Called from onPause and onDestroy to return the hold-to-talk button to idle. A live
	 * recording is cancelled, which also deletes its temporary file; otherwise only the level
	 * meter is released.
	 */
	private void resetVoiceState() {
		inCancelZone = false;
		touchState = 0;
		if (holdToTalkBtn != null) {
			holdToTalkBtn.setPressed(false);
			holdToTalkBtn.setText(getLocalizedString("chat_hold_to_talk"));
		}
		if (voiceRecorder != null && voiceRecorder.isRecording()) {
			cancelVoiceRecording();
		} else {
			stopVoiceMeter();
		}
	}

	/**
	 * The length is read while still recording and used after stop(). Clips below 1000 get a
	 * warning and their file is deleted. Longer ones are sent as a group voice message, since 2
	 * matches the chatType set in onCreate, and the list scrolls to the end.
	 */
	private void finishVoiceRecording() {
		stopVoiceMeter();
		if (voiceRecorder != null && voiceRecorder.isRecording()) {
			long duration = voiceRecorder.getDuration();
			try {
				voiceRecorder.stop();
			} catch (Exception ex) {
				Log.e(TAG, "按住说话-停止录音失败：" + ex.getMessage(), ex);
			}
			if (duration < 1000) {
				WidgetUtils.showToast(getActivity(), getLocalizedString("chat_voice_too_short"), WidgetUtils.ToastType.WARN);
				// 删除过短的录音文件
				try {
					new File(voiceFilePath).delete();
				} catch (Exception ignored) {
				}
			} else {
				// 发送语音消息
				new VoiceMessageSender(
						getActivity(), 2, chatId, voiceFilePath, duration
				).send();
				messageAdapter.scrollToBottom();
			}
		}
	}

	/**
	 * Stops a live recording and deletes its file without sending it. The meter is released first,
	 * even when nothing was recording.
	 */
	private void cancelVoiceRecording() {
		stopVoiceMeter();
		if (voiceRecorder != null && voiceRecorder.isRecording()) {
			try {
				voiceRecorder.stop();
			} catch (Exception ex) {
				Log.e(TAG, "按住说话-取消录音失败：" + ex.getMessage(), ex);
			}
			// 删除临时文件
			try {
				new File(voiceFilePath).delete();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Flips between keyboard input and hold-to-talk input. Entering voice mode hides the keyboard,
	 * the emoji board and the toolbox, while leaving it focuses the edit field and opens the
	 * keyboard.
	 */
	private void toggleVoiceMode() {
		voiceMode = !voiceMode;
		if (voiceMode) {
			// 切换到语音模式：显示"按住说话"，隐藏键盘编辑框
			msgEditWrapper.setVisibility(View.GONE);
			holdToTalkBtn.setVisibility(View.VISIBLE);
			applyButtonTheme(sendVoiceBtn, com.selsatec.chat.R.drawable.bbs_chatting_keyboard_btn);
			// 隐藏键盘
			AppInfoUtils.hideKeyboard(getActivity(), msgEdit);
			// 隐藏表情面板和工具箱
			faceBoard.hideToolBox();
			toolboxPanel.hide();
		}
		else
		{
			// 切换到键盘模式：隐藏"按住说话"，显示键盘编辑框
			holdToTalkBtn.setVisibility(View.GONE);
			msgEditWrapper.setVisibility(View.VISIBLE);
			applyButtonTheme(sendVoiceBtn, com.selsatec.chat.R.drawable.bbs_chatting_sendvoice_btn);
			// 自动弹出键盘
			msgEdit.requestFocus();
			AppInfoUtils.showKeyboard(getActivity(), msgEdit);
		}
	}

	/**
	 * Observer for changes on the group message list. Outgoing additions are located in the list.
	 * For other updates, an addition while the user is scrolled up bumps the unread balloon by
	 * one; otherwise the list follows to the bottom.
	 */
	private MessageObserver createMessageObserver() {
		return new MessageObserver() {
			@Override
			public void onUpdate(Observable observerble, Object data) {
				messageAdapter.notifyDataSetChanged();
				if(data != null) {
					ArrayListObservable.ObservableUpdate update = (ArrayListObservable.ObservableUpdate) data;
					if (update.getData() != null && ((Message) update.getData()).isOutgoing()) {
						if(messageAdapter != null)
							messageAdapter.locateMessage((Message) update.getData());
					}
					else {
						if (!messageAdapter.isAtBottom()) {
							if (update.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add) {
								if(unreadBalloonHelper != null)
									unreadBalloonHelper.addUnread(1);
							}
						} else {
							if(messageAdapter != null)
								messageAdapter.scrollToBottom();
						}

						// 群聊天界面收到红包领取通知时，刷新本地列表中该红包的状态
						if (update.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add) {
							com.selsatec.chat.logic.chat_root.model.Message newMsg = (com.selsatec.chat.logic.chat_root.model.Message) update.getData();
							if (newMsg != null && newMsg.getMsgType() == 90) {
								String content = newMsg.getText();
								if (content != null && content.contains("领取了") && content.contains("红包") && content.contains("|")) {
									String[] parts = content.split("\\|");
									if (parts.length >= 2) {
										String grabbedPacketId = parts[1].trim();
										android.util.Log.d("GroupChat", "【红包】收到红包领取通知，刷新红包: " + grabbedPacketId);
										// 后台刷新该红包的状态
										queueRedPacketRefresh(grabbedPacketId);
									}
								}
							}
						}
					}
				}

			}
		};
	}

	private void setVoiceLevel(int state) {
		if (voiceTouchHelper != null) {
			voiceTouchHelper.setMode(state);
		}
	}

	/**
	 * A lighter observer that only redraws the list. It is the one installed on the realtime
	 * provider in onResume.
	 */
	private MessageObserver createRefreshObserver() {
		return new MessageObserver() {
			@Override
			protected void onUpdate(Observable observerble, Object data) {
				messageAdapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Stores the new name in chatName and shows it with the cached member count, e.g. name "Team"
	 * and count "12" give "Team(12)". A missing group, a missing count or an unparseable number
	 * leaves just the name.
	 */
	private void updateTitle(String title) {
		chatName = title;
		// 群聊标题显示：群名称+人数
		String headerTitle = chatName;
		try {
			GroupEntity ge = getChatService().getGroupsProvider().getGroup(chatId);
			if (ge != null && ge.getG_member_count() != null) {
				int count = Integer.parseInt(ge.getG_member_count());
				headerTitle = chatName + "(" + count + ")";
			}
		} catch (Exception e) {
		}
		titleView.setText(headerTitle);
	}

	/**
	 * Builds the quote from the current quote state, if there is one, and passes the mentioned
	 * users so the message carries both. The observer is handed to CallRecordHelper unchanged.
	 */
	public void sendMessage(String msgContent, MessageObserver observer){
		if (atMentionHelper != null) {
			Log.i(TAG, "@@ 当前被@的对象有：" + Arrays.toString(atMentionHelper.getMentionedUsers().toArray()));
		}

		QuoteMeta qMeta = messageHelper != null ? messageHelper.buildQuoteMeta(chatType, chatId) : null;
		// 发送群聊天消息
		CallRecordHelper.sendTextMessage(this, chatType, chatId, null, msgContent, qMeta, atMentionHelper != null ? atMentionHelper.getMentionedUsers() : null, observer);
	}

	/**
	 * Sends the edit field's current text as it stands. onSendClick is the path that adds the mute
	 * check, the double-send lock and clearing the field afterwards.
	 */
	protected void sendTextMessage(MessageObserver observer){
		sendMessage(msgEdit.getText().toString(), observer);
	}

	@Override
	protected com.selsatec.chat.logic.chat_root.BaseChatAdapter getChatAdapter() {
		return messageAdapter;
	}

	@Override
	protected EditText getInputEditText() {
		return msgEdit;
	}

	@Override
	protected void refreshMessageList() {
		messageAdapter.notifyDataSetChanged();
	}

	/**
	 * Adds a receiver for group-name changes on top of the base receivers. Only broadcasts whose
	 * gid equals chatId retitle this screen, and the receiver is unregistered in onDestroy.
	 */
	@Override
	protected void registerReceivers() {
		super.registerReceivers();
		// 监听群名称被修改的广播通知
		groupNameReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(android.content.Context context, Intent intent) {
				String gid = intent.getStringExtra("gid");
				String newGroupName = intent.getStringExtra("newGroupName");
				Log.i(TAG, "【群名称被修改】收到 (gid=" + gid + "，newGroupName=" + newGroupName + ") 已被修改的广播通知！");

				if (gid != null && gid.equals(chatId)) {
					updateTitle(newGroupName);
					Log.i(TAG, "【好友备注更新】当前聊天界面标题更新成功！");
				}
			}
		};
		BroadcastHelper.registerGroupNameChangedReceiver(this, groupNameReceiver);
	}

	/**
	 * Marks the message for group sharing on a named worker thread, because shareGroupToPeers
	 * makes an HTTP call. Messages without a usable fingerprint are skipped silently.
	 */
	@Override
	protected void onGroupShare(Message msg) {
		String fingerPrint = getFingerPrint(msg);
		if (fingerPrint == null) {
			return;
		}
		new Thread(() -> {
			shareGroupToPeers(fingerPrint);
		}, "group-share-mark").start();
	}

	/**
	 * The parsed extras list holds the group id at index 0 and the group name at index 1.
	 */
	@Override
	protected void readGroupExtras() {
		super.readGroupExtras();
		ArrayList<String> groupInfo = ActivityIntents.parseGroupChattingArgs(getIntent());
		chatId = groupInfo.get(0);
		chatName = groupInfo.get(1);
	}

	/**
	 * World chats wire the mute switch and set its initial state from the "-1" tone preference,
	 * where checked means the tone is off. Other groups wire the info button and, if the layout
	 * has one, the share button.
	 */
	@Override
	protected void bindListeners() {
		sendVoiceBtn.setOnClickListener(this::onToggleVoiceClick);
		holdToTalkBtn.setOnTouchListener(this::onHoldToTalkTouch);
		sendBtn.setOnClickListener(this::onSendClick);
		prohibitText.setOnClickListener(this::onSendProhibitedClick);
		backBtn.setOnClickListener(this::onBackClick);
		if (isWorldChat()) {
			silenceBtn.setOnCheckedChangeListener(this::onSilenceChanged);
			silenceBtn.setChecked(!PreferencesToolkits.isChatMessageToneEnabled(this, "-1"));
		} else {
			groupInfoBtn.setOnClickListener(this::onGroupInfoClick);
			if (groupShareBtn != null) {
				groupShareBtn.setOnClickListener(this::onGroupShareClick);
			}
		}
		bindInputListeners();
		super.setupListListeners(this, listView, messageAdapter);
	}

	/**
	 * Binding runs in a fixed order. The list and adapter are created before the toolbox and face
	 * board, which scroll the list, and before initMessages, which fills it. mediaSelector needs
	 * rootLayout and chatId first, and mention support is set up only for non-world groups.
	 */
	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		setContentView(com.selsatec.chat.R.layout.chatting_list_view_group);
		StatusBarUtils.applyStatusBarHeight(findViewById(com.selsatec.chat.R.id.chatting_status_bar_placeholder));
		StatusBarUtils.setLightStatusBar(this, true);

		titleView = findViewById(com.selsatec.chat.R.id.multi_chatting_list_view_titileView);
		silentIconView = findViewById(com.selsatec.chat.R.id.multi_chatting_list_view_silentIconView);

		// 输入区域绑定
		msgEdit = findViewById(com.selsatec.chat.R.id.multi_chatting_list_view_msgEdit);
		msgEdit.setOnPasteImageListener(this::onPasteImage);
		sendVoiceBtn = findViewById(com.selsatec.chat.R.id.multi_chatting_list_view_sendVoiceBtn);
		holdToTalkBtn = findViewById(com.selsatec.chat.R.id.multi_chatting_list_view_holdToTalkBtn);
		holdToTalkBtn.setText(getLocalizedString("chat_hold_to_talk"));
		msgEditWrapper = findViewById(com.selsatec.chat.R.id.multi_chatting_list_view_msgEditWrapper);
		sendBtn = findViewById(com.selsatec.chat.R.id.multi_chatting_list_view_sendBtn);
		plusBtn = findViewById(com.selsatec.chat.R.id.multi_chatting_list_view_plusBtn);

		// 顶栏子元素
		backBtn = findViewById(com.selsatec.chat.R.id.multi_chatting_list_view_backBtn);
		prohibitText = findViewById(com.selsatec.chat.R.id.multi_chatting_list_view_prohibitText);
		userHintLayout = findViewById(com.selsatec.chat.R.id.multi_chatting_list_view_userHintForBBS);
		TextView userHintText = findViewById(com.selsatec.chat.R.id.multi_chatting_list_view_userHintForBBSText);
		if (userHintText != null) {
			userHintText.setText(getLocalizedString("chat_world_hint"));
		}
		silenceLayout = findViewById(com.selsatec.chat.R.id.multi_chatting_list_view_silenceLayout);
		silenceBtn = findViewById(com.selsatec.chat.R.id.multi_chatting_list_view_silenceBtn);
		groupInfoLayout = findViewById(com.selsatec.chat.R.id.widget_title_viewGroupInfoLayout);
		groupInfoBtn = findViewById(com.selsatec.chat.R.id.widget_title_right_viewGroupInfoBtn);
		groupShareBtn = findViewById(com.selsatec.chat.R.id.widget_title_right_groupShareBtn);
		if (groupShareBtn != null) {
			groupShareBtn.setContentDescription(getLocalizedString("group_share"));
		}

		// 根据聊天室类型调整UI
		if (isWorldChat()) {
			silenceLayout.setVisibility(View.VISIBLE);
			groupInfoLayout.setVisibility(View.GONE);
			userHintLayout.setVisibility(View.VISIBLE);
		} else {
			silenceLayout.setVisibility(View.GONE);
			groupInfoLayout.setVisibility(View.VISIBLE);
			userHintLayout.setVisibility(View.GONE);
			updateTitle(this.chatName);
		}

		// 消息列表
		listView = findViewById(com.selsatec.chat.R.id.multi_chatting_list_view_listView);
		initListView();

		rootLayout = findViewById(com.selsatec.chat.R.id.multi_chatting_list_view_rootLL);
		bottomContentLayout = findViewById(com.selsatec.chat.R.id.multi_chatting_list_view_bottomContentFL);

		// The 2 is the group chat type used throughout this class.
		mediaSelector = new ImageTempDir(this, rootLayout, chatId, 2, 9);

		initToolbox();
		initFacePanel();

		initMessages();
		registerProhibitObserver();

		if (!isWorldChat()) {
			initAtMention();
		}
	}

	/**
	 * Creates the mention helper for this group and forwards every text change in the edit field
	 * to it, so it can track inserted and deleted mentions. Its listener applies the edits the
	 * helper asks for directly to the field's editable text.
	 */
	private void initAtMention() {
		atMentionHelper = new AtMentionHelper(this, chatId);

		TextWatcher atTextWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
				if (atMentionHelper != null) {
					atMentionHelper.beforeTextChanged(sequence, start, count, after);
				}
			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
				if (atMentionHelper != null) {
					atMentionHelper.onTextChanged(sequence, start, before, count);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (atMentionHelper != null) {
					atMentionHelper.afterTextChanged(s);
				}
			}
		};

		msgEdit.addTextChangedListener(atTextWatcher);

		AtMentionHelper.AtMentionListener atMentionListener = new AtMentionHelper.AtMentionListener() {
			@Override
			public void onDeleteMention(int atPos, int atTextLen) {
				msgEdit.getEditableText().replace(atPos, atPos + atTextLen - 1, "");
			}

			@Override
			public void onInsertMention(String insertedText, int atPos, int atTextLen) {
				msgEdit.getEditableText().insert(atPos, insertedText);
			}
		};

		atMentionHelper.setListener(atMentionListener);
	}

	private void bindInputListeners() {
		// The keyboard and emoji board are hidden first. When the toolbox is closed, opening it is
		// delayed 50 ms so the keyboard dismissal starts before the panel takes the space; an open
		// toolbox is toggled shut at once.
		plusBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppInfoUtils.hideKeyboard(getActivity(), msgEdit);
				faceBoard.hideToolBox();
				if (toolboxPanel.isShowing()) {
					toggleToolboxAndScroll();
				} else {
					bottomContentLayout.postDelayed(() -> {
						toggleToolboxAndScroll();
					}, 50);
				}
			}

			private void toggleToolboxAndScroll() {
				toolboxPanel.toggle();
				messageAdapter.scrollToBottom();
			}
		});

		msgEdit.setOnClickListener(this::onInputClick);
		msgEdit.setOnFocusChangeListener(this::onInputFocusChange);

		msgEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
				refreshSendButtons();
			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
				refreshSendButtons();
			}

			@Override
			public void afterTextChanged(Editable s) {
				refreshSendButtons();
				saveDraft();
			}

			// Shows the send button in place of the plus button whenever the field holds any text,
			// and the plus button when the field is empty. afterTextChanged also saves the draft
			// on each edit.
			private void refreshSendButtons() {
				String editContent = msgEdit.getText().toString();
				if (editContent != null && editContent.length() > 0) {
					sendBtn.setVisibility(View.VISIBLE);
					plusBtn.setVisibility(View.GONE);
				} else {
					sendBtn.setVisibility(View.GONE);
					plusBtn.setVisibility(View.VISIBLE);
				}
			}
		});

		listView.setOnTouchListener(this::onListTouch);
	}

	/**
	 * Maps toolbox item ids to actions and closes the panel after each one: 1 album, 2 camera, 3
	 * file picker, 4 short video after camera permission, 6 location, 7 contact card, 8 group
	 * card, 9 member picker for mentions, 10 red packet. Ids with no case do nothing. Request
	 * codes 1006, 1011 and 1015 are answered in onActivityResult.
	 */
	private void initToolbox() {
		toolboxPanel = new ChatPlusMenuBase(this, bottomContentLayout) {
			@Override
			protected void onItemClick(int item) {
				switch (item) {
					case 1:
						mediaSelector.openAlbum();
						hide();
						break;
					case 2:
						mediaSelector.openCamera();
						hide();
						break;
					case 3:
						FileSendHelper.openFilePicker(GroupChattingActivity.this);
						hide();
						break;
					case 4:
						PermissionHelper.checkCameraPermission(GroupChattingActivity.this, (obs, o) -> {
							startShortVideoRecord(obs, o);
						}, null);
						hide();
						break;
					case 10:
						showRedPacketSheet();
						hide();
						break;
					case 6:
						Intent locationIntent = ActivityIntents.createGetLocationIntent(getActivity());
						ActivityCompat.startActivityForResult(getActivity(), locationIntent, 1015, null);
						hide();
						break;
					case 7:
						Intent cardIntent = ContactsFlutterActivity.createSelectionIntent(getActivity(), chatType, chatId);
						ActivityCompat.startActivityForResult(getActivity(), cardIntent, 1011, null);
						hide();
						break;
					case 8:
						Intent imCardIntent = GroupsFlutterActivity.createSelectionIntent(getActivity(), chatType, chatId);
						ActivityCompat.startActivityForResult(getActivity(), imCardIntent, 1011, null);
						hide();
						break;
					case 9:
						if (atMentionHelper != null) {
							atMentionHelper.showMemberPicker(true);
						}
						hide();
						break;
				}
			}

			// Hides the red packet item in the world chat.
			@Override
			protected boolean shouldHideRedPacket() {
				return isWorldChat();
			}
			private void startShortVideoRecord(Observable observable, Object data) {
				Intent intent = ActivityIntents.createShortVideoRecordIntent(getActivity());
				ActivityCompat.startActivityForResult(getActivity(), intent, 1006, null);
			}
		};
	}

	/**
	 * Binds the emoji board to the edit field. When the board opens, it closes the toolbox and
	 * forces keyboard mode without opening the keyboard, and the face button's icon alternates
	 * between the keyboard and face drawables as the board opens and closes.
	 */
	private void initFacePanel() {
		openFaceBtn = (Button) findViewById(com.selsatec.chat.R.id.multi_chatting_list_view_openFaceBtn);
		faceBoard = (FaceBoardView) findViewById(com.selsatec.chat.R.id.i_faceboard);
		faceBoard.setInputEt(msgEdit);
		super.setupFaceBoard(this, faceBoard, msgEdit);

		faceBoard.setOnToolBoxListener(new FaceBoardView.ToolBoxListener() {
			@Override
			public void onToolBoxShown() {
				toolboxPanel.hide();
				messageAdapter.scrollToBottom();

				// 展开表情面板时，如果当前在语音模式，则切回键盘模式
				if (voiceMode) {
					voiceMode = false;
					holdToTalkBtn.setVisibility(View.GONE);
					msgEditWrapper.setVisibility(View.VISIBLE);
					applyButtonTheme(sendVoiceBtn, com.selsatec.chat.R.drawable.bbs_chatting_sendvoice_btn);
				}

				applyButtonTheme(openFaceBtn, com.selsatec.chat.R.drawable.bbs_chatting_keyboard_btn);
			}

			@Override
			public void onToolBoxHidden() {
				messageAdapter.scrollToBottom();
				applyButtonTheme(openFaceBtn, com.selsatec.chat.R.drawable.bbs_chatting_face_btn);
			}
		});

		openFaceBtn.setOnClickListener(faceBoard.createToolClickListener(1));

		// 初始化按钮颜色
		applyButtonTheme(sendVoiceBtn, com.selsatec.chat.R.drawable.bbs_chatting_sendvoice_btn);
		applyButtonTheme(openFaceBtn, com.selsatec.chat.R.drawable.bbs_chatting_face_btn);
		applyButtonTheme(plusBtn, com.selsatec.chat.R.drawable.bbs_chatting_plus_btn);
	}

	/**
	 * The list created here is a placeholder until initMessages replaces it with the provider's
	 * list.
	 */
	private void initListView() {
		if (messageList == null) {
			messageList = new ArrayListObservable();
		}

		unreadBalloonHelper = new UnreadBalloonHelper(this, com.selsatec.chat.R.id.multi_chatting_list_view_unreadBallonBtn) {
			@Override
			protected void onBalloonClick() {
				if(messageAdapter != null)
					messageAdapter.scrollToBottom();
			}
		};

		// chatType is already 2 here, because onCreate sets it before the base class runs.
		messageAdapter = new GroupMessageAdapter(this, listView, chatType, chatId);
		listView.setAdapter(messageAdapter);
	}
	
	/**
	 * Mute countdown updates from this group's tracker go to onProhibitStateChanged, and onDestroy
	 * clears this observer again.
	 */
	private void registerProhibitObserver(){
		MuteTrackerRegistry.getInstance().getTracker(chatId)
				.setObserver(this::onProhibitStateChanged);
	}

	/**
	 * Resets the paging state, attaches the change observer to the provider's list and hands its
	 * backing data list to the adapter. It then either highlights a target message once or scrolls
	 * to the bottom.
	 */
	private void initMessages() {
		hasMoreHistory = true;
		loadingMore = false;
		historyReady = false;
		messageObserver = createMessageObserver();
		messageList = getChatService().getGroupMessagesProvider().getObservable(this, chatId);
		messageList.addDataObserver(messageObserver);
		messageAdapter.setData(messageList.getDataList());
		messageAdapter.notifyDataSetChanged();
		if (!doHighlightOnce(listView)) {
			messageAdapter.scrollToBottomDeferred();
		}
		// historyReady is set in a posted task, so it turns true only after work already queued on
		// the list's message queue. This keeps the initial positioning from triggering onReachTop
		// paging.
		listView.post(() -> historyReady = true);
	}

	/**
	 * Group adapter that adds position guarding, sender names, resend, call records, paging at the
	 * top, mention on long click and red packet handling to the shared base adapter.
	 */
	class GroupMessageAdapter extends com.selsatec.chat.logic.chat_root.BaseChatAdapter {

		public GroupMessageAdapter(Activity context, ListView listView, int chatType, String chatId) {
			super(context, listView, chatType, chatId, false);
		}

		@Override
		public int getItemViewType(int position) {
			// Positions past the end of the current data list return -1 here, and null from
			// getView, instead of reaching the base adapter.
			if (!isValidPosition(position)) {
				return -1;
			}
			return super.getItemViewType(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (!isValidPosition(position)) {
				return null;
			}
			return super.getView(position, convertView, parent);
		}

		@Override
		protected boolean shouldShowSenderName() {
			return silenced;
		}

		@Override
		protected ArrayListObservable getObservableList() {
			return messageList;
		}

		/**
		 * Forwarded outgoing messages use the forward resend path and stop there. For types 1 and
		 * 6, the failed record is deleted by its protocol fingerprint before MessageResender sends
		 * the message again.
		 */
		@Override
		protected void onResendMessage(com.selsatec.chat.logic.chat_root.model.Message msg) {
			if (msg.isForwardOutgoing()) {
				MessageResendHelper.resendMessage((Activity) context, chatType,
						msg, chatId, null, null);
				return;
			}
			if (msg.getMsgType() == 1 || msg.getMsgType() == 6) {
				doMessageDelete(chatType, msg.getFingerPrintOfProtocal(), chatId);
			}
			MessageResender.resendMessage((Activity) context, chatType, msg, chatId, null);
		}

		/**
		 * Writes a call record into the group only when the call state turns on. callType 1
		 * records a voice call, 2 records a video call, and other types record nothing.
		 */
		@Override
		protected void onMediaStateChanged(int callType, boolean enabled, String sender, String sessionId) {
			if (enabled) {
				if (callType == 1) {
					CallRecordHelper.sendVoiceCallRecord((Activity) context, chatType, chatId, null, sender, sessionId, null);
				} else if (callType == 2) {
					CallRecordHelper.sendVideoCallRecord((Activity) context, chatType, chatId, null, sender, sessionId, null);
				}
			}
		}

		@Override
		protected void onReachTop() {
			// Paging needs history remaining, no load in flight, the first load finished and a
			// non-world chat, so world chats never page back.
			if (hasMoreHistory && !loadingMore && historyReady && !GroupChattingActivity.this.isWorldChat()) {
				GroupChattingActivity.this.loadMoreHistoryIfNeeded();
			}
		}

		@Override
		protected void onReachBottom() {
			if(unreadBalloonHelper != null)
				unreadBalloonHelper.reset();
		}

		@Override
		protected boolean onMessageLongClick(com.selsatec.chat.logic.chat_root.model.Message msg) {
			if (isWorldChat() || atMentionHelper == null) {
				return false;
			}

			if (msg == null || msg.isOutgoing()) {
				return false;
			}

			String sender = msg.getSenderId();
			String displayName = msg.getSenderDisplayName();
			if (displayName == null || displayName.trim().length() == 0) {
				displayName = sender;
			}

			if (sender == null || sender.trim().length() == 0 || displayName == null || displayName.trim().length() == 0) {
				return false;
			}

			msgEdit.requestFocus();
			int curPos = msgEdit.getSelectionStart();
			if (curPos < 0) {
				curPos = msgEdit.getText() != null ? msgEdit.getText().length() : 0;
			}
			atMentionHelper.insertMention(sender, displayName, curPos, true);

			// The cursor moves past the inserted name plus two characters, clamped to the text
			// length; e.g. cursor 5 and name "Amy" give 10.
			int newCursorPos = Math.min(msgEdit.getText().length(), curPos + displayName.length() + 2);
			msgEdit.setSelection(newCursorPos);

			focusInputAndNotify(null);
			return true;
		}

		/**
		 * True only for 0 <= position <= size - 1 of the current data list. An empty list or a
		 * missing observable rejects every position.
		 */
		private boolean isValidPosition(int position) {
			return getObservableList() != null && position >= 0 && position <= getObservableList().getDataList().size() - 1;
		}

		/**
		 * Parses the packet JSON from the message and opens the packet dialog. A missing packet id
		 * gives a warning toast, and invalid JSON gives a format-error toast. For incoming
		 * messages, the sender's display name replaces the sender uid as the shown nickname.
		 */
		@Override
		protected void onRedPacketClicked(com.selsatec.chat.logic.chat_root.model.Message msg, String content) {
			if (content == null || content.isEmpty()) {
				Log.w("GroupChat", "红包消息内容为空");
				return;
			}
			try {
				JSONObject json = JSON.parseObject(content);
				final String packetId = json.getString("packet_id");
				final String senderUid = json.getString("sender_uid");
				final String message = json.getString("message");
				final int packetType = json.getIntValue("type");
				final String exclusiveUid = json.getString("exclusive_uid");

				if (packetId == null || packetId.isEmpty()) {
					WidgetUtils.showToast(GroupChattingActivity.this,
							GroupChattingActivity.this.getLocalizedString("red_packet_id_invalid"),
							WidgetUtils.ToastType.WARN);
					return;
				}

				String senderNick = senderUid;
				if (msg != null && !msg.isOutgoing()) {
					String displayName = msg.getSenderDisplayName();
					if (displayName != null && !displayName.isEmpty()) {
						senderNick = displayName;
					}
				}

				RedPacketDialog dialog = new RedPacketDialog(
						GroupChattingActivity.this, packetId, senderUid, senderNick, message,
						packetType, exclusiveUid);

				dialog.setListener(new RedPacketDialog.RedPacketCallback() {
					// Applies the status reported on opening to the first type 10 message with the
					// same packet_id. It saves that status through persistRedPacketStatus with
					// chat type 2 and redraws through runOnUiThread.
					@Override
					public void onStatusChanged(String packetId, int remoteStatus) {
						Log.i("GroupChat", "【红包】打开红包时查询到最终状态: packetId=" + packetId + ", status=" + remoteStatus);
						if (messageList != null) {
							java.util.List<com.selsatec.chat.logic.chat_root.model.Message> allMessages = messageList.getDataList();
							for (int i = 0; i < allMessages.size(); i++) {
								com.selsatec.chat.logic.chat_root.model.Message m = allMessages.get(i);
								if (m.getMsgType() == 10) {
									try {
										com.alibaba.fastjson.JSONObject msgJson = com.alibaba.fastjson.JSON.parseObject(m.getText());
										String targetPacketId = msgJson.getString("packet_id");
										if (packetId.equals(targetPacketId)) {
											msgJson.put("status", remoteStatus);
											m.setText(msgJson.toJSONString());
											com.selsatec.chat.logic.chat_root.ChatMessageRenderer.persistRedPacketStatus(
													GroupChattingActivity.this, m, remoteStatus, 2);
											runOnUiThread(() -> {
												if (messageAdapter != null) {
													messageAdapter.notifyDataSetChanged();
												}
											});
											Log.i("GroupChat", "【红包】已更新本地红包状态: packetId=" + packetId + ", status=" + remoteStatus);
											break;
										}
									} catch (Exception e) {
										Log.e("GroupChat", "解析红包消息失败", e);
									}
								}
							}
						}
					}

					// After a claim, the tapped message is marked status 2 with the claimed
					// amount. A claim notice is posted to the group with trailing zeros stripped
					// from the amount (1.500 becomes "1.5", null becomes "0") and currency
					// defaulting to USDT. The packet is then refreshed from the server; the first
					// two steps catch their own errors, so a failure there does not stop the later
					// steps.
					@Override
					public void onClaimed(String packetId, BigDecimal claimedAmount, String currency) {
						Log.i("GroupChat", "领取红包成功: packetId=" + packetId + ", amount=" + claimedAmount);
						try {
							if (msg != null) {
								JSONObject msgJson = JSON.parseObject(msg.getText());
								msgJson.put("status", 2);
								msgJson.put("claimed_amount", claimedAmount);
								msg.setText(msgJson.toJSONString());
								if (messageAdapter != null) {
									messageAdapter.notifyDataSetChanged();
								}
							}
						} catch (Exception e) {
							Log.e("GroupChat", "更新红包消息状态失败: " + e.getMessage());
						}

						try {
							UserEntity me = MyApplication.getInstance().getAppHelper().getLocalUser();
							String nickName = me != null && me.getNickname() != null ? me.getNickname()
									: GroupChattingActivity.this.getLocalizedString("red_packet_user");
							String amountStr = claimedAmount != null ? claimedAmount.stripTrailingZeros().toPlainString() : "0";
							String cur = currency != null ? currency : "USDT";
							String noticeContent = GroupChattingActivity.this.getLocalizedFormat(
									"red_packet_claim_notice_format", nickName, amountStr, cur, packetId);
							CallRecordHelper.sendNotice(GroupChattingActivity.this, 2,
									chatId, chatName, noticeContent, null);
						} catch (Exception e) {
							Log.e("GroupChat", "发送红包领取通知失败: " + e.getMessage());
						}

						queueRedPacketRefresh(packetId);
					}

				// The detail sheet reports later status changes. These are applied on the UI
				// thread to the matching type 10 message and persisted the same way as in
				// onStatusChanged.
				@Override
				public void onDetailRequested(String packetId) {
					RedPacketDetailBottomSheet sheet = RedPacketDetailBottomSheet.newInstance(packetId, chatId);
					sheet.setClaimStatusListener((pId, status) -> {
						Log.i("GroupChat", "【红包详情】收到状态更新通知: packetId=" + pId + ", newStatus=" + status);
						runOnUiThread(() -> {
							if (messageList != null) {
								java.util.List<com.selsatec.chat.logic.chat_root.model.Message> allMessages = messageList.getDataList();
								for (int i = 0; i < allMessages.size(); i++) {
									com.selsatec.chat.logic.chat_root.model.Message m = allMessages.get(i);
									if (m.getMsgType() == 10) {
										try {
											com.alibaba.fastjson.JSONObject msgJson = com.alibaba.fastjson.JSON.parseObject(m.getText());
											String targetPacketId = msgJson.getString("packet_id");
											if (pId.equals(targetPacketId)) {
												msgJson.put("status", status);
												m.setText(msgJson.toJSONString());
												com.selsatec.chat.logic.chat_root.ChatMessageRenderer.persistRedPacketStatus(
														GroupChattingActivity.this, m, status, 2);
												if(messageAdapter != null)
													messageAdapter.notifyDataSetChanged();
												Log.i("GroupChat", "【红包详情】已更新本地红包状态: packetId=" + pId + ", newStatus=" + status);
												break;
											}
										} catch (Exception e) {
											Log.e("GroupChat", "解析红包消息失败", e);
										}
									}
								}
							}
						});
					});
					sheet.show(GroupChattingActivity.this.getSupportFragmentManager(), "RedPacketDetailSheet");
				}
				});
					dialog.show();
			} catch (Exception e) {
				Log.e("GroupChat", "解析红包消息失败: " + e.getMessage(), e);
				WidgetUtils.showToast(GroupChattingActivity.this,
						GroupChattingActivity.this.getLocalizedString("red_packet_message_format_error"),
						WidgetUtils.ToastType.WARN);
			}
		}
	}

	/**
	 * Routes each result by request code: 1001, 1002 and 1021 go to the media selector, 1004 to
	 * file sending, 1006 to short video, 1011 to contact or group cards, 1012 to forwarding (after
	 * which multi-select ends), 1015 to location and 1013 to mention picking. For 1007 the screen
	 * closes on result code 2001 or 2002, and 1020 is only logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1001 || 
		    requestCode == 1002 ||
		    requestCode == 1021) {
			mediaSelector.handleActivityResult(requestCode, resultCode, data);
		} else if (requestCode == 1004) {
			FileSendHelper.handleFilePickResult(this, requestCode, resultCode, data, 2, chatId, null);
		} else if (requestCode == 1006) {
			super.handleShortVideoResult(data);
		} else if (requestCode == 1011) {
			super.handleContactCardResult(this, messageAdapter, data);
		} else if (requestCode == 1012) {
			super.handleForwardResult(this, messageAdapter, data);
			super.exitMultiSelectIfActive();
		} else if (requestCode == 1015) {
			super.handleLocationResult(this, data);
		} else if (requestCode == 1007) {
			if (resultCode == 2001 || resultCode == 2002) {
				finish();
			}
		} else if (requestCode == 1013) {
			if (atMentionHelper != null) {
				atMentionHelper.handlePickResult(this, messageAdapter, chatId, data);
				focusInputAndNotify(null);
			}
		} else if (requestCode == 1020) {
			if (resultCode == android.app.Activity.RESULT_OK) {
				android.util.Log.i("GroupChat", "群红包发送成功");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the value is in place before any base-class code runs.
		chatType = 2;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Teardown order: the voice dialog and any live recording go first, which deletes the temp
		// file. Then come playback, the list observer, the mute observer, mention state and the
		// name receiver, with the base class last.
		if (sendVoiceDialog != null) sendVoiceDialog.dismiss();
		resetVoiceState();

		if (messageAdapter != null) {
			messageAdapter.stopVoicePlayback();
		}

		// 解除消息列表上的观察者
		bindMessageList(this.chatId);

		MuteTrackerRegistry.getInstance().getTracker(chatId).setObserver(null);

		if (!isWorldChat()) {
			if (atMentionHelper != null) {
				atMentionHelper.clear();
			}
		}

		// 注销广播监听器，防止内存泄漏
		BroadcastHelper.unregister(this, groupNameReceiver);

		super.onDestroy();
	}

	/**
	 * Looks up the provider's observable for the group again, stores it in messageList and removes
	 * messageObserver from it. It is called only from onDestroy, for detaching.
	 */
	private void bindMessageList(String groupId) {
		messageList = getChatService().getGroupMessagesProvider().getObservable(this, groupId);
		if(messageList != null) {
			if (messageObserver != null) {
				messageList.removeDataObserver(messageObserver);
			}
		}
	}

	@Override
	protected void onPause() {
		// Clears the current chat id and, for regular groups, the realtime observer. It then hides
		// the voice dialog and resets hold-to-talk so no recording survives leaving the screen. In
		// world chats the realtime observer stays set.
		super.onPause();
		// 清除当前聊天对象
		getChatService().setCurrentChatId(null);
		if (!isWorldChat()) {
			getChatService().getRealtimeMessageProvider().setObserver(null);
		}

		if (sendVoiceDialog != null) {
			sendVoiceDialog.hide();
		}

		resetVoiceState();
	}

	@Override
	protected void onResume() {
		// Re-reads the preference behind silenced and redraws only when it changed, and shows the
		// silent icon when message tones are off for this chat. It registers this chat as current
		// with the realtime observer and clears unread counts: the world alarm for the world chat,
		// otherwise this group's count, with the title refreshed from the cached group.
		super.onResume();
		
		StatusBarUtils.setLightStatusBar(this, true);

		boolean newSilenced = PreferencesToolkits.isGroupInviteNotifyEnabled(this, chatId);
		if (newSilenced != silenced) {
			silenced = newSilenced;
			messageAdapter.notifyDataSetChanged();
		}

		silentIconView.setVisibility(!PreferencesToolkits.isChatMessageToneEnabled(this, chatId) ? View.VISIBLE : View.GONE);
		getChatService().setCurrentChatId(chatId);
		getChatService().getRealtimeMessageProvider().setObserver(messageReceivedObserver);
		if (isWorldChat()) {
			getChatService().getAlarmsProvider().getWorldChatAlarm().clearUnread(true);
		} else {
			getChatService().getAlarmsProvider().resetUnreadCount(9, chatId, 0, true);
			GroupEntity chatEntity = getChatService().getGroupsProvider().getGroup(chatId);
			if (chatEntity != null) {
				updateTitle(chatEntity.getG_name());
			}
		}
	}

	@Override
	protected boolean canDeleteForAll(com.selsatec.chat.logic.chat_root.model.Message m) {
		// Control messages can never be deleted for all. Otherwise own messages can be, and in
		// regular groups the owner can delete anyone's messages.
		if (m == null) return false;
		if (m.isControl()) return false;
		return m.isOutgoing() || (!isWorldChat() && GroupCache.isGroupOwner(chatId));
	}

	@Override
	protected boolean canShareToGroup(com.selsatec.chat.logic.chat_root.model.Message m) {
		// Only the owner of a regular group can share, only message types 1, 5 and 6, own messages
		// only once sent (status 1), and only when a fingerprint exists.
		if (isWorldChat()) return false;
		if (m == null || !GroupCache.isGroupOwner(chatId)) return false;
		int type = m.getMsgType();
		if (type != 1 && type != 5 && type != 6) return false;
		if (m.isOutgoing() && m.getSendStatus() != 1) return false;
		return !isFingerprintMissing(m);
	}

	@Override
	protected boolean canRevoke(com.selsatec.chat.logic.chat_root.model.Message m) {
		// Types 90 and 91 are never revocable. The group owner may revoke any incoming message and
		// any own message with status 1, with no time check. Other users may revoke only their own
		// sent messages, subject to canRevokeInTime.
		if (m == null) return false;
		if (m.getMsgType() == 90 || m.getMsgType() == 91) return false;
		if (GroupCache.isGroupOwner(chatId)
				&& ((m.isOutgoing() && m.getSendStatus() == 1) || !m.isOutgoing())) {
			return true;
		}
		if (m.isOutgoing() && m.getSendStatus() == 1) {
			return canRevokeInTime(m);
		}
		return false;
	}

	/**
	 * Prefers the parent fingerprint and falls back to the protocol fingerprint. Returns null when
	 * both are null or blank.
	 */
	private String getFingerPrint(com.selsatec.chat.logic.chat_root.model.Message msg) {
		if (msg == null) {
			return null;
		}
		String fp = msg.getFingerPrintOfParent();
		if (fp == null || fp.trim().isEmpty()) {
			fp = msg.getFingerPrintOfProtocal();
		}
		if (fp == null || fp.trim().isEmpty()) {
			return null;
		}
		return fp;
	}

	private void shareGroupToPeers(String fingerprint) {
		// Runs on a worker thread. Success requires a successful result whose return value reads
		// exactly "1", and the outcome, or any exception, is reported by a toast posted to the UI
		// thread.
		try {
			com.selvanor.framework.dto.DataFromServer result = com.selsatec.chat.network.http.HttpRestHelper.queryGroupSourceFingerprint(chatId, fingerprint);
			boolean ok = result != null && result.isSuccess() && "1".equals(java.lang.String.valueOf(result.getReturnValue()));
			runOnUiThread(() -> showShareResult(ok));
		} catch (Exception e) {
			Log.e(TAG, "加入群共享失败", e);
			runOnUiThread(this::showShareFailed);
		}
	}

	private void showSendProhibited() {
		WidgetUtils.showToast(getActivity(), getResString(com.selsatec.chat.R.string.bbs_send_message_prohibit_hint), WidgetUtils.ToastType.INFO);
	}

	private boolean isFingerprintMissing(com.selsatec.chat.logic.chat_root.model.Message msg) {
		return getFingerPrint(msg) == null;
	}

	private void showShareResult(boolean ok) {
		String msg = getLocalizedString(ok ? "group_share_add_success" : "group_share_add_failed");
		WidgetUtils.showToast(this, msg, ok ? WidgetUtils.ToastType.OK : WidgetUtils.ToastType.WARN);
	}

	private void showShareFailed() {
		WidgetUtils.showToast(this, getLocalizedString("group_share_add_failed"), WidgetUtils.ToastType.WARN);
	}

	// ==================== 事件处理器方法 ====================

	private void onInputClick(View v) {
		messageAdapter.scrollToBottom();
		faceBoard.hideToolBox();
		toolboxPanel.hide();
	}

	private void onInputFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			faceBoard.hideToolBox();
			toolboxPanel.hide();
		}
	}

	private boolean onListTouch(View v, MotionEvent event) {
		// Any down, move or up event on the list hides the keyboard and both panels. Returning
		// false lets the list still scroll and handle the touch itself.
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {
			AppInfoUtils.hideKeyboard(this, msgEdit);
			toolboxPanel.hide();
			faceBoard.hideToolBox();
		}
		return false;
	}

	private void onToggleVoiceClick(View v) {
		toggleVoiceMode();
	}

	private boolean onHoldToTalkTouch(View v, MotionEvent event) {
		// 检查是否被禁言
		if (MuteTrackerRegistry.getInstance().getTracker(chatId).isProhibited()) {
			showSendProhibited();
			return true;
		}

		int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// 按住时震动
				SleepTimerDialog.vibrateLight(getActivity());
				inCancelZone = false;
				touchState = 0;
				holdToTalkBtn.setText(getLocalizedString("chat_release_send"));
				holdToTalkBtn.setPressed(true);
				// 请求录音权限
				requestRecordPermission();
				break;
			case MotionEvent.ACTION_MOVE: {
				// 检查触摸位置
				int state = voiceTouchHelper != null ? voiceTouchHelper.hitTest(event) : 0;
				boolean shouldAlert = state == 1 || state == 2;
				int newState = shouldAlert ? state : 0;
				boolean isCancel = newState != 0;
				if (isCancel && touchState != newState) {
					SleepTimerDialog.vibrateHeavy(getActivity());
				}
				touchState = newState;
				if (isCancel) {
					inCancelZone = true;
					holdToTalkBtn.setText(getLocalizedString("chat_release_cancel"));
					setVoiceLevel(newState);
				} else {
					inCancelZone = false;
					holdToTalkBtn.setText(getLocalizedString("chat_release_send"));
					setVoiceLevel(state);
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				// 松开手指，发送或取消语音
				holdToTalkBtn.setText(getLocalizedString("chat_hold_to_talk"));
				holdToTalkBtn.setPressed(false);
				// The release decision uses hitTestActive on the up event rather than the last
				// move state, so the finger's position at release decides.
				boolean isCancel = voiceTouchHelper != null && voiceTouchHelper.hitTestActive(event) != 0;
				inCancelZone = isCancel;
				touchState = 0;
				if (inCancelZone) {
					cancelVoiceRecording();
					WidgetUtils.showToast(getActivity(), getLocalizedString("chat_send_cancelled"), WidgetUtils.ToastType.INFO);
				} else {
					finishVoiceRecording();
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL:
				holdToTalkBtn.setText(getLocalizedString("chat_hold_to_talk"));
				holdToTalkBtn.setPressed(false);
				touchState = 0;
				cancelVoiceRecording();
				break;
			default:
				return false;
		}
		return true;
	}

	private void onSendClick(View v) {
		// Guards against muting and double submission, and captures the text before sending. The
		// button stays locked until the send callback or a 10000 ms timeout arrives for the latest
		// seq. E.g. if send 3 times out and send 4 starts, send 3's late callback leaves the lock
		// alone.
		if (MuteTrackerRegistry.getInstance().getTracker(chatId).isProhibited()) {
			showSendProhibited();
			return;
		}
		if (sendingMessage) {
			WidgetUtils.showToast(getActivity(), getLocalizedString("chat_sending_wait"), WidgetUtils.ToastType.WARN);
			return;
		}
		final String sendText = msgEdit.getText() != null ? msgEdit.getText().toString() : "";
		sendingMessage = true;
		final int seq = ++sendSeq;
		sendBtn.setEnabled(false);
		sendBtn.postDelayed(() -> {
			if (sendSeq == seq) {
				sendingMessage = false;
				sendBtn.setEnabled(true);
			}
		}, 10000);
		sendTextMessage(new MessageObserver() {
			// Locates the sent message and clears the field only if it still holds the sent text,
			// so typing done in the meantime survives. It then clears the quote, counts the
			// message in the mute tracker and clears mentions.
			@Override
			public void onUpdate(Observable observable, Object obj) {
				if (sendSeq == seq) {
					sendingMessage = false;
					sendBtn.setEnabled(true);
				}
				if (obj instanceof com.selsatec.chat.logic.chat_root.model.Message && messageAdapter != null) {
					messageAdapter.locateMessage((com.selsatec.chat.logic.chat_root.model.Message) obj);
				}
				// 仅当输入框内容仍为本次发送的文本时才清空
				if (msgEdit.getText() != null && sendText.equals(msgEdit.getText().toString())) {
					msgEdit.setText("");
				}
				if (messageHelper != null) {
					messageHelper.clearQuote();
				}
				MuteTrackerRegistry.getInstance().getTracker(chatId).recordMessage();
				if (!isWorldChat() && atMentionHelper != null) {
					atMentionHelper.clear();
				}
			}
		});
	}

	private void onSendProhibitedClick(View v) {
		showSendProhibited();
	}

	private void onBackClick(View v) {
		finish();
	}

	private void onSilenceChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked means the world channel, keyed "-1" in preferences, is muted. Its message tone
		// is turned off, and the switch's background and gravity follow the state.
		if (isChecked) {
			PreferencesToolkits.setChatMessageTone(getActivity(), false, "-1");
			silenceBtn.setBackgroundResource(com.selsatec.chat.R.drawable.multi_chatting_list_view_silence_on);
			silenceBtn.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			WidgetUtils.showToast(getActivity(), getLocalizedString("chat_world_muted"), WidgetUtils.ToastType.OK);
		} else {
			PreferencesToolkits.setChatMessageTone(getActivity(), true, "-1");
			silenceBtn.setBackgroundResource(com.selsatec.chat.R.drawable.multi_chatting_list_view_silence_off);
			silenceBtn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			WidgetUtils.showToast(getActivity(), getLocalizedString("chat_world_unmuted"), WidgetUtils.ToastType.OK);
		}
	}

	private void onGroupInfoClick(View v) {
		GroupLookupTask.openGroupInfo(getActivity(), chatId, null);
	}

	private void onGroupShareClick(View v) {
		// Opens the group media screen with the cached group notice as its description, or an
		// empty string when the group or notice is missing.
		GroupEntity group = MyApplication.getInstance().getAppHelper().getGroupsProvider().getGroup(chatId);
		String desc = "";
		if (group != null && group.getG_notice() != null) {
			desc = group.getG_notice();
		}
		Intent intent = GroupMediaFlutterActivity.createIntent(this, chatId, desc);
		startActivity(intent);
	}

	// 禁言倒计时状态更新：[状态, 剩余秒数]
	private void onProhibitStateChanged(Observable o, Object arg) {
		// Ignores anything that is not a two-element int array. State 0 shows the label starting
		// at 30, state 1 hides it with a prohibit-cancel toast, and state 2 shows array[1]; other
		// states change nothing.
		int[] array = (int[]) arg;
		if (array == null || array.length != 2) return;
		if (array[0] == 0) {
			prohibitText.setVisibility(View.VISIBLE);
			prohibitText.setText(String.valueOf(30));
		} else if (array[0] == 1) {
			prohibitText.setVisibility(View.GONE);
			WidgetUtils.showToast(this, getResString(com.selsatec.chat.R.string.bbs_send_message_prohibit_cancel), WidgetUtils.ToastType.OK);
		} else if (array[0] == 2) {
			if (prohibitText.getVisibility() != View.VISIBLE) {
				prohibitText.setVisibility(View.VISIBLE);
			}
			prohibitText.setText(String.valueOf(array[1]));
		}
	}

	// 粘贴图片回调，类型 2 表示群聊
	private void onPasteImage(ClipData.Item item) {
		ClipboardImageHelper.showPastePreview(this, ClipboardImageHelper.loadClipboardBitmap(this, item), chatId, 2);
	}

	// ==================== 事件处理器方法结束 ====================

	/**
	 * 追加历史消息到列表顶部
	 * 保持当前滚动位置不变，通过 setSelectionFromTop 恢复精确位置
	 * @param older 旧消息列表
	 */
	private void appendHistory(ArrayList<com.selsatec.chat.logic.chat_root.model.Message> older) {
		if (older != null && older.size() > 0) {
			// The first visible position and the top child's pixel offset are captured before
			// prepending. After n older messages land above, the same row sits at firstVisPos + n;
			// e.g. row 3 with 20 prepended is restored at 23 with the same offset.
			int firstVisPos = listView.getFirstVisiblePosition();
			View topChild = listView.getChildAt(0);
			int topOffset = (topChild != null) ? topChild.getTop() : 0;

			getChatService().getGroupMessagesProvider().prependMessages(messageList, older);
			messageAdapter.notifyDataSetChanged();

			// 滚动到插入前第一条可见消息的位置，像素级精确恢复
			listView.setSelectionFromTop(firstVisPos + older.size(), topOffset);
		}
		// 不足一页（20条）则本地也没有更多数据
		if (older == null || older.size() < 20) {
			hasMoreHistory = false;
		}
		// Cleared on the UI thread in every case, which reopens paging for the next onReachTop.
		loadingMore = false;
	}

	/**
	 * 从本地加载一页历史消息（后台线程调用）
	 */
	private void loadHistory(long beforeTs) {
		// Queries up to 20 messages older than beforeTs on the calling worker thread and hands
		// them to appendHistory on the UI thread. This page size must match the threshold of 20
		// used there.
		ArrayList<com.selsatec.chat.logic.chat_root.model.Message> older =
				getChatService().getGroupMessagesProvider().queryMessages(GroupChattingActivity.this, chatId, beforeTs, 20);
		runOnUiThread(() -> appendHistory(older));
	}

	/**
	 * 刷新消息列表并滚动到底部（群红包消息发送成功后调用）
	 */
	private void notifyAdapterAndScrollBottom() {
		// Used after a red packet message is stored locally, and selects the last row.
		if (messageAdapter != null) {
			messageAdapter.notifyDataSetChanged();
			if (listView != null && messageAdapter.getCount() > 0) {
				listView.setSelection(messageAdapter.getCount() - 1);
			}
		}
	}

	/**
	 * 发送失败时刷新消息列表
	 */
	private void notifyAdapterFailed() {
		if (messageAdapter != null) {
			messageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 通过IM通道发送群红包消息（后台线程调用）
	 */
	private void sendRedPacketMessage(MsgBody4Group msgBody, String fingerPrint, String packetId, String senderId, String packetInfo) {
		// Serialises the body with Gson and sends it through ImSender, where a return code of 0 is
		// success. Only then is a local type 10 message built with both fingerprints set to the
		// sent one and status 1, added to the group provider and shown. A group alarm follows,
		// with the group name when known. Other codes only redraw.
		String json = new Gson().toJson(msgBody);
		int code = ImSender.sendData("0", json, true, fingerPrint, 44);
		Log.i("GroupChat", "群红包消息IM发送结果: code=" + code + ", packetId=" + packetId);

		if (code == 0) {
			com.selsatec.chat.logic.chat_root.model.Message packetMsg = new com.selsatec.chat.logic.chat_root.model.Message(
					senderId, "我", System.currentTimeMillis(), packetInfo, 10);
			packetMsg.setFingerPrintOfProtocal(fingerPrint);
			packetMsg.setFingerPrintOfParent(fingerPrint);
			packetMsg.setSendStatus(1);
			MyApplication.getInstance().getAppHelper().getGroupMessagesProvider().addMessage(this, chatId, packetMsg);

			runOnUiThread(this::notifyAdapterAndScrollBottom);

			String groupName = null;
			try {
				GroupEntity ge = getChatService().getGroupsProvider().getGroup(chatId);
				if (ge != null) {
					groupName = ge.getG_name();
				}
			} catch (Exception ignore) {
			}
			com.selsatec.chat.cache.AlarmCache.newGroupAlarm(
					this, 10, chatId, groupName, packetInfo);
		} else {
			Log.w("GroupChat", "群红包消息IM发送失败: code=" + code);
			runOnUiThread(this::notifyAdapterFailed);
		}
		Log.i("GroupChat", "群红包消息已通过IM通道发送: packetId=" + packetId + ", code=" + code);
	}

	private void createRedPacket(String res) {
		// Turns the server's create response into the packet JSON carried by the IM message. It
		// fills amount "0", currency USDT and a default blessing when these are absent, and starts
		// at status 1. The message is sent on a new thread with a fresh fingerprint and the
		// sender's group nickname; parse failures are only logged.
		Log.i("GroupChat", "群红包发送成功: " + res);
		try {
			com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSON.parseObject(res);
			String packetId = json.getString("packet_id");
			String amount = json.getString("amount");
			String currency = json.getString("currency");
			String message = json.getString("message");

			// 构建IM消息格式的红包JSON
			com.alibaba.fastjson.JSONObject imPacketJson = new com.alibaba.fastjson.JSONObject();
			imPacketJson.put("packet_id", packetId);
			imPacketJson.put("amount", amount != null ? amount : "0");
			imPacketJson.put("currency", currency != null ? currency : "USDT");
			imPacketJson.put("message", message != null ? message : "恭喜发财，大吉大利");
			imPacketJson.put("status", 1);

			final String packetInfo = imPacketJson.toJSONString();

			final String fingerPrint = Protocal.genFingerPrint();
			final String senderId = SessionManager.getInstance().getCurrentLoginInfo().getLoginUserId();
			final String senderName = GroupCache.getGroupMemberNickname(this, chatId);
			final MsgBody4Group msgBody = MsgBody4Group.constructGroupChatMsgBody(
					10, senderId, senderName, chatId, packetInfo, fingerPrint, null);

			new Thread(() -> {
				sendRedPacketMessage(msgBody, fingerPrint, packetId, senderId, packetInfo);
			}).start();

		} catch (Exception e) {
			Log.e("GroupChat", "发送群红包IM消息失败: " + e.getMessage(), e);
		}
	}

	private void refreshAdapter() {
		if (messageAdapter != null) {
			messageAdapter.notifyDataSetChanged();
		}
	}

	private void refreshRedPacketStatusAsync(final String packetId) {
		// Runs on a worker thread and asks the server about the packet with the login token. For a
		// response code of 0, it writes status, claimed_count and total_count (taken from "count")
		// into the first matching type 10 message on the UI thread, then redraws.
		try {
			com.selvanor.framework.dto.DataFromServer result =
					com.selsatec.chat.network.http.HttpRestHelper.openRedPacket(packetId, getLoginToken());
			if (result != null && result.isSuccess() && result.getReturnValue() != null) {
				com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSON.parseObject(result.getReturnValue().toString());
				if (json.getIntValue("code") == 0) {
					int newStatus = json.getIntValue("status");
					int claimedCount = json.getIntValue("claimed_count");
					int totalCount = json.getIntValue("count");

					runOnUiThread(() -> {
					java.util.List<com.selsatec.chat.logic.chat_root.model.Message> messages = messageList.getDataList();
					for (com.selsatec.chat.logic.chat_root.model.Message msg : messages) {
						if (msg.getMsgType() == 10) {
							try {
								com.alibaba.fastjson.JSONObject packetJson = com.alibaba.fastjson.JSON.parseObject(msg.getText());
								if (packetId.equals(packetJson.getString("packet_id"))) {
									packetJson.put("status", newStatus);
									packetJson.put("claimed_count", claimedCount);
									packetJson.put("total_count", totalCount);
									msg.setText(packetJson.toJSONString());
									Log.d("GroupChat", "【红包】已更新红包状态: " + packetId + " -> status=" + newStatus);
									break;
								}
							} catch (Exception e) {
								Log.e("GroupChat", "解析红包消息失败: " + e.getMessage());
							}
						}
					}
					refreshAdapter();
					});
				}
			}
		} catch (Exception e) {
			Log.e("GroupChat", "刷新红包状态异常: " + e.getMessage());
		}
	}

	private void startVoiceRecording(Observable obs, Object o) {
		// 停止正在播放的语音消息
		if (messageAdapter != null) {
			messageAdapter.stopVoicePlayback();
		}

		try {
			// 初始化录音器并开始录音
			voiceRecorder = new com.selsatec.android.VoiceRecorder(getActivity());
			String fileName = "temp_" + System.currentTimeMillis();
			voiceFilePath = AudioDuration.getVoiceDir(getActivity()) + AudioDuration.buildFileName(fileName);

			// 开始录音
			voiceRecorder.start(voiceFilePath);
			initVoiceHelper();
		} catch (Exception ex) {
			stopVoiceMeter();
			Log.e(TAG, "按住说话-开始录音失败：" + ex.getMessage(), ex);
			WidgetUtils.showToast(getActivity(), getLocalizedString("chat_record_start_failed"), WidgetUtils.ToastType.WARN);
		}
	}

	private String getLoginToken() {
		// Uses the access token unless it is null, empty or "N/A". Only then does it fall back to
		// the saved login info, and only for login type 1. If neither applies, the original value
		// is returned as it is.
		String token = TokenManager.getInstance().getAccessToken();
		if (token != null && !token.isEmpty() && !"N/A".equals(token)) {
			return token;
		}
		try {
			LoginInfoToSave loginInfo = PreferencesToolkits.getLoginInfo(this);
			if (loginInfo != null && loginInfo.getLoginType() == 1) {
				token = loginInfo.getToken();
			}
		} catch (Exception e) {
			Log.e("GroupChat", "获取token失败", e);
		}
		return token;
	}

	// 以当前最早一条消息的时间为界，后台加载更早的一页历史消息
	private void loadMoreHistoryIfNeeded() {
		// Uses the date of the message at index 0 as the boundary for the next page. An empty or
		// missing list clears the flag again, since there is nothing to page from.
		if (loadingMore || !hasMoreHistory) {
			return;
		}
		loadingMore = true;
		if (messageList != null && !messageList.getDataList().isEmpty()) {
			long oldestTs = ((com.selsatec.chat.logic.chat_root.model.Message) messageList.getDataList().get(0)).getDate();
			new Thread(() -> {
				loadHistory(oldestTs);
			}).start();
		}
		else {
			loadingMore = false;
		}
	}

	private void stopVoiceMeter() {
		// Releases the meter dialog but keeps the field set, so initVoiceHelper reuses the same
		// instance next time.
		if (voiceTouchHelper != null) {
			voiceTouchHelper.release();
		}
	}

	private void showRedPacketSheet() {
		// Falls back to 10 members when the group or its count is missing or unparseable. The
		// sheet's result string goes to createRedPacket.
		int memberCount = 10;
		try {
			GroupEntity ge = getChatService().getGroupsProvider().getGroup(chatId);
			if (ge != null && ge.getG_member_count() != null) {
				memberCount = Integer.parseInt(ge.getG_member_count());
			}
		} catch (Exception e) {
			Log.e("GroupChat", "获取群成员数量失败", e);
		}
		RedPacketSendBottomSheet sheet = RedPacketSendBottomSheet.newGroupInstance(chatId, memberCount);
		sheet.setPacketListener(res -> {
			GroupChattingActivity.this.createRedPacket(res);
		});
		sheet.show(getSupportFragmentManager(), "GroupRedPacketSendBottomSheet");
	}

	/**
	 * 群红包领取通知到达后，后台从服务器拉取该红包的最新状态并更新本地消息列表。
	 *
	 * @param packetId 被领取的红包 ID
	 */
	private void queueRedPacketRefresh(String packetId) {
		// Empty ids and an unset list are ignored. Otherwise the server lookup runs on a new
		// thread.
		if (packetId == null || packetId.isEmpty()) return;
		if (messageList == null || messageList.getDataList() == null) return;
		new Thread(() -> refreshRedPacketStatusAsync(packetId)).start();
	}
}
