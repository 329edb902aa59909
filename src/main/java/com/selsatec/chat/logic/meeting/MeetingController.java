/*
 * Starts video, observer and audio-only meetings through JitsiMeetManager for the signed-in user,
 * and ends the active audio-only session. The join methods check their input and derive a display
 * name, avatar URL and email from the current user. They then ask fetchJitsiToken to POST to the
 * meeting API on one background thread; it stores the token in MeetingConfig and its callback
 * starts the meeting on the UI thread. The volatile activeManager holds the single audio-room
 * manager: joinForVoiceRoom replaces it, endActiveVoiceRoom clears it, and that listener compares
 * against it to ignore replaced managers. A host ending for everyone deletes the meeting through
 * MeetingManager.
 */
package com.selsatec.chat.logic.meeting;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.avatar.AvatarCache;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 会议工具类
 * 提供加入会议等方法
 */
public abstract class MeetingController {

    private static final String TAG = "MeetingHelper";

    private static String serverUrl = "https://meet.example";

    /**
     * 加入会议
     * @param context Android Context
     * @param meetingId 会议ID
     */
    public static void joinMeeting(Activity context, String meetingId) {
        // A null, empty or whitespace-only ID shows a toast and returns before any user lookup or
        // network call.
        if (meetingId == null || meetingId.trim().isEmpty()) {
            android.widget.Toast.makeText(context, "请输入有效的会议ID", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        // 清理会议ID（移除特殊字符，转换为小写）
        String cleanedMeetingId = normalizeRoomId(meetingId.trim());

        // 获取当前用户信息
        UserEntity currentUser = getLocalUser();
        // With no current user these fall back to the generic name and to a null avatar and email,
        // so the join still goes ahead.
        String userName = getUserDisplayName(currentUser);
        String userAvatar = getUserAvatarUrl(currentUser);
        String userEmail = getUserEmail(currentUser);

        // 打印用户信息到日志
        Log.d(TAG, "=== Meeting User Info ===");
        Log.d(TAG, "User UID: " + (currentUser != null ? currentUser.getUser_uid() : "null"));
        Log.d(TAG, "User Name: " + userName);
        Log.d(TAG, "Avatar URL: " + userAvatar);
        Log.d(TAG, "Email: " + userEmail);
        Log.d(TAG, "Room ID: " + cleanedMeetingId);
        Log.d(TAG, "=========================");

        // This manager gets no listener and is not stored in activeManager, so endActiveVoiceRoom
        // cannot end it.
        final JitsiMeetManager jitsi = new JitsiMeetManager(context);
        // The host flag is false here. The callback ignores its token argument because
        // fetchJitsiToken has already stored it through MeetingConfig.setToken. The callback runs
        // on the executor thread, hence the hop to the UI thread before starting.
        fetchJitsiToken(cleanedMeetingId, currentUser, false, token -> {
            context.runOnUiThread(() -> jitsi.startMeeting(context, cleanedMeetingId, userName, userEmail, userAvatar));
        });

        // Logged right after the token request is queued, so it appears before the meeting
        // actually starts.
        Log.d(TAG, "Join meeting - User: " + userName + ", Room: " + cleanedMeetingId);
    }

    // 音频房事件回调
    public interface VoiceRoomListener {
        /**
         * Implemented by callers of joinForVoiceRoom and invoked from that method's
         * JitsiMeetManager listener; onParticipantJoined receives the nickname, or the display
         * name when the nickname is empty.
         */
        void onConferenceJoined();
        void onParticipantJoined(String participantId, String jwtId, String email, String nickname, boolean muted);
        void onParticipantLeft(String participantId);
        void onDominantSpeaker(String participantId);
        void onAudioMuted(boolean muted);
        void onConferenceTerminated();
        void onError(String errorMessage);
    }

    // ============ 音频房独立入口 ============
    /** 全局唯一：当前活跃的会议管理器实例 */
    static volatile com.selsatec.chat.logic.meeting.JitsiMeetManager activeManager = null;

    /**
     * 终止当前音频房会话
     * - 结束会议
     * - 释放 Manager 资源
     * - 关闭 VoiceRoomAudioActivity
     */
    public static void endActiveVoiceRoom() {
        // The volatile field is read once into a local and cleared before ending. The manager's
        // own onConferenceTerminated then sees it is no longer active and does not notify the
        // VoiceRoomListener.
        com.selsatec.chat.logic.meeting.JitsiMeetManager mgr = activeManager;
        if (mgr != null) {
            activeManager = null;
            // endMeeting and release are guarded separately, so a failure in the first still lets
            // release run.
            try { mgr.endMeeting(); } catch (Exception e) { Log.w(TAG, "endActiveVoiceRoom endMeeting failed", e); }
            try { mgr.release(); } catch (Exception e) { Log.w(TAG, "endActiveVoiceRoom release failed", e); }
            Log.d(TAG, "[VoiceRoom] endActiveVoiceRoom: manager ended and released");
        } else {
            Log.d(TAG, "[VoiceRoom] endActiveVoiceRoom: no active manager");
        }
        // 关闭音频房页面
        VoiceRoomAudioActivity activity = VoiceRoomAudioActivity.instance;
        // The audio-room page is closed whether or not a manager was active.
        if (activity != null && !activity.isFinishing()) {
            activity.finishAndRemove();
            Log.d(TAG, "[VoiceRoom] endActiveVoiceRoom: finished VoiceRoomAudioActivity");
        }
    }

    private static UserEntity getLocalUser() {
        // Any failure while reading the current user yields null, and every caller below treats
        // null as an anonymous user.
        try { return MyApplication.getInstance().getAppHelper().getCurrentUser(); }
        catch (Exception e) { Log.w(TAG, "Failed to get local user", e); return null; }
    }

    private static String getUserAvatarUrl(UserEntity user) {
        // Without a uid no avatar URL is built.
        if (user == null || user.getUser_uid() == null) { Log.w(TAG, "getUserAvatarUrl: user is null or uid is null"); return null; }
        try {
            String url = AvatarCache.buildAvatarUrl(user.getUser_uid());
            Log.d(TAG, "Avatar URL generated: " + url);
            if (url != null && !url.isEmpty()) {
                if (url.contains("?")) url += "&_t=" + System.currentTimeMillis();
                else url += "?_t=" + System.currentTimeMillis();
                Log.d(TAG, "Avatar URL with timestamp: " + url);
            }
            return url;
        } catch (Exception e) { Log.w(TAG, "Failed to get avatar URL", e); return null; }
    }

    private static String getUserDisplayName(UserEntity user) {
        // A missing user gets the plain label. An empty nickname falls back to the label plus the
        // uid, so uid "42" gives "用户42".
        if (user == null) return "用户";
        String nickname = user.getNickname();
        if (nickname == null || nickname.isEmpty()) return "用户" + user.getUser_uid();
        return nickname;
    }

    private static String getUserEmail(UserEntity user) {
        if (user == null) return null;
        try { return user.getUser_uid() + "@chat.example"; }
        catch (Exception e) { return null; }
    }

    // ============ Token API ============
    private interface TokenCallback {
        /**
         * Called once per fetchJitsiToken call, on the executor thread, with an empty string when
         * no token was obtained.
         */
        void onToken(String token);
    }

    private static void fetchJitsiToken(String roomId, UserEntity user, boolean isHost, final TokenCallback callback) {
        // These run on the caller's thread before the request is queued. An earlier token is
        // therefore cleared to empty while the new request is pending.
        com.selsatec.chat.logic.meeting.MeetingConfig.setTokenModel(com.selsatec.chat.logic.meeting.MeetingConfig.TokenModel.COMPATIBLE);
        com.selsatec.chat.logic.meeting.MeetingConfig.setToken("");
        // The single-thread executor runs token requests one at a time, in submission order.
        executor.execute(() -> {
            String token = "";
            HttpURLConnection conn = null;
            try {
                String baseUrl = com.selsatec.chat.logic.meeting.MeetingConfig.getApiUrl();
                String apiUrl = baseUrl.endsWith("/")
                        ? baseUrl + "meetings/jitsi-token"
                        : baseUrl + "/meetings/jitsi-token";

                // The name, email and avatar are recomputed from the same user. A null user sends
                // an empty user_id and the generic name, and the email and avatar keys are dropped
                // because JSONObject.put with a null value removes the key.
                JSONObject payload = new JSONObject();
                payload.put("room_id", roomId);
                payload.put("user_id", user != null ? user.getUser_uid() : "");
                payload.put("user_name", getUserDisplayName(user));
                payload.put("user_email", getUserEmail(user));
                payload.put("user_avatar", getUserAvatarUrl(user));
                payload.put("is_host", isHost);

                conn = (HttpURLConnection) new URL(apiUrl).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                // Connecting and reading each time out after 4000 ms. A timeout falls into the
                // catch, and the meeting starts without a token.
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) { os.write(payload.toString().getBytes(StandardCharsets.UTF_8)); }

                int code = conn.getResponseCode();
                // Non-2xx responses are read from the error stream. If that stream is null, the
                // reader constructor throws and the catch leaves the token empty.
                InputStream stream = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
                reader.close();

                JSONObject json = new JSONObject(response.toString());
                JSONObject data = json.optJSONObject("data");
                // A token is taken only when success is true and data is an object. For example,
                // {"success":true,"data":{"token":"abc"}} gives "abc", and any other shape leaves
                // the token empty.
                if (json.optBoolean("success", false) && data != null) token = data.optString("token", "");
            } catch (Exception e) { Log.w(TAG, "Meeting JWT fetch failed, continue without token", e); }
            finally {
                // The finally block stores the token and fires the callback on every path, so a
                // failed request still starts the meeting, just with an empty token.
                if (conn != null) conn.disconnect();
                com.selsatec.chat.logic.meeting.MeetingConfig.setToken(token);
                if (callback != null) callback.onToken(token);
            }
        });
    }

    /**
     * This static field is set when the class loads and is only used when fetchJitsiToken runs, so
     * its position after that method does not matter.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static String normalizeRoomId(String input) {
        // joinMeeting never reaches this null case, because it rejects null IDs first.
        if (input == null) return "meeting";
        // Lowercases and then keeps only ASCII letters and digits, for example "Team-Sync 01"
        // becomes "teamsync01". Non-ASCII characters are dropped; if nothing remains, the UTF-8
        // bytes of the input are used in hex.
        String cleaned = input.toLowerCase().replaceAll("[^a-z0-9]", "");
        if (!cleaned.isEmpty()) return cleaned;
        // Hex fallback example: "--" strips to empty, and its UTF-8 bytes 0x2d 0x2d give "2d2d".
        StringBuilder hex = new StringBuilder();
        for (byte b : input.getBytes(StandardCharsets.UTF_8)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * 加入会议入口
     * 启动时音频、视频均静音
     */
    public static void joinMeetingWithHostFlag(Activity context, MeetingInfo meetingInfo, boolean isHost) {
        // Delegates with both audio and video starting muted.
        joinMeetingWithHostControl(context, meetingInfo, isHost, true, true);
    }

    /**
     * 带主持人控制的加入会议
     * @param context Android Context
     * @param meetingInfo 会议信息（包含 roomId, meetingId 等）
     * @param isHost 是否为主持人
     * @param startAudioMuted 启动时音频是否静音
     * @param startVideoMuted 启动时视频是否静音
     */
    public static void joinMeetingWithHostControl(Activity context, MeetingInfo meetingInfo, boolean isHost,
                                                   boolean startAudioMuted, boolean startVideoMuted) {
        // Unlike joinMeeting, the room ID is used as given, without normalization, and meetingId
        // may be null.
        if (meetingInfo == null || meetingInfo.getRoomId() == null) {
            android.widget.Toast.makeText(context, "会议信息无效", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        String roomId = meetingInfo.getRoomId();
        String meetingId = meetingInfo.getMeetingId();
        String meetingName = meetingInfo.getMeetingName();

        // 获取当前用户信息
        UserEntity currentUser = getLocalUser();
        String userName = getUserDisplayName(currentUser);
        String userAvatar = getUserAvatarUrl(currentUser);
        String userEmail = getUserEmail(currentUser);

        Log.d(TAG, "=== Join Meeting with Host Control ===");
        Log.d(TAG, "Room ID: " + roomId);
        Log.d(TAG, "Meeting ID: " + meetingId);
        Log.d(TAG, "Meeting Name: " + meetingName);
        Log.d(TAG, "Is Host: " + isHost);
        Log.d(TAG, "User: " + userName);

        // 使用 JitsiMeetManager
        final JitsiMeetManager jitsi = new JitsiMeetManager(context);
        // This manager is not stored in activeManager, so endActiveVoiceRoom and joinForVoiceRoom
        // leave this meeting alone.
        jitsi.setListener(new JitsiMeetManager.MeetingListener() {
            @Override
            public void onConferenceWillJoin(String url) {
                Log.d(TAG, "Conference will join: " + url);
            }

            @Override
            public void onConferenceJoined(String url) {
                Log.d(TAG, "Conference joined: " + url);
            }

            @Override
            public void onConferenceTerminated(String reason) {
                Log.d(TAG, "Conference terminated (left meeting): " + reason);
                // 释放 Manager 资源，旧会议的监听不再收到之后会议的事件
                jitsi.release();
                // CLEAR_TOP with SINGLE_TOP returns to an existing MeetingFlutterActivity in the
                // task. It clears the activities above it and delivers the intent to that instance
                // instead of creating another.
                context.runOnUiThread(() -> {
                    android.content.Intent intent = new android.content.Intent(context, MeetingFlutterActivity.class);
                    intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                });
            }

            @Override
            public void onParticipantJoined(String participantId) {
                Log.d(TAG, "Participant joined: " + participantId);
            }

            @Override
            public void onParticipantLeft(String participantId) {
                Log.d(TAG, "Participant left: " + participantId);
            }

            @Override
            public void onMeetingError(String error) {
                Log.e(TAG, "Meeting error: " + error);
                context.runOnUiThread(() -> {
                    android.widget.Toast.makeText(context, "会议错误: " + error, android.widget.Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onEndConferenceForAll() {
                Log.d(TAG, "End conference for all triggered, isHost: " + isHost);

                // 获取会议ID（优先使用参数，其次从静态变量获取）
                String finalMeetingId = meetingId;
                // By default the host is the current user. The fallback below replaces both the ID
                // and the host uid with values saved by MeetingFlutterActivity.
                String hostId = currentUser != null ? currentUser.getUser_uid() : null;

                // 如果没有会议ID，尝试从 MeetingFlutterActivity 获取
                if (finalMeetingId == null || finalMeetingId.isEmpty()) {
                    finalMeetingId = com.selsatec.chat.logic.meeting.MeetingFlutterActivity.getMeetingId();
                    hostId = com.selsatec.chat.logic.meeting.MeetingFlutterActivity.getHostUid();
                    Log.d(TAG, "Using saved meeting info: meetingId=" + finalMeetingId + ", hostId=" + hostId);
                }

                // 主持人（或主持会话）且有会议ID时删除会议
                boolean shouldDelete = isHost || com.selsatec.chat.logic.meeting.MeetingFlutterActivity.isHostSession();

                // Deletion needs host status, from this join or from the saved session, plus a
                // non-empty meeting ID; otherwise only a warning is logged.
                if (shouldDelete && finalMeetingId != null && !finalMeetingId.isEmpty()) {
                    Log.d(TAG, "Host ended meeting, deleting meeting: " + finalMeetingId);

                    MeetingManager meetingManager = MeetingManager.getInstance(context);
                    // A final copy is needed because finalMeetingId is reassigned and so cannot be
                    // captured by the inner callback.
                    final String savedMeetingId = finalMeetingId;
                    meetingManager.deleteMeeting(finalMeetingId, hostId,
                            new MeetingManager.ResultCallback<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    Log.d(TAG, "Meeting deleted successfully: " + savedMeetingId);
                                    context.runOnUiThread(() -> {
                                        android.widget.Toast.makeText(context, "会议已结束并删除",
                                                android.widget.Toast.LENGTH_SHORT).show();
                                    });
                                }

                                @Override
                                public void onError(String error) {
                                    // A failed delete is only logged; the user sees no toast.
                                    Log.e(TAG, "Failed to delete meeting: " + error);
                                }
                            });
                } else {
                    Log.w(TAG, "Cannot delete meeting: shouldDelete=" + shouldDelete + ", meetingId=" + finalMeetingId);
                }
            }
        });

        // 获取 token 并启动会议
        fetchJitsiToken(roomId, currentUser, isHost, token -> {
            // The meeting starts once the token request finishes, whether or not it succeeded,
            // using the caller's mute flags.
            context.runOnUiThread(() -> {
                jitsi.startMeetingWithFlags(
                    context,
                    roomId,
                    meetingName,
                    userName,
                    userEmail,
                    userAvatar,
                    startAudioMuted,
                    startVideoMuted
                );
            });
        });
    }

    /**
     * 加入会议（观察者模式）
     * @param context Android Context
     * @param meetingInfo 会议信息
     */
    public static void joinAsObserver(Activity context, MeetingInfo meetingInfo) {
        // Same validation as the host path; the observer joins with the host flag false.
        if (meetingInfo == null || meetingInfo.getRoomId() == null) {
            android.widget.Toast.makeText(context, "会议信息无效", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        String roomId = meetingInfo.getRoomId();
        String meetingName = meetingInfo.getMeetingName();

        // 获取当前用户信息
        UserEntity currentUser = getLocalUser();
        String userName = getUserDisplayName(currentUser);
        String userAvatar = getUserAvatarUrl(currentUser);
        String userEmail = getUserEmail(currentUser);

        Log.d(TAG, "=== Join Meeting as Observer ===");
        Log.d(TAG, "Room ID: " + roomId);

        // This listener only logs errors and returns to MeetingFlutterActivity on termination.
        // Observer mode is set before the token request is queued, so it is in place when the
        // meeting starts.
        final JitsiMeetManager jitsi = new JitsiMeetManager(context);
        jitsi.setListener(new JitsiMeetManager.MeetingListener() {
            @Override
            public void onConferenceWillJoin(String reason) {}

            @Override
            public void onConferenceJoined(String reason) {}

            @Override
            public void onConferenceTerminated(String reason) {
                // Releases the manager, then returns to MeetingFlutterActivity the same way as the
                // host path.
                jitsi.release();
                context.runOnUiThread(() -> {
                    android.content.Intent intent = new android.content.Intent(context, MeetingFlutterActivity.class);
                    intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                });
            }

            @Override
            public void onParticipantJoined(String participantId) {}

            @Override
            public void onParticipantLeft(String participantId) {}

            @Override
            public void onMeetingError(String error) {
                Log.e(TAG, "Observer error: " + error);
            }

            @Override
            public void onEndConferenceForAll() {}
        });

        // 设置为观察者模式
        jitsi.setObserverMode(true);

        fetchJitsiToken(roomId, currentUser, false, token -> {
            context.runOnUiThread(() -> {
                jitsi.startMeetingWithFlags(
                    context,
                    roomId,
                    meetingName,
                    userName,
                    userEmail,
                    userAvatar,
                    false,  // observer: audio unmuted by default
                    false   // observer: video unmuted by default
                );
            });
        });
    }

    /**
     * 加入会议 - 音频房版本（audio-only）
     */
    public static void joinForVoiceRoom(Activity context,
            MeetingInfo meetingInfo, boolean isHost,
            VoiceRoomListener listener) {

        if (meetingInfo == null || meetingInfo.getRoomId() == null) {
            android.widget.Toast.makeText(context, "会议信息无效", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        final String roomId     = meetingInfo.getRoomId();
        final String meetingName = meetingInfo.getMeetingName();

        final UserEntity currentUser = getLocalUser();
        final String userName   = getUserDisplayName(currentUser);
        final String userAvatar = getUserAvatarUrl(currentUser);
        final String userEmail  = getUserEmail(currentUser);

        Log.d(TAG, "=== Join Meeting For VoiceRoom (audio-only) ===");
        Log.d(TAG, "Room ID: " + roomId);

        // 清理旧的活跃 Manager
        com.selsatec.chat.logic.meeting.JitsiMeetManager oldMgr = activeManager;
        // The previous manager is only released, not ended. activeManager is cleared first, so any
        // later terminated event from that manager is treated as stale.
        if (oldMgr != null) {
            activeManager = null;
            try { oldMgr.release(); } catch (Exception ignored) {}
            Log.d(TAG, "[VoiceRoom] Released previous manager before new session");
        }

        // 关闭旧的 VoiceRoomAudioActivity，并延迟启动新会话
        VoiceRoomAudioActivity existing = VoiceRoomAudioActivity.instance;
        final long delayMs;
        // A live old page is finished on its own UI thread, and the new session waits for it:
        // delayMs is 600 when a page is open and 0 otherwise.
        if (existing != null && !existing.isFinishing()) {
            existing.runOnUiThread(() -> existing.finishAndRemove());
            delayMs = 600;   // 等待旧 Activity 结束
            Log.d(TAG, "[VoiceRoom] Finished stale VoiceRoomAudioActivity, delaying new session " + delayMs + "ms");
        } else {
            delayMs = 0;
        }

        // 创建独立 Manager 并赋值给全局（在 Handler 前赋值，确保延迟后 activeManager 已就绪）
        final JitsiMeetManager jitsi = new JitsiMeetManager(context);
        // During the delay, endActiveVoiceRoom already targets this new manager.
        activeManager = jitsi;

        jitsi.setListener(new JitsiMeetManager.MeetingListener() {
            @Override public void onConferenceWillJoin(String url) {}
            @Override
            public void onConferenceJoined(String url) {
                Log.d(TAG, "[VoiceRoom] Conference joined: " + url);
                if (listener != null) listener.onConferenceJoined();
                // 延迟后确保麦克风不静音
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                    // After 1200 ms on the main thread, the mic is unmuted and the main task
                    // brought forward only if this manager is still the active one. A replaced or
                    // ended session skips both.
                    if (activeManager == jitsi) {
                        jitsi.setAudioMuted2(false);
                        VoiceRoomAudioActivity.bringMainTaskToFront();
                    }
                }, 1200);
            }
            @Override
            public void onParticipantInfo(String participantId,
                                       String jwtId, String email, String nickname,
                                       String displayName, boolean muted) {
                // Prefers the nickname and falls back to the display name when the nickname is
                // empty.
                String name = !nickname.isEmpty() ? nickname : displayName;
                Log.d(TAG, "[VoiceRoom] participantJoinedWithInfo: pid=" + participantId
                        + " jwtId=" + jwtId + " email=" + email + " name=" + name + " muted=" + muted);
                if (listener != null) listener.onParticipantJoined(participantId, jwtId, email, name, muted);
            }
            // Plain join events are ignored; participants are reported through onParticipantInfo
            // instead.
            @Override public void onParticipantJoined(String participantId) {}
            @Override
            public void onParticipantLeft(String participantId) {
                Log.d(TAG, "[VoiceRoom] participant left: " + participantId);
                if (listener != null) listener.onParticipantLeft(participantId);
            }
            @Override
            public void onDominantSpeakerChanged(String participantId) {
                Log.d(TAG, "[VoiceRoom] dominant speaker: " + participantId);
                if (listener != null) listener.onDominantSpeaker(participantId);
            }
            @Override
            public void onAudioMutedChanged(boolean muted) {
                Log.d(TAG, "[VoiceRoom] audio muted: " + muted);
                if (listener != null) listener.onAudioMuted(muted);
            }
            @Override
            public void onAudioLevelsChanged(String levelsJson) {
                if (listener != null) listener.onError(levelsJson);
            }
            @Override
            public void onConferenceTerminated(String reason) {
                Log.d(TAG, "[VoiceRoom] Conference terminated: " + reason);
                // 检查是否为当前活跃 Manager，忽略旧 Manager 的事件
                boolean wasActive = (activeManager == jitsi);
                // Only the active manager clears the field and notifies the listener. A manager
                // replaced by a newer join, or cleared by endActiveVoiceRoom, is still released
                // but stays silent.
                if (wasActive) {
                    activeManager = null;
                }
                // 释放 Manager 资源
                jitsi.release();
                if (wasActive && listener != null) {
                    listener.onConferenceTerminated();
                } else if (!wasActive) {
                    Log.d(TAG, "[VoiceRoom] Ignoring terminated event from stale manager");
                }
            }
            // In an audio room these events are only logged; nothing is deleted.
            @Override public void onEndConferenceForAll() { Log.d(TAG, "[VoiceRoom] endConferenceForAll"); }
            @Override public void onMeetingError(String error) { Log.e(TAG, "[VoiceRoom] error: " + error); }
        });

        // 延迟后再 fetchJitsiToken + startMeeting
        new Handler(Looper.getMainLooper()).postDelayed(() ->
        fetchJitsiToken(roomId, currentUser, isHost, token ->
                context.runOnUiThread(() -> {
                    // Voice-room mode is set before starting. The flags start audio unmuted and
                    // video muted, which gives the audio-only session.
                    jitsi.setVoiceRoomMode(true);
                    jitsi.startMeetingWithFlags(
                            context, roomId, meetingName, userName, userEmail, userAvatar,
                            false,
                            true
                    );
                })
        ), delayMs);
    }

}
