/*
 * Compound title bar view that inflates its own layout into itself and keeps references to the
 * layout areas, the title text and three buttons, so callers can customize them. The back button
 * finishes the hosting activity. Image buttons can be appended to the left or right button area,
 * and getters give direct access to each part.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatec.chat.R;

/**
 * 通用标题栏：左边是后退按钮和一个通用按钮，中间是标题，右边是一个通用按钮；
 * 左右两边的按钮区还可以再加入图片按钮。后退按钮默认关闭所在的Activity。
 */
public class CustomeTitleBar extends LinearLayout
{
	private ViewGroup mainLayout;
	private ViewGroup leftBtnLayout;
	private ViewGroup rightBtnLayout;
	private ViewGroup titleLayout;
	private TextView titleView;
	private Button leftBackButton;
	private Button leftGeneralButton;
	private Button rightGeneralButton;

	public CustomeTitleBar(Context context)
	{
		this(context, null);
	}

	public CustomeTitleBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		// attachToRoot is true, so the layout's views become children of this LinearLayout and the
		// findViewById calls below search them. The vertical orientation stacks those children.
		LayoutInflater.from(context).inflate(R.layout.widget_title_bar, this, true);

		mainLayout = findViewById(R.id.widget_title_mainLayout);
		leftBtnLayout = findViewById(R.id.widget_title_leftBtnLayout);
		rightBtnLayout = findViewById(R.id.widget_title_rightBtnLayout);
		titleLayout = findViewById(R.id.widget_title_titleLayout);
		titleView = findViewById(R.id.widget_title_textView);
		leftBackButton = findViewById(R.id.widget_title_left_backBtn);
		leftGeneralButton = findViewById(R.id.widget_title_left_generalBtn);
		rightGeneralButton = findViewById(R.id.widget_title_right_generalBtn);

		leftBackButton.setOnClickListener(v -> {
			// Only an Activity context is finished. With any other context, such as a wrapper, the
			// click does nothing.
			if(getContext() instanceof Activity)
				((Activity)getContext()).finish();
		});
	}

	/** 显示或隐藏后退按钮 */
	public void setLeftBackButtonVisible(boolean visible)
	{
		// Uses GONE rather than INVISIBLE, so a hidden back button takes no space in the left
		// area.
		leftBackButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** 在左边按钮区末尾加入一个图片按钮（已显示），返回该按钮 */
	public Button addLeftImageButton(int drawableResId)
	{
		return addImageButton(leftBtnLayout, drawableResId);
	}

	/** 在右边按钮区末尾加入一个图片按钮（已显示），返回该按钮 */
	public Button addRightImageButton(int drawableResId)
	{
		return addImageButton(rightBtnLayout, drawableResId);
	}

	private Button addImageButton(ViewGroup layout, int drawableResId)
	{
		Button btn = new Button(getContext());
		btn.setBackgroundResource(drawableResId);
		// Each button is a 36 dp square with 4 dp of margin on both sides. At density 2.0 that is
		// 72 x 72 px with 8 px margins.
		int size = WidgetUtils.dip2px(getContext(), 36);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
		lp.leftMargin = lp.rightMargin = WidgetUtils.dip2px(getContext(), 4);
		layout.addView(btn, lp);
		// The area is made visible on every add, so an area hidden in the layout appears once it
		// holds a button.
		layout.setVisibility(View.VISIBLE);
		return btn;
	}

	public ViewGroup getMainLayout()
	{
		return mainLayout;
	}

	public ViewGroup getLeftBtnLayout()
	{
		return leftBtnLayout;
	}

	public ViewGroup getRightBtnLayout()
	{
		return rightBtnLayout;
	}

	public ViewGroup getTitleLayout()
	{
		return titleLayout;
	}

	public TextView getTitleView()
	{
		return titleView;
	}

	public Button getLeftBackButton()
	{
		return leftBackButton;
	}

	public Button getLeftGeneralButton()
	{
		return leftGeneralButton;
	}

	public Button getRightGeneralButton()
	{
		return rightGeneralButton;
	}
}
