/*
 * Hosts a Flutter screen started at the Dart entry point "meetingMain" and answers its requests
 * over one MethodChannel. Each method name is dispatched to a handler that joins or deletes a
 * meeting, shares a meeting into chat, returns the user or friend list, toggles the screen-on and
 * sub-page flags, or drives an optional RTMP publisher. A separate EventChannel keeps the Flutter
 * listener's sink so live-stream events can reach the publisher and LiveStreamActivity. A
 * voice-room mini window is built natively and laid over the decor view; it can be dragged, and a
 * tap removes it and calls "miniWindowTapped" back into Flutter. The meeting ID, host UID and host
 * flag of the latest launch are kept in static volatile fields for other code to read.
 */
package com.selsatec.chat.logic.meeting;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.logic.chat_root.model.MeetingMessage;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.main.ForwardTargetFlutterActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.avatar.AvatarCache;
import app.contact.model.FriendListItem;
import app.finance.FinanceChannelHelper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.RenderMode;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.chat.util.CommonUtils;

/**
 * 会议 Flutter 独立 Activity
 *
 * 承载会议列表 Flutter 页面，并通过 MethodChannel 提供会议、直播推流与语音房小窗等原生能力。
 */
public class MeetingFlutterActivity extends FlutterActivity {

    // ==================== MethodChannel ====================

    private MethodChannel methodChannel;

    // ==================== 小窗口 ====================

    private View miniWindowView;

    /** 小窗中正在运行的动画 */
    private final List<Animator> miniWindowAnimators = new ArrayList<>();

    // ==================== 异步查询线程池 ====================

    /** 用于异步查询好友等耗时操作，不阻塞主线程 */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // ==================== 直播流推送 ====================

    /** 直播推流器（flipCamera / muteLive / unmuteLive / stopLiveStream 使用） */
    private RtmpPublisher liveStreamer;

    /** 直播推流事件 sink（向 Flutter 回调推流事件） */
    private EventChannel.EventSink liveStreamSink;

    /** 子页面状态标志
     * 进入子页面时设为 true，退出时设为 false。 */
    private boolean inSubPage = false;

    // ==================== 会议静态实例 ====================

    /** 当前会议 ID */
    private static volatile String meetingId;
    /** 当前会议主持人 UID */
    private static volatile String hostUid;
    /** 当前会话是否为主持人 */
    private static volatile boolean hostSession;

    // ==================== 启动入口 ====================

    /**
     * 启动会议 Flutter Activity
     *
     * @param context 上下文
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MeetingFlutterActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not itself an Activity, such as an application or service context, so the flag is
        // added only in that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 启动会议 Flutter Activity，meetingId 合法时通过 Intent extra 携带，
     * 供 Flutter 通过 getInitialMeetingId 读取。
     */
    public static void startWithMeetingId(Context context, String targetMeetingId) {
        Intent intent = new Intent(context, MeetingFlutterActivity.class);
        // Only an ID accepted by MeetingMessage.isValidMeetingId is attached. Otherwise the extra
        // is absent, and a later getInitialMeetingId call answers null.
        if (MeetingMessage.isValidMeetingId(targetMeetingId)) {
            intent.putExtra("initial_meeting_id", targetMeetingId);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** 当前会议主持人 UID */
    public static String getHostUid() {
        // Written by handleLaunchMeeting, and only when the current user could be read; otherwise
        // it keeps the value from an earlier launch, because nothing in this class clears it.
        return hostUid;
    }

    /** 当前会议 ID */
    public static String getMeetingId() {
        // Written on every launch that passes the roomId check, and it can be null when Flutter
        // sent no meetingId.
        return meetingId;
    }

    /** 当前会话是否为主持人 */
    public static boolean isHostSession() {
        // Taken from the isHost argument of the latest launch; a missing argument stores false.
        return hostSession;
    }

    // ==================== 生命周期 ====================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MeetingFlutter", "【会议Flutter】Activity 启动");
        // Bar styling is applied once per creation, after super.onCreate has set up the Flutter
        // view in the window.
        configureSystemBars();
    }

    @Override
    public void onBackPressed() {
        // The field is copied into a local so that the null check and the call below use the same
        // reference.
        MethodChannel channel = methodChannel;
        if (channel != null) {
            // 先交给 Flutter 处理返回键，未处理时关闭 Activity
            channel.invokeMethod("onBackPressed", null, new MethodChannel.Result() {
                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    MeetingFlutterActivity.this.finish();
                }

                @Override
                public void notImplemented() {
                    MeetingFlutterActivity.this.finish();
                }

                @Override
                public void success(Object handled) {
                    // Only a Boolean true counts as handled. Null, false or a value of any other
                    // type, such as the string "true", falls through to finish().
                    if (handled instanceof Boolean && (Boolean) handled) {
                        Log.d("MeetingFlutter", "【会议Flutter】Flutter 处理了返回键");
                        return;
                    }
                    Log.d("MeetingFlutter", "【会议Flutter】关闭 Activity");
                    MeetingFlutterActivity.this.finish();
                }
            });
            return;
        }
        // Before configureFlutterEngine has created the channel there is nobody to ask, so back
        // closes the activity at once.
        finish();
    }

    @Override
    protected void onDestroy() {
        // The mini window and its animators are torn down while the window still exists, and the
        // publisher is then released. executor.shutdown() lets an already queued friend lookup
        // finish but refuses new tasks, so a getFriends call arriving after this point would throw
        // a RejectedExecutionException.
        removeMiniWindow();
        if (liveStreamer != null) {
            liveStreamer.release();
            liveStreamer = null;
        }
        executor.shutdown();
        super.onDestroy();
    }

    private void configureSystemBars() {
        Window window = getWindow();
        if (window == null) {
            return;
        }

        // The status and navigation bar colours set below only take effect when the window draws
        // the system bar backgrounds. The translucent-status flag is cleared because it would
        // override the colour.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // 使状态栏透明
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        // 导航栏白色背景
        window.setNavigationBarColor(android.graphics.Color.WHITE);

        // On API 30 and above, edge-to-edge layout and light bars are set through
        // WindowInsetsController. Older versions fall back to the legacy system UI visibility
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 允许 Flutter 边到边布局
            window.setDecorFitsSystemWindows(false);
            android.view.WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                int lightBars = android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                // The same value is passed as both appearance and mask, so only the two light-bar
                // bits change and both are switched on. This gives dark icons on the transparent
                // status bar and on the white navigation bar.
                controller.setSystemBarsAppearance(lightBars, lightBars);
            }
        } else {
            // LAYOUT_STABLE together with LAYOUT_FULLSCREEN lets content draw under the status
            // bar, and the two LIGHT flags request dark bar icons.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            window.getDecorView().setSystemUiVisibility(flags);
        }
    }

    // ==================== FlutterEngine 配置 ====================

    @Override
    public String getDartEntrypointFunctionName() {
        // The Dart side must export a top-level function with exactly this name, or the engine
        // cannot start this screen.
        return "meetingMain";
    }

    @Override
    public RenderMode getRenderMode() {
        return RenderMode.surface;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // super runs first so the default plugin registration still happens. After that come the
        // meeting MethodChannel, whose name must match the Dart side, and the shared channel from
        // FinanceChannelHelper. That channel receives a supplier for this activity as context and
        // a callback that only logs login-jump requests.
        super.configureFlutterEngine(flutterEngine);

        // 1. 设置 MethodChannel（供 Flutter 调用原生方法）
        methodChannel = new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "com.selsatec.chat/meeting"
        );

        // 2. 注册通用通道，提供上下文与登录跳转回调
        FinanceChannelHelper.registerChannel(flutterEngine,
            () -> getActivityContext(),
            () -> Log.d("MeetingFlutter", "【会议Flutter】收到登录跳转请求")
        );

        Log.d("MeetingFlutter", "【会议Flutter】MethodChannel 已设置");

        // 3. 设置直播流 EventChannel（向 Flutter 回调推流事件）
        EventChannel liveEventChannel = new EventChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "com.selsatec.chat/live_stream_events");
        // onListen stores the Flutter sink on the activity so handleStartLiveStream can pass it to
        // LiveStreamActivity, and it also gives the sink to the current publisher if one is held.
        // onCancel sets both to null, so events stop going to a stream Flutter has closed.
        liveEventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                setLiveStreamSink(MeetingFlutterActivity.this, events);
                if (getLiveStreamer(MeetingFlutterActivity.this) != null) {
                    getLiveStreamer(MeetingFlutterActivity.this).setEventSink(events);
                }
            }
            @Override
            public void onCancel(Object arguments) {
                setLiveStreamSink(MeetingFlutterActivity.this, null);
                if (getLiveStreamer(MeetingFlutterActivity.this) != null) {
                    getLiveStreamer(MeetingFlutterActivity.this).setEventSink(null);
                }
            }
        });
        
        // Every Flutter call goes through handleMethodCall on the platform (main) thread, and each
        // branch must reply through result exactly once, either directly or from its handler.
        methodChannel.setMethodCallHandler((call, result) -> {
            handleMethodCall(call, result);
        });
    }

    /**
     * 处理 Flutter 通过 MethodChannel 调用的方法
     */
    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;

        // Unknown method names reach the default branch, and notImplemented surfaces on the Dart
        // side as a MissingPluginException.
        switch (method) {
            case "close": {
                // Flutter 主动关闭会议 Activity
                Log.d("MeetingFlutter", "【会议Flutter】关闭页面");
                // finish() only schedules destruction, so the success reply below is still
                // delivered. onDestroy then removes the mini window and releases the publisher.
                finish();
                result.success(null);
                break;
            }
            case "getUserInfo": {
                // 获取当前用户信息
                handleGetUserInfo(result);
                break;
            }
            case "getFriends": {
                // Run the friend lookup off the platform thread.
                fetchFriendsAsync(result);
                break;
            }
            case "launchMeeting": {
                // 启动并加入会议
                handleLaunchMeeting(call, result);
                break;
            }
            case "deleteMeeting": {
                // 删除会议
                handleDeleteMeeting(call, result);
                break;
            }
            case "shareMeeting": {
                handleShareMeeting(call, result);
                break;
            }
            case "getInitialMeetingId": {
                // 返回启动时携带的初始 meetingId
                String initialMeetingId = getIntent() == null
                    ? ""
                    : getIntent().getStringExtra("initial_meeting_id");
                // Without the extra, getStringExtra returns null, so Flutter receives null rather
                // than an empty string. The empty string is used only when getIntent() returns
                // null.
                result.success(initialMeetingId);
                break;
            }
            case "getCurrentSubPageState": {
                // The flag is wrapped as a one-key map. After enterFullscreen, for example,
                // Flutter receives {isInSubPage: true}.
                Map<String, Object> state = new HashMap<>();
                state.put("isInSubPage", inSubPage);
                result.success(state);
                break;
            }
            case "enterFullscreen": {
                // Three branches write inSubPage: enterFullscreen, exitFullscreen and
                // syncVoiceRoomSubPageState. Whichever runs last decides the value reported by
                // getCurrentSubPageState.
                inSubPage = true;
                Log.d("MeetingFlutter", "【会议Flutter】enterFullscreen → isInSubPage=true");
                result.success(true);
                break;
            }
            case "exitFullscreen": {
                inSubPage = false;
                Log.d("MeetingFlutter", "【会议Flutter】exitFullscreen → isInSubPage=false");
                result.success(true);
                break;
            }
            case "openVideoLiveRoom": {
                // 打开视频直播间
                Object arguments = call.arguments;
                // The arguments are passed on unchanged, whatever their type, and
                // VideoLiveRoomFlutterActivity.start has to interpret them.
                VideoLiveRoomFlutterActivity.start(this, arguments);
                result.success(null);
                break;
            }
            case "openVoiceRoom": {
                // 打开语音房间
                // 从 MethodChannel 获取房间数据
                Map<String, Object> roomData = new HashMap<>((Map<String, Object>) call.arguments);
                // The copy requires call.arguments to be a map. A null or non-map argument throws
                // from this case before any reply is sent.
                VoiceRoomFlutterActivity.start(MeetingFlutterActivity.this, (HashMap) roomData);
                result.success(null);
                break;
            }
            case "syncVoiceRoomSubPageState": {
                Boolean active = (Boolean) call.argument("active");
                // A missing or null "active" argument counts as false, so the sub-page flag is
                // reset.
                inSubPage = active != null && active;
                Log.d("MeetingFlutter", "【会议Flutter】syncSubPageState: " + inSubPage);
                result.success(null);
                break;
            }
            case "isVoiceRoomActive": {
                // Reports VoiceRoomFlutterActivity.isActive() as it stands at the moment of the
                // call.
                result.success(VoiceRoomFlutterActivity.isActive());
                break;
            }
            case "showVoiceRoomMiniWindow": {
                // 在 DecorView 上添加原生小窗口
                handleShowMiniWindow(call);
                result.success(null);
                break;
            }
            case "hideVoiceRoomMiniWindow": {
                // Method calls already arrive on the main thread, and runOnUiThread runs the
                // lambda immediately there, so the window is gone before the reply.
                runOnUiThread(() -> removeMiniWindow());
                result.success(null);
                break;
            }
            case "prepareLivePlaybackAudio": {
                // The reply is always true, because restoreMediaAudioState logs and swallows every
                // exception it meets.
                restoreMediaAudioState();
                result.success(true);
                break;
            }
            case "refreshBottomNavigationForCurrentState": {
                // 独立 Activity 中无需处理，保持 no-op
                Log.d("MeetingFlutter", "【会议Flutter】refreshBottomNav (no-op for separate Activity)");
                // The reply keeps the Dart call from failing with notImplemented, even though
                // nothing is changed here.
                result.success(null);
                break;
            }
            case "startLiveStream": {
                // 启动 LiveStreamActivity 推流
                handleStartLiveStream(call, result);
                break;
            }
            case "stopLiveStream": {
                // 停止当前推流器
                handleStopLiveStream(result);
                break;
            }
            case "setKeepScreenOn": {
                // 保持屏幕常亮
                runOnUiThread(() -> keepScreenOn());
                result.success(null);
                break;
            }
            case "clearKeepScreenOn": {
                // 清除屏幕常亮
                runOnUiThread(() -> clearKeepScreenOn());
                result.success(null);
                break;
            }
            case "flipCamera": {
                // With no publisher held, this branch and the mute and unmute branches still
                // answer success, so Flutter cannot tell whether anything changed.
                if (liveStreamer != null) {
                    liveStreamer.switchCamera();
                }
                result.success(null);
                break;
            }
            case "muteLive": {
                if (liveStreamer != null) {
                    liveStreamer.setAudioEnabled(false); // 闭麦
                }
                result.success(null);
                break;
            }
            case "unmuteLive": {
                if (liveStreamer != null) {
                    liveStreamer.setAudioEnabled(true); // 开麦
                }
                result.success(null);
                break;
            }
            default: {
                result.notImplemented();
                break;
            }
        }
    }

    /** 启动 LiveStreamActivity 直播 RTMP 推流 */
    private void handleStartLiveStream(MethodCall call,
                                       MethodChannel.Result result) {
        try {
            // A missing or empty URL is rejected before anything launches. A value that is not a
            // String throws a ClassCastException, which the catch below reports as LIVE_ERROR.
            String rtmpUrl = (String) call.argument("rtmpUrl");
            if (rtmpUrl == null || rtmpUrl.isEmpty()) {
                result.error("INVALID_URL", "推流地址不能为空", null);
                return;
            }

            String title = (String) call.argument("title");
            Boolean useFrontCamera = (Boolean) call.argument("useFrontCamera");
            Boolean muted = (Boolean) call.argument("muted");

            Log.d("MeetingFlutter", "【会议Flutter】启动 LiveStreamActivity: " + rtmpUrl);

            // 将事件 sink 传递给 LiveStreamActivity
            LiveStreamActivity.eventSink = liveStreamSink;
            // The sink from the latest onListen is copied into LiveStreamActivity's static field
            // just before the launch; it is null when Flutter has no active listener. Missing
            // arguments fall back to a default title, false for useFrontCamera and false for
            // muted.
            LiveStreamActivity.launch(this, rtmpUrl,
                    title != null ? title : "直播",
                    useFrontCamera != null && useFrontCamera,
                    muted != null && muted);
            // success only means the streaming activity was asked to start. Stream events arrive
            // later through the sink.
            result.success(null);
        } catch (Exception e) {
            Log.e("MeetingFlutter", "【会议Flutter】启动直播失败: " + e.getMessage(), e);
            result.error("LIVE_ERROR", "启动直播失败: " + e.getMessage(), null);
        }
    }

    /** 当前推流器（供事件通道回调使用） */
    static RtmpPublisher getLiveStreamer(MeetingFlutterActivity activity) {
        // Static accessors that take the activity are used by the EventChannel handler to reach
        // its publisher and sink fields.
        return activity.liveStreamer;
    }

    /** 设置直播推流事件 sink */
    static void setLiveStreamSink(MeetingFlutterActivity activity, EventChannel.EventSink sink) {
        activity.liveStreamSink = sink;
    }

    /** 处理停止直播推流：停止并释放当前推流器 */
    private void handleStopLiveStream(MethodChannel.Result result) {
        Log.d("MeetingFlutter", "【会议Flutter】收到停播指令");
        // After stop() the reference is dropped, so any later flipCamera, muteLive or unmuteLive
        // call does nothing.
        if (liveStreamer != null) {
            liveStreamer.stop();
            liveStreamer = null;
        }
        result.success(null);
    }

    // ==================== 小窗口管理 ====================

    /**
     * 显示语音房间迷你浮动窗口
     */
    private void handleShowMiniWindow(MethodCall call) {
        // Every argument may be null. They are captured as effectively final locals for the posted
        // lambda, and showMiniWindow supplies the defaults.
        String title = (String) call.argument("title");
        Boolean isListener = (Boolean) call.argument("isListener");
        Boolean nativeAudioActive = (Boolean) call.argument("nativeAudioActive");
        Boolean isLive = (Boolean) call.argument("isLive");
        String hostAvatar = (String) call.argument("hostAvatar");

        runOnUiThread(() -> {
            showMiniWindow(title, isListener, nativeAudioActive, isLive, hostAvatar);
        });
    }

    /**
     * 恢复普通媒体播放的系统音频状态：
     * 关闭蓝牙 SCO、切回普通模式、关闭扬声器外放并释放音频焦点。
     */
    private void restoreMediaAudioState() {
        try {
            android.media.AudioManager audioManager =
                    (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // If no audio service is available, nothing is reset and the method returns quietly.
            if (audioManager == null) {
                return;
            }
            // The audio state is logged before and after the reset, so the effect of each step can
            // be compared in the logs.
            Log.d("MeetingFlutter", "【VoiceRoom】restoreMediaAudioState BEGIN: mode=" + audioManager.getMode()
                    + ", speakerOn=" + audioManager.isSpeakerphoneOn()
                    + ", scoOn=" + audioManager.isBluetoothScoOn());
            // Each step has its own try, so a failure in one, such as stopping SCO on a device
            // without it, does not skip the rest. The order is SCO off, then normal mode, then
            // speaker off, then audio focus released.
            try {
                if (audioManager.isBluetoothScoOn()) {
                    audioManager.setBluetoothScoOn(false);
                }
                audioManager.stopBluetoothSco();
            } catch (Exception e) {
                Log.w("MeetingFlutter", "【VoiceRoom】stop SCO failed: " + e.getMessage());
            }
            try {
                audioManager.setMode(android.media.AudioManager.MODE_NORMAL);
            } catch (Exception e) {
                Log.w("MeetingFlutter", "【VoiceRoom】setMode NORMAL failed: " + e.getMessage());
            }
            try {
                audioManager.setSpeakerphoneOn(false);
            } catch (Exception ignored) {
            }
            try {
                // Focus is released with a null listener, and any exception is ignored.
                audioManager.abandonAudioFocus(null);
            } catch (Exception ignored) {
            }
            Log.d("MeetingFlutter", "【VoiceRoom】restoreMediaAudioState END: mode=" + audioManager.getMode()
                    + ", speakerOn=" + audioManager.isSpeakerphoneOn()
                    + ", scoOn=" + audioManager.isBluetoothScoOn());
        } catch (Exception e) {
            // The outer catch also covers getSystemService and the logging calls, which read the
            // audio state.
            Log.w("MeetingFlutter", "【VoiceRoom】restoreMediaAudioState failed: " + e.getMessage());
        }
    }

    /**
     * 创建并显示小窗口视图
     *
     * @param title 窗口标题
     * @param isListener 是否听众
     * @param nativeAudioActive 是否已接管连麦音频
     * @param isLive 是否直播中
     * @param hostAvatar 主播头像 URL
     */
    private void showMiniWindow(String title, Boolean isListener, Boolean nativeAudioActive,
                                  Boolean isLive, String hostAvatar) {
        // 先移除旧窗口
        removeMiniWindow();

        // removeMiniWindow has already run at this point, so only one mini window exists at a
        // time, and the old animators are cancelled before the new view registers its own.
        String windowTitle = title != null ? title : "语音房间";
        // Null arguments fall back to a default title, false for each flag and an empty avatar
        // URL. The empty URL later selects the placeholder image.
        boolean isListenerMode = isListener != null && isListener;
        boolean audioTakenOver = nativeAudioActive != null && nativeAudioActive;
        boolean liveActive = isLive != null && isLive;
        String avatarUrl = hostAvatar != null ? hostAvatar : "";

        miniWindowView = createMiniWindowView(windowTitle, isListenerMode,
                audioTakenOver, liveActive, avatarUrl);

        // The view is placed in the decor view at start|top, with margins of 16dp and 160dp. At a
        // density of 3.0 these are 48px and 480px. The drag handler later rewrites these same
        // margins.
        FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = android.view.Gravity.START | android.view.Gravity.TOP;
        // 初始位置：左上角
        params.leftMargin = dpToPx(16);
        params.topMargin = dpToPx(160);

        // Adding the view to the decor view puts it above the Flutter content but outside
        // Flutter's layout, so Flutter neither sees nor moves it.
        decorView.addView(miniWindowView, params);
        Log.d("MeetingFlutter", "【会议Flutter】已创建语音房间小窗");
    }

    /**
     * 创建迷你窗口视图
     */
    private View createMiniWindowView(String title, boolean isListenerMode,
                                       boolean isTakenOver, boolean isLive,
                                       String avatarUrl) {
        // 上下文是否有活跃操作（连麦或直播），决定波纹动画是否开启
        boolean hasActivity = isTakenOver || (isListenerMode && isLive);

        // 容器：深色背景，圆角
        LinearLayout container = new LinearLayout(this);
        // hasActivity is true when audio is taken over, or when a listener is in a live room. For
        // example, a listener with isLive true and no takeover gives true; a non-listener without
        // takeover gives false, so there is no pulse, no visible ring and no bars.
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(android.view.Gravity.CENTER_VERTICAL);

        // The padding is 10dp on the left, top and bottom and 16dp on the right, which leaves
        // extra room after the wave bars.
        int container_padding_h = dpToPx(10);
        int container_padding_v = dpToPx(10);
        container.setPadding(container_padding_h, container_padding_v,
                dpToPx(16), container_padding_v);

        // 深色背景
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(0xE6141428);
        bg.setCornerRadius(dpToPx(16));
        bg.setStroke(dpToPx(1), 0xFF30344A);
        container.setBackground(bg);
        container.setElevation(dpToPx(12));

        // --- 头像区域（带波纹动画圈） ---
        int avatarSize = dpToPx(40);
        // The ring is 8dp wider than the 40dp avatar, leaving 4dp on each side. At density 2 the
        // avatar is 80px and the ring 96px.
        int avatarRingSize = avatarSize + dpToPx(8);

        FrameLayout avatarContainer = new FrameLayout(this);
        avatarContainer.setLayoutParams(new LinearLayout.LayoutParams(avatarRingSize, avatarRingSize));

        // 波纹圈（始终创建，无活跃操作时透明）
        View waveRing = new View(this);
        android.graphics.drawable.GradientDrawable ringDrawable =
                new android.graphics.drawable.GradientDrawable();
        ringDrawable.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        ringDrawable.setColor(android.graphics.Color.TRANSPARENT);
        ringDrawable.setStroke(dpToPx(2), 0xFFE91E8C);
        waveRing.setBackground(ringDrawable);
        FrameLayout.LayoutParams ringParams = new FrameLayout.LayoutParams(
                avatarRingSize, avatarRingSize);
        ringParams.gravity = android.view.Gravity.CENTER;
        // The ring is added before the avatar, and a FrameLayout draws its children in order, so
        // the ring sits behind the avatar and shows only around its edge.
        avatarContainer.addView(waveRing, ringParams);

        // 有连麦/直播时播放缩放与透明度动画，否则隐藏波纹圈。
        if (hasActivity) {
            // The ring scales between 0.85 and 1.15 while its alpha goes between 1.0 and 0.3.
            // REVERSE with INFINITE repeats turns this into a back-and-forth pulse, and
            // setDuration(800) on the set overrides each child, so every leg takes 800 ms.
            ValueAnimator scaleX = ObjectAnimator.ofFloat(waveRing, "scaleX", 0.85f, 1.15f);
            ValueAnimator scaleY = ObjectAnimator.ofFloat(waveRing, "scaleY", 0.85f, 1.15f);
            ValueAnimator alpha = ObjectAnimator.ofFloat(waveRing, "alpha", 1.0f, 0.3f);

            scaleX.setRepeatCount(ValueAnimator.INFINITE);
            scaleX.setRepeatMode(ValueAnimator.REVERSE);
            scaleY.setRepeatCount(ValueAnimator.INFINITE);
            scaleY.setRepeatMode(ValueAnimator.REVERSE);
            alpha.setRepeatCount(ValueAnimator.INFINITE);
            alpha.setRepeatMode(ValueAnimator.REVERSE);

            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(scaleX, scaleY, alpha);
            animSet.setDuration(800);
            animSet.start();
            // Because its children repeat forever, the set never ends on its own. It is recorded
            // here so cancelMiniWindowAnimators can stop it; otherwise it would keep running and
            // keep the ring alive.
            miniWindowAnimators.add(animSet);
        } else {
            // Setting alpha to 0 hides the ring but keeps its size, so the avatar stays in the
            // same position in both modes.
            waveRing.setAlpha(0f);
        }

        // 头像
        ImageView avatarView = new ImageView(this);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(
                avatarSize, avatarSize);
        avatarParams.gravity = android.view.Gravity.CENTER;
        avatarContainer.addView(avatarView, avatarParams);

        // 圆角头像
        avatarView.setClipToOutline(true);
        // The outline is an oval over the view's current bounds, so with clipToOutline the square
        // image is shown as a circle at whatever size it is laid out.
        avatarView.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override
            public void getOutline(View view, android.graphics.Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });

        // 加载头像
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            try {
                Glide.with(this)
                        .load(avatarUrl)
                        .centerCrop()
                        .placeholder(android.R.drawable.ic_menu_gallery)
                        .into(avatarView);
            } catch (Exception e) {
                avatarView.setImageResource(android.R.drawable.ic_menu_gallery);
            }
        } else {
            avatarView.setImageResource(android.R.drawable.ic_menu_gallery);
        }

        container.addView(avatarContainer);

        // --- 文本区域 ---
        LinearLayout textColumn = new LinearLayout(this);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        // A width of 0 with weight 1 makes the text column take all remaining width, which pushes
        // the wave bars to the right edge.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        textParams.setMarginStart(dpToPx(10));
        textColumn.setLayoutParams(textParams);

        // 标题
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
        titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        // The title is limited to one line and ends with an ellipsis, so a long room name cannot
        // make the window grow taller.
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        textColumn.addView(titleView);

        // 副标题
        TextView subtitleView = new TextView(this);
        String subtitle;
        // The listener-and-live case is checked first. A listener in a live room with audio also
        // taken over therefore shows the listening text, not the takeover text.
        if (isListenerMode && isLive) {
            subtitle = "正在收听直播";
        } else if (isTakenOver) {
            subtitle = "连麦保持中";
        } else {
            subtitle = "语音房保活中";
        }
        subtitleView.setText(subtitle);
        subtitleView.setTextColor(0xFF94A3B8);
        subtitleView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 11);
        textColumn.addView(subtitleView);

        container.addView(textColumn);

        // --- 有连麦/直播时显示音频波纹条 ---
        if (hasActivity) {
            // Four 3dp bars with 3dp gaps are centred in a 24dp square. At density 3 the area is
            // 72px and the bars and gaps take 36 + 27 = 63px, so barStartX = (72 - 63) / 2 = 4
            // after integer division.
            FrameLayout waveBars = new FrameLayout(this);
            int barAreaWidth = dpToPx(24);
            int barAreaHeight = dpToPx(24);
            int barWidth = dpToPx(3);
            int barGap = dpToPx(3);
            int barStartX = (barAreaWidth - (barWidth * 4 + barGap * 3)) / 2;

            float[] barHeightFractions = {0.4f, 0.8f, 0.55f, 0.7f};
            int[] barDelays = {0, 150, 300, 450};

            for (int i = 0; i < 4; i++) {
                final int barIndex = i;
                int delay = barDelays[i];

                // The heights are fixed fractions of the area. At 72px they come to 28, 57, 39 and
                // 50px, because the cast truncates 28.8, 57.6, 39.6 and 50.4.
                int barHeight = (int) (barAreaHeight * barHeightFractions[barIndex]);
                View bar = new View(this);
                android.graphics.drawable.GradientDrawable barBg =
                        new android.graphics.drawable.GradientDrawable();
                barBg.setColor(0xFFE91E8C);
                barBg.setCornerRadius(barWidth / 2f);
                bar.setBackground(barBg);

                FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(
                        barWidth, barHeight);
                // Each bar is offset by one bar width plus one gap. At density 3 the left margins
                // are 4, 22, 40 and 58px, and topMargin = area - height aligns every bar to the
                // bottom.
                barLp.leftMargin = barStartX + (barWidth + barGap) * barIndex;
                barLp.topMargin = barAreaHeight - barHeight;
                waveBars.addView(bar, barLp);

                // 高度动画
                int maxHeight = barAreaHeight;
                int minHeight = dpToPx(4);
                // The keyframes go from the bar's own height to full height, then 4dp, then 60%,
                // then back to its own height, so each loop ends where it began and the default
                // RESTART repeat does not jump. Durations of 1000 to 1300 ms and delays of 0 to
                // 450 ms keep the four bars out of step.
                ValueAnimator barAnim = ValueAnimator.ofInt(
                        barHeight, maxHeight, minHeight, (int) (barAreaHeight * 0.6f), barHeight);
                barAnim.setDuration(1000 + barIndex * 100);
                barAnim.setRepeatCount(ValueAnimator.INFINITE);
                barAnim.setStartDelay(delay);
                barAnim.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
                // Height and topMargin change together so the bar's bottom edge stays fixed. Each
                // frame calls setLayoutParams, which asks for a new layout.
                barAnim.addUpdateListener(anim -> {
                    int height = (int) anim.getAnimatedValue();
                    FrameLayout.LayoutParams lp =
                            (FrameLayout.LayoutParams) bar.getLayoutParams();
                    lp.height = height;
                    lp.topMargin = barAreaHeight - height;
                    bar.setLayoutParams(lp);
                });
                barAnim.start();
                // Every bar animator repeats forever, so each one is recorded for
                // cancelMiniWindowAnimators, as the ring set is.
                miniWindowAnimators.add(barAnim);
            }

            container.addView(waveBars);
        }

        // --- 拖拽 + 点击支持 ---
        float[] lastTouchRaw = new float[]{0, 0};
        int[] startMargins = new int[]{0, 0};
        boolean[] dragged = new boolean[]{false};

        container.setOnTouchListener((view, event) ->
                onMiniWindowTouch(dragged, lastTouchRaw, startMargins, view, event));

        return container;
    }

    /**
     * 处理小窗触摸：仅在真正的拖拽（移动距离 > 5dp）时迁移窗口，否则触发点击。
     *
     * @return true 表示事件已消费，不再分发给其他处理器
     */
    private boolean onMiniWindowTouch(boolean[] dragged, float[] lastTouchRaw,
                                       int[] startMargins, View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            // Returning true on DOWN claims the gesture, so MOVE and UP keep coming to this view.
            // Raw screen coordinates are used because the view itself moves while dragging, which
            // would shift view-relative coordinates.
            case MotionEvent.ACTION_DOWN: {
                dragged[0] = false;
                lastTouchRaw[0] = event.getRawX();
                lastTouchRaw[1] = event.getRawY();
                if (miniWindowView != null) {
                    FrameLayout.LayoutParams lp =
                            (FrameLayout.LayoutParams) miniWindowView.getLayoutParams();
                    startMargins[0] = lp.leftMargin;
                    startMargins[1] = lp.topMargin;
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - lastTouchRaw[0];
                float dy = event.getRawY() - lastTouchRaw[1];
                // dx and dy are measured from the DOWN point, not from the previous MOVE. The
                // threshold is 5dp, which is 15px at density 3, so a 10px wobble on both axes
                // still ends as a tap.
                if (!dragged[0] && (Math.abs(dx) > dpToPx(5) || Math.abs(dy) > dpToPx(5))) {
                    dragged[0] = true;
                }
                if (!dragged[0]) {
                    // DOWN already claimed the gesture, so returning false here does not stop the
                    // later MOVE and UP events from reaching this view.
                    return false; // 还没滑够远，不消费事件
                }
                if (miniWindowView != null) {
                    FrameLayout.LayoutParams lp =
                            (FrameLayout.LayoutParams) miniWindowView.getLayoutParams();
                    // The new margins are the start margins plus the total offset, and the cast
                    // truncates toward zero. For example, start 48 with dx 30.7 gives 78.
                    lp.leftMargin = startMargins[0] + (int) dx;
                    lp.topMargin = startMargins[1] + (int) dy;
                    miniWindowView.setLayoutParams(lp);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A gesture that never crossed the threshold counts as a tap. The tap handler is
                // posted rather than called directly, so the view is not torn down while it is
                // still dispatching its own touch event.
                boolean wasDragging = dragged[0];
                dragged[0] = false;
                if (!wasDragging) {
                    view.post(this::onMiniWindowTapped);
                }
                // The return value consumes the event after a drag and leaves it unconsumed after
                // a tap.
                return wasDragging;
            }
            default:
                return false;
        }
    }

    /**
     * 小窗被点击 → 移除小窗并通过 MethodChannel 通知 Flutter。
     */
    private void onMiniWindowTapped() {
        // 先清空引用，再在视图上异步移除小窗
        View window = miniWindowView;
        // The animators are cancelled and the field is cleared at once, so a later showMiniWindow
        // or removeMiniWindow no longer touches this view. The view itself is detached later, from
        // its own message queue.
        cancelMiniWindowAnimators();
        miniWindowView = null;
        if (window != null) {
            window.post(() -> {
                ViewGroup parent = (ViewGroup) window.getParent();
                if (parent != null) {
                    parent.removeView(window);
                }
            });
        }
        // 通知 Flutter 语音房间小窗已被点击
        if (methodChannel != null) {
            // Flutter is notified without a result callback, so a missing Dart handler goes
            // unnoticed here.
            methodChannel.invokeMethod("miniWindowTapped", null);
        }
    }

    /**
     * 移除小窗口
     */
    private void removeMiniWindow() {
        // With no window present this only cancels and clears the animators. That is why
        // showMiniWindow, hideVoiceRoomMiniWindow and onDestroy can all call it without checking
        // first.
        cancelMiniWindowAnimators();
        if (miniWindowView != null) {
            ViewGroup parent = (ViewGroup) miniWindowView.getParent();
            if (parent != null) {
                parent.removeView(miniWindowView);
            }
            miniWindowView = null;
        }
    }

    /**
     * Every caller reaches this on the UI thread, which is the thread that started the animators.
     * The list is cleared afterwards so cancelled animators are not cancelled again.
     */
    private void cancelMiniWindowAnimators() {
        for (Animator animator : miniWindowAnimators) {
            animator.cancel();
        }
        miniWindowAnimators.clear();
    }

    private int dpToPx(int dp) {
        // Multiplies by the display density and rounds to the nearest pixel. For example, 5dp at
        // density 2.75 is 13.75, which becomes 14px.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    // ==================== MethodChannel 方法实现 ====================

    /** 供通用通道获取上下文 */
    private Context getActivityContext() {
        // Passed as a supplier, so the shared channel fetches the activity when it needs a context
        // instead of holding it from registration time.
        return this;
    }

    /** 保持屏幕常亮 */
    private void keepScreenOn() {
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** 清除屏幕常亮 */
    private void clearKeepScreenOn() {
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 处理启动会议
     * 从 Flutter MethodChannel 获取房间信息，创建 MeetingInfo 并加入会议
     */
    private void handleLaunchMeeting(MethodCall call, MethodChannel.Result result) {
        try {
            // Arguments of the wrong type throw a ClassCastException here, which the catch below
            // reports as MEETING_ERROR.
            String roomId = (String) call.argument("roomId");
            String meetingName = (String) call.argument("meetingName");
            Boolean isHost = (Boolean) call.argument("isHost");
            String rawMeetingId = (String) call.argument("meetingId");
            Boolean enableCamera = (Boolean) call.argument("enableCamera");
            Boolean enableMic = (Boolean) call.argument("enableMic");
            Boolean isObserver = (Boolean) call.argument("isObserver");

            Log.d("MeetingFlutter", "【会议Flutter】启动会议 - roomId=" + roomId
                + ", isHost=" + isHost + ", isObserver=" + isObserver
                + ", enableCamera=" + enableCamera + ", enableMic=" + enableMic);

            // A missing or empty roomId is rejected before any static field changes.
            if (roomId == null || roomId.isEmpty()) {
                result.error("INVALID_ROOM", "房间ID不能为空", null);
                return;
            }

            boolean asHost = isHost != null && isHost;
            boolean observerMode = isObserver != null && isObserver;
            // The static fields are written before the join call. meetingId may be null here,
            // while MeetingInfo receives an empty string in that case.
            meetingId = rawMeetingId;
            hostSession = asHost;

            // 构建 MeetingInfo
            MeetingInfo meetingInfo = new MeetingInfo();
            meetingInfo.setRoomId(roomId);
            meetingInfo.setMeetingName(meetingName != null ? meetingName : "");
            meetingInfo.setMeetingId(rawMeetingId != null ? rawMeetingId : "");

            // 以当前用户作为主持人信息
            UserEntity hostUserEntity = null;
            // If the current user cannot be read, the failure is only logged. The meeting still
            // proceeds without a host ID or name, and hostUid keeps its earlier value.
            try {
                hostUserEntity = MyApplication.getApp(this)
                    .getAppHelper().getCurrentUser();
            } catch (Exception e) {
                Log.w("MeetingFlutter", "获取用户信息失败", e);
            }

            if (hostUserEntity != null) {
                // The current user is recorded as host in MeetingInfo and in hostUid even when
                // isHost is false; asHost is passed separately to the join call.
                meetingInfo.setHostId(hostUserEntity.getUser_uid());
                meetingInfo.setHostName(hostUserEntity.getNickname());
                hostUid = hostUserEntity.getUser_uid();
            }

            // Observer mode ignores isHost, enableCamera and enableMic. In normal mode a null
            // camera or mic flag counts as on: {enableCamera: false} turns the camera off, and an
            // absent enableMic leaves the mic on.
            if (observerMode) {
                // Observer 模式加入
                Log.d("MeetingFlutter", "【会议Flutter】Observer 模式加入: " + roomId);
                MeetingController.joinAsObserver(this, meetingInfo);
            } else {
                // 正常会议模式：传递主持人、摄像头与麦克风状态
                MeetingController.joinMeetingWithHostControl(
                    this,
                    meetingInfo,
                    asHost,
                    enableCamera == null || enableCamera,
                    enableMic == null || enableMic
                );
            }

            // success is sent as soon as the join call returns, without waiting for the meeting
            // itself to connect.
            result.success(null);
        } catch (Exception e) {
            Log.e("MeetingFlutter", "【会议Flutter】启动会议异常: " + e.getMessage(), e);
            result.error("MEETING_ERROR", "启动会议失败: " + e.getMessage(), null);
        }
    }

    /**
     * 处理删除会议
     * 调用 MeetingManager.deleteMeeting，回调通知 Flutter
     */
    private void handleDeleteMeeting(MethodCall call, MethodChannel.Result result) {
        try {
            // This local shadows the static meetingId, so deleting a meeting never changes the
            // value returned by getMeetingId.
            String meetingId = (String) call.argument("meetingId");
            String hostId = (String) call.argument("hostId");

            Log.d("MeetingFlutter", "【会议Flutter】删除会议 - meetingId=" + meetingId + ", hostId=" + hostId);

            if (meetingId == null || meetingId.isEmpty()) {
                result.error("INVALID_ID", "会议ID不能为空", null);
                return;
            }

            // A failure reported by MeetingManager comes back to Flutter as success(false), not as
            // an error, so Dart always receives a boolean. Only an exception thrown while starting
            // the request produces DELETE_ERROR.
            MeetingManager.getInstance(this).deleteMeeting(
                meetingId,
                hostId,
                new MeetingManager.ResultCallback() {
                    public void onDeleteSuccess(Void data) {
                        Log.d("MeetingFlutter", "【会议Flutter】会议删除成功: " + meetingId);
                        // 切到主线程回调 Flutter
                        runOnUiThread(() -> result.success(true));
                    }

                    @Override
                    public void onError(String error) {
                        Log.e("MeetingFlutter", "【会议Flutter】会议删除失败: " + error);
                        runOnUiThread(() -> result.success(false));
                    }

                    @Override
                    public void onSuccess(Object data) {
                        // onSuccess hands its result on to onDeleteSuccess, so both success paths
                        // reply true.
                        onDeleteSuccess((Void) data);
                    }
                }
            );
        } catch (Exception e) {
            Log.e("MeetingFlutter", "【会议Flutter】删除会议异常: " + e.getMessage(), e);
            result.error("DELETE_ERROR", "删除会议失败: " + e.getMessage(), null);
        }
    }

    // ==================== 分享会议到聊天 ====================

    private void handleShareMeeting(MethodCall call, MethodChannel.Result result) {
        try {
            // fastjson re-serialises the Flutter arguments, and MeetingMessage.parse validates the
            // JSON; a null result means the data was rejected. The raw JSON string, not the parsed
            // object, becomes the message body.
            String rawMeetingMessage = JSON.toJSONString(call.arguments);
            Object meetingMessage = MeetingMessage.parse(rawMeetingMessage);
            if (meetingMessage == null) {
                result.error("INVALID_MEETING", "会议分享数据无效", null);
                return;
            }

            UserEntity user = MyApplication.getApp(this).getAppHelper().getCurrentUser();
            // With no current user the sender UID and nickname are empty strings, but the share
            // still goes ahead.
            Message message = new Message(
                    user == null ? "" : user.getUser_uid(),
                    user == null ? "" : user.getNickname(),
                    CommonUtils.getCurrentTime(),
                    rawMeetingMessage,
                    11
            );
            // success(true) only means the forward-target picker was opened, not that any message
            // was sent.
            Intent intent = ForwardTargetFlutterActivity.createMessageIntent(this, message, 0);
            startActivity(intent);
            result.success(true);
        } catch (Exception e) {
            Log.e("MeetingFlutter", "【会议分享】打开聊天目标选择失败", e);
            result.error("SHARE_FAILED", e.getMessage(), null);
        }
    }

    /**
     * 处理获取当前用户信息
     */
    private void handleGetUserInfo(MethodChannel.Result result) {
        // The reply is always a success. The map is empty when there is no current user or when
        // reading the user throws.
        Map<String, Object> userInfo = new HashMap<>();

        try {
            // 获取当前用户信息
            UserEntity user = MyApplication.getApp(this).getAppHelper().getCurrentUser();
            if (user != null) {
                String uid = user.getUser_uid();
                String nickname = user.getNickname();
                userInfo.put("uid", uid != null ? uid : "");
                // An empty or null nickname falls back to a prefix plus the UID. For example, UID
                // 42 with no nickname gives "用户42".
                userInfo.put("nickname", nickname != null && !nickname.isEmpty() ? nickname : "用户" + uid);
                String avatarUrl = AvatarCache.buildAvatarUrl(uid);
                userInfo.put("avatar", avatarUrl != null ? avatarUrl : "");
                Log.d("MeetingFlutter", "【会议Flutter】用户信息: uid=" + uid + ", nickname=" + nickname);
            } else {
                Log.w("MeetingFlutter", "【会议Flutter】用户信息为空");
            }
        } catch (Exception e) {
            Log.e("MeetingFlutter", "【会议Flutter】获取用户信息失败: " + e.getMessage());
        }

        result.success(userInfo);
    }

    /**
     * 将好友加载移到后台线程，避免阻塞主线程。
     */
    private void fetchFriendsAsync(MethodChannel.Result result) {
        // A single-thread executor handles concurrent getFriends calls one after another, in the
        // order they arrive.
        executor.execute(() -> {
            List<Map<String, Object>> friendList = new ArrayList<>();
            try {
                FriendCache friendCache = MyApplication.getApp(this).getAppHelper().getFriendCache();
                if (friendCache != null && friendCache.getContactsSnapshot() != null) {
                    java.util.List<UserEntity> friends = friendCache.getContactsSnapshot().getFriendList();
                    if (friends != null && !friends.isEmpty()) {
                        // 通过 FriendListItem 获取好友及其首字母
                        List<FriendListItem> friendItems = FriendListItem.fromUserEntities(
                                new java.util.ArrayList<>(friends));
                        for (FriendListItem item : friendItems) {
                            UserEntity friend = item.getUserEntity();
                            // Null text fields become empty strings, so Dart always receives
                            // strings for uid, nickname, remarkName, avatarUrl and firstLetter,
                            // plus a boolean for isOnline.
                            String uid = friend.getUser_uid() != null ? friend.getUser_uid() : "";
                            String nickname = friend.getNickname() != null ? friend.getNickname() : "";
                            String remarkName = friend.getFriendRemark() != null ? friend.getFriendRemark() : "";
                            String avatarUrl = AvatarCache.buildAvatarUrl(uid);
                            Map<String, Object> friendMap = new HashMap<>();
                            friendMap.put("uid", uid);
                            friendMap.put("nickname", nickname);
                            friendMap.put("remarkName", remarkName);
                            friendMap.put("avatarUrl", avatarUrl != null ? avatarUrl : "");
                            friendMap.put("firstLetter", item.getSectionLetter() != null ? item.getSectionLetter() : "");
                            friendMap.put("isOnline", friend.isOnline());
                            friendList.add(friendMap);
                        }
                    }
                }
            } catch (Exception e) {
                // Friends added before the exception stay in friendList, so the reply can carry a
                // partial list.
                Log.e("MeetingFlutter", "handleGetFriends failed: " + e.getMessage(), e);
            }
            // The response always has the shape {friends: [...]}, and the list may be empty.
            Map<String, Object> response = new HashMap<>();
            response.put("friends", friendList);
            // Post completion back to the Flutter platform thread so the plugin
            // can safely invoke the channel.
            runOnUiThread(() -> result.success(response));
        });
    }
}
