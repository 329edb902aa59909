/*
 * Runs a swipeable guide. onCreate reads a style number and a replay flag from the launching
 * intent. setupPages builds one full-screen image page per guide image, taken from the alternate
 * list when replaying and the default list otherwise, and appends an inflated closing page.
 * addIndicators then adds one dot per page. Page changes from the ViewPager move the selected dot,
 * and touches on the pager also pass through a GestureDetector, so a leftward fling on the closing
 * page ends the guide. A fling exit outside replay mode saves the first-launch flag and opens the
 * login screen before finishing; in replay mode it only finishes.
 */
package com.selsatec.chat.logic.more;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;

import java.util.ArrayList;
import java.util.List;

import app.ui2.StatusBarUtils;

import app.chat.util.ActivityIntents;

public class HelpActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
		View.OnTouchListener, android.view.GestureDetector.OnGestureListener {

	private GestureDetector gestureDetector; // 滑动监听

	private ViewPager viewPager; // 相应的viewPager

	private ViewPagerAdapter adapter; // viewPager的适配器

	/**
	 * Page views in display order; setupPages appends the closing page last, which the indicator,
	 * fling and adapter checks rely on.
	 */
	private List pages; // 滑动页面

	private ImageView[] indicators; // 游标

	/**
	 * Index of the dot drawn as selected; selectIndicator keeps it in step with the page reported
	 * by onPageSelected.
	 */
	private int currentPage; // 当前页

	private int[] defaultGuideImages = new int[] {};
	private int[] alternateGuideImages =
			new int[] {};
	/**
	 * Copied into the adapter's pageStyle, where the closing page's button treats 1 and 0 as
	 * different exit modes.
	 */
	private int initialStyle = 0;
	/**
	 * When true, the alternate image list is used, and a fling exit skips saving the flag and
	 * opening login.
	 */
	private boolean isReplay = false;

	/**
	 * 向LinearLayout中添加ImageView
	 */
	private void addIndicators() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.ll);
		// Sized from pages, so setupPages must run first, as onCreate does.
		indicators = new ImageView[pages.size()];
		// 循环加入点点
		for (int i = 0; i < pages.size(); i++) {
			ImageView imageView = new ImageView(this);
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			linearParams.gravity = Gravity.CENTER;
			imageView.setPadding(WidgetUtils.dip2px(this, 10), WidgetUtils.dip2px(this, 2), WidgetUtils.dip2px(this, 10), WidgetUtils.dip2px(this, 2));
			imageView.setClickable(true);
			// Only the dot for page 0 starts with the selected drawable, matching the pager's
			// initial page.
			imageView
			.setImageResource(i == 0 ? R.drawable.chatting_morefunc_pager_medium_indicator_selected_icon
							: R.drawable.chatting_morefunc_pager_medium_indicator_unselected_icon);
			imageView.setLayoutParams(linearParams);
			layout.addView(imageView);
			indicators[i] = imageView;
			imageView.setEnabled(true);
		}
		currentPage = 0;
		indicators[currentPage].setEnabled(false);
	}

	/**
	 * 设置数据
	 */
	private void setupPages() {
		// The activity is its own gesture listener, so onDown, onFling and the other callbacks
		// below receive the touches that onTouch passes on.
		gestureDetector = new GestureDetector(this); // 注册手势监听
		LayoutInflater inflater = LayoutInflater.from(this);
		pages = new ArrayList();

		// 添加viewpage
		adapter = new ViewPagerAdapter(pages, this);
		adapter.pageStyle = initialStyle;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		LinearLayout layout;
		// Each resource id in the chosen list becomes one image page.
		int[] guideImages = isReplay ? alternateGuideImages : defaultGuideImages;
		for (int imgid : guideImages) {

			// 准备引导图片区
			layout = new LinearLayout(this);
			LinearLayout.LayoutParams p0 = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			layout.setLayoutParams(p0);
			LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(p1);
			imageView.setImageResource(imgid);
			// FIT_XY stretches each image to fill the page whatever its aspect ratio.
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			layout.addView(imageView);
			pages.add(layout);
		}

		// 准备最后一屏欢迎页面
		View lastView = inflater.inflate(R.layout.guide_lastloading, null);
		// Added after the loop so it is last; with n guide images it sits at index n.
		pages.add(lastView);

		((ImageView)((View) this.pages.get(this.pages.size() - 1)).findViewById(R.id.img_bg)).setScaleType(ImageView.ScaleType.FIT_XY);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
		// Pager touches go to onTouch, which feeds the gesture detector.
		viewPager.setOnTouchListener(this);
	}

	/**
	 * 被选中点设置
	 * 
	 * @param index
	 */
	private void selectIndicator(int index) {
		// Out-of-range indexes are ignored; with 3 pages only 0 to 2 pass.
		if (index < 0 || index > pages.size() - 1) {
			return;
		}
		// Re-selecting the current page changes nothing. Otherwise, going from page 0 to 2 gives
		// dot 2 the selected drawable and dot 0 the unselected one, and currentPage becomes 2.
		if (currentPage == index) {
			return;
		}
		indicators[index]
				.setImageResource(R.drawable.chatting_morefunc_pager_medium_indicator_selected_icon);
		indicators[currentPage]
				.setImageResource(R.drawable.chatting_morefunc_pager_medium_indicator_unselected_icon);
		currentPage = index;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		StatusBarUtils.setTranslucentStatus(this, true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		// The casts below expect the Integer style at index 0 and the Boolean replay flag at index
		// 1.
		ArrayList config = ActivityIntents.parseJiaochengArgs(getIntent());
		initialStyle = (Integer) config.get(0);
		isReplay = (Boolean) config.get(1);
		setupPages();
		addIndicators();

	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A fling whose end lies more than 50 px left of its start counts as a forward swipe; from
		// x=400 to x=320 gives 80. The velocity test only rules out zero horizontal speed.
		if (e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 0) {
			// Only a forward fling on the closing page ends the guide; on earlier pages the
			// ViewPager pages normally.
			if (currentPage == pages.size() - 1) {

				if(!isReplay){
					ViewPagerAdapter.markFirstInDone(this);
					startActivity(ActivityIntents.createLogoutLoginIntent(this));
				}
				finish();
			}
		} else if (e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > 0) {
			// 向右滚动

		}
		// Returning false leaves the touch unconsumed, so the ViewPager still handles the swipe.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

		// Runs the same exit as the fling path when the reported position equals the page count.
		if (position == pages.size()) {

			if(!isReplay){

				ViewPagerAdapter.markFirstInDone(this);
				startActivity(ActivityIntents.createLogoutLoginIntent(this));
			}

			finish();
		}
	}

	@Override
	public void onPageSelected(int position) {
		selectIndicator(position);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/***
	 * 方法描述： 判断是添加滑动事件
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector's result decides whether the pager's own touch handling is skipped; the
		// gesture callbacks here return false, so that handling still runs.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Serves the prebuilt views in pages to the ViewPager and wires the closing page's start
	 * button, whose action depends on pageStyle.
	 */
	public static class ViewPagerAdapter extends PagerAdapter {

		public Activity activity;

		public int pageStyle;

	/**
	 * Static route the button listener uses to reach launchMainAndFinish on the adapter instance.
	 */
	static void exitGuide(ViewPagerAdapter adapter) {
		adapter.launchMainAndFinish();
	}

	private void launchMainAndFinish() {
		activity.startActivity(ActivityIntents.createLogoutLoginIntent(activity));
		activity.finish();
	}

		/**
		 * 标记闪屏已播放
		 * @param ctx
		 */
		public static void markFirstInDone(Context ctx){

			// Stores isFirstIn=false in the private first_pref file. commit writes synchronously,
			// so the flag is saved before the callers start login and finish.
			SharedPreferences sha = ctx.getSharedPreferences("first_pref",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=sha.edit();
			editor.putBoolean("isFirstIn", false);
			editor.commit();
		}

		/**
		 * 页面列表
		 */
		private List pages;

		/**
		 * Keeps the list itself, so pages that setupPages appends after construction are visible
		 * to getCount.
		 */
		public ViewPagerAdapter(List pages, Activity activity) {
			this.pages = pages;
			this.activity = activity;
		}

		/**
		 * Only detaches the view from the pager; it stays in pages for a later instantiateItem.
		 */
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) pages.get(arg1));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		/**
		 * 获取容器条目总个数
		 */
		@Override
		public int getCount() {
			if (pages != null) {
				return pages.size();
			}
			return 0;
		}

		/**
		 * 获取布局映射对象
		 */
		@Override
		public Object instantiateItem(View view, int position) {
			((ViewPager) view).addView((View) pages.get(position), 0);
			// 最后一屏初始化事件
			if (position == pages.size() - 1) {
				// Looked up through the pager, which finds it inside the closing page just added
				// above.
				Button button = (Button) view.findViewById(R.id.iv_start_weibo);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Style 1 saves the flag, opens login and finishes; style 0 only finishes;
						// any other value makes the click do nothing.
						if (pageStyle == 1) {
							//写入配置，表示引导页已过
							markFirstInDone(activity);
							exitGuide(ViewPagerAdapter.this);
						} else if (pageStyle == 0) {
							// 直接销毁
							activity.finish();
						}

					}
				});

			}
			// The page view itself is the key object, which is why isViewFromObject compares by
			// identity.
			return pages.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		/**
		 * No pager state is saved, and restoreState is empty to match.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}


}
