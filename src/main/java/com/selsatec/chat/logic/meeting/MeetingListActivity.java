/*
 * Shows the user's meetings in two sections, ongoing and upcoming, and offers quick-meeting,
 * scheduled-meeting and join-by-ID actions. onCreate registers the activity as a listener on the
 * shared MeetingManager, wires the views, then starts a server fetch. Every fetch result, each
 * onResume and each onChanged callback end in refreshSections, which reads the manager's current
 * lists and decides which sections and the empty view are visible. Joining goes through
 * enterMeeting or joinMeetingById, with a password dialog first for meetings that require one, and
 * MeetingController opens the meeting itself. The listener registration is undone in onDestroy.
 */
package com.selsatec.chat.logic.meeting;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.avatar.AvatarCache;

import java.util.List;

import app.ui2.StatusBarUtils;

/**
 * 会议列表页面
 *
 * Features:
 * - Pull-to-refresh for meeting list
 * - Dialog for joining meeting by ID
 * - Dialog for entering password for protected meetings
 * - Status bar color and placeholder height
 */
public class MeetingListActivity extends AppCompatActivity implements MeetingManager.MeetingListener {

    /**
     * The ongoing adapter and the upcoming adapter share one action listener and are refilled only
     * by refreshSections.
     */
    private MeetingAdapter ongoingAdapter;
    private MeetingAdapter upcomingAdapter;
    private MeetingManager meetingManager;
    private LinearLayout ongoingSection;
    private LinearLayout upcomingSection;
    private View emptyView;
    private RecyclerView ongoingList;
    private RecyclerView upcomingList;
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyTitle;
    private TextView emptyHint;

    /**
     * The order matters: the inset code looks up the placeholder, so it must run after
     * setContentView. initViews must run before loadMeetings, because loadMeetings uses
     * swipeRefresh and the empty-view texts that initViews assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_list);

        // Apply status bar inset
        applyStatusBarInset();

        meetingManager = MeetingManager.getInstance(this);
        meetingManager.addListener(this);
        initViews();
        loadMeetings();
    }

    /**
     * Colors the status bar and sizes the placeholder view to the status bar height
     */
    private void applyStatusBarInset() {
        // The window must draw the system bar backgrounds itself, or setStatusBarColor has no
        // visible effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(getResources().getColor(R.color.main_theme_color));

        // Adjust status bar placeholder height
        View statusBarPlaceholder = findViewById(R.id.status_bar_placeholder);
        // Layouts without the placeholder view skip the resize instead of failing. For example, a
        // 72 px status bar gives the placeholder a height of 72 px, which pushes the content below
        // the bar.
        if (statusBarPlaceholder != null) {
            int statusBarHeight = StatusBarUtils.getStatusBarHeight(this);
            ViewGroup.LayoutParams params = statusBarPlaceholder.getLayoutParams();
            params.height = statusBarHeight;
            statusBarPlaceholder.setLayoutParams(params);
        }
    }

    private void initViews() {
        // Back button
        ImageButton backBtn = findViewById(R.id.btn_back);
        backBtn.setOnClickListener(v -> onBackClicked(v));

        // Add button
        ImageButton addBtn = findViewById(R.id.btn_add);
        // The add button and the schedule button open the same create dialog. Only the
        // quick-meeting button skips the dialog.
        addBtn.setOnClickListener(v -> onAddClicked(v));

        View quickMeetingBtn = findViewById(R.id.btn_quick_meeting);
        quickMeetingBtn.setOnClickListener(v -> onQuickMeetingClicked(v));

        View scheduleMeetingBtn = findViewById(R.id.btn_schedule_meeting);
        scheduleMeetingBtn.setOnClickListener(v -> onScheduleClicked(v));

        View joinMeetingBtn = findViewById(R.id.btn_join_meeting);
        joinMeetingBtn.setOnClickListener(v -> onJoinClicked(v));

        // Swipe refresh
        swipeRefresh = findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.main_theme_color);
        // Pull-to-refresh uses refreshMeetings, which leaves the empty-view texts alone unless the
        // fetch fails while the manager holds no meetings.
        swipeRefresh.setOnRefreshListener(this::refreshMeetings);

        ongoingSection = findViewById(R.id.section_ongoing);
        upcomingSection = findViewById(R.id.section_upcoming);
        ongoingList = findViewById(R.id.rv_ongoing);
        upcomingList = findViewById(R.id.rv_upcoming);
        emptyView = findViewById(R.id.empty_view);
        emptyTitle = findViewById(R.id.tv_empty_title);
        emptyHint = findViewById(R.id.tv_empty_hint);

        ongoingList.setLayoutManager(new LinearLayoutManager(this));
        upcomingList.setLayoutManager(new LinearLayoutManager(this));

        // Nested scrolling is turned off so the two lists do not scroll separately inside the
        // surrounding scrollable layout.
        ongoingList.setNestedScrollingEnabled(false);
        upcomingList.setNestedScrollingEnabled(false);

        // The flag is true for the ongoing list and false for the upcoming list. This is the only
        // difference between the two adapters.
        ongoingAdapter = new MeetingAdapter(this, true);
        upcomingAdapter = new MeetingAdapter(this, false);
        // A tap on a row opens the detail screen by meeting ID. The join button asks for a
        // password first when the meeting requires one. A null meeting, or a meeting without an
        // ID, is ignored.
        MeetingAdapter.OnMeetingActionListener actionListener = new MeetingAdapter.OnMeetingActionListener() {
            @Override
            public void onMeetingClicked(MeetingInfo meeting) {
                if (meeting != null && meeting.getMeetingId() != null) {
                    MeetingDetailActivity.start(MeetingListActivity.this, meeting.getMeetingId());
                }
            }

            @Override
            public void onJoinClicked(MeetingInfo meeting) {
                if (meeting != null && meeting.isRequirePassword()) {
                    showPasswordDialog(meeting);
                } else if (meeting != null) {
                    enterMeeting(meeting);
                }
            }
        };
        ongoingAdapter.setListener(actionListener);
        upcomingAdapter.setListener(actionListener);

        ongoingList.setAdapter(ongoingAdapter);
        upcomingList.setAdapter(upcomingAdapter);
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onAddClicked(View v) {
        showCreateDialog();
    }

    private void onQuickMeetingClicked(View v) {
        createQuickMeeting();
    }

    private void onScheduleClicked(View v) {
        showCreateDialog();
    }

    private void onJoinClicked(View v) {
        showJoinDialog();
    }

    private void showCreateDialog() {
        CreateMeetingDialog dialog = new CreateMeetingDialog(this);
        dialog.setListener(this::onMeetingCreated);
        dialog.show();
    }

    private void showJoinDialog() {
        // The view is inflated with no parent because the AlertDialog attaches it to its own
        // container.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_join_meeting, null);
        EditText etMeetingId = dialogView.findViewById(R.id.et_meeting_id);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        Button btnJoin = dialogView.findViewById(R.id.btn_join);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(dialogView);
        AlertDialog dialog = builder.create();

        // The transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnJoin.setOnClickListener(v -> onJoinConfirmed(etMeetingId, dialog, v));

        dialog.show();

        // The width is set after show so the dialog's own layout does not replace it. On a screen
        // 1080 px wide, the dialog becomes 972 px wide with its height wrapped to the content.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.9),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * This dialog is built the same way as the join dialog. Confirm checks the typed text against
     * the meeting's stored password, and the dialog stays open on a mismatch.
     */
    private void showPasswordDialog(MeetingInfo meeting) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_meeting_password, null);
        EditText etPassword = dialogView.findViewById(R.id.et_password);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(dialogView);
        AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnConfirm.setOnClickListener(v -> onPasswordConfirmed(etPassword, meeting, dialog, v));

        dialog.show();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.9),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * 创建一键会议并立即进入（作为主持人）
     */
    private void createQuickMeeting() {
        // Quick creation stops early if no local user can be read. The host name falls back to
        // "用户" plus the UID, so UID 42 with an empty nickname becomes "用户42". The avatar URL is
        // built from the host ID.
        UserEntity user = getCurrentUser();
        if (user == null) {
            Toast.makeText(this, "用户信息获取失败", Toast.LENGTH_SHORT).show();
            return;
        }

        String hostId = user.getUser_uid();
        String hostName = user.getNickname();
        if (hostName == null || hostName.isEmpty()) {
            hostName = "用户" + hostId;
        }
        String hostAvatar = AvatarCache.buildAvatarUrl(hostId);

        Log.d("MeetingListActivity", "Quick meeting - hostId: " + hostId
                + ", hostName: " + hostName + ", hostAvatar: " + hostAvatar);

        Toast.makeText(this, "正在创建会议...", Toast.LENGTH_SHORT).show();

        meetingManager.createQuickMeeting(hostId, hostName, hostAvatar,
                new MeetingManager.ResultCallback<MeetingInfo>() {
                    @Override
                    public void onSuccess(MeetingInfo result) {
                        MeetingInfo createdMeeting = result;

                        // A successful callback with a null meeting is treated as a failure. A
                        // created meeting is opened with the host flag set to true.
                        if (createdMeeting != null) {
                            MeetingController.joinMeetingWithHostFlag(
                                    MeetingListActivity.this, createdMeeting, true);
                        } else {
                            Toast.makeText(MeetingListActivity.this, "创建会议失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Toast.makeText(MeetingListActivity.this, "创建会议失败: " + errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Any exception while reading the local user becomes null, so callers show the user-info toast
     * instead of crashing.
     */
    private UserEntity getCurrentUser() {
        try {
            return MyApplication.getApp(this).getAppHelper().getLocalUserInfo();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The list is fetched again so the meeting just created shows up in its section.
     */
    private void onMeetingCreated(MeetingInfo meeting) {
        refreshMeetings();
        Toast.makeText(this, "会议创建成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * The ID is trimmed, and an empty ID keeps the dialog open with focus on the field. The
     * meetings the manager already holds are searched by room ID first, so a known
     * password-protected meeting still gets the password prompt. Unknown IDs go to
     * joinMeetingById.
     */
    private void onJoinConfirmed(EditText etMeetingId, AlertDialog dialog, View v) {
        String meetingId = etMeetingId.getText().toString().trim();
        if (meetingId.isEmpty()) {
            Toast.makeText(this, "请输入会议ID", Toast.LENGTH_SHORT).show();
            etMeetingId.requestFocus();
            return;
        }

        dialog.dismiss();

        MeetingInfo localMeeting = meetingManager.getMeetingByRoomId(meetingId);
        if (localMeeting != null) {
            if (localMeeting.isRequirePassword()) {
                showPasswordDialog(localMeeting);
            } else {
                enterMeeting(localMeeting);
            }
        } else {
            joinMeetingById(meetingId);
        }
    }

    /**
     * The input is not trimmed, so it must match the stored password exactly. A wrong entry clears
     * the field and keeps the dialog open for another try.
     */
    private void onPasswordConfirmed(EditText etPassword, MeetingInfo meeting, AlertDialog dialog, View v) {
        String password = etPassword.getText().toString();
        if (password.equals(meeting.getPassword())) {
            dialog.dismiss();
            enterMeeting(meeting);
        } else {
            Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show();
            etPassword.setText("");
            etPassword.requestFocus();
        }
    }

    /**
     * A room ID is required. The user is registered with the manager before the meeting screen
     * opens, with a null callback so the join result is not observed here. The host flag is true
     * only when the meeting's host ID equals the current user's UID.
     */
    private void enterMeeting(MeetingInfo meeting) {
        if (meeting != null && meeting.getRoomId() != null) {
            UserEntity user = getCurrentUser();
            if (user == null) {
                Toast.makeText(this, "用户信息获取失败", Toast.LENGTH_SHORT).show();
                return;
            }

            String currentUserId = user.getUser_uid();
            String currentUserName = user.getNickname() != null && !user.getNickname().isEmpty()
                    ? user.getNickname() : "用户" + user.getUser_uid();

            meetingManager.joinMeeting(meeting.getRoomId(), currentUserId, currentUserName,
                    AvatarCache.buildAvatarUrl(currentUserId), null);

            MeetingController.joinMeetingWithHostFlag(this, meeting, meeting.getHostId() != null && meeting.getHostId().equals(currentUserId));
        } else {
            Toast.makeText(this, "会议信息无效", Toast.LENGTH_SHORT).show();
        }
    }

    private void joinMeetingById(String meetingId) {
        // The ID is normalised to lowercase letters and digits, so "AB-12 cd" becomes "ab12cd".
        // Input such as "---" becomes empty and is rejected with a toast.
        String cleanRoomId = meetingId.toLowerCase().replaceAll("[^a-z0-9]", "");
        if (cleanRoomId.isEmpty()) {
            Toast.makeText(this, "会议ID无效", Toast.LENGTH_SHORT).show();
            return;
        }
        MeetingController.joinMeeting(this, cleanRoomId);
    }

    /**
     * The first load shows the spinner and a loading title in the empty view. Both callbacks
     * ignore the list argument and let refreshSections read the manager's lists instead. An error
     * puts the server message into the retry hint.
     */
    private void loadMeetings() {
        swipeRefresh.setRefreshing(true);
        emptyTitle.setText("加载中...");
        emptyHint.setText("");
        meetingManager.fetchMeetings(new MeetingManager.ResultCallback<List<MeetingInfo>>() {
            @Override
            public void onSuccess(List<MeetingInfo> meetings) {
                swipeRefresh.setRefreshing(false);

                emptyTitle.setText("暂无会议");
                emptyHint.setText("下拉刷新或点击上方按钮创建会议");
                refreshSections();
            }

            @Override
            public void onError(String errorMessage) {
                swipeRefresh.setRefreshing(false);
                Log.w("MeetingListActivity", "Failed to fetch from server: " + errorMessage);

                emptyTitle.setText("加载失败");
                emptyHint.setText("下拉重试 - " + errorMessage);
                refreshSections();
            }
        });
    }

    /**
     * On success the sections are redrawn. On failure only a toast appears, and the current
     * sections stay as they are. The empty-view text changes to a failure message only when the
     * manager has no meetings at all.
     */
    private void refreshMeetings() {
        swipeRefresh.setRefreshing(true);
        meetingManager.fetchMeetings(new MeetingManager.ResultCallback<List<MeetingInfo>>() {
            @Override
            public void onSuccess(List<MeetingInfo> meetings) {
                swipeRefresh.setRefreshing(false);
                refreshSections();
            }

            @Override
            public void onError(String errorMessage) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(MeetingListActivity.this, "刷新失败: " + errorMessage, Toast.LENGTH_SHORT).show();
                if (meetingManager.getMeetings().isEmpty()) {
                    emptyTitle.setText("加载失败");
                    emptyHint.setText("下拉重试或检查网络连接");
                }
            }
        });
    }

    /**
     * An empty list hides its section without clearing its adapter, so hidden rows keep their old
     * data until the list has items again. The empty view is shown only when both lists are empty.
     */
    private void refreshSections() {
        List<MeetingInfo> ongoing = meetingManager.getOngoingMeetings();
        List<MeetingInfo> upcoming = meetingManager.getUpcomingMeetings();

        if (ongoing.isEmpty()) {
            ongoingSection.setVisibility(View.GONE);
        } else {
            ongoingSection.setVisibility(View.VISIBLE);
            ongoingAdapter.setMeetings(ongoing);
        }

        if (upcoming.isEmpty()) {
            upcomingSection.setVisibility(View.GONE);
        } else {
            upcomingSection.setVisibility(View.VISIBLE);
            upcomingAdapter.setMeetings(upcoming);
        }

        if (ongoing.isEmpty() && upcoming.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The manager is obtained through getInstance, so the activity is removed as a listener here.
     * Otherwise the manager would keep calling refreshSections on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        meetingManager.removeListener(this);
    }

    /**
     * This re-reads the manager's lists without a network fetch, so changes made while another
     * screen was on top become visible. It also runs right after onCreate, before the first fetch
     * returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshSections();
    }

    /**
     * Change notifications may arrive on another thread, so the redraw is moved to the UI thread
     * before any view is touched.
     */
    @Override
    public void onChanged() {
        runOnUiThread(this::refreshSections);
    }
}
