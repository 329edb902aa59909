/*
 * Hosts a Flutter screen for a video live room. It is launched through start() with a map that is
 * stored in the launch Intent as a serializable extra. onCreate reads that map before the Flutter
 * engine is set up, then closes the screen unless the map holds a "meeting" key.
 * configureFlutterEngine registers two method channels whose handlers share this activity: one
 * returns a copy of the launch map or closes the screen. The other supplies the current user's
 * profile, toggles keep-screen-on, resets audio routing, binds the flutter_webrtc plugin to this
 * activity by reflection, and acknowledges fullscreen requests without acting on them.
 */
package com.selsatec.chat.logic.meeting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import app.avatar.AvatarCache;

import com.valsaza.webrtc.FlutterWebRTCPlugin;
import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * 视频直播间专用 FlutterActivity。
 */
public class VideoLiveRoomFlutterActivity extends FlutterActivity {
    private static final String TAG = "VideoLiveRoomFlutter";

    /**
     * Launch map read from the Intent in onCreate; it stays null when the extra is missing, and
     * onCreate then finishes the activity. Its keys are strings because start() converts each key
     * with String.valueOf.
     */
    private HashMap liveRoomData;

    /**
     * 透明状态栏和导航栏，内容延伸到系统栏下方。
     */
    private void applyImmersiveWindow() {
        Window window = getWindow();
        if (window == null) return;
        // Drawing the system bar backgrounds is required for the transparent colours below to take
        // effect, and clearing the translucent-status flag stops the system from laying its own
        // tint over the status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        // From Q on, contrast enforcement would add a scrim behind transparent bars, so it is
        // turned off to keep the bars fully clear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
            window.setStatusBarContrastEnforced(false);
        }

        // Before R the legacy layout flags let content extend under the bars; from R on,
        // setDecorFitsSystemWindows(false) does the same.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                // A value of 0 with both light-bar bits as the mask clears them, so the system bar
                // icons are drawn light over dark content.
                controller.setSystemBarsAppearance(
                        0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        }
    }

    /**
     * 通过反射把当前 activity 注入 flutter_webrtc 插件的 methodCallHandler。
     */
    private boolean ensureFlutterWebRtcActivityBinding() {
        try {
            FlutterPlugin plugin = null;
            FlutterEngine engine = getFlutterEngine();
            if (engine != null) {
                try {
                    // Prefers the plugin instance registered on this activity's engine; a failure
                    // here is only logged so that the static fallback below can still be tried.
                    plugin = engine.getPlugins().get(FlutterWebRTCPlugin.class);
                } catch (Throwable getError) {
                    Log.w(TAG, "engine.getPlugins().get failed: " + getError.getMessage());
                }
            }
            if (plugin == null) {
                // Fallback path: if no public static field named sharedSingleton exists, getField
                // throws and the outer catch returns false.
                Object shared = FlutterWebRTCPlugin.class.getField("sharedSingleton").get(null);
                if (shared instanceof FlutterPlugin) {
                    plugin = (FlutterPlugin) shared;
                }
            }
            if (plugin == null) return false;
            // getDeclaredField finds the field only when FlutterWebRTCPlugin itself declares it,
            // and setAccessible lets the read succeed even if the field is private.
            Field methodCallHandlerField = FlutterWebRTCPlugin.class.getDeclaredField("methodCallHandler");
            methodCallHandlerField.setAccessible(true);
            Object methodCallHandler = methodCallHandlerField.get(plugin);
            if (methodCallHandler == null) return false;
            // Invokes setActivity(Activity) on the handler found by reflection; a missing method
            // or a failed invocation lands in the catch below and reaches the Dart caller as
            // false.
            methodCallHandler.getClass().getMethod("setActivity", Activity.class).invoke(methodCallHandler, this);
            Log.d(TAG, "ensureFlutterWebRtcActivityBinding: bound activity=" + this);
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "ensureFlutterWebRtcActivityBinding failed: " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Returns an empty map when there is no current user or when any lookup throws, so the Dart
     * side must handle missing keys. Example: uid "42" with an empty nickname gives nickname
     * "用户42".
     */
    private Map buildUserInfo() {
        Map userInfo = new HashMap();
        try {
            MyApplication app = MyApplication.getApp(this);
            UserEntity user = app.getAppHelper().getCurrentUser();
            if (user != null) {
                String uid = user.getUser_uid();
                String nickname = user.getNickname();
                userInfo.put("uid", uid != null ? uid : "");
                userInfo.put("nickname", nickname != null && !nickname.isEmpty() ? nickname : "用户" + uid);
                String avatarUrl = AvatarCache.buildAvatarUrl(uid);
                // The same URL, or an empty string when buildAvatarUrl returns null, is stored
                // under both "avatar" and "avatarUrl".
                userInfo.put("avatar", avatarUrl != null ? avatarUrl : "");
                userInfo.put("avatarUrl", avatarUrl != null ? avatarUrl : "");
            }
        } catch (Exception error) {
            Log.e(TAG, "getUserInfo failed: " + error.getMessage(), error);
        }
        return userInfo;
    }

    private void handleVideoLiveCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if ("getInitialData".equals(method)) {
            // Replies with a shallow copy, or with an empty map when no data arrived, so the reply
            // is never null.
            result.success(liveRoomData != null ? new HashMap(liveRoomData) : new HashMap());
            return;
        }
        if ("close".equals(method)) {
            finish();
            result.success(null);
            return;
        }
        // Any other method name is reported to Dart as not implemented.
        result.notImplemented();
    }

    private void addKeepScreenFlag() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void clearKeepScreenFlag() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void handleMeetingCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        // Each case replies exactly once.
        switch (method) {
            case "getUserInfo":
                result.success(buildUserInfo());
                break;
            case "ensureFlutterWebRtcActivity":
                result.success(ensureFlutterWebRtcActivityBinding());
                break;
            case "setKeepScreenOn":
                // The window flag change is posted to the UI thread and the reply is sent
                // immediately, so it can arrive before the flag is applied.
                runOnUiThread(this::addKeepScreenFlag);
                result.success(null);
                break;
            case "clearKeepScreenOn":
                runOnUiThread(this::clearKeepScreenFlag);
                result.success(null);
                break;
            case "prepareLivePlaybackAudio":
                // Replies true even when the reset failed, because restoreMediaAudioState catches
                // and logs its own errors.
                restoreMediaAudioState();
                result.success(true);
                break;
            // These three requests are acknowledged with true without changing any window state.
            case "enterFullscreen":
            case "exitFullscreen":
            case "refreshBottomNavigationForCurrentState":
                result.success(true);
                break;
            case "close":
                finish();
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * 恢复普通音频模式并打开扬声器。
     */
    private void restoreMediaAudioState() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) return;
            // MODE_NORMAL leaves any call or communication audio mode, and the speakerphone
            // setting routes playback to the loudspeaker.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        } catch (Exception error) {
            Log.w(TAG, "restoreMediaAudioState failed: " + error.getMessage());
        }
    }

    /** 启动直播间，数据以 video_live_room_data 传入。 */
    public static void start(Context context, Object data) {
        HashMap dataMap = new HashMap();
        // Copies a Map argument into a HashMap with String keys so that it can travel as a
        // Serializable extra. Any non-Map data yields an empty map, which onCreate rejects because
        // it lacks "meeting". Example: {1: x} becomes {"1": x}.
        if (data instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                dataMap.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        Intent intent = new Intent(context, VideoLiveRoomFlutterActivity.class);
        intent.putExtra("video_live_room_data", dataMap);
        // Starting an activity from a non-Activity context, such as the Application, requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        Log.d(TAG, "startActivity sent, dataKeys=" + dataMap.keySet());
    }

    @Override
    public String getDartEntrypointFunctionName() {
        // Makes the engine run the Dart function videoLiveRoomMain instead of the default main.
        return "videoLiveRoomMain";
    }

    @Override
    public io.flutter.embedding.android.RenderMode getRenderMode() {
        return io.flutter.embedding.android.RenderMode.surface;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine engine) {
        super.configureFlutterEngine(engine);
        // Both channels use this engine's messenger, and their handlers call back into this
        // activity instance.
        new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.selsatec.chat/videolive")
                .setMethodCallHandler(this::handleVideoLiveCall);
        new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.selsatec.chat/meeting")
                .setMethodCallHandler(this::handleMeetingCall);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launch data is read before super.onCreate so that it is already set when the engine
        // is configured and Dart can ask for it through getInitialData.
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("video_live_room_data")) {
            liveRoomData = (HashMap) intent.getSerializableExtra("video_live_room_data");
        }
        super.onCreate(savedInstanceState);
        // 在 super.onCreate() 之后应用窗口设置。
        applyImmersiveWindow();

        // Data without a "meeting" key is treated as invalid, and the activity finishes right
        // after its window setup.
        if (liveRoomData == null || !liveRoomData.containsKey("meeting")) {
            Log.w(TAG, "no valid video live data, closing");
            finish();
            return;
        }
        Log.d(TAG, "created, keys=" + liveRoomData.keySet());
    }
}
