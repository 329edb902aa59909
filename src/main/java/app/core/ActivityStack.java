/*
 * Keeps a process-wide singleton list of created activities plus the one last marked current, and
 * every access to both happens under the instance lock. Each activity is added only once, and
 * removing an activity also clears the current pointer if it pointed there. When the current
 * activity is finishing, getCurrentActivity falls back to the newest unfinished one in the list.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * APP的Activity栈管理（记录已创建的Activity及当前前台Activity）.
 */
public class ActivityStack {
    private final static String TAG = ActivityStack.class.getSimpleName();

    private static final ActivityStack instance = new ActivityStack();

    private final List<Activity> activities = new ArrayList<>();
    private Activity currentActivity = null;

    public static ActivityStack getInstance() {
        return instance;
    }

    /**
     * 当前（最近一次resume的）Activity，没有时返回null.
     */
    public static Activity getCurrentActivity() {
        synchronized (instance) {
            Activity a = instance.currentActivity;
            if (a != null && !a.isFinishing())
                return a;
            // 当前Activity已结束时返回栈顶的未结束Activity
            for (int i = instance.activities.size() - 1; i >= 0; i--) {
                if (!instance.activities.get(i).isFinishing())
                    return instance.activities.get(i);
            }
            return null;
        }
    }

    public synchronized void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    public synchronized void addActivity(Activity activity) {
        // Null and duplicates are ignored, so the list keeps the order in which activities were
        // first added.
        if (activity != null && !activities.contains(activity))
            activities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
        if (currentActivity == activity)
            currentActivity = null;
    }

    /**
     * 结束所有的Activity.
     */
    public void finishAllActivities() {
        List<Activity> copy;
        synchronized (this) {
            // Copies and clears the list under the lock but calls finish outside it, so a
            // lifecycle callback that calls removeActivity during finish does not change the list
            // being iterated.
            copy = new ArrayList<>(activities);
            activities.clear();
            currentActivity = null;
        }
        for (Activity a : copy) {
            if (!a.isFinishing())
                a.finish();
        }
    }

    /**
     * 退出APP：结束所有Activity.
     */
    public void exitApp(Context context) {
        try {
            // Any exception from finishing activities is logged and swallowed.
            finishAllActivities();
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }
}
