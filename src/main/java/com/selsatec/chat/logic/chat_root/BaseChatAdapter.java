/*
 * Renders a ListView of chat messages and routes taps on them. getView inflates a row per message
 * type and side, caches its views in a ChatListViewHolder, and binds time, sender name, send
 * status, voice animation, download progress, avatar and highlight, while ChatMessageRenderer
 * fills in the type-specific content. Each full row gets position-tracking listeners once at
 * inflation, and they are re-pointed on every bind; QuoteClickListener opens viewers, players,
 * dialogs or subclass hooks by message type. A multi-select mode, set from outside with a
 * caller-owned Set, swaps those tap handlers for selection toggles and injects a checkmark into
 * each row. Scroll callbacks keep an at-bottom flag and call the subclass hooks, and locateMessage
 * retries positioning through posted runnables.
 */
package com.selsatec.chat.logic.chat_root;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.MeetingMessage;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.logic.chat_root.sendimg.ChatImageBrowserActivity;
import com.selsatec.chat.logic.main.UserInfoFlutterActivity;
import com.selsatec.chat.logic.meeting.MeetingFlutterActivity;
import com.selsatec.chat.logic.transfer.TransferDetailBottomSheet;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.RevokedMeta;

import app.chatlist.ChatListViewHolder;
import app.chatlist.MsgTypeManager;
import app.chat.paste.FileDownloader;
import emoji.EmojiRenderer;
import group.ChatIdUtils;
import intents.FileIntents;
import chat.roster.UserLookupTask;
import chat.shortvideo.FileCacheUtils;
import util.StringUtils;
import app.ui.AsyncImageLoader;
import app.ui.BaseListAdapter;
import app.upload.UploadPaths;
import app.chat.util.ActivityIntents;
import app.chat.util.Translator;
import voice.JitsiConference;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * 聊天消息列表适配器（基类）。
 */
public abstract class BaseChatAdapter extends BaseListAdapter {
    private static final String TAG = "BaseChatAdapter";

    // 列表是否已滚动到底部
    private boolean atBottom = true;
    // 当前会话类型（2 为群聊）
    protected int chatType;
    // 当前会话 id（群聊时为群 id）
    protected String talkerId;

    /**
     * May be null; every scroll helper returns early in that case and the scroll listener is only
     * installed when a list is supplied.
     */
    protected ListView listView = null;
    /**
     * Loader rooted at FileDownloader's base directory; it is handed to
     * ChatMessageRenderer.bindMessageContent for every non-system row.
     */
    protected AsyncImageLoader fileCache = null;
    /**
     * Passed unchanged to each QuoteClickListener, and from there to the image browser extra,
     * voice playback and download URL building; its meaning is decided by those callees.
     */
    private boolean needDump;
    // 语音播放器
    private JitsiConference voicePlayer = null;
    // 正在播放的语音消息
    private Message playingMessage = null;

    // 多选模式
    private boolean selectionMode = false;
    /**
     * Owned by the caller through setSelectionMode; toggleSelection adds and removes entries in
     * place, so the caller reads the result directly. May be null, and then toggles change nothing
     * but still redraw and notify.
     */
    private Set selectedMessages = null;
    private SelectionListener selectionListener;

    /**
     * Called after each accepted toggle, once the adapter has been asked to redraw.
     */
    public interface SelectionListener {
        void onSelectionChanged();
    }

    /**
     * The row data is not passed in here: createListData reads it from the subclass's observable
     * list. A null listView is allowed and disables scroll tracking and all scroll helpers.
     */
    public BaseChatAdapter(Activity context, ListView listView, int chatType, String talkerId, boolean needDump) {
        super(context, -1);
        this.listView = listView;
        this.chatType = chatType;
        this.talkerId = talkerId;
        this.needDump = needDump;
        this.fileCache = new AsyncImageLoader(FileDownloader.getBaseDir());

        // The anonymous player keeps its "currently playing" message in this adapter's
        // playingMessage field, so the player and updateVoiceAnimation share one record of which
        // message is playing. The player is also given the adapter itself.
        voicePlayer = new JitsiConference(context, this) {
            @Override
            protected Message getPlayingMessage() {
                return playingMessage;
            }

            @Override
            protected void setPlayingMessage(Message msg) {
                playingMessage = msg;
            }
        };

        if (listView != null) {
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                        int totalItemCount) {
                    // The last row counts as visible when first + visible reaches the total, e.g.
                    // first 40, visible 10, total 50 gives 50 == 50 and fires onReachBottom.
                    // onScroll is called repeatedly, so both hooks may run many times while the
                    // list stays at an edge, and subclasses must tolerate repeated calls.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        setAtBottom(true);
                        onReachBottom();
                    } else {
                        setAtBottom(false);
                    }
                    // The extra count checks keep an empty list, where the first index is also 0,
                    // from being reported as reaching the top.
                    if (firstVisibleItem == 0 && visibleItemCount > 0 && totalItemCount > 0) {
                        onReachTop();
                    }
                }
            });
        }
    }

    /**
     * Invoked from the scroll listener every time the last row is on screen, right after the
     * at-bottom flag is set to true.
     */
    protected abstract void onReachBottom();

    /**
     * Default does nothing; subclasses can override it, for example to load older messages.
     */
    protected void onReachTop() {
    }

    /**
     * 返回可观察的消息集合。
     */
    protected abstract ArrayListObservable getObservableList();

    /**
     * Reflects the latest onScroll call; it stays true until the first scroll callback says
     * otherwise.
     */
    public boolean isAtBottom() {
        return this.atBottom;
    }

    /**
     * 是否在绘制气泡时展示发送者昵称。
     */
    protected boolean shouldShowSenderName() {
        // Default false, so getView hides the name badge on incoming rows unless a subclass
        // overrides this.
        return false;
    }

    /**
     * Called only after the user confirms a resend dialog, from either a tap on a failed image or
     * video bubble or a tap on the left status icon.
     */
    protected abstract void onResendMessage(Message rs);

    /**
     * The observer from createUpdateObserver calls this with fileIsReady set to true and the path
     * and name taken from the observed arguments.
     */
    protected abstract void onMediaStateChanged(int msgType, boolean fileIsReady, String filePath, String fileName);

    /**
     * Reached from QuoteClickListener for type 10 content that isTransferCard does not recognise.
     */
    protected void onRedPacketClicked(Message entity, String orderId) {
        Log.w(TAG, "请子类实现本方法，默人什么也不做！红包消息: " + orderId);
    }

    /**
     * 点击语音/视频通话记录时的回调（默认仅打印日志）。
     */
    protected void onVoipRecordClicked(VoipRecordMeta meta) {
        Log.w(TAG, "请子类实现本方法，默人什么也不做！");
    }

    /**
     * 长按消息项时的回调。
     *
     * @param entity 被长按的消息
     * @return true 表示已消费事件
     */
    protected boolean onMessageLongClick(Message entity) {
        // 默认不处理，由子类覆盖
        return false;
    }

    /**
     * 设置多选模式状态。
     */
    public void setSelectionMode(boolean mode, Set selected) {
        // Stores the mode and the set but does not redraw; the caller must call
        // notifyDataSetChanged or refreshAll so rows re-bind with checkmarks and selection tap
        // handlers.
        this.selectionMode = mode;
        this.selectedMessages = selected;
    }

    /**
     * 设置多选状态监听器。
     */
    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * 在多选模式下点击内容区域时，切换选中状态。
     */
    private void onContentSelect(Message entity, View v) {
        toggleSelection(entity);
    }

    /**
     * 在多选模式下点击引用区域时，切换选中状态。
     */
    private void onQuoteLayoutSelect(Message entity, View v) {
        toggleSelection(entity);
    }

    /**
     * 在多选模式下点击发送状态区域时，切换选中状态。
     */
    private void onSendFailSelect(Message entity, View v) {
        toggleSelection(entity);
    }

    /**
     * 在多选模式下点击复选框区域时，切换选中状态。
     */
    private void onCheckmarkSelect(Message entity, View v) {
        toggleSelection(entity);
    }

    /**
     * 切换消息的选中状态。
     */
    private void toggleSelection(Message entity) {
        // Toggles are ignored outside selection mode and for messages whose isForwardEnabled is
        // false, which updateSelectionCheckmark draws as the grey, disabled checkmark.
        if (!selectionMode || !entity.isForwardEnabled()) {
            return;
        }
        if (selectedMessages != null) {
            // Membership is decided by the Set's contains, which uses Message equality;
            // updateSelectionCheckmark uses the same check to choose the selected style.
            if (selectedMessages.contains(entity)) {
                selectedMessages.remove(entity);
            } else {
                selectedMessages.add(entity);
            }
        }
        // Redraws every row so the tapped checkmark changes style, and only then tells the
        // listener, so the listener sees the updated set.
        notifyDataSetChanged();
        if (selectionListener != null) {
            selectionListener.onSelectionChanged();
        }
    }

    /**
     * Only incoming voice rows (type 2) are touched. Status 1 shows the bar with the current
     * progress, and 0, 2 and 3 hide it; any other status leaves the bar as the recycled row last
     * had it.
     */
    protected void bindDownloadProgress(Message entity, ProgressBar pb_ft_data) {
        if (entity.isOutgoing() || entity.getMsgType() != 2) {
            return;
        }

        int status = entity.getDownloadStatus().getStatus();
        if (status == 0 || status == 3 || status == 2) {
            pb_ft_data.setVisibility(View.GONE);
        } else if (status == 1) {
            pb_ft_data.setVisibility(View.VISIBLE);
            pb_ft_data.setProgress(entity.getDownloadStatus().getProgress());
        }
    }

    /**
     * Same outcome as notifyDataSetChanged, whose override here only delegates to the base
     * adapter.
     */
    public void refreshAll() {
        super.notifyDataSetChanged();
    }

    protected void loadAvatar(Message entity, ImageView ivHeader) {
        if (ivHeader == null) {
            return;
        }
        // Cancels any Glide load still pending for this recycled ImageView, so an image for the
        // row's previous message cannot land after the new one, then shows the default avatar
        // until the new load finishes.
        Glide.with(context).clear(ivHeader);

        int defaultResId = R.drawable.default_avatar_for_chattingui_40_3x;
        ivHeader.setImageResource(defaultResId);

        String senderId = entity.getSenderId();
        String avatarKey = null;
        // For outgoing rows the key is the local user's avatar file name. For incoming rows it is
        // the friend entry's avatar, and if the sender is not a friend it falls back to the data
        // cache value stored for the sender id.
        if (entity.isOutgoing()) {
            UserEntity self = MyApplication.getInstance().getAppHelper().getLocalUserInfo();
            avatarKey = self != null ? self.getUserAvatarFileName() : null;
        } else {
            UserEntity friend = MyApplication.getInstance().getAppHelper().getFriendsListProvider()
                    .getFriendInfoByUid(senderId);
            avatarKey = friend != null ? friend.getUserAvatarFileName()
                    : MyApplication.getInstance().getAppHelper().getDataCache().getValue(8, senderId);
        }

        AvatarLoader.loadImage(
                context,
                senderId,
                avatarKey,
                ivHeader,
                5,
                defaultResId,
                false,
                false);
    }

    private void setAtBottom(boolean isAtBottom) {
        this.atBottom = isAtBottom;
    }

    /** 该位置是否为一条消息（位置有效）。 */
    public boolean isMessageItem(int position) {
        // Guards both the index range and the item type, so callers can probe any int, including
        // -1, without a cast failure.
        return position >= 0 && position < getItems().size() && getItems().get(position) instanceof Message;
    }

    public void scrollToBottom() {
        if (listView == null) {
            return;
        }
        // Jumps to the last row without animation using the ListView's own count.
        listView.setSelection(listView.getCount() - 1);
    }

    // 先直接定位到底部，布局完成后再定位到最后一项。
    public void scrollToBottomDeferred() {
        scrollToBottom();
        if (listView == null) {
            return;
        }
        // The posted call runs after the pending layout pass, so a second jump using the adapter
        // count catches rows added just before this call that the first jump could not yet see.
        listView.post(this::selectLastItem);
    }

    private void selectLastItem() {
        // The len > 0 guard keeps an empty list from being asked to select index -1.
        int len = this.getCount();
        if (len > 0) {
            listView.setSelection(len - 1);
        }
    }

    public void locateMessage(Message msg) {
        // A budget of 4 retries gives at most five attempts (retry 4, 3, 2, 1, 0). Each failed
        // attempt waits 48 ms plus a layout pass before the next one, because the target may not
        // be in the items yet when this is called.
        scrollToMessage(msg, 4);
    }

    private void scrollToMessage(Message msg, int retry) {
        if (listView == null || msg == null) {
            return;
        }
        // Forces the ListView to re-read the items, which may now include the target, and posts
        // the search so it runs after that refresh has been laid out.
        notifyDataSetChanged();
        listView.post(() -> scrollToMessageAt(msg, retry));
    }

    private void scrollToMessageAt(Message msg, int retry) {
        int position = findMessagePosition(msg);
        if (position < 0) {
            if (retry > 0) {
                // Not found yet: try again after 48 ms with one retry fewer; with retry 0 the
                // attempt simply ends.
                listView.postDelayed(() -> retryScrollToMessage(msg, retry), 48L);
            }
            return;
        }

        // setSelection may not take effect in the current layout, so visibility is checked again
        // after the next pass.
        listView.setSelection(position);
        listView.post(() -> scrollIfOffscreen(position, retry, msg));
    }

    // 重试定位，剩余次数减一。
    private void retryScrollToMessage(Message msg, int retry) {
        // Re-enters scrollToMessage, which refreshes the list again before the next search.
        scrollToMessage(msg, retry - 1);
    }

    private int findMessagePosition(Message msg) {
        // Scans from the end of the list, where the newest items are, and returns the first hit:
        // the same instance, or an item with an equal protocol fingerprint, so a reloaded copy of
        // the message still matches. A null fingerprint matches by identity only, and -1 means no
        // match.
        String fp = msg.getFingerPrintOfProtocal();
        for (int i = getItems().size() - 1; i >= 0; i--) {
            Message item = (Message) getItems().get(i);
            if (item == msg || (item != null && fp != null && fp.equals(item.getFingerPrintOfProtocal()))) {
                return i;
            }
        }
        return -1;
    }

    // 布局完成后若目标仍不可见，则重试定位。
    private void scrollIfOffscreen(int position, int retry, Message msg) {
        // Already on screen means the job is done; otherwise retry with the same budget rule as a
        // failed search.
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        if (position >= first && position <= last) {
            return;
        }
        if (retry > 0) {
            listView.postDelayed(() -> retryScrollToMessageVisible(msg, retry), 48L);
        }
    }

    /**
     * Same decrement-and-retry as retryScrollToMessage, used for the case where the row was found
     * but was not yet visible after layout.
     */
    private void retryScrollToMessageVisible(Message msg, int retry) {
        scrollToMessage(msg, retry - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // MsgTypeManager maps the pair (message type, outgoing) to a view type. ListView requires
        // that value to stay within 0 .. getViewTypeCount() - 1, and recycling relies on equal
        // values meaning the same layout.
        Message entity = (Message) getObservableList().get(position);
        int msgType = entity.getMsgType();
        boolean isMine = entity.isOutgoing();
        return MsgTypeManager.getInstance().getItemViewType(msgType, isMine);
    }

    @Override
    public int getViewTypeCount() {
        // Must match the range that MsgTypeManager's getItemViewType produces, or ListView
        // recycling breaks.
        return MsgTypeManager.getInstance().getItemViewTypeCount();
    }

    @Override
    public void notifyDataSetChanged() {
        // Only delegates; selection toggles and scroll helpers call it to force every visible row
        // to re-bind.
        super.notifyDataSetChanged();
    }

    @Override
    protected ArrayList createListData() {
        // Supplies the base adapter with getDataList() of the subclass's observable list, the same
        // list that getView and the image browser collection read.
        return getObservableList().getDataList();
    }

    // convertView 为 ListView 复用的行视图。
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Later code relies on view types separating outgoing from incoming and type 90 and 91
        // rows from all others, so a recycled row has the matching layout and holder.
        Message entity = (Message) getObservableList().get(position);
        int msgType = entity.getMsgType();
        boolean isMine = entity.isOutgoing();

        ChatListViewHolder viewHolder = null;
        View rowView = convertView;
        if (rowView == null) {
            rowView = ChatMessageRenderer.inflateItemLayout(this.inflater, msgType, isMine);
            // The renderer returns null for a type it has no layout for, and then the row is not
            // created.
            if (rowView == null) {
                return null;
            }

            // System (90) and revoke (91) rows only bind two views. titleView holds the
            // mv_sendtime2020 view (the send time) and timeView holds mv_chatcontent (the text),
            // so the field names do not match the content.
            if (msgType == 90) {
                viewHolder = new ChatListViewHolder();
                viewHolder.titleView = (TextView) rowView.findViewById(R.id.mv_sendtime2020);
                viewHolder.timeView = (TextView) rowView.findViewById(R.id.mv_chatcontent);
            } else if (msgType == 91) {
                viewHolder = new ChatListViewHolder();
                viewHolder.titleView = (TextView) rowView.findViewById(R.id.mv_sendtime2020);
                viewHolder.timeView = (TextView) rowView.findViewById(R.id.mv_chatcontent);
            } else {
                // The full layout fills every holder field. contentContainer and rightIcon are
                // used without null checks below, while divider and leftIcon may be absent.
                viewHolder = new ChatListViewHolder();
                viewHolder.viewType = msgType;
                viewHolder.titleView = (TextView) rowView.findViewById(R.id.mv_sendtime2020);
                viewHolder.contentContainer = (ViewGroup) rowView
                        .findViewById(R.id.mv_chatcontent_main_layout);
                viewHolder.timeView = (TextView) rowView.findViewById(R.id.mv_chatcontent);
                viewHolder.avatarView = (ImageView) rowView.findViewById(R.id.mv_chatcontent_icon);
                viewHolder.nameView = (TextView) rowView
                        .findViewById(R.id.mv_chatcontent_icon_text);
                viewHolder.rootView = rowView.findViewById(R.id.mv_chatcontent_icon_bg);
                viewHolder.unreadView = (TextView) rowView.findViewById(R.id.mv_chatcontent_desc);
                viewHolder.subtitleView = (TextView) rowView.findViewById(R.id.mv_chatcontent_amount);
                viewHolder.dateView = (TextView) rowView.findViewById(R.id.mv_chatcontent_footer);
                viewHolder.leftIcon = (ImageView) rowView.findViewById(R.id.mv_chat_send_faild);
                viewHolder.rightIcon = (ImageView) rowView.findViewById(R.id.mv_userhead);
                viewHolder.badgeView = (TextView) rowView.findViewById(R.id.mv_username);
                viewHolder.divider = rowView
                        .findViewById(R.id.chatting_list_item_quote_ll);
                viewHolder.muteIcon = (ImageView) rowView
                        .findViewById(R.id.mv_chatcontent_type_icon_forQuote);
                viewHolder.menuView = rowView
                        .findViewById(R.id.mv_chatcontent_icon_layout_forQuote);
                viewHolder.bottomView = rowView
                        .findViewById(R.id.ev_sendstatus_sencondary_ll);
                viewHolder.extraText = (TextView) rowView
                        .findViewById(R.id.ev_sendstatus_sencondary_viewHint);
                viewHolder.extraText2 = (TextView) rowView
                        .findViewById(R.id.ev_image_load_retry);
                viewHolder.statusIcon = (ImageView) rowView
                        .findViewById(R.id.ev_chatcontent_gift_rotate_efectView);
                viewHolder.countView = (TextView) rowView
                        .findViewById(R.id.ev_chatcontent_type_forContact);
                viewHolder.progressBar = (ProgressBar) rowView
                        .findViewById(R.id.ev_chatcontent_Progress);

                // Listeners are created once per inflated row and kept in holder fields whose
                // names do not match their roles: onItemClickListener is the content listener,
                // onAvatarClickListener the quote listener, onMoreClickListener the avatar
                // listener and onDeleteClickListener the resend listener. Each bind only moves
                // their position.
                QuoteClickListener contentListener = new QuoteClickListener(false, needDump);
                viewHolder.contentContainer.setOnClickListener(contentListener);
                viewHolder.onItemClickListener = contentListener;
                if (viewHolder.divider != null) {
                    QuoteClickListener quoteListener = new QuoteClickListener(true, needDump);
                    viewHolder.divider.setOnClickListener(quoteListener);
                    viewHolder.onAvatarClickListener = quoteListener;
                }
                AvatarClickListener avatarListener = new AvatarClickListener();
                // Both the avatar tap and the avatar long press are bound here; the long press
                // ends in onMessageLongClick.
                viewHolder.rightIcon.setOnClickListener(avatarListener);
                viewHolder.onMoreClickListener = avatarListener;
                LongClickListener longClickListener = new LongClickListener();
                viewHolder.rightIcon.setOnLongClickListener(longClickListener);
                viewHolder.onItemLongClickListener = longClickListener;
                if (viewHolder.leftIcon != null) {
                    ResendClickListener resendListener = new ResendClickListener();
                    viewHolder.leftIcon.setOnClickListener(resendListener);
                    viewHolder.onDeleteClickListener = resendListener;
                }
            }
            rowView.setTag(viewHolder);
        } else {
            // The holder comes from the tag set at inflation, so it matches this row's layout as
            // long as view types keep layouts apart.
            viewHolder = (ChatListViewHolder) rowView.getTag();
        }
        // System rows show the date, but only when isShowTopTime is set, and the text is turned
        // into display form by MessageExt.
        if (msgType == 90) {
            // 系统消息
            viewHolder.titleView.setText(entity.getDateHuman());
            viewHolder.titleView.setVisibility(entity.isShowTopTime() ? View.VISIBLE : View.GONE);
            String text = MessageExt.getSystemMessageDisplayText(context,
                    entity.getText());
            viewHolder.timeView.setText(text);
        } else if (msgType == 91) {
            // 消息撤回提示
            viewHolder.titleView.setText(entity.getDateHuman());
            viewHolder.titleView.setVisibility(entity.isShowTopTime() ? View.VISIBLE : View.GONE);
            // Revoke rows store a RevokedMeta as JSON in the message text, and a preview sentence
            // is built from it.
            RevokedMeta revokedMeta = RevokedMeta.fromJSON(entity.getText());
            String preview = MessageExt.getMessageContentPreviewForRevoked(context,
                    revokedMeta);
            viewHolder.timeView.setText(preview);
        } else {
            // 更新各监听器对应的位置
            ((QuoteClickListener) viewHolder.onItemClickListener).setPosition(position);
            if (viewHolder.divider != null) {
                ((QuoteClickListener) viewHolder.onAvatarClickListener).setPosition(position);
            }
            ((AvatarClickListener) viewHolder.onMoreClickListener).setPosition(position);
            if (viewHolder.onItemLongClickListener != null) {
                ((LongClickListener) viewHolder.onItemLongClickListener).setPosition(position);
            }
            if (viewHolder.leftIcon != null) {
                ((ResendClickListener) viewHolder.onDeleteClickListener).setPosition(position);
            }

            // Runs after the position updates so that, in selection mode, its toggle handlers
            // replace the holder listeners on the content, quote and status icon.
            bindClickListeners(rowView, viewHolder, entity);

            // The retry hint is hidden and its tap handler cleared on each bind, so nothing left
            // by the row's previous message carries over.
            if (viewHolder.extraText2 != null) {
                viewHolder.extraText2.setVisibility(View.GONE);
                viewHolder.extraText2.setOnClickListener(null);
            }

            viewHolder.titleView.setText(entity.getDateHuman());
            viewHolder.titleView.setVisibility(entity.isShowTopTime() ? View.VISIBLE : View.GONE);

            // 是否显示名字
            if (entity.isOutgoing()) {
                viewHolder.badgeView.setVisibility(View.GONE);
            } else if (shouldShowSenderName()) {
                if (!StringUtils.isBlank(entity.getSenderDisplayName(), true)) {
                    viewHolder.badgeView.setVisibility(View.VISIBLE);
                    String displayName = entity.getSenderDisplayName();
                    String senderId = entity.getSenderId();
                    if (!StringUtils.isBlank(senderId, true)) {
                        UserEntity friend = MyApplication.getInstance().getAppHelper().getFriendsListProvider()
                                .getFriendInfoByUid(senderId);
                        if (friend != null && !StringUtils.isBlank(friend.getFriendRemark(), true)) {
                            displayName = friend.getFriendRemark();
                        }
                    }
                    viewHolder.badgeView.setText(displayName);
                } else {
                    viewHolder.badgeView.setVisibility(View.GONE);
                }
            } else {
                viewHolder.badgeView.setVisibility(View.GONE);
            }

            // Only outgoing rows change the status icon; for incoming rows updateSendStatusIcon
            // returns without touching it.
            updateSendStatusIcon(entity, viewHolder.leftIcon);

            // 语音播放动画
            updateVoiceAnimation(entity, viewHolder.avatarView);

            // 下载进度
            bindDownloadProgress(entity, viewHolder.progressBar);

            // 根据消息类型绑定内容。
            ChatMessageRenderer.bindMessageContent(
                    context,
                    this,
                    viewHolder,
                    chatType,
                    talkerId,
                    entity.getText(),
                    entity.getMsgType(),
                    fileCache,
                    entity.isOutgoing(),
                    entity);

            // 发送状态相关
            if (isMine && (entity.getMsgType() == 1
                    || entity.getMsgType() == 2)) {
                ChatMessageRenderer.bindSendStatus(
                        context,
                        entity,
                        viewHolder.bottomView,
                        viewHolder.extraText,
                        createUpdateObserver(entity.getMsgType()),
                        entity.getMsgType());
            }

            // Outgoing type 5 rows show send progress, and outgoing type 6 rows reset their
            // send-status view below.
            if (isMine && entity.getMsgType() == 5) {
                ChatMessageRenderer.updateSendStatusProgress(entity, viewHolder);
            }

            if (isMine && entity.getMsgType() == 6) {
                ChatMessageRenderer.resetSendStatusView(entity, viewHolder);
            }

            // 加载头像
            loadAvatar(entity, viewHolder.rightIcon);

            // 礼物动画
            if (!isMine && msgType == 3) {
                AnimationDrawable ad = (AnimationDrawable) viewHolder.statusIcon
                        .getBackground();
                ad.start();
            }

            // Clears any highlight left on the recycled row first, then plays a new one only for a
            // message flagged isHighlightOnce.
            WidgetUtils.resetHighlight(rowView);
            if (entity.isHighlightOnce()) {
                WidgetUtils.playHighlight(entity, rowView);
            }

        }
        // Runs for every row, including system and revoke rows, for which updateSelectionCheckmark
        // returns early.
        updateSelectionCheckmark(rowView, entity);
        return rowView;
    }

    /**
     * 为指定消息行创建 UI 更新观察者。
     */
    protected Observer createUpdateObserver(final int msgType) {
        // A new observer per bind captures the row's message type; updates are forwarded through
        // onObservedUpdate.
        return (o, arg) -> {
            onObservedUpdate(msgType, o, arg);
        };
    }

    private void onObservedUpdate(final int msgType, final Observable o, final Object arg) {
        // Expects arg to be an Object[] with the file path at index 0 and the file name at index
        // 1.
        Object[] args = (Object[]) arg;
        onMediaStateChanged(msgType, true, (String) args[0], (String) args[1]);
    }

    public void stopVoicePlayback() {
        voicePlayer.shutdown();
    }

    public void releaseVoicePlayer() {
        if (voicePlayer != null) {
            voicePlayer.stopPlaying();
        }
    }

    protected void updateVoiceAnimation(Message entity, ImageView pbIcon) {
        boolean isMine = entity.isOutgoing();
        // Only voice rows are changed. The holder's avatarView (mv_chatcontent_icon) is used as
        // the voice icon, showing the animated drawable while this message is playing and the
        // still one otherwise, each mirrored for the outgoing or incoming side.
        if (entity.getMsgType() == 2) {
            if (voicePlayer.isPlaying(entity)) {
                int res = isMine ? R.drawable.chatting_voice_playing_anim_r
                        : R.drawable.chatting_voice_playing_anim_l;
                if (res != 0) {
                    pbIcon.setImageResource(res);
                    // The playing drawable must be an AnimationDrawable, because it is cast and
                    // started.
                    AnimationDrawable ad = (AnimationDrawable) pbIcon.getDrawable();
                    ad.start();
                }
            } else {
                int res = isMine ? R.drawable.chatting_voice_normal_r
                        : R.drawable.chatting_voice_normal_l;
                pbIcon.setImageResource(res);
            }
        }
    }

    protected void updateSendStatusIcon(Message entity, ImageView leftIcon) {
        if (entity.isOutgoing()) {
            // Status 2 shows the error icon and 1 hides the icon; every other value shows the
            // loading icon, which is animated below when its drawable is an AnimationDrawable.
            int sendStatus = entity.getSendStatus();
            if (sendStatus == 2) {
                // 发送失败
                leftIcon.setImageResource(R.drawable.chatting_list_view_item_msg_send_error);
                leftIcon.setVisibility(View.VISIBLE);
            } else if (sendStatus == 1) {
                // 发送成功
                leftIcon.setImageDrawable(null);
                leftIcon.setVisibility(View.GONE);
            } else {
                // 发送中...进度显示
                leftIcon.setImageResource(R.drawable.common_loading_small1);
                leftIcon.setVisibility(View.VISIBLE);
            }
            if (leftIcon.getDrawable() != null
                    && leftIcon.getDrawable() instanceof AnimationDrawable) {
                AnimationDrawable pAnim = (AnimationDrawable) leftIcon
                        .getDrawable();
                pAnim.start();
            }
        }
    }

    /**
     * 给消息行/引用区域/发送失败图标绑定点击回调（根据多选模式切换行为）。
     */
    private void bindClickListeners(View rowView, ChatListViewHolder viewHolder, Message entity) {
        // In selection mode a tap anywhere on the row toggles it. Outside selection mode the row
        // handler is removed, because recycled rows would otherwise keep toggling after the mode
        // ends.
        if (selectionMode) {
            View.OnClickListener selectListener = v -> onContentSelect(entity, v);
            if (rowView != null) {
                rowView.setOnClickListener(selectListener);
            }
        } else if (rowView != null) {
            // 行视图会被复用，退出多选模式时需清除之前绑定的监听器。
            rowView.setOnClickListener(null);
        }

        // Selection lambdas capture this bind's message, so they are rebuilt on each bind. Outside
        // selection mode the listeners created at inflation are put back.
        if (viewHolder.contentContainer != null) {
            if (selectionMode) {
                viewHolder.contentContainer.setOnClickListener(v -> onContentSelect(entity, v));
            } else if (viewHolder.onItemClickListener != null) {
                viewHolder.contentContainer.setOnClickListener(viewHolder.onItemClickListener);
            }
        }

        if (viewHolder.divider != null) {
            if (selectionMode) {
                viewHolder.divider.setOnClickListener(v -> onQuoteLayoutSelect(entity, v));
            } else if (viewHolder.onAvatarClickListener != null) {
                viewHolder.divider.setOnClickListener(viewHolder.onAvatarClickListener);
            }
        }

        if (viewHolder.leftIcon != null) {
            if (selectionMode) {
                viewHolder.leftIcon.setOnClickListener(v -> onSendFailSelect(entity, v));
            } else if (viewHolder.onDeleteClickListener != null) {
                viewHolder.leftIcon.setOnClickListener(viewHolder.onDeleteClickListener);
            }
        }

    }

    /**
     * 更新 ViewHolder 中的复选框选中状态。
     */
    private void updateSelectionCheckmark(View rowView, Message entity) {
        if (!(rowView instanceof ViewGroup)) {
            return;
        }

        // 系统消息和撤回消息不支持多选
        int msgType = entity.getMsgType();
        // System and revoke rows are skipped here, so they get no checkmark and no padding change.
        if (msgType == 90
                || msgType == 91) {
            return;
        }

        // 找到内容区域（索引 1）
        ViewGroup mainLayout = (ViewGroup) rowView;
        // Assumes the row's second child is the content LinearLayout; any other structure leaves
        // the row without a checkmark.
        if (mainLayout.getChildCount() < 2) {
            return;
        }
        View contentLayout = mainLayout.getChildAt(1);
        if (!(contentLayout instanceof LinearLayout)) {
            return;
        }
        LinearLayout layout = (LinearLayout) contentLayout;

        // 保存内边距（第一次调用时将原始内边距缓存到 View 的 tag 中）
        saveOriginalPadding(layout);

        // 找到动态插入的复选框和间隔视图
        Integer CHECKMARK_TAG = 2131755009;
        Integer SPACER_TAG = 2131755011;
        View existingCheckmark = layout.findViewWithTag(CHECKMARK_TAG);
        View existingSpacer = layout.findViewWithTag(SPACER_TAG);

        // Leaving selection mode hides the added views but keeps them in the layout, so the next
        // selection pass reuses them instead of adding new ones.
        if (!selectionMode) {
            // 非多选模式：恢复内边距，隐藏复选框和间隔视图
            restorePadding(layout);
            if (existingCheckmark != null) {
                existingCheckmark.setVisibility(View.GONE);
            }
            if (existingSpacer != null) {
                existingSpacer.setVisibility(View.GONE);
            }
            return;
        }

        // 多选模式：在内容左侧添加复选框
        applySelectionPadding(layout);

        // Sizes are given in dp and converted with the display density, truncated; at density 3
        // the box is 66 px, each side margin 18 px, the stroke 4 px (4.5 truncated) and the top
        // margin 24 px.
        float density = context.getResources().getDisplayMetrics().density;
        int checkSize = (int) (22f * density);
        int checkMargin = (int) (6f * density);
        int checkStroke = (int) (1.5f * density);
        // Built once per row layout and inserted at index 0, left of the content; later binds only
        // restyle it.
        if (existingCheckmark == null) {
            FrameLayout checkFrame = new FrameLayout(context);
            existingCheckmark = checkFrame;
            checkFrame.setTag(CHECKMARK_TAG);
            LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(checkSize, checkSize);
            checkParams.gravity = Gravity.TOP;  // 置顶对齐
            checkParams.topMargin = (int) (8f * density);  // 顶部留出一点间距
            checkParams.leftMargin = checkMargin;
            checkParams.rightMargin = checkMargin;

            // 复选框中的对勾
            TextView checkMark = new TextView(context);
            // The string tag is how the check glyph is found again when the style is updated
            // below.
            checkMark.setTag("checkmark");
            checkMark.setText("\u2713");  // checkmark unicode
            checkMark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            checkMark.setTextColor(Color.WHITE);
            checkMark.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            checkFrame.addView(checkMark, markParams);

            layout.addView(checkFrame, 0, checkParams);
        }

        // 右对齐消息（自己发的）需要一个弹性间隔来把气泡推到右侧
        if (entity.isOutgoing()) {
            if (existingSpacer == null) {
                View spacer = new View(context);
                existingSpacer = spacer;
                spacer.setTag(SPACER_TAG);
                LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(
                        0, 1, 1.0f);
                layout.addView(spacer, Math.min(1, layout.getChildCount()), spacerParams);
            }
            existingSpacer.setVisibility(View.VISIBLE);
        } else {
            if (existingSpacer != null) {
                existingSpacer.setVisibility(View.GONE);
            }
        }

        // A message that cannot be forwarded is drawn as disabled even if it is present in the
        // selected set.
        boolean canForward = entity.isForwardEnabled();
        boolean selected = canForward && selectedMessages != null && selectedMessages.contains(entity);

        // 更新样式
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        TextView checkMark = (TextView) existingCheckmark.findViewWithTag("checkmark");
        if (!canForward) {
            bg.setColor(Color.parseColor("#DDDDDD"));
            bg.setStroke(checkStroke, Color.parseColor("#C0C0C0"));
            checkMark.setVisibility(View.INVISIBLE);
        } else if (selected) {
            bg.setColor(Color.parseColor("#07C160"));
            bg.setStroke(checkStroke, Color.parseColor("#07C160"));
            checkMark.setVisibility(View.VISIBLE);
        } else {
            bg.setColor(Color.WHITE);
            bg.setStroke(checkStroke, Color.parseColor("#C0C0C0"));
            checkMark.setVisibility(View.INVISIBLE);
        }
        existingCheckmark.setBackground(bg);
        existingCheckmark.setVisibility(View.VISIBLE);
        // Re-bound on every pass so the checkmark toggles the message now shown in the row, not an
        // earlier one.
        existingCheckmark.setOnClickListener(v -> onCheckmarkSelect(entity, v));
    }

    /**
     * 缓存内容区域的原始内边距，便于退出多选模式后恢复。
     */
    private void saveOriginalPadding(LinearLayout layout) {
        // Saves only when nothing is stored yet, so padding values applied later in selection mode
        // are never recorded as the original.
        Integer ORIGINAL_PADDING_TAG = 2131755010;
        if (layout.getTag(ORIGINAL_PADDING_TAG) == null) {
            layout.setTag(ORIGINAL_PADDING_TAG, new int[]{
                    layout.getPaddingLeft(),
                    layout.getPaddingTop(),
                    layout.getPaddingRight(),
                    layout.getPaddingBottom()});
        }
    }

    /**
     * 恢复消息气泡的原始内边距（非多选或 View 复用时）。
     */
    private void restorePadding(LinearLayout layout) {
        Integer ORIGINAL_PADDING_TAG = 2131755010;
        Object tag = layout.getTag(ORIGINAL_PADDING_TAG);
        // With nothing saved there is nothing to restore.
        if (!(tag instanceof int[])) {
            return;
        }
        int[] orig = (int[]) tag;
        // Writes the padding only when it differs from the saved values.
        if (layout.getPaddingLeft() != orig[0] || layout.getPaddingTop() != orig[1]
                || layout.getPaddingRight() != orig[2] || layout.getPaddingBottom() != orig[3]) {
            layout.setPadding(orig[0], orig[1], orig[2], orig[3]);
        }
    }

    /**
     * 多选模式下为内容气泡套上额外内边距。
     */
    private void applySelectionPadding(LinearLayout layout) {
        Integer ORIGINAL_PADDING_TAG = 2131755010;
        Object tag = layout.getTag(ORIGINAL_PADDING_TAG);
        // Does nothing until saveOriginalPadding has stored values, which updateSelectionCheckmark
        // makes sure happens first.
        if (!(tag instanceof int[])) {
            return;
        }
        int[] orig = (int[]) tag;
        float density = context.getResources().getDisplayMetrics().density;
        // Left padding becomes 10 dp (20 px at density 2) while top, right and bottom keep their
        // saved values, which makes room beside the checkmark.
        int leftPad = (int) (10f * density);
        if (layout.getPaddingLeft() != leftPad || layout.getPaddingTop() != orig[1]
                || layout.getPaddingRight() != orig[2] || layout.getPaddingBottom() != orig[3]) {
            layout.setPadding(leftPad, orig[1], orig[2], orig[3]);
        }
    }

    /**
     * Shared by each bind of one row; position is updated in getView before any tap reaches it.
     */
    private class AvatarClickListener implements View.OnClickListener {
        private int position = 0;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Message entity = (Message) getItem(position);
            // Outgoing messages open the current user's own profile page.
            if (entity.isOutgoing()) {
                // 我的发出的消息，点击则跳到用户个人信息页面（也就我自己的）
                Intent intent = UserInfoFlutterActivity.createIntent(context);
                context.startActivity(intent);
            } else {
                // 如果当前是群聊，且群禁止加好友，则群成员不能看对方详细资料
                if (chatType == 2 && talkerId != null) {
                    try {
                        GroupEntity group = MyApplication.getInstance().getAppHelper().getGroupsProvider()
                                .getGroupInfoByGid(talkerId);
                        if (group != null && group.isNoAddFriend()) {
                            // 唯一的例外是：群主自己可以点开看
                            if (GroupCache.isCurrentUser(group.getG_owner_user_uid())) {
                                // 群主就允许点开看
                            } else {
                                // 群禁止加好友，普通群成员禁止看用户详细资料
                                return;
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                UserLookupTask.openUserInfo((Activity) context, entity.getSenderId(), null);
            }
        }
    }

    /**
     * Bound to the avatar view; position is updated in getView on each bind.
     */
    private class LongClickListener implements View.OnLongClickListener {
        private int position = 0;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            Message entity = (Message) getItem(position);
            if (entity != null) {
                // The subclass decides whether the long press is consumed; the default returns
                // false.
                return onMessageLongClick(entity);
            }
            return false;
        }
    }

    /**
     * One instance serves the message content (isQuote false) and another the quote area (isQuote
     * true). Quote taps read the type, content and fingerprint from the quote fields instead of
     * the message's own.
     */
    private class QuoteClickListener implements View.OnClickListener {
        private int position = 0;
        private boolean isQuote;
        private boolean needDump;

        public QuoteClickListener(boolean isQuote, boolean needDump) {
            this.isQuote = isQuote;
            this.needDump = needDump;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        /**
         * 判断发送失败的消息是否可以点击重试（仅类型 1 和 6 允许）。
         */
        private boolean isResendable(Message entity, int msgType) {
            // Only outgoing messages whose send failed (status 2) and whose type is 1 or 6
            // qualify.
            if (entity == null || !entity.isOutgoing()) {
                return false;
            }
            if (entity.getSendStatus() != 2) {
                return false;
            }
            if (msgType != 1
                    && msgType != 6) {
                return false;
            }
            return true;
        }

        private void onResendConfirmed(Message entity, DialogInterface dialog, int which) {
            onResendMessage(entity);
        }

        /**
         * 点击消息内容或引用区域时，按消息类型处理。
         */
        @Override
        public void onClick(View v) {
            final Message entity = (Message) getItem(position);

            // Quote taps on an original that has been revoked (quote status 1) only show a notice.
            if (isQuote && entity.getQuote_status() == 1) {
                WidgetUtils.showAlert(context,
                        context.getResources().getString(R.string.general_prompt),
                        Translator.translate(context, "chat_original_revoked"));
                return;
            }

            int msgType = isQuote ? entity.getQuote_type() : entity.getMsgType();

            // A tap on the content of a failed image or video asks to resend before any type
            // handling; quote taps never do.
            if (!isQuote && isResendable(entity, msgType)) {
                new AlertDialogs.AlertDialogBuilder(context)
                        .setTitle(context
                                .getResources()
                                .getString(
                                        R.string.chat_resend_prompt_title))
                        .setMessage(Translator.translate(context,
                                "chat_send_failed_resend_confirm"))
                        .setPositiveButton(context.getResources()
                                .getString(R.string.general_ok),
                                (di, i) -> onResendConfirmed(entity, di, i))
                        .setNegativeButton(context.getResources()
                                .getString(R.string.general_cancel),
                                null)
                        .show();
                return;
            }

            if (msgType == 1) {
                // All type 1 messages with text are collected in list order. The start index is
                // the first whose fingerprint or parent fingerprint equals the target; before such
                // a hit, any text-equal entry sets it. E.g. images A, B, C with the target
                // fingerprint on C gives index 2, and with no fingerprint match but text equal to
                // B gives 1.
                String quoteMsg = isQuote ? entity.getQuote_content() : entity.getText();
                if (quoteMsg != null) {
                    // 点击引用图片归类到“图片浏览模式”
                    ArrayList<String> imgList = new ArrayList<>();
                    int curIndex = 0;
                    String hitQuoteFingerPrint = isQuote ? entity.getQuote_fp()
                            : entity.getFingerPrintOfProtocal();
                    boolean findFlag = false;

                    // 收集会话中全部图片消息，并确定当前图片的位置
                    ArrayList msgList = getObservableList().getDataList();
                    for (Object e : msgList) {
                        Message _entity = (Message) e;
                        if (_entity == null) {
                            continue;
                        }

                        int _msg_type = _entity.getMsgType();
                        if (_msg_type == 1
                                && _entity.getText() != null) {
                            int findex = imgList.size();

                            imgList.add(_entity.getText());
                            if (!findFlag) {
                                if (hitQuoteFingerPrint != null && (hitQuoteFingerPrint
                                        .equals(_entity.getFingerPrintOfProtocal())
                                        || hitQuoteFingerPrint
                                        .equals(_entity.getFingerPrintOfParent()))) {
                                    findFlag = true;
                                    curIndex = findex;
                                }
                            }

                            if (!findFlag &&
                                    (quoteMsg.equals(_entity.getText()))) {
                                curIndex = findex;
                            }

                        }
                    }

                    // With no image in the list, the content is treated as a file name under the
                    // download base directory: it opens if the file exists and is downloaded
                    // otherwise.
                    if (imgList.size() > 0) {
                        Intent i = new Intent(context,
                                ChatImageBrowserActivity.class);
                        i.putStringArrayListExtra(
                                "__chat_image_file_names__", imgList);
                        i.putExtra("__chat_image_selected_index__", curIndex);
                        i.putExtra("__chat_image_need_dump__", this.needDump);
                        context.startActivity(i);
                    } else {
                        // 点击引用文件归类到“文件打开模式”
                        File f = new File(FileDownloader.getBaseDir()
                                + quoteMsg);
                        if (f.exists()) {
                            context.startActivity(FileIntents
                                    .createOpenFileIntent(context, f.getAbsolutePath()));
                        } else {
                            // 从服务器端下载文件并打开
                            context.startActivity(FileIntents
                                    .createFileDownloadIntent(context,
                                            FileDownloader.buildDownloadUrl(context, quoteMsg, needDump),
                                            FileDownloader.getBaseDirSlash()));
                        }

                    }
                }
            } else if (msgType == 2) {
                Message voiceMessage = null;
                if (isQuote) {
                    // A quoted voice message is looked up by quote fingerprint: chat types 0 and 1
                    // use the messages provider, type 2 uses the group messages provider, and any
                    // other type leaves it null, which shows the missing-voice notice.
                    switch (chatType) {
                        case 0:
                        case 1:
                            // 根据 Quote_fp 查找被引用的语音消息，找不到时给出提示
                            voiceMessage = MyApplication.getInstance().getAppHelper()
                                    .getMessagesProvider()
                                    .findMessage(talkerId,
                                            entity.getQuote_fp());
                            break;
                        case 2:
                            voiceMessage = MyApplication.getInstance()
                                    .getAppHelper().getGroupsMessagesProvider()
                                    .findMessageByFp(
                                            talkerId,
                                            entity.getQuote_fp());
                            break;
                    }

                    if (voiceMessage == null) {
                        WidgetUtils
                                .showAlert(context,
                                        context
                                                .getResources()
                                                .getString(
                                                        R.string.general_prompt),
                                        Translator.translate(context, "chat_voice_missing"));
                        return;
                    }
                }

                // 该语音消息正在播放，那么再次点击就认为是要停止播放，执行停止操作
                if (voicePlayer.isPlaying(isQuote ? voiceMessage : entity)) {
                    // 停止语音播放
                    voicePlayer.stopPlaying();
                } else {
                    // 开始播放语音
                    voicePlayer.prepare(isQuote ? voiceMessage : entity, true);
                    boolean playRet = voicePlayer.play(
                            isQuote ? voiceMessage : entity, needDump);

                    if (!playRet) {
                        // 如果语音文件找不到，则尝试下载文件
                        voicePlayer.downloadVoice(true);
                    }
                }
            } else if (msgType == 5) {
                // For files (type 5) the path from the meta is logged and then replaced by the
                // upload directory plus the file name. The viewer receives that path's parent
                // directory together with name, MD5 and length, and any exception is logged
                // instead of thrown.
                FileMeta filemeta = (FileMeta) (isQuote
                        ? entity.getQuoteContentObject()
                        : entity.getTextObject());
                if (filemeta != null) {
                    try {
                        String dir_name = filemeta.getFileName();
                        String md5Code = filemeta.getFileMd5();
                        long file_length = filemeta.getFileLength();
                        String filePath = filemeta.getFilePath();

                        Log.w(TAG,
                                "getQuote_content1="
                                        + entity.getQuote_content()
                                        + ", filePath=" + filePath);
                        filePath = UploadPaths.getUploadDirPathSlash() +
                                filemeta.getFileName();
                        Log.w(TAG,
                                "getQuote_content2="
                                        + entity.getQuote_content()
                                        + ", filePath=" + filePath);
                        String file_path = new File(filePath).getParentFile()
                                .getAbsolutePath();
                        Intent intent = ActivityIntents.createBigFileViewerIntent(
                                context,
                                dir_name,
                                file_path, md5Code, file_length, true);
                        context.startActivity(intent);
                    } catch (Exception ex) {
                        Log.w(TAG, ex);
                    }
                }
            } else if (msgType == 6) {
                // 短视频消息点击处理
                FileMeta fileMeta = (FileMeta) (isQuote
                        ? entity.getQuoteContentObject()
                        : entity.getTextObject());
                if (fileMeta != null) {
                    try {
                        String dir_name = fileMeta.getFileName(); // 此值为file_name
                        String md5Code = fileMeta.getFileMd5();
                        long file_length = fileMeta.getFileLength();
                        String file_path = fileMeta.getFilePath();
                        if (StringUtils.isBlank(file_path, true)) {
                            file_path = FileCacheUtils.getVideoCacheDir() + fileMeta.getFileName();
                        }
                        File video_file = new File(file_path);
                        String filePath = video_file.getParentFile()
                                .getAbsolutePath();

                        // 视频文件已存在则直接播放
                        if (video_file.exists() && video_file.length() == file_length) {
                            Log.d(TAG, "点击的视频文件：" + dir_name + "已经存在，直接播放之！");
                            Intent videoIntent = FileIntents
                                    .createPlayVideoIntent(context, file_path);
                            context.startActivity(videoIntent);
                        } else {
                            Log.d(TAG, "点击的视频文件：" + dir_name + "不存在或不完整，播放前可能需要下载哦。。。");
                            // 视频文件不存在，则直接下载之
                            Intent intent = FileIntents.createVideoDownloadIntent(context,
                                    FileCacheUtils.getVideoCachePath(context, dir_name, md5Code),
                                    filePath);
                            context.startActivity(intent);
                        }
                    } catch (Exception ex) {
                        Log.w(TAG, ex);
                    }
                }
            } else if (msgType == 7) {
                ContactMeta contactMeta = (ContactMeta) (isQuote
                        ? entity.getQuoteContentObject()
                        : entity.getTextObject());
                if (contactMeta != null) {
                    // Contact type 0 opens that user's profile. Any other type opens a group
                    // invite whose chat id is built from the card's uid and the message sender.
                    if (contactMeta.getType() == 0) {
                        UserLookupTask.openUserInfo((Activity) context, contactMeta.getUid(), null);
                    } else {
                        String xgid = ChatIdUtils.buildChatId(contactMeta.getUid(), entity.getSenderId());
                        context.startActivity(ActivityIntents.createGroupInviteIntent(context, xgid, 1));
                    }
                }
            } else if (msgType == 8) {
                // 位置消息点击处理
                LocationMeta locateMeta = (LocationMeta) (isQuote
                        ? entity.getQuoteContentObject()
                        : entity.getTextObject());
                if (locateMeta != null) {
                    context.startActivity(ActivityIntents.createViewLocationIntent(context, locateMeta));
                }
            } else if (msgType == 9) {
                // 语音/视频通话记录点击：交给子类处理
                VoipRecordMeta voipMeta = (VoipRecordMeta) (isQuote
                        ? entity.getQuoteContentObject()
                        : entity.getTextObject());
                if (voipMeta != null) {
                    onVoipRecordClicked(voipMeta);
                }
            } else if (msgType == 10) {
                // 点击了红包/转账消息
                String orderId = isQuote ? entity.getQuote_content() : entity.getText();
                // Type 10 content is a transfer card only when it parses as JSON with message_kind
                // "transfer" (any case); anything else, including text that fails to parse, goes
                // to onRedPacketClicked.
                if (isTransferCard(orderId)) {
                    showTransferDetail(orderId);
                } else {
                    onRedPacketClicked(entity, orderId);
                }
            } else if (msgType == 11) {
                // 点击了“视频会议”卡片：直接拉起会议 Flutter 页面
                String pressed = isQuote ? entity.getQuote_content() : entity.getText();
                // A meeting card with no meeting id does nothing.
                final String meetingId = MeetingMessage.meetingId(pressed);
                if (meetingId != null) {
                    MeetingFlutterActivity.startWithMeetingId(context, meetingId);
                    return;
                }
            } else if (isQuote && msgType == 0
                    && !StringUtils.isEmpty(entity.getQuote_content())) {
                SpannableString ss = EmojiRenderer
                        .renderEmoji(context, entity.getQuote_content(), 50, 50, 0);
                WidgetUtils
                        .showAlert(context,
                                Translator.translate(context, "quote_message_content_title"),
                                ss);
            }
        }

        /**
         * 判断消息内容是否为转账卡片。
         */
        private boolean isTransferCard(String content) {
            try {
                JSONObject obj = JSON.parseObject(content);
                // Parse errors are caught and reported as false, so non-JSON red packet content is
                // handled as a red packet.
                if (obj != null && "transfer".equalsIgnoreCase(obj.getString("message_kind"))) {
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * 展示转账卡片详情。
         */
        private void showTransferDetail(String transferJson) {
            try {
                JSONObject obj = JSON.parseObject(transferJson);
                String amount = obj.getString("amount");
                String currency = obj.getString("currency");
                String remark = obj.getString("message");
                String transferId = obj.getString("transfer_id");

                // 如果 context 是 FragmentActivity，使用底部弹窗
                if (context instanceof FragmentActivity) {
                    TransferDetailBottomSheet sheet = TransferDetailBottomSheet.newInstance(
                            amount, currency, remark, transferId);
                    sheet.show(((FragmentActivity) context).getSupportFragmentManager(),
                            "TransferDetailBottomSheet");
                } else {
                    // 回退到简单的文本弹窗
                    StringBuilder msg = new StringBuilder();
                    // The text alert fills a missing amount with "0" and a missing currency with a
                    // fixed default, and adds the note and order number lines only when they are
                    // non-blank.
                    msg.append(Translator.translate(context, "chat_transfer_amount")).append("：")
                            .append(amount != null ? amount : "0")
                            .append(" ")
                            .append(currency != null ? currency : "USDT");

                    if (!StringUtils.isBlank(remark, true)) {
                        msg.append("\n")
                                .append(Translator.translate(context, "chat_transfer_note"))
                                .append("：")
                                .append(remark);
                    }
                    if (!StringUtils.isBlank(transferId, true)) {
                        msg.append("\n")
                                .append(Translator.translate(context, "chat_transfer_order_no"))
                                .append("：")
                                .append(transferId);
                    }
                    msg.append("\n").append(Translator.translate(context, "chat_transfer_completed"));

                    WidgetUtils.showAlert(context,
                            Translator.translate(context, "chat_transfer_detail_title"),
                            msg.toString());
                }
            } catch (Exception e) {
                Log.w(TAG, "解析转账卡片失败", e);
                WidgetUtils.showToast(context,
                        Translator.translate(context, "chat_transfer_record_invalid"),
                        WidgetUtils.ToastType.WARN);
            }
        }
    }

    /**
     * Bound to the left status icon; getView re-points its position on each bind and, in selection
     * mode, replaces it with a toggle.
     */
    private class ResendClickListener implements View.OnClickListener {
        private int position = 0;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            final Message entity = (Message) getItem(position);
            if (entity != null) {
                // Every outgoing message gets the resend dialog here, whatever its type or send
                // status; taps on incoming messages do nothing.
                if (entity.isOutgoing()) {
                    new AlertDialogs.AlertDialogBuilder(context)
                            .setTitle(context.getResources().getString(
                                    R.string.chat_resend_prompt_title))
                            .setMessage(context.getResources().getString(
                                    R.string.chat_resend_prompt_msg))
                            .setPositiveButton(context.getResources().getString(R.string.general_ok),
                                    (di, i) -> onResendConfirmed(entity, di,
                                            i))
                            .setNegativeButton(context.getResources().getString(R.string.general_cancel),
                                    null).show();
                }
            } else {
                Log.w(TAG, "entity是null，消息重发不能继续哦。");
            }
        }

        /**
         * Resends only after the dialog's positive button; the dialog and button arguments are not
         * used.
         */
        private void onResendConfirmed(Message entity, DialogInterface dialog, int which) {
            onResendMessage(entity);
        }
    }
}
