/*
 * Base for bottom menus shown in a PopupWindow. The inflated layout fills the width, wraps its
 * height, sits on a translucent background and closes when the user taps above the menu area.
 * Subclasses wire up their buttons in bindMenuView, usually by setting itemsOnClick as the
 * listener.
 */
package popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 从底部弹出的菜单（如“删除好友/取消”、“保存到相册/扫一扫/取消”）的基类：
 * 铺满整个宽度的半透明遮罩上显示菜单布局，点击菜单区域（popLayoutId）以外的地方时关闭。
 * <p>
 * 子类在 {@link #bindMenuView(View)} 中找到各按钮并设置 {@link #itemsOnClick} 为其点击监听。
 */
public abstract class BasePopupMenu extends PopupWindow {
	/** 菜单项的点击监听（由调用方传入） */
	protected View.OnClickListener itemsOnClick;

	/**
	 * @param activity     所在的界面
	 * @param itemsOnClick 菜单项的点击监听
	 * @param layoutId     菜单布局
	 * @param popLayoutId  菜单布局中菜单区域的id，点在其外时关闭菜单
	 */
	public BasePopupMenu(Activity activity, View.OnClickListener itemsOnClick, int layoutId, final int popLayoutId) {
		super(activity);
		this.itemsOnClick = itemsOnClick;

		final View menuView = LayoutInflater.from(activity).inflate(layoutId, null);
		// This call runs from the base constructor, before the subclass's field initializers and
		// constructor body run, so bindMenuView must not rely on subclass fields.
		bindMenuView(menuView);

		setContentView(menuView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable, so the window takes key events such as back while it is shown.
		setFocusable(true);
		// 半透明遮罩
		setBackgroundDrawable(new ColorDrawable(Color.parseColor("#b0000000")));

		// 点在菜单区域以上（外）时关闭
		menuView.setOnTouchListener((v, event) -> {
			// The menu area is looked up on every touch. If popLayoutId is not found, the menu
			// never closes this way.
			View popLayout = menuView.findViewById(popLayoutId);
			// Only the vertical position is compared, so taps beside the menu area do not close
			// it. getTop is relative to the parent, so the comparison matches only when the menu
			// area is a direct child of menuView.
			if (event.getAction() == MotionEvent.ACTION_UP && popLayout != null && event.getY() < popLayout.getTop()) {
				dismiss();
			}
			// The event is always consumed, so touches that reach menuView itself go no further.
			return true;
		});
	}

	/**
	 * 找到菜单中的各个view并设置点击监听（在构造时调用）。
	 */
	protected abstract void bindMenuView(View menuView);

	public View.OnClickListener getItemsOnClick() {
		return itemsOnClick;
	}
}
