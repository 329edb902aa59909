/*
 * Posts a single Runnable to the main looper in the constructor, so cancel and stop only prevent
 * onFinish if called before it has run.
 */
package task;

import android.os.Handler;
import android.os.Looper;

/**
 * 超时计时器：创建即开始计时，到时在主线程上调用 onFinish（默认调用 onTimeout）。
 * 到时前 cancel 或 stop 则不再调用。
 */
public abstract class CountdownTimer {
	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	/**
	 * Kept in one field because removeCallbacks matches the posted object by identity, and a new
	 * method reference would be a different object.
	 */
	private final Runnable timeout = this::onFinish;

	/**
	 * @param millis 多少毫秒后到时
	 */
	public CountdownTimer(int millis) {
		MAIN_HANDLER.postDelayed(timeout, millis);
	}

	public void cancel() {
		MAIN_HANDLER.removeCallbacks(timeout);
	}

	public void stop() {
		cancel();
	}

	protected void onFinish() {
		onTimeout();
	}

	protected void onTimeout() {
	}
}
