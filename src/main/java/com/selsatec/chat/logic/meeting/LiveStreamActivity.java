/*
 * Shows a full-screen camera preview and publishes it over RTMP through RtmpPublisher, reporting
 * state to a Flutter event channel. launch packs the URL and options into intent extras. onCreate
 * reads them, binds the views, creates the publisher and checks camera and microphone permissions.
 * The preview starts once, when both the surface and the permissions are ready. Start connects
 * with an 8-second timeout, and the publisher's results come back through onStreamStarted and
 * onStreamFailed, which set the live flag and drive a one-second duration timer. Stopping ends the
 * stream and closes the screen after a short delay.
 */
package com.selsatec.chat.logic.meeting;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selsatec.chat.R;
import com.pedro.library.view.OpenGlView;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 直播 Activity — 使用 RootEncoder (RTMP) 推流
 * 布局: activity_live_stream.xml
 */
public class LiveStreamActivity extends AppCompatActivity {

    /**
     * Shared by every instance and set from outside. It is handed to the publisher in onCreate and
     * again in startStreaming, so a sink assigned after the activity opened still reaches it when
     * streaming starts.
     */
    public static volatile EventChannel.EventSink eventSink;

    private OpenGlView cameraView;
    private ImageButton backButton, flipCameraButton, muteButton;
    private Button startStopButton;
    private TextView statusText, durationText, liveBadge;

    /**
     * Owned by this activity. onDestroy releases it and sets it to null, which is why the click
     * handlers check for null.
     */
    private RtmpPublisher streamer;

    private String rtmpUrl;

    /**
     * Written only on the main thread, by onLiveStarted, onLiveFailed and stopLive. It decides
     * whether the start/stop and back buttons start, stop or confirm.
     */
    private boolean live = false;
    private boolean useFrontCamera;
    private boolean muted;

    private Timer durationTimer;
    private int durationSeconds = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set from surface and permission callbacks. Together with previewStarted, these two flags
     * gate startPreview.
     */
    private volatile boolean surfaceReady = false;
    private volatile boolean permissionsGranted = false;
    /**
     * Read and written only inside the main-handler runnable of postTryStartPreview. It is never
     * cleared, so the preview starts at most once per activity instance.
     */
    private boolean previewStarted = false;

    // ── 静态入口 ──────────────────────────────────────────

    public static void launch(@NonNull Context context, @NonNull String rtmpUrl,
                              @Nullable String title, boolean useFrontCamera, boolean startMuted) {
        Intent intent = new Intent(context, LiveStreamActivity.class);
        intent.putExtra("rtmp_url", rtmpUrl);
        intent.putExtra("title", title);
        intent.putExtra("use_front", useFrontCamera);
        intent.putExtra("muted", startMuted);
        // Starting an activity from a context that is not an Activity, such as the application or
        // a service, requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // ── Activity 生命周期 ──────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_live_stream);

        rtmpUrl = getIntent().getStringExtra("rtmp_url");
        // Missing extras default to the front camera and audio on.
        useFrontCamera = getIntent().getBooleanExtra("use_front", true);
        muted = getIntent().getBooleanExtra("muted", false);
        getIntent().getStringExtra("title");

        bindViews();
        // Needs muteButton, so it must run after bindViews.
        updateMuteIcon();

        streamer = new RtmpPublisher();
        streamer.setEventSink(eventSink);
        // Lets the publisher report connection results back to this activity. The sink may still
        // be null at this point.
        streamer.setActivity(this);

        // The button stays disabled until startPreview succeeds. If the preview fails, it never
        // becomes enabled.
        startStopButton.setEnabled(false);
        checkPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stopDurationTimer();
        if (streamer != null) {
            streamer.release();
            streamer = null;
        }
        // sendEvent posts to the main handler, so this event arrives after onDestroy has returned.
        sendEvent("disconnected", null);
        super.onDestroy();
    }

    // ── 视图绑定 ──────────────────────────────────────────

    private void bindViews() {
        cameraView = findViewById(R.id.openGlView);
        backButton = findViewById(R.id.btnBack);
        flipCameraButton = findViewById(R.id.btnFlipCamera);
        muteButton = findViewById(R.id.btnMute);
        startStopButton = findViewById(R.id.btnStartStop);
        statusText = findViewById(R.id.tvStatus);
        durationText = findViewById(R.id.tvDuration);
        liveBadge = findViewById(R.id.tvLiveBadge);

        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                // Defers setting the flag to the next main-loop message instead of running it
                // inside the surface callback.
                cameraView.post(() -> {
                    surfaceReady = true;
                    postTryStartPreview();
                });
            }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                // Only clears the flag. previewStarted stays true, so a recreated surface does not
                // start the preview again.
                surfaceReady = false;
            }
        });

        backButton.setOnClickListener(v -> onBackClicked(v));
        flipCameraButton.setOnClickListener(v -> onFlipCameraClicked(v));
        muteButton.setOnClickListener(v -> onMuteClicked(v));
        startStopButton.setOnClickListener(v -> onStartStopClicked(v));
    }

    // ── 权限 ──────────────────────────────────────────

    private void checkPermissions() {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm)
                    != PackageManager.PERMISSION_GRANTED) {
                // If either permission is missing, both are requested together. Request code 101
                // is the one matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, 101);
                return;
            }
        }
        permissionsGranted = true;
        postTryStartPreview();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            boolean allGranted = true;
            // A single denied entry fails the pair and shows the permission message.
            for (int r : grantResults)
                if (r != PackageManager.PERMISSION_GRANTED) { allGranted = false; break; }

            if (allGranted) {
                permissionsGranted = true;
                postTryStartPreview();
            } else {
                statusText.setText("需要摄像头和麦克风权限");
                sendEvent("failed", "权限未授予");
            }
        }
    }

    /** 表面就绪且已获权限后，只启动一次预览 */
    private void postTryStartPreview() {
        // Both readiness paths end here on the main thread, so the order does not matter. For
        // example, if permission arrives first, the check fails and nothing happens. When the
        // surface comes later, the check passes and the preview starts exactly once.
        mainHandler.post(() -> {
            if (!previewStarted && surfaceReady && permissionsGranted) {
                previewStarted = true;
                startPreview();
            }
        });
    }

    // ── 摄像头预览 ──────────────────────────────────────

    private void startPreview() {
        try {
            streamer.startPreview(this, cameraView, useFrontCamera);
            streamer.setAudioEnabled(!muted);
            statusText.setText("准备好了，点击开始直播");
            startStopButton.setEnabled(true);
        } catch (Exception e) {
            // On failure previewStarted stays true and the start button stays disabled, so no
            // retry happens within this activity.
            Log.e("LiveStreamActivity", "预览失败: " + e.getMessage(), e);
            statusText.setText("摄像头初始化失败");
            sendEvent("failed", e.getMessage());
        }
    }

    // ── 直播控制 ──────────────────────────────────────

    private void stopLive() {
        live = false;
        stopDurationTimer();

        if (streamer != null) {
            streamer.stop();
        }

        liveBadge.setVisibility(View.GONE);
        startStopButton.setText("开始直播");
        statusText.setText("直播已结束");

        // Finishing 800 ms later leaves the ended state on screen for a moment.
        mainHandler.postDelayed(() -> finish(), 800);
    }

    private void startStreaming() {
        // A missing or empty URL stops here and leaves the button enabled.
        if (rtmpUrl == null || rtmpUrl.isEmpty()) {
            statusText.setText("推流地址无效");
            return;
        }

        statusText.setText("正在连接...");
        startStopButton.setEnabled(false);
        streamer.setEventSink(eventSink);
        streamer.startStream(rtmpUrl);
        // This timeout is scheduled on every start and never cancelled. After 8 seconds it
        // re-enables the button whatever the outcome, and it replaces the status only if the
        // stream is not live by then.
        mainHandler.postDelayed(() -> onConnectTimeout(), 8000);
    }

    private void onConnectTimeout() {
        if (!live) {
            statusText.setText("连接超时，请检查网络或服务器");
        }
        startStopButton.setEnabled(true);
    }

    // ── 事件回调 ──────────────────────────────────────

    /** 推流已建立，在主线程更新界面 */
    public void onStreamStarted() {
        // The publisher may call from another thread. Posting keeps the UI and the live flag on
        // the main thread.
        mainHandler.post(this::onLiveStarted);
    }

    /** 推流失败，在主线程更新界面 */
    public void onStreamFailed(String reason) {
        mainHandler.post(() -> onLiveFailed(reason));
    }

    private void onLiveStarted() {
        live = true;
        liveBadge.setVisibility(View.VISIBLE);
        startStopButton.setText("结束直播");
        statusText.setText("直播中");
        startDurationTimer();
    }

    private void onLiveFailed(String reason) {
        live = false;
        stopDurationTimer();
        liveBadge.setVisibility(View.GONE);
        startStopButton.setText("开始直播");
        startStopButton.setEnabled(true);
        statusText.setText("连接失败: " + reason);
    }

    // ── 摄像头切换 ──────────────────────────────────

    private void onFlipCameraClicked(View v) {
        useFrontCamera = !useFrontCamera;
        if (streamer != null) streamer.switchCamera();
    }

    // ── 静音 ──────────────────────────────────────

    private void onMuteClicked(View v) {
        muted = !muted;
        if (streamer != null) streamer.setAudioEnabled(!muted);
        updateMuteIcon();
    }

    private void updateMuteIcon() {
        muteButton.setImageResource(muted
                ? android.R.drawable.ic_lock_silent_mode
                : android.R.drawable.ic_btn_speak_now);
    }

    // ── 计时器 ──────────────────────────────────────

    private void startDurationTimer() {
        // Each start resets the count to zero. The first tick runs after 1000 ms, and the count
        // advances once per second.
        durationSeconds = 0;
        durationTimer = new Timer();
        durationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override public void run() {
                durationSeconds++;
                // Example: a count of 125 gives minutes 2 and seconds 5, shown as 02:05.
                int minutes = durationSeconds / 60;
                int seconds = durationSeconds % 60;
                final String text = String.format("%02d:%02d", minutes, seconds);
                // TimerTask runs on the Timer's own thread, so the TextView update has to be
                // posted to the main thread.
                mainHandler.post(() -> durationText.setText(text));
            }
        }, 1000, 1000);
    }

    private void stopDurationTimer() {
        if (durationTimer != null) {
            // Cancelling stops future ticks, but an update that is already posted may still run
            // once.
            durationTimer.cancel();
            durationTimer = null;
        }
    }

    // ── 按钮 ──────────────────────────────────────

    private void onBackClicked(View v) {
        // While live, the back button asks for confirmation instead of closing right away.
        if (live) showStopDialog();
        else finish();
    }

    private void onStartStopClicked(View v) {
        if (live) stopLive();
        else startStreaming();
    }

    private void showStopDialog() {
        new AlertDialog.Builder(this)
                .setTitle("结束直播")
                .setMessage("确定要结束本次直播吗？")
                .setNegativeButton("继续直播", null)
                .setPositiveButton("结束", (dialog, which) -> stopLive())
                .show();
    }

    // ── EventChannel ─────────────────────────────────

    private void sendEvent(String type, @Nullable String message) {
        // The sink is checked again inside the posted runnable because it can become null before
        // the runnable runs.
        if (eventSink == null) return;
        Map<String, String> event = new HashMap<>();
        event.put("type", type);
        if (message != null) event.put("message", message);
        mainHandler.post(() -> {
            if (eventSink != null) eventSink.success(event);
        });
    }
}
