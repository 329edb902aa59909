/*
 * Infers soft keyboard visibility from layout changes: on each global layout it measures how far
 * the visible window frame's bottom sits above the root view's height, and treats a gap of 260
 * pixels or more as the keyboard being shown. The constructor registers the instance with the view
 * tree observer, so callbacks begin as soon as it is built. Listeners hear only transitions
 * between hidden and shown.
 */
package app.chat.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 检测键盘高度的监听器。
 * 
 */
public class KeyboardHeightListener implements OnGlobalLayoutListener {
	// 监听键盘状态的观察者列表
	private final List listeners = new LinkedList();
	// 当前屏幕的rootView
	private final View rootView;
	// 键盘是否弹出来
	private boolean keyboardShown;
	// 键盘显示时候的高度
	private int keyboardHeight;

	public KeyboardHeightListener(View rootView) {
		this(rootView, false);
	}
	
	/**
	 * shown sets the starting state; with true, the first notification can only be a hide.
	 */
	public KeyboardHeightListener(View rootView, boolean shown){
		this.rootView = rootView;
		keyboardShown = shown;
		
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	// 键盘收起
	private void notifyKeyboardHidden() {
		Iterator iterator = listeners.iterator();
		do {
			if (!iterator.hasNext())
				break;
			KeyboardStateListener listener = (KeyboardStateListener) iterator.next();
			if (listener != null)
				listener.onKeyboardHidden();
		} while (true);
	}

	// 键盘显示或者高度发生改变
	private void notifyKeyboardShown(int keyboardHeight) {
		this.keyboardHeight = keyboardHeight;
		Iterator iterator = listeners.iterator();
		do {
			if (!iterator.hasNext())
				break;
			KeyboardStateListener listener = (KeyboardStateListener) iterator.next();
			if (listener != null)
				listener.onKeyboardShown(keyboardHeight);
		} while (true);
	}

	// 对外提供的观察者添加注册接口
	public void addListener(KeyboardStateListener listener) {
		listeners.add(listener);
	}

	@Override
	public void onGlobalLayout() {
		Rect rect = new Rect();
		rootView.getWindowVisibleDisplayFrame(rect);
		// E.g. root height 1920 and visible bottom 1100 give 820, which flips a hidden state to
		// shown with height 820; the 260 threshold is in raw pixels.
		int keyboardHeight = rootView.getRootView().getHeight() - rect.bottom;
		
		System.out.println("键盘高度："+keyboardHeight);
		
		if (!keyboardShown && keyboardHeight >= 260) {
			keyboardShown = true;
			notifyKeyboardShown( keyboardHeight);
		} else if (keyboardShown && keyboardHeight < 260) {
			keyboardShown = false;
			notifyKeyboardHidden();
		}
	}

	// 外部类想要使用键盘监听器，需要实现这个接口
	public interface KeyboardStateListener {

		// 键盘显示或者高度发生改变
		public abstract void onKeyboardShown(int i);

		// 键盘收起
		public abstract void onKeyboardHidden();
	}
}
