package com.selsatec.chat.logic.meeting;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.library.view.OpenGlView;

import streaming.RtmpCamera;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * RTMP 推流核心类，封装 RootEncoder（RtmpCamera）。
 *
 * <h3>职责</h3>
 * <ul>
 *   <li>管理摄像头预览与音视频编码</li>
 *   <li>通过 RTMP 协议将流推送到指定服务器地址</li>
 *   <li>将连接状态、码率等事件通过事件接收器上报给 Flutter 层</li>
 * </ul>
 *
 * <h3>线程模型</h3>
 * <p>{@link ConnectChecker} 回调触发后，通过 {@link Handler} 切回
 * 主线程后再向事件接收器推送。</p>
 *
 * <h3>生命周期</h3>
 * <pre>
 *   new RtmpPublisher()
 *     └─ startPreview(ctx, glView, useFront)   // 预热摄像头 & 编码器
 *     └─ startStream(rtmpUrl)                  // 建立 RTMP 连接并开始推流
 *     └─ stopStream()                          // 断开连接（预览继续）
 *     └─ release()                             // 完全释放资源
 * </pre>
 */
public class RtmpPublisher implements ConnectChecker {

    /** 核心推流器，负责编码和 RTMP 连接 */
    private RtmpCamera streamer;

    /** 向 Flutter 层上报事件的接收器 */
    private EventChannel.EventSink eventSink;

    /** 持有 Activity，用于通知 Activity 连接状态变化 */
    private LiveStreamActivity activity;

    /** 是否启用音频（推流前由 setAudioEnabled 设置） */
    private boolean audioEnabled = false;

    // ── 构造 ──────────────────────────────────────────────────────────────────

    public RtmpPublisher() {}

    // ── 依赖注入 ──────────────────────────────────────────────────────────────

    /**
     * 设置向 Flutter 层上报事件的接收器。
     */
    public void setEventSink(EventChannel.EventSink sink) {
        this.eventSink = sink;
    }

    /**
     * 绑定 Activity，用于回调连接成功 / 失败。
     *
     * @param act LiveStreamActivity 实例
     */
    public void setActivity(LiveStreamActivity act) {
        this.activity = act;
    }

    /**
     * 是否启用麦克风音频推流。
     *
     * @param enable true=开启，false=静音
     */
    public void setAudioEnabled(boolean enable) {
        this.audioEnabled = enable;
        if (streamer == null) return;
        if (enable) streamer.enableAudio();
        else streamer.disableAudio();
    }

    // ── 推流控制 ──────────────────────────────────────────────────────────────

    /**
     * 初始化摄像头预览与视频编码器，并绑定到指定的 OpenGL 渲染视图。
     * 失败时通过 "failed" 事件上报。
     *
     * @param glView    主播端 OpenGL 渲染视图
     * @param useFront  true=前摄（自拍模式），false=后摄
     */
    public void startPreview(Context ctx, OpenGlView glView, boolean useFront) {
        try {
            if (streamer != null) {
                EventChannel.EventSink sink = eventSink;
                LiveStreamActivity act = activity;
                release();
                eventSink = sink;
                activity = act;
            }
            streamer = new RtmpCamera(glView, this);
            boolean ok = streamer.prepareVideo(720, 1280, 2_000_000) ||
                         streamer.prepareVideo(480, 848, 800_000);
            // 音频：128 kbps，44.1 kHz
            streamer.prepareAudio(128_000, 44_100, true);
            if (!ok) {
                sendStatus("failed", "视频编码器初始化失败");
                return;
            }
            CameraHelper.Facing facing = useFront
                    ? CameraHelper.Facing.FRONT
                    : CameraHelper.Facing.BACK;
            streamer.startPreview(facing);
            Log.d("RtmpPublisher", "预览已启动（" + (useFront ? "前摄" : "后摄") + "）");
        } catch (Exception e) {
            Log.e("RtmpPublisher", "startPreview 异常: " + e.getMessage(), e);
            sendStatus("failed", e.getMessage());
        }
    }

    /**
     * 切换前后摄像头。
     */
    public void switchCamera() {
        try {
            if (streamer != null) streamer.switchCamera();
        } catch (Exception e) {
            Log.w("RtmpPublisher", "flipCamera: " + e.getMessage());
        }
    }

    /**
     * 向 RTMP 服务器发起连接并开始推流（需先调用 {@link #startPreview}）。
     *
     * <p>连接结果通过 {@link ConnectChecker} 异步回调，成功/失败均会发送到 Flutter 层。</p>
     *
     * @param rtmpUrl 完整的 RTMP 推流地址
     */
    public void startStream(String rtmpUrl) {
        if (streamer == null) {
            sendStatus("failed", "请先调用 startPreview");
            return;
        }
        try {
            if (audioEnabled) streamer.enableAudio();
            streamer.startStream(rtmpUrl);
            Log.d("RtmpPublisher", "startStream: " + rtmpUrl);
        } catch (Exception e) {
            Log.e("RtmpPublisher", "startStream 异常: " + e.getMessage(), e);
            sendStatus("failed", e.getMessage());
        }
    }

    /**
     * 停止推流但保留预览画面（可随后再次调用 {@link #startStream} 重连）。
     */
    public void stopStream() {
        try {
            if (streamer != null && streamer.isStreaming()) {
                streamer.stopStream();
            }
        } catch (Exception e) {
            Log.w("RtmpPublisher", "stopStream: " + e.getMessage());
        }
    }

    /**
     * 停止推流，等同于 {@link #stopStream}。
     */
    public void stop() { stopStream(); }

    /**
     * 完全停止推流与预览，释放摄像头和编码器资源，并清空事件接收器 / Activity 引用。
     */
    public void release() {
        try {
            if (streamer != null) {
                if (streamer.isStreaming()) streamer.stopStream();
                if (streamer.isOnPreview()) streamer.stopPreview();
                streamer = null;
            }
        } catch (Exception e) {
            Log.w("RtmpPublisher", "release: " + e.getMessage());
        }
        eventSink = null;
        activity  = null;
    }

    // ── ConnectChecker 回调 ────────────────────────────────────────────────────

    /** 推流连接成功：上报 "connected" 并通知 Activity。 */
    @Override
    public void onConnectionSuccess() {
        Log.d("RtmpPublisher", "推流已连接");
        sendStatus("connected", null);
        if (activity != null) activity.onStreamStarted();
    }

    /** 推流失败：上报 "failed" 并通知 Activity。 */
    @Override
    public void onConnectionFailed(String reason) {
        Log.e("RtmpPublisher", "推流失败: " + reason);
        sendStatus("failed", reason);
        if (activity != null) activity.onStreamFailed(reason);
    }

    /** 推流连接断开。 */
    @Override
    public void onDisconnect() {
        Log.d("RtmpPublisher", "推流断开");
        sendStatus("disconnected", null);
    }

    /** 上报推流认证失败。 */
    @Override
    public void onAuthError() {
        sendStatus("failed", "推流认证失败");
    }

    @Override
    public void onAuthSuccess() {
    }

    @Override
    public void onConnectionStarted(String message) {
    }

    /** 上报当前推流码率（比特/秒），换算为 kbps 后推送给 Flutter。 */
    @Override
    public void onNewBitrate(long bps) {
        if (eventSink == null) return;
        final Map<String, Object> event = new HashMap<>();
        event.put("type", "bitrate");
        event.put("kbps", bps / 1000);
        new Handler(Looper.getMainLooper()).post(() -> emitBitrateMap(event));
    }

    private void emitBitrateMap(Map<String, Object> event) {
        if (eventSink != null) eventSink.success(event);
    }

    // ── 内部工具 ──────────────────────────────────────────────────────────────

    /**
     * 构造状态事件并在主线程推送给 Flutter。
     *
     * @param type    事件类型："connected" / "failed" / "disconnected"
     * @param message 附加描述，可为 null
     */
    private void sendStatus(String type, String message) {
        if (eventSink == null) return;
        final Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        if (message != null) event.put("message", message);
        new Handler(Looper.getMainLooper()).post(() -> emitMap(event));
    }

    private void emitMap(Map<String, Object> event) {
        if (eventSink != null) eventSink.success(event);
    }
}
