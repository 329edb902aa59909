/*
 * Vertical index strip that draws 29 labels in equal-height cells and maps the touch position to a
 * cell. Each newly touched label is reported to the listener, and a release is reported when the
 * finger lifts or the gesture is cancelled. selectedIndex is shared between touch handling and
 * drawing: the selected label is drawn bold, and the index returns to -1 on release.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 通讯录右侧的字母索引条：自上而下依次为“↑”（列表顶部）、“☆”（第一个好友）、A～Z、“#”。
 * 手指按下或滑动到某个字母上时回调 {@link OnLetterIndexSelectionListener#onLetterIndexSelected(String)}
 * （同一字母只回调一次），抬起或取消时回调 {@link OnLetterIndexSelectionListener#onLetterIndexReleased()}。
 */
public class LetterIndexBar extends View
{
	/** 字母索引选择的回调 */
	public interface OnLetterIndexSelectionListener
	{
		/** 选中了某个字母 */
		void onLetterIndexSelected(String letter);

		/** 手指离开了索引条 */
		void onLetterIndexReleased();
	}

	private final static String[] LETTERS = {"↑", "☆"
			, "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M"
			, "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

	private OnLetterIndexSelectionListener onLetterIndexSelectionListener = null;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** 当前选中字母的下标，-1表示没有 */
	private int selectedIndex = -1;

	public LetterIndexBar(Context context)
	{
		this(context, null);
	}

	public LetterIndexBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint.setColor(Color.parseColor("#666666"));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(WidgetUtils.dip2px(context, 11));
	}

	public void setOnLetterIndexSelectionListener(OnLetterIndexSelectionListener l)
	{
		this.onLetterIndexSelectionListener = l;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Each cell is an equal slice of the height; for example, a 580 px tall bar gives 20 px
		// cells.
		float cellHeight = getHeight() / (float)LETTERS.length;
		for(int i = 0; i < LETTERS.length; i++)
		{
			paint.setFakeBoldText(i == selectedIndex);
			// Centers each label vertically in its cell. ascent is negative, so halving cellHeight
			// minus ascent minus descent places the baseline where the text box sits mid-cell.
			float y = cellHeight * i + (cellHeight - paint.ascent() - paint.descent()) / 2;
			canvas.drawText(LETTERS[i], getWidth() / 2f, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Example with a height of 580 px: y = 45 gives 45 / 580 * 29 = 2.25, which is
				// index 2, "A". A touch above the bar, such as y = -30, gives -1.5, which
				// truncates to -1 and is clamped to 0.
				int index = (int)(event.getY() / getHeight() * LETTERS.length);
				// 滑出索引条上下边界时取最近的字母
				index = Math.max(0, Math.min(LETTERS.length - 1, index));
				// The listener fires only when the index changes, so moving within one cell
				// reports once.
				if(index != selectedIndex)
				{
					selectedIndex = index;
					invalidate();
					if(onLetterIndexSelectionListener != null)
						onLetterIndexSelectionListener.onLetterIndexSelected(LETTERS[index]);
				}
				// Consuming ACTION_DOWN is what makes the view receive the MOVE and UP events that
				// follow.
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A release always notifies the listener and clears the bold label, even if no
				// label was chosen.
				selectedIndex = -1;
				invalidate();
				if(onLetterIndexSelectionListener != null)
					onLetterIndexSelectionListener.onLetterIndexReleased();
				return true;
		}
		return super.onTouchEvent(event);
	}
}
