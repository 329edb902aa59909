/*
 * Runs a one-to-one LiveKit call screen in one of two layouts chosen from the intent: a video
 * layout that mounts a FlutterView on the shared LiveKitManager engine, or a native voice panel
 * with avatar, name and an earpiece/speaker toggle. Buttons send mic, camera and speaker changes
 * to LiveKitManager and send hangup and line switching to CallCoordinator. A CallListener
 * registered in onResume reacts to the coordinator's end, switch, remote-join and reconnect
 * events. A main-thread handler ticks a once-per-second timer that feeds both timer labels and the
 * duration kept for the call record. finish, finishCall and onDestroy all go through release,
 * which runs once, stops the timer, drops the listener, detaches the FlutterView and saves a
 * record only for a timed call ended with reason "hangup"; video calls can also enter Android
 * picture-in-picture, where the controls are hidden.
 */
package com.selsatec.chat.logic.chat_friend.call.livekit;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Rational;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.ui.CallRecordHelper;
import app.callui.UiHelper;
import app.ui2.StatusBarUtils;
import app.chat.util.Translator;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_friend.vv.RainbowAvVoiceCallActivity;
import com.selsatec.chat.logic.chat_friend.vv.VideoActivityNew;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.android.RenderMode;

/**
 * LiveKit 通话页面
 *
 * 布局：
 * 1. Flutter 视频渲染层（仅视频通话显示）
 * 2. 音频通话面板（仅音频通话显示，纯 Android UI）
 * 3. 状态 banner（重连等提示）
 * 4. 通话时长
 * 5. 控制栏（麦克风/摄像头/挂断）
 * 6. 切换线路按钮
 * 7. 悬浮窗按钮（仅视频通话显示，进入 PiP）
 *
 * 模式切换：
 * - 切换到 RainbowAV → 拉起对应通话页，本页结束，不保存话单
 */
public class LiveKitCallActivity extends DataLoadableActivity {

    private static final String TAG = "RainbowAV_LK";

    /**
     * Intent extra keys read back in initDataFromIntent; newIntent is the one place here that
     * writes all three.
     */
    public static final String EXTRA_PEER_UID  = "extra_peer_uid";
    public static final String EXTRA_IS_VIDEO  = "extra_video";
    public static final String EXTRA_NICKNAME = "extra_nickname";

    private String peerUid;
    private boolean isVideo;
    private String nickname;

    /**
     * Local toggle state for the buttons: each click flips a flag and then pushes it to
     * LiveKitManager, so these defaults are what the icons and route caption show before any
     * click.
     */
    private boolean micOn = true;
    private boolean speakerOn = false;
    private boolean cameraOn = true;

    /** 通话结束原因，用于决定是否保存话单。"hangup" 才保存。 */
    private String hangupReason = "";

    /** 本地开始计时的时间戳 */
    private long startTime = 0;
    /** 已通话秒数 */
    private int durationSeconds = 0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted once by startTimer, then re-posts itself every 1000 ms until stopTimer removes it.
     * The first run happens at once, so the label reads 00:01 straight away; at 125 seconds it
     * shows 02:05, and minutes are not wrapped, so 3700 seconds shows 61:40.
     */
    private final Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            durationSeconds++;
            String timerText = String.format("%02d:%02d",
                durationSeconds / 60, durationSeconds % 60);
            // Either label may be absent from the inflated layout, so each is set only when found.
            if (timerView != null) {
                timerView.setText(timerText);
            }
            if (voiceTimerView != null) {
                voiceTimerView.setText(timerText);
            }
            mainHandler.postDelayed(this, 1000);
        }
    };

    // ── View ─────────────────────────────────────────

    private FrameLayout flutterContainer;
    private View audioPanel;
    private TextView statusView;
    private TextView timerView;
    private TextView voiceTimerView;
    private ImageView muteButton;
    private ImageView cameraButton;
    private View hangupButton;
    private ImageButton switchLineButton;
    private View voiceSwitchLineButton;
    private View minimizeButton;  // findViewById 动态获取，初始为 null
    private View audioRouteButton;
    private ImageView audioRouteIcon;
    private TextView audioRouteCaption;

    /** 视频通话的 FlutterView，release 时解挂并从容器移除。 */
    private FlutterView flutterView;

    /** Flutter Engine 挂载是否成功（成功才转发生命周期） */
    private boolean flutterAttached = false;

    /** 防重复清理 */
    private boolean cleanedUp = false;

    /** 是否进入过 PiP */
    private boolean wentToPip = false;

    /** PiP 小窗"关闭"按钮广播接收器 */
    private BroadcastReceiver pipCloseReceiver;
    /**
     * Action of the broadcast sent by the PiP close button; the receiver from
     * registerPipCloseReceiver filters on exactly this string.
     */
    private static final String ACTION_CLOSE_FROM_PIP =
        "com.selsatec.chat.logic.chat_friend.vv.livekit.CLOSE_FROM_PIP";

    /**
     * A null nickname is stored as an empty string, which initViews treats as missing and replaces
     * with a display name built from the friend record or the uid.
     */
    public static Intent newIntent(Context context, String peerUid, boolean isVideo, String nickname) {
        Intent intent = new Intent(context, LiveKitCallActivity.class);
        intent.putExtra(EXTRA_PEER_UID, peerUid);
        intent.putExtra(EXTRA_IS_VIDEO, isVideo);
        intent.putExtra(EXTRA_NICKNAME, nickname != null ? nickname : "");
        return intent;
    }

    // ── 生命周期 ──────────────────────────────────────

    @Override
    protected void reapplyWindowStyle() {
        // Both window-style hooks apply the same transparent window, and initViews applies it
        // again after setContentView.
        UiHelper.setupTransparentWindow(getWindow());
    }

    @Override
    protected void applyWindowStyle() {
        UiHelper.setupTransparentWindow(getWindow());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        StatusBarUtils.setTranslucentStatus(this, true);
        StatusBarUtils.setTranslucentNavigation(this, true);

        super.onCreate(savedInstanceState);

        // 保持屏幕常亮
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void initDataFromIntent() {
        peerUid = getIntent().getStringExtra(EXTRA_PEER_UID);
        isVideo = getIntent().getBooleanExtra(EXTRA_IS_VIDEO, false);
        nickname = getIntent().getStringExtra(EXTRA_NICKNAME);
        // A missing or empty peer uid ends the page at once; this finish is the overridden one, so
        // release runs with zero duration and no record is saved.
        if (peerUid == null || peerUid.length() == 0) {
            Log.e(TAG, "peerUid 缺失，关闭通话页");
            finish();
            return;
        }
    }

    @Override
    protected void initViews(Bundle rootView) {
        setContentView(com.selsatec.chat.R.layout.livekit_call_activity);
        UiHelper.setupTransparentWindow(getWindow());
        Translator.translateViewTree(this, findViewById(android.R.id.content));

        flutterContainer = findViewById(com.selsatec.chat.R.id.livekit_flutter_container);
        audioPanel       = findViewById(com.selsatec.chat.R.id.livekit_audio_panel);
        statusView       = findViewById(com.selsatec.chat.R.id.livekit_status_view);
        timerView        = findViewById(com.selsatec.chat.R.id.livekit_timer);
        muteButton       = findViewById(com.selsatec.chat.R.id.livekit_mute_btn);
        cameraButton     = findViewById(com.selsatec.chat.R.id.livekit_camera_btn);
        hangupButton     = findViewById(com.selsatec.chat.R.id.livekit_hangup_btn);
        switchLineButton = findViewById(com.selsatec.chat.R.id.livekit_switch_line_btn);
        voiceTimerView   = findViewById(com.selsatec.chat.R.id.voip_voice_talking_timerView);
        audioRouteButton = findViewById(com.selsatec.chat.R.id.voip_voice_talking_audioRouteBtn);
        audioRouteIcon   = findViewById(com.selsatec.chat.R.id.voip_voice_talking_audioRouteIcon);
        audioRouteCaption = findViewById(com.selsatec.chat.R.id.voip_voice_talking_audioRouteCaption);
        voiceSwitchLineButton = findViewById(com.selsatec.chat.R.id.voip_voice_talking_switchLineBtn);

        // ── 获取对端昵称 ──
        UserEntity friend = null;
        // The friend lookup is best effort: on any exception friend stays null, and both the
        // nickname fallback and the avatar loader also receive the raw peerUid.
        try {
            friend = getRainbowApp().getFriendsListProvider().getFriendInfoByUid(peerUid);
        } catch (Exception e) {
            Log.w(TAG, "好友信息获取失败: " + e.getMessage());
        }
        if (nickname == null || nickname.length() == 0) {
            nickname = UiHelper.getDisplayName(friend, peerUid);
        }

        if (isVideo) {
            // 视频通话：Flutter 撑满全屏
            audioPanel.setVisibility(View.GONE);

            // Texture mode renders into a TextureView, which is composited like an ordinary view
            // under the native overlays in this layout.
            flutterView = new FlutterView(this, RenderMode.texture);
            flutterContainer.setBackgroundColor(Color.BLACK);
            flutterContainer.addView(flutterView,
                new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // Attach returns false when the engine is unavailable; the video layout stays as it
            // is, but flutterAttached remains false, so onPostResume, onPause and onStop forward
            // nothing to the engine.
            if (!LiveKitManager.getInstance(self()).attachFlutterView(flutterView)) {
                Log.w(TAG, "FlutterView attach 失败（引擎不可用），本通降级为音频 UI 展示");
            } else {
                flutterAttached = true;
            }

            // 切换线路按钮
            if (switchLineButton != null) {
                // Shown only while the coordinator reports that a switch to RainbowAV is possible;
                // the same check is made again when leaving PiP.
                switchLineButton.setVisibility(CallCoordinator.getInstance(self()).canSwitchToRainbowAv()
                        ? View.VISIBLE : View.GONE);
            }

            // 悬浮窗按钮（仅视频通话显示）
            minimizeButton = findViewById(com.selsatec.chat.R.id.livekit_minimize_btn);
            if (minimizeButton != null) {
                // The minimize button is only made visible and wired for video calls, so it is the
                // only route into PiP.
                minimizeButton.setVisibility(View.VISIBLE);
            }
        } else {
            // 音频通话：使用原生音频面板
            flutterContainer.setVisibility(View.GONE);
            // Voice calls hide the video control bar and its timer; the voice panel has its own
            // timer label, hangup, route and switch buttons.
            findViewById(com.selsatec.chat.R.id.livekit_control_bar).setVisibility(View.GONE);
            timerView.setVisibility(View.GONE);

            // 切换线路按钮：音频隐藏；视频显示
            if (switchLineButton != null) {
                switchLineButton.setVisibility(View.GONE);
            }
            audioPanel.setVisibility(View.VISIBLE);

            // 悬浮窗按钮原始音频通话布局不显示
            View audioMinimizeBtn = findViewById(com.selsatec.chat.R.id.voip_voice_talking_minimizeBtn);
            if (audioMinimizeBtn != null) {
                audioMinimizeBtn.setVisibility(View.GONE);
            }

            // 音频面板：头像 + 模糊背景 + 昵称
            ImageView avatarView  = findViewById(com.selsatec.chat.R.id.voip_voice_talking_avatarView);
            ImageView blurBgView = findViewById(com.selsatec.chat.R.id.voip_blur_background);
            TextView nameView = findViewById(com.selsatec.chat.R.id.voip_voice_talking_nameView);
            if (nameView != null) {
                nameView.setText(nickname);
            }
            UiHelper.loadAvatarWithBlur(this, friend, peerUid, avatarView, blurBgView);

            if (voiceSwitchLineButton != null) {
                voiceSwitchLineButton.setVisibility(CallCoordinator.getInstance(self()).canSwitchToRainbowAv()
                        ? View.VISIBLE : View.GONE);
            }
            // speakerOn starts false, so the panel first shows the earpiece icon and caption.
            updateAudioRouteUi();
        }

        // 显示"通话已接通"状态
        showStatus(Translator.translate(this, "voip_request_agreed"));
        // The timer starts when the page is built, not when the peer joins; later calls to
        // startTimer do nothing because startTime is then nonzero.
        startTimer();
        // This page fetches nothing, so the base class's automatic load is turned off and doLoad
        // and onDataLoaded stay empty.
        setAutoLoad(false);
    }

    @Override
    protected DataFromServer doLoad(String... params) {
        return null;
    }

    @Override
    protected void onDataLoaded(Object data) {
    }

    @Override
    protected void initListeners() {
        // One manager instance is captured by the mic, camera and speaker listeners.
        LiveKitManager manager = LiveKitManager.getInstance(self());

        muteButton.setOnClickListener(v -> onMicToggled(manager, v));

        cameraButton.setOnClickListener(v -> onCameraToggled(manager, v));

        // 挂断按钮
        hangupButton.setOnClickListener(v -> onMinimizeClicked(v));

        // One listener serves both switch buttons; for a given call type only one of them is set
        // visible.
        View.OnClickListener switchLineClick = v -> onSwitchLineClicked(v);
        if (switchLineButton != null) {
            switchLineButton.setOnClickListener(switchLineClick);
        }
        if (voiceSwitchLineButton != null) {
            voiceSwitchLineButton.setOnClickListener(switchLineClick);
        }

        // 外放按钮
        if (audioRouteButton != null) {
            audioRouteButton.setOnClickListener(v -> onAudioRouteClicked(manager, v));
        }

        // The voice panel's hangup button is not held in a field, so it is looked up here; like
        // the video bar's button it hangs up through the coordinator.
        View audioHangup = findViewById(com.selsatec.chat.R.id.voip_voice_talking_hangupBtn);
        if (audioHangup != null) {
            audioHangup.setOnClickListener(v -> onHangupClicked(v));
        }

        // 悬浮窗按钮点击 = 小窗模式
        if (minimizeButton != null) {
            minimizeButton.setOnClickListener(v ->
                onPipClicked(v));
        }

        // 注册 PiP 小窗"关闭"按钮的广播接收器
        registerPipCloseReceiver();
    }

    private void onMicToggled(LiveKitManager manager, View v) {
        // Flip first, then push, so the manager and the icon both get the new state.
        micOn = !micOn;
        manager.setMic(micOn);
        muteButton.setImageResource(micOn
            ? com.selsatec.chat.R.drawable.ic_meeting_mic_on
            : com.selsatec.chat.R.drawable.ic_meeting_mic_off);
    }

    private void onCameraToggled(LiveKitManager manager, View v) {
        cameraOn = !cameraOn;
        manager.setCamera(cameraOn);
        cameraButton.setImageResource(cameraOn
            ? com.selsatec.chat.R.drawable.ic_meeting_camera_on
            : com.selsatec.chat.R.drawable.ic_meeting_camera_off);
    }

    /** 视频通话控制栏的挂断按钮 */
    private void onMinimizeClicked(View v) {
        // Hangs up through the coordinator; this handler does not close the page, which closes
        // when the listener's onEnded or onSwitched calls finishCall.
        CallCoordinator.getInstance(self()).hangup(true);
    }

    private void onSwitchLineClicked(View v) {
        // Only asks the coordinator to switch; the new call page is started and this page finished
        // in onSwitched, once the coordinator reports the line "rainbowav".
        CallCoordinator.getInstance(self()).switchToRainbowAv();
    }

    private void onAudioRouteClicked(LiveKitManager manager, View v) {
        speakerOn = !speakerOn;
        manager.setSpeaker(speakerOn);
        updateAudioRouteUi();
    }

    private void onHangupClicked(View v) {
        CallCoordinator.getInstance(self()).hangup(true);
    }

    // ── 悬浮窗 ──────────────────────────────────

    /** 悬浮窗按钮 → 进入 Android PiP */
    private void onPipClicked(View v) {
        enterPip();
    }

    /** Android PiP 参数（9:16，API 33+ 带关闭按钮） */
    private PictureInPictureParams buildPipParams() {
        // A 9:16 portrait ratio for the video window.
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(9, 16));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            b.setCloseAction(buildPipCloseAction());
        }
        return b.build();
    }

    /** PiP 小窗的挂断按钮 */
    private RemoteAction buildPipCloseAction() {
        // The intent is limited to this app's package, and the PendingIntent is immutable with
        // FLAG_UPDATE_CURRENT, so rebuilding the params again reuses one PendingIntent for the
        // same request code and action.
        Intent i = new Intent(ACTION_CLOSE_FROM_PIP);
        i.setPackage(getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(this, 20260814, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String label = Translator.translate(this, "voip_hangup");
        return new RemoteAction(
            Icon.createWithResource(this, com.selsatec.chat.R.drawable.ic_meeting_pip),
            label, label, pi);
    }

    private void enterPip() {
        try {
            // Any failure here, such as a device that rejects PiP, is caught and shown as a
            // warning toast, and the call stays full screen.
            enterPictureInPictureMode(buildPipParams());
        } catch (Exception e) {
            Log.w(TAG, "进入 LiveKit 视频通话小窗失败", e);
            WidgetUtils.showToast(this, Translator.translate(this, "video_pip_enter_failed"), WidgetUtils.ToastType.WARN);
        }
    }

    /** 进出 PiP 时切 UI：进入时隐藏控件（只留 Flutter 视频），
     *  退出回全屏时恢复。 */
    private void setControlsVisible(boolean visible) {
        // The status banner is traced with its tag: entering PiP with the banner shown tags it
        // true and hides it; on leaving, it is GONE, so the second branch sees the tag and shows
        // it again. If showStatus(null) cleared it meanwhile, the tag is null and it stays hidden.
        int v = visible ? View.VISIBLE : View.GONE;
        if (timerView != null) timerView.setVisibility(v);
        if (statusView != null && statusView.getVisibility() == View.VISIBLE) {
            // statusView 也隐藏避免遮挡 Flutter 视频
            statusView.setTag(visible ? null : true);  // 进 PiP 前显示过状态 → tag 记录
            statusView.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else if (statusView != null && Boolean.TRUE.equals(statusView.getTag())) {
            statusView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (switchLineButton != null) {
            // Hidden in PiP in every case; on restore the coordinator is asked again, so a switch
            // that became unavailable meanwhile keeps the button hidden.
            switchLineButton.setVisibility(!visible || !CallCoordinator.getInstance(self()).canSwitchToRainbowAv()
                ? View.GONE : View.VISIBLE);
        }
        if (minimizeButton != null) minimizeButton.setVisibility(v);
        // 控制栏 livekit_control_bar
        View controlBar = findViewById(com.selsatec.chat.R.id.livekit_control_bar);
        if (controlBar != null) controlBar.setVisibility(v);
    }

    /** 注册广播接收器，监听 PiP 小窗"关闭"按钮。 */
    private void registerPipCloseReceiver() {
        // Skipped below API 33, where buildPipParams adds no close action to send this broadcast;
        // a non-null receiver also makes repeated calls register only once.
        if (pipCloseReceiver != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        pipCloseReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                if (intent == null) return;
                if (ACTION_CLOSE_FROM_PIP.equals(intent.getAction())) {
                    CallCoordinator.getInstance(self()).hangup(true);
                }
            }
        };
        IntentFilter f = new IntentFilter(ACTION_CLOSE_FROM_PIP);
        // Registered as not exported, so broadcasts from other apps are not delivered to it.
        registerReceiver(pipCloseReceiver, f, Context.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterPipCloseReceiver() {
        // Returns at once when nothing was registered; a failed unregister is logged and the field
        // is still cleared, so a later register starts fresh.
        if (pipCloseReceiver == null) return;
        try {
            unregisterReceiver(pipCloseReceiver);
        } catch (Exception e) {
            Log.w(TAG, "注销 LiveKit PiP 关闭广播失败", e);
        }
        pipCloseReceiver = null;
    }

    // ── UI 更新 ──────────────────────────────────────

    private void startTimer() {
        if (startTime != 0) return;
        // startTime is only a guard here; the displayed and saved duration come from counting
        // ticks in durationSeconds.
        startTime = System.currentTimeMillis();
        mainHandler.post(timerTask);
    }

    private void stopTimer() {
        // Only removes pending ticks; durationSeconds keeps its value for the record saved in
        // release.
        mainHandler.removeCallbacks(timerTask);
    }

    /** 动态显示/隐藏状态 banner */
    private void showStatus(String status) {
        if (statusView == null) return;
        // Null or empty text hides the banner and clears its PiP tag, so setControlsVisible will
        // not bring it back after PiP.
        if (status != null && status.length() != 0) {
            statusView.setText(status);
            statusView.setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.GONE);
            statusView.setTag(null);
        }
    }

    private void updateAudioRouteUi() {
        if (audioRouteIcon == null || audioRouteCaption == null) {
            return;
        }
        // The caption is translated from a key picked by speakerOn, and the icon follows the same
        // flag.
        String captionKey = speakerOn ? "voip_audio_route_speaker" : "voip_audio_route_earpiece";
        String caption = Translator.translate(this, captionKey);
        audioRouteIcon.setImageResource(speakerOn
                ? com.selsatec.chat.R.drawable.ic_voip_audio_speaker
                : com.selsatec.chat.R.drawable.ic_voip_audio_earpiece);
        audioRouteCaption.setText(caption);
    }

    // ── CallCoordinator Listener ──────────────────────

    private final CallCoordinator.CallListener callListener = new CallCoordinator.CallListener() {
        @Override
        public void onSwitched(String lineId, boolean videoMode) {
            // 只处理切换到 RainbowAV
            if (!"rainbowav".equals(lineId)) return;

            // 标记为切换，release 时不保存话单
            hangupReason = "switch";

            // 按原模式拉起 RainbowAV 通话页
            try {
                // receive is true when the coordinator does not report the local uid as smaller
                // than the peer's, and it is passed to whichever RainbowAV page is started.
                boolean receive = !CallCoordinator.getInstance(self()).isLocalUidSmaller(peerUid);
                if (!videoMode) {
                    startActivity(RainbowAvVoiceCallActivity.createIntent(self(),
                            peerUid, nickname != null ? nickname : peerUid, receive));
                } else {
                    Intent intent = new Intent(self(), VideoActivityNew.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    // Long.parseLong throws on a non-numeric uid; the catch logs it and finishCall
                    // below still runs, so this page closes even when no new page started.
                    intent.putExtra("toAccount", Long.parseLong(peerUid));
                    intent.putExtra("name", nickname != null ? nickname : peerUid);
                    intent.putExtra("receive", receive);
                    intent.putExtra("type", 2);
                    intent.putExtra("switch_from_livekit", true);
                    startActivity(intent);
                }
            } catch (Exception e) {
                Log.e(TAG, "切换到 RainbowAV 拉起通话页失败", e);
            }

            // hangupReason is already "switch", so release skips the call record for this page.
            finishCall();
        }

        @Override
        public void onEnded(String reason) {
            Log.i(TAG, "[LiveKitCallActivity] 通话结束: " + reason);
            // Only the reason "hangup" leads release to save a record; a null reason becomes empty
            // and saves nothing.
            hangupReason = reason != null ? reason : "";
            finishCall();
        }

        @Override
        public void onRemoteJoined() {
            // Clears the "request agreed" banner set in initViews once the peer has joined.
            showStatus(null);
        }

        @Override
        public void onConnectionChanged(boolean reconnecting, String message) {
            if (reconnecting) {
                showStatus(Translator.translate(self(), "livekit_reconnecting"));
            } else {
                // 恢复连接 → 清除重连提示
                showStatus(null);
            }
        }
    };

    // ── 通话清理 ──────────────────────────────────────

    /** 唯一的清理入口，幂等安全。 */
    private void release() {
        // cleanedUp is set before any teardown, so a release reached again from finish, finishCall
        // or onDestroy returns here.
        if (cleanedUp) {
            return;
        }
        cleanedUp = true;

        stopTimer();

        // Removing the listener first keeps coordinator callbacks from reaching a page that is
        // being torn down.
        CallCoordinator.getInstance(self()).removeListener(callListener);

        // flutterView exists only for video calls; it is detached from the engine, removed from
        // its container and nulled.
        if (flutterView != null) {
            // 从 FlutterEngine 解挂渲染 + 从容器移除
            LiveKitManager.getInstance(self()).detachFlutterView(flutterView);
            if (flutterContainer != null) flutterContainer.removeView(flutterView);
            flutterView = null;
        }

        // 有通话时长且正常挂断才保存话单
        if (durationSeconds > 0 && "hangup".equals(hangupReason)) {
            // Saved with the application context rather than the closing activity; the first
            // VoipRecordMeta argument is 1 for video and 0 for voice, and the duration is in
            // seconds, e.g. 125 for a call shown as 02:05.
            CallRecordHelper.saveRecord(MyApplication.getInstance(), 0, peerUid, null,
                new VoipRecordMeta(isVideo ? 1 : 0,
                                    3,
                                    durationSeconds), null);
        }
    }

    /** 清理并关闭通话页 */
    public void finishCall() {
        release();
        // Calls super.finish directly, so this class's finish is not entered again.
        super.finish();
    }

    // ── 生命周期转发 ──────────────────────────────────

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Engine lifecycle is forwarded only after a successful attach: resumed here, inactive in
        // onPause, paused in onStop.
        if (flutterAttached) {
            LiveKitManager.getInstance(self()).markEngineResumed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listener registration follows the foreground state and is undone in onPause, except in
        // PiP. setSuppressCallPage(true) marks this page as the one showing the call.
        CallCoordinator.getInstance(self()).addListener(callListener);
        CallCoordinator.getInstance(self()).setSuppressCallPage(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A page paused in PiP still shows the call, so it keeps hearing when the call ends.
        if (!isInPictureInPictureMode()) CallCoordinator.getInstance(self()).removeListener(callListener);
        // Cleared on every pause, PiP included, even when the listener is kept.
        CallCoordinator.getInstance(self()).setSuppressCallPage(false);
        if (flutterAttached) {
            LiveKitManager.getInstance(self()).markEngineInactive();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (flutterAttached) {
            LiveKitManager.getInstance(self()).markEnginePaused();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPiP, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPiP, newConfig);
        // Android PiP 进出
        if (isInPiP) wentToPip = true;
        // Controls hide on entering PiP and come back on leaving it.
        setControlsVisible(!isInPiP);
    }

    @Override
    public void finish() {
        // Every finish call, including the one in initDataFromIntent, releases before the activity
        // closes.
        release();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // 兜底：如果 onDestroy 时还没清理（PiP 被系统关闭等非常规路径），补上挂断
        if (!cleanedUp && CallCoordinator.getInstance(self()).isInCall()) {
            Log.i(TAG, "[LiveKitCallActivity] onDestroy 时通话仍在（PiP 被系统关闭？），补挂断");
            // The coordinator's own end event may then reach the listener if it is still
            // registered; release below returns early if that already ran.
            CallCoordinator.getInstance(self()).hangup(true);
        }
        // A page destroyed without finish (the PiP window dismissed) stops its timer and detaches
        // its FlutterView here.
        release();
        // The PiP receiver is unregistered only here, so it stays active through pause and PiP
        // until the activity is destroyed.
        unregisterPipCloseReceiver();
        super.onDestroy();
    }
}
