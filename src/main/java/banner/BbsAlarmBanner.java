/*
 * Shows a single-line alert at the bottom of the message list and hides it after five seconds.
 * showAlarm records the arrival time with uptimeMillis. onResume uses that time to show the banner
 * again only for whatever part of the five seconds is left. A single hide runnable is cancelled
 * and reposted on every show, so a new alert restarts the timer.
 */
package banner;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selsatec.android.widget.WidgetUtils;

import model.RecentChatItem;

/**
 * 消息列表上的世界频道（bbs）新消息提醒横幅：收到提醒后显示“标题：内容”若干秒后自动隐藏；
 * 界面重新显示时（onResume）只在该提醒尚未显示满时长时再显示其剩余时间。
 */
public class BbsAlarmBanner {
    /** 每条提醒的显示时长（毫秒） */
    private static final long SHOW_DURATION = 5000;

    private final TextView bannerView;
    /** 最近一条提醒的到达时间（SystemClock.uptimeMillis），0表示还没有提醒 */
    private long alarmTime = 0;
    private final Runnable hideTask;

    public BbsAlarmBanner(Fragment fragment, View rootView) {
        bannerView = new TextView(fragment.getContext());
        bannerView.setTextColor(Color.WHITE);
        bannerView.setBackgroundColor(Color.parseColor("#CC3F51B5"));
        int padding = WidgetUtils.dip2px(fragment.getContext(), 10);
        bannerView.setPadding(padding, padding, padding, padding);
        bannerView.setSingleLine(true);
        bannerView.setEllipsize(TextUtils.TruncateAt.END);
        bannerView.setVisibility(View.GONE);
        // Kept as one instance so that removeCallbacks in show can cancel it.
        hideTask = () -> bannerView.setVisibility(View.GONE);
        // If the root is not a ViewGroup, the banner is not attached, and later calls only change
        // a view that is not on screen.
        if (rootView instanceof ViewGroup) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            ((ViewGroup) rootView).addView(bannerView, lp);
        }
    }

    /** 显示一条新的提醒 */
    public void showAlarm(RecentChatItem alarm) {
        bannerView.setText(alarm.getTitle() + "：" + alarm.getText());
        alarmTime = SystemClock.uptimeMillis();
        show(SHOW_DURATION);
    }

    /** 界面重新显示时调用：提醒尚未显示满时长则继续显示剩余时间，否则隐藏 */
    public void onResume() {
        // For example, an alert at 10000 ms and a resume at 12000 ms leave 3000 ms; a resume at
        // 16000 ms gives -1000, and the banner is hidden.
        long remain = alarmTime == 0 ? 0 : alarmTime + SHOW_DURATION - SystemClock.uptimeMillis();
        if (remain > 0) {
            show(remain);
        } else {
            hideTask.run();
        }
    }

    private void show(long duration) {
        bannerView.removeCallbacks(hideTask);
        bannerView.setVisibility(View.VISIBLE);
        // Reposting on the view ties the hide to this banner, and removeCallbacks on the same view
        // cancels it.
        bannerView.postDelayed(hideTask, duration);
    }
}
