/*
 * Shows the recent-chat list on the main screen and routes taps, long presses and quick-action
 * buttons to other screens. An inner RecyclerView adapter reads its rows from the data manager's
 * chat list. createView wires the views, adapter, banners, a friend-remark broadcast receiver and
 * the LiveData observers, in that order. onResume and becoming visible ask the activity-scoped
 * AlarmsViewModel to reload, and its reload signal ends in a full adapter refresh. A long press
 * stores the row in selectedPosition and opens a menu at the last touch point; the chosen menu id
 * then acts on the row at that position, and chat-type codes 1, 2, 4, 8 and 9 pick the behaviour.
 */
package com.selsatec.chat.logic.alarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import banner.BbsAlarmBanner;
import banner.ConnectionStatusBanner;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableFragment;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AvatarLoader;
import com.selsatec.chat.logic.alarm.impl.AlarmsViewModel;
import com.selsatec.chat.logic.meeting.MeetingFlutterActivity;
import com.selsatec.chat.logic.qrcode.QRCodeScanActivity;
import com.selsatec.chat.logic.search.SearchMainActivity;
import com.selsatec.chat.logic.sns_group.GroupsFragment;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import emoji.EmojiRenderer;

import java.util.ArrayList;
import java.util.List;

import model.RecentChatItem;
import app.widget.popup.AlarmMenuItem;
import app.widget.popup.AlarmPopupMenu;
import chat.roster.UserLookupTask;
import util.StringUtils;
import app.chat.util.ActivityIntents;
import app.chat.util.BroadcastHelper;
import app.chat.util.CommonUtils;
import app.chat.util.PreferencesToolkits;
import app.chat.util.Translator;

/**
 * State shared between callbacks lives in touchPoint and selectedPosition: the touch handler
 * writes the first, the long-press handler writes the second, and the menu and delete-dialog
 * callbacks read both later.
 */
public class AlarmsFragment extends DataLoadableFragment {
    private static final String TAG = "AlarmsFragment";

    /**
     * 上下文菜单项唯一标识码（删除）
     */
    private final int menuDeleteCode = 1;
    /**
     * Ids given to AlarmMenuItem.setId. onMenuActionSelected switches on the literal values 1 to 5
     * rather than on these fields, so changing any value here also requires changing its case
     * label.
     */
    private final int menuPinCode = 2;
    private final int menuUnpinCode = 3;
    private final int menuMarkReadCode = 4;
    private final int menuMarkUnreadCode = 5;

    /**
     * 长按列表项时的触点的横纵坐标引用
     */
    private final Point touchPoint = new Point();

    /**
     * UI显示：消息列表（最近聊天项）
     */
    private RecyclerView alarmsList;
    /**
     * 消息列表的适配器
     */
    private AlarmsAdapter adapter;
    /**
     * LiveData数据观察者的ViewModel对象
     */
    private AlarmsViewModel viewModel;

    /**
     * 线性布局管理器
     */
    private LinearLayoutManager layoutManager = null;

    /**
     * UI显示：消息列表为空时提示的父布局对象
     */
    private LinearLayout emptyLayout = null;

    /**
     * Both labels may be absent from the layout, which is why updateLabels null-checks them before
     * setting the translated text.
     */
    private TextView searchLabel = null;
    private TextView emptyLabel = null;
    /**
     * Created in initHelpers. connectionBanner is refreshed on each network status change, and
     * bbsAlarmBanner is updated on bbs data changes and again in onResume.
     */
    private ConnectionStatusBanner connectionBanner = null;
    private BbsAlarmBanner bbsAlarmBanner = null;

    /**
     * Adapter position of the last long-pressed row, and -1 until the first long press. Menu
     * actions and the delete confirmation both index the chat list with it, so the list must still
     * hold that row at that position when they run.
     */
    private int selectedPosition = -1;

    /**
     * Set in registerFriendRemarkReceiver during createView; onDestroyView unregisters this same
     * reference.
     */
    private BroadcastReceiver friendRemarkReceiver = null;

    /**
     * 注册好友备注修改的广播通知接收者。
     */
    protected void registerFriendRemarkReceiver() {
        // Each broadcast carries the friend's uid and new display name. Only the uid is used to
        // locate the row; the name is logged, and the redrawn row reads the name afresh from the
        // user manager.
        friendRemarkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String friendUid = intent.getStringExtra("friend_uid");
                String friendNicknameWithRemark = intent.getStringExtra("friend_nickname_with_remark");
                Log.i(TAG, "【好友备注更新】收到 (friendUid=" + friendUid + "，friendNicknameWithRemark=" + friendNicknameWithRemark + ") 已修改完成的广播通知！");

                // 查找该好友在消息列表中的位置（4 为好友聊天类型）
                int index = AlarmsFragment.this.getAppHelper().getDataManager().findSessionPosition(4, friendUid);
                // findSessionPosition returns -1 when no friend-chat row exists for the uid, and
                // then nothing is redrawn. Otherwise the row is rebound, and for type 4
                // onBindViewHolder overwrites the title with getNickNameWithRemark, which is what
                // makes the new remark visible.
                if (index != -1) {
                    // 通知adapter刷新该列表项，以显示最新的好友备注
                    adapter.notifyItemChanged(index);
                    Log.i(TAG, "【好友备注更新】当前列表item ui显示刷新成功！");
                }
            }
        };
        // Registration needs the adapter built by initRecyclerView, because the callback calls
        // notifyItemChanged on it. createView therefore calls this only after the list is set up.
        BroadcastHelper.registerReceiver(getFragmentContext(), friendRemarkReceiver);
    }

    /**
     * Empty hook that createView calls after the RecyclerView and adapter exist but before
     * banners, buttons, receiver and observers. A subclass can extend the view setup here.
     */
    protected void onViewsPrepared() {
        // 子类可在此扩展界面初始化
    }

    /**
     * Fills menus in display order: pin or unpin, then mark read or unread, then delete. Row types
     * 9, 4 and 8 get all three entries; every other type gets only delete. For example, a pinned
     * type-9 row with flag number "2" yields unpin, mark read and delete. A flag that is missing
     * or not a number counts as 0 and offers mark unread. A null list adds nothing.
     */
    protected void buildMenuItems(ArrayList<AlarmMenuItem> menus, RecentChatItem recentChatObj) {
        if (menus != null) {
            // 置顶/取消置顶、已读/未读菜单项仅对群聊/好友聊天/临时聊天有效
            if (recentChatObj.getChatType() == 9
                    || recentChatObj.getChatType() == 4
                    || recentChatObj.getChatType() == 8) {
                if (recentChatObj.isAlwaysTop()) {
                    menus.add(new AlarmMenuItem().setTitle(Translator.translate(getFragmentContext(), "message_unpin"))
                            .setIconResId(R.drawable.main_alarms_menu_item_uptop_ico)
                            .setId(menuUnpinCode));
                } else {
                    menus.add(new AlarmMenuItem().setTitle(Translator.translate(getFragmentContext(), "message_pin_chat"))
                            .setIconResId(R.drawable.main_alarms_menu_item_top_ico)
                            .setId(menuPinCode));
                }

                // 未读 > 0 时显示“标记已读”菜单项
                if (StringUtils.getIntValue(recentChatObj.getFlagNum(), 0) > 0) {
                    menus.add(new AlarmMenuItem().setTitle(Translator.translate(getFragmentContext(), "message_mark_read"))
                            .setIconResId(R.drawable.main_alarms_menu_item_read_ico)
                            .setId(menuMarkReadCode));
                } else {
                    menus.add(new AlarmMenuItem().setTitle(Translator.translate(getFragmentContext(), "message_mark_unread"))
                            .setIconResId(R.drawable.main_alarms_menu_item_unread_ico)
                            .setId(menuMarkUnreadCode));
                }
            }
            // 删除菜单项
            menus.add(new AlarmMenuItem().setTitle(Translator.translate(getFragmentContext(), "common_delete"))
                    .setIconResId(R.drawable.main_alarms_menu_item_del_ico)
                    .setId(menuDeleteCode));
        }
    }

    /**
     * Re-reads the row from the data manager at selectedPosition instead of trusting the object
     * the menu was built from. The action then uses the current record even if the list object was
     * replaced after the long press.
     */
    protected void onMenuActionSelected(AlarmMenuItem item) {
        // 拿到最新数据
        RecentChatItem recentChatObj = (RecentChatItem) getAppHelper().getDataManager().getChatList().getDataList().get(selectedPosition);

        switch (item.getId()) {
            // Delete only opens a confirmation dialog. The actual removal happens in
            // onDeleteConfirmed, which deletes by selectedPosition and does not use recentChatObj.
            case 1: {
                AlarmsFragment _this = this;
                // 弹出确认对话框提示是否真的要删除此消息，确认了再删除
                new AlertDialogs.AlertDialogBuilder(getFragmentContext())
                        .setTitle(Translator.translate(getFragmentContext(), "common_are_you_sure"))
                        .setMessage(Translator.translate(getFragmentContext(), "message_delete_hint"))
                        .setPositiveButton(Translator.translate(getFragmentContext(), "common_ok"), (dialog, which) -> {
                            _this.onDeleteConfirmed(dialog, which);
                        })
                        .setNegativeButton(Translator.translate(getFragmentContext(), "common_cancel"), null).show();
                break;
            }
            // Pin and unpin change the record through the data manager and then rebind only the
            // row at selectedPosition, so the pin icon reflects isAlwaysTop.
            case 2: {
                // 置顶
                getAppHelper().getDataManager().setPinned(getFragmentContext(), true, recentChatObj);
                adapter.notifyItemChanged(selectedPosition);

                break;
            }
            case 3: {
                // 取消置顶
                getAppHelper().getDataManager().setPinned(getFragmentContext(), false, recentChatObj);
                adapter.notifyItemChanged(selectedPosition);

                break;
            }
            // Mark read and mark unread post null to the reload signal. The observer ignores the
            // payload and calls onAlarmsChanged, which redraws the whole list, including the
            // unread flags on the changed row.
            case 4: {
                // 标记已读
                getAppHelper().getDataManager().markRead(getFragmentContext(), recentChatObj, true);
                viewModel.getReloadSignal().postValue(null);

                break;
            }
            case 5: {
                // 标记未读
                getAppHelper().getDataManager().markRead(getFragmentContext(), recentChatObj, false);
                viewModel.getReloadSignal().postValue(null);

                break;
            }
        }
    }

    /**
     * 记录按下时的触点坐标，供长按菜单定位使用。
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is recorded, in raw screen coordinates. A later long press opens
        // AlarmPopupMenu at this point.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchPoint.x = (int) event.getRawX();
            touchPoint.y = (int) event.getRawY();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // The order below matters. The list and adapter must exist before the receiver and
        // observers that call the adapter, and updateLabels runs last so the labels it sets have
        // already been found.
        View baseRootView = super.createView(inflater, container);

        //============================================ 状态栏适配逻辑 - 开始
        // 给ScrollView添加顶部padding以适配状态栏
        this.applyStatusBarPadding(baseRootView);
        //============================================ 状态栏适配逻辑 - 结束

        this.emptyLayout = (LinearLayout) baseRootView.findViewById(R.id.main_alarms_list_noAlarmsLL);
        this.searchLabel = baseRootView.findViewById(R.id.main_alarms_search_label);
        this.emptyLabel = baseRootView.findViewById(R.id.main_alarms_empty_label);
        View searchBar = baseRootView.findViewById(R.id.main_alarms_search_bar);
        if (searchBar != null) {
            searchBar.setOnClickListener(this::onSearchClicked);
        }

        // Builds alarmsList, layoutManager and adapter. emptyLayout must already be assigned
        // above, because the adapter's onListDataChanged toggles it.
        this.initRecyclerView(baseRootView);

        this.onViewsPrepared();

        this.initHelpers(baseRootView);

        this.initQuickActionButtons(baseRootView);

        this.registerFriendRemarkReceiver();

        // 观察者注册
        this.initLiveDataObservers();

        // 根据当前语言刷新界面文本
        this.updateLabels();

        return baseRootView;
    }

    /**
     * The ViewModel is scoped to the host activity, so other fragments of that activity get the
     * same AlarmsViewModel instance and the same LiveData.
     */
    @Override
    public void initViewModel() {
        // 界面间采用同一个（Activity范围的）ViewModel对象
        viewModel = new ViewModelProvider(getActivity()).get(AlarmsViewModel.class);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.main_alarms_fragment;
    }

    /**
     * 对列表数据LiveData数据变更的观察者设置。
     */
    private void initLiveDataObservers() {
        Log.i(TAG, "@@@@3【AlarmsViewModel】AlarmsFragment中的_initLiveDataObserver，被调用了？？？？？？");

        AlarmsFragment _this = this;

        // The payload is ignored; onAlarmsChanged always rebuilds from the data manager's list
        // through initListData.
        viewModel.getReloadSignal().observe(this, (alarmBeans) -> {
            _this.onAlarmsChanged(null);
        });
        // 订阅网络状态通知时界面显示的更新逻辑
        viewModel.getStatus().observe(this, (chatTransDataBeanJsonFromMB) -> {
            _this.onNetConnectionChanged(chatTransDataBeanJsonFromMB);
        });

        // bbs 提醒数据更新事件
        viewModel.getAlarmData().observe(this, (entity) -> {
            // A null bbs payload is ignored by onBbsAlarmChanged, so the banner keeps whatever it
            // last showed.
            _this.onBbsAlarmChanged(entity);
        });

    }

    /**
     * Both banners receive this fragment and the root view; they must be created before the
     * observers that refresh them are registered.
     */
    private void initHelpers(View baseRootView) {
        this.connectionBanner = new ConnectionStatusBanner(this, baseRootView);
        this.bbsAlarmBanner = new BbsAlarmBanner(this, baseRootView);
    }

    /**
     * 初始化快捷操作按钮（推荐好友、多人会议、朋友圈、扫码、添加好友、发起群聊）
     */
    private void initQuickActionButtons(View baseRootView) {
        // Every quick-action view is looked up separately and wired only if the layout contains
        // it, so a layout may omit any of the six buttons.
        View recommendView = baseRootView.findViewById(R.id.main_alarms_quick_recommend);
        if (recommendView != null) {
            recommendView.setOnClickListener(this::onRecommendClicked);
        }

        View meetingView = baseRootView.findViewById(R.id.main_alarms_quick_meeting);
        if (meetingView != null) {
            meetingView.setOnClickListener(this::onMeetingClicked);
        }

        View circleView = baseRootView.findViewById(R.id.main_alarms_quick_circle);
        if (circleView != null) {
            circleView.setOnClickListener(this::onCircleClicked);
        }

        View scanView = baseRootView.findViewById(R.id.main_alarms_quick_scan);
        if (scanView != null) {
            scanView.setOnClickListener(this::onScanClicked);
        }

        View addFriendView = baseRootView.findViewById(R.id.main_alarms_quick_add_friend);
        if (addFriendView != null) {
            addFriendView.setOnClickListener(this::onAddFriendClicked);
        }

        View newGroupView = baseRootView.findViewById(R.id.main_alarms_quick_new_group);
        if (newGroupView != null) {
            newGroupView.setOnClickListener(this::onNewGroupClicked);
        }
    }

    /**
     * 根据状态栏高度和搜索栏高度设置 ScrollView 的顶部 padding 值。
     */
    private void applyStatusBarPadding(View baseRootView) {
        // Top padding equals the status bar height plus a fixed 58dp search bar. Without it the
        // first rows would sit under the status bar and the search bar.
        if (getActivity() != null && baseRootView != null) {
            // 获取状态栏高度
            int statusBarHeight = 0;
            try {
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                // If the system dimen is not found, resourceId is 0 and the height stays 0. The
                // 24dp fallback applies only when the lookup throws.
                if (resourceId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
            } catch (Exception e) {
                // 如果获取失败，使用默认值（24dp）
                statusBarHeight = (int) (getResources().getDisplayMetrics().density * 24.0F);
            }

            // 搜索布局高度（58dp）
            int searchBarHeight = (int) (getResources().getDisplayMetrics().density * 58.0F);

            // 设置ScrollView的顶部padding，使内容不被状态栏和搜索框遮挡
            int topPadding = statusBarHeight + searchBarHeight;
            // Example at density 3.0 with the 24dp fallback: 72 px plus 174 px gives a top padding
            // of 246 px. The left, right and bottom padding are kept as they were.
            View scrollView = baseRootView.findViewById(R.id.main_alarms_scrollView);
            if (scrollView != null) {
                scrollView.setPadding(scrollView.getPaddingLeft(), topPadding, scrollView.getPaddingRight(), scrollView.getPaddingBottom());
            }
        }
    }

    /**
     * 初始化列表数据RecyclerView控件。
     */
    private void initRecyclerView(View baseRootView) {
        this.alarmsList = baseRootView.findViewById(R.id.main_alarms_list_listView);

        this.layoutManager = new LinearLayoutManager(getFragmentContext());
        alarmsList.setLayoutManager(this.layoutManager);

        // The adapter takes the two listeners built below. Clicks and long presses therefore reach
        // onAlarmItemClicked and onAlarmItemLongClicked with the adapter position.
        this.adapter = new AlarmsAdapter(getParentActivity(), this.createItemClickListener(), this.createItemLongClickListener());

        alarmsList.setAdapter(this.adapter);
    }

    /**
     * 构建列表中每个列表项被单击后的回调对象。
     *
     * @return 列表项单击后的回调对象
     */
    private ARecyclerViewAdapter.ItemClickListener createItemClickListener() {
        // The lambda only forwards the position. The chat type is resolved inside
        // onAlarmItemClicked from the adapter's item.
        AlarmsFragment _this = this;
        return (position) -> {
            _this.onAlarmItemClicked(position);
        };
    }

    /**
     * 构建列表中每个列表项被长按后的回调对象。
     *
     * @return 列表项长按时的回调对象
     */
    private ARecyclerViewAdapter.ItemLongClickListener createItemLongClickListener() {
        AlarmsFragment _this = this;
        return (position) -> {
            return _this.onAlarmItemLongClicked(position);
        };
    }

    /**
     * 打开群聊界面。
     */
    public static void openGroupChat(Context context, String gid, GroupEntity group, String highlightFp, boolean support_showMoreHistory) {
        // When no GroupEntity is passed, it is fetched from the groups provider by gid. Nothing
        // opens if the group is still unknown, or if the gid or group name is null. highlightFp
        // travels in the "__highlight_msg_fp__" extra and may be null.
        if (group == null)
            group = MyApplication.getInstance().getAppHelper().getGroupsProvider().getGroup(gid);
        if (group != null) {
            String gname = group.getG_name();
            if (gid != null && gname != null) {
                Intent i = ActivityIntents.createGroupChattingFullIntent(context, gid, gname, support_showMoreHistory);
                // 需要高亮显示的消息指纹
                i.putExtra("__highlight_msg_fp__", highlightFp);
                context.startActivity(i);
            }
        }

    }

    /**
     * 打开与 friend_uid 的聊天会话界面。
     */
    public static void openChat(Context context, String friend_uid, String friend_nickname, String fingerPrint) {
        AlarmsFragment.openChatSession(context, friend_uid, friend_nickname, fingerPrint, true);
    }

    /**
     * 打开与 friend_uid 的聊天会话界面（好友聊天或临时聊天）。
     */
    public static void openChatSession(Context context, String friend_uid, String friend_nickname, String highlightFp, boolean support_showMoreHistory) {
        // A null uid opens nothing. Non-friends get the temp-chat screen, with a null nickname
        // sent as an empty string; friends get the friend-chat screen. In both cases the highlight
        // fingerprint rides in the "__highlight_msg_fp__" extra.
        if (friend_uid != null) {
            Intent i;
            // 若当前登录用户还不是目标用户的好友则打开临时聊天界面
            if (!MyApplication.getInstance().getAppHelper().getUserManager().isFriend(friend_uid)) {
                i = ActivityIntents.createTempChattingFullIntent(context, friend_uid, friend_nickname == null ? "" : friend_nickname, 0, support_showMoreHistory);
            }
            // 否则打开好友聊天界面
            else {
                i = ActivityIntents.createFriendChattingFullIntent(context, friend_uid, false, 0L, support_showMoreHistory);
            }
            // 需要高亮显示的消息指纹
            i.putExtra("__highlight_msg_fp__", highlightFp);
            context.startActivity(i);
        }
    }

    /**
     * 最近聊天记录列表（消息列表）数据改变后触发事件。
     */
    private void onAlarmsChanged(List alarmBeans) {
        // The argument is unused. showContent comes from the base class, and the full
        // notifyDataSetChanged makes the adapter re-read its list and re-run onListDataChanged for
        // the empty view.
        this.showContent();

        // 更新列表
        this.adapter.notifyDataSetChanged();
        Log.i(TAG, "@@@ XX位置AlarmsFragment中的viewModel4Alarms.getAlarmsLiveData()观察者被通知了，viewModel4Alarms.hash=" + viewModel.hashCode());
    }

    /**
     * 网络连接状态改变后触发事件。
     */
    private void onNetConnectionChanged(Object ignoreData) {
        // 刷新当前网络连接状态的显示
        if (this.connectionBanner != null) {
            // The status payload is not passed on; the banner reads the current state itself on
            // refresh.
            this.connectionBanner.refresh();
        }

        Log.i(TAG, "@@@@3【AlarmsViewModel】AlarmsFragment中的getNetConnectionChangeLiveData.observe，被调用了？？？？？？");
    }

    /**
     * bbs 提醒数据变更触发事件。
     * <p>
     * AlarmsFragment 重新显示时 onResume 函数里会调用 bbsAlarmBanner.onResume() 进行显示控制。
     */
    private void onBbsAlarmChanged(RecentChatItem data) {
        // Only non-null data reaches the banner. Visibility when the fragment returns is handled
        // separately in onResume through bbsAlarmBanner.onResume.
        if (data != null) {
            bbsAlarmBanner.showAlarm(data);
        }
        Log.i(TAG, "@@@@3【AlarmsViewModel】AlarmsFragment中的getBbsAlarmLiveData.observe，被调用了？？？？？？");
    }

    /**
     * 推荐好友快捷按钮点击事件。
     */
    private void onRecommendClicked(View v) {
        WidgetUtils.showToast(getParentActivity(), Translator.translate(getFragmentContext(), "message_recommend"), WidgetUtils.ToastType.INFO);
    }

    /**
     * 多人会议快捷按钮点击事件。
     * <p>
     * 跳转到 Flutter 多人会议页面。
     */
    private void onMeetingClicked(View v) {
        // Any exception from starting the meeting screen is caught and logged, so a failure there
        // leaves the list screen running.
        try {
            MeetingFlutterActivity.start(getParentActivity());
        } catch (Exception e) {
            Log.e(TAG, "打开会议页面失败: " + e.getMessage());
        }
    }

    /**
     * 朋友圈快捷按钮点击事件。
     */
    private void onCircleClicked(View v) {
        WidgetUtils.showToast(getParentActivity(), Translator.translate(getFragmentContext(), "message_circle"), WidgetUtils.ToastType.INFO);
    }

    /**
     * 扫码快捷按钮点击事件。
     */
    private void onScanClicked(View v) {
        QRCodeScanActivity.startScan(getParentActivity());
    }

    /**
     * 添加好友快捷按钮点击事件。
     */
    private void onAddFriendClicked(View v) {
        Intent intent = ActivityIntents.createAddFriendIntent(getParentActivity());
        startActivity(intent);
    }

    /**
     * 发起群聊快捷按钮点击事件。
     */
    private void onNewGroupClicked(View v) {
        GroupsFragment.openGroupCreate(getParentActivity(), null);
    }

    /**
     * 根据当前语言环境从资源中读取并刷新界面文本。
     */
    public void updateLabels() {
        // Public and null-safe, so it can run before or after the views exist. The full adapter
        // refresh re-translates text built during binding, such as the at-me and stranger tags.
        if (this.searchLabel != null) {
            this.searchLabel.setText(Translator.translate(getFragmentContext(), "common_search"));
        }
        if (this.emptyLabel != null) {
            this.emptyLabel.setText(Translator.translate(getFragmentContext(), "message_empty"));
        }
        // 列表项中的文本也依赖界面语言，需重新刷新
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    //============================================ 【事件处理分发】 - 开始 =============================================
    //====================================================================================================================

    @Override
    public void onDestroyView() {
        // The receiver is removed with the same context type it was registered with, before the
        // base class tears down the view.
        BroadcastHelper.unregisterReceiver(getFragmentContext(), friendRemarkReceiver);
        Log.i(TAG, "Alarms-AlarmsGragment中： onDestroyView()被调用了！！！！！");
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // 重新加载消息列表数据，结果经由 AlarmsViewModel 的观察者完成显示
        viewModel.loadAlarmsData();

        // 刷新 bbs 提醒的显示
        if (this.bbsAlarmBanner != null) {
            this.bbsAlarmBanner.onResume();
        }

        Log.i(TAG, "Alarms-AlarmsGragment中： onResume()被调用了！！！！！");
    }

    /**
     * 切换为可见时重新加载消息列表数据。
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The adapter check skips calls made before createView, when the list does not yet exist.
        // When a visible fragment also resumes, both this and onResume request a load.
        if (this.adapter != null && isVisibleToUser) {
            Log.i(TAG, "@@@@ AA-setUserVisibleHint已被调用，马上开始 loadAlarmsData... " + System.currentTimeMillis());
            this.viewModel.loadAlarmsData();
        }
    }
    //====================================================================================================================
    //============================================ 【事件处理分发】 - 结束 =============================================

    /**
     * 最近消息列表的 adapter 实现类。
     */
    private class AlarmsAdapter extends ARecyclerViewAdapter {

        /**
         * Passes the row layout to the base class, which keeps it as itemLayoutId for
         * onCreateViewHolder.
         */
        public AlarmsAdapter(Activity context, ItemClickListener itemClickListener, ItemLongClickListener itemLongClickListener) {
            super(context, R.layout.main_alarms_fragment_list_item, itemClickListener, itemLongClickListener);
        }

        //------------------------------------------------------------ implement 【基类抽像和模版方法实现】 - 开始
        private boolean shouldShowUnread(int chatType, String friendUserId) {
            // Returns true only for types 8, 4 and 9 with a non-empty id whose message tone is
            // turned off in preferences. Every other case returns false. onBindViewHolder uses the
            // result to choose the dot instead of the number, the count prefix, and the silent
            // icon.
            if (!StringUtils.isEmpty(friendUserId)
                    && (chatType == 8
                    || chatType == 4
                    || chatType == 9)) {
                return !PreferencesToolkits.isChatMessageToneEnabled(
                        AlarmsFragment.this.getFragmentContext(),
                        friendUserId);
            }
            return false;
        }

        @Override
        protected List initListData() {
            // Rows come from the data manager's chat list, which is the same source
            // onMenuActionSelected and the delete step index with selectedPosition.
            return AlarmsFragment.this.getAppHelper().getDataManager().getChatList().getDataList();
        }

        /**
         * 根据列表是否有数据切换空提示布局与列表的显示。
         */
        @Override
        protected void onListDataChanged() {
            // An empty list shows emptyLayout and hides the RecyclerView; any rows reverse this.
            // Both views must have been found in createView.
            final boolean hasData = (this.getListData().size() > 0);
            AlarmsFragment.this.emptyLayout.setVisibility(hasData ? View.GONE : View.VISIBLE);
            AlarmsFragment.this.alarmsList.setVisibility(hasData ? View.VISIBLE : View.GONE);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            final AlarmItemViewHolder vh = (AlarmItemViewHolder) holder;
            // Every view state below is set on both branches, because holders are recycled and
            // would otherwise keep a previous row's flags, tags, icons and online dot.
            final RecentChatItem p = (RecentChatItem) listData.get(position);

            boolean unread = shouldShowUnread(p.getChatType(), p.getDataId());
            // Treated as read when the flag number is blank or its integer value is 0 or less. For
            // example, "" and "0" both hide both unread markers.
            boolean optionReadState = StringUtils.isBlank(p.getFlagNum(), true) || StringUtils.getIntValue(p.getFlagNum(), 0) <= 0;

            // 列表项昵称
            vh.titleView.setText(p.getTitle());
            // 列表项最近项日期
            vh.dateView.setText(p.getDate());
            // 列表项最近项文本
            String text = p.getText();
            // 处理红包格式文本，只显示前部分
            if (text != null && text.contains("领取了") && text.contains("红包") && text.contains("|")) {
                // Red-packet notices keep only the part before the first "|". For example,
                // "A领取了红包|extra" is shown as "A领取了红包".
                text = text.split("\\|")[0];
            }

            {
                if (!StringUtils.isBlank(text, true)) {
                    // Emoji are drawn at 1.2 times the message text size. For example, a 40 px
                    // text size gives 48 px emoji. Blank text skips rendering and shows an empty
                    // string instead of null.
                    int emojiSize = (int) (vh.msgView.getTextSize() * 1.2);
                    SpannableString sstring = EmojiRenderer.render(context, text, emojiSize, emojiSize, 0);
                    vh.msgView.setText(sstring);
                } else {
                    vh.msgView.setText(text == null ? "" : text);
                }
            }

            // 未读消息数的显示更新
            {
                // Worked cases: flag "3" with tone on shows the number 3. Flag "3" with tone off
                // shows the dot, a translated count prefix and the silent icon. Flag "0" shows
                // neither marker.
                if (optionReadState) {
                    vh.flagNumView.setVisibility(View.GONE);
                    vh.flagDotView.setVisibility(View.GONE);
                } else {
                    if (unread) {
                        vh.flagNumView.setVisibility(View.GONE);
                        vh.flagDotView.setVisibility(View.VISIBLE);
                    } else {
                        vh.flagNumView.setVisibility(View.VISIBLE);
                        vh.flagDotView.setVisibility(View.GONE);
                    }
                    vh.flagNumView.setText(p.getFlagNum());
                }

                // “@我”或免打扰时未读条数的前缀显示
                int textColorRes = R.color.gray_dark_for_text;
                final int matchTagVisibility;
                final String matchTagText;
                // At-me takes priority over the unread-count prefix and is the only case drawn in
                // the red color. All other cases keep the dark gray color.
                if (p.isAtMe()) {
                    textColorRes = R.color.red_for_at;
                    matchTagVisibility = View.VISIBLE;
                    matchTagText = Translator.translate(AlarmsFragment.this.getFragmentContext(), "message_at_me");
                } else if (!optionReadState && unread) {
                    matchTagVisibility = View.VISIBLE;
                    matchTagText = Translator.formatText(AlarmsFragment.this.getFragmentContext(), "message_unread_count", p.getFlagNum());
                } else {
                    matchTagVisibility = View.GONE;
                    matchTagText = "";
                }
                vh.msgPrefixView.setVisibility(matchTagVisibility);
                vh.msgPrefixView.setText(matchTagText);
                vh.msgPrefixView.setTextColor(AlarmsFragment.this.getResources().getColor(textColorRes));

                // 是否置顶
                vh.alwaysTopIconView.setVisibility(p.isAlwaysTop() ? View.VISIBLE : View.GONE);
                // 临时会话标记（访客）
                vh.titleLeftFlagView.setVisibility(View.GONE);
                // 消息免打扰
                vh.silentIconView.setVisibility(unread ? View.VISIBLE : View.GONE);
            }

            // 清除之前加载到头像控件上的图片请求
            Glide.with(context).clear(vh.iconView);

            // Glide's pending request for this recycled image view was cleared just above, so an
            // avatar still loading for an earlier row cannot land on this one. Each branch then
            // sets a default icon before any avatar load.
            if (p.getChatType() == 2) {
                vh.iconView.setImageResource(
                        R.drawable.main_alarms_sns_addfriendreject2r_message_icon
                );
                vh.onlineDot.setVisibility(View.GONE);
            } else if (p.getChatType() == 4) {
                vh.iconView.setImageResource(
                        R.drawable.main_alarms_chat_message_icon
                );

                // 好友聊天则加载好友头像
                String chatUid = p.getDataId();

                if (chatUid != null) {
                    // A known user replaces the row title with the nickname including remark and
                    // supplies the avatar file name. An unknown user leaves the title from the
                    // record and loads with a null avatar key.
                    UserEntity user = AlarmsFragment.this.getAppHelper().getUserManager().getUser(chatUid);
                    String avatarKey = null;
                    if (user != null) {
                        avatarKey = user.getUserAvatarFileName();
                        vh.titleView.setText(user.getNickNameWithRemark());
                    }

                    AvatarLoader.loadImage(
                            this.getContext(),
                            chatUid,
                            avatarKey,
                            vh.iconView,
                            6,
                            R.drawable.main_alarms_chat_message_icon,
                            false,
                            false
                    );

                    // Unknown users count as offline, so the dot appears only for a known user
                    // whose isOnline is true.
                    int onlineStatus = user == null ? 0 : (user.isOnline() ? 1 : 0);
                    // 显示或隐藏列表项的在线状态圆点
                    vh.onlineDot.setVisibility(onlineStatus == 1 ? View.VISIBLE : View.GONE);
                }
            } else if (p.getChatType() == 8) {
                String chatUid = p.getDataId();

                vh.onlineDot.setVisibility(View.GONE);

                // 临时聊天时显示"陌生人"标识
                if (!CommonUtils.isIgnoredErrorCode(chatUid)) {
                    // The tag appears unless CommonUtils.isIgnoredErrorCode returns true for this
                    // uid.
                    vh.titleLeftFlagView.setVisibility(View.VISIBLE);
                    vh.titleLeftFlagView.setText(Translator.translate(AlarmsFragment.this.getFragmentContext(), "message_stranger_tag"));
                    vh.titleLeftFlagView.setBackgroundResource(R.drawable.main_alarms_item_flag_guest_bg_ico);
                }

                vh.iconView.setImageResource(
                        R.drawable.main_alarms_tenpchat_message_icon
                );

                if (chatUid != null) {
                    // Type 8 takes its avatar file name from the chat record instead of the user
                    // manager.
                    String avatarKey = p.getAvatarFileName();

                    AvatarLoader.loadImage(
                            this.getContext(),
                            chatUid,
                            avatarKey,
                            vh.iconView,
                            6,
                            R.drawable.main_alarms_tenpchat_message_icon,
                            false,
                            false
                    );
                }
            } else if (p.getChatType() == 9) {
                String chatUid = p.getDataId();
                // 默认显示为群聊头像
                vh.iconView.setImageResource(R.drawable.groupchat_groups_icon_default);

                // 群聊不显示在线状态
                vh.onlineDot.setVisibility(View.GONE);

                // 加载群聊头像
                if (chatUid != null) {
                    // Type 9 keeps the default group icon until loadGroupAvatar fills the view
                    // from the group id.
                    AvatarLoader.loadGroupAvatar(
                            Glide.with(this.getContext()),
                            chatUid,
                            vh.iconView,
                            6,
                            false,
                            -1
                    );
                }
            } else {
                // Type 1 shows the friend-request icon. Any type not handled above falls back to
                // the system-message icon, and none of these show an online dot.
                if (p.getChatType() == 1) {
                    vh.iconView.setImageResource(
                            R.drawable.main_alarms_sns_addfriendrequest_message_icon
                    );
                    vh.onlineDot.setVisibility(View.GONE);
                } else {
                    vh.iconView.setImageResource(
                            R.drawable.main_alarms_system_message_icon
                    );

                    // 系统通知类列表项不显示在线状态
                    vh.onlineDot.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates the layout passed in the constructor without attaching it; the RecyclerView
            // attaches it.
            return new AlarmItemViewHolder(layoutInflater.inflate(itemLayoutId, parent, false));
        }
        //------------------------------------------------------------ implement 【基类抽像和模版方法实现】 - 结束
    }

    private class AlarmItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * 列表项标题（昵称）。
         */
        TextView titleView = null;
        /**
         * 列表项内容文本左侧的前缀（“@我”、未读条数）。
         */
        TextView msgPrefixView = null;
        /**
         * 列表项正文内容的文本。
         */
        TextView msgView = null;
        /**
         * 列表项最近联系日期。
         */
        TextView dateView = null;
        /**
         * 未读条数的数字旗标。
         */
        TextView flagNumView = null;
        /**
         * 未读的圆点旗标。
         */
        View flagDotView = null;
        /**
         * 列表项头像。
         */
        ImageView iconView = null;
        /**
         * 标题左侧的文本标识。
         */
        TextView titleLeftFlagView = null;
        /**
         * 显示列表项“消息免打扰”图像用的ImageView。
         */
        ImageView silentIconView = null;
        /**
         * 显示列表项“置顶”图像用的ImageView。
         */
        ImageView alwaysTopIconView = null;

        /**
         * 列表项的在线状态圆点。
         */
        View onlineDot;

        /**
         * Each id must exist in the row layout; onBindViewHolder uses every field except
         * titleLeftFlagView for types other than 8 without null checks.
         */
        public AlarmItemViewHolder(View rootView) {
            super(rootView);
            // 标题文本控件
            this.titleView = rootView.findViewById(R.id.main_alarms_list_item_titleView);
            // 列表项内容文本前缀控件
            this.msgPrefixView = rootView.findViewById(R.id.main_alarms_list_item_msgPrefixView);
            // 列表项主要内容文本预览控件
            this.msgView = rootView.findViewById(R.id.main_alarms_list_item_msgView);
            // 列表项最近联系日期控件
            this.dateView = rootView.findViewById(R.id.main_alarms_list_item_dateView);
            // 未读数字旗标控件
            this.flagNumView = rootView.findViewById(R.id.main_alarms_list_item_flagNumView);
            // 未读圆点旗标控件
            this.flagDotView = rootView.findViewById(R.id.main_alarms_list_item_flagDotView);
            // 头像控件
            this.iconView = rootView.findViewById(R.id.main_alarms_list_item_iconView);
            // 列表项中联系人“在线状态”控件
            this.onlineDot = rootView.findViewById(R.id.main_alarms_list_item_onlineDot);
            // 显示消息免打扰图标
            this.silentIconView = rootView.findViewById(R.id.main_alarms_list_item_silentIconView);
            // 显示置顶图标
            this.alwaysTopIconView = rootView.findViewById(R.id.main_alarms_list_item_alwayTopIconView);
            // 标题左侧标识
            titleLeftFlagView = rootView.findViewById(R.id.main_alarms_list_item_titleLeftFlagView);
        }
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        // Deletion uses selectedPosition as it stands when OK is pressed, not the record read when
        // the menu opened.
        getAppHelper().getDataManager().deleteSession(getFragmentContext(), selectedPosition, true);
    }

    private void onSearchClicked(View v) {
        Intent intent = new Intent(getParentActivity(), SearchMainActivity.class);
        startActivity(intent);
    }

    private void onAlarmItemClicked(int position) {
        RecentChatItem chatItem = (RecentChatItem) adapter.getItem(position);

        // A null item does nothing. Type 1 opens the friend-request list and returns at once; the
        // other types are handled in the chain below.
        if (chatItem != null) {
            if (chatItem.getChatType() == 1) {
                Intent intent = ActivityIntents.createFriendRequestsIntent(getParentActivity());
                startActivity(intent);
                return;
            }

            if (chatItem.getChatType() == 8) {
                final String userId = chatItem.getDataId();
                final String strangerUserNickname = chatItem.getTitle();

                // A type 8 row whose user has since become a friend first shows a notice.
                // Confirming it converts the session to type 4 and opens the friend chat.
                if (getAppHelper().getUserManager().isFriend(userId)) {
                    AlarmsFragment _this = this;

                    new AlertDialogs.AlertDialogBuilder(getFragmentContext())
                            .setTitle(Translator.translate(getFragmentContext(), "common_prompt"))
                            .setMessage(Translator.formatText(getFragmentContext(), "message_already_friend", strangerUserNickname))
                            .setPositiveButton(Translator.translate(getFragmentContext(), "common_got_it"), (dialog, which) -> {
                                _this.onAlreadyFriendConfirmed(chatItem, userId, strangerUserNickname, dialog, which);
                            }).show();
                } else {
                    AlarmsFragment.openChat(getParentActivity(), userId, strangerUserNickname, null);
                }
            } else if (chatItem.getChatType() == 4) {
                final String userId = chatItem.getDataId();
                final String nickName = chatItem.getTitle();

                // The reverse case: a type 4 row for someone who is no longer a friend is
                // converted to type 8 before opening. openChat then chooses the temp-chat screen
                // because isFriend is false.
                if (!getAppHelper().getUserManager().isFriend(userId)) {
                    getAppHelper().getDataManager().updateSessionType(
                            chatItem.getChatType(),
                            chatItem.getDataId(),
                            8,
                            true
                    );
                }

                AlarmsFragment.openChat(getParentActivity(), userId, nickName, null);

            } else if (chatItem.getChatType() == 2) {
                final String userId = chatItem.getDataId();
                UserLookupTask.openUserInfo(getParentActivity(), userId, null);
            } else if (chatItem.getChatType() == 9) {
                final String groupId = chatItem.getDataId();
                final String groupNickName = chatItem.getTitle();
                Log.i(TAG, "从首页点击进入群聊：gid=" + groupId + ", gname=" + groupNickName);

                // A group row opens only when both the id and the title are present; otherwise the
                // tap is ignored.
                if (groupId != null && groupNickName != null) {
                    Intent intent = ActivityIntents.createGroupChattingIntent(getParentActivity(), groupId, groupNickName);
                    startActivity(intent);
                }
            } else {
                WidgetUtils.showAlert(getParentActivity(), Translator.translate(getFragmentContext(), "message_invalid_session"));
            }
        }

    }

    private void onAlreadyFriendConfirmed(
            final RecentChatItem chatItem,
            final String userId,
            String userNickname,
            DialogInterface dialog,
            int which) {
        // Changes the session's type from its current value to 4 before opening, so the list shows
        // the row as a friend chat from now on.
        getAppHelper().getDataManager().updateSessionType(
                chatItem.getChatType(),
                chatItem.getDataId(),
                4,
                true
        );
        // 进入该好友聊天页面
        AlarmsFragment.openChat(getParentActivity(), userId, userNickname, null);
    }

    private boolean onAlarmItemLongClicked(int position) {
        // Rows the adapter reports as not selectable get no menu and leave selectedPosition
        // unchanged. The method still returns true, so the long press is always consumed.
        if (adapter.isSelectable(position)) {
            selectedPosition = position;

            RecentChatItem recentChatObj = (RecentChatItem) adapter.getListData().get(selectedPosition);
            ArrayList<AlarmMenuItem> menus = new ArrayList<>();
            buildMenuItems(menus, recentChatObj);
            // The menu receives the list built just above, and its click callback closes over that
            // same list, so pos indexes exactly the items that were shown.
            AlarmPopupMenu menu = new AlarmPopupMenu(getParentActivity(), 130);
            menu.setItems(menus);
            menu.setOnItemClickListener((view, pos) -> {
                onMenuItemSelected(menus, view, pos);
            });
            menu.showAt(touchPoint);
        }
        return true;
    }

    private void onMenuItemSelected(ArrayList<AlarmMenuItem> menus, View view, int pos) {
        // A null entry at pos is skipped; otherwise the item's id decides the action on the row at
        // selectedPosition.
        AlarmMenuItem item = menus.get(pos);
        if (item != null) {
            onMenuActionSelected(item);
        }
    }
}
