/*
 * Static helpers for screens: toasts that also log warnings and errors, alert and confirm dialogs
 * built with AlertDialogs, dp-to-px conversion, keyboard and cursor handling, a live length
 * counter for text fields, case-insensitive keyword highlighting, layout parameter changes, view
 * snapshots and a fading row highlight. The two highlight methods share state through a view tag:
 * playHighlight stores its animator on the row and resetHighlight cancels it, so a reused row does
 * not run two highlight animations.
 */
package com.selsatec.android.widget;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.alert.AlertDialogs;

import ui.ConfirmCallback;

/**
 * 界面通用工具：Toast提示、提示/确认对话框、dp换算、输入框与软键盘处理、搜索关键字高亮、
 * 聊天消息定位高亮等。
 */
public class WidgetUtils
{
	private final static String TAG = WidgetUtils.class.getSimpleName();

	/** 消息定位高亮动画的背景色 */
	private final static int HIGHLIGHT_COLOR = 0x66FFD54F;
	/** 消息定位高亮动画时长（毫秒） */
	private final static long HIGHLIGHT_DURATION = 1500;

	/** Toast提示的类型 */
	public enum ToastType
	{
		OK, INFO, WARN, ERROR
	}

	/**
	 * 显示一个短时Toast提示。
	 *
	 * @param context 上下文
	 * @param text 提示内容
	 * @param type 提示类型（警告和错误同时记入日志）
	 */
	public static void showToast(Context context, CharSequence text, ToastType type)
	{
		showToast(context, text, type, Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, int textResId, ToastType type)
	{
		showToast(context, context.getString(textResId), type);
	}

	/** 显示一个长时Toast提示 */
	public static void showToastLong(Context context, CharSequence text, ToastType type)
	{
		showToast(context, text, type, Toast.LENGTH_LONG);
	}

	private static void showToast(Context context, CharSequence text, ToastType type, int duration)
	{
		// A null context shows nothing and logs nothing.
		if(context == null)
			return;
		// OK and INFO only show the toast.
		if(type == ToastType.WARN || type == ToastType.ERROR)
			Log.w(TAG, "[" + type + "] " + text);
		Toast.makeText(context, text, duration).show();
	}

	/** 显示一个只有“确定”按钮的提示对话框 */
	public static void showAlert(Context context, CharSequence title, CharSequence message)
	{
		AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(context);
		if(title != null)
			builder.setTitle(title);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	/** 显示一个没有标题的提示对话框 */
	public static void showAlert(Context context, CharSequence message)
	{
		showAlert(context, null, message);
	}

	/**
	 * 显示一个确认对话框：点“确定”回调okCallback，点“取消”回调cancelCallback（二者均可为null），
	 * 回调参数为对话框对象。
	 */
	public static void areYouSure(Context context, CharSequence message, CharSequence title
			, ConfirmCallback okCallback, ConfirmCallback cancelCallback)
	{
		AlertDialogs.AlertDialogBuilder builder = new AlertDialogs.AlertDialogBuilder(context);
		if(title != null)
			builder.setTitle(title);
		// Both buttons always get a listener, which passes the dialog to the matching callback
		// when that callback is not null. The cancel callback is also invoked through onConfirm.
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, (dialog, which) -> {
				if(okCallback != null)
					okCallback.onConfirm(dialog);
			})
			.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
				if(cancelCallback != null)
					cancelCallback.onConfirm(dialog);
			})
			.show();
	}

	/** 显示一个没有标题的确认对话框，取消时不回调 */
	public static void areYouSure(Context context, CharSequence message, ConfirmCallback okCallback)
	{
		areYouSure(context, message, null, okCallback, null);
	}

	/** dp转px（四舍五入） */
	public static int dip2px(Context context, float dp)
	{
		// Adds 0.5 before truncating in order to round. For example, 3 dp at density 2.75 is 8.25
		// px; adding 0.5 gives 8.75, which truncates to 8. This rounding holds for non-negative
		// dp.
		return (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp
				, context.getResources().getDisplayMetrics()) + 0.5f);
	}

	/** 隐藏软键盘 */
	public static void hideInputMethod(Activity activity, View view)
	{
		if(activity == null)
			return;
		// Falls back from the given view to the focused view and then to the decor view, because
		// only a window token is needed.
		if(view == null)
			view = activity.getCurrentFocus();
		if(view == null)
			view = activity.getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 把光标移到输入框文本的末尾。
	 *
	 * @param requestFocus true表示同时让输入框获得焦点
	 */
	public static void setCursorToEnd(EditText editText, boolean requestFocus)
	{
		if(editText == null)
			return;
		if(requestFocus)
			editText.requestFocus();
		// A null text puts the cursor at 0.
		editText.setSelection(editText.getText() == null ? 0 : editText.getText().length());
	}

	/**
	 * 在计数view中实时显示输入框的文字长度：有最大长度限制时显示“长度/最大长度”，否则只显示长度。
	 */
	public static void setTextLengthCounter(final EditText editText, final TextView countView)
	{
		if(editText == null || countView == null)
			return;
		// Filled once right away, so the counter is correct before the first edit.
		updateTextLengthCounter(editText, countView);
		editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){}

			@Override
			public void afterTextChanged(Editable s)
			{
				updateTextLengthCounter(editText, countView);
			}
		});
	}

	private static void updateTextLengthCounter(EditText editText, TextView countView)
	{
		int len = editText.getText() == null ? 0 : editText.getText().length();
		int max = -1;
		// If several LengthFilters are set, the last one in the array supplies max. Example: 12
		// characters with a limit of 50 shows "12/50"; with no LengthFilter it shows only "12".
		for(InputFilter f : editText.getFilters())
		{
			if(f instanceof InputFilter.LengthFilter)
				max = ((InputFilter.LengthFilter)f).getMax();
		}
		countView.setText(max >= 0 ? len + "/" + max : String.valueOf(len));
	}

	/**
	 * 把文本中所有（不区分大小写）出现的关键字以指定颜色高亮。
	 *
	 * @return 高亮后的文本，文本或关键字为空、或未找到关键字时返回null
	 */
	public static CharSequence highlightKeyword(Context context, CharSequence text, String keyword, int colorResId)
	{
		if(text == null || keyword == null || keyword.length() == 0)
			return null;
		// Both strings are lower-cased so that matching ignores case, while the spans are set on
		// the original text, which keeps its own letters.
		String lowerText = text.toString().toLowerCase();
		String lowerKey = keyword.toLowerCase();
		int index = lowerText.indexOf(lowerKey);
		if(index < 0)
			return null;
		int color = context.getResources().getColor(colorResId);
		SpannableString spannable = new SpannableString(text);
		while(index >= 0)
		{
			spannable.setSpan(new ForegroundColorSpan(color), index, index + lowerKey.length()
					, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The next search starts after the current match, so matches do not overlap. In "aaaa"
			// with keyword "aa" the spans cover 0-2 and 2-4; in "aaa" only 0-2 is covered.
			index = lowerText.indexOf(lowerKey, index + lowerKey.length());
		}
		return spannable;
	}

	/** 把按钮顶部的图标换成指定图片 */
	public static void setButtonIcon(Context context, int drawableResId, Button button)
	{
		Drawable icon = context.getResources().getDrawable(drawableResId);
		// setCompoundDrawables does not size the drawable, so the bounds are set to its intrinsic
		// size first. The other three sides are set to null.
		icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		button.setCompoundDrawables(null, icon, null, null);
	}

	/** 设置view的外边距（px），view须已有MarginLayoutParams */
	public static void setMargins(View view, int left, int top, int right, int bottom)
	{
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// A view whose parameters are not MarginLayoutParams is left unchanged.
		if(lp instanceof ViewGroup.MarginLayoutParams)
		{
			((ViewGroup.MarginLayoutParams)lp).setMargins(left, top, right, bottom);
			view.setLayoutParams(lp);
		}
	}

	/** 设置view的高度（px） */
	public static void setHeight(View view, int height)
	{
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// A view with no parameters gets new ones with a wrap_content width.
		if(lp == null)
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
		lp.height = height;
		view.setLayoutParams(lp);
	}

	/** 把view当前的显示内容画成Bitmap，view尚未布局（宽或高为0）时返回null */
	public static Bitmap viewToBitmap(View view)
	{
		if(view == null || view.getWidth() <= 0 || view.getHeight() <= 0)
			return null;
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// Filling with white first makes transparent parts of the view come out white.
		canvas.drawColor(Color.WHITE);
		view.draw(canvas);
		return bmp;
	}

	/**
	 * 在列表行上播放一次高亮（渐隐的前景色层）动画，用于定位到某一项（如聊天消息）。
	 *
	 * @param item 被定位的列表项（只用于日志）
	 * @param rowView 该项所在的行
	 */
	public static void playHighlight(Object item, final View rowView)
	{
		Log.d(TAG, "高亮列表项：" + item);
		if(rowView == null)
			return;
		// Any animation left from an earlier call on this row is cancelled first.
		resetHighlight(rowView);
		final ColorDrawable cover = new ColorDrawable(HIGHLIGHT_COLOR);
		rowView.setForeground(cover);
		// ArgbEvaluator fades the color to transparent over 1500 ms, and the update listener
		// writes each value into the drawable that is already the foreground. After the animation
		// ends, the transparent drawable stays set until resetHighlight runs.
		ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), HIGHLIGHT_COLOR, Color.TRANSPARENT);
		animator.setDuration(HIGHLIGHT_DURATION);
		animator.addUpdateListener(a -> cover.setColor((Integer)a.getAnimatedValue()));
		// Stored on the row under a fixed tag id, so resetHighlight can find and cancel it.
		rowView.setTag(com.selsatec.chat.R.id.widget_utils_highlight_animator, animator);
		animator.start();
	}

	/** 停止行上正在播放的高亮动画并去掉高亮层（行view被复用时调用） */
	public static void resetHighlight(View rowView)
	{
		if(rowView == null)
			return;
		Object tag = rowView.getTag(com.selsatec.chat.R.id.widget_utils_highlight_animator);
		if(tag instanceof ValueAnimator)
			((ValueAnimator)tag).cancel();
		rowView.setTag(com.selsatec.chat.R.id.widget_utils_highlight_animator, null);
		// Clears both the tag and the foreground, so the row has no highlight state left.
		rowView.setForeground(null);
	}
}
