/*
 * Base screen shared by every chat view, built on DataLoadableActivity. It keeps per-chat drafts,
 * scrolls to and flashes a message found by fingerprint, and builds the long-press popup menu for
 * copy, revoke, delete, forward, quote, favorite, multi-select and meetings. It also handles the
 * results of the contact-card, forward, location and short-video pickers, and sends revoke and
 * delete-for-all commands. The fields chatType and chatId choose the store for every lookup: types
 * 0 and 1 use the messages provider and type 2 uses the group messages provider. Lifecycle order
 * matters: onCreate builds the wake lock and QuoteResolver, onResume acquires the lock and
 * restores the draft, and onPause saves the draft and releases the lock.
 */
package com.selsatec.chat.logic.chat_root;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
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

import app.chat.util.ActivityIntents;
import app.chat.util.BroadcastHelper;
import app.chat.util.CommonUtils;
import app.chat.util.PreferencesToolkits;
import app.chat.util.Translator;

import app.config.AppConfig;

import chat.shortvideo.ShortVideoSender;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.MessagesProvider;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.chat_root.face.FaceBoardView;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FaceEntity;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.MeetingMessage;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetConfirmDialog;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilterFactory;
import com.selsatec.chat.logic.favorite.ChatFavoritesStore;
import com.selsatec.chat.logic.main.ForwardTargetFlutterActivity;
import com.selsatec.chat.logic.meeting.MeetingFlutterActivity;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.RevokedMeta;
import com.selvanor.framework.dto.DataFromServer;
import com.google.gson.Gson;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Observable;
import java.util.Observer;

import chatlogic.QuoteResolver;
import chatlogic.RevokeHelper;
import chatlogic.WaitingDialog;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import common.AppInfoUtils;

import util.StringUtils;

import emoji.EmojiRenderer;

import app.widget.popup.AlarmMenuItem;
import app.widget.popup.AlarmPopupMenu;

/**
 * 所有聊天界面的桥
 * 
 */
public abstract class AbstractChattingActivity extends DataLoadableActivity
{
	private static final String TAG = AbstractChattingActivity.class.getSimpleName();
	
	/** 屏幕保持常亮 */
	private PowerManager powerManager = null;
	/**
	 * Created in onCreate, acquired in onResume and released in onPause, so the screen stays on
	 * only while this chat is in the foreground.
	 */
	private PowerManager.WakeLock wakeLock = null;
	
	/** 长按弹出菜单的各菜单项id */
	protected final int menuCopy = 1;
	/**
	 * These ids are the case labels of the switch in onPopupMenuItemSelected. They must stay
	 * distinct constant values; a duplicate would send two menu entries to one action.
	 */
	protected final int menuRevoke = 2;
	protected final int menuDelete = 3;
	protected final int menuForward = 4;
	protected final int menuQuote = 5;
	protected final int menuMultiSelect = 6;
	protected final int menuGroupShare = 7;
	protected final int menuFavorite = 8;
	protected final int menuViewMeeting = 9;
	/**
	 * Raw screen coordinates of the last ACTION_DOWN, written by dispatchTouchEvent. The
	 * long-press popup menu is anchored at this point.
	 */
	protected Point touchPoint = new Point();
	/**
	 * While true, item clicks and long presses toggle selection instead of opening the menu, and
	 * the back key leaves this mode instead of closing the screen.
	 */
	protected boolean multiSelectMode = false;
	/**
	 * Insertion order is the order the user ticked messages, and forwardSelectedMessages copies
	 * the set in that order. The set only ever receives forward-enabled messages.
	 */
	protected final LinkedHashSet selectedMessages = new LinkedHashSet(); // 保持选中顺序
	/**
	 * Stays -1 until a subclass sets it. Every branch here only acts on 0, 1 or 2; any other value
	 * makes lookups return null or log a warning.
	 */
	protected int chatType = -1;
	public String chatId = null; // 好友聊天时是好友的id，群组聊天人时是群id
	protected String chatName = null;
	protected WaitingDialog waitingTask = null;
	/**
	 * Fingerprint of a message to flash once. It is read from the launching intent in
	 * onDataLoaded0 and cleared from the message again in onDestroy.
	 */
	protected String highlightFingerprint = null;
	/**
	 * Built in onCreate. onMessageQuote does nothing while it is still null.
	 */
	public QuoteResolver messageHelper = null;
	/**
	 * Registered in registerReceivers and unregistered in onDestroy. The same pairing holds for
	 * revokeReceiver.
	 */
	private BroadcastReceiver mapPreviewReceiver = null;
	protected  BroadcastReceiver revokeReceiver = null;
	
	/**
	 * Subclass hook that may return null. Callers here check for null before scrolling or leaving
	 * multi-select.
	 */
	protected abstract BaseChatAdapter getChatAdapter();

	static String getLogTag() {
		return TAG;
	}

	@Override
	protected void onDataLoaded0() {
		// Runs after the data load, so the extra is taken from the intent that started this
		// screen; a missing extra leaves the field null and doHighlightOnce does nothing.
		highlightFingerprint = getIntent().getStringExtra("__highlight_msg_fp__");
	}

	protected String getLocalizedString(String key) {
		return Translator.translate(this, key);
	}

	protected String getLocalizedFormat(String key, Object... args) {
		return Translator.formatText(this, key, args);
	}

	/**
	 * Subclass hook for the message input box; a null result turns off draft handling and
	 * focusInputAndNotify.
	 */
	protected abstract EditText getInputEditText();

	/**
	 * Subclass hook that redraws the message list. It is called after highlight flags change,
	 * after a revoke broadcast and after a map preview finishes saving.
	 */
	protected abstract void refreshMessageList();

	/**
	 * Called from onPause before super.onPause. The whole current text is stored under (chatType,
	 * chatId), and an empty box is saved as "" so a cleared input overwrites the older draft.
	 */
	protected void saveDraft() {
		if (!isDraftSupported()) {
			return;
		}

		String targetId = chatId;
		if (targetId == null || targetId.length() == 0) {
			return;
		}

		EditText inputET = getInputEditText();
		if (inputET == null) {
			return;
		}

		CharSequence text = inputET.getText();
		String draftText = text != null ? text.toString() : "";
		PreferencesToolkits.saveDraft(this, chatType, targetId, draftText);
	}

	/**
	 * Mirror of saveDraft, called from onResume. Nothing is written when the stored draft is null
	 * or empty, so an empty draft never wipes text the user is typing.
	 */
	private void restoreDraft() {
		if (!isDraftSupported()) {
			return;
		}

		String targetId = chatId;
		if (targetId == null || targetId.length() == 0) {
			return;
		}

		EditText inputET = getInputEditText();
		if (inputET == null) {
			return;
		}

		String draftText = PreferencesToolkits.getDraft(this, chatType, targetId);
		if (draftText == null || draftText.length() == 0) {
			return;
		}

		CharSequence current = inputET.getText();
		// Skipping an identical draft keeps the caret where the user left it, instead of jumping
		// it to the end on every resume.
		if (current != null && draftText.equals(current.toString())) {
			return;
		}

		inputET.setText(draftText);
		// Puts the caret after the last character. For a draft of "hello" that is selection 5.
		inputET.setSelection(draftText.length());
	}

	private boolean isDraftSupported() {
		// Drafts are kept only for chat types 0 and 2; type 1 and the unset value -1 are skipped
		// by both saveDraft and restoreDraft.
		return chatType == 0 || chatType == 2;
	}

	/**
	 * 高亮并滚动到指定消息项
	 */
	private void highlightMessageInList(ListView listView, String fp, int offsetPx, int maxRetries) {
		// Each call re-locates the message, because the list may have changed since the scroll was
		// requested. Without the message, its index or the list view, there is nothing to show.
		MessagesProvider.IndexedMessage foundMsg = findMessageInfo(fp);
		if (foundMsg == null || foundMsg.getMessage() == null || listView == null) {
			return;
		}

		// The index from the provider is used directly as a ListView position. This assumes the
		// adapter lists the stored messages in the same order with no extra rows before them.
		int msgIndex = foundMsg.getIndex();
		int firstVisible = listView.getFirstVisiblePosition();
		int lastVisible = listView.getLastVisiblePosition();

		// 检查消息是否已经在可见范围内
		if (msgIndex >= firstVisible && msgIndex <= lastVisible) {
			// 消息在可见范围内，检查视图是否正确渲染
			View targetView = listView.getChildAt(msgIndex - firstVisible);
			// A visible row that is not yet laid out has no size to animate. While retries remain,
			// the same check runs again 50 ms later. Once retries reach 0, the message is flagged
			// so the next adapter pass draws the highlight instead.
			if (targetView == null || targetView.getWidth() <= 0 || targetView.getHeight() <= 0) {
				if (maxRetries > 0) {
					listView.postDelayed(() -> highlightAfterDelayRetry(listView, fp, offsetPx, maxRetries), 50);
				} else {
					foundMsg.getMessage().setHighlightOnce(true);
					refreshMessageList();
				}
				return;
			}
			// Success path: the row is on screen and measured, so the flash animation plays
			// directly on that child view.
			WidgetUtils.playHighlight(foundMsg.getMessage(), targetView);
			return;
		}

		// 先滚动到目标位置
		listView.setSelectionFromTop(msgIndex, offsetPx);

		// 等待滚动完成后再高亮
		if (maxRetries > 0) {
			// The scroll set just above takes effect on the next layout pass, so the check is
			// repeated 50 ms later with one retry fewer. Starting from 4 retries, that gives at
			// most five attempts over about 200 ms before the fallback below.
			listView.postDelayed(() -> highlightAfterDelay(listView, fp, offsetPx, maxRetries), 50);
		} else {
			foundMsg.getMessage().setHighlightOnce(true);
			refreshMessageList();
		}
	}
	
	/**
	 * Entry point for subclasses once the list is ready. It flashes the message named by the
	 * launch intent, if there is one.
	 */
	protected boolean doHighlightOnce(ListView listX) {
		return doHighlightOnceMessage2(listX, this.highlightFingerprint);
	}

	/**
	 * Clears the one-shot flag and redraws first. The scroll is posted with listX.post so it runs
	 * after the list has re-laid out with the refreshed data. Returns true only when a message was
	 * found.
	 */
	protected boolean highlightMessage(ListView listX, MessagesProvider.IndexedMessage indexedMessage) {
		if (indexedMessage != null && indexedMessage.getMessage() != null) {
			// set flag
			indexedMessage.getMessage().setHighlightOnce(false);
			refreshMessageList();

			// scroll to message
			if (listX != null) {
				String fingerPrintOfProtocal = indexedMessage.getMessage().getFingerPrintOfProtocal();
				listX.post(() -> {
					scrollToMessage(fingerPrintOfProtocal, listX);
				});
			}

			return true;
		}
		return false;
	}

	/**
	 * 根据指纹查找消息及其位置信息（通用方法，支持单聊和群聊）
	 */
	private MessagesProvider.IndexedMessage findMessageInfo(String fp) {
		// Shared lookup for the scroll and highlight path. It returns null for a missing
		// fingerprint, a missing chatId or an unknown chatType, and callers treat null as "nothing
		// to do".
		if (fp == null || fp.isEmpty() || chatId == null) {
			return null;
		}
		
		if (chatType == 0 || chatType == 1) {
			return getImClient().getMessagesProvider()
					.locate(chatId, fp);
		} else if (chatType == 2) {
			return getImClient().getGroupsMessagesProvider()
					.locate(chatId, fp);
		}
		return null;
	}
	
	/**
	 * Same lookup as findMessageInfo, but it logs the reason for an invalid chatType or chatId.
	 * Any exception from the providers is logged and reported as false, not thrown.
	 */
	protected boolean doHighlightOnceMessage2(ListView listX, String fpForMessage) {
		if (listX != null && fpForMessage != null) {
			try {
				if (this.chatId != null) {
					MessagesProvider.IndexedMessage indexedMessage;
					if (this.chatType == 0 || this.chatType == 1) {
						indexedMessage = getImClient().getMessagesProvider().locate(this.chatId, fpForMessage);
					} else if (this.chatType == 2) {
						indexedMessage = getImClient().getGroupsMessagesProvider().locate(this.chatId, fpForMessage);
					} else {
						Log.w(TAG, "无效的chatType=" + this.chatType + "，doHighlightOnceMessage无法继续！");
						return false;
					}
					return highlightMessage(listX, indexedMessage);
				} else {
					Log.w(TAG, "doHighlightOnceMessage()时无法继续，无效的参数：chatType=" + this.chatType + "，fpForMessage=" + fpForMessage + "，forId=" + this.chatId);
				}
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}
		return false;
	}
	
	/**
	 * Called from onDestroy so the flag does not stay on the cached message after this screen goes
	 * away. It uses findMessage because no list position is needed here.
	 */
	protected void undoHighlightOnce() {
		try {
			String fpForMessage = this.highlightFingerprint;
			if (fpForMessage != null && this.chatId != null) {
				Message messageBeHighlightOf = null;
				if (this.chatType == 0 || this.chatType == 1) {
					messageBeHighlightOf = getImClient().getMessagesProvider().findMessage(this.chatId, fpForMessage);
				}
				else if (this.chatType == 2) {
					messageBeHighlightOf = getImClient().getGroupsMessagesProvider().findMessage(this.chatId, fpForMessage);
				}
				else {
					Log.w(TAG, "无效的chatType=" + this.chatType + "，undoHighlightOnceMessage无法继续！");
					return;
				}

				if (messageBeHighlightOf != null) {
					messageBeHighlightOf.setHighlightOnce(false);
				}
			} else {
				Log.w(TAG, "undoHighlightOnceMessage()时无法继续，无效的参数：chatType=" + this.chatType + "，fpForMessage=" + fpForMessage + "，forId=" + this.chatId);
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * Only one waiting dialog exists at a time: an open one is closed before the new one is shown.
	 * Cancelling the dialog also finishes this chat screen.
	 */
	protected void showWaitingDialog(String message) {
		if (waitingTask != null) {
			waitingTask.close(true, null);
			waitingTask = null;
		}
		
		waitingTask = new WaitingDialog(this) {
			@Override
			protected void onCancel()
			{
				// 等待框取消时直接退出本聊天界面
				super.onCancel();
				
				// Guards against calling finish twice when the screen is already closing.
				if(!AbstractChattingActivity.this.isFinishing()) {
					AbstractChattingActivity.this.finish();
				}
			}
		};
		waitingTask.show(message);
	}

	/**
	 * Safe to call when no dialog is open. It is called both from the revoke broadcast and from
	 * the early exits in doMessageRevoke.
	 */
	protected void hideWaitingDialog(boolean success, String message) {
		if (waitingTask != null) {
			waitingTask.close(success, message);
			waitingTask = null;
		}
	}
	
	/**
	 * Places the target row a third of the way down the visible area. For a list 1200 px high with
	 * 30 px padding top and bottom: viewport 1140, 1140 / 3 = 380, so the row lands 30 + 380 = 410
	 * px from the top.
	 */
	private void scrollToMessage(String fpForMessage, ListView listX) {
		MessagesProvider.IndexedMessage indexedMessage = findMessageInfo(fpForMessage);
		if (indexedMessage == null || indexedMessage.getMessage() == null) {
			return;
		}
		
		int index = indexedMessage.getIndex();
		int topPadding = listX.getPaddingTop();
		int viewportHeight = listX.getHeight() - listX.getPaddingTop() - listX.getPaddingBottom();
		int targetFromTop = topPadding + Math.max(0, viewportHeight / 3);
		listX.setSelectionFromTop(index, targetFromTop);
		// Posting waits until the selection has been applied before trying to highlight the row.
		listX.post(() -> highlightAfterScroll(listX, fpForMessage, targetFromTop));
	}

	private void highlightAfterScroll(ListView listView, String fp, int offsetPx) {
		// Starts the highlight retry chain with a budget of 4 delayed re-checks.
		highlightMessageInList(listView, fp, offsetPx, 4);
	}

	/**
	 * Both delayed callbacks spend one retry each time, so the chain always ends once the count
	 * reaches 0.
	 */
	private void highlightAfterDelay(ListView listView, String fp, int offsetPx, int retries) {
		highlightMessageInList(listView, fp, offsetPx, retries - 1);
	}

	private void highlightAfterDelayRetry(ListView listView, String fp, int offsetPx, int retries) {
		highlightMessageInList(listView, fp, offsetPx, retries - 1);
	}

	/**
	 * No server load is done for chat screens; initViews also turns auto-loading off, so
	 * onDataLoaded gets nothing to handle.
	 */
	@Override
	protected DataFromServer doLoad(String... params) {
		return null;
	}
	
	@Override
	protected void onDataLoaded(Object rmdDto) {
		
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		// Auto-load is disabled before the receivers are registered. Screens do their own data
		// work, so doLoad is not run automatically.
		setAutoLoad(false);
		
		// 注册广播
		registerReceivers();
	}

	protected void registerReceivers() {
		// Fires when a location message's map preview image has been saved; refreshing the list
		// lets rows that show that preview draw it.
		mapPreviewReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String fname = intent.getStringExtra("fname");
				Log.i(getLogTag(), "【聊天界面-收到位置消息地图预览图" + fname + "保存完成的通知！】");
				refreshMessageList();
			}
		};
		BroadcastHelper.registerMapPreviewReceiver(this, mapPreviewReceiver);
		// Broadcast sent once a revoke command has been confirmed as delivered. It closes the
		// waiting dialog opened by doMessageRevoke and redraws so the revoked message is shown in
		// its new state.
		revokeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String fpForRevokeAcceptOrReject = intent.getStringExtra("fp_for_revoke_cmd");
				String fpForMessage = intent.getStringExtra("fp_for_message");
				Log.i(getLogTag(), "【消息撤回】收到 fpForMessage=" + fpForMessage
						+ "、fpForRevokeCMD=" + fpForRevokeAcceptOrReject 
						+ " 已通过QoS确认送达的广播通知！");
				hideWaitingDialog(false, fpForMessage);
				refreshMessageList();
			}
		};
		BroadcastHelper.registerRevokeReceiver(this, revokeReceiver);
	}
	
	protected void setupFaceBoard(Activity ctx, FaceBoardView faceBD, EditText inputET) {
		// Wires the emoji board to the given input box. Emoji become image spans over their text
		// description, and the delete key is simulated with real key events.
		faceBD.setOnOperationListener(new FaceBoardView.OperationListener() {
			@Override
			public void onFaceSelected(FaceEntity emojiEntity) {
				System.out.println("-----表情事件---好友聊天点击了iEmoji=" + emojiEntity.getDesc());

				SpannableString spannableString = new SpannableString(emojiEntity.getDesc());
				// The emoji is drawn at 1.2 times the input text size, square. For 40 px text that
				// is a 48 by 48 drawable.
				int px = (int) (inputET.getTextSize() * 1.2);
				Drawable iEmoji = EmojiRenderer.createEmojiDrawable(ctx, emojiEntity.getDesc(), px, px);
				ImageSpan span = new ImageSpan(iEmoji, ImageSpan.ALIGN_BOTTOM);
				// The span covers the whole description text, so the description is what is stored
				// in the Editable, while the image is what the user sees.
				spannableString.setSpan(span, 0, emojiEntity.getDesc().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				int index = inputET.getSelectionEnd();
				Editable edit_text = inputET.getText();
				// The emoji goes in at the caret when the caret is inside the text; at the end of
				// the text it is appended.
				if (index < edit_text.length()) {
					edit_text.insert(index, spannableString);
				} else {
					edit_text.append(spannableString);
				}
				// After the insert, the caret is moved just past the inserted span. For a caret at
				// 3 and a 4-character description, the new caret is 7.
				inputET.setText(edit_text);
				inputET.setSelection(index + spannableString.length());
			}

			@Override
			public void onDeleteClicked() {
				System.out.println("-----表情事件---点击了模拟系统删除键");
				// Sending DOWN then UP for KEYCODE_DEL lets the EditText handle deletion exactly
				// as the system key would, including removing a whole span.
				inputET.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
				inputET.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
			}
		});
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only the press position is kept. It is read later as the anchor of the long-press menu.
		if(ev.getAction() == MotionEvent.ACTION_DOWN) {
			touchPoint.x = (int)ev.getRawX();
			touchPoint.y = (int)ev.getRawY();
		}
		
		try {
			// Exceptions thrown while dispatching touches are logged and reported as not handled,
			// instead of ending the activity.
			return super.dispatchTouchEvent(ev);
		}
		catch(Exception e) {
			Log.w(TAG, e);
			return false;
		}
	}
	
	protected void setupListListeners(Activity ctx, ListView messagesList, BaseChatAdapter chatsMessageAdapter) {
		// Tap and long-press on list rows both go through the given adapter, which decides which
		// positions hold messages.
		messagesList.setOnItemClickListener((parent, itemView, position, id) -> {
			onMessageItemClick(chatsMessageAdapter, parent, itemView, position, id);
		});
		messagesList.setOnItemLongClickListener((parent, itemView, position, id) -> {
			return onMessageItemLongClick(chatsMessageAdapter, ctx, parent, itemView, position, id);
		});
	}

	/**
	 * Builds a bottom-sheet row with a clear background and a translucent dark overlay while
	 * pressed. The pressed state must be added before the empty state set, because
	 * StateListDrawable uses the first match.
	 */
	private TextView createOptionButton(String label, int textColor, int minHeight, int padding) {
		TextView button = new TextView(this);
		button.setText(label);
		button.setGravity(Gravity.CENTER);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		button.setTextColor(textColor);
		button.setMinimumHeight(minHeight);
		GradientDrawable normalDrawable = new GradientDrawable();
		normalDrawable.setColor(Color.TRANSPARENT);
		GradientDrawable pressedDrawable = new GradientDrawable();
		pressedDrawable.setColor(0x0D000000);
		StateListDrawable stateDrawable = new StateListDrawable();
		stateDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
		stateDrawable.addState(new int[]{}, normalDrawable);
		button.setBackground(stateDrawable);
		button.setClickable(true);
		return button;
	}

	private View createDividerView(int height) {
		View divider = new View(this);
		divider.setBackgroundColor(0xFFF0F0F0);
		divider.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height));
		return divider;
	}

	/**
	 * Bottom sheet with a title, a "delete for me" option, an optional "delete for all" option and
	 * a separate cancel card. The "delete for all" option appears only when canDeleteForAll allows
	 * it.
	 */
	private void showDeleteDialog(int chatType, Message commonMessage, String fpForMessage, String chatId, String chatName) {
		boolean forAllEnabled = canDeleteForAll(commonMessage);
		Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setCancelable(true);

		float density = getResources().getDisplayMetrics().density;
		// The divider is at least 1 px. At density 1.0, 0.5 dp would truncate to 0 and vanish; at
		// density 3.0 it is 1.5, truncated to 1.
		int dividerHeight = Math.max(1, (int) (0.5f * density));
		int spacer = (int) (8 * density);
		int marginH = (int) (10 * density);
		int cornerRadius = (int) (14 * density);
		int optionHeight = (int) (56 * density);
		int optionPadding = (int) (14 * density);

		FrameLayout container = new FrameLayout(this);
		container.setBackgroundColor(0x66000000);
		// Tapping the dimmed area outside the sheet closes the dialog.
		container.setOnClickListener(v -> dialog.dismiss());

		LinearLayout menuLayout = new LinearLayout(this);
		menuLayout.setOrientation(LinearLayout.VERTICAL);
		menuLayout.setPadding(marginH, 0, marginH, marginH);
		// An empty click handler on the sheet stops taps between the options from reaching the
		// container and closing the dialog.
		menuLayout.setOnClickListener(v -> {});

		FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		menuParams.gravity = Gravity.BOTTOM;
		container.addView(menuLayout, menuParams);

		LinearLayout optionCard = new LinearLayout(this);
		optionCard.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable cardBg = new GradientDrawable();
		cardBg.setColor(Color.WHITE);
		cardBg.setCornerRadius(cornerRadius);
		optionCard.setBackground(cardBg);
		optionCard.setClipToOutline(true);

		TextView titleView = new TextView(this);
		titleView.setText(getLocalizedString("chat_delete_message"));
		titleView.setGravity(Gravity.CENTER);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		titleView.setTextColor(0xFF999999);
		titleView.setPadding(0, optionPadding, 0, optionPadding);
		optionCard.addView(titleView);

		optionCard.addView(createDividerView(dividerHeight));

		TextView deleteLocalBtn = createOptionButton(getLocalizedString("chat_delete_for_me"), 0xFF333333, optionHeight, optionPadding);
		deleteLocalBtn.setOnClickListener(v -> onDeleteLocallyClicked(dialog, chatType, fpForMessage, chatId, v));
		optionCard.addView(deleteLocalBtn);

		if (forAllEnabled) {
			optionCard.addView(createDividerView(dividerHeight));
			TextView deleteForAllBtn = createOptionButton(getLocalizedString("chat_delete_for_all"), 0xFFFF3B30, optionHeight, optionPadding);
			deleteForAllBtn.setOnClickListener(v -> onDeleteForAllClicked(dialog, chatType, commonMessage, chatId, chatName, fpForMessage, v));
			optionCard.addView(deleteForAllBtn);
		}

		menuLayout.addView(optionCard);

		View spacerView = new View(this);
		menuLayout.addView(spacerView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, spacer));

		TextView cancelBtn = createOptionButton(getLocalizedString("common_cancel"), 0xFF333333, optionHeight, optionPadding);
		cancelBtn.setTypeface(Typeface.DEFAULT_BOLD);
		GradientDrawable cancelBg = new GradientDrawable();
		cancelBg.setColor(Color.WHITE);
		cancelBg.setCornerRadius(cornerRadius);
		cancelBtn.setBackground(cancelBg);
		cancelBtn.setClipToOutline(true);
		cancelBtn.setOnClickListener(v -> dialog.dismiss());
		menuLayout.addView(cancelBtn);

		dialog.setContentView(container);

		// Animate menu sliding up from bottom
		Animation slideUp =
				new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, 1f,
						Animation.RELATIVE_TO_SELF, 0f);
		// The sheet slides up from one full height below its final place while the dim layer fades
		// in; both take 250 ms.
		slideUp.setDuration(250);
		menuLayout.startAnimation(slideUp);

		Animation fadeIn = new AlphaAnimation(0f, 1f);
		fadeIn.setDuration(250);
		container.startAnimation(fadeIn);

		dialog.show();
	}

	/**
	 * The default rule allows delete-for-all only for messages this user sent; subclasses may
	 * override it.
	 */
	protected boolean canDeleteForAll(Message message) {
		return message != null && message.isOutgoing();
	}

	/**
	 * The revoke menu entry needs the message to allow revoking, to have a protocol fingerprint,
	 * and to still be inside the time window.
	 */
	protected boolean canRevoke(Message message) {
		return message != null
				&& message.isRevokeEnabled()
				&& message.getFingerPrintOfProtocal() != null
				&& canRevokeInTime(message);
	}

	public static boolean canRevokeInTime(Message message) {
		long currentTime = System.currentTimeMillis();
		// A message with date 0 or less is never revocable here. Otherwise the window is
		// AppConfig.revokeLimitMinutes minutes. With a value of 2, that is 2 * 60 * 1000 = 120000 ms.
		// The timeout alert formats the same value.
		return message.getDate() > 0
				&& currentTime - message.getDate() < AppConfig.revokeLimitMinutes * 60 * 1000;
	}

	/**
	 * Selecting an already selected message removes it, so repeated taps toggle it.
	 */
	protected void toggleMessageSelection(Message message) {
		if (selectedMessages.contains(message)) {
			selectedMessages.remove(message);
		} else {
			selectedMessages.add(message);
		}
	}

	private void refreshSelectionCount() {
		updateMultiSelectBar();
	}

	/**
	 * Sends the contact chosen in the picker into the current chat. For chat type 0 the shown
	 * name, id and avatar come from the friend list; if the friend is not found, the method
	 * returns without any message.
	 */
	protected void handleContactCardResult(final Activity ctx, final BaseChatAdapter chatsMessageAdapter, Intent data) {
		if (data != null) {
            String chatName_see = this.chatName;
			String chatId_see = this.chatId;
			String chatAvatar_see = null;

			if(this.chatType == 0) {
				// 聊天对象昵称
				UserEntity fi = getImClient().getFriendsListProvider().getFriendInfoByUid(chatId_see);
				if(fi == null) {
					// 容错处理
					return;
				}

				chatName_see = fi.getNickNameWithRemark();
				chatId_see = fi.getUser_uid();

				chatAvatar_see = fi.getUserAvatarFileName();
			}
			else if(this.chatType == 1) {
				chatAvatar_see = getImClient().getAlarmsProvider().getAlarmAvatar(8, chatId_see);
			}

            TargetEntity usi = (TargetEntity) data.getSerializableExtra("selected_user");
			if(usi != null) {
				// Card type 1 is used when the chosen target has chat type 2, and 0 otherwise.
				// showContactCardDialog builds its preview label from that type.
				ContactMeta ci = new ContactMeta(usi.getTargetChatType() != 2 ? 0 : 1
						, usi.getTargetId(), usi.getTargetName(), usi.getTargetOtherInfo());

				showContactCardDialog(ctx, chatsMessageAdapter, this.chatType, chatName_see, chatId_see, chatAvatar_see, ci);
			}
			else {
				WidgetUtils.showAlert(getContext(),
					getResString(com.selsatec.chat.R.string.general_prompt), getResString(com.selsatec.chat.R.string.general_invalid_data));
			}
		}
	}

	/**
	 * Handles the picker result for a single forward. The dialog is addressed to the picked
	 * target, not to the current chat. Both the target and the forwarded message must be present,
	 * or an invalid-data alert is shown.
	 */
	protected void handleForwardResult(final Activity ctx, final BaseChatAdapter chatsMessageAdapter, Intent data) {
		if (data != null) {
			TargetEntity usi = (TargetEntity) data.getSerializableExtra("selected_user");
			Message beForwardMsg = (Message) data.getSerializableExtra("extra_obj");

			if(usi != null && beForwardMsg != null) {
				// 聊天对象昵称
				String nickname_see = usi.getTargetName();
				String uid_see = usi.getTargetId();
				String avatar_see = null;

				// A target of type 0 that is not in the friend list ends the method silently, the
				// same as in handleContactCardResult.
				if(usi.getTargetChatType() == 0) {
					// 聊天对象昵称
					UserEntity fi = getImClient().getFriendsListProvider().getFriendInfoByUid(uid_see);
					if(fi == null) {
						// 容错处理
						return;
					}

					nickname_see = fi.getNickNameWithRemark();
					avatar_see = fi.getUserAvatarFileName();
				}
				else if(usi.getTargetChatType() == 1) {
					avatar_see = getImClient().getAlarmsProvider().getAlarmAvatar(8, uid_see);
				}

				showForwardDialog(ctx, chatsMessageAdapter, usi.getTargetChatType(), nickname_see, uid_see, avatar_see, beForwardMsg);
			}
			else {
				Log.w(TAG, "无效的数据！（ue=" + usi + "、beForwardMsg=" + beForwardMsg + "）");
				WidgetUtils.showAlert(getContext(),
						getResString(com.selsatec.chat.R.string.general_prompt), getResString(com.selsatec.chat.R.string.general_invalid_data));
			}
		}
	}

	protected void handleLocationResult(Activity ctx, Intent data) {
		// For chat type 0, a location is only sent when chatId is in the friend roster; otherwise
		// the result is dropped without a prompt.
		if (data != null && (chatType != 0 || getImClient().getFriendsListProvider().isUserInRoster(chatId))) {
			LocationMeta entity = (LocationMeta) data.getSerializableExtra("selected_location");
			if (entity != null) {
				Log.d(TAG, "【好友聊天】马上发出位置消息指令：-> " + entity.getLocationTitle()
						+ " ," + entity.getLocationContent() + " ,经度：" + entity.getLongitude()
						+ "，纬度：" + entity.getLatitude() + ", 图片：" + entity.getPrewviewImgFileName());
				// The chat name is passed only for type 1; types 0 and 2 pass null. The same
				// pattern is used by every sender call in this class.
				if (chatType == 0) {
					CallRecordHelper.sendLocation(ctx, chatType, chatId, null, entity, null);
				}
				else if (chatType == 1) {
					CallRecordHelper.sendLocation(ctx, chatType, chatId, chatName, entity, null);
				}
				else if (chatType == 2) {
					CallRecordHelper.sendLocation(ctx, chatType, chatId, null, entity, null);
				}
			} else {
				WidgetUtils.showAlert(this,
					getResString(com.selsatec.chat.R.string.general_prompt), getResString(com.selsatec.chat.R.string.get_location_is_null));
			}
		}
	}

	protected void handleShortVideoResult(Intent data) {
		if (data != null) {
			String videoPath = data.getStringExtra("path");
			long duration = data.getLongExtra("duration", 0L);
			boolean reachedMaxRecordTime = data.getBooleanExtra("reachedMaxRecordTime", false);
			Log.i(TAG, "【短视频录制完成回调】录制完成(时长：" + duration + "ms)，存放路径为：" + videoPath);
			// Hands the recording to ShortVideoSender. A missing duration defaults to 0 ms and a
			// missing max-time flag defaults to false.
			new ShortVideoSender(this, chatType, chatId, chatName, videoPath, duration, reachedMaxRecordTime).confirmSend();
		} else {
			Log.w(TAG, "无效的回调数据，发送短视频没有继续！");
		}
	}

	private boolean onMessageItemLongClick(BaseChatAdapter chatsMessageAdapter, Activity ctx, AdapterView<?> parent, View view, int position, long id) {
		// In multi-select mode a long press acts like a tap: it toggles forward-enabled messages.
		// It always returns true so no plain click follows.
		if (multiSelectMode) {
			if (chatsMessageAdapter.isMessageItem(position)) {
				Message msg = (Message) chatsMessageAdapter.getItems().get(position);
				if (msg != null && msg.isForwardEnabled()) {
					toggleMessageSelection(msg);
					chatsMessageAdapter.notifyDataSetChanged();
					updateMultiSelectBar();
				}
			}
			return true;
		}
		if (chatsMessageAdapter.isMessageItem(position)) {
			Message msg = (Message) chatsMessageAdapter.getItems().get(position);
			if (msg == null) {
				return true;
			}

			// A meeting id is looked up only in text messages (type 0). Its presence adds the
			// "view meeting" entry and is passed on to the menu click handler.
			final String meetingId = msg.getMsgType() == 0 ? MeetingMessage.findMeetingId(msg.getText()) : null;
			ArrayList<AlarmMenuItem> menuItems = new ArrayList<>();

			if (msg.getMsgType() == 0) {
				menuItems.add(new AlarmMenuItem()
						.setTitle(getResString(com.selsatec.chat.R.string.abstract_chat_message_popmenu_copy))
						.setId(menuCopy)
						.setIconResId(com.selsatec.chat.R.drawable.chatting_popmenu_copy_ico));
			}
			if (meetingId != null) {
				menuItems.add(new AlarmMenuItem()
						.setTitle(getLocalizedString("view_meeting"))
						.setId(menuViewMeeting)
						.setIconResId(com.selsatec.chat.R.drawable.main_alarms_chat_message_icon));
			}
			if (canRevoke(msg)) {
				menuItems.add(new AlarmMenuItem()
						.setTitle(getResString(com.selsatec.chat.R.string.abstract_chat_message_popmenu_revoke))
						.setId(menuRevoke)
						.setIconResId(com.selsatec.chat.R.drawable.chatting_popmenu_revoke_ico));
			}
			if (!msg.isControl()) {
				menuItems.add(new AlarmMenuItem()
						.setTitle(getResString(com.selsatec.chat.R.string.abstract_chat_message_popmenu_delete))
						.setId(menuDelete)
						.setIconResId(com.selsatec.chat.R.drawable.chatting_popmenu_delete_ico));
			}
			if (msg.isForwardEnabled()) {
				menuItems.add(new AlarmMenuItem()
						.setTitle(getResString(com.selsatec.chat.R.string.abstract_chat_message_popmenu_forward))
						.setId(menuForward)
						.setIconResId(com.selsatec.chat.R.drawable.chatting_popmenu_forward_ico));
			}
			if (!msg.isControl()) {
				menuItems.add(new AlarmMenuItem()
						.setTitle(getLocalizedString("favorite_title"))
						.setId(menuFavorite)
						.setIconResId(com.selsatec.chat.R.drawable.chatting_popmenu_favorite_ico));
			}
			if (msg.isQuoteEnabled()) {
				menuItems.add(new AlarmMenuItem()
						.setTitle(getResString(com.selsatec.chat.R.string.abstract_chat_message_popmenu_quote))
						.setId(menuQuote)
						.setIconResId(com.selsatec.chat.R.drawable.chatting_popmenu_quote_ico));
			}
			if (!msg.isControl()) {
				menuItems.add(new AlarmMenuItem()
						.setTitle(getLocalizedString("chat_multi_select"))
						.setId(menuMultiSelect)
						.setIconResId(com.selsatec.chat.R.drawable.chatting_popmenu_copy_ico));
			}
			if (canShareToGroup(msg)) {
				menuItems.add(new AlarmMenuItem()
						.setTitle(getLocalizedString("group_share_add"))
						.setId(menuGroupShare)
						.setIconResId(com.selsatec.chat.R.drawable.chatting_popmenu_copy_ico));
			}

			// The menu shows only the entries that passed their checks, in this order, anchored at
			// the last touch point recorded by dispatchTouchEvent.
			AlarmPopupMenu apm = new AlarmPopupMenu(ctx, 118);
			apm.setItems(menuItems);
			apm.setOnItemClickListener((v, pos) -> onPopupMenuItemSelected(menuItems, ctx, msg, chatsMessageAdapter, meetingId, v, pos));
			apm.showAt(touchPoint);
		}
		return true;
	}

	private void onPopupMenuItemSelected(ArrayList<AlarmMenuItem> menuItems, Activity ctx, Message msg, BaseChatAdapter chatsMessageAdapter, String meetingId, View v, int position) {
		// The position indexes the list built for this long press, so the action is chosen by the
		// item's id and not by its position, which changes from message to message.
		AlarmMenuItem item = (AlarmMenuItem) menuItems.get(position);
		if (item == null) {
			return;
		}

		switch (item.getId()) {
			case menuCopy:
				AppInfoUtils.copyText(ctx, msg.getText());
				WidgetUtils.showToast(ctx,
						getResString(com.selsatec.chat.R.string.abstract_chat_message_copy_sucess), WidgetUtils.ToastType.OK);
				break;

			case menuRevoke:
				doMessageRevoke(chatType, msg, chatId, chatName);
				break;

			case menuDelete:
				onMessageDelete(chatType, msg, chatId, chatName);
				break;

			case menuForward:
				// Opens the target picker for a single forward. The result comes back under
				// request code 1012, the same code used by multi-select forwarding.
				Intent targetChooseIntent = ActivityIntents.createTargetChooseIntent(
					this.getContext(),
					7,
					TargetSourceFilterFactory.createSourceFilter(chatType, chatId),
					TargetSourceFilterFactory.createFriendFilter(chatType, chatId),
					TargetSourceFilterFactory.createGroupFilter(chatType, chatId),
					null, msg, null);
				ActivityCompat.startActivityForResult(this.getContext(), targetChooseIntent, 1012, null);
				break;

			case menuQuote:
				onMessageQuote(msg);
				break;

			case menuMultiSelect:
				enterMultiSelectMode(chatsMessageAdapter, msg);
				break;

			case menuGroupShare:
				onGroupShare(msg);
				break;

			case menuFavorite:
				{
					// A false result means the message was already a favorite, and a warning toast
					// says so instead of a success toast.
					boolean added = ChatFavoritesStore.addFavorite(ctx, chatType, chatId, chatName, msg);
					WidgetUtils.showToast(ctx,
							getLocalizedString(added ? "favorite_added" : "favorite_exists"),
							added ? WidgetUtils.ToastType.OK : WidgetUtils.ToastType.WARN);
				}
				break;

			case menuViewMeeting:
				if (meetingId != null) {
					MeetingFlutterActivity.startWithMeetingId(ctx, meetingId);
				}
				break;
			
			default:
				break;
		}
	}

	/**
	 * Empty hook; subclasses that return true from canShareToGroup supply the action here.
	 */
	protected void onGroupShare(Message msg) {
	}

	/**
	 * False by default, so the group-share entry is hidden unless a subclass overrides this.
	 */
	protected boolean canShareToGroup(Message msg) {
		return false;
	}

	/**
	 * Starts a fresh selection. The long-pressed message is preselected only if it can be
	 * forwarded. The adapter is given the live set, so changes made here show on its next redraw.
	 */
	protected void enterMultiSelectMode(BaseChatAdapter adapter, Message initialMessage) {
		multiSelectMode = true;
		selectedMessages.clear();
		if (initialMessage != null && initialMessage.isForwardEnabled()) {
			selectedMessages.add(initialMessage);
		}
		adapter.setSelectionMode(true, selectedMessages);
		adapter.setSelectionListener(this::refreshSelectionCount);
		adapter.notifyDataSetChanged();

		// The selection bar replaces the bottom input area; exitMultiSelectMode swaps them back.
		// Missing views are skipped, for layouts that do not have them.
		View multiSelectBar = findViewById(com.selsatec.chat.R.id.ll_multiselect_bar);
		View bottomArea = findViewById(com.selsatec.chat.R.id.rl_bottom);
		if (multiSelectBar != null) multiSelectBar.setVisibility(View.VISIBLE);
		if (bottomArea != null) bottomArea.setVisibility(View.GONE);

		Button cancelBtn = (Button) findViewById(com.selsatec.chat.R.id.btn_multiselect_cancel);
		if (cancelBtn != null) {
			cancelBtn.setText(Translator.translate(this, "common_cancel"));
			cancelBtn.setOnClickListener(v -> onMultiSelectCancel(adapter, v));
		}
		Button forwardBtn = (Button) findViewById(com.selsatec.chat.R.id.btn_multiselect_forward);
		if (forwardBtn != null) {
			forwardBtn.setText(Translator.translate(this, "chat_forward"));
			forwardBtn.setOnClickListener(this::onMultiSelectForward);
		}
		updateMultiSelectBar();
	}

	/**
	 * Clears the selection and detaches the adapter listener. The set is emptied before it is
	 * handed back to the adapter, so no stale ticks remain.
	 */
	protected void exitMultiSelectMode(BaseChatAdapter adapter) {
		multiSelectMode = false;
		selectedMessages.clear();
		adapter.setSelectionMode(false, selectedMessages);
		adapter.setSelectionListener(null);
		adapter.notifyDataSetChanged();

		View multiSelectBar = findViewById(com.selsatec.chat.R.id.ll_multiselect_bar);
		View bottomArea = findViewById(com.selsatec.chat.R.id.rl_bottom);
		if (multiSelectBar != null) multiSelectBar.setVisibility(View.GONE);
		if (bottomArea != null) bottomArea.setVisibility(View.VISIBLE);
	}

	private void onMultiSelectCancel(BaseChatAdapter adapter, View view) {
		exitMultiSelectMode(adapter);
	}

	private void onMultiSelectForward(View view) {
		forwardSelectedMessages();
	}

	/**
	 * Plain taps only matter in multi-select mode; otherwise the click is ignored here.
	 */
	private void onMessageItemClick(BaseChatAdapter adapter, AdapterView<?> parent, View view, int position, long id) {
		if (multiSelectMode && adapter.isMessageItem(position)) {
			Message msg = (Message) adapter.getItems().get(position);
			if (msg != null && msg.isForwardEnabled()) {
				toggleMessageSelection(msg);
				adapter.notifyDataSetChanged();
				updateMultiSelectBar();
			}
		}
	}

	/**
	 * With 0 selected, the count text is "chat_not_selected" and the forward button is disabled
	 * and drawn at 40% opacity; with 3 selected, the text is the "chat_selected_count" format
	 * filled with 3.
	 */
	protected void updateMultiSelectBar() {
		TextView countTV = (TextView) findViewById(com.selsatec.chat.R.id.tv_multiselect_count);
		if (countTV != null) {
			int count = selectedMessages.size();
			countTV.setText(count == 0
					? getLocalizedString("chat_not_selected")
					: getLocalizedFormat("chat_selected_count", count));
		}
		Button forwardBtn = (Button) findViewById(com.selsatec.chat.R.id.btn_multiselect_forward);
		if (forwardBtn != null) {
			forwardBtn.setEnabled(!selectedMessages.isEmpty());
			forwardBtn.setAlpha(selectedMessages.isEmpty() ? 0.4f : 1.0f);
		}
	}

	/**
	 * An empty selection shows a warning and opens nothing. Otherwise the messages are copied in
	 * tick order and passed to the forward target screen under request code 1012.
	 */
	protected void forwardSelectedMessages() {
		if (selectedMessages.isEmpty()) {
			WidgetUtils.showToast(this, getLocalizedString("chat_select_forward_first"), WidgetUtils.ToastType.WARN);
			return;
		}
		ArrayList<Message> messages = new ArrayList<>(selectedMessages);
		Intent flutterIntent = ForwardTargetFlutterActivity.createMessageListIntent(this, messages);
		ActivityCompat.startActivityForResult(this, flutterIntent, 1012, null);
	}

	/**
	 * Static, so it works only with its parameters and the final values it captures. The anonymous
	 * dialog shows the target's avatar, name and a preview of the content, and sends when the user
	 * confirms.
	 */
	private static void showForwardDialog(final Activity ctx, final BaseChatAdapter chatsMessageAdapter, final int chatType, final String chatName, final String chatId, final String chatAvatar, final Message beForwardMessage) {
		/*
		 * 下面实现了将你要转发的数据，显示发给用户A的效果（有用户A的头像、昵称，以及数据内容描述
		 */
		String contentPreviewStr = MessageExt.parseMessageContentPreview(ctx, beForwardMessage.getText(), beForwardMessage.getMsgType());
		
		new TargetConfirmDialog(ctx, Translator.translate(ctx, "chat_forward_to"), chatName, chatId, contentPreviewStr) {
			// When the send result is a Message, it is marked as a forwarded outgoing message with
			// secondary send status 3 before the parent handler processes the send.
			private void onForwardSent(Activity activity, int type, String id, String name, String leaveMsg, Observable o, Object arg) {
				if (arg != null && arg instanceof Message) {
					Message m = (Message) arg;
					m.setSendStatusSecondary(3);
					m.setForwardOutgoing(true); // mark as forward for rendering
				}
				super.sendLeaveMessage(activity, type, id, name, leaveMsg);
			}

			@Override
			protected Observer createSendObserver(Activity activity, int type, String id, String name, String leaveMsg) {
				return (o, arg) -> onForwardSent(activity, type, id, name, leaveMsg, o, arg);
			}

			@Override
			protected void onCancelled(EditText editText) {
				// noop，本方法在转发是用不上
			}

			@Override
			protected void loadAvatar(ImageView iv_avatar) {
				// Group targets (type 2) use the group avatar loader; every other type loads the
				// user avatar file, treated as JPEG when the file name says so.
				if(chatType == 2) {
					AvatarLoader.loadGroupAvatar(Glide.with(ctx), chatId, iv_avatar, 0, true, -1);
					return;
				}
				boolean jpg = StringUtils.isJpgFileName(chatAvatar, true);
				AvatarLoader.loadImage(ctx, chatId, chatAvatar, iv_avatar,
						 25, com.selsatec.chat.R.drawable.default_avatar_yuan_50_3x, jpg, false);
			}

			@Override
			protected void onSent(EditText editText) {
				CommonUtils.showToastText(ctx , true , ctx.getResources().getString(com.selsatec.chat.R.string.abstract_chat_message_forward_complete) , 0);
			}

			@Override
			protected void doSend(String leaveMsg) {
				// The observer is built before the send and passed to the resend helper, which
				// reports the outcome through it.
				Observer obs = createSendObserver(ctx, chatType, chatId, chatName, leaveMsg);
				
				if(chatType == 0) {
					MessageResendHelper.resendMessage(ctx, chatType, beForwardMessage, chatId, null, obs);
				}
				else if(chatType == 1) {
					MessageResendHelper.resendMessage(ctx, chatType, beForwardMessage, chatId, chatName, obs);
				}
				else if(chatType == 2) {
					MessageResendHelper.resendMessage(ctx, chatType, beForwardMessage, chatId, null, obs);
				}
			}
		};
	}

	/**
	 * Like showForwardDialog, but it sends a contact card. Its preview is a bracketed user-card or
	 * group-card label, chosen by the card type, followed by the contact's nickname.
	 */
	private static void showContactCardDialog(final Activity ctx, final BaseChatAdapter chatsMessageAdapter, final int chatType, final String chatName, final String chatId, final String chatAvatar, final ContactMeta beSendMessage) {
		/*
		 * 下面实现了将你要转发的数据，显示发给用户A的效果（有用户A的头像、昵称，以及数据内容描述
		 */
		String contentPreviewStr = "[" + ctx.getResources().getString(beSendMessage.getType() == 0 ? com.selsatec.chat.R.string.general_card_user_desc : com.selsatec.chat.R.string.general_card_group_desc) + "]" + " " + beSendMessage.getNickName();
		
		// Unlike the forward dialog, this one hides the keyboard on cancel and on send, and
		// scrolls the list to the bottom after sending.
		new TargetConfirmDialog(ctx, Translator.translate(ctx, "chat_send_to"), chatName, chatId, contentPreviewStr) {
			@Override
			protected void loadAvatar(ImageView iv_avatar) {
				if(chatType == 2) {
					AvatarLoader.loadGroupAvatar(Glide.with(ctx), chatId, iv_avatar, 0, true, -1);
					return;
				}
				boolean jpg = StringUtils.isJpgFileName(chatAvatar, true);
				AvatarLoader.loadImage(ctx, chatId, chatAvatar, iv_avatar,
						 25, com.selsatec.chat.R.drawable.default_avatar_yuan_50_3x, jpg, false);
			}

			@Override
			protected void onCancelled(EditText editText) {
				AppInfoUtils.hideKeyboard(ctx, editText);
			}

			@Override
			protected void doSend(String leaveMsg) {
				// Uses the default observer from TargetConfirmDialog, since only the forward
				// dialog overrides createSendObserver.
				Observer obs = createSendObserver(ctx, chatType, chatId, chatName, leaveMsg);
				
				if(chatType == 0) {
					CallRecordHelper.sendContactCard(ctx, chatType, chatId, null, beSendMessage, obs);
				}
				else if(chatType == 1) {
					CallRecordHelper.sendContactCard(ctx, chatType, chatId, chatName, beSendMessage, obs);
				}
				else if(chatType == 2) {
					CallRecordHelper.sendContactCard(ctx, chatType, chatId, null, beSendMessage, obs);
				}
			}
			
			@Override
			protected void onSent(EditText editText) {
				AppInfoUtils.hideKeyboard(ctx, editText);
				
				chatsMessageAdapter.scrollToBottom();
			}
		};
	}
	
	/**
	 * Stores the quoted message in the QuoteResolver for this chat, then focuses the input box.
	 * Once the keyboard is shown, onSendFinished scrolls the list to the bottom.
	 */
	protected void onMessageQuote(Message cmsg) {
		if (messageHelper == null) {
			return;
		}
		// 构造“引用”文本内容
		messageHelper.setQuote(chatType, chatId, cmsg);

		// 聚焦输入框并弹出键盘
		focusInputAndNotify((o, arg) -> {
			onSendFinished(o, arg);
		});
	}

	/**
	 * Called with null arguments by focusInputThenNotify. Only the scroll matters here, and it is
	 * skipped when there is no adapter.
	 */
	private void onSendFinished(Observable o, Object arg) {
		BaseChatAdapter adapter = getChatAdapter();
		if (adapter != null) {
			adapter.scrollToBottom();
		}
	}

	/**
	 * In a group, the group owner skips the time check; everyone else must be inside
	 * AppConfig.revokeLimitMinutes. After that checks pass, it shows a waiting dialog, registers
	 * the pending revoke and sends the command. The waiting dialog closes when the revoke
	 * broadcast arrives.
	 */
	protected void doMessageRevoke(final int chatType, Message messageBeRevoking, String chatId, String chatName) {
		if (messageBeRevoking == null) {
			Log.w(TAG, "【消息撤回】doMessageRevoking中，message == null！");
			WidgetUtils.showAlert(this,
					getResString(com.selsatec.chat.R.string.general_error), getResString(com.selsatec.chat.R.string.abstract_chat_message_canot_revoke));
			return;
		}

		// 群聊中满足群条件时不受撤回时限限制
		if (!(chatType == 2 && GroupCache.isGroupOwner(chatId))
				&& !canRevokeInTime(messageBeRevoking)) {
			WidgetUtils.showAlert(this,
					getResString(com.selsatec.chat.R.string.general_prompt), 
					MessageFormat.format(getResString(com.selsatec.chat.R.string.chat_message_has_timeout_for_revoke), AppConfig.revokeLimitMinutes));
			return;
		}

		// Group messages are referenced by their parent fingerprint and other chats by the
		// protocol fingerprint, matching what sendRevokeForAll uses.
		boolean forGroup = chatType == 2;
		String fpForMessage = forGroup ? messageBeRevoking.getFingerPrintOfParent() : messageBeRevoking.getFingerPrintOfProtocal();
		showWaitingDialog(fpForMessage);
		// A target user is named only when revoking someone else's message in a group, which is
		// the group-owner case; for your own messages both stay null.
		String targetId = forGroup && !messageBeRevoking.isOutgoing() ? messageBeRevoking.getSenderId() : null;
		String targetName = forGroup && !messageBeRevoking.isOutgoing() ? messageBeRevoking.getSenderDisplayName() : null;
		// If no meta can be built, the waiting dialog is closed at once so the screen does not
		// stay blocked.
		RevokedMeta revokedMeta = RevokeHelper.createRevokedMeta(fpForMessage, targetId, targetName);
		if (revokedMeta == null) {
			hideWaitingDialog(false, null);
			return;
		}

		// A fresh fingerprint identifies this revoke command. The pending wrapper is stored under
		// it, the same key the revoke broadcast carries as fp_for_revoke_cmd.
		String fpForRevokeCMD = Protocal.genFingerPrint();
		RevokeHelper.MessageBeRevoke wrapper = RevokeHelper.MessageBeRevoke.create(chatType, chatId, messageBeRevoking);
		if (wrapper != null) {
			// The wrapper is stored before the command is sent, so it already exists by the time
			// the confirmation for that fingerprint comes back.
			MyApplication.getInstance().getAppHelper().getRevokingMessagesProvider().put(fpForRevokeCMD, wrapper);

			if (chatType == 0) {
				CallRecordHelper.sendRevoke(this, chatType, fpForRevokeCMD, chatId, null, revokedMeta, null);
			} else if (chatType == 1) {
				CallRecordHelper.sendRevoke(this, chatType, fpForRevokeCMD, chatId, chatName, revokedMeta, null);
			} else if (chatType == 2) {
				CallRecordHelper.sendRevoke(this, chatType, fpForRevokeCMD, chatId, null, revokedMeta, null);
			} else {
				Log.w(TAG, "【消息撤回】发送撤回指令，无效的chatType=" + chatType);
			}
		} else {
			Log.w(TAG, "【消息撤回】撤回指令发出前MessageBeRevoke.create后，messageBeRevoke==null!");
			hideWaitingDialog(false, null);
			WidgetUtils.showAlert(this,
					getResString(com.selsatec.chat.R.string.general_error), "无法撤回，请重启应用后再试！");
		}
	}
	
	/**
	 * Focus is requested at once, but the keyboard is opened 200 ms later from the decor view,
	 * after which the observer is notified. Nothing happens without an input box.
	 */
	protected void focusInputAndNotify(Observer obs) {
		EditText ai=getInputEditText();
		if(ai != null) {
			ai.requestFocus();
			getWindow().getDecorView().postDelayed(() -> focusInputThenNotify(ai, obs), 200);
		}
	}

	/**
	 * The observer gets update(null, null); receivers must not rely on either argument.
	 */
	private void focusInputThenNotify(EditText ai, Observer obs) {
		AppInfoUtils.showKeyboard(this, ai);
		if(obs != null) {
			obs.update(null, null);
		}
	}

	/**
	 * The delete sheet always uses the protocol fingerprint for the local removal, even in groups;
	 * only the delete-for-all command switches to the parent fingerprint.
	 */
	protected void onMessageDelete(int chatType, Message messageBeDeleted, String chatId, String chatName) {
		showDeleteDialog(chatType, messageBeDeleted, messageBeDeleted.getFingerPrintOfProtocal(), chatId, chatName);
	}

	private void onDeleteLocallyClicked(Dialog dialog, int chatType, String fpForMessage, String chatId, View v) {
		dialog.dismiss();
		doMessageDelete(chatType, fpForMessage, chatId);
	}

	/**
	 * The delete-for-all command is sent first, then the message is removed locally in any case,
	 * even when the command could not be built.
	 */
	private void onDeleteForAllClicked(Dialog dialog, int chatType, Message messageBeDeleted, String chatId, String chatName, String fpForMessage, View v) {
		dialog.dismiss();
		sendRevokeForAll(chatType, messageBeDeleted, chatId, chatName);
		doMessageDelete(chatType, fpForMessage, chatId);
	}

	/**
	 * Builds a RevokedMeta from the local user's uid and nickname plus the message fingerprint,
	 * turns it into JSON with Gson, and sends it under a new command fingerprint. An empty
	 * fingerprint shows a warning toast and sends nothing.
	 */
	protected void sendRevokeForAll(int chatType, Message messageBeDeleted, String chatId, String chatName) {
		String fpForMessage = chatType == 2
				? messageBeDeleted.getFingerPrintOfParent()
				: messageBeDeleted.getFingerPrintOfProtocal();
		if (fpForMessage == null || fpForMessage.isEmpty()) {
			Log.w(TAG, "【为所有人删除】fpForMessage为空，无法继续！");
			WidgetUtils.showToast(this,
					getLocalizedString("chat_cannot_delete_for_all"), WidgetUtils.ToastType.WARN);
			return;
		}
		String currentUid = getImClient().getLocalUserInfo().getUser_uid();
		String currentNickname = getImClient().getLocalUserInfo().getNickname();
		RevokedMeta revokedMeta = new RevokedMeta(currentUid, currentNickname, fpForMessage);
		String fpForRevokeCMD = Protocal.genFingerPrint();
		String contentStr = new Gson().toJson(revokedMeta);

		if (chatType == 0) {
			CallRecordHelper.sendDeleteForAll(this, chatType, fpForRevokeCMD, chatId, null, contentStr, null);
		} else if (chatType == 1) {
			CallRecordHelper.sendDeleteForAll(this, chatType, fpForRevokeCMD, chatId, chatName, contentStr, null);
		} else if (chatType == 2) {
			CallRecordHelper.sendDeleteForAll(this, chatType, fpForRevokeCMD, chatId, null, contentStr, null);
		} else {
			Log.w(TAG, "【为所有人删除】无效的chatType=" + chatType);
		}
	}

	/**
	 * Safe to call from any state: it does nothing unless multi-select is on and an adapter
	 * exists.
	 */
	protected void exitMultiSelectIfActive() {
		if (multiSelectMode) {
			BaseChatAdapter adapter = getChatAdapter();
			if (adapter != null) {
				exitMultiSelectMode(adapter);
			}
		}
	}

	/**
	 * Back first leaves multi-select; only a second press, with the mode off, closes the screen.
	 */
	@Override
	public void onBackPressed() {
		if (multiSelectMode) {
			BaseChatAdapter adapter = getChatAdapter();
			if (adapter != null) {
				exitMultiSelectMode(adapter);
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Removes the message from the store for this chat type, then keeps the summary in the alarms
	 * list in step. Summary types map 0 to 4, 1 to 8 and 2 to 9.
	 */
	protected void doMessageDelete(int chatType, String fpForMessage, String chatId2) {
		MessagesProvider.RemovalResult result;
		if(chatType == 0 || chatType == 1) {
			result = MyApplication.getInstance().getAppHelper().getMessagesProvider().removeMessage(this, chatId2, fpForMessage, true);
		}
		else if(chatType == 2) {
			result = MyApplication.getInstance().getAppHelper().getGroupsMessagesProvider().removeMessage(this, chatId2, fpForMessage, true);
		}
		else {
			Log.w(TAG, "无效的chatType=" + chatType + "，doMessageDelete无法继续！");
			return;
		}
		
		// Follow-up work happens only when the store reports the message was found; a missing
		// fingerprint changes nothing.
		if(result != null && result.isFound()) {
			int chatTypeForSummary = -1;
			if (chatType == 0) {
				chatTypeForSummary = 4;
			} else if (chatType == 1) {
				chatTypeForSummary = 8;
			} else if (chatType == 2) {
				chatTypeForSummary = 9;
			}

			Log.i(TAG, "》》》》》》》》》》》》result.isLast()=" + result.isLast());
			// If the removed message was the newest, the summary shows the previous message's
			// preview and date; if none is left, it shows an empty text with date 0.
			if(result.isLast()) {
				Message last = result.getPrevious();
				MyApplication.getInstance().getAppHelper().getAlarmsProvider().updateAlarmContent(chatTypeForSummary, chatId2
						, last != null ? MessageExt.parseMessageContentPreview(this, last.getText(), last.getMsgType()) : ""
						, last == null ? 0 : last.getDate(), true);
			} else {
				Message removed = result.getRemoved();
				Message next = result.getNext();
				// When a message that showed a time header is removed from the middle, the header
				// moves to the next message so that group of rows keeps its time label.
				if (removed.isShowTopTime() && next != null) {
					next.setShowTopTime(true);
				}
			}
		}
	}
	
	@Override
	protected void onPause() {
		// The draft is saved before super.onPause, while the input box still holds the text.
		saveDraft();
		super.onPause();
		
		// Paired with the acquire in onResume, so the lock is held only while this screen is in
		// the foreground.
		wakeLock.release();
	}

	@Override
	protected void initWindowStyle() {
		Window window = getWindow();
		if (window != null) {
			int apiVersion = Build.VERSION.SDK_INT;

			// Draw the system bar backgrounds ourselves, then set an opaque bar color
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			// The navigation bar gets the chat list background color, so the list seems to run
			// into it.
			int bgColor = getResources().getColor(com.selsatec.chat.R.color.chat_list_view_bg_color);
			window.setNavigationBarColor(bgColor);

			// Disable contrast enforcement (API 29+)
			if (apiVersion >= 29) {
				window.setNavigationBarContrastEnforced(false);
			}

			// Dark navigation icons are requested through system UI flags below API 30 and through
			// WindowInsetsController from API 30 on, because the bar color is light.
			if (apiVersion < 30) {
				// Pre-R: use LIGHT_NAVIGATION_BAR for dark icons
				View decorView = window.getDecorView();
				int flags = decorView.getSystemUiVisibility();
				flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
				decorView.setSystemUiVisibility(flags);
			} else {
				// API 30+: use WindowInsetsController
				WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
				if (controller != null) {
					controller.setSystemBarsAppearance(
							WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
							WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Posted to the decor view, so the keyboard listener is attached after the content view
		// exists.
		setupKeyboardPaddingDeferred();
		
		/** 屏幕保持常亮 */
		powerManager = ((PowerManager) getSystemService(POWER_SERVICE));
		// Must be created here because onResume acquires it with no null check, and onResume
		// always follows onCreate.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,"ChatApp:My Lock");
		
		// Created here, so quoting works from the first resume onward.
		messageHelper = new QuoteResolver(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		wakeLock.acquire();
		// Restored after super.onResume, by which point subclasses have set chatType and chatId
		// and built the input box.
		restoreDraft();
	}

	private void setupKeyboardPaddingDeferred() {
		getWindow().getDecorView().post(this::adjustPaddingForKeyboard);
	}

	/**
	 * Adds bottom padding equal to the keyboard height while the keyboard is open, and puts the
	 * original padding back when it closes. The state lives in one-element arrays because the
	 * lambda can only capture effectively final variables.
	 */
	private void adjustPaddingForKeyboard() {
		final View contentView = findViewById(android.R.id.content);
		if (contentView == null) return;
		contentView.setBackgroundColor(
				getResources().getColor(com.selsatec.chat.R.color.chat_list_view_bg_color));
		final Rect r = new Rect();
		final int[] paddingBottom = new int[1];
		final int[] lastKeyboardPadding = new int[1];

		// The original bottom padding is recorded once, before any keyboard padding is applied, so
		// closing the keyboard can restore it.
		paddingBottom[0] = contentView.getPaddingBottom();

		// Global layout fires often; padding is reset only when the keyboard height actually
		// changes, which avoids a layout loop.
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			contentView.getWindowVisibleDisplayFrame(r);
			int screenHeight = contentView.getRootView().getHeight();
			int visibleHeight = r.height();
			// The keyboard height is the gap between the visible frame's bottom and the root
			// view's height. It counts as open only above a sixth of the screen: on a 2400 px
			// root, 400 is the threshold, so 900 px of keyboard sets the bottom padding to 900.
			int keyboardHeight = screenHeight - r.bottom;

			// 键盘高度阈值
			if (keyboardHeight > screenHeight / 6) {
				// 键盘弹出，设置底部内边距防止遮挡
				if (keyboardHeight != lastKeyboardPadding[0]) {
					lastKeyboardPadding[0] = keyboardHeight;
					contentView.setPadding(
							contentView.getPaddingLeft(),
							contentView.getPaddingTop(),
							contentView.getPaddingRight(),
							keyboardHeight);
				}
			} else {
				// 键盘收起，恢复原始内边距
				if (lastKeyboardPadding[0] != 0) {
					// Resetting lastKeyboardPadding to 0 lets the next opening of the keyboard
					// apply its padding again, even at the same height.
					lastKeyboardPadding[0] = 0;
					contentView.setPadding(
							contentView.getPaddingLeft(),
							contentView.getPaddingTop(),
							contentView.getPaddingRight(),
							paddingBottom[0]);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
        // 清除高亮的指纹特征
		undoHighlightOnce();
		// Both receivers were registered in initViews and are removed before the activity is torn
		// down.
		BroadcastHelper.unregisterMapPreviewReceiver(this, mapPreviewReceiver);
		BroadcastHelper.unregisterRevokeReceiver(this, revokeReceiver);
		super.onDestroy();
	}

	/**
	 * Delegates to canDeleteForAll, so a subclass that overrides that rule changes this result
	 * too.
	 */
	protected boolean canDeleteForAllDefault(Message message) {
		return canDeleteForAll(message);
	}
	
	/**
	 * 是否是系统的【世界频道】群聊天界面.
	 * 
	 * @return true表示是聊天界面时即当前是【世界频道】
	 */
	public boolean isWorldChat()
	{
		// Decided only by the current chatId; a null chatId is passed straight to GroupEntity.
		return GroupEntity.isWorldChat(chatId);
	}
}
