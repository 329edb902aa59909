/*
 * Runs a foreground service that keeps a voice room alive after it is minimized, and can draw a
 * draggable floating window over other apps showing the room title, host avatar and activity
 * animations. Callers use the static start helpers, which write the room state and flags into
 * static fields and send a start intent. onStartCommand merges that intent into the state,
 * promotes the service to the foreground with a notification, then shows or removes the overlay
 * according to the static showMini flag. stopKeepAlive and dismissOverlay clear the flags and post
 * overlay removal to the main thread through the live instance. A tap on the window removes it and
 * brings the voice room activity to the front, while a drag moves it within clamped screen bounds.
 */
package com.selsatec.chat.logic.meeting;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.RequestBuilder;

/**
 * 语音房系统级悬浮窗前台服务。
 *
 * 最小化后，我们用一个 WindowManager 全局浮窗表示语音房仍在运行。
 */
public final class VoiceRoomKeepAliveService extends Service {

    private static final String TAG = "VoiceRoomKeepAlive";
    /**
     * createNotificationChannel and buildNotification both use this id, so the notification is
     * posted on the channel that was just created.
     */
    private static final String CHANNEL_ID = "voice_room_keep_alive";
    /**
     * Every startForeground call passes this id, so each repeated start replaces the one
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 9027;
    /**
     * onStartCommand matches these actions to tell start from stop; an intent with neither action,
     * or a null intent on a sticky restart, still goes on to the foreground and overlay steps.
     */
    private static final String ACTION_START =
            "com.selsatec.chat.logic.meeting.action.START_VOICE_ROOM_KEEP_ALIVE";
    private static final String ACTION_STOP =
            "com.selsatec.chat.logic.meeting.action.STOP_VOICE_ROOM_KEEP_ALIVE";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that object; the
     * static helpers copy it into a local first, so a clear on another thread cannot null it
     * between the check and the use.
     */
    private static volatile VoiceRoomKeepAliveService instance;
    /**
     * Chooses the return value of onStartCommand, where true means START_STICKY. Both start paths
     * set it, and only stopKeepAlive clears it.
     */
    private static volatile boolean overlayActive = false;
    /**
     * Whether the floating window should be visible. The start paths only ever set it to true;
     * stopKeepAlive, dismissOverlay and a tap on the window clear it.
     */
    private static volatile boolean showMini = false;
    /**
     * Immutable snapshot that is replaced whole, so a reader sees one consistent set of values.
     * Both startKeepAliveService and onStartCommand write it.
     */
    private static volatile VoiceRoomState currentState = VoiceRoomState.defaults();

    /**
     * Static helpers may run on any thread, so overlay removal and display are posted to the main
     * looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WindowManager windowManager;
    /**
     * overlayView and overlayParams are either both set for the attached window or both null, and
     * removeOverlayView restores the null state.
     */
    private View overlayView;
    private WindowManager.LayoutParams overlayParams;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs the same teardown as the static helper. stopSelfResult stops the service only if
        // startId is the latest start, so a newer start request is not cancelled.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopKeepAlive(this);
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        if (intent != null && ACTION_START.equals(intent.getAction())) {
            // Extras missing from the intent fall back to the previous state, so a partial intent
            // keeps the earlier values.
            currentState = VoiceRoomState.fromIntent(intent, currentState);
            overlayActive = true;
            // This only turns the flag on; a start with showMini false leaves an earlier request
            // for the window in place.
            if (intent.getBooleanExtra("showMini", false)) {
                showMini = true;
            }
        }
        // Runs on every start, including intent-less restarts, because a service started through
        // startForegroundService must call startForeground. If it throws, the service stops itself
        // instead of running without a notification.
        try {
            startForegroundNotification();
        } catch (Throwable t) {
            Log.e(TAG, "语音房保活服务 startForeground 失败", t);
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        // The overlay follows the flag on each start, so a start after dismissOverlay removes any
        // leftover window.
        if (showMini) {
            showOverlayIfNeeded();
        } else {
            removeOverlayView();
        }
        // Asks for a restart after the process is killed only while keep-alive is still active.
        return overlayActive ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The window and the notification are removed before instance is cleared, and instance is
        // cleared only if it still refers to this service.
        removeOverlayView();
        stopForegroundCompat();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public static void startKeepAlive(
            Context context,
            String title,
            boolean isListener,
            boolean nativeAudioActive,
            boolean isLive,
            String hostAvatar
    ) {
        // Always requests the floating window and drops the success result of the full helper.
        startKeepAliveService(context, title, isListener, nativeAudioActive, isLive, hostAvatar, true);
    }

    public static boolean startKeepAliveService(
            Context context,
            String title,
            boolean isListener,
            boolean nativeAudioActive,
            boolean isLive,
            String hostAvatar,
            boolean showMini
    ) {
        Context appContext = context.getApplicationContext();
        // The static state and flags are written before the intent is sent, so they already hold
        // the new values even when the start fails; the method returns false only in that case.
        currentState = new VoiceRoomState(title, isListener, nativeAudioActive, isLive, hostAvatar);
        overlayActive = true;
        // The parameter shadows the static field, which is why the assignment names the class.
        // Passing false never clears an earlier request.
        if (showMini) VoiceRoomKeepAliveService.showMini = true;
        Intent intent = new Intent(appContext, VoiceRoomKeepAliveService.class);
        intent.setAction(ACTION_START);
        intent.putExtra("title", currentState.title);
        intent.putExtra("isListener", currentState.isListener);
        intent.putExtra("nativeAudioActive", currentState.nativeAudioActive);
        intent.putExtra("isLive", currentState.isLive);
        intent.putExtra("hostAvatar", currentState.hostAvatar);
        intent.putExtra("showMini", showMini);
        try {
            appContext.startForegroundService(intent);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "启动语音房保活服务失败", t);
            return false;
        }
    }

    /**
     * Used both by clients and by onStartCommand for the stop action. It clears both flags, posts
     * removal of the window through the running instance, then stops the service, logging rather
     * than throwing if stopService fails.
     */
    public static void stopKeepAlive(Context context) {
        overlayActive = false;
        showMini = false;
        VoiceRoomKeepAliveService service = instance;
        if (service != null) {
            service.mainHandler.post(service::removeOverlayView);
        }
        try {
            Context appContext = context.getApplicationContext();
            appContext.stopService(new Intent(appContext, VoiceRoomKeepAliveService.class));
        } catch (Throwable t) {
            Log.w(TAG, "停止语音房保活服务失败", t);
        }
    }

    /** 进入悬浮窗模式时，请用户开启全局悬浮窗权限。 */
    public static boolean requestOverlayPermission(Activity activity) {
        // Returns false both for a null activity and when permission is already granted. It
        // returns true only after the settings screen has been launched, so the result means
        // "settings opened", not "permission granted".
        if (activity == null || canDrawOverlays(activity)) return false;
        try {
            Toast.makeText(
                    activity,
                    "请开启悬浮窗权限，语音房最小化后才能在桌面显示",
                    Toast.LENGTH_LONG
            ).show();
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())
            );
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "打开悬浮窗权限设置失败", e);
            return false;
        }
    }

    /** 隐藏系统级浮窗，保活服务继续运行。 */
    public static void dismissOverlay() {
        // The notification and the service stay up; a later start that asks for the mini window
        // shows it again.
        showMini = false;
        VoiceRoomKeepAliveService service = instance;
        if (service != null) {
            service.mainHandler.post(service::removeOverlayView);
        }
    }

    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context.getApplicationContext());
    }

    private void showOverlayIfNeeded() {
        // Without overlay permission any window is removed right away. Otherwise building is
        // posted so it happens on the main looper after this call returns.
        if (!canDrawOverlays(this) || windowManager == null) {
            removeOverlayView();
            return;
        }
        mainHandler.post(this::showOverlay);
    }

    private void showOverlay() {
        try {
            // Removing first keeps at most one window attached. The view is rebuilt from the
            // current state each time, so the title, avatar and animations reflect the latest
            // start.
            removeOverlayView();
            overlayView = createOverlayView(currentState);
            overlayParams = createOverlayLayoutParams();
            windowManager.addView(overlayView, overlayParams);
        } catch (Throwable t) {
            Log.e(TAG, "显示语音房系统悬浮窗失败", t);
            removeOverlayView();
        }
    }

    private void removeOverlayView() {
        // Can be called repeatedly. Errors from removeView are swallowed, so the fields are reset
        // to null in every case.
        if (overlayView != null && windowManager != null) {
            try {
                windowManager.removeView(overlayView);
            } catch (Throwable ignored) {}
        }
        overlayView = null;
        overlayParams = null;
    }

    private WindowManager.LayoutParams createOverlayLayoutParams() {
        // TYPE_APPLICATION_OVERLAY draws over other apps and needs the overlay permission checked
        // in showOverlayIfNeeded. FLAG_NOT_FOCUSABLE leaves key and keyboard input with the app
        // underneath.
        int type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        int width = dpToPx(220);
        int height = dpToPx(64);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width,
                height,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );
        // Anchoring to top-start makes x and y offsets from the top-left corner. setupDrag uses
        // the same 16 and 128 dp values as defaults when no params exist.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = dpToPx(16);
        params.y = dpToPx(128);
        return params;
    }

    private int dpToPx(float dp) {
        // Converts dp to pixels with rounding; at density 2.75, 220 dp gives 605 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private View createOverlayView(VoiceRoomState state) {
        // True when native audio runs or a listener hears a live room. It switches on the pulse
        // ring and the waveform.
        boolean active = state.nativeAudioActive || (state.isListener && state.isLive);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(dpToPx(10), 0, dpToPx(12), 0);
        root.setClickable(true);
        root.setFocusable(false);

        GradientDrawable background = new GradientDrawable();
        background.setColor(0xEF141428);
        background.setCornerRadius(dpToPx(16));
        background.setStroke(dpToPx(1), 0xFF30344A);
        root.setBackground(background);
        root.setElevation(dpToPx(12));

        FrameLayout avatarHost = new FrameLayout(this);
        LinearLayout.LayoutParams hostParams = new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48));
        root.addView(avatarHost, hostParams);

        View pulse = new View(this);
        GradientDrawable pulseBg = new GradientDrawable();
        pulseBg.setShape(GradientDrawable.OVAL);
        pulseBg.setColor(Color.TRANSPARENT);
        pulseBg.setStroke(dpToPx(2), 0xFFE91E8C);
        pulse.setBackground(pulseBg);
        avatarHost.addView(pulse, new FrameLayout.LayoutParams(dpToPx(48), dpToPx(48), Gravity.CENTER));
        if (active) {
            startPulseAnimation(pulse);
        } else {
            // An inactive ring stays in the layout but is invisible, so the avatar sits in the
            // same place either way.
            pulse.setAlpha(0f);
        }

        ImageView avatar = new ImageView(this);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarHost.addView(avatar, new FrameLayout.LayoutParams(dpToPx(40), dpToPx(40), Gravity.CENTER));
        // Clipping to an oval outline sized to the view makes the avatar round.
        avatar.setClipToOutline(true);
        avatar.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        try {
            // An empty avatar string is passed as null so Glide shows the placeholder. Any
            // exception from Glide falls back to the same system icon set directly.
            RequestBuilder request = (RequestBuilder) com.bumptech.glide.Glide
                    .with(getApplicationContext())
                    .load(TextUtils.isEmpty(state.hostAvatar) ? null : state.hostAvatar)
                    .centerCrop();
            ((RequestBuilder) request.placeholder(android.R.drawable.ic_menu_gallery)).into(avatar);
        } catch (Throwable t) {
            avatar.setImageResource(android.R.drawable.ic_menu_gallery);
        }

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 makes the text column take the space left between the avatar
        // and the optional waveform.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1
        );
        textParams.leftMargin = dpToPx(10);
        root.addView(texts, textParams);

        TextView title = new TextView(this);
        title.setText(state.title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(title);

        TextView subtitle = new TextView(this);
        // Listening to a live room takes priority over native audio; otherwise the generic
        // keep-alive label is shown.
        subtitle.setText(state.isListener && state.isLive
                ? "正在收听直播"
                : (state.nativeAudioActive ? "连麦保持中" : "语音房保活中"));
        subtitle.setTextColor(0xFF94A3B8);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        subtitle.setSingleLine(true);
        texts.addView(subtitle);

        if (active) {
            root.addView(createWaveformView());
        }

        setupDrag(root);
        return root;
    }

    private View createWaveformView() {
        FrameLayout holder = new FrameLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24));
        params.leftMargin = dpToPx(4);
        holder.setLayoutParams(params);

        int totalWidth = dpToPx(24);
        int height = dpToPx(24);
        int barWidth = dpToPx(3);
        int gap = dpToPx(3);
        // Four 3 dp bars with three 3 dp gaps span 21 dp and are centred in 24 dp; at density 2
        // that is 42 px inside 48 px, so startX is 3 px.
        int startX = (totalWidth - ((barWidth * 4) + (gap * 3))) / 2;
        float[] factors = {0.40f, 0.80f, 0.55f, 0.70f};

        for (int i = 0; i < 4; i++) {
            // Starting height is a fraction of the box with a 4 dp floor; at density 2, factor
            // 0.40 of 48 px gives 19 px.
            int maxHeight = Math.max(dpToPx(4), (int) (height * factors[i]));
            View bar = new View(this);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFFE91E8C);
            bg.setCornerRadius(barWidth / 2f);
            bar.setBackground(bg);
            FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(barWidth, maxHeight);
            barParams.leftMargin = startX + i * (barWidth + gap);
            // The top margin equals box height minus bar height, so bars grow upward from a shared
            // bottom edge.
            barParams.topMargin = height - maxHeight;
            holder.addView(bar, barParams);
            // Runs from the starting height to full, down to 4 dp, to 60% and back to the start,
            // so each repeat begins where the last ended. Durations of 1000 to 1300 ms and delays
            // of 0 to 420 ms keep the bars out of step.
            ValueAnimator wave = ValueAnimator.ofInt(
                    maxHeight,
                    height,
                    dpToPx(4),
                    (int) (height * 0.6f),
                    maxHeight
            );
            wave.setDuration(1000L + i * 100L);
            wave.setRepeatCount(ValueAnimator.INFINITE);
            wave.setStartDelay(i * 140L);
            wave.setInterpolator(new AccelerateDecelerateInterpolator());
            wave.addUpdateListener(animator -> {
                int value = (int) animator.getAnimatedValue();
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) bar.getLayoutParams();
                p.height = value;
                // Height and top margin change together to keep the bar's bottom edge fixed while
                // it grows.
                p.topMargin = height - value;
                bar.setLayoutParams(p);
            });
            // The animator runs only while the bar is attached, so an infinite animation does not
            // keep running after the window is removed.
            bindAnimatorToView(bar, wave);
        }
        return holder;
    }

    private void startPulseAnimation(View pulse) {
        // The ring swings between 86% and 114% scale while fading to 35% alpha. REVERSE mode with
        // 850 ms per leg makes it breathe without jumping.
        ValueAnimator scaleX = ObjectAnimator.ofFloat(pulse, "scaleX", 0.86f, 1.14f);
        ValueAnimator scaleY = ObjectAnimator.ofFloat(pulse, "scaleY", 0.86f, 1.14f);
        ValueAnimator alpha = ObjectAnimator.ofFloat(pulse, "alpha", 1f, 0.35f);
        scaleX.setRepeatCount(ValueAnimator.INFINITE);
        scaleX.setRepeatMode(ValueAnimator.REVERSE);
        scaleY.setRepeatCount(ValueAnimator.INFINITE);
        scaleY.setRepeatMode(ValueAnimator.REVERSE);
        alpha.setRepeatCount(ValueAnimator.INFINITE);
        alpha.setRepeatMode(ValueAnimator.REVERSE);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY, alpha);
        set.setDuration(850);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        bindAnimatorToView(pulse, set);
    }

    private void bindAnimatorToView(View view, Animator animator) {
        // Ties the animator to the window: it starts when the view is attached and is cancelled
        // when removeOverlayView detaches it.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                animator.start();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                animator.cancel();
            }
        });
    }

    private void setupDrag(View view) {
        // One-element arrays give the lambda mutable captured state that lasts from one touch
        // event to the next.
        final float[] downRaw = new float[2];
        final int[] startPos = new int[2];
        final boolean[] moved = new boolean[]{false};
        view.setOnTouchListener((touchView, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRaw[0] = event.getRawX();
                    downRaw[1] = event.getRawY();
                    // Records where the window was when the finger went down; each move offsets
                    // from that point, not from the previous event.
                    startPos[0] = overlayParams == null ? dpToPx(16) : overlayParams.x;
                    startPos[1] = overlayParams == null ? dpToPx(128) : overlayParams.y;
                    moved[0] = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downRaw[0];
                    float dy = event.getRawY() - downRaw[1];
                    // A movement of more than 4 dp on either axis turns the gesture into a drag,
                    // so it is no longer treated as a tap on release.
                    if (Math.abs(dx) > dpToPx(4) || Math.abs(dy) > dpToPx(4)) moved[0] = true;
                    if (overlayParams != null && windowManager != null) {
                        // At density 2 on a 1080 px wide screen, x stays within 16 to 952 px, and
                        // y is kept from 48 px to screen height minus 192 px.
                        overlayParams.x = clamp(startPos[0] + (int) dx, dpToPx(8), getScreenWidth() - dpToPx(64));
                        overlayParams.y = clamp(startPos[1] + (int) dy, dpToPx(24), getScreenHeight() - dpToPx(96));
                        windowManager.updateViewLayout(touchView, overlayParams);
                    }
                    return true;
                // Release or cancel without a drag counts as a tap: the mini window is hidden and
                // the room activity is brought to the front, while the service keeps running.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!moved[0]) {
                        touchView.performClick();
                        showMini = false;
                        removeOverlayView();
                        VoiceRoomFlutterActivity.bringToFront(getApplicationContext());
                    }
                    return true;
            }
            // Every event is consumed; without taking ACTION_DOWN the later move and up events
            // would not arrive.
            return true;
        });
    }

    private int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    private int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private void startForegroundNotification() {
        createNotificationChannel();
        Notification notification = buildNotification();
        // From API 34 a foreground service type must be given. Microphone type is used only when
        // native audio is active and RECORD_AUDIO is granted, otherwise media playback.
        if (Build.VERSION.SDK_INT >= 34) {
            boolean useMicType = currentState.nativeAudioActive && hasRecordAudioPermission();
            startForeground(
                    NOTIFICATION_ID,
                    notification,
                    useMicType
                            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                            : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            );
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void stopForegroundCompat() {
        try {
            // STOP_FOREGROUND_REMOVE also removes the ongoing notification; errors are ignored so
            // onDestroy always finishes.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Throwable ignored) {}
    }

    private boolean hasRecordAudioPermission() {
        return checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void createNotificationChannel() {
        // Called on every start; creating a channel whose id already exists does not add a second
        // one. Low importance with no sound or badge keeps the persistent notification quiet.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "语音房后台保活",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("语音房最小化和后台连麦保活");
        channel.setShowBadge(false);
        channel.setSound(null, null);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private Notification buildNotification() {
        Intent contentIntent = new Intent(this, VoiceRoomFlutterActivity.class);
        // A tap opens the room activity from the service context, which needs NEW_TASK, and
        // SINGLE_TOP reuses the activity if it is already on top.
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and FLAG_IMMUTABLE
        // marks it as unchangeable by the receiver.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        VoiceRoomState state = currentState;
        // Uses the same priority as the overlay subtitle, with wording for background listening.
        String text = state.isListener && state.isLive
                ? "正在后台收听语音房"
                : (state.nativeAudioActive ? "连麦保持中" : "语音房保活中");
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(state.title)
                .setContentText(text)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    /**
     * Immutable snapshot of what the overlay and notification show. The constructor replaces an
     * empty title with the default room name and a null avatar with an empty string, so readers
     * never see null.
     */
    private static final class VoiceRoomState {
        final String title;
        final boolean isListener;
        final boolean nativeAudioActive;
        final boolean isLive;
        final String hostAvatar;

        VoiceRoomState(String title, boolean isListener, boolean nativeAudioActive, boolean isLive, String hostAvatar) {
            this.title = TextUtils.isEmpty(title) ? "语音房间" : title;
            this.isListener = isListener;
            this.nativeAudioActive = nativeAudioActive;
            this.isLive = isLive;
            this.hostAvatar = hostAvatar == null ? "" : hostAvatar;
        }

        static VoiceRoomState defaults() {
            return new VoiceRoomState("语音房间", false, false, false, "");
        }

        /**
         * Merges a start intent over the previous state: an empty title or an absent avatar keeps
         * the old value, and each boolean defaults to its previous value when the extra is
         * missing.
         */
        static VoiceRoomState fromIntent(Intent intent, VoiceRoomState previous) {
            String title = intent.getStringExtra("title");
            String avatar = intent.getStringExtra("hostAvatar");
            return new VoiceRoomState(
                    TextUtils.isEmpty(title) ? previous.title : title,
                    intent.getBooleanExtra("isListener", previous.isListener),
                    intent.getBooleanExtra("nativeAudioActive", previous.nativeAudioActive),
                    intent.getBooleanExtra("isLive", previous.isLive),
                    avatar == null ? previous.hostAvatar : avatar
            );
        }
    }
}
