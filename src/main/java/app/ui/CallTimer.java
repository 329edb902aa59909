/*
 * Counts call seconds on the main thread and reports them as text through onTimeTextChanged, which
 * by default forwards to onTimeText. start resets the count to zero and reports 00:00 at once. A
 * runnable that reposts itself then adds one second each second until stop.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/**
 * 通话计时：start 后每秒在主线程上给出通话时长文本（mm:ss，满一小时为 h:mm:ss），
 * 从 "00:00" 开始；stop 后停止。
 */
public abstract class CallTimer {
	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	protected final Activity activity;
	private int duration = 0;
	private boolean running = false;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			duration++;
			onTimeTextChanged(formatTime(duration));
			MAIN_HANDLER.postDelayed(this, 1000);
		}
	};

	public CallTimer(Activity activity) {
		this.activity = activity;
	}

	/** 从 0 开始计时 */
	public void start() {
		// Removing pending ticks first keeps a second start from running two tick chains at once.
		MAIN_HANDLER.removeCallbacks(tick);
		duration = 0;
		running = true;
		onTimeTextChanged(formatTime(0));
		MAIN_HANDLER.postDelayed(tick, 1000);
	}

	public void stop() {
		running = false;
		MAIN_HANDLER.removeCallbacks(tick);
	}

	/** 已计时的秒数 */
	public int getDuration() {
		return duration;
	}

	protected void onTimeTextChanged(String timeText) {
		onTimeText(timeText);
	}

	protected void onTimeText(String timeText) {
	}

	private static String formatTime(int seconds) {
		int h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
		// For example, 75 s gives 01:15 and 3725 s gives 1:02:05.
		return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s) : String.format(Locale.ROOT, "%02d:%02d", m, s);
	}
}
