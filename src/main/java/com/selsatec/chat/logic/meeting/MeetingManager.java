package com.selsatec.chat.logic.meeting;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 会议管理器 - 单例
 * 负责会议数据管理和网络通信
 */
public class MeetingManager {
    private static final String TAG = "MeetingManager";
    private static MeetingManager instance;

    // 数据存储
    private final List<MeetingInfo> meetings;
    private final List<MeetingListener> listeners;
    private final Handler mainHandler;
    private final ExecutorService executor;
    private final Gson gson;
    private Context context;

    // 加载状态标记，防止并发刷新
    private volatile boolean fetching = false;

    /**
     * 会议变化监听器
     */
    public interface MeetingListener {
        void onChanged();
    }

    /**
     * 回调接口
     */
    public interface ResultCallback<T> {
        void onSuccess(T data);
        void onError(String msg);
    }

    /**
     * 单例获取
     */
    public static synchronized MeetingManager getInstance(Context context) {
        if (instance == null) {
            instance = new MeetingManager(context);
        }
        return instance;
    }

    /**
     * 私有构造函数
     */
    private MeetingManager(Context context) {
        this.context = context.getApplicationContext();
        this.gson = new Gson();
        this.listeners = new ArrayList<>();
        this.meetings = new ArrayList<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
        // 使用单线程池，确保网络请求顺序执行
    }

    // ==================== 网络请求核心 ====================

    private String httpDelete(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("DELETE");
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        return readResponse(conn);
    }

    private String httpGet(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        return readResponse(conn);
    }

    private String httpPost(String urlStr, String jsonBody) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
        }
        return readResponse(conn);
    }

    private String readResponse(HttpURLConnection conn) throws IOException {
        try {
            int responseCode = conn.getResponseCode();
            BufferedReader reader;

            if (responseCode >= 200 && responseCode < 300) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } else {
                InputStream errorStream = conn.getErrorStream();
                if (errorStream == null) {
                    throw new IOException("HTTP " + responseCode);
                }
                reader = new BufferedReader(new InputStreamReader(errorStream));
            }

            try {
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                return response.toString();
            } finally {
                reader.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    // ==================== 网络API实现 ====================

    /**
     * 创建会议 - 使用硬编码API
     */
    public void createMeeting(String name, String description, long startTime,
                              int duration, boolean requirePassword,
                              String password, String hostId, String hostName,
                              String hostAvatar,
                              ResultCallback callback) {
        executor.execute(() -> postCreateMeeting(name, description, hostId, hostName,
                hostAvatar, startTime, duration, requirePassword, password, callback));
    }

    /**
     * 拉取会议列表 - 使用硬编码API
     */
    public void fetchMeetings(ResultCallback callback) {
        if (fetching) {
            if (callback != null) {
                mainHandler.post(() -> callback.onError("正在加载中"));
            }
            return;
        }
        fetching = true;
        executor.execute(() -> requestMeetings(callback));
    }

    /**
     * 删除会议 - 使用硬编码API
     */
    public void deleteMeeting(String meetingId, String hostId, ResultCallback callback) {
        executor.execute(() -> requestDeleteMeeting(meetingId, hostId, callback));
    }

    /**
     * 获取单个会议详情 - 使用硬编码API
     */
    public void fetchMeeting(String meetingId, ResultCallback callback) {
        executor.execute(() -> requestMeetingDetail(meetingId, callback));
    }

    // ==================== 本地数据查询 ====================

    /**
     * 获取会议列表（副本）
     */
    public List<MeetingInfo> getMeetings() {
        synchronized (meetings) {
            List<MeetingInfo> copy = new ArrayList<>(meetings);
            // 按开始时间升序排列
            Collections.sort(copy, (m1, m2) -> Long.compare(m1.getStartTime(), m2.getStartTime()));
            return copy;
        }
    }

    /**
     * 根据 ID 查询会议
     */
    public MeetingInfo getMeetingById(String meetingId) {
        synchronized (meetings) {
            for (MeetingInfo m : meetings) {
                if (m.getMeetingId().equals(meetingId)) return m;
            }
        }
        return null;
    }

    /**
     * 根据房间ID查询会议
     */
    public MeetingInfo getMeetingByRoomId(String roomId) {
        synchronized (meetings) {
            for (MeetingInfo m : meetings) {
                if (m.getRoomId().equals(roomId)) return m;
            }
        }
        return null;
    }

    /**
     * 获取正在进行中的会议
     */
    public List<MeetingInfo> getOngoingMeetings() {
        List<MeetingInfo> result = new ArrayList<>();
        synchronized (meetings) {
            for (MeetingInfo m : meetings) {
                if (m.isOngoing()) result.add(m);
            }
        }
        return result;
    }

    /**
     * 获取即将开始的会议
     */
    public List<MeetingInfo> getUpcomingMeetings() {
        List<MeetingInfo> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        synchronized (meetings) {
            for (MeetingInfo m : meetings) {
                if (m.getStartTime() > now && !m.isEnded()) {
                    result.add(m);
                }
            }
        }
        Collections.sort(result, (m1, m2) -> Long.compare(m1.getStartTime(), m2.getStartTime()));
        return result;
    }

    /**
     * 加入会议
     */
    public void joinMeeting(String roomId, String userId, String nickname,
                            String avatar, ResultCallback callback) {
        executor.execute(() -> requestJoinMeeting(roomId, userId, nickname, avatar, callback));
    }

    /**
     * 快速创建会议（简化）
     */
    public void createQuickMeeting(String hostId, String hostName, String hostAvatar,
                                   ResultCallback callback) {
        String name = hostName + "的会议";
        String description = "快速会议";
        long startTime = System.currentTimeMillis();
        createMeeting(name, description, startTime, 60, false, null,
                hostId, hostName, hostAvatar, callback);
    }

    /**
     * 移除监听器
     */
    public void removeListener(MeetingListener listener) {
        listeners.remove(listener);
    }

    /**
     * 添加监听器（去重）
     */
    public void addListener(MeetingListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 加入会议（简化版，通过meetingId查找会议）
     */
    public void joinMeetingById(String meetingId, String userId, String nickname, String avatar) {
        MeetingInfo meeting = getMeetingById(meetingId);
        if (meeting != null) {
            joinMeeting(meeting.getRoomId(), userId, nickname, avatar, null);
        }
    }

    // ==================== 内部方法 ====================

    /** POST可创建新会议。请求体的JSON结构为：{@code
     * {
     *   "name": "团队周会",
     *   "description": "每周例会",
     *   "host_id": "user123",
     *   "host_name": "张三",
     *   "host_avatar": "avatar_url",
     *   "start_time": 1706258400000,
     *   "duration": 30,
     *   "require_password": true,
     *   "password": "123456"
     * }
     * } 成功响应：与获取单个会议相同格式，返回创建的会议信息
     */
    private void postCreateMeeting(String name, String description, String hostId,
                                   String hostName, String hostAvatar,
                                   long startTime, int duration,
                                   boolean requirePassword, String password,
                                   ResultCallback callback) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("name", name);
            body.addProperty("description", description);
            body.addProperty("host_id", hostId);
            body.addProperty("host_name", hostName);
            body.addProperty("host_avatar", hostAvatar);
            body.addProperty("start_time", startTime);
            body.addProperty("duration", duration);
            body.addProperty("require_password", requirePassword);
            if (password != null && !password.isEmpty()) {
                body.addProperty("password", password);
            }

            Log.d(TAG, "Creating meeting with host_avatar: " + hostAvatar);

            String resp = httpPost(app.config.AppConfig.meetingApiUrl + "/meetings", body.toString());
            JsonObject jobj = JsonParser.parseString(resp).getAsJsonObject();

            if (jobj.get("success").getAsBoolean()) {
                JsonObject data = jobj.getAsJsonObject("data");
                MeetingInfo meeting = parseMeeting(data);
                if (meeting != null) {
                    synchronized (meetings) {
                        meetings.add(meeting);
                    }
                    postNotify();
                }
                if (callback != null) {
                    mainHandler.post(() -> callback.onSuccess(meeting));
                }
            } else {
                String error = jobj.has("error") ?
                        jobj.get("error").getAsString() : "创建失败";
                if (callback != null) {
                    mainHandler.post(() -> callback.onError(error));
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to create meeting", e);
            if (callback != null) {
                mainHandler.post(() -> callback.onError("网络错误: " + e.getMessage()));
            }
        }
    }

    /**
     * 发起 GET 请求，从服务器拉取全部会议列表，更新本地缓存，通知监听器，并回调。
     */
    private void requestMeetings(ResultCallback callback) {
        try {
            String resp = httpGet(app.config.AppConfig.meetingApiUrl + "/meetings");
            JsonObject jobj = JsonParser.parseString(resp).getAsJsonObject();

            if (jobj.get("success").getAsBoolean()) {
                JsonArray arr = jobj.getAsJsonArray("data");
                List<MeetingInfo> list = new ArrayList<>();
                for (int i = 0; i < arr.size(); i++) {
                    MeetingInfo meeting = parseMeeting(arr.get(i).getAsJsonObject());
                    if (meeting != null) list.add(meeting);
                }
                synchronized (meetings) {
                    meetings.clear();
                    meetings.addAll(list);
                }
                fetching = false;
                postNotify();
                if (callback != null) {
                    mainHandler.post(() -> deliverMeetings(callback));
                }
            } else {
                fetching = false;
                String error = jobj.has("error") ?
                        jobj.get("error").getAsString() : "获取失败";
                if (callback != null) {
                    mainHandler.post(() -> callback.onError(error));
                }
            }

        } catch (Exception e) {
            fetching = false;
            Log.e(TAG, "Failed to fetch meetings from server", e);
            if (callback != null) {
                mainHandler.post(() -> callback.onError("网络错误: " + e.getMessage()));
            }
        }
    }

    /**
     * 从缓存中读取当前会议列表，并通过回调的 onSuccess 方法传递给调用者。在主线程执行。
     */
    private void deliverMeetings(ResultCallback callback) {
        List<MeetingInfo> copy;
        synchronized (meetings) {
            copy = new ArrayList<>(meetings);
        }
        callback.onSuccess(copy);
    }

    /** DELETE 请求，如提供 host_id 则作为查询参数附加。 **/
    private void requestDeleteMeeting(String meetingId, String hostId,
                                      ResultCallback callback) {
        try {
            String urlStr = app.config.AppConfig.meetingApiUrl + "/meetings/" + meetingId;
            if (hostId != null) urlStr += "?host_id=" + hostId;

            String resp = httpDelete(urlStr);
            JsonObject jobj = JsonParser.parseString(resp).getAsJsonObject();

            if (jobj.get("success").getAsBoolean()) {
                // 从本地列表移除
                synchronized (meetings) {
                    meetings.removeIf(m -> m.getMeetingId().equals(meetingId));
                }
                postNotify();
                if (callback != null) {
                    mainHandler.post(() -> callback.onSuccess(null));
                }
            } else {
                String error = jobj.has("error") ?
                        jobj.get("error").getAsString() : "删除失败";
                if (callback != null) {
                    mainHandler.post(() -> callback.onError(error));
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to delete meeting", e);
            if (callback != null) {
                mainHandler.post(() -> callback.onError("网络错误: " + e.getMessage()));
            }
        }
    }

    /** GET 单个会议详情，成功后更新本地缓存。 **/
    private void requestMeetingDetail(String meetingId, ResultCallback callback) {
        try {
            String resp = httpGet(app.config.AppConfig.meetingApiUrl + "/meetings/" + meetingId);
            JsonObject jobj = JsonParser.parseString(resp).getAsJsonObject();

            if (jobj.get("success").getAsBoolean()) {
                JsonObject data = jobj.getAsJsonObject("data");
                MeetingInfo meeting = parseMeeting(data);
                if (meeting != null) {
                    // 更新本地缓存
                    synchronized (meetings) {
                        boolean found = false;
                        for (int i = 0; i < meetings.size(); i++) {
                            if (meetings.get(i).getMeetingId().equals(meetingId)) {
                                meetings.set(i, meeting);
                                found = true;
                                break;
                            }
                        }
                        if (!found) meetings.add(meeting);
                    }
                }
                if (callback != null) {
                    mainHandler.post(() -> callback.onSuccess(meeting));
                }
            } else {
                String error = jobj.has("error") ?
                        jobj.get("error").getAsString() : "获取失败";
                if (callback != null) {
                    mainHandler.post(() -> callback.onError(error));
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to fetch meeting detail", e);
            if (callback != null) {
                mainHandler.post(() -> callback.onError("网络错误: " + e.getMessage()));
            }
        }
    }

    /** POST成功后，本地将当前用户添加到会议的参与者列表中（如果不存在），
     *  并通知监听器和执行回调。 **/
    private void requestJoinMeeting(String roomId, String userId, String nickname,
                                    String avatar, ResultCallback callback) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("room_id", roomId);
            body.addProperty("user_id", userId);
            body.addProperty("nickname", nickname);
            body.addProperty("avatar", avatar);

            String resp = httpPost(app.config.AppConfig.meetingApiUrl + "/participants/join", body.toString());
            JsonObject jobj = JsonParser.parseString(resp).getAsJsonObject();

            MeetingInfo meeting = getMeetingByRoomId(roomId);

            if (jobj.get("success").getAsBoolean() && meeting != null) {
                // 更新本地会议的参与者列表
                // 检查是否已在参与列表中
                boolean exists = false;
                for (MeetingInfo.Participant p : meeting.getParticipants()) {
                    if (p.getUserId().equals(userId)) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    meeting.getParticipants().add(new MeetingInfo.Participant(
                            userId, nickname, avatar, false));
                }
                postNotify();
            }

            if (callback != null) {
                mainHandler.post(() -> callback.onSuccess(meeting));
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to join meeting", e);
            if (callback != null) {
                // 即使API失败，也返回本地会议信息
                MeetingInfo meeting = getMeetingByRoomId(roomId);
                mainHandler.post(() -> callback.onSuccess(meeting));
            }
        }
    }

    private void notifyListeners() {
        for (MeetingListener l : new ArrayList<>(listeners)) {
            try {
                l.onChanged();
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener", e);
            }
        }
    }

    private void postNotify() {
        mainHandler.post(this::notifyListeners);
    }

    /**
     * 解析JSON为会议对象
     */
    private MeetingInfo parseMeeting(JsonObject obj) {
        try {
            MeetingInfo meeting = new MeetingInfo();
            meeting.setMeetingId(obj.get("id").getAsString());
            meeting.setRoomId(obj.get("room_id").getAsString());
            meeting.setMeetingName(obj.get("name").getAsString());

            if (obj.has("description") && !obj.get("description").isJsonNull()) {
                meeting.setDescription(obj.get("description").getAsString());
            }

            meeting.setHostId(obj.get("host_id").getAsString());

            if (obj.has("host_name") && !obj.get("host_name").isJsonNull()) {
                meeting.setHostName(obj.get("host_name").getAsString());
            }

            // 解析 host_avatar，缺失时记录警告
            if (obj.has("host_avatar") && !obj.get("host_avatar").isJsonNull()) {
                String hostAvatar = obj.get("host_avatar").getAsString();
                meeting.setHostAvatar(hostAvatar);
                Log.d(TAG, "Parsed host_avatar from server: " + hostAvatar);
            } else {
                Log.w(TAG, "host_avatar is null or missing in server response");
            }

            meeting.setStartTime(obj.get("start_time").getAsLong());
            meeting.setDuration(obj.get("duration").getAsInt());

            // 兼容两种字段名：requirePassword（布尔值）与 require_password（整数 1 表示需要）
            if (obj.has("requirePassword")) {
                meeting.setRequirePassword(obj.get("requirePassword").getAsBoolean());
            } else if (obj.has("require_password")) {
                meeting.setRequirePassword(obj.get("require_password").getAsInt() == 1);
            }

            if (obj.has("password") && !obj.get("password").isJsonNull()) {
                meeting.setPassword(obj.get("password").getAsString());
            }

            if (obj.has("status")) {
                meeting.setStatus(obj.get("status").getAsInt());
            }

            if (obj.has("participants") && obj.get("participants").isJsonArray()) {
                JsonArray participantsArray = obj.getAsJsonArray("participants");
                for (int i = 0; i < participantsArray.size(); i++) {
                    JsonObject p = participantsArray.get(i).getAsJsonObject();
                    String userId = p.get("user_id").getAsString();
                    String nickname = p.has("nickname") && !p.get("nickname").isJsonNull() ?
                            p.get("nickname").getAsString() : "";
                    String avatar = p.has("avatar") && !p.get("avatar").isJsonNull() ?
                            p.get("avatar").getAsString() : "";
                    boolean isHost = p.has("is_host") && p.get("is_host").getAsInt() == 1;

                    meeting.getParticipants().add(new MeetingInfo.Participant(
                            userId, nickname, avatar, isHost));
                }
            }

            return meeting;

        } catch (Exception e) {
            Log.e(TAG, "Failed to parse meeting from JSON", e);
            return null;
        }
    }
}
