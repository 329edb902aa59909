/*
 * Pairs a ViewPager with a row of page indicators, both found in a layout inflated by the
 * constructor. The views and indicators lists are shared state: the adapter serves pages directly
 * from views, and setPages swaps both lists, rebuilds the indicator row and goes back to page 0.
 * Both the page-change listener and setPages call selectIndicator, which marks the indicator at
 * the current position as selected and clears the rest.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * 简单的分页视图：一个ViewPager加上底部的一排页码指示器（小圆点），当前页的指示器显示为选中状态。
 * <p>
 * 构造时从指定布局生成 {@link #rootView}，布局中须包含ViewPager和放指示器的ViewGroup。
 */
public class SimpleViewPager
{
	/** 由构造时指定的布局生成的根视图 */
	protected View rootView = null;
	protected ViewPager viewPager = null;
	/** 放指示器的容器 */
	protected ViewGroup layoutBottom = null;

	private ArrayList<View> views = new ArrayList<View>();
	private ArrayList<View> indicators = new ArrayList<View>();

	/**
	 * @param activity 所在的activity
	 * @param layoutId 根布局
	 * @param layoutBottomId 根布局中放指示器的ViewGroup的id
	 * @param viewPagerId 根布局中ViewPager的id
	 */
	public SimpleViewPager(Activity activity, int layoutId, int layoutBottomId, int viewPagerId)
	{
		// Inflated without a parent, so the caller must add getRootView to its own screen.
		this.rootView = LayoutInflater.from(activity).inflate(layoutId, null);
		this.layoutBottom = (ViewGroup)rootView.findViewById(layoutBottomId);
		this.viewPager = (ViewPager)rootView.findViewById(viewPagerId);
		this.viewPager.setAdapter(new PagerAdapter()
		{
			@Override
			public int getCount()
			{
				return views.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object)
			{
				// Each page's key object is the page view itself, as returned by instantiateItem.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position)
			{
				// The caller's own view instances are added and removed as pages come and go; no
				// new views are created.
				View page = views.get(position);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object)
			{
				container.removeView((View)object);
			}

			@Override
			public int getItemPosition(Object object)
			{
				// 换页后全部重建
				return POSITION_NONE;
			}
		});
		this.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				selectIndicator(position);
			}
		});
	}

	/**
	 * 换上新的分页和对应的指示器（二者一一对应），并回到第一页。
	 */
	public void setPages(ArrayList<View> pages, ArrayList<View> indicators)
	{
		// The given lists are stored as they are, not copied, so later changes to them reach the
		// pager. A null list becomes an empty one.
		this.views = pages == null ? new ArrayList<View>() : pages;
		this.indicators = indicators == null ? new ArrayList<View>() : indicators;

		layoutBottom.removeAllViews();
		for(View indicator : this.indicators)
			layoutBottom.addView(indicator);

		// Because getItemPosition returns POSITION_NONE, this removes every current page and
		// instantiates the new ones.
		viewPager.getAdapter().notifyDataSetChanged();
		viewPager.setCurrentItem(0, false);
		// Selects the first indicator directly instead of relying on the page-change listener.
		selectIndicator(0);
	}

	private void selectIndicator(int position)
	{
		// Positions and indicator indexes must line up. A position past the last indicator leaves
		// every indicator unselected.
		for(int i = 0; i < indicators.size(); i++)
		{
			View v = indicators.get(i);
			// Indicators of the nested type use their own selection method. Any other view gets
			// the standard selected state, which a selector drawable can show.
			if(v instanceof DefaultPaggerIndicatorImageView)
				((DefaultPaggerIndicatorImageView)v).setIndicatorSelected(i == position);
			else
				v.setSelected(i == position);
		}
	}

	/** @return 构造时由布局生成的根视图（放进所在界面时用） */
	public View getRootView()
	{
		return rootView;
	}

	/** @return 当前所有分页 */
	public ArrayList<View> getViews()
	{
		return views;
	}

	/**
	 * 默认的页码指示器：子类在 {@link #setIndicatorSelected(boolean)} 中按是否选中设置图片。
	 */
	public static abstract class DefaultPaggerIndicatorImageView extends ImageView
	{
		public DefaultPaggerIndicatorImageView(Context context)
		{
			super(context);
			// A 3 dp margin on each side, set here so it is in place before the indicator is added
			// to layoutBottom.
			int margin = WidgetUtils.dip2px(context, 3);
			ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(margin, 0, margin, 0);
			setLayoutParams(lp);
		}

		/** 设置本指示器是否为当前页的（选中）状态 */
		public abstract void setIndicatorSelected(boolean selected);
	}
}
