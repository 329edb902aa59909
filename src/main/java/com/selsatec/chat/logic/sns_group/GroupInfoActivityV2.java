/*
 * Runs a group chat details screen: a five-column member grid that can expand, collapse and load
 * more members, local setting switches, and server-side edits such as renaming, notice editing,
 * member removal, ownership transfer, leaving and disbanding. The group passed in the intent is
 * rendered at once through onDataLoaded. A worker thread then queries the group detail and merges
 * members into memberList, deduplicated by uid through memberUids. Rounds repeat while fewer than
 * expectedMemberCount are held and the last round added someone; loadingMembers keeps one fetch in
 * flight and every view update returns to the UI thread via runOnUiThread. Server edits go through
 * GroupInfoTask, whose first argument picks the action and whose onResult updates groupEntity, the
 * caches and the screen.
 */
package com.selsatec.chat.logic.sns_group;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ui.CallRecordHelper;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs.AlertDialogBuilder;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.cache.GroupCache;
import com.selsatec.chat.logic.sns_friend.ChatInfoActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import app.chat.util.ActivityIntents;
import app.chat.util.PreferencesToolkits;
import app.ui.AsyncFileTask;
import app.config.AppComponents;
import chat.roster.UserLookupTask;
import message.ChatMessageSaver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Set;

/**
 * 群聊信息（群成员列表、群设置及群主管理操作）。
 */
public class GroupInfoActivityV2 extends DataLoadableActivity {

    private static String TAG = "GroupInfoActivityV2";

    // 群成员列表控件
    private RecyclerView membersRecycler;
    /**
     * Visibility and text are set by updateLoadMoreButton; loadMoreMembersIfNeeded temporarily
     * replaces the text while a fetch runs, and the next updateLoadMoreButton call restores it.
     */
    private TextView loadMoreButton;

    // 其他控件
    private FrameLayout groupNameButton;
    private TextView groupNameText;
    private FrameLayout qrCodeButton;
    private FrameLayout ownerButton;
    private TextView ownerNameText;
    private FrameLayout nickNameInGroupButton;
    private TextView nickNameInGroupText;
    private FrameLayout showNickButton;
    private CheckBox showNickSwitch;
    private FrameLayout msgNoPromptButton;
    private CheckBox msgNoPromptSwitch;
    private FrameLayout topButton;
    private CheckBox topSwitch;
    private FrameLayout noAddFriendButton;
    private CheckBox noAddFriendSwitch;
    /**
     * Shown only to the owner by updateOwnerUi; this view and its button and switch are
     * null-checked because the layout may not contain them.
     */
    private ViewGroup noAddFriendLayout;
    private FrameLayout searchHistoryButton;
    private FrameLayout clearHistoryButton;
    private TextView noticeText;
    private ViewGroup noticeLayout;
    /**
     * ownerButtons and memberButtons are toggled together in updateOwnerUi, so exactly one of the
     * two groups is visible.
     */
    private ViewGroup ownerButtons;
    private ViewGroup memberButtons;
    private FrameLayout transferButton;
    private FrameLayout dismissButton;
    private FrameLayout exitGroupButton;
    /**
     * Taken from the intent, replaced after a successful transfer in onActivityResult, and mutated
     * by GroupInfoTask; most methods dereference it without a null check, so the intent must
     * supply a group.
     */
    private GroupEntity groupEntity = null;
    /**
     * Stays null until the first successful member fetch; the same list instance is handed to the
     * adapter after every merge, so the adapter and this activity share it.
     */
    private ArrayList memberList = null;
    // 成员 uid 集合，用于去重
    private Set memberUids = new HashSet();
    /**
     * Set to true just before a worker thread starts and cleared on the UI thread when its result
     * arrives; both load methods return early while it is true.
     */
    private boolean loadingMembers = false;
    // 预期成员数量（从群信息中获取）
    private int expectedMemberCount = 0;

    private GroupMemberGridAdapter memberAdapter;

    @Override
    protected void initDataFromIntent() {
        // The parsed intent arguments are a list whose first element is the group to show.
        groupEntity = (GroupEntity) ActivityIntents.parseGroupInfoArgs(getIntent()).get(0);
    }

    @Override
    protected void initListeners() {
        groupNameButton.setOnClickListener(v -> onGroupNameClick(v));
        // The QR code row may be absent from the layout, so its listener is attached only when the
        // view exists.
        if (qrCodeButton != null) qrCodeButton.setOnClickListener(v -> onQrCodeClick(v));
        ownerButton.setOnClickListener(v -> openOwnerProfile(v));
        nickNameInGroupButton.setOnClickListener(v -> onEditNicknameClick(v));
        showNickButton.setOnClickListener(v -> onShowNickClick(v));
        // Tapping the row only flips the CheckBox (see onShowNickClick); the persisting work
        // happens here, so the row and the box itself share one code path. The other switches
        // follow the same pattern.
        showNickSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> setShowNick(buttonView, isChecked));
        msgNoPromptButton.setOnClickListener(v -> onMsgNoPromptClick(v));
        msgNoPromptSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> setMsgNoPrompt(buttonView, isChecked));
        topButton.setOnClickListener(v -> onTopClick(v));
        topSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> setTop(buttonView, isChecked));
        if (noAddFriendButton != null) {
            noAddFriendButton.setOnClickListener(v -> onNoAddFriendClick(v));
        }
        if (noAddFriendSwitch != null) {
            // The same lambda is re-attached in applyNoAddFriend after a failed request, so any
            // change here must be mirrored there.
            noAddFriendSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                onNoAddFriendSwitched(buttonView, isChecked));
        }
        noticeLayout.setOnClickListener(v -> onNoticeClick(v));
        searchHistoryButton.setOnClickListener(v -> onSearchHistoryClick(v));
        clearHistoryButton.setOnClickListener(v -> onClearHistoryClick(v));
        transferButton.setOnClickListener(v -> onTransferClick(v));
        dismissButton.setOnClickListener(v -> onDismissClick(v));
        exitGroupButton.setOnClickListener(v -> onExitClick(v));
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        this.titleBarResId = R.id.groupchat_groupinfo_title_bar;
        setContentView(R.layout.groupchat_groupinfo_v2);

        membersRecycler = (RecyclerView) findViewById(R.id.groupchat_groupinfo_members_recycler);
        loadMoreButton = (TextView) findViewById(R.id.groupchat_groupinfo_load_more_btn);

        groupNameButton = (FrameLayout) findViewById(R.id.groupchat_groupinfo_groupNameBtn);
        groupNameText = (TextView) findViewById(R.id.groupchat_groupinfo_groupName_text);
        qrCodeButton = (FrameLayout) findViewById(R.id.groupchat_groupinfo_qrcodeBtn);
        ownerButton = (FrameLayout) findViewById(R.id.groupchat_groupinfo_ownerBtn);
        ownerNameText = (TextView) findViewById(R.id.groupchat_groupinfo_ownerName_text);
        nickNameInGroupButton = (FrameLayout) findViewById(R.id.groupchat_groupinfo_nickNameInGroupBtn);
        nickNameInGroupText = (TextView) findViewById(R.id.groupchat_groupinfo_nickNameInGroup_text);
        showNickButton = (FrameLayout) findViewById(R.id.groupchat_groupinfo_showNickBtn);
        showNickSwitch = (CheckBox) findViewById(R.id.groupchat_groupinfo_showNick_switch);
        msgNoPromptButton = (FrameLayout) findViewById(R.id.groupchat_groupinfo_msgNoPromtBtn);
        msgNoPromptSwitch = (CheckBox) findViewById(R.id.groupchat_groupinfo_msgNoPromt_switch);
        topButton = (FrameLayout) findViewById(R.id.groupchat_groupinfo_topBtn);
        topSwitch = (CheckBox) findViewById(R.id.groupchat_groupinfo_top_switch);
        noAddFriendLayout = (ViewGroup) findViewById(R.id.groupchat_groupinfo_noAddFriend_ll);
        noAddFriendButton = (FrameLayout) findViewById(R.id.groupchat_groupinfo_noAddFriendBtn);
        noAddFriendSwitch = (CheckBox) findViewById(R.id.groupchat_groupinfo_noAddFriend_switch);
        noticeLayout = (ViewGroup) findViewById(R.id.groupchat_groupinfo_notice_LL);
        noticeText = (TextView) findViewById(R.id.groupchat_groupinfo_noticeView);
        searchHistoryButton = (FrameLayout) findViewById(R.id.groupchat_groupinfo_searhHistoryBtn);
        clearHistoryButton = (FrameLayout) findViewById(R.id.groupchat_groupinfo_clearhHistoryBtn);
        ownerButtons = (ViewGroup) findViewById(R.id.groupchat_groupinfo_ownerBtns_ll);
        memberButtons = (ViewGroup) findViewById(R.id.groupchat_groupinfo_memberBtns_ll);
        transferButton = (FrameLayout) findViewById(R.id.groupchat_groupinfo_invite_transferBtn);
        dismissButton = (FrameLayout) findViewById(R.id.groupchat_groupinfo_invite_dismissBtn);
        exitGroupButton = (FrameLayout) findViewById(R.id.groupchat_groupinfo_invite_exitGroupBtn);

        // The adapter is built after every view is found and before loading starts, because
        // onGroupMembersLoaded and updateLoadMoreButton use memberAdapter without a null check.
        setupMembers();
        refreshTitleCount();
        // Automatic loading is switched off; doLoad returns null, and this screen is filled by
        // calling onDataLoaded and loadGroupMembers directly.
        setAutoLoad(false);
        updateOwnerUi();

        // 立即显示已缓存数据，然后异步加载成员
        onDataLoaded(groupEntity);
        // The declared member count arrives as a string, for example "37" becomes 37; a
        // non-numeric value is logged and leaves the count at 0.
        if (groupEntity != null && groupEntity.getG_member_count() != null) {
            try {
                expectedMemberCount = Integer.parseInt(groupEntity.getG_member_count());
                Log.d(TAG, "【群成员列表】预期成员数量: " + expectedMemberCount);
            } catch (NumberFormatException e) {
                Log.e(TAG, "【群成员列表】解析预期成员数量失败: " + groupEntity.getG_member_count());
            }
        }
        loadGroupMembers();
    }

    @Override
    protected DataFromServer doLoad(String... args) {
        // Data for this screen never comes through this path; see setAutoLoad(false) in initViews.
        return null;
    }

    @Override
    protected void onDataLoaded(Object dataObj) {
        // Any value that is not a GroupEntity, including null, leaves the views unchanged.
        if (dataObj == null || !(dataObj instanceof GroupEntity)) {
            return;
        }
        GroupEntity g = (GroupEntity) dataObj;
        groupNameText.setText(g.getG_name());
        ownerNameText.setText(g.getG_owner_name());
        nickNameInGroupText.setText(GroupCache.getUserNickname(this, g.getNickname_ingroup()));
        // The switch means "mute", so it shows the inverse of the stored tone setting;
        // setMsgNoPrompt inverts again when writing.
        msgNoPromptSwitch.setChecked(!PreferencesToolkits.isChatMessageToneEnabled(this, g.getG_id()));
        // The pinned state is read from the data cache using the numeric kind 9 and the group id,
        // the same pair setTop writes through AlarmCache.
        topSwitch.setChecked(getAppComponents().getDataCache().isAlwaysTop(9, g.getG_id()));
        // The "show nickname" switch is backed by the group invite notify preference, which
        // setShowNick writes with the same group id.
        showNickSwitch.setChecked(PreferencesToolkits.isGroupInviteNotifyEnabled(this, g.getG_id()));
        if (noAddFriendSwitch != null) {
            noAddFriendSwitch.setChecked(g.isNoAddFriend());
        }
        String notice = g.getG_notice();
        // A null or empty notice shows the placeholder text instead of a blank line.
        noticeText.setText(notice == null || notice.isEmpty() ? "暂无群公告" : notice);
    }

    private boolean isOwner() {
        // Reads groupEntity each time, so after a transfer replaces groupEntity the result follows
        // the new owner.
        return GroupCache.isCurrentUser(groupEntity.getG_owner_user_uid());
    }

    private void updateOwnerUi() {
        if (isOwner()) {
            ownerButtons.setVisibility(View.VISIBLE);
            memberButtons.setVisibility(View.GONE);
            if (noAddFriendLayout != null) {
                noAddFriendLayout.setVisibility(View.VISIBLE);
            }
        } else {
            ownerButtons.setVisibility(View.GONE);
            memberButtons.setVisibility(View.VISIBLE);
            if (noAddFriendLayout != null) {
                noAddFriendLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The count of loaded members wins over the declared count: with 12 loaded of 40 declared the
     * title shows 12; before any load it shows 40; an unparsable declared count gives 0.
     */
    private void refreshTitleCount() {
        int count = 0;
        if (memberList != null) {
            count = memberList.size();
        } else if (groupEntity != null && groupEntity.getG_member_count() != null) {
            try {
                count = Integer.parseInt(groupEntity.getG_member_count());
            } catch (NumberFormatException e) {
            }
        }
        setTitle("群聊信息(" + count + ")");
    }

    private void setupMembers() {
        // The adapter receives the owner uid, an admin flag from isOwner and a read-only flag from
        // the no-add-friend setting; applyNoAddFriend later updates the read-only flag.
        memberAdapter = new GroupMemberGridAdapter(this);
        memberAdapter.setCurrentUid(groupEntity.getG_owner_user_uid());
        memberAdapter.setAdmin(isOwner());
        memberAdapter.setReadOnly(groupEntity.isNoAddFriend());

        // Five columns; resizeMembersList reads the span count back from this manager to compute
        // the number of rows.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 5);
        membersRecycler.setLayoutManager(layoutManager);
        // The grid does not scroll on its own; resizeMembersList gives it an explicit height so
        // every row shows inside the outer page.
        membersRecycler.setNestedScrollingEnabled(false);
        membersRecycler.setAdapter(memberAdapter);

        memberAdapter.setListener(new GroupMemberGridAdapter.OnMemberActionListener() {
            @Override
            public void onMemberLongClick(GroupMemberEntity member, int position) {
                // Only the owner can enter edit mode, which is where the adapter exposes the
                // delete action that leads to confirmRemoveMember.
                if (isOwner()) {
                    memberAdapter.setEditMode(true);
                }
            }

            @Override
            public void onMemberDeleteClick(GroupMemberEntity member, int position) {
                confirmRemoveMember(member);
            }

            @Override
            public void onMemberClick(GroupMemberEntity member, int position) {
                // 点击成员头像查看好友资料
                UserLookupTask.openUserInfo(self(), member.getUser_uid(), null);
            }

            @Override
            public void onAddInviteClick() {
                openInviteMembers();
            }
        });

        loadMoreButton.setOnClickListener(v -> onLoadMoreClick(v));
    }

    private void updateTitle() {
        refreshTitleCount();
    }

    /**
     * 根据已加载数量与展开状态刷新"更多"按钮的显示与文字
     */
    private void updateLoadMoreButton() {
        // Picks one of four states. Loaded 20 of 50 while expanded shows the "load more (20/50)"
        // text; everything loaded while expanded shows "collapse"; collapsed shows "more members";
        // hidden when nothing is left to fetch and the adapter reports no overflow.
        int loadedCount = memberList != null ? memberList.size() : 0;
        boolean hasMore = loadedCount < expectedMemberCount;
        boolean canExpand = memberAdapter.hasOverflow();
        boolean expanded = memberAdapter.isExpanded();
        Log.d(TAG, "【群成员列表】updateLoadMoreButton: loadedCount=" + loadedCount
            + ", expectedMemberCount=" + expectedMemberCount + ", hasMore=" + hasMore
            + ", canExpand=" + canExpand + ", isExpanded=" + expanded);

        if (!hasMore && !canExpand) {
            loadMoreButton.setVisibility(View.GONE);
            return;
        }
        loadMoreButton.setVisibility(View.VISIBLE);
        if (expanded) {
            if (hasMore) {
                loadMoreButton.setText("加载更多 (" + loadedCount + "/" + expectedMemberCount + ") ▼");
            } else {
                loadMoreButton.setText("收起 ▲");
            }
        } else {
            loadMoreButton.setText("更多群成员 ▼");
        }
    }

    /**
     * 点击"更多"按钮：展开/收起列表或继续加载成员
     */
    private void onLoadMoreClick(View v) {
        Log.d(TAG, "【群成员列表】点击更多按钮, 当前isExpanded=" + memberAdapter.isExpanded()
            + ", 成员数=" + (memberList != null ? memberList.size() : 0)
            + ", expectedMemberCount=" + expectedMemberCount);

        // When expanded, the button either collapses the grid (all loaded) or fetches more; when
        // collapsed it expands and, if members are still missing, starts fetching immediately.
        if (memberAdapter.isExpanded()) {
            // 当前已展开
            int loadedCount = memberList != null ? memberList.size() : 0;
            // With expectedMemberCount at 0 this is always true, so an expanded list with an
            // unknown total simply collapses.
            if (loadedCount >= expectedMemberCount) {
                // 全部加载完毕，收起列表
                Log.d(TAG, "【群成员列表】收起列表");
                memberAdapter.setExpanded(false);
                resizeMembersList();
                updateLoadMoreButton();
            } else {
                // 还有更多成员需要加载
                Log.d(TAG, "【群成员列表】继续加载更多成员");
                loadMoreMembersIfNeeded();
            }
        } else {
            // 展开列表
            Log.d(TAG, "【群成员列表】展开列表");
            memberAdapter.setExpanded(true);
            resizeMembersList();
            updateLoadMoreButton();

            // 展开后立即检查是否需要加载更多
            int loadedCount = memberList != null ? memberList.size() : 0;
            if (loadedCount < expectedMemberCount) {
                Log.d(TAG, "【群成员列表】需要继续加载, loadedCount=" + loadedCount);
                loadMoreMembersIfNeeded();
            }
        }
    }

    /**
     * 根据实际成员数量调整 RecyclerView 的高度
     * 使用 OnPreDraw 确保在布局完成后执行
     */
    private void resizeMembersList() {
        // Can run before setupMembers or after views are gone, so missing views make it a no-op.
        if (membersRecycler == null || memberAdapter == null) {
            return;
        }

        // 先重置高度
        ViewGroup.LayoutParams lp = membersRecycler.getLayoutParams();
        // The old explicit height is replaced by a minimal one so the grid lays out afresh; the
        // real height is set in the pre-draw callback below.
        lp.height = 1;  // 先设为极小值，触发重新布局
        membersRecycler.setLayoutParams(lp);

        // 触发重新布局
        memberAdapter.notifyDataSetChanged();

        // 使用 OnPreDraw 在测量完成后调整高度
        membersRecycler.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself on its first call, so each resize runs one
                // measurement rather than one on every frame.
                membersRecycler.getViewTreeObserver().removeOnPreDrawListener(this);

                GridLayoutManager glm = (GridLayoutManager) membersRecycler.getLayoutManager();
                // Returning true lets the pending draw go ahead even when no height is computed.
                if (glm == null) return true;

                int itemCount = memberAdapter.getItemCount();
                if (itemCount == 0) return true;

                int spanCount = glm.getSpanCount();
                // Rounds up to whole rows, for example 12 items in 5 columns give ceil(2.4) = 3
                // rows.
                int rows = (int) Math.ceil((double) itemCount / spanCount);

                // 计算每个 item 的高度
                int childCount = membersRecycler.getChildCount();
                int maxItemHeight = 0;
                int itemMarginBottom = 0;

                // Uses the tallest laid-out child as the row height, since the children may differ
                // in height.
                for (int i = 0; i < childCount; i++) {
                    View child = membersRecycler.getChildAt(i);
                    int height = child.getHeight();
                    if (height > maxItemHeight) {
                        maxItemHeight = height;
                    }
                    // 获取行间距（通过测量计算）
                    if (i == 0 && childCount > spanCount) {
                        // The child at index spanCount is the first cell of the second row; the
                        // gap between its top and the first cell's bottom is the row spacing, for
                        // example top 216 minus bottom 200 gives 16 px. Negative gaps are ignored.
                        View firstRow = membersRecycler.getChildAt(spanCount); // 第二行第一个
                        if (firstRow != null) {
                            int gap = firstRow.getTop() - child.getBottom();
                            if (gap >= 0) {
                                itemMarginBottom = gap;
                            }
                        }
                    }
                }

                // No child has been laid out yet, so 83 dp is converted to pixels; at a density of
                // 3.0 that gives 249 px.
                if (maxItemHeight == 0) {
                    // 回退：使用预估高度 83dp
                    int density = (int) (83 * getResources().getDisplayMetrics().density);
                    maxItemHeight = density;
                    Log.d(TAG, "【群成员列表】使用估算item高度: " + density);
                }

                // 总高度 = 行数 * item高度 + (行数-1) * 行间距 + padding
                int totalHeight = rows * maxItemHeight;
                if (rows > 1 && itemMarginBottom > 0) {
                    totalHeight += (rows - 1) * itemMarginBottom;
                }

                // 加上 padding
                totalHeight += membersRecycler.getPaddingTop() + membersRecycler.getPaddingBottom();

                Log.d(TAG, "【群成员列表】最终计算: itemCount=" + itemCount + ", rows=" + rows +
                    ", itemHeight=" + maxItemHeight + ", rowSpacing=" + itemMarginBottom + ", totalHeight=" + totalHeight);

                ViewGroup.LayoutParams lp = membersRecycler.getLayoutParams();
                lp.height = totalHeight;
                membersRecycler.setLayoutParams(lp);

                return true;
            }
        });
    }

    /**
     * 首次打开时加载群成员列表
     */
    private void loadGroupMembers() {
        // A fetch already in flight will update the list itself, so a second call returns without
        // starting another thread.
        if (loadingMembers) {
            Log.d(TAG, "【群成员列表】loadGroupMembers: 已在加载中，跳过");
            return;
        }
        loadingMembers = true;

        // 获取预期成员数量
        if (expectedMemberCount == 0 && groupEntity.getG_member_count() != null) {
            try {
                expectedMemberCount = Integer.parseInt(groupEntity.getG_member_count());
            } catch (NumberFormatException e) {}
        }

        Log.d(TAG, "【群成员列表】loadGroupMembers: 开始加载, 预期数量=" + expectedMemberCount);

        // The HTTP query runs on a plain worker thread; only fetchGroupMembers runs there, and its
        // result is handed back to the UI thread.
        new Thread(() -> fetchGroupMembers()).start();
    }

    private void fetchGroupMembers() {
        Log.d(TAG, "【群成员列表】loadGroupMembers: 调用API...");
        final DataFromServer dfs = HttpRestHelper.queryGroupDetail(groupEntity.getG_id());

        Log.d(TAG, "【群成员列表】loadGroupMembers: API返回, dfs=" + (dfs != null ? "非空" : "null") +
            ", success=" + (dfs != null && dfs.isSuccess()) +
            ", returnValue=" + (dfs != null && dfs.getReturnValue() != null ? "非空" : "null"));

        // Adapter and view updates must happen on the UI thread, so the whole result handling is
        // posted there.
        runOnUiThread(() -> onGroupMembersLoaded(dfs));
    }

    private void onGroupMembersLoaded(DataFromServer dfs) {
        // Cleared before any check so that a failed or empty response still lets the next load
        // start.
        loadingMembers = false;
        // On failure the list, title and button keep their current state; no retry is scheduled.
        if (dfs == null || !dfs.isSuccess() || dfs.getReturnValue() == null) {
            Log.d(TAG, "【群成员列表】loadGroupMembers: API调用失败或返回空");
            return;
        }

        // The return value is the raw JSON text that parseGroupMemberList turns into
        // GroupMemberEntity objects.
        String members = (String) dfs.getReturnValue();
        Log.d(TAG, "【群成员列表】loadGroupMembers: JSON长度=" + (members != null ? members.length() : 0));

        ArrayList loaded = HttpRestHelper.parseGroupMemberList(members);
        Log.d(TAG, "【群成员列表】loadGroupMembers: 解析后成员数=" + (loaded != null ? loaded.size() : 0));
        if (loaded == null || loaded.isEmpty()) {
            Log.d(TAG, "【群成员列表】loadGroupMembers: 解析结果为空或null");
            return;
        }

        if (memberList == null) {
            memberList = new ArrayList();
        }

        // 去重添加
        int newCount = 0;
        // Members whose uid is already in memberUids are skipped, which also drops duplicates
        // inside one response.
        for (Iterator it = loaded.iterator(); it.hasNext();) {
            GroupMemberEntity m = (GroupMemberEntity) it.next();
            if (!memberUids.contains(m.getUser_uid())) {
                memberList.add(m);
                memberUids.add(m.getUser_uid());
                newCount++;
            }
        }

        Log.d(TAG, "【群成员列表】首次加载获取: " + loaded.size() + ", 新增: " + newCount + ", 总计: " + memberList.size() + "/预期: " + expectedMemberCount);

        memberAdapter.setMemberList(memberList);
        // Height is recomputed only when expanded; in the collapsed state the adapter limits what
        // it shows.
        if (memberAdapter.isExpanded()) {
            resizeMembersList();
        }
        updateLoadMoreButton();
        updateTitle();

        // 首屏后检查是否需要继续加载
        Log.d(TAG, "【群成员列表】loadGroupMembers: 判断是否继续加载, 已加载=" + memberList.size() + ", 预期=" + expectedMemberCount);
        // Starts further rounds while short of the declared count; loadMoreMembersIfNeeded runs on
        // the UI thread here, with loadingMembers already false.
        if (memberList.size() < expectedMemberCount) {
            Log.d(TAG, "【群成员列表】loadGroupMembers: 需要继续加载，调用loadMoreMembersIfNeeded");
            loadMoreMembersIfNeeded();
        } else {
            Log.d(TAG, "【群成员列表】loadGroupMembers: 已加载完成");
        }
    }

    /**
     * 加载更多成员（检查后调用）
     */
    private void loadMoreMembersIfNeeded() {
        Log.d(TAG, "【群成员列表】loadMoreMembersIfNeeded: 开始, isLoadingMembers=" + loadingMembers +
            ", memberList.size=" + (memberList != null ? memberList.size() : 0) +
            ", expectedMemberCount=" + expectedMemberCount);

        if (loadingMembers) {
            Log.d(TAG, "【群成员列表】loadMoreMembersIfNeeded: 已在加载中，跳过");
            return;
        }

        // 检查是否需要继续加载
        if (memberList != null && memberList.size() >= expectedMemberCount) {
            Log.d(TAG, "【群成员列表】loadMoreMembersIfNeeded: 已达预期数量，跳过");
            return;
        }

        loadingMembers = true;
        // Shows progress on the button; onMoreMembersLoaded calls updateLoadMoreButton on every
        // path, which replaces this text.
        loadMoreButton.setText("加载中...");
        Log.d(TAG, "【群成员列表】loadMoreMembersIfNeeded: 开始新一轮加载...");

        new Thread(() -> fetchMoreMembers()).start();
    }

    private void fetchMoreMembers() {
        // Issues the same group detail query as the first load; each round merges whatever members
        // the response contains.
        final DataFromServer dfs = HttpRestHelper.queryGroupDetail(groupEntity.getG_id());
        Log.d(TAG, "【群成员列表】loadMoreMembersIfNeeded: API返回, dfs=" + (dfs != null ? "非空" : "null") +
            ", success=" + (dfs != null && dfs.isSuccess()));

        runOnUiThread(() -> onMoreMembersLoaded(dfs));
    }

    private void onMoreMembersLoaded(DataFromServer dfs) {
        loadingMembers = false;
        // Even on failure the button is refreshed so the loading text does not stay.
        if (dfs == null || !dfs.isSuccess() || dfs.getReturnValue() == null) {
            Log.d(TAG, "【群成员列表】loadMoreMembersIfNeeded: API调用失败");
            updateLoadMoreButton();
            return;
        }

        String members = (String) dfs.getReturnValue();
        Log.d(TAG, "【群成员列表】loadMoreMembersIfNeeded: JSON长度=" + members.length());

        ArrayList loaded = HttpRestHelper.parseGroupMemberList(members);
        Log.d(TAG, "【群成员列表】loadMoreMembersIfNeeded: 解析后成员数=" + (loaded != null ? loaded.size() : 0));
        if (loaded == null || loaded.isEmpty()) {
            Log.d(TAG, "【群成员列表】loadMoreMembersIfNeeded: 解析结果为空，停止加载");
            updateLoadMoreButton();
            return;
        }

        if (memberList == null) {
            memberList = new ArrayList();
        }

        int newCount = 0;
        int skipCount = 0;
        // skipCount only counts uids already present, for the log line below.
        for (Iterator it = loaded.iterator(); it.hasNext();) {
            GroupMemberEntity m = (GroupMemberEntity) it.next();
            if (!memberUids.contains(m.getUser_uid())) {
                memberList.add(m);
                memberUids.add(m.getUser_uid());
                newCount++;
            } else {
                skipCount++;
            }
        }

        Log.d(TAG, "【群成员列表】loadMoreMembersIfNeeded: 本次获取=" + loaded.size() + ", 新增=" + newCount + ", 重复=" + skipCount + ", 已加载=" + memberList.size() + "/预期=" + expectedMemberCount);

        memberAdapter.setMemberList(memberList);
        if (memberAdapter.isExpanded()) {
            resizeMembersList();
        }
        updateLoadMoreButton();

        // 检查是否需要继续加载（本轮无新增成员时停止，避免无限重复请求）
        Log.d(TAG, "【群成员列表】loadMoreMembersIfNeeded: 判断是否继续, memberList.size=" + memberList.size() + ", expected=" + expectedMemberCount);
        // Stops when a round adds no one, even if still short: with 50 expected and a response
        // holding the same 30 members, the second round adds 0 and loading ends at 30 of 50.
        if (newCount > 0 && memberList.size() < expectedMemberCount) {
            Log.d(TAG, "【群成员列表】loadMoreMembersIfNeeded: 继续递归加载...");
            loadMoreMembersIfNeeded();
        } else {
            Log.d(TAG, "【群成员列表】loadMoreMembersIfNeeded: 加载完成！");
        }
    }

    /**
     * 点击"邀请"按钮，打开添加成员界面
     */
    private void openInviteMembers() {
        // Opens the group member screen with the mode value 2, the group id and the owner flag,
        // without waiting for a result.
        Intent intent = ActivityIntents.createGroupMemberIntent(self(), 2, groupEntity.getG_id(), isOwner(), null);
        startActivity(intent);
    }

    /**
     * 点击成员的删除叉，弹出确认框后调用移除接口
     */
    private void confirmRemoveMember(GroupMemberEntity member) {
        // Falls back to the account nickname when the in-group nickname is null or empty, so the
        // dialog always has a name to show.
        String name = member.getNickname_ingroup();
        if (name == null || name.isEmpty()) {
            name = member.getNickname();
        }
        new AlertDialogBuilder(self())
                .setTitle("删除群成员")
                .setMessage("确定要将 \"" + name + "\" 移出群聊吗？")
                .setPositiveButton("删除", (dialog, which) -> onRemoveMemberConfirmed(member, dialog, which))
                .setNegativeButton("取消", null)
                .show();
    }

    private void onRemoveMemberConfirmed(GroupMemberEntity member, DialogInterface dialog, int which) {
        removeMember(member);
    }

    private void removeMember(GroupMemberEntity member) {
        // The removal request takes a list of [group id, uid, nickname] tuples, one per member;
        // GroupInfoTask builds the same shape for leaving the group.
        final ArrayList uids2nicknames = new ArrayList();
        final ArrayList tuple = new ArrayList();
        tuple.add(groupEntity.getG_id());
        tuple.add(member.getUser_uid());
        tuple.add(member.getNickname());
        uids2nicknames.add(tuple);

        new Thread(() -> removeMemberRequest(uids2nicknames, member)).start();
    }

    private void removeMemberRequest(ArrayList uids2nicknames, GroupMemberEntity member) {
        // The acting user's uid and in-group nickname are sent along with the group id and the
        // tuples to remove.
        final DataFromServer dfs = HttpRestHelper.deleteGroupMembers(
                getAppComponents().getCurrentUser().getUser_uid(),
                GroupCache.getGroupMemberNickname(self(), groupEntity.getG_id()),
                groupEntity.getG_id(),
                uids2nicknames);

        runOnUiThread(() -> {
            // Only a return value equal to the string "1" counts as removed; any other value or a
            // null response shows the failure toast.
            if (dfs != null && dfs.isSuccess() && "1".equals(dfs.getReturnValue())) {
                WidgetUtils.showToast(self(), "已移出群聊", WidgetUtils.ToastType.OK);
                if (memberList != null) {
                    memberList.remove(member);
                    // Keeps loaded and expected counts in step, for example 50 of 50 becomes 49 of
                    // 49, and never goes below 0.
                    if (expectedMemberCount > 0) {
                        expectedMemberCount--;
                    }
                    memberAdapter.setMemberList(memberList);
                    updateTitle();
                    updateLoadMoreButton();
                }
                // 更新本地群成员计数
                try {
                    // A null or non-numeric count makes parseInt throw NumberFormatException,
                    // which leaves the stored count unchanged.
                    int count = Integer.parseInt(groupEntity.getG_member_count());
                    groupEntity.setG_member_count(String.valueOf(count - 1));
                } catch (NumberFormatException e) {}
            } else {
                WidgetUtils.showToast(self(), "操作失败", WidgetUtils.ToastType.WARN);
            }
        });
    }

    private void openOwnerProfile(View v) {
        UserLookupTask.openUserInfo(self(), groupEntity.getG_owner_user_uid(), null);
    }

    private void onEditNicknameClick(View v) {
        showEditNickname();
    }

    private void onShowNickClick(View v) {
        // Only flips the box; the checked-change listener does the saving.
        showNickSwitch.setChecked(!showNickSwitch.isChecked());
    }

    private void setShowNick(CompoundButton buttonView, boolean isChecked) {
        PreferencesToolkits.setGroupInviteNotify(this, isChecked, groupEntity.getG_id());
    }

    private void onMsgNoPromptClick(View v) {
        msgNoPromptSwitch.setChecked(!msgNoPromptSwitch.isChecked());
    }

    private void setMsgNoPrompt(CompoundButton buttonView, boolean isChecked) {
        // Inverted: a checked mute switch stores the message tone as disabled.
        PreferencesToolkits.setChatMessageTone(this, !isChecked, groupEntity.getG_id());
    }

    private void onTopClick(View v) {
        topSwitch.setChecked(!topSwitch.isChecked());
    }

    private void setTop(CompoundButton buttonView, boolean isChecked) {
        // Passes the same kind value 9 and group id that onDataLoaded reads, plus the group name.
        AlarmCache.setAlarmAlwaysTop(self(), isChecked, 9, groupEntity.getG_id(), groupEntity.getG_name());
    }

    private void onNoAddFriendClick(View v) {
        noAddFriendSwitch.setChecked(!noAddFriendSwitch.isChecked());
    }

    private void onNoAddFriendSwitched(CompoundButton buttonView, boolean isChecked) {
        setNoAddFriend(isChecked);
    }

    private void setNoAddFriend(boolean noAddFriend) {
        // The uid is read on the UI thread before the worker thread starts.
        final String uid = getAppComponents().getCurrentUser().getUser_uid();
        new Thread(() -> requestNoAddFriend(uid, noAddFriend)).start();
    }

    private void requestNoAddFriend(String uid, boolean noAddFriend) {
        // The setting is sent as 1 for "no adding friends" and 0 otherwise.
        final DataFromServer dfs = HttpRestHelper.setGroupNoAddFriend(uid, groupEntity.getG_id(), noAddFriend ? 1 : 0);
        runOnUiThread(() -> applyNoAddFriend(dfs, noAddFriend));
    }

    private void applyNoAddFriend(DataFromServer dfs, boolean noAddFriend) {
        if (dfs != null && dfs.isSuccess() && "1".equals(dfs.getReturnValue())) {
            // The local entity and the adapter's read-only flag change only after the server
            // confirms with "1".
            groupEntity.setG_no_add_friend(noAddFriend ? "1" : "0");
            memberAdapter.setReadOnly(noAddFriend);
            WidgetUtils.showToast(self(),
                    noAddFriend ? "已禁止群内添加好友" : "已允许群内添加好友",
                    WidgetUtils.ToastType.OK);
            return;
        }

        // 设置失败时恢复开关状态（临时移除监听避免再次触发请求）
        if (noAddFriendSwitch != null) {
            // The listener is detached before the box is set back, so reverting does not send a
            // second request; it is then re-attached with the same handler as in initListeners.
            noAddFriendSwitch.setOnCheckedChangeListener(null);
            noAddFriendSwitch.setChecked(!noAddFriend);
            noAddFriendSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                    onNoAddFriendSwitched(buttonView, isChecked));
        }
        WidgetUtils.showToast(self(), "设置失败，请重试", WidgetUtils.ToastType.WARN);
    }

    private void onQrCodeClick(View v) {
        openQrCode();
    }

    private void onGroupNameClick(View v) {
        showEditGroupName();
    }

    private void onNoticeClick(View v) {
        showNoticeDialog();
    }

    private void onSearchHistoryClick(View v) {
        ChatInfoActivity.openMsgSummary(self(), 1, groupEntity.getG_id());
    }

    private void onClearHistoryClick(View v) {
        confirmClearHistory();
    }

    private void onTransferClick(View v) {
        Intent intent = ActivityIntents.createGroupMemberIntent(self(), 3, groupEntity.getG_id(), isOwner(), null);
        // The request code 1010 is matched in onActivityResult to pick up the updated group after
        // a transfer.
        ActivityCompat.startActivityForResult(self(), intent, 1010, null);
    }

    private void onDismissClick(View v) {
        confirmDisband();
    }

    private void onExitClick(View v) {
        confirmExit();
    }

    private void showEditNickname() {
        View layout = getLayoutInflater().inflate(R.layout.groupchat_groupinfo_edit_nickname_in_group, null);
        EditText nickEdit = (EditText) layout.findViewById(R.id.groupchat_groupinfo_edit_nickname_in_groupView);
        nickEdit.setText(groupEntity.getNickname_ingroup());
        new AlertDialogBuilder(this).setTitle("我在本群的昵称").setView(layout)
                .setPositiveButton("保存", (dialog, which) -> saveNickname(nickEdit, dialog, which))
                .setNegativeButton("取消", null).show();
    }

    private void saveNickname(EditText nickEdit, DialogInterface dialog, int which) {
        // Input is trimmed; an unchanged nickname sends nothing, while an empty one is still sent.
        String newNick = nickEdit.getText().toString().trim();
        UserEntity currentUser = getAppComponents().getCurrentUser();
        if (currentUser != null && !newNick.equals(groupEntity.getNickname_ingroup())) {
            // Action 1 with new nickname, group id and uid; runRequest passes elements 1 to 3 to
            // updateGroupNickname.
            new GroupInfoTask().executeTask(1, newNick, groupEntity.getG_id(), currentUser.getUser_uid());
        }
    }

    private void showEditGroupName() {
        // Non-owners get a warning toast and no dialog.
        if (!isOwner()) {
            WidgetUtils.showToast(this, "只有群主可以修改群名称!", WidgetUtils.ToastType.WARN);
            return;
        }
        View layout = getLayoutInflater().inflate(R.layout.groupchat_groupinfo_edit_gname, null);
        EditText gnameEdit = (EditText) layout.findViewById(R.id.groupchat_groupinfo_edit_gnameView);
        gnameEdit.setText(groupEntity.getG_name());
        new AlertDialogBuilder(this).setTitle("群聊名称").setView(layout)
                .setPositiveButton("保存", (dialog, which) -> saveGroupName(gnameEdit, dialog, which))
                .setNegativeButton("取消", null).show();
    }

    private void saveGroupName(EditText gnameEdit, DialogInterface dialog, int which) {
        String newName = gnameEdit.getText().toString().trim();
        // An empty or unchanged name sends nothing.
        if (!newName.isEmpty() && !newName.equals(groupEntity.getG_name())) {
            // Action 0 with name, group id, uid and the sender's in-group nickname; runRequest
            // reads elements 1 to 4 in this order.
            new GroupInfoTask().executeTask(0,
                    newName,
                    groupEntity.getG_id(),
                    getLocalUser().getUser_uid(),
                    GroupCache.getGroupMemberNickname(this, groupEntity.getG_id()));
        }
    }

    private void confirmClearHistory() {
        new AlertDialogBuilder(self()).setTitle("确认")
                .setMessage("确定清空本群的聊天记录吗？")
                .setPositiveButton("清空", (dialog, which) -> clearChatHistory(dialog, which))
                .setNegativeButton("取消", null).show();
    }

    private void clearChatHistory(DialogInterface dialog, int which) {
        ChatInfoActivity.clearHistory(self(), 9, groupEntity.getG_id());
    }

    private void confirmDisband() {
        if (!isOwner()) {
            WidgetUtils.showToast(self(), "只有群主才能解散群!", WidgetUtils.ToastType.WARN);
            return;
        }
        // Without a local user no dialog appears and no toast is shown.
        if (getLocalUser() != null) {
            new AlertDialogBuilder(self()).setTitle("确认")
                    .setMessage("一旦解散群，所有与此群有关的记录都会被删除，确认解散吗？")
                    .setPositiveButton("解散", (dialog, which) -> disbandGroup(dialog, which))
                    .setNegativeButton("取消", null).show();
        }
    }

    private void disbandGroup(DialogInterface dialog, int which) {
        // Action 4 with uid, in-group nickname and group id, which runRequest passes to
        // dismissGroup only when the user is still the owner.
        new GroupInfoTask().executeTask(4,
                getLocalUser().getUser_uid(),
                GroupCache.getUserNickname(self(), groupEntity.getNickname_ingroup()),
                groupEntity.getG_id());
    }

    private void showNoticeDialog() {
        // A non-owner is refused only when there is no notice; with a notice they get the
        // read-only dialog below.
        if (!isOwner() && (groupEntity.getG_notice() == null || groupEntity.getG_notice().isEmpty())) {
            WidgetUtils.showToast(this, "只有群主可以编辑群公告!", WidgetUtils.ToastType.WARN);
            return;
        }
        View layout = getLayoutInflater().inflate(R.layout.groupchat_groupinfo_edit_notice, null);
        EditText noticeEdit = (EditText) layout.findViewById(R.id.groupchat_groupinfo_edit_noticeView);
        // Owners get an editable field with a save button; everyone else sees the text disabled
        // with only a close button.
        boolean editable = isOwner();
        noticeEdit.setEnabled(editable);
        noticeEdit.setText(groupEntity.getG_notice());
        if (editable) {
            new AlertDialogBuilder(self()).setTitle("群公告").setView(layout)
                    .setPositiveButton("保存", (dialog, which) -> saveNotice(noticeEdit, dialog, which))
                    .setNegativeButton("取消", null).show();
        } else {
            new AlertDialogBuilder(self()).setTitle("群公告").setView(layout)
                    .setPositiveButton(null, null)
                    .setNegativeButton("关闭", null).show();
        }
    }

    private void saveNotice(EditText noticeEdit, DialogInterface dialog, int which) {
        String newNotice = noticeEdit.getText().toString().trim();
        // An unchanged notice sends nothing; an empty one is sent, and onResult then skips the
        // notify-members prompt.
        if (getLocalUser() != null && !newNotice.equals(groupEntity.getG_notice())) {
            // Action 2 with notice text, uid and group id, matching updateGroupNotice's three
            // string arguments.
            new GroupInfoTask().executeTask(2,
                    newNotice,
                    getLocalUser().getUser_uid(),
                    groupEntity.getG_id());
        }
    }

    private void confirmExit() {
        new AlertDialogBuilder(self()).setTitle("确认")
                .setMessage("一旦退群，与此群有关的聊天记录都会被删除，确认退群吗？")
                .setPositiveButton("退出", (dialog, which) -> exitGroup(dialog, which))
                .setNegativeButton("取消", null).show();
    }

    private void exitGroup(DialogInterface dialog, int which) {
        // Owners cannot leave through this path; updateOwnerUi shows the exit button only to
        // members, and runRequest repeats the owner check.
        if (!isOwner()) {
            // Action 3 carries no extra arguments; runRequest builds the removal tuple from the
            // current user.
            new GroupInfoTask().executeTask(3);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the transfer screen started in onTransferClick is handled.
        if (requestCode == 1010 && resultCode == Activity.RESULT_OK) {
            GroupEntity updated = (GroupEntity) data.getSerializableExtra("__updatedGroupInfo__");
            if (updated != null) {
                // The new entity must be set before updateOwnerUi, because isOwner reads
                // groupEntity; the reload is skipped if a fetch is already in flight.
                groupEntity = updated;
                updateOwnerUi();
                onDataLoaded(groupEntity);
                // 刷新成员列表（群主可能已变更，状态变化）
                loadGroupMembers();
            }
        }
    }

    private void openQrCode() {
        Intent intent = ActivityIntents.createJoinGroupQrIntent(self(),
                groupEntity.getG_id());
        startActivity(intent);
    }

    /**
     * 群设置异步任务
     * 参数[0]为操作类型：0 改群名，1 改群内昵称，2 改群公告，3 退群，4 解散群
     */
    protected class GroupInfoTask extends AsyncFileTask {
        /**
         * actionType and requestArgs are stored by runRequest and read again in onResult, so one
         * task instance serves exactly one request.
         */
        private int actionType = 0;
        private Object[] requestArgs = null;
        private UserEntity currentUser = null;

        public GroupInfoTask() {
            super(GroupInfoActivityV2.this, "提交中...");
            // The current user is captured once at construction and used for leaving the group and
            // for the notice editor uid.
            currentUser = GroupInfoActivityV2.this.getAppComponents().getCurrentUser();
        }

        @Override
        protected void onResult(Object data) {
            // Only the string "1" counts as success; anything else shows the failure toast and
            // leaves groupEntity untouched.
            boolean success = "1".equals((String) data);
            String msg = success ? "保存成功" : "操作失败";

            if (success) {
                if (this.actionType == 0) {
                    // For actions 0, 1 and 2, element 1 of the request arguments holds the new
                    // value that was sent.
                    groupEntity.setG_name((String) requestArgs[1]);
                    ChatMessageSaver.notifyGroupNameChanged(GroupInfoActivityV2.this,
                            groupEntity.getG_id(),
                            groupEntity.getG_name());
                } else if (this.actionType == 1) {
                    groupEntity.setNickname_ingroup((String) requestArgs[1]);
                } else if (this.actionType == 2) {
                    groupEntity.setG_notice((String) requestArgs[1]);
                    groupEntity.setG_notice_updateuid(currentUser.getUser_uid());
                    groupEntity.setG_notice_updatenick(GroupCache.getGroupMemberNickname(context,
                            groupEntity.getG_id()));
                    // The local edit time is stored with minute precision in the pattern
                    // yyyy-MM-dd HH:mm.
                    groupEntity.setG_notice_updatetime(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                } else if (this.actionType == 4 || this.actionType == 3) {
                    // Leaving or disbanding removes the group from the data cache and from the
                    // conversation cache before the shared update below.
                    AppComponents appCtx = GroupInfoActivityV2.this.getAppComponents();
                    appCtx.getDataCache().removeGroupItem(groupEntity.getG_id());
                    appCtx.getConversationCache().removeGroup(appCtx.getConversationCache().getGroupInfo(groupEntity.getG_id()), true);
                }
                // Runs for every successful action, after any removal above, and then redraws the
                // screen from groupEntity.
                GroupInfoActivityV2.this.getAppComponents().getConversationCache().updateGroup(groupEntity);
                GroupInfoActivityV2.this.onDataLoaded(groupEntity);

                if (this.actionType == 4) {
                    // Distinct result codes, 2001 for disbanding and 2002 for leaving, let the
                    // caller tell the two apart before this screen closes.
                    GroupInfoActivityV2.this.setResult(2001);
                    GroupInfoActivityV2.this.finish();
                    msg = "此群已被您成功解散！";
                } else if (this.actionType == 3) {
                    GroupInfoActivityV2.this.setResult(2002);
                    GroupInfoActivityV2.this.finish();
                    msg = "您已退出此群！";
                } else if (this.actionType == 2) {
                    String notice = (String) requestArgs[1];
                    // Only a non-empty notice offers to notify members; setting msg to null
                    // replaces the success toast with that dialog.
                    if (notice != null && !notice.isEmpty()) {
                        new AlertDialogBuilder(GroupInfoActivityV2.this).setTitle("通知确认")
                                .setMessage("该公告已修改成功，是否通知全部群成员？")
                                .setPositiveButton("通知", (dialog, which) -> sendNoticeToAll(notice, dialog, which))
                                .setNegativeButton("不通知", null)
                                .show();
                        msg = null;
                    }
                }
            }

            if (msg != null) {
                WidgetUtils.showToast(GroupInfoActivityV2.this, msg,
                        success ? WidgetUtils.ToastType.OK : WidgetUtils.ToastType.WARN);
            }
        }

        private void sendNoticeToAll(String noticeText, DialogInterface dialog, int which) {
            // Posts the notice to the group as a text message prefixed with an @-all line and the
            // mention list ["0"]; the callback closes this screen.
            CallRecordHelper.sendTextMessage(GroupInfoActivityV2.this, 2,
                    groupEntity.getG_id(), null, "@所有人\n【群公告】" + noticeText,
                    null, Collections.singletonList("0"),
                    (observable, arg) -> onNoticeSent(observable, arg));
        }

        private void onNoticeSent(Observable observable, Object arg) {
            // The screen closes once the send callback fires, whatever its result.
            GroupInfoActivityV2.this.finish();
        }

        @Override
        protected DataFromServer runRequest(Object... params) {
            this.requestArgs = params;
            // Element 0 must be an Integer action code; the remaining elements depend on the
            // action, as set by the callers.
            this.actionType = (Integer) requestArgs[0];

            if (this.actionType == 0) {
                return HttpRestHelper.updateGroupName((String) requestArgs[1], (String) requestArgs[2], (String) requestArgs[3], (String) requestArgs[4]);
            } else if (this.actionType == 1) {
                return HttpRestHelper.updateGroupNickname((String) requestArgs[1], (String) requestArgs[2], (String) requestArgs[3]);
            } else if (this.actionType == 2) {
                return HttpRestHelper.updateGroupNotice((String) requestArgs[1], (String) requestArgs[2], (String) requestArgs[3]);
            } else if (this.actionType == 3 && !isOwner() && currentUser != null) {
                ArrayList uids2nicknames = new ArrayList();
                ArrayList tuple = new ArrayList();
                tuple.add(groupEntity.getG_id());
                tuple.add(currentUser.getUser_uid());
                tuple.add(GroupCache.getGroupMemberNickname(context, groupEntity.getG_id()));
                uids2nicknames.add(tuple);

                return HttpRestHelper.deleteGroupMembers(
                        currentUser.getUser_uid(),
                        GroupCache.getGroupMemberNickname(GroupInfoActivityV2.this.self(), groupEntity.getG_id()),
                        groupEntity.getG_id(),
                        uids2nicknames);
            } else if (this.actionType == 4 && isOwner()) {
                return HttpRestHelper.dismissGroup((String) requestArgs[1], (String) requestArgs[2],
                        (String) requestArgs[3]);
            }
            // Any other action, or one whose checks fail, returns an unsuccessful result without a
            // network call.
            DataFromServer dfs = new DataFromServer();
            dfs.setSuccess(false);
            return dfs;
        }
    }
}
