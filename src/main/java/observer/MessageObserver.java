/*
 * Base Observer that delivers each update on the main thread, running onUpdate at once when
 * already there and posting it to the main Looper otherwise.
 */
package observer;

import android.os.Handler;
import android.os.Looper;

import java.util.Observable;
import java.util.Observer;

/**
 * 界面用的观察者：update 在主线程上调用 onUpdate（在其它线程收到通知时转到主线程）。
 * 子类重写 onUpdate，或直接重写 update 自行处理线程。
 */
public abstract class MessageObserver implements Observer {
	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	@Override
	public void update(final Observable observable, final Object data) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			onUpdate(observable, data);
		} else {
			// A posted update runs later, after update has returned.
			MAIN_HANDLER.post(() -> onUpdate(observable, data));
		}
	}

	protected void onUpdate(Observable observable, Object data) {
	}
}
