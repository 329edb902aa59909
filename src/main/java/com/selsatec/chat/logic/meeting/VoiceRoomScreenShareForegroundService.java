/*
 * Runs the foreground service that keeps screen sharing alive, backed by a low-priority ongoing
 * notification. requestStart sends a START intent carrying a generation number. onStartCommand
 * asks ScreenShareStartTracker.decideStart how to treat it, promotes the service when the decision
 * is fresh, and then checks the shared STATE. If that generation is still STARTING or READY, it
 * arms the tracker and moves STARTING to READY; otherwise it removes the notification and stops
 * that startId. A failure during promotion marks the generation failed in STATE. On destroy,
 * confirmStart reports which generation, if any, must also be marked failed.
 */
package com.selsatec.chat.logic.meeting;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * 独立的屏幕共享 MediaProjection 前台服务。
 */
public final class VoiceRoomScreenShareForegroundService extends Service {

    private static final String CHANNEL_ID = "voice_room_screen_share";
    private static final String CHANNEL_NAME = "语音房屏幕共享";
    private static final String TAG = "VoiceRoomScreenFgs";
    /**
     * Both objects are static, so they outlive any single service instance and are shared with the
     * static requestStart, requestStop and getState.
     */
    private static final ScreenShareForegroundServiceState STATE = new ScreenShareForegroundServiceState();
    private static final ScreenShareStartTracker PLANNER = new ScreenShareStartTracker();

    /** 本 Service 实例在 PLANNER 中的登记标识，未登记时为 -1 */
    private long instanceId = -1L;

    private Notification buildNotification() {
        // This returns null when the package has no launch activity; the notification is then
        // built without a tap action.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

        PendingIntent pendingIntent = null;
        if (launchIntent != null) {
            pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("屏幕共享进行中")
                .setContentText("Acme 语音房正在共享屏幕")
                .setSmallIcon(getApplicationInfo().icon)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        return builder.build();
    }

    /**
     * 在 promotion 已完成后结束本次 START：释放登记、撤下通知并停止对应 startId。
     */
    private void stopAfterPromotion(ScreenShareStartTracker.StartDecision decision, long generation) {
        // Only a decision already marked handled gets here. Inside onStartCommand, the exception
        // this throws is caught by its catch block and ends as a failed start.
        if (!decision.isHandled()) {
            throw new IllegalStateException("FGS promotion 尚未完成，禁止提前清理");
        }
        // The release uses the decision's request id and the caller's generation, the same pair
        // that was armed for this start.
        PLANNER.disarm(instanceId, decision.getRequestId(), generation);
        removeForegroundNotification();
        // stopSelfResult stops the service only if this is the latest startId, so a newer START
        // that is still being handled keeps it running.
        stopSelfResult(decision.getRequestId());
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("屏幕共享进行中");
        channel.setShowBadge(false);
        // Calling this on every promotion is harmless, because creating a channel whose id already
        // exists does not reset the settings the user chose.
        channel.setSound(null, null);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private static boolean isStartingFor(ScreenShareForegroundServiceState.StateSnapshot snapshot, long generation) {
        // READY counts as well, so a repeated START for a generation that is already ready still
        // goes ahead. For example, a snapshot with generation 5 and status READY passes for 5 but
        // fails for 6.
        return snapshot.getGeneration() == generation
                && (snapshot.getStatus() == ScreenShareForegroundServiceState.Status.STARTING
                || snapshot.getStatus() == ScreenShareForegroundServiceState.Status.READY);
    }

    private static boolean isReadyFor(ScreenShareForegroundServiceState.StateSnapshot snapshot, long generation) {
        return snapshot.getGeneration() == generation
                && snapshot.getStatus() == ScreenShareForegroundServiceState.Status.READY;
    }

    /**
     * 执行 startForeground 提升流程，包含 Notification channel 创建和平台 API 调用。
     */
    private void startForegroundOrThrow() {
        createNotificationChannel();
        Notification notification = buildNotification();

        // Android 14+ 必须明确指定 foregroundServiceType
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            int foregroundServiceType =
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                            | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
            startForeground(9026, notification, foregroundServiceType);
        } else {
            // Below Android 14 the type comes from the manifest, so this two-argument form is
            // used.
            startForeground(9026, notification);
        }
    }

    public static void requestStart(Context context, long generation) {
        Intent intent = new Intent(context, VoiceRoomScreenShareForegroundService.class);
        intent.setAction("com.selsatec.chat.logic.meeting.action.START_SCREEN_SHARE_FGS");
        intent.putExtra("generation", generation);
        // A service started this way must call startForeground soon after starting, which is why
        // fresh decisions promote before any other work is done.
        context.startForegroundService(intent);
    }

    public static void requestStop(Context context, long generation) {
        // stopService is sent whatever clearIfToken does, so a running instance is stopped and
        // then goes through onDestroy.
        PLANNER.clearIfToken(generation);
        context.stopService(new Intent(context, VoiceRoomScreenShareForegroundService.class));
    }

    public static ScreenShareForegroundServiceState getState() {
        return STATE;
    }

    private void removeForegroundNotification() {
        // STOP_FOREGROUND_REMOVE drops the foreground status and also takes the notification down.
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each instance gets a new sequence from the tracker. This is the key used for arm, disarm
        // and confirmStart, and it is reset to -1 in onDestroy.
        instanceId = PLANNER.nextSequence();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This snapshot feeds decideStart and the logs. A second snapshot is taken after
        // promotion, because the state may have changed by then.
        ScreenShareForegroundServiceState.StateSnapshot snapshot = STATE.snapshot();
        if (intent == null) {
            Log.w(TAG, "拒绝 null/system restart: sdk=" + Build.VERSION.SDK_INT
                    + ", startId=" + startId
                    + ", generation=" + snapshot.getGeneration()
                    + ", state=" + snapshot.getStatus());
            // A null intent is stopped without promotion, and START_NOT_STICKY keeps the system
            // from restarting it again.
            stopSelfResult(startId);
            return Service.START_NOT_STICKY;
        }
        String action = intent.getAction();
        boolean isStart = "com.selsatec.chat.logic.meeting.action.START_SCREEN_SHARE_FGS".equals(action);
        boolean requestedHasGeneration = intent.hasExtra("generation");
        // A missing extra reads as -1 with requestedHasGeneration false, so decideStart can tell
        // an absent generation from a real one.
        long expectedGeneration = intent.getLongExtra("generation", -1L);
        ScreenShareStartTracker.StartDecision decision = ScreenShareStartTracker.decideStart(
                startId,
                isStart,
                requestedHasGeneration,
                expectedGeneration,
                snapshot
        );

        try {
            if (decision.isFresh()) {
                startForegroundOrThrow();
                // Marking the decision handled here is what allows stopAfterPromotion to run later
                // without throwing.
                decision.markHandled();
            }

            if (decision.isBlocked()) {
                Log.w(TAG, "promotion 后拒绝 START: sdk=" + Build.VERSION.SDK_INT
                        + ", startId=" + startId
                        + ", action=" + action
                        + ", intentGeneration=" + expectedGeneration
                        + ", currentGeneration=" + snapshot.getGeneration()
                        + ", state=" + snapshot.getStatus());
                stopAfterPromotion(decision, expectedGeneration);
                return Service.START_NOT_STICKY;
            }

            ScreenShareForegroundServiceState.StateSnapshot current = STATE.snapshot();
            // This fails when the generation has moved on or the status is neither STARTING nor
            // READY, for example after a stop or a failure in between. Such a start is undone.
            if (!isStartingFor(current, expectedGeneration)) {
                stopAfterPromotion(decision, expectedGeneration);
                return Service.START_NOT_STICKY;
            }

            // Arming comes before markReady, so confirmStart in onDestroy can see this start
            // however it ends.
            PLANNER.arm(instanceId, startId, expectedGeneration);
            // STARTING 未能推进到 READY，且状态也未被其他路径置为本代 READY 时结束本次 START
            if (current.getStatus() == ScreenShareForegroundServiceState.Status.STARTING
                    && !STATE.markReady(expectedGeneration)
                    && !isReadyFor(STATE.snapshot(), expectedGeneration)) {
                stopAfterPromotion(decision, expectedGeneration);
            }
            return Service.START_NOT_STICKY;
        } catch (Throwable throwable) {
            // The decision is marked consumed so its promotion flag is not relied on after the
            // failure.
            decision.markConsumed();

            // The tracker maps the exception class name, plus whether it is a SecurityException,
            // to an error code that starts the failure reason.
            String errorCode = ScreenShareStartTracker.mapStartError(
                    throwable.getClass().getName(), throwable instanceof SecurityException);
            String exName = throwable.getClass().getSimpleName();
            String exMsg = throwable.getMessage();
            String failureReason = errorCode
                    + ": "
                    + exName
                    + ": "
                    + (exMsg == null ? "startForeground 失败" : exMsg);

            ScreenShareForegroundServiceState.StateSnapshot current = STATE.snapshot();
            Log.e(TAG, "FGS promotion 失败: code="
                    + errorCode
                    + ", sdk="
                    + Build.VERSION.SDK_INT
                    + ", startId="
                    + startId
                    + ", intentGeneration="
                    + expectedGeneration
                    + ", currentGeneration="
                    + current.getGeneration()
                    + ", state="
                    + current.getStatus()
            , throwable);

            // The cleanup mirrors stopAfterPromotion but uses startId directly, because the
            // decision may never have been handled.
            STATE.failStart(expectedGeneration, failureReason);
            PLANNER.disarm(instanceId, startId, expectedGeneration);
            removeForegroundNotification();
            stopSelfResult(startId);
            return Service.START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        ScreenShareForegroundServiceState.StateSnapshot snapshot = STATE.snapshot();
        // 返回需要标记为失败的 generation，无需标记时为 -1
        long failedGeneration = PLANNER.confirmStart(instanceId, snapshot);
        // -1 means no generation needs to be marked failed.
        if (failedGeneration != -1L) {
            STATE.failStart(failedGeneration, "屏幕共享前台服务已被系统停止");
        }
        // The instance id is cleared before the notification is removed, so this instance no
        // longer points at its tracker entry.
        instanceId = -1L;
        removeForegroundNotification();
        super.onDestroy();
    }
}
