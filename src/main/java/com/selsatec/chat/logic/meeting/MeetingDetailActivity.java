/*
 * Shows one meeting's details, fetched by the ID passed through start(), and lets the user join
 * it, share it, copy its ID or, as host, delete it. onCreate registers the screen as a
 * MeetingManager listener, and loadDetail asks the manager for the meeting. That callback stores
 * the result in meetingInfo and calls updateViews, which fills the views and sets the button
 * states. Reloads also happen on onResume, on pull-to-refresh and on onChanged. The click handlers
 * read the same meetingInfo, so they return early until a load has produced a meeting.
 */
package com.selsatec.chat.logic.meeting;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.avatar.AvatarCache;
import app.ui2.StatusBarUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.bumptech.glide.request.target.Target;

/**
 * Meeting Detail Activity
 */
public class MeetingDetailActivity extends AppCompatActivity implements MeetingManager.MeetingListener {

    /**
     * Read once from the "meeting_id" extra and used for every fetch and for delete, while join,
     * copy and share use meetingInfo's own ID.
     */
    private String meetingId;
    /**
     * Obtained from MeetingManager.getInstance in onCreate; stays null if onCreate exits on a
     * missing ID.
     */
    private MeetingManager meetingService;
    /**
     * Latest meeting from a successful fetch, or the manager's cached copy after a failed one. It
     * is null until then.
     */
    private MeetingInfo meetingInfo;

    // UI
    private SwipeRefreshLayout swipeRefresh;
    private TextView statusText;
    private TextView meetingNameText;
    private TextView descriptionText;
    private TextView meetingIdText;
    private TextView startTimeText;
    private TextView durationText;
    private LinearLayout passwordLayout;
    private View passwordDivider;
    private ImageView hostAvatarView;
    private TextView hostNameText;
    private TextView participantCountText;
    private RecyclerView participantsList;
    private TextView noParticipantsText;
    private Button joinButton;
    private ImageButton deleteButton;
    private ImageButton shareButton;

    private ParticipantAdapter participantAdapter;

    /**
     * Starts this screen for one meeting ID. Android requires FLAG_ACTIVITY_NEW_TASK when an
     * activity is started from a non-Activity context such as the application context, so the flag
     * is added only in that case.
     */
    public static void start(Context context, String meetingId) {
        Intent intent = new Intent(context, MeetingDetailActivity.class);
        intent.putExtra("meeting_id", meetingId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_detail);

        // Set status bar color
        setupStatusBar();

        // A missing extra closes the screen at once with a toast, before any listener is
        // registered or any view is bound.
        meetingId = getIntent().getStringExtra("meeting_id");
        if (meetingId == null) {
            Toast.makeText(this, "会议ID无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        meetingService = MeetingManager.getInstance(this);
        // Change events from the manager then arrive through onChanged until onDestroy unregisters
        // this screen.
        meetingService.addListener(this);

        initViews();
        // onResume runs right after onCreate and calls loadDetail again, so a fresh launch issues
        // two fetches.
        loadDetail();
    }

    /**
     * Colors the system status bar and sets the optional placeholder view's height to the status
     * bar height, so the content starts below the bar.
     */
    private void setupStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(getResources().getColor(R.color.main_theme_color));

        View placeholder = findViewById(R.id.status_bar_placeholder);
        if (placeholder != null) {
            int statusBarHeight = StatusBarUtils.getStatusBarHeight(this);
            ViewGroup.LayoutParams params = placeholder.getLayoutParams();
            params.height = statusBarHeight;
            placeholder.setLayoutParams(params);
        }
    }

    private void initViews() {
        swipeRefresh = findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.main_theme_color);
        // Pull-to-refresh reruns the same fetch that onCreate and onResume use.
        swipeRefresh.setOnRefreshListener(this::loadDetail);

        // Header buttons
        ImageButton backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this::onBackClicked);

        shareButton = findViewById(R.id.btn_share);
        shareButton.setOnClickListener(this::onShareClicked);

        deleteButton = findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(this::onDeleteClicked);

        // Status views
        statusText = findViewById(R.id.tv_status);
        meetingNameText = findViewById(R.id.tv_meeting_name);
        descriptionText = findViewById(R.id.tv_description);

        // Info views
        meetingIdText = findViewById(R.id.tv_meeting_id);
        startTimeText = findViewById(R.id.tv_start_time);
        durationText = findViewById(R.id.tv_duration);
        passwordLayout = findViewById(R.id.layout_password);
        passwordDivider = findViewById(R.id.divider_password);

        // Copy ID button
        ImageButton copyIdButton = findViewById(R.id.btn_copy_id);
        copyIdButton.setOnClickListener(this::onCopyIdClicked);

        // Host info
        hostAvatarView = findViewById(R.id.iv_host_avatar);
        hostNameText = findViewById(R.id.tv_host_name);

        // Participants
        participantCountText = findViewById(R.id.tv_participant_count);
        participantsList = findViewById(R.id.rv_participants);
        noParticipantsText = findViewById(R.id.tv_no_participants);

        participantsList.setLayoutManager(new LinearLayoutManager(this));
        participantAdapter = new ParticipantAdapter(this);
        participantsList.setAdapter(participantAdapter);

        // Join button
        joinButton = findViewById(R.id.btn_join);
        joinButton.setOnClickListener(this::onJoinButtonClicked);
    }

    /**
     * Shows the refresh spinner and asks the manager for the meeting; both callbacks clear the
     * spinner. A successful fetch with a meeting replaces meetingInfo and redraws. A successful
     * fetch with null means the meeting is gone, and the screen closes.
     */
    private void loadDetail() {
        swipeRefresh.setRefreshing(true);
        meetingService.fetchMeeting(meetingId, new MeetingManager.ResultCallback() {
            @Override
            public void onError(String error) {
                swipeRefresh.setRefreshing(false);
                Log.w("MeetingDetailActivity", "Failed to fetch meeting detail: " + error);
                // On error it falls back to whatever the manager already holds for this ID, so a
                // failed refresh keeps older data on screen. Only when nothing is cached does the
                // screen close.
                meetingInfo = meetingService.getMeetingById(meetingId);
                if (meetingInfo != null) {
                    updateViews();
                    Toast.makeText(MeetingDetailActivity.this, "网络错误，显示缓存数据", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MeetingDetailActivity.this, "获取会议详情失败: " + error, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onSuccess(Object result) {
                MeetingInfo info = (MeetingInfo) result;
                swipeRefresh.setRefreshing(false);
                if (info != null) {
                    meetingInfo = info;
                    updateViews();
                } else {
                    Toast.makeText(MeetingDetailActivity.this, "会议不存在", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    /**
     * Redraws everything from meetingInfo whenever loadDetail obtains a meeting. Status is checked
     * as ongoing, then ended, and anything else counts as upcoming, including starts more than an
     * hour away, because isUpcoming is not consulted. Only the ended state disables the join
     * button. A zero duration makes the meeting ended as soon as its start time passes.
     */
    private void updateViews() {
        if (meetingInfo == null) return;

        // Status
        if (meetingInfo.isOngoing()) {
            statusText.setText("进行中");
            statusText.setBackgroundResource(R.drawable.bg_status_ongoing_new);
            joinButton.setText("立即加入");
            joinButton.setEnabled(true);
        } else if (meetingInfo.isEnded()) {
            statusText.setText("已结束");
            statusText.setBackgroundResource(R.drawable.bg_status_ended_new);
            joinButton.setText("会议已结束");
            joinButton.setEnabled(false);
        } else {
            statusText.setText("即将开始");
            statusText.setBackgroundResource(R.drawable.bg_status_upcoming_new);
            joinButton.setText("加入会议");
            joinButton.setEnabled(true);
        }

        // Info
        meetingNameText.setText(meetingInfo.getMeetingName());

        // A null or empty description is hidden with GONE, so it takes no space.
        if (meetingInfo.getDescription() != null && !meetingInfo.getDescription().isEmpty()) {
            descriptionText.setText(meetingInfo.getDescription());
            descriptionText.setVisibility(View.VISIBLE);
        } else {
            descriptionText.setVisibility(View.GONE);
        }

        meetingIdText.setText(meetingInfo.getMeetingId());

        // Format time
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.getDefault());
        // Formatted with the device's default locale and time zone.
        startTimeText.setText(sdf.format(new Date(meetingInfo.getStartTime())));

        // Minutes are split into hours and remaining minutes, and the minutes part is dropped when
        // it is zero. For example, 135 gives 2 hours 15 minutes, 120 gives just 2 hours, and 45
        // stays 45 minutes.
        int duration = meetingInfo.getDuration();
        if (duration >= 60) {
            int hours = duration / 60;
            int mins = duration % 60;
            durationText.setText(hours + "小时" + (mins > 0 ? mins + "分钟" : ""));
        } else {
            durationText.setText(duration + "分钟");
        }

        // Password hint
        int passwordVisibility = meetingInfo.isRequirePassword() ? View.VISIBLE : View.GONE;
        // The password row and its divider share one visibility; the divider may be absent from
        // the layout, hence its null check.
        passwordLayout.setVisibility(passwordVisibility);
        if (passwordDivider != null) {
            passwordDivider.setVisibility(passwordVisibility);
        }

        // Host info
        hostNameText.setText(meetingInfo.getHostName());
        String hostAvatar = meetingInfo.getHostAvatar();
        
        // 调试日志
        Log.d("MeetingDetailActivity", "Meeting detail - MeetingId: " + meetingInfo.getMeetingId() + 
                         ", HostId: " + meetingInfo.getHostId() + 
                         ", HostName: " + meetingInfo.getHostName() + 
                         ", HostAvatar: " + hostAvatar);
        
        // Only values beginning with "http" (which includes https) go to Glide. Null, empty or
        // other strings show the default avatar directly.
        if (hostAvatar != null && !hostAvatar.isEmpty() && hostAvatar.startsWith("http")) {
            // The image is circle-cropped, with the default avatar as both placeholder and error
            // image. Skipping the memory cache means each redraw loads from Glide's disk cache or
            // the network instead of reusing a decoded image.
            RequestOptions options = new RequestOptions()
                    .transform(new CircleCrop())
                    .placeholder(R.drawable.default_avatar_yuan_50_3x)
                    .error(R.drawable.default_avatar_yuan_50_3x)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(true);
            Glide.with(this)
                    .load(hostAvatar)
                    .apply(options)
                    .listener(new RequestListener<Drawable>() {
                                // Both listener methods only log and return false, which lets
                                // Glide go on to set the loaded image or the error drawable on the
                                // view.
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model,
                                                  Target<Drawable> target,
                                                  DataSource dataSource,
                                                  boolean isFirstResource) {
                                    Log.d("MeetingDetailActivity", "Detail Glide load success for: " + hostAvatar);
                                    return false;
                                }
                                @Override
                                public boolean onLoadFailed(GlideException e,
                                                  Object model,
                                                  Target<Drawable> target,
                                                  boolean isFirstResource) {
                                    Log.e("MeetingDetailActivity", "Detail Glide load failed for: " + hostAvatar + 
                                                     ", error: " + (e != null ? e.getMessage() : "null"));
                                    return false;
                                }
                            }).into(hostAvatarView);
        } else {
            Log.w("MeetingDetailActivity", "Invalid hostAvatar URL: " + hostAvatar);
            hostAvatarView.setImageResource(R.drawable.default_avatar_yuan_50_3x);
        }

        // Participants
        int participantCount = meetingInfo.getParticipants() != null ? meetingInfo.getParticipants().size() : 0;
        // A null participant list counts as zero. The adapter gets the list only when it is
        // non-empty; with zero participants it keeps its previous contents while hidden.
        participantCountText.setText(participantCount + "人");

        if (participantCount > 0) {
            participantAdapter.setParticipants(meetingInfo.getParticipants());
            participantsList.setVisibility(View.VISIBLE);
            noParticipantsText.setVisibility(View.GONE);
        } else {
            participantsList.setVisibility(View.GONE);
            noParticipantsText.setVisibility(View.VISIBLE);
        }

        // Show delete button only if current user is host
        UserEntity currentUser = getCurrentUser();
        // The button is hidden when the user lookup fails or the host ID is null. Otherwise it
        // shows only on an exact string match with the local user's uid.
        if (currentUser != null && meetingInfo.getHostId() != null && meetingInfo.getHostId().equals(currentUser.getUser_uid())) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onShareClicked(View view) {
        shareMeeting();
    }

    private void onCopyIdClicked(View view) {
        copyMeetingId();
    }

    private void onDeleteClicked(View view) {
        showDeleteDialog();
    }

    private void onJoinButtonClicked(View view) {
        onJoinClicked();
    }

    /**
     * Password-protected meetings go through the dialog, which calls joinMeeting only when the
     * entry matches; other meetings join at once.
     */
    private void onJoinClicked() {
        if (meetingInfo == null) return;

        if (meetingInfo.isRequirePassword()) {
            // Show password input dialog
            showPasswordDialog();
        } else {
            // Join directly
            joinMeeting();
        }
    }

    /**
     * 分享会议信息
     */
    private void shareMeeting() {
        if (meetingInfo == null) return;
        
        // Builds a plain-text invitation with the name, ID, start time, duration and host, plus a
        // notice line when a password is required, then hands it to the system share chooser.
        StringBuilder shareContent = new StringBuilder();
        shareContent.append("📅 邀请你加入会议\n\n");
        shareContent.append("会议名称：").append(meetingInfo.getMeetingName()).append("\n");
        shareContent.append("会议ID：").append(meetingInfo.getMeetingId()).append("\n");
        
        // 格式化开始时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.getDefault());
        shareContent.append("开始时间：").append(sdf.format(new Date(meetingInfo.getStartTime()))).append("\n");
        // Unlike updateViews, the duration here is not split into hours, so 135 is written as 135
        // minutes.
        shareContent.append("会议时长：").append(meetingInfo.getDuration()).append("分钟\n");
        shareContent.append("主持人：").append(meetingInfo.getHostName()).append("\n");
        
        if (meetingInfo.isRequirePassword()) {
            shareContent.append("\n🔒 该会议需要密码才能加入");
        }
        
        shareContent.append("\n\n使用会议ID加入或联系主持人获取会议链接。");
        
        // 使用系统分享
        android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "会议邀请：" + meetingInfo.getMeetingName());
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareContent.toString());
        // createChooser always shows the app picker instead of going straight to a remembered
        // default app.
        startActivity(android.content.Intent.createChooser(shareIntent, "分享会议"));
    }

    /**
     * Puts the meeting ID on the primary clipboard under a label and confirms with a toast.
     */
    private void copyMeetingId() {
        if (meetingInfo == null) return;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("会议ID", meetingInfo.getMeetingId());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "会议ID已复制", Toast.LENGTH_SHORT).show();
    }

    /**
     * Inflates the custom password layout into an AlertDialog. The layout's own buttons drive the
     * flow, since the builder sets no dialog buttons.
     */
    private void showPasswordDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_meeting_password, null);

        EditText passwordInput = dialogView.findViewById(R.id.et_password);
        Button cancelBtn = dialogView.findViewById(R.id.btn_cancel);
        Button confirmBtn = dialogView.findViewById(R.id.btn_confirm);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();

        if (dialog.getWindow() != null) {
            // A transparent window background lets the inflated layout's own background show
            // instead of the default dialog frame.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        cancelBtn.setOnClickListener(v -> dialog.dismiss());
        confirmBtn.setOnClickListener(v -> {
            String inputPassword = passwordInput.getText().toString();
            // This is an exact, case-sensitive comparison, and a null stored password never
            // matches. A wrong entry keeps the dialog open, clears the field and puts focus back
            // on it.
            if (inputPassword.equals(meetingInfo.getPassword())) {
                dialog.dismiss();
                joinMeeting();
            } else {
                Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show();
                passwordInput.setText("");
                passwordInput.requestFocus();
            }
        });

        dialog.show();

        // Set dialog width
        if (dialog.getWindow() != null) {
            // The width is set after show() because AlertDialog sizes its window when it is shown.
            // It is 85% of the screen width; for example, 1080 px gives 918 px.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Needs a local user; without one it only shows a toast. The display name falls back to a
     * prefix plus the uid when the nickname is null or empty, and the avatar URL is built from the
     * uid.
     */
    private void joinMeeting() {
        UserEntity currentUser = getCurrentUser();
        if (currentUser == null) {
            Toast.makeText(this, "用户信息获取失败", Toast.LENGTH_SHORT).show();
            return;
        }

        // Join meeting
        String userName = currentUser.getNickname() != null && !currentUser.getNickname().isEmpty() 
            ? currentUser.getNickname() 
            : ("用户" + currentUser.getUser_uid());
        String userAvatar = AvatarCache.buildAvatarUrl(currentUser.getUser_uid());
        // Records the join with the manager, then opens the meeting through MeetingController. The
        // host flag is computed the same way as the delete-button check in updateViews.
        meetingService.joinMeetingById(
                meetingInfo.getMeetingId(),
                currentUser.getUser_uid(),
                userName,
                userAvatar
        );

        boolean isHost = meetingInfo.getHostId() != null && meetingInfo.getHostId().equals(currentUser.getUser_uid());
        MeetingController.joinMeetingWithHostFlag(this, meetingInfo, isHost);

        // Finishing removes the detail screen from the back stack once the meeting has been
        // opened.
        finish();
    }

    /**
     * Confirmation dialog for deletion, built like the password dialog: a custom layout, a
     * transparent window, and a width of 85% of the screen set after show().
     */
    private void showDeleteDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_confirm_delete, null);
        
        TextView messageText = dialogView.findViewById(R.id.tv_message);
        messageText.setText("确定要删除「" + meetingInfo.getMeetingName() + "」吗？此操作无法撤销。");
        
        Button cancelButton = dialogView.findViewById(R.id.btn_cancel);
        Button confirmButton = dialogView.findViewById(R.id.btn_confirm);
        
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();
        
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        // The dialog closes before the request is sent. The request carries the stored meetingId
        // and the meeting's host ID, and DeleteCallback handles the outcome, finishing this
        // activity on success.
        confirmButton.setOnClickListener(v -> {
            dialog.dismiss();
            meetingService.deleteMeeting(meetingId, meetingInfo.getHostId(), new DeleteCallback(this));
        });
        dialog.show();
        if (dialog.getWindow() != null) {
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Any exception while reading the local user is printed and turned into null. Callers treat
     * null as no user: joinMeeting stops with a toast, and updateViews hides the delete button.
     */
    private UserEntity getCurrentUser() {
        try {
            return MyApplication.getInstance(this).getAppHelper().getLocalUser();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * runOnUiThread runs loadDetail at once when already on the main thread and posts it
     * otherwise, since loadDetail touches views.
     */
    @Override
    public void onChanged() {
        runOnUiThread(this::loadDetail);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Not set when onCreate finished early without a meeting ID
        if (meetingService != null) {
            meetingService.removeListener(this);
        }
    }

    /**
     * Reloads every time the screen returns to the foreground, for example after coming back from
     * the share chooser.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadDetail();
    }
}
