/*
 * Wraps the Jitsi Meet SDK for the chat app. One instance registers a local broadcast receiver
 * when it is built, turns SDK conference events into MeetingListener callbacks, and launches
 * meetings with a large fixed set of config overrides and feature flags. Every start method ends
 * in launchMeeting. That method checks the token mode from MeetingConfig, builds user info and
 * options tuned for emulator, voice-room and observer modes, then opens either
 * VoiceRoomAudioActivity or JitsiMeetActivity. setListener and the mode setters belong before a
 * start call, since voice-room and observer modes are consumed by the next launch that reaches
 * them. endMeeting and setAudioMuted2 send control broadcasts back to the SDK, and release
 * unregisters the receiver.
 */
package com.selsatec.chat.logic.meeting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.jitsi.meet.sdk.BroadcastEvent;
import org.jitsi.meet.sdk.BroadcastIntentHelper;
import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetUserInfo;

/**
 * Jitsi Meet 会议管理类
 * 封装会议启动、结束和事件监听
 */
public class JitsiMeetManager {

    private static final String TAG = "JitsiMeetManager";

    /**
     * Application context rather than the caller's Activity, so this manager and its registered
     * receiver hold no Activity reference. It is also used to show toasts and to start the
     * permission activity and the recording service.
     */
    private Context appContext;
    /**
     * May be null. Every event is then still logged and the recording toast state is still
     * tracked, but nobody is notified. Set to null by release.
     */
    private MeetingListener listener;
    /**
     * Created and registered in the constructor. Set to null by release, so a second release call
     * skips the unregister.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Room of the last launchMeeting call, with a null room stored as an empty string.
     */
    private String roomName = "";
    /**
     * Makes the "recording stopped" toast appear once per file-recording session. It is cleared
     * when a file recording turns on and set when the first off status arrives.
     */
    private boolean localRecordingToastShown = false;
    /**
     * One-shot flag. When true, the next launch that gets past the token and server checks treats
     * the meeting as audio-only and opens VoiceRoomAudioActivity; the flag resets once that
     * activity has been started.
     */
    private boolean voiceRoomMode = false;
    /**
     * Recomputed at the start of every launchMeeting call and passed into both the config override
     * and setAudioMuted.
     */
    private boolean startAudioMuted = false;
    /**
     * Recomputed at the start of every launchMeeting call. It is one of the inputs that decide
     * whether video starts muted.
     */
    private boolean startVideoMuted = false;
    /**
     * One-shot like voiceRoomMode. The next launch that reaches the options stage applies it and
     * resets it. An early return from the token or server check leaves it set for a later launch.
     */
    private boolean observerMode = false;

    /**
     * Because registration happens here, events are handled as soon as the object exists, even
     * before setListener. Each instance needs a matching release call, or the receiver stays
     * registered and keeps this manager reachable.
     */
    public JitsiMeetManager(Context context) {
        this.appContext = context.getApplicationContext();
        registerBroadcastReceiver();
    }

    private void registerBroadcastReceiver() {
        // Anonymous receiver that only hands the Intent on, so all event logic stays in
        // handleBroadcastEvent.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleBroadcastEvent(intent);
            }
        };

        // Only these actions reach handleBroadcastEvent. An event type missing from this filter is
        // never delivered, even if the switch below has a case for it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastEvent.Type.CONFERENCE_JOINED.getAction());
        intentFilter.addAction(BroadcastEvent.Type.CONFERENCE_TERMINATED.getAction());
        intentFilter.addAction(BroadcastEvent.Type.CONFERENCE_WILL_JOIN.getAction());
        intentFilter.addAction(BroadcastEvent.Type.PARTICIPANT_JOINED.getAction());
        intentFilter.addAction(BroadcastEvent.Type.PARTICIPANT_LEFT.getAction());
        intentFilter.addAction(BroadcastEvent.Type.END_CONFERENCE_FOR_ALL.getAction());
        intentFilter.addAction(BroadcastEvent.Type.RECORDING_STATUS_CHANGED.getAction());
        intentFilter.addAction(BroadcastEvent.Type.AUDIO_MUTED_CHANGED.getAction());
        intentFilter.addAction(BroadcastEvent.Type.DOMINANT_SPEAKER_CHANGED.getAction());
        intentFilter.addAction(BroadcastEvent.Type.AUDIO_LEVEL_CHANGED.getAction());
        // Custom events for local recording
        intentFilter.addAction(BroadcastEvent.Type.FUSN_LOCAL_RECORDING_START.getAction());
        intentFilter.addAction(BroadcastEvent.Type.FUSN_LOCAL_RECORDING_STOP.getAction());

        // Using LocalBroadcastManager limits delivery to broadcasts sent within this process.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(broadcastReceiver, intentFilter);
    }

    // Meeting server configuration
    private static String serverUrl = "https://met.chat.example";

    /**
     * 检测是否在模拟器上运行
     */
    private static boolean isEmulator() {
        // True as soon as any one heuristic matches, for example a fingerprint starting with
        // generic, or hardware named goldfish or ranchu. Any product name containing sdk, emulator
        // or simulator also counts.
        return android.os.Build.FINGERPRINT.startsWith("generic")
                || android.os.Build.FINGERPRINT.startsWith("unknown")
                || android.os.Build.MODEL.contains("google_sdk")
                || android.os.Build.MODEL.contains("Emulator")
                || android.os.Build.MODEL.contains("Android SDK built for x86")
                || android.os.Build.MANUFACTURER.contains("Genymotion")
                || (android.os.Build.BRAND.startsWith("generic") && android.os.Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(android.os.Build.PRODUCT)
                || (android.os.Build.HARDWARE.contains("goldfish") || android.os.Build.HARDWARE.contains("ranchu"))
                || android.os.Build.PRODUCT.contains("sdk")
                || android.os.Build.PRODUCT.contains("emulator")
                || android.os.Build.PRODUCT.contains("simulator");
    }

    /**
     * Runs only through the main-looper post in handleBroadcastEvent. It uses the application
     * context because no Activity is held here.
     */
    private void showRecordingStoppedToast() {
        Toast.makeText(appContext, "录制已停止，请前往会议详情查看录制记录", Toast.LENGTH_LONG).show();
    }

    /**
     * Single dispatch point for all registered SDK events. It wraps the Intent in BroadcastEvent,
     * reads fields from its data map with missing values turned into defaults, logs, and calls the
     * listener if one is set. The two local-recording events are handled here and never reach the
     * listener.
     */
    private void handleBroadcastEvent(Intent intent) {
        if (intent == null) return;

        BroadcastEvent event = new BroadcastEvent(intent);
        String data;

        switch (event.getType()) {
            case CONFERENCE_JOINED:
                data = "";
                // A missing url becomes an empty string, so onConferenceJoined,
                // onConferenceTerminated and onConferenceWillJoin never receive null from this
                // method.
                if (event.getData().get("url") != null) {
                    data = event.getData().get("url").toString();
                }
                Log.d(TAG, "Conference joined: " + data);
                if (listener != null) {
                    listener.onConferenceJoined(data);
                }
                break;

            case CONFERENCE_TERMINATED:
                data = "";
                if (event.getData().get("url") != null) {
                    data = event.getData().get("url").toString();
                }
                Log.d(TAG, "Conference terminated: " + data);
                if (listener != null) {
                    listener.onConferenceTerminated(data);
                }
                break;

            case CONFERENCE_WILL_JOIN:
                data = "";
                if (event.getData().get("url") != null) {
                    data = event.getData().get("url").toString();
                }
                Log.d(TAG, "Conference will join: " + data);
                if (listener != null) {
                    listener.onConferenceWillJoin(data);
                }
                break;

            case PARTICIPANT_JOINED:
                // Each missing text field becomes an empty string, so onParticipantInfo always
                // receives non-null strings.
                HashMap<String, Object> participantData = event.getData();
                String pid = (participantData.get("participantId") != null)
                        ? participantData.get("participantId").toString() : "";
                String pjwt = (participantData.get("jwtId") != null)
                        ? participantData.get("jwtId").toString() : "";
                String pemail = (participantData.get("email") != null)
                        ? participantData.get("email").toString() : "";
                String pdisplayName = (participantData.get("displayName") != null)
                        ? participantData.get("displayName").toString() : "";
                String pname = (participantData.get("name") != null)
                        ? participantData.get("name").toString() : "";
                // Defaults to muted when the SDK sends no audioMuted value. parseBoolean turns
                // anything other than a case-insensitive true into false.
                boolean paudioMuted = true;
                if (participantData.get("audioMuted") != null) {
                    paudioMuted = Boolean.parseBoolean(participantData.get("audioMuted").toString());
                }
                Log.d(TAG, "Participant joined: " + pid
                        + " jwtId=" + pjwt + " email=" + pemail
                        + " muted=" + paudioMuted);
                if (listener != null) {
                    // For the same id, onParticipantJoined always runs before onParticipantInfo.
                    listener.onParticipantJoined(pid);
                    listener.onParticipantInfo(pid, pjwt, pemail, pdisplayName, pname, paudioMuted);
                }
                break;

            case PARTICIPANT_LEFT:
                data = "";
                if (event.getData().get("participantId") != null) {
                    data = event.getData().get("participantId").toString();
                }
                Log.d(TAG, "Participant left: " + data);
                if (listener != null) {
                    listener.onParticipantLeft(data);
                }
                break;

            // This event carries no data. The listener's default implementation ignores it.
            case END_CONFERENCE_FOR_ALL:
                Log.d(TAG, "End conference for all triggered");
                if (listener != null) {
                    listener.onEndConferenceForAll();
                }
                break;

            case RECORDING_STATUS_CHANGED:
                String status = (event.getData().get("status") != null) ? event.getData().get("status").toString() : "";
                String mode = (event.getData().get("mode") != null) ? event.getData().get("mode").toString() : "";
                Log.d(TAG, "Recording status changed: mode=" + mode + " status=" + status);
                // Only file mode is tracked. Example: on/file clears the flag, the next off/file
                // shows the toast once, and a repeated off/file is ignored until another on/file
                // arrives. Other modes do nothing.
                if ("on".equalsIgnoreCase(status) && "file".equalsIgnoreCase(mode)) {
                    localRecordingToastShown = false;
                } else if ("off".equalsIgnoreCase(status) && "file".equalsIgnoreCase(mode) && !localRecordingToastShown) {
                    localRecordingToastShown = true;
                    // Posted to the main looper so the Toast is created on the main thread,
                    // whichever thread delivered the event.
                    new Handler(Looper.getMainLooper()).post(this::showRecordingStoppedToast);
                }
                break;

            case AUDIO_MUTED_CHANGED:
                boolean muted = false;
                Object mutedObj = event.getData().get("muted");
                // Accepts a Boolean true or any string equal to true ignoring case. Null, false
                // and any other value count as unmuted.
                if (Boolean.TRUE.equals(mutedObj) || "true".equalsIgnoreCase(mutedObj != null ? mutedObj.toString() : "")) {
                    muted = true;
                }
                Log.d(TAG, "Audio muted changed: " + muted);
                if (listener != null) {
                    listener.onAudioMutedChanged(muted);
                }
                break;

            case DOMINANT_SPEAKER_CHANGED:
                String speakerId = "";
                // Any exception while reading the id is swallowed, leaving an empty speaker id
                // that is still passed to the listener.
                try {
                    if (event.getData().get("participantId") != null) {
                        speakerId = event.getData().get("participantId").toString();
                    }
                } catch (Exception ignored) {}
                Log.d(TAG, "Dominant speaker changed: " + speakerId);
                if (listener != null) {
                    listener.onDominantSpeakerChanged(speakerId);
                }
                break;

            case AUDIO_LEVEL_CHANGED:
                // Falls back to the text [] when no levels arrive. The value is forwarded as a
                // string without parsing or logging.
                String levels = (event.getData().get("levels") != null) ? event.getData().get("levels").toString() : "[]";
                if (listener != null) {
                    listener.onAudioLevelsChanged(levels);
                }
                break;

            case FUSN_LOCAL_RECORDING_START:
                Log.d(TAG, "Acme local recording START received");
                // Recording start is handled inside this manager rather than passed to the
                // listener; see startLocalRecording.
                startLocalRecording(appContext);
                break;

            case FUSN_LOCAL_RECORDING_STOP:
                Log.d(TAG, "Acme local recording STOP received");
                // Stop is forwarded to the recording service on every event, with no running
                // check.
                stopLocalRecording(appContext);
                break;
        }
    }

    /**
     * Two static running flags guard this method. Repeated start events open at most one
     * permission screen and never start a second recording while the service reports running.
     */
    private void startLocalRecording(Context context) {
        // 已在录制：重复触发幂等忽略
        if (LocalRecordingService.running) {
            Log.d(TAG, "startLocalRecording: service already running, ignored");
            return;
        }
        // 权限弹窗已在显示中：忽略重复触发
        if (LocalRecordingPermissionActivity.running) {
            Log.d(TAG, "startLocalRecording: permission dialog already showing, ignored");
            return;
        }
        // Set before startActivity, so a second start event that arrives before the activity is up
        // is ignored.
        LocalRecordingPermissionActivity.running = true;
        try {
            Intent permIntent = new Intent(context, LocalRecordingPermissionActivity.class);
            // Needed because the context here is the application context. Starting an Activity
            // from a non-Activity context requires a new task.
            permIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(permIntent);
        } catch (Exception e) {
            // Cleared on failure so that a later start event can try again.
            LocalRecordingPermissionActivity.running = false;
            Log.e(TAG, "Failed to start LocalRecordingPermissionActivity", e);
        }
    }

    private void stopLocalRecording(Context context) {
        // The stop is sent as an action on a foreground-service start rather than through
        // stopService, so the service receives the request and handles the stop itself.
        Intent serviceIntent = new Intent(context, LocalRecordingService.class);
        serviceIntent.setAction("com.selsatec.chat.meeting.LOCAL_RECORDING_STOP");
        context.startForegroundService(serviceIntent);
    }

    /**
     * Simply the negation of isEmulator. launchMeeting only logs its result.
     */
    private static boolean isHardwareCodecSupported() {
        // 检测模拟器 - 模拟器上禁用硬件视频编码
        if (isEmulator()) {
            Log.d(TAG, "Running on emulator, disabling hardware video codec");
            return false;
        }
        return true;
    }

    /**
     * Shared body of every start method. It sets the mute fields and roomName, checks the token
     * mode, builds user info, derives device-dependent values and builds the options. It then
     * attaches the token and server URL, applies observer overrides and launches. Any exception is
     * caught and reported through onMeetingError with the exception message.
     */
    private void launchMeeting(Activity activity, String room, String subject,
                               String displayName, String email, String avatarUrl,
                               boolean videoEnabled, boolean audioEnabled) {
        startAudioMuted = !videoEnabled;
        startVideoMuted = !audioEnabled;
        if (room != null) {
            roomName = room;
        } else {
            roomName = "";
        }
        try {
            MeetingConfig.TokenModel tokenModel = MeetingConfig.getTokenModel();
            String meetingToken = MeetingConfig.getToken();
            // A token made only of whitespace counts as absent.
            boolean hasToken = meetingToken != null && !meetingToken.trim().isEmpty();
            boolean tokenRequired = tokenModel == MeetingConfig.TokenModel.REQUIRED;
            boolean tokenAllowed = tokenModel == MeetingConfig.TokenModel.COMPATIBLE
                    || tokenModel == MeetingConfig.TokenModel.REQUIRED;
            // Worked cases: NONE allows recording with or without a token. COMPATIBLE and REQUIRED
            // allow it only when a token is present. COMPATIBLE without a token still joins, with
            // recording off. REQUIRED without a token stops at the check below.
            boolean allowRecording = tokenModel == MeetingConfig.TokenModel.NONE
                    || tokenAllowed && hasToken;

            // Reports the problem to the listener and returns before any options are built or any
            // activity is started.
            if (tokenRequired && !hasToken) {
                Log.e(TAG, "当前会议要求 Token 才可入会");
                if (listener != null) {
                    listener.onMeetingError("当前会议要求 Token 才可入会");
                }
                return;
            }

            // Build user info
            JitsiMeetUserInfo userInfo = new JitsiMeetUserInfo();
            // Display name, email and avatar are each set only when non-empty; otherwise they stay
            // unset on the user info.
            if (displayName != null && !displayName.isEmpty()) {
                userInfo.setDisplayName(displayName);
                Log.d(TAG, "Setting display name: " + displayName);
            }
            if (email != null && !email.isEmpty()) {
                userInfo.setEmail(email);
                Log.d(TAG, "Setting email: " + email);
            }
            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                try {
                    // A malformed avatar URL is logged and skipped; the meeting still starts
                    // without an avatar.
                    URL avatarUrlObj = new URL(avatarUrl);
                    userInfo.setAvatar(avatarUrlObj);
                    Log.d(TAG, "=== Avatar Configuration ===");
                    Log.d(TAG, "Original avatar URL: " + avatarUrl);
                    Log.d(TAG, "Avatar URL protocol: " + avatarUrlObj.getProtocol());
                    Log.d(TAG, "Avatar URL host: " + avatarUrlObj.getHost());
                    Log.d(TAG, "Avatar URL path: " + avatarUrlObj.getPath());
                    Log.d(TAG, "Avatar URL query: " + avatarUrlObj.getQuery());
                    Log.d(TAG, "Avatar URL set successfully");
                    Log.d(TAG, "=============================");
                } catch (MalformedURLException e) {
                    Log.e(TAG, "Invalid avatar URL: " + avatarUrl, e);
                }
            } else {
                Log.w(TAG, "No avatar URL provided - userAvatarUrl is null or empty");
            }

            // 未指定主题时使用房间名
            if (subject == null || subject.isEmpty()) {
                // If the room is also null, the subject stays null.
                subject = room;
            }

            // 检查硬件编码支持
            boolean hwCodecSupported = isHardwareCodecSupported();
            // Computed once here and reused for resolution, codecs, audio-only mode, last-N and
            // several feature flags below.
            boolean isEmulatorDevice = isEmulator();
            Log.d(TAG, "Device info - Emulator: " + isEmulatorDevice + ", Hardware codec supported: " + hwCodecSupported);
            Log.d(TAG, "Build.FINGERPRINT: " + android.os.Build.FINGERPRINT);
            Log.d(TAG, "Build.MODEL: " + android.os.Build.MODEL);
            Log.d(TAG, "Build.HARDWARE: " + android.os.Build.HARDWARE);

            // 根据设备类型调整配置
            int videoHeight = isEmulatorDevice ? 180 : 360;  // Lower resolution for emulators
            boolean videoMuted = isEmulatorDevice || startVideoMuted;  // Disable video by default on emulators
            // Voice-room mode and emulators both count as audio-only. This turns off tile view,
            // filmstrip, speaker stats, video share and whiteboard in the options below, and
            // forces video muted.
            boolean audioOnlyMode = voiceRoomMode || isEmulatorDevice;
            // The emulator test comes first, so an emulator gets 2 even though it is also
            // audio-only. A real device gets 0 in audio-only mode and 6 otherwise.
            int channelLastN = isEmulatorDevice ? 2 : (audioOnlyMode ? 0 : 6);  // Limit video streams on emulators
            // Width is derived from height at 16:9 with integer division: 360 gives 640 on
            // devices, and 180 gives 320 on emulators. Frame rate is 30 on devices or 15 on
            // emulators. All recording flags and config follow allowRecording, so the token mode
            // alone decides recording before observer mode applies. The final setVideoMuted mutes
            // video for emulators, when startVideoMuted is set, or in audio-only mode.
            JitsiMeetConferenceOptions.Builder conferenceOptionsBuilder = new JitsiMeetConferenceOptions.Builder()
                    .setRoom(room)
                    .setSubject(subject)
                    .setUserInfo(userInfo)
                    // WebSocket configuration
                    .setConfigOverride("websocket", "wss://met.chat.example/xmpp-websocket")
                    .setConfigOverride("bosh", "https://met.chat.example/http-bind")
                    .setConfigOverride("hosts.domain", "meet.jitsi")
                    .setConfigOverride("hosts.muc", "muc.meet.jitsi")
                    // P2P configuration
                    .setConfigOverride("p2p.enabled", false)
                    .setConfigOverride("p2p.useStunTurn", true)
                    .setConfigOverride("useStunTurn", true)
					.setConfigOverride("p2p.stunServers", new String[]{"stun:turn.chat.example:3478"})  // Use STUN for NAT traversal
                    .setConfigOverride("p2p.iceTransportPolicy", "all")
                    // Disable analytics
                    .setConfigOverride("analytics.disabled", true)
                    .setConfigOverride("gatherStats", false)
                    // Video codec optimization for emulators
                    .setConfigOverride("preferredCodec", "VP8")
                    .setConfigOverride("disableH264", isEmulatorDevice)
                    // Disable hardware acceleration on emulators
                    .setConfigOverride("disableHwAcceleration", isEmulatorDevice)
                    // Additional emulator optimizations
                    .setConfigOverride("constraints.video.height.ideal", videoHeight)
                    .setConfigOverride("constraints.video.height.max", videoHeight)
                    .setConfigOverride("constraints.video.width.ideal", videoHeight * 16 / 9)
                    .setConfigOverride("constraints.video.width.max", videoHeight * 16 / 9)
                    .setConfigOverride("constraints.video.frameRate.ideal", isEmulatorDevice ? 15 : 30)  // Lower frame rate for emulators
                    .setConfigOverride("constraints.video.frameRate.max", isEmulatorDevice ? 15 : 30)
                    .setConfigOverride("startVideoMuted", videoMuted)
                    .setConfigOverride("startWithAudioMuted", startAudioMuted)
                    .setConfigOverride("startAudioOnly", audioOnlyMode)
                    .setConfigOverride("channelLastN", channelLastN)  // 可查看的参与者视频数
                    .setConfigOverride("p2p.preferredCodec", "VP8")
                    .setConfigOverride("p2p.disableH264", isEmulatorDevice)  // Only disable H264 on emulators
                    // Video rendering optimization for emulator
                    .setConfigOverride("testing.noAutoPlayVideo", isEmulatorDevice)  // Disable auto video play on emulators
                    .setConfigOverride("testing.p2pTestMode", false)
                    .setFeatureFlag("welcomepage.enabled", false)
                    .setFeatureFlag("prejoinpage.enabled", false)
                    .setFeatureFlag("invite.enabled", true)
                    .setFeatureFlag("chat.enabled", true)
                    // Local recording：只受 token 控制
                    .setFeatureFlag("recording.enabled", allowRecording)
                    .setFeatureFlag("localrecording.enabled", allowRecording)
                    .setFeatureFlag("live-streaming.enabled", false)
                    .setFeatureFlag("raise-hand.enabled", true)
                    // 根据模式设置视频相关功能（音视频模式下启用）
                    .setFeatureFlag("tile-view.enabled", !audioOnlyMode)  // 平铺视图
                    .setFeatureFlag("toolbox.enabled", true)
                    .setFeatureFlag("filmstrip.enabled", !audioOnlyMode)  // 音视频模式启用视频条
                    .setFeatureFlag("pip.enabled", !isEmulatorDevice)
                    // Additional feature flags to hide specific UI elements
                    .setFeatureFlag("notifications.enabled", true)  // Keep notifications for important events
                    .setFeatureFlag("close-captions.enabled", false)
                    .setFeatureFlag("calendar.enabled", false)
                    .setFeatureFlag("call-integration.enabled", false)  // Disable native call integration
                    .setFeatureFlag("settings.enabled", true)  // 启用设置按钮
                    .setFeatureFlag("profile.enabled", false)  // Hide profile/avatar edit
                    .setFeatureFlag("lobby-mode.enabled", true)  // Lobby mode for moderators
                    .setFeatureFlag("security-options.enabled", true)  // 安全选项按钮
                    .setFeatureFlag("kick-out.enabled", true)  // 保留踢出功能
                    .setFeatureFlag("video-share.enabled", !isEmulatorDevice && !audioOnlyMode)
                    // 保留表情反应按钮
                    .setFeatureFlag("reactions.enabled", true)
                    // Speaker stats (dominant speaker)
                    .setFeatureFlag("speakerstats.enabled", !audioOnlyMode)
                    .setFeatureFlag("overflow-menu.enabled", true)
                    // 禁用帮助按钮
                    .setFeatureFlag("help.enabled", false)
                    .setConfigOverride("legalUrls", new android.os.Bundle())  // 清空法律链接
                    .setFeatureFlag("settings.info.enabled", false)  // 禁用设置中的信息按钮
                    .setFeatureFlag("settings.serverUrlChangeEnabled", false)  // 禁用服务器URL修改
                    .setConfigOverride("privacyPolicyUrl", "")  // 清空隐私政策URL
                    .setConfigOverride("termsAndConditionsUrl", "")  // 清空服务条款URL
                    .setConfigOverride("helpCentreURL", "")  // 清空帮助中心URL
                    .setConfigOverride("supportUrl", "")  // 清空支持URL
                    // 保留添加人员功能
                    .setFeatureFlag("add-people.enabled", true)  // 启用添加人员按钮
                    // 禁用分组讨论按钮
                    .setFeatureFlag("breakout-rooms.enabled", false)
                    // Enable core meeting features
                    .setFeatureFlag("participants-pane.enabled", true)
                    .setFeatureFlag("unsaferoomwarning.enabled", false)
                    .setFeatureFlag("server-url-change.enabled", false)
                    .setFeatureFlag("meeting-name.enabled", true)
                    .setFeatureFlag("meeting-password.enabled", true)
                    .setFeatureFlag("android.screensharing.enabled", !isEmulatorDevice)
                    .setFeatureFlag("conferenceTimer.enabled", true)
                    .setFeatureFlag("resolution", videoHeight)
                    // SDK configuration overrides to hide specific features
                    .setConfigOverride("disableDeepLinking", true)
                    .setConfigOverride("disableProfile", true)
                    .setConfigOverride("recordingService.enabled", allowRecording)
                    .setConfigOverride("localRecording.disable", !allowRecording)
                    .setConfigOverride("localRecording.disableSelfRecording", !allowRecording)
                    .setConfigOverride("localRecording.notifyAllParticipants", true)
                    .setConfigOverride("requireDisplayName", false)
                    .setConfigOverride("enableInsecureRoomNameWarning", false)
                    .setConfigOverride("hideConferenceSubject", false)  // 显示会议主题
                    .setConfigOverride("hideConferenceTimer", false)  // 显示会议计时器
                    .setConfigOverride("disableModeratorIndicator", false)  // 显示主持人标签
                    .setConfigOverride("disableSelfView", false)  // 显示自己的视图
                    .setConfigOverride("disableSelfViewSettings", true)  // Hide self view settings in settings
                    .setConfigOverride("hideParticipantsStats", false)  // 显示组件（通话质量统计）
                    .setConfigOverride("disableRemoteMute", false)  // 启用远程静音功能（主持人可以静音其他人）
                    // 远程视频菜单配置
                    .setConfigOverride("remoteVideoMenu.disableKick", false)  // 启用踢出功能（主持人可以踢人）
                    .setConfigOverride("remoteVideoMenu.disableGrantModerator", true)  // 禁用任命主持人
                    .setConfigOverride("remoteVideoMenu.disablePrivateChat", false)  // 启用私聊功能
                    .setConfigOverride("disableLocalVideoFlip", false)  // 启用视频镜像翻转
                    .setConfigOverride("doNotStoreRoom", true)  // 不要将房间记录存储在历史记录中
                    // 额外的 UI 隐藏配置
                    .setConfigOverride("enableEmailInStats", false)  // 在统计中隐藏邮箱
                    .setConfigOverride("enableDisplayNameInStats", true)  // 在统计中显示名称
                    .setConfigOverride("enableLobbyChat", false)  // Disable lobby chat
                    .setConfigOverride("hideLobbyButton", true)  // Hide lobby button
                    .setConfigOverride("autoKnockLobby", false)  // Don't auto knock to lobby
                    .setConfigOverride("enableClosePage", false)  // Disable close page
                    .setConfigOverride("disableInviteFunctions", false)  // 启用邀请功能
                    .setConfigOverride("disableJoinLeaveSounds", false)  // 启用加入/离开通知声音
                    .setConfigOverride("disableReactions", false)  // 启用表情反应
                    .setConfigOverride("disablePolls", false)  // 启用投票功能
                    .setConfigOverride("disableScreensharingVirtualBackground", true)
                    .setConfigOverride("readOnlyName", true)
                    .setConfigOverride("buttonsWithNotifyClick", new String[]{})  // 禁用所有带通知点击的按钮
                    .setConfigOverride("disableLogin", true)         // 禁用登录按钮
                    .setConfigOverride("disableSignIn", true)        // 禁用登录弹窗
                    .setConfigOverride("enableUserRolesBasedOnToken", false)  // 禁用基于 token 的角色权限
                    .setConfigOverride("tokenAuthUrl", "")           // 清空 token 认证 URL
                    .setConfigOverride("tokenAuthUrlAutoRedirect", false)
                    .setFeatureFlag("login.enabled", false)          // 禁用登录功能
                    // Subject override
                    .setConfigOverride("subject", subject)
                    // Disable gravatar
                    .setConfigOverride("gravatar.disabled", true)  // Completely disable gravatar service
                    .setConfigOverride("gravatarBaseURL", "")  // Clear gravatar base URL
                    .setConfigOverride("disableGravatar", true)  // Disable gravatar avatars
                    // 视频分享和白板
                    .setFeatureFlag("video-share.enabled", !audioOnlyMode)
                    .setFeatureFlag("whiteboard.enabled", !audioOnlyMode)
                    .setConfigOverride("whiteboard.enabled", !audioOnlyMode)
                    .setConfigOverride("whiteboard.collabServerBaseUrl", "https://excalidraw.chat.example")
                    // 初始音频/视频静音设置
                    .setAudioMuted(startAudioMuted)
                    .setVideoMuted(videoMuted || audioOnlyMode);

            // The token is attached whenever present, even in NONE mode. The token mode only
            // decides whether a missing token blocks joining and whether recording is allowed.
            if (hasToken) {
                conferenceOptionsBuilder.setToken(meetingToken);
                Log.d(TAG, "Meeting token attached. mode=" + tokenModel);
            } else {
                Log.d(TAG, "Meeting token not provided. mode=" + tokenModel);
            }

            // Set server URL
            URL serverUrlObj = null;
            // serverUrl is a static shared by all instances. A malformed value aborts this launch
            // with onMeetingError, leaving the one-shot mode flags set.
            try {
                serverUrlObj = new URL(serverUrl);
                conferenceOptionsBuilder.setServerURL(serverUrlObj);
                Log.d(TAG, "Server URL set to: " + serverUrl);
                Log.d(TAG, "Server protocol: " + serverUrlObj.getProtocol());
                Log.d(TAG, "Server host: " + serverUrlObj.getHost());
                Log.d(TAG, "Server port: " + serverUrlObj.getPort());
            } catch (MalformedURLException e) {
                Log.e(TAG, "Invalid server URL: " + serverUrl);
                if (listener != null) {
                    listener.onMeetingError("无效的服务器地址: " + serverUrl);
                }
                return;
            }

            // Observer mode: keep toolbar, disable audio/video and non-essential controls
            if (observerMode) {
                // Applied after the main option chain for this launch only. It turns off the mute
                // toggles, camera switching and all recording, while keeping the toolbox,
                // filmstrip, raise hand and chat.
                conferenceOptionsBuilder
                    .setFeatureFlag("toolbox.enabled", true)
                    .setFeatureFlag("audio-mute.enabled", false)
                    .setFeatureFlag("video-mute.enabled", false)
                    .setFeatureFlag("camera-facing.enabled", false)
                    .setFeatureFlag("localrecording.enabled", false)
                    .setFeatureFlag("recording.enabled", false)
                    .setFeatureFlag("live-streaming.enabled", false)
                    .setFeatureFlag("filmstrip.enabled", true)
                    .setFeatureFlag("raise-hand.enabled", true)
                    .setFeatureFlag("chat.enabled", true)
                    .setConfigOverride("startAudioOnly", false)
                    .setConfigOverride("startWithAudioMuted", true)
                    .setConfigOverride("startWithVideoMuted", true);
                Log.d(TAG, "Observer mode enabled: audio/video off, toolbar simplified");
                // Reset before the options are built, so observer mode covers a single launch.
                observerMode = false;
            }

            JitsiMeetConferenceOptions options = conferenceOptionsBuilder.build();

            Log.d(TAG, "=== Acme Meeting Debug ===");
            Log.d(TAG, "Room: " + room);
            Log.d(TAG, "Server: " + serverUrl);
            Log.d(TAG, "User: " + displayName);
            Log.d(TAG, "Starting JitsiMeetActivity...");

            // Voice rooms skip JitsiMeetActivity.launch. They start VoiceRoomAudioActivity
            // directly with the conference action, and the options go in the extra named
            // JitsiMeetConferenceOptions.
            if (voiceRoomMode) {
                Intent voiceIntent = new Intent(activity, VoiceRoomAudioActivity.class);
                voiceIntent.setAction("org.jitsi.meet.CONFERENCE");
                voiceIntent.putExtra("JitsiMeetConferenceOptions", options);
                // A new task is requested alongside no animation so the voice-room screen opens as
                // its own task without a transition.
                voiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(voiceIntent);
                // Reset only after startActivity returns. A launch that throws goes to the outer
                // catch with voice-room mode still set for the next attempt.
                voiceRoomMode = false;
                Log.d(TAG, "VoiceRoomAudioActivity launched (new-task, restore-main-after-join) for room: " + room);
            } else {
                JitsiMeetActivity.launch(activity, options);
                Log.d(TAG, "JitsiMeetActivity launched for room: " + room);
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to start meeting", e);
            if (listener != null) {
                listener.onMeetingError("启动会议失败: " + e.getMessage());
            }
        }
    }

    /**
     * 启动会议（可指定主题和头像）
     */
    public void startMeetingWithAvatar(Activity activity, String roomName, String subject,
                                       String displayName, String email, String avatarUrl) {
        // Both media flags are passed as true.
        launchMeeting(activity, roomName, subject, displayName, email, avatarUrl, true, true);
    }

    public void startMeetingWithFlags(Activity activity, String roomName, String subject,
                                      String displayName, String email, String avatarUrl,
                                      boolean audioEnabled, boolean videoEnabled) {
        launchMeeting(activity, roomName, subject, displayName, email, avatarUrl, videoEnabled, audioEnabled);
    }

    /**
     * 启动会议（主题默认为房间名）
     */
    public void startMeeting(Activity activity, String roomName, String displayName,
                             String email, String avatarUrl) {
        // Passes a null subject, so launchMeeting falls back to the room name.
        startMeetingWithAvatar(activity, roomName, null, displayName, email, avatarUrl);
    }

    /**
     * 设置会议监听器
     */
    public void setListener(MeetingListener listener) {
        // Can be set or replaced at any time. Each event goes to whichever listener is current
        // when it arrives.
        this.listener = listener;
    }

    /**
     * 结束会议
     */
    public void endMeeting() {
        // Asks the conference to hang up by sending the SDK's hang-up intent as a local broadcast.
        // It does nothing to the local recording service.
        Intent hangupIntent = BroadcastIntentHelper.buildHangUpIntent();
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(hangupIntent);
        Log.d(TAG, "Meeting ended");
    }

    /**
     * 释放资源
     */
    public void release() {
        // After release, incoming events are no longer handled. endMeeting and setAudioMuted2
        // still send their broadcasts.
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        listener = null;
    }

    /**
     * 设置本地静音状态
     */
    public void setAudioMuted2(boolean muted) {
        // Sends the SDK's set-audio-muted intent as a local broadcast. Any resulting change comes
        // back through the AUDIO_MUTED_CHANGED event and onAudioMutedChanged.
        Intent intent = BroadcastIntentHelper.buildSetAudioMutedIntent(muted);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        Log.d(TAG, "Audio muted: " + muted);
    }

    /**
     * Consumed and reset by the next launch that reaches the options stage, so it must be set
     * again before every observer launch.
     */
    public void setObserverMode(boolean observer) {
        this.observerMode = observer;
    }

    /**
     * Consumed by the next launch that starts VoiceRoomAudioActivity, so it must be set again
     * before every voice-room launch.
     */
    public void setVoiceRoomMode(boolean voiceRoom) {
        this.voiceRoomMode = voiceRoom;
    }

    /**
     * 会议监听器接口
     */
    public interface MeetingListener {
        /**
         * The url passed to each conference callback is never null here; it is empty when the
         * event carried none.
         */
        void onConferenceJoined(String url);
        void onConferenceTerminated(String url);
        void onConferenceWillJoin(String url);
        void onParticipantJoined(String participantId);

        /**
         * 进会时的参与者基准信息
         * @param participantId Jitsi participantId
         * @param jwtId JWT 用户 ID
         * @param email 邮箱
         * @param displayName 显示名称
         * @param name 用户名
         * @param audioMuted 入会时是否静音
         */
        default void onParticipantInfo(String participantId, String jwtId, String email,
                                       String displayName, String name, boolean audioMuted) {}

        /**
         * Receives the participant id, or an empty string when the event had none.
         */
        void onParticipantLeft(String participantId);
        /**
         * Default methods let implementers ignore these events; the other methods must be
         * implemented.
         */
        default void onEndConferenceForAll() {}
        /**
         * Receives the message for a missing required token, an invalid server URL, or any
         * exception thrown while starting the meeting.
         */
        void onMeetingError(String error);

        default void onAudioMutedChanged(boolean muted) {}
        default void onDominantSpeakerChanged(String participantId) {}
        default void onAudioLevelsChanged(String levels) {}
    }
}
