/*
 * Runs a Jitsi conference activity whose window is shrunk to 1x1 and pushed off-screen, so it
 * carries the conference audio while other screens stay visible. A static volatile reference
 * tracks the live instance: onCreate finishes and removes any previous instance, and onDestroy
 * clears the reference only if it still points to itself. bringMainTaskToFront posts to the main
 * thread, sends this task to the back and then raises either the voice-room Flutter task or the
 * task holding MainActivity. It falls back to an intent when no task is found and, on the
 * main-task path, retries once 350 ms later.
 */
package com.selsatec.chat.logic.meeting;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import com.selsatec.chat.logic.main.MainActivity;

import java.util.List;

import org.jitsi.meet.sdk.JitsiMeetActivity;

/**
 * 隐藏的语聊间音频页，承载 Jitsi 会议的音频。
 *
 * 窗口被移出屏幕；会议加入后把主任务或语聊间 Flutter 任务切回前台。
 */
public class VoiceRoomAudioActivity extends JitsiMeetActivity {

    /**
     * Set in onCreate and cleared in onDestroy; volatile so that the static helper sees the latest
     * value from any thread.
     */
    static volatile VoiceRoomAudioActivity instance;

    /**
     * Tied to the main looper so that the posted task moves run on the UI thread; onDestroy
     * removes everything still queued.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    static void bringMainTaskToFront() {
        // Reads the field once so that the checks and the posted task use the same instance even
        // if the field changes in the meantime.
        final VoiceRoomAudioActivity activity = instance;
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w("VoiceRoomAudioActivity", "bringMainTaskToFront ignored: no active VoiceRoomAudioActivity");
            return;
        }

        activity.mainHandler.post(() -> {
            // Checked again because the activity may finish between posting and running.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            try {
                // An active voice-room Flutter screen takes priority over the main task, and no
                // retry is scheduled on this path.
                if (VoiceRoomFlutterActivity.isActive()) {
                    Log.d("VoiceRoomAudioActivity",
                            "Plan B: restoring VoiceRoomFlutter task (not main) after conference joined");
                    activity.moveVoiceRoomToBack();
                    VoiceRoomFlutterActivity.bringToFront(activity);
                    return;
                }
                Log.d("VoiceRoomAudioActivity", "Restoring main task after conference joined");
                activity.moveVoiceRoomToBack();
                if (!activity.moveMainTaskToFront()) {
                    activity.fallbackStartMainActivity();
                }
                // The retry is queued even after a successful move; retryBringToFront acts only if
                // this window still has focus.
                activity.scheduleRetryBringToFront();
            } catch (Throwable error) {
                Log.e("VoiceRoomAudioActivity", "Failed to bring task to front", error);
            }
        });
    }

    private boolean isMainActivity(ComponentName componentName) {
        if (componentName == null) return false;
        // Compares class names only, so a null component or any other activity does not match.
        return MainActivity.class.getName().equals(componentName.getClassName());
    }

    private void retryBringToFront() {
        if (isFinishing() || isDestroyed()) return;
        // Window focus that is still here is taken as the sign that the earlier move did not take
        // effect.
        if (!hasWindowFocus()) return;
        if (VoiceRoomFlutterActivity.isActive()) {
            Log.w("VoiceRoomAudioActivity", "Still has focus, retry restoring VoiceRoomFlutter task");
            moveVoiceRoomToBack();
            VoiceRoomFlutterActivity.bringToFront(this);
            return;
        }
        Log.w("VoiceRoomAudioActivity", "Still has focus, retry restoring main task");
        moveVoiceRoomToBack();
        if (!moveMainTaskToFront()) {
            fallbackStartMainActivity();
        }
    }

    private void fallbackStartMainActivity() {
        try {
            Log.d("VoiceRoomAudioActivity", "Fallback restoring main task via MainActivity intent");
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already at the top of its task
            // instead of stacking a new one, and NEW_TASK is needed to leave this activity's task.
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
        } catch (Throwable error) {
            Log.e("VoiceRoomAudioActivity", "Fallback start MainActivity failed", error);
        }
    }

    private boolean moveMainTaskToFront() {
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                Log.w("VoiceRoomAudioActivity", "ActivityManager is null");
                return false;
            }

            // This activity's own task is skipped, and the first task whose base or top activity
            // is MainActivity wins.
            int currentTaskId = getTaskId();
            List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
            ActivityManager.AppTask mainTask = null;
            for (ActivityManager.AppTask appTask : appTasks) {
                ActivityManager.RecentTaskInfo taskInfo = appTask.getTaskInfo();
                if (taskInfo == null || taskInfo.id == currentTaskId) continue;
                ComponentName baseActivity = taskInfo.baseIntent != null
                        ? taskInfo.baseIntent.getComponent()
                        : null;
                ComponentName topActivity = taskInfo.topActivity;
                if (isMainActivity(baseActivity) || isMainActivity(topActivity)) {
                    mainTask = appTask;
                    break;
                }
            }

            if (mainTask == null) return false;
            mainTask.moveToFront();
            overridePendingTransition(0, 0);
            Log.d("VoiceRoomAudioActivity", "Main task moved to front via AppTask.moveToFront()");
            return true;
        } catch (Throwable error) {
            Log.w("VoiceRoomAudioActivity", "moveMainTaskToFront failed", error);
            return false;
        }
    }

    private void moveVoiceRoomToBack() {
        try {
            // Passing true moves the whole task even when this is not its root activity; the
            // result is only logged.
            boolean moved = moveTaskToBack(true);
            Log.d("VoiceRoomAudioActivity", "VoiceRoom task moved to back: " + moved);
        } catch (Throwable error) {
            Log.w("VoiceRoomAudioActivity", "moveTaskToBack failed", error);
        }
    }

    private void scheduleRetryBringToFront() {
        mainHandler.postDelayed(this::retryBringToFront, 350L);
    }

    void finishAndRemove() {
        // Unlike finish(), this also removes the task from the recent tasks list.
        finishAndRemoveTask();
        overridePendingTransition(0, 0);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onUserLeaveHint() {
        // 按 Home 时不做处理。
    }

    @Override
    public void onBackPressed() {
        // 屏蔽返回键。
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        VoiceRoomAudioActivity previous = instance;
        // A previous instance that is not already finishing is closed together with its task, so
        // only one hidden conference activity stays alive.
        if (previous != null && previous != this && !previous.isFinishing()) {
            Log.d("VoiceRoomAudioActivity", "Finishing stale VoiceRoomAudioActivity before creating new one");
            previous.finishAndRemove();
        }
        instance = this;

        // 隐藏窗口：移到屏幕外并缩成 1x1。
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // TOP|START gravity makes x and y offsets from the top-left corner, so -30000 puts the 1x1
        // window far off-screen. The attributes are set before super.onCreate so the window is
        // hidden from the start.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = -30000;
        params.y = -30000;
        params.width = 1;
        params.height = 1;
        getWindow().setAttributes(params);
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
    }

    @Override
    public void onDestroy() {
        Log.d("VoiceRoomAudioActivity", "onDestroy() called");
        mainHandler.removeCallbacksAndMessages(null);
        // Cleared only while it still points here, so destroying a stale instance later does not
        // erase the newer one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
