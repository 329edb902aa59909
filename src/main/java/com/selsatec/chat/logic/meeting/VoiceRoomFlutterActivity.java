/*
 * Hosts the voice-room Flutter screen in its own activity and bridges it to native meeting, audio,
 * keep-alive and screen-share services. The static start and bringToFront either reuse the live
 * instance or launch a new one, and the meeting map is cached so the activity can be rebuilt from
 * it. Dart talks to it over two method channels: one reads and writes SharedPreferences, and the
 * other joins meetings after permission checks, drives the mini-window and keep-alive state, and
 * starts or stops the screen-share foreground service. Lifecycle callbacks use the shared static
 * flags to switch between full-screen and minimized states and to tear everything down when the
 * activity really finishes. Screen-share start calls are tracked as generation-numbered requests.
 * Each is answered once, by a state listener, by a 10-second timeout, or on destroy.
 */
package com.selsatec.chat.logic.meeting;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.avatar.AvatarCache;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.more.MyFlutterFragment;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.RenderMode;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 承载 Flutter 语音房 UI 的独立 FlutterActivity。
 * <p>
 * 最小化时把 MainActivity 拉到前台，本页转入迷你浮窗状态。
 */
public class VoiceRoomFlutterActivity extends FlutterActivity {

    private static final String TAG = "VoiceRoomFlutter";
    /**
     * The same key is used twice: start() writes the meeting map under it, and onCreate reads it
     * back from the launching intent.
     */
    private static final String DATA_KEY = "voice_room_data";

    /** 当前活跃实例 */
    @Nullable
    private static volatile VoiceRoomFlutterActivity sInstance;

    /** 保存 Intent 传入的数据，Intent 中没有数据时兜底使用 */
    @Nullable
    private static volatile HashMap cachedData;

    /** 是否处于迷你浮窗（最小化）状态 */
    public static volatile boolean pendingMiniWindow;
    /** 会议标题（迷你浮窗显示用） */
    public static volatile String meetingTitle = "";
    /** 是否为旁听者 */
    public static volatile boolean isListener;
    /** 原生多人音频是否接管中 */
    public static volatile boolean nativeAudioActive;
    /** 是否直播中 */
    public static volatile boolean isLive;
    /** 主播头像 URL */
    public static volatile String hostAvatar = "";

    /** MethodChannel */
    private MethodChannel methodChannel;

    /** Intent 传入的数据 */
    private HashMap initialData;

    /** 语音房 ID */
    @Nullable
    private String roomId;

    /** 是否为主持人 */
    private boolean isHost;

    /** 是否为语音房（纯音频） */
    private boolean isVoiceRoomAudio;

    /** 暂存的 Result —— 权限请求期间使用 */
    @Nullable
    private MethodChannel.Result pendingResult;

    /** Jitsi 事件广播接收器 */
    @Nullable
    private BroadcastReceiver jitsiEventReceiver;

    /**
     * Holds screen-share start requests that have not been answered yet. Each request adds itself
     * in startScreenShareService and removes itself in tryFinish, and onDestroy fails any request
     * still in the set. The linked set keeps insertion order for that loop.
     */
    private final Set<FgsStartRequest> pendingRequests = new LinkedHashSet<>();
    /**
     * Main-looper handler that posts request timeouts and cross-thread work. tryFinish removes
     * timeouts through this same handler, so it must be the handler that posted them.
     */
    private final Handler mainHandler = new Handler(android.os.Looper.getMainLooper());

    /**
     * 即将启动 Jitsi 时置 true，避免 onStop 把它误判为用户切走。
     */
    private volatile boolean launchingJitsi = false;
    /**
     * minimize 时置 true，下一次 onResume 时再完成最小化。
     */
    private volatile boolean minimizeOnResume = false;

    // ==================== 静态入口 ====================

    public static boolean isActive() {
        // Also counts as active when no instance exists but the mini flag is still set. This
        // happens when the activity was destroyed without finishing while minimized, because
        // onDestroy clears the flag only on a real finish.
        boolean active = sInstance != null || pendingMiniWindow;
        Log.d(TAG, "【VoiceRoom】isActive=" + active + ", sInstance=" + (sInstance != null ? "YES" : "nil")
                + ", pendingMini=" + pendingMiniWindow);
        return active;
    }

    /**
     * Launches at most one live instance. If one exists it is brought forward and the new data is
     * dropped. Otherwise the data is cached before the launch so onCreate can fall back on it, and
     * NEW_TASK lets a non-activity context start the activity.
     */
    public static void start(Context context, HashMap data) {
        Log.d(TAG, "【VoiceRoom】start() called, sInstance=" + (sInstance != null ? "YES" : "nil")
                + ", dataKeys=" + (data != null ? (Object) data.keySet() : "null"));
        if (sInstance != null) {
            Log.d(TAG, "【VoiceRoom】already active, bringing to front");
            bringToFront(context);
            return;
        }
        cachedData = data;
        Intent intent = new Intent(context, VoiceRoomFlutterActivity.class);
        intent.putExtra(DATA_KEY, data);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        Log.d(TAG, "【VoiceRoom】startActivity sent");
    }

    /**
     * There are three cases, and each clears the mini flag. With a live instance, it is re-shown
     * by an intent that carries no extras. Without one, the room is restarted from cachedData.
     * With neither, nothing happens.
     */
    public static void bringToFront(Context context) {
        Log.d(TAG, "【VoiceRoom】bringToFront, sInstance=" + (sInstance != null ? "YES" : "nil")
                + ", hasCachedData=" + (cachedData != null));
        if (sInstance != null) {
            Intent intent = new Intent(context, VoiceRoomFlutterActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            pendingMiniWindow = false;
            return;
        }
        if (cachedData != null) {
            Log.d(TAG, "【VoiceRoom】sInstance lost, restarting with cached data");
            pendingMiniWindow = false;
            // sInstance is null on this path, so start() takes its launch branch and cannot come
            // back here.
            start(context, cachedData);
            return;
        }
        Log.w(TAG, "【VoiceRoom】bringToFront: no instance and no cached data, ignoring");
        pendingMiniWindow = false;
    }

    // ==================== 生命周期 ====================

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published right after super.onCreate so the static entry points see this instance while
        // it is still being set up.
        sInstance = this;
        setupWindow();

        // 优先从 Intent 读取，兜底用 cachedData
        Intent intent = getIntent();
        // The intent extra wins over the cache. getSerializableExtra returns the same HashMap that
        // start() put in.
        if (intent != null && intent.hasExtra(DATA_KEY)) {
            //noinspection unchecked
            initialData = (HashMap) intent.getSerializableExtra(DATA_KEY);
        }
        // Used when the intent has no extra, for example when the activity is recreated from a
        // launch that came without data.
        if (initialData == null && cachedData != null) {
            initialData = cachedData;
        }

        // 只有带会议数据时才继续；否则（如从最近任务重新拉起）直接关闭
        boolean hasValidData = initialData != null
                && initialData.containsKey("meeting");
        // A map without a "meeting" key counts as no session. In that case sInstance is cleared
        // before finish() so isActive() and start() do not treat the closing activity as live.
        if (hasValidData) {
            // 用会议数据预填充迷你浮窗状态，minimize 调用时会再覆盖
            seedMiniState();
            Log.d(TAG, "【VoiceRoom】Activity created, initialData=keys=" +
                    initialData.keySet() + ", hasMeeting=" + initialData.containsKey("meeting"));
        } else {
            Log.w(TAG, "【VoiceRoom】no valid session data, closing immediately (likely re-launched from recents)");
            sInstance = null;
            finish();
        }
    }

    @Override
    public String getDartEntrypointFunctionName() {
        // The engine runs this Dart entrypoint instead of main, so the voice-room UI boots its own
        // Dart app.
        return "voiceRoomMain";
    }

    @Override
    public RenderMode getRenderMode() {
        // Renders Flutter into a SurfaceView rather than a TextureView.
        return RenderMode.surface;
    }

    /**
     * Both channels share the engine's binary messenger. Only the voiceroom channel is kept in a
     * field, because native code also calls into Dart through it (onBackPressed, onVoiceRoomEvent)
     * and onDestroy detaches it.
     */
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // 注册 finance 通道（SharedPreferences）
        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.selsatec.chat/finance"
        ).setMethodCallHandler((call, result) -> handleFinanceCall(call, result));

        // 注册 VoiceRoom MethodChannel
        methodChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.selsatec.chat/voiceroom"
        );

        methodChannel.setMethodCallHandler(
                (call, result) -> handleVoiceRoomCall(call, result)
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1001 is the RECORD_AUDIO request sent by startMeeting or by the retry button. Code
        // 1002 is the POST_NOTIFICATIONS request sent by requestNotificationAndStart. Any other
        // code is ignored here.
        if (requestCode == 1001) {
            // RECORD_AUDIO 权限结果
            boolean granted = grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (granted) {
                Log.d(TAG, "【VoiceRoom】RECORD_AUDIO 权限已授权，检查通知权限");
                // 继续请求通知权限
                requestNotificationAndStart();
            } else {
                Log.w(TAG, "【VoiceRoom】RECORD_AUDIO 权限被拒绝");
                // After a denial, a false rationale flag is taken to mean the user chose not to be
                // asked again. The dialog then offers the settings page instead of a new request.
                boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.RECORD_AUDIO);
                showPermissionRationale(!shouldShow);
            }
        } else if (requestCode == 1002) {
            // POST_NOTIFICATIONS 权限结果
            boolean granted = grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED;
            Log.d(TAG, "【VoiceRoom】POST_NOTIFICATIONS 权限结果: " + (granted ? "授权" : "拒绝，忽略继续"));

            // 无论是否授权，都继续启动 Jitsi
            if (pendingResult != null) {
                launchJitsi(roomId, isHost, isVoiceRoomAudio, pendingResult);
                // Resets the stored arguments and result so a later permission callback cannot
                // launch the same call a second time.
                clearPendingCall();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // 把返回键转发给 Flutter，原生不做额外操作
        if (methodChannel != null) {
            // Back presses go only to Dart. super is not called, so the activity is neither
            // finished nor moved back here, and leaving is up to Dart through minimize or
            // closeVoiceRoom.
            methodChannel.invokeMethod("onBackPressed", null, new MethodChannel.Result() {
                @Override
                public void success(@Nullable Object result) {
                    if (result instanceof Boolean) {
                        ((Boolean) result).booleanValue();
                    }
                }

                @Override
                public void error(String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                }

                @Override
                public void notImplemented() {
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "【VoiceRoom】onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "【VoiceRoom】onResume, pendingMini=" + pendingMiniWindow);
        // Any Jitsi launch in progress is over once this screen is resumed again, so the next
        // onStop can auto-minimize.
        launchingJitsi = false;

        // minimize 未能立即完成时，回到本页后再进入迷你浮窗并切回主 task
        if (minimizeOnResume) {
            // Finishes a minimize that was postponed while the overlay-permission screen was open:
            // it sets the mini state, starts keep-alive with the mini window, keeps the task in
            // recents and brings the main task forward. The return skips the restore branch below.
            minimizeOnResume = false;
            pendingMiniWindow = true;
            startKeepAlive(true);
            setTaskVisible(true);
            bringMainToFront();
            return;
        }

        // 用户重新进入会议：取消迷你浮窗
        pendingMiniWindow = false;
        VoiceRoomKeepAliveService.dismissOverlay();
        setTaskVisible(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "【VoiceRoom】onStop, isFinishing=" + isFinishing() +
                ", pendingMini=" + pendingMiniWindow +
                ", launchingJitsi=" + launchingJitsi);

        // 用户主动切换（recents / home / lock screen）时自动进入迷你浮窗状态。
        if (!isFinishing() && !pendingMiniWindow && !launchingJitsi) {
            pendingMiniWindow = true;
            // 补全 meetingTitle，避免空字符串
            if (meetingTitle.isEmpty()) {
                meetingTitle = "语音房间";
            }
            startKeepAlive(true);
            setTaskVisible(true);
            Log.d(TAG, "【VoiceRoom】auto-mini: task switched away, setting pendingMiniWindow");
        }
        // Cleared after every stop so the launch flag excuses only the stop that the launch itself
        // caused.
        launchingJitsi = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "【VoiceRoom】onNewIntent (singleTask re-entry), pendingMini was " + pendingMiniWindow);
        // 重入时清除迷你浮窗标记
        pendingMiniWindow = false;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "【VoiceRoom】onDestroy, isFinishing=" + isFinishing() +
                ", sInstance=" + (sInstance == this ? "this" : "other"));

        // The snapshot is taken first, so the decision to stop and the generation passed to
        // requestStop reflect the state before the pending requests are failed below.
        ScreenShareForegroundServiceState state = VoiceRoomScreenShareForegroundService.getState();
        ScreenShareForegroundServiceState.StateSnapshot snapshot = state.snapshot();
        boolean startWasActive = ScreenShareStartTracker.isStartActive(
                !pendingRequests.isEmpty(),
                snapshot
        );
        // Iterates over a copy because finishWithError calls tryFinish, which removes each request
        // from pendingRequests. Iterating the set directly while it shrinks would throw
        // ConcurrentModificationException.
        List<FgsStartRequest> requests = new ArrayList<>(pendingRequests);
        for (FgsStartRequest request : requests) {
            request.finishWithError(
                    "ACTIVITY_DESTROYED",
                    "语音房页面销毁，屏幕共享前台服务启动已取消",
                    buildScreenShareState()
            );
        }
        // The service is stopped only if a start was in flight and beginStop agrees that a stop is
        // needed. Errors are logged so the rest of onDestroy still runs.
        if (startWasActive
                && state.beginStop().shouldStop()) {
            try {
                VoiceRoomScreenShareForegroundService.requestStop(getApplicationContext(), snapshot.getGeneration());
            } catch (Throwable t) {
                Log.w(TAG, "Activity 销毁时 stop FGS 失败", t);
            }
        }

        // 解除 Flutter 通道监听
        if (methodChannel != null) {
            // Detaches the Dart handler so calls arriving after destroy no longer reach this
            // activity.
            methodChannel.setMethodCallHandler(null);
            methodChannel = null;
        }
        unregisterJitsiReceiver();
        // Only the current instance clears the shared state, because a newer instance may already
        // have replaced sInstance. On a real finish it also drops the cache and mini flags, stops
        // keep-alive and ends the room. A system destroy keeps cachedData so bringToFront can
        // restart the room.
        if (sInstance == this) {
            sInstance = null;
            if (isFinishing()) {
                cachedData = null;
                pendingMiniWindow = false;
                minimizeOnResume = false;
                stopKeepAlive();
                MeetingController.endActiveVoiceRoom();
            }
        }
        super.onDestroy();
    }

    /**
     * Draws edge to edge: the status bar takes the same dark color as getBackgroundColor and the
     * navigation bar is transparent. Returns early if the window is not available yet.
     */
    private void setupWindow() {
        Window window = getWindow();
        if (window == null) return;

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(getBackgroundColor());
        window.setNavigationBarColor(Color.TRANSPARENT);

        // From Android Q, the contrast scrim is turned off so the transparent bars are not tinted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
            window.setStatusBarContrastEnforced(false);
        }

        // From Android R, content is laid out behind the system bars, and clearing both
        // light-appearance bits gives light bar icons on the dark background. Older versions get
        // the same layout through the legacy system-UI flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            android.view.WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.setSystemBarsAppearance(
                        0,
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                );
            }
        } else {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
    }

    // ==================== minimize / close ====================

    /**
     * 把主 task（MainActivity）拉到前台，本页所在 task 退到后台。
     */
    private void bringMainToFront() {
        Log.d(TAG, "【VoiceRoom】minimize: bring main task to front (separate task), title=" + meetingTitle);
        // Starting MainActivity with NEW_TASK brings the main task forward while this activity
        // stays alive, unfinished, in its own task behind it.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Tears the room down in order: clear shared flags and the cache, stop keep-alive, exclude the
     * task from recents, end the room and unregister the receiver. sInstance is cleared before
     * finishing, so onDestroy skips its own cleanup branch for this instance. The main screen is
     * shown and this task is removed.
     */
    private void closeAndCleanup() {
        Log.d(TAG, "【VoiceRoom】closeAndCleanup called");
        pendingMiniWindow = false;
        minimizeOnResume = false;
        cachedData = null;
        stopKeepAlive();
        setTaskVisible(false);
        MeetingController.endActiveVoiceRoom();
        unregisterJitsiReceiver();
        sInstance = null;
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finishAndRemoveTask();
        Log.d(TAG, "【VoiceRoom】closed and cleaned up, sInstance=null");
    }

    /**
     * Each field is read under its snake_case key first, then its camelCase key. A title is kept
     * only if it is not blank. isLive uses a Boolean as is and otherwise compares the text form: 1
     * becomes "1" and gives true, while a missing value becomes "null" and gives false. Exceptions
     * such as a bad cast are logged, and the default title is still applied.
     */
    private void seedMiniState() {
        try {
            HashMap data = initialData;
            Object meeting = data == null ? null : data.get("meeting");
            if (meeting instanceof Map) {
                Map meetingMap = (Map) meeting;
                Object name = meetingMap.get("meeting_name");
                if (name == null) {
                    name = meetingMap.get("meetingName");
                }
                if (name != null && !name.toString().trim().isEmpty()) {
                    meetingTitle = name.toString();
                }
                Object live = meetingMap.get("is_live");
                if (live == null) {
                    live = meetingMap.get("isLive");
                }
                // Overwritten on every seed. A missing value sets isLive to false rather than
                // keeping an earlier room's value, unlike hostAvatar, which is kept when no avatar
                // is present.
                isLive = live instanceof Boolean ? (Boolean) live
                        : "true".equalsIgnoreCase(String.valueOf(live)) || "1".equals(String.valueOf(live));
                Object avatar = meetingMap.get("host_avatar");
                if (avatar == null) {
                    avatar = meetingMap.get("hostAvatar");
                }
                if (avatar != null) {
                    hostAvatar = avatar.toString();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "【VoiceRoom】seed mini state failed", e);
        }
        if (meetingTitle == null || meetingTitle.isEmpty()) {
            meetingTitle = "语音房间";
        }
    }

    /**
     * Overwrites all five shared fields from the Dart arguments. A missing Boolean becomes false
     * and a missing avatar becomes an empty string. For example, title "  " with no other
     * arguments gives the default title, and isLive, isListener and nativeAudioActive all false.
     */
    private void applyMeetingArgs(@NonNull MethodCall call) {
        String title = call.argument("title");
        Boolean listener = call.argument("isListener");
        Boolean audioActive = call.argument("nativeAudioActive");
        Boolean live = call.argument("isLive");
        String avatar = call.argument("hostAvatar");
        meetingTitle = title == null || title.trim().isEmpty() ? "语音房间" : title;
        isListener = listener != null && listener;
        nativeAudioActive = audioActive != null && audioActive;
        isLive = live != null && live;
        hostAvatar = avatar == null ? "" : avatar;
    }

    /**
     * Hands the service the current shared values, so callers update them first through
     * applyMeetingArgs or seedMiniState. Any Throwable is logged, so a failed service start never
     * breaks the lifecycle callback or channel call that asked for it.
     */
    private void startKeepAlive(boolean showMini) {
        try {
            VoiceRoomKeepAliveService.startKeepAliveService(getApplicationContext(), meetingTitle, isListener,
                    nativeAudioActive, isLive, hostAvatar, showMini);
        } catch (Throwable t) {
            Log.w(TAG, "【VoiceRoom】start keep-alive failed", t);
        }
    }

    /**
     * Errors are swallowed like in startKeepAlive, because this runs during close and destroy,
     * where the remaining cleanup must still happen.
     */
    private void stopKeepAlive() {
        try {
            VoiceRoomKeepAliveService.stopKeepAlive(getApplicationContext());
        } catch (Throwable t) {
            Log.w(TAG, "【VoiceRoom】stop keep-alive failed", t);
        }
    }

    // ==================== Jitsi 启动 ====================

    /**
     * 权限通过后接入会议。
     */
    private void launchJitsi(String roomId, boolean isHost, boolean isVoiceRoom,
                             MethodChannel.Result result) {
        // Voice rooms go through joinForVoiceRoom with a listener that turns each callback into an
        // onVoiceRoomEvent for Dart. The broadcast receiver is registered before the join so
        // events sent during the join are caught.
        if (isVoiceRoom) {
            MeetingInfo meetingInfo = new MeetingInfo();
            meetingInfo.setRoomId(roomId);

            // 补充主播 uid 与昵称
            UserEntity me = null;
            // If the current user cannot be loaded, the join goes ahead with the host id and name
            // left unset.
            try {
                me = MyApplication.getApp(this).getAppHelper().getCurrentUser();
            } catch (Exception ignored) {
            }
            if (me != null) {
                meetingInfo.setHostId(me.getUser_uid());
                meetingInfo.setHostName(me.getNickname());
            }
            registerJitsiReceiver();
            launchingJitsi = true; // 标记即将启动 Jitsi，阻止 onStop 误判
            MeetingController.joinForVoiceRoom(this, meetingInfo, isHost,
                    new MeetingController.VoiceRoomListener() {
                        @Override
                        public void onParticipantJoined(String participantId, String jwtId, String email,
                                                        String name, boolean audioMuted) {
                            // Null ids become empty strings so Dart always gets strings. The name
                            // is sent under both displayName and name.
                            Map<String, Object> data = new HashMap<>();
                            data.put("participantId", participantId != null ? participantId : "");
                            data.put("jwtId", jwtId != null ? jwtId : "");
                            data.put("email", email != null ? email : "");
                            data.put("displayName", name != null ? name : "");
                            data.put("name", name != null ? name : "");
                            data.put("audioMuted", audioMuted);
                            sendEventToFlutter("participantJoined", data);
                        }

                        @Override
                        public void onDominantSpeaker(String participantId) {
                            Map<String, Object> data = new HashMap<>();
                            data.put("userId", participantId != null ? participantId : "");
                            sendEventToFlutter("dominantSpeakerChanged", data);
                        }

                        @Override
                        public void onParticipantLeft(String participantId) {
                            Map<String, Object> data = new HashMap<>();
                            data.put("participantId", participantId != null ? participantId : "");
                            sendEventToFlutter("participantLeft", data);
                        }

                        @Override
                        public void onAudioMuted(boolean audioMuted) {
                            // Shares the mute state with getVoiceRoomMuteState and with the
                            // conferenceTerminated event through this static field.
                            MyFlutterFragment.audioMuted = audioMuted;
                            Map<String, Object> data = new HashMap<>();
                            data.put("muted", audioMuted);
                            sendEventToFlutter("muteChanged", data);
                        }

                        @Override
                        public void onError(String levels) {
                            // This callback's string argument is forwarded as levels in an
                            // audioLevelsChanged event, the same event type the receiver sends for
                            // AUDIO_LEVEL_CHANGED.
                            Map<String, Object> data = new HashMap<>();
                            data.put("levels", levels != null ? levels : "");
                            sendEventToFlutter("audioLevelsChanged", data);
                        }

                        @Override
                        public void onConferenceJoined() {
                            sendEventToFlutter("conferenceJoined", null);
                        }

                        @Override
                        public void onConferenceTerminated() {
                            // Reports the last known mute state and unregisters the receiver, so
                            // broadcasts after the conference ends are no longer forwarded.
                            Map<String, Object> data = new HashMap<>();
                            data.put("muted", MyFlutterFragment.audioMuted);
                            sendEventToFlutter("conferenceTerminated", data);
                            unregisterJitsiReceiver();
                        }
                    });
        } else {
            // Other meetings use the host-control join path. No receiver is registered and
            // launchingJitsi is not set, so an onStop caused by this launch may auto-minimize.
            MeetingInfo meetingInfo = new MeetingInfo();
            meetingInfo.setRoomId(roomId);
            MeetingController.joinMeetingWithHostControl(
                    this, meetingInfo, isHost, false, true);
        }

        // Dart is answered as soon as the join is requested, not when the conference is joined.
        // That arrives later as a conferenceJoined event.
        result.success(true);
    }

    private void registerJitsiReceiver() {
        // Registering twice is a no-op, so the receiver is never registered more than once at a
        // time.
        if (jitsiEventReceiver != null) {
            return;
        }
        jitsiEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String event = intent.getStringExtra("event");
                if (event == null) {
                    return;
                }
                Map<String, Object> data = new HashMap<>();
                switch (event) {
                    case "DOMINANT_SPEAKER_CHANGED":
                        // Unlike the listener path, a missing participantId is passed to Dart as
                        // null rather than as an empty string.
                        data.put("userId", intent.getStringExtra("participantId"));
                        sendEventToFlutter("dominantSpeakerChanged", data);
                        break;
                    case "AUDIO_MUTED_CHANGED": {
                        boolean muted = intent.getBooleanExtra("muted", false);
                        MyFlutterFragment.audioMuted = muted;
                        data.put("muted", muted);
                        sendEventToFlutter("muteChanged", data);
                        break;
                    }
                    case "AUDIO_LEVEL_CHANGED":
                        data.put("levels", intent.getStringExtra("levels"));
                        sendEventToFlutter("audioLevelsChanged", data);
                        break;
                    default:
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.selsatec.chat.JITSI_EVENT");
        // From Android 13, registration must say whether the receiver is exported.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(jitsiEventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(jitsiEventReceiver, filter);
        }
    }

    /**
     * Called from conference end, close and destroy, so it must be idempotent. An
     * IllegalArgumentException from a receiver that is already gone is ignored, and nulling the
     * field lets a later registerJitsiReceiver register again.
     */
    private void unregisterJitsiReceiver() {
        BroadcastReceiver receiver = jitsiEventReceiver;
        if (receiver == null) {
            return;
        }
        try {
            unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
        jitsiEventReceiver = null;
    }

    private void sendEventToFlutter(String type, @Nullable Map<String, Object> data) {
        // Checked here so no runnable is posted for a dying activity, and checked again on the UI
        // thread because the activity may be destroyed before the runnable runs.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Flutter requires platform-channel calls on the main thread, and callbacks may arrive on
        // other threads.
        runOnUiThread(() -> dispatchEventToFlutter(type, data));
    }

    private void dispatchEventToFlutter(String type, @Nullable Map<String, Object> data) {
        if (methodChannel == null || isFinishing() || isDestroyed()) {
            return;
        }
        // The event is flattened: type sits beside the data keys, for example {type:
        // "muteChanged", muted: true}. A data key named "type" would overwrite it.
        Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        if (data != null) {
            event.putAll(data);
        }
        try {
            methodChannel.invokeMethod("onVoiceRoomEvent", event);
        } catch (Exception e) {
            Log.w(TAG, "sendVoiceRoomEvent(" + type + ") skipped: " + e.getMessage());
        }
    }

    /**
     * 把音频路由恢复为普通媒体播放状态。
     */
    private void restoreMediaAudioState() {
        // Each step has its own try so one failure does not skip the rest. The order is: Bluetooth
        // SCO off, mode NORMAL, speakerphone off, then give up audio focus. It runs for
        // prepareLivePlaybackAudio and 600 ms after hangUpVoiceRoom.
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager == null) {
                return;
            }
            Log.d(TAG, "【VoiceRoom】restoreMediaAudioState BEGIN: mode=" + audioManager.getMode()
                    + ", speakerOn=" + audioManager.isSpeakerphoneOn()
                    + ", scoOn=" + audioManager.isBluetoothScoOn());
            try {
                if (audioManager.isBluetoothScoOn()) {
                    audioManager.setBluetoothScoOn(false);
                }
                audioManager.stopBluetoothSco();
            } catch (Exception e) {
                Log.w(TAG, "【VoiceRoom】stop SCO failed: " + e.getMessage());
            }
            try {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } catch (Exception e) {
                Log.w(TAG, "【VoiceRoom】setMode NORMAL failed: " + e.getMessage());
            }
            try {
                audioManager.setSpeakerphoneOn(false);
            } catch (Exception ignored) {
            }
            try {
                audioManager.abandonAudioFocus(null);
            } catch (Exception ignored) {
            }
            Log.d(TAG, "【VoiceRoom】restoreMediaAudioState END: mode=" + audioManager.getMode()
                    + ", speakerOn=" + audioManager.isSpeakerphoneOn()
                    + ", scoOn=" + audioManager.isBluetoothScoOn());
        } catch (Exception e) {
            Log.w(TAG, "【VoiceRoom】restoreMediaAudioState failed: " + e.getMessage());
        }
    }

    // ==================== Flutter 方法通道 ====================

    private Object getPreference(String key, @Nullable Object defaultValue, String type) {
        try {
            SharedPreferences sp = getSharedPreferences("flutter_prefs", MODE_PRIVATE);
            switch (type) {
                case "string":
                    return sp.getString(key, defaultValue != null ? defaultValue.toString() : "");
                case "bool":
                    return sp.getBoolean(key, defaultValue != null && Boolean.parseBoolean(defaultValue.toString()));
                case "int":
                    return sp.getInt(key, defaultValue != null ? Integer.parseInt(defaultValue.toString()) : 0);
                default:
                    return defaultValue;
            }
        } catch (Exception e) {
            Log.w(TAG, "getPreference failed: " + e.getMessage());
            return defaultValue;
        }
    }

    /**
     * commit() writes synchronously, so a getPreference right after sees the value. A null value
     * with type bool or int throws before the commit and nothing is saved. An unknown type commits
     * an empty edit.
     */
    private void savePreference(String key, Object value, String type) {
        try {
            android.content.SharedPreferences.Editor e = getSharedPreferences("flutter_prefs", MODE_PRIVATE).edit();
            if ("string".equals(type)) {
                e.putString(key, value != null ? value.toString() : "");
            } else if ("bool".equals(type)) {
                e.putBoolean(key, Boolean.parseBoolean(value.toString()));
            } else if ("int".equals(type)) {
                e.putInt(key, Integer.parseInt(value.toString()));
            }
            // 同步提交，确保随后读取时可见
            e.commit();
            Log.d(TAG, "【SharedPref】保存: key=" + key);
        } catch (Exception e) {
            Log.w(TAG, "savePreference failed: " + e.getMessage());
        }
    }

    /**
     * savePreference only logs its failures, so Dart gets true even when nothing was stored.
     * Unknown methods get notImplemented.
     */
    private void handleFinanceCall(@NonNull MethodCall call,
                                   @NonNull MethodChannel.Result result) {
        if ("getPreference".equals(call.method)) {
            String key = call.argument("key");
            Object defaultValue = call.argument("defaultValue");
            String type = call.argument("type");
            Object val = getPreference(key, defaultValue, type);
            result.success(val);
        } else if ("savePreference".equals(call.method)) {
            String key = call.argument("key");
            Object value = call.argument("value");
            String type = call.argument("type");
            savePreference(key, value, type);
            result.success(true);
        } else {
            result.notImplemented();
        }
    }

    private void handleVoiceRoomCall(@NonNull MethodCall call,
                                     @NonNull MethodChannel.Result result) {
        Log.d(TAG, "【VoiceRoom】MethodChannel call: " + call.method);

        switch (call.method) {
            case "launchMeeting":
                // Replies later, after the permission dialogs, or with an INVALID_ROOM error.
                startMeeting(call, result);
                break;

            case "setKeepScreenOn":
                // Window flags are changed on the UI thread. Dart is answered at once, without
                // waiting for the change.
                runOnUiThread(this::keepScreenOn);
                result.success(null);
                break;

            case "clearKeepScreenOn":
                runOnUiThread(this::clearKeepScreenOn);
                result.success(null);
                break;

            case "setScreenShareTaskVisible": {
                Boolean visible = call.argument("visible");
                // true keeps the task in recents. false or a missing value excludes it.
                runOnUiThread(() -> setScreenShareTaskVisible(visible));
                result.success(true);
                break;
            }

            case "prepareLivePlaybackAudio":
                restoreMediaAudioState();
                result.success(true);
                break;

            case "getVoiceRoomParticipants":
                // Replies asynchronously, with a list or with an empty list on timeout or error.
                fetchParticipants(result);
                break;

            case "getUserInfo":
                loadUserInfo(result);
                break;

            case "getFriends":
                // 占位实现：返回空好友列表
                result.success(new java.util.HashMap<String, Object>() {{
                    put("friends", new java.util.ArrayList<>());
                }});
                break;

            case "setAudioMuted": {
                Boolean muted = call.argument("muted");
                // With no active manager the call does nothing but still replies, so Dart cannot
                // tell whether the mute was applied.
                JitsiMeetManager mgr = MeetingController.activeManager;
                if (mgr != null) {
                    mgr.setAudioMuted2(muted != null && muted);
                }
                result.success(null);
                break;
            }

            case "getInitialData":
                // Works on a copy so the override never changes initialData. The local flag can
                // only force useLiveKitVoiceRoom to true; it never sets it to false.
                HashMap<String, Object> data = initialData != null ? new HashMap<>(initialData) : new HashMap<>();

                // 本地灰度：voice_room_v2=true 时强制走 LiveKit V2
                android.content.SharedPreferences sp =
                        getSharedPreferences("flutter_prefs", MODE_PRIVATE);
                if (sp.getBoolean("voice_room_v2", false)) {
                    data.put("useLiveKitVoiceRoom", true);
                    Log.d(TAG, "【VoiceRoom】getInitialData: 本地灰度 voice_room_v2=true 覆盖，强制 LiveKit V2");
                }

                Log.d(TAG, "【VoiceRoom】getInitialData: keys=" + data.keySet() +
                        ", useLiveKitVoiceRoom=" + data.get("useLiveKitVoiceRoom"));
                result.success(data);
                break;

            case "startVoiceRoomKeepAlive":
                applyMeetingArgs(call);
                // A missing showMini is treated as false, so keep-alive runs without the mini
                // window.
                Boolean showMini = call.argument("showMini");
                startKeepAlive(showMini != null && showMini);
                result.success(true);
                break;

            case "stopVoiceRoomKeepAlive":
                stopKeepAlive();
                result.success(true);
                break;

            case "hangUpVoiceRoom":
                MeetingController.endActiveVoiceRoom();
                // Audio routing is restored 600 ms after the room ends, on the main thread. Dart
                // is answered right away.
                new Handler(Looper.getMainLooper()).postDelayed(
                        this::restoreMediaAudioState, 600);
                result.success(null);
                break;

            case "updateMiniWindowState":
                applyMeetingArgs(call);
                result.success(true);
                break;

            case "getVoiceRoomMuteState": {
                HashMap<String, Object> r = new HashMap<>();
                r.put("muted", MyFlutterFragment.audioMuted);
                result.success(r);
                break;
            }

            case "startScreenShareForegroundService":
                // The three screen-share calls run on the main thread, which pendingRequests and
                // the finished flag rely on. Each one answers Dart itself.
                runOnMainThread(() -> startScreenShareService(result));
                break;

            case "isScreenShareForegroundServiceReady":
                runOnMainThread(() -> sendScreenShareReady(result));
                break;

            case "stopScreenShareForegroundService":
                runOnMainThread(() -> stopScreenShareService(result));
                break;

            case "minimize":
                // Dart 通知进入最小化状态
                applyMeetingArgs(call);
                pendingMiniWindow = true;
                startKeepAlive(true);
                setTaskVisible(true);
                // If overlays are not allowed and requestOverlayPermission returns true, the
                // switch to the main task is put off until onResume. If it returns false, the code
                // goes on to bring the main task forward without the permission.
                if (!VoiceRoomKeepAliveService.canDrawOverlays(this)
                        && VoiceRoomKeepAliveService.requestOverlayPermission(this)) {
                    minimizeOnResume = true;
                    result.success(null);
                    break;
                }
                bringMainToFront();
                result.success(null);
                break;

            case "closeVoiceRoom":
                // Dart is answered before the close runs on the UI thread.
                runOnUiThread(this::closeAndCleanup);
                result.success(null);
                break;

            case "endConferenceForAll":
                // Ends the room the same way hangUpVoiceRoom does, but without the later audio
                // restore.
                MeetingController.endActiveVoiceRoom();
                result.success(null);
                break;

            case "kickVoiceRoomParticipant": {
                String kickParticipantId = call.argument("participantId");
                // Calls the static emitEvent of the Jitsi ReactInstanceManagerHolder through
                // reflection, passing the event name and a React bridge map with the participant
                // id. A blank id is skipped, failures are only logged, and Dart always gets null.
                if (kickParticipantId != null && !kickParticipantId.trim().isEmpty()) {
                    try {
                        java.lang.reflect.Method emitMethod = Class.forName("org.jitsi.meet.sdk.ReactInstanceManagerHolder")
                                .getDeclaredMethod("emitEvent", String.class, Object.class);
                        emitMethod.setAccessible(true);
                        WritableMap kickEvent = Arguments.createMap();
                        kickEvent.putString("participantId", kickParticipantId);
                        emitMethod.invoke(null, "org.jitsi.meet.KICK_PARTICIPANT", kickEvent);
                    } catch (Exception e) {
                        Log.e(TAG, "kickVoiceRoomParticipant failed", e);
                    }
                }
                result.success(null);
                break;
            }

            case "muteVoiceRoomParticipant": {
                String muteParticipantId = call.argument("participantId");
                // Same reflective emit as the kick case, with the mute event name.
                if (muteParticipantId != null && !muteParticipantId.trim().isEmpty()) {
                    try {
                        java.lang.reflect.Method emitMethod = Class.forName("org.jitsi.meet.sdk.ReactInstanceManagerHolder")
                                .getDeclaredMethod("emitEvent", String.class, Object.class);
                        emitMethod.setAccessible(true);
                        WritableMap muteEvent = Arguments.createMap();
                        muteEvent.putString("participantId", muteParticipantId);
                        emitMethod.invoke(null, "org.jitsi.meet.MUTE_PARTICIPANT", muteEvent);
                    } catch (Exception e) {
                        Log.e(TAG, "muteVoiceRoomParticipant failed", e);
                    }
                }
                result.success(null);
                break;
            }

            default:
                result.notImplemented();
                break;
        }
    }

    private void startScreenShareService(@NonNull MethodChannel.Result result) {
        // A destroyed or finishing activity answers at once with an error, so no request is left
        // waiting that onDestroy would never fail.
        if (isFinishing() || isDestroyed()) {
            result.error("ACTIVITY_DESTROYED", "语音房页面已销毁，无法启动屏幕共享服务", null);
            return;
        }

        ScreenShareForegroundServiceState state =
                VoiceRoomScreenShareForegroundService.getState();
        ScreenShareForegroundServiceState
                .StartResult startResult = state.beginStart();
        // beginStart gives this attempt its generation. The request listens only for that number,
        // and newer numbers cancel it.
        long generation = startResult.getGeneration();
        FgsStartRequest request = new FgsStartRequest(generation, result);
        pendingRequests.add(request);
        state.addListener(request.stateListener);
        // The listener and the 10-second timeout are armed before the current snapshot is checked,
        // so a state that is already READY, FAILED or STOPPED finishes the request right away.
        mainHandler.postDelayed(request.timeoutRunnable, 10_000L);

        request.handleState(state.snapshot());
        // If beginStart reports that no start is needed, the request only waits for state changes
        // or the timeout.
        if (request.finished || !startResult.shouldStart()) {
            return;
        }

        try {
            VoiceRoomScreenShareForegroundService.requestStart(getApplicationContext(), generation);
        } catch (Throwable t) {
            String errorClass = t.getClass().getName();
            // The Throwable's class name and whether it is a SecurityException are turned into an
            // error code. The code is put at the start of the message passed to failStart, which
            // is the prefix mapFgsError later reads back.
            String code = ScreenShareStartTracker.mapStartError(
                    errorClass,
                    t instanceof SecurityException
            );
            String message = code + ": " + t.getClass().getSimpleName() + ": "
                    + (t.getMessage() == null ? "无法启动前台服务" : t.getMessage());
            Log.e(TAG, "请求启动 FGS 失败: code=" + code
                    + ", sdk=" + Build.VERSION.SDK_INT
                    + ", generation=" + generation
                    + ", state=" + state.snapshot().getStatus(), t);
            // Dart is not answered here. The request stays open until a state update or the
            // timeout finishes it.
            state.failStart(generation, message);
        }
    }

    private void stopScreenShareService(@NonNull MethodChannel.Result result) {
        ScreenShareForegroundServiceState state =
                VoiceRoomScreenShareForegroundService.getState();
        // The generation is read before beginStop, so requestStop targets the generation that was
        // current when the stop was asked for.
        long generation = state.snapshot().getGeneration();
        ScreenShareForegroundServiceState.StopResult stopResult = state.beginStop();
        try {
            if (stopResult.shouldStop()) {
                VoiceRoomScreenShareForegroundService.requestStop(getApplicationContext(), generation);
            }
            // Dart gets true whether or not a stop was actually needed. Only a thrown requestStop
            // turns into FGS_STOP_FAILED, with the current state as details.
            result.success(true);
        } catch (Throwable t) {
            result.error(
                    "FGS_STOP_FAILED",
                    t.getMessage() == null ? "停止屏幕共享前台服务失败" : t.getMessage(),
                    buildScreenShareState()
            );
        }
    }

    static int getBackgroundColor() {
        // Dark background color shared by the status bar in setupWindow.
        return Color.rgb(17, 24, 39);
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void clearKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void setScreenShareTaskVisible(@Nullable Boolean visible) {
        // A missing argument is treated as false, which excludes the task from recents.
        setTaskExcludedFromRecents(visible != null && visible);
    }

    private void setTaskVisible(boolean visible) {
        setTaskExcludedFromRecents(visible);
    }

    /**
     * visible 为 false 时把本 task 从最近任务中隐藏。
     */
    private void setTaskExcludedFromRecents(boolean visible) {
        // Finds this app's task whose id matches this activity's task and sets exclude to the
        // opposite of visible. For example, visible false excludes the task from recents. If no
        // task matches, only a warning is logged.
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (manager == null) return;

            for (ActivityManager.AppTask appTask : manager.getAppTasks()) {
                ActivityManager.RecentTaskInfo taskInfo = appTask.getTaskInfo();
                if (taskInfo != null && taskInfo.taskId == getTaskId()) {
                    appTask.setExcludeFromRecents(!visible);
                    Log.d(TAG, "【VoiceRoom】screen share task visible="
                            + visible + ", taskId=" + taskInfo.taskId);
                    return;
                }
            }

            Log.w(TAG, "【VoiceRoom】screen share task not found, taskId=" + getTaskId());
        } catch (Exception e) {
            Log.w(TAG, "【VoiceRoom】set screen share task visibility failed", e);
        }
    }

    private void sendScreenShareReady(@NonNull MethodChannel.Result result) {
        // Always answers with the current state map, never with an error, so Dart can poll
        // readiness.
        result.success(buildScreenShareState());
    }

    private void startMeeting(@NonNull MethodCall call,
                              @NonNull MethodChannel.Result result) {
        // The arguments and the Result are stored in fields because the permission result arrives
        // later in onRequestPermissionsResult, outside this call. The chain is RECORD_AUDIO, then
        // POST_NOTIFICATIONS on Android 13 and later, then launchJitsi.
        String roomIdArg = call.argument("roomId");
        Boolean isHostArg = call.argument("isHost");
        Boolean isVoiceRoomArg = call.argument("isVoiceRoomAudio");

        // An empty or missing room id is rejected before anything is stored, so no pending call is
        // left behind.
        if (roomIdArg == null || roomIdArg.isEmpty()) {
            result.error("INVALID_ROOM", "房间ID不能为空", null);
            return;
        }

        boolean isHost = isHostArg != null && isHostArg;
        boolean isVoiceRoom = isVoiceRoomArg != null && isVoiceRoomArg;

        this.roomId = roomIdArg;
        this.isHost = isHost;
        this.isVoiceRoomAudio = isVoiceRoom;
        this.pendingResult = result;

        // 检查 RECORD_AUDIO 权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    1001
            );
            Log.d(TAG, "【VoiceRoom】RECORD_AUDIO 权限未授权，已发起申请，等待用户响应");
            return;
        }

        Log.d(TAG, "【VoiceRoom】RECORD_AUDIO 权限已有，检查通知权限");
        requestNotificationAndStart();
    }

    private void requestNotificationAndStart() {
        // Android 13+ 需要检查 POST_NOTIFICATIONS 权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "【VoiceRoom】POST_NOTIFICATIONS 权限未授权，发起申请");
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        1002
                );
                return;
            }
        }

        // 权限已满足，继续启动 Jitsi
        Log.d(TAG, "【VoiceRoom】通知权限已满足，启动会议");
        // Reads pendingResult once. If no call is waiting, for example because it was already
        // answered, nothing is launched.
        MethodChannel.Result result = pendingResult;
        if (result != null) {
            launchJitsi(roomId, isHost, isVoiceRoomAudio, result);
            clearPendingCall();
        }
    }

    private void clearPendingCall() {
        // Resets all four fields together, so the next permission callback finds no pending call.
        roomId = null;
        pendingResult = null;
        isHost = false;
        isVoiceRoomAudio = false;
    }

    private void showPermissionRationale(boolean neverAskAgain) {
        // Skipped when the activity is closing. In that case the pending call is left unanswered
        // by this path.
        if (isFinishing() || isDestroyed()) return;
        runOnUiThread(() -> showPermissionDialog(neverAskAgain));
    }

    private void showPermissionDialog(boolean neverAskAgain) {
        // The dialog cannot be dismissed by tapping outside, so the user must pick a button.
        // Cancel fails the pending call. The positive button either opens app settings or asks
        // again with code 1001.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("需要麦克风权限")
                .setMessage(neverAskAgain
                        ? "麦克风权限已被永久拒绝，请前往系统设置手动开启麦克风权限后重试。"
                        : "连麦/直播需要麦克风权限，请授予权限后再试。")
                .setCancelable(false);

        if (neverAskAgain) {
            builder.setPositiveButton("去设置", this::openAppSettings);
        } else {
            builder.setPositiveButton("重新申请", this::requestAudioPermission);
        }

        builder.setNegativeButton("取消", this::onPermissionDenied)
                .show();
    }

    private void onPermissionDenied(DialogInterface dialog, int which) {
        Log.d(TAG, "【VoiceRoom】用户取消权限申请");
        // Answers the waiting Dart call with PERMISSION_DENIED and clears it. If nothing is
        // waiting, it does nothing.
        MethodChannel.Result result = pendingResult;
        if (result != null) {
            result.error("PERMISSION_DENIED", "麦克风权限申请被取消", null);
            clearPendingCall();
        }
    }

    private void openAppSettings(DialogInterface dialog, int which) {
        try {
            // Opens this app's system details page. Dart is not answered here, and the pending
            // call stays open until a later permission result or a cancel.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "打开设置页失败", e);
        }
    }

    private void requestAudioPermission(DialogInterface dialog, int which) {
        // Uses the same 1001 code, so the answer goes through the RECORD_AUDIO branch of
        // onRequestPermissionsResult again.
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                1001
        );
    }

    @SuppressWarnings("unchecked")
    private void fetchParticipants(@NonNull MethodChannel.Result result) {
        try {
            org.jitsi.meet.sdk.ParticipantsService svc =
                    org.jitsi.meet.sdk.ParticipantsService.getInstance();
            // With no participants service available, Dart gets an empty list at once.
            if (svc == null) {
                result.success(new ArrayList<>());
                return;
            }

            final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            // The timeout and the service callback race to answer. compareAndSet lets only the
            // first one reply, so the Result is answered exactly once. For example, a callback
            // after 3000 ms finds the flag already set by the 2500 ms timeout, and its list is
            // dropped.
            final java.util.concurrent.atomic.AtomicBoolean replied =
                    new java.util.concurrent.atomic.AtomicBoolean(false);
            Runnable timeoutRunnable = () -> {
                if (replied.compareAndSet(false, true)) {
                    result.success(new ArrayList<Map<String, Object>>());
                }
            };
            handler.postDelayed(timeoutRunnable, 2500);

            svc.retrieveParticipantsInfo(participants -> {
                // The callback may run off the main thread, so the list is built here and the
                // reply is posted to the main looper. Null fields become empty strings.
                List<Map<String, Object>> list = new ArrayList<>();
                if (participants != null) {
                    for (org.jitsi.meet.sdk.ParticipantInfo pi : participants) {
                        Map<String, Object> p = new HashMap<>();
                        p.put("participantId", pi.id != null ? pi.id : "");
                        p.put("displayName", pi.displayName != null ? pi.displayName : "");
                        p.put("avatarUrl", pi.avatarUrl != null ? pi.avatarUrl : "");
                        p.put("email", pi.email != null ? pi.email : "");
                        p.put("name", pi.name != null ? pi.name : "");
                        p.put("role", pi.role != null ? pi.role : "");
                        p.put("jwtId", pi.jwtId != null ? pi.jwtId : "");
                        p.put("audioMuted", pi.audioMuted);
                        list.add(p);
                    }
                }
                handler.post(() -> {
                    if (replied.compareAndSet(false, true)) {
                        handler.removeCallbacks(timeoutRunnable);
                        result.success(list);
                    }
                });
            });
        } catch (Exception e) {
            Log.e(TAG, "getVoiceRoomParticipants failed", e);
            result.success(new ArrayList<>());
        }
    }

    private void loadUserInfo(@NonNull MethodChannel.Result result) {
        // Replies with an empty map when there is no current user or loading fails, so Dart always
        // gets a map. An empty nickname falls back to a generated name built from the uid.
        Map<String, Object> userInfo = new HashMap<>();
        try {
            UserEntity currentUser = MyApplication.getApp(this).getAppHelper().getCurrentUser();
            if (currentUser != null) {
                String uid = currentUser.getUser_uid();
                String nickname = currentUser.getNickname();
                userInfo.put("uid", uid != null ? uid : "");
                userInfo.put("nickname", nickname != null && !nickname.isEmpty()
                        ? nickname : "用户" + uid);
                String url = AvatarCache.buildAvatarUrl(uid);
                userInfo.put("avatar", url != null ? url : "");
            }
        } catch (Exception e) {
            Log.e(TAG, "getUserInfo failed", e);
        }
        result.success(userInfo);
    }

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    private Map buildScreenShareState() {
        ScreenShareForegroundServiceState.StateSnapshot snapshot =
                VoiceRoomScreenShareForegroundService.getState().snapshot();
        Map<String, Object> state = new HashMap<>();
        state.put("ready", snapshot.isReady());
        state.put("generation", snapshot.getGeneration());
        state.put("state", snapshot.getStatus().name().toLowerCase(java.util.Locale.US));
        if (snapshot.getError() != null) {
            state.put("error", snapshot.getError());
        }
        return state;
    }

    /**
     * Reads the code back from the front of the failure message. For example, "FGS_SECURITY_ERROR:
     * SecurityException: …" gives FGS_SECURITY_ERROR. A null or unmatched message gives
     * FGS_START_FAILED.
     */
    private static String mapFgsError(@Nullable String message) {
        if (message != null && message.startsWith("FGS_START_NOT_ALLOWED:")) {
            return "FGS_START_NOT_ALLOWED";
        }
        if (message != null && message.startsWith("FGS_SECURITY_ERROR:")) {
            return "FGS_SECURITY_ERROR";
        }
        return "FGS_START_FAILED";
    }

    /**
     * Runs the task inline when already on the main thread, otherwise posts it. Inline runs matter
     * because handleState can then finish a request in the same call stack.
     */
    private void runOnMainThread(Runnable runnable) {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * One Dart start call waiting for a given generation. finished is only touched on the main
     * thread, and it makes sure the Result is answered once.
     */
    private final class FgsStartRequest {
        private final long generation;
        private final MethodChannel.Result result;
        private boolean finished;

        private FgsStartRequest(long generation, MethodChannel.Result result) {
            this.generation = generation;
            this.result = result;
        }

        /**
         * Kept as a field so exactly the same listener object can be removed in tryFinish.
         */
        private final ScreenShareForegroundServiceState.StateListener stateListener = snapshot -> onStateChanged(snapshot);

        private final Runnable timeoutRunnable = this::onTimeout;

        /**
         * The first caller wins and does the cleanup: cancel the timeout, drop the listener and
         * leave pendingRequests. Later callers get false and must not answer.
         */
        private boolean tryFinish() {
            if (finished) {
                return false;
            }
            finished = true;
            mainHandler.removeCallbacks(timeoutRunnable);
            VoiceRoomScreenShareForegroundService.getState().removeListener(stateListener);
            pendingRequests.remove(this);
            return true;
        }

        private void finishWithSuccess() {
            if (!tryFinish()) {
                return;
            }
            result.success(true);
        }

        private void finishWithError(String code, String message, Object details) {
            if (!tryFinish()) {
                return;
            }
            result.error(code, message, details);
        }

        private void onStateChanged(final ScreenShareForegroundServiceState.StateSnapshot snapshot) {
            // State listeners may be called on any thread, so handling moves to the main thread,
            // where finished and pendingRequests are read.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    handleState(snapshot);
                }
            });
        }

        private void handleState(ScreenShareForegroundServiceState.StateSnapshot snapshot) {
            if (finished) {
                return;
            }
            // A snapshot for an older generation is ignored. A newer one means this attempt was
            // replaced or stopped, so it is cancelled. For example, a request for generation 4
            // that sees generation 5 gets FGS_START_CANCELLED.
            if (snapshot.getGeneration() != generation) {
                if (snapshot.getGeneration() > generation) {
                    finishWithError(
                            "FGS_START_CANCELLED",
                            "屏幕共享前台服务启动已被 stop 或新 generation 作废",
                            buildScreenShareState()
                    );
                }
                return;
            }
            // For the same generation, READY succeeds, FAILED errors with the mapped code and
            // STOPPED cancels. Any other status keeps the request waiting.
            if (snapshot.getStatus() == ScreenShareForegroundServiceState.Status.READY) {
                finishWithSuccess();
                return;
            }
            if (snapshot.getStatus() == ScreenShareForegroundServiceState.Status.FAILED) {
                finishWithError(
                        mapFgsError(snapshot.getError()),
                        snapshot.getError(),
                        buildScreenShareState()
                );
                return;
            }
            if (snapshot.getStatus() == ScreenShareForegroundServiceState.Status.STOPPED) {
                finishWithError(
                        "FGS_START_CANCELLED",
                        "屏幕共享前台服务已停止",
                        buildScreenShareState()
                );
            }
        }

        private void onTimeout() {
            if (finished) {
                return;
            }
            // Checks the current state once more before giving up, in case the service reached a
            // final state that no listener update delivered.
            handleState(VoiceRoomScreenShareForegroundService.getState().snapshot());
            if (finished) {
                return;
            }

            // Marks this generation failed and asks the service to stop. failStart or requestStop
            // may already finish the request through the listener, which runs inline on the main
            // thread, so the check below keeps the Result answered once.
            VoiceRoomScreenShareForegroundService.getState()
                    .failStart(generation, "屏幕共享前台服务启动超时（10000ms）");
            try {
                VoiceRoomScreenShareForegroundService.requestStop(getApplicationContext(), generation);
            } catch (Throwable t) {
                Log.w(TAG, "FGS timeout 后 stopService 失败", t);
            }
            if (!finished) {
                finishWithError(
                        "FGS_START_TIMEOUT",
                        "屏幕共享前台服务启动超时（10000ms）",
                        buildScreenShareState()
                );
            }
        }
    }

}
