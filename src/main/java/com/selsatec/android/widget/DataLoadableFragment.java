/*
 * Base fragment that shows a loading layout until the subclass calls showContent. createView
 * inflates a frame with two stubs, fills one from getLoadingLayout and the other from
 * getContentLayout, and hides the content. showContent then swaps which of the two is visible.
 */
package com.selsatec.android.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.selsatec.chat.R;

/**
 * 带加载视图的Fragment基类。
 */
public abstract class DataLoadableFragment extends BaseFragment{
	protected abstract int getContentLayout();

	protected int getLoadingLayout() {
		return R.layout.common_fragment_loading_progress;
	}

	protected View loadingView = null;
	protected View contentView = null;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		View rootView = inflater.inflate(R.layout.common_fragment_loading_layout, container, false);
		// 取得所有需要代码访问的视图对象
		ViewStub loadingViewStub = (ViewStub) rootView.findViewById(R.id.loadingViewStub);
		ViewStub contentViewStub = (ViewStub) rootView.findViewById(R.id.contentViewStub);

		loadingViewStub.setLayoutResource(this.getLoadingLayout());
		this.loadingView = loadingViewStub.inflate();

		contentViewStub.setLayoutResource(this.getContentLayout());
		this.contentView = contentViewStub.inflate();

		// 加载时不显示
		this.contentView.setVisibility(View.GONE);
		return rootView;
	}

	protected void showContent() {
		// 判断当前页面是否已经加载
		if(this.contentView.getVisibility() == View.VISIBLE) {
			return;
		}
		this.loadingView.setVisibility(View.GONE);
		this.contentView.setVisibility(View.VISIBLE);
	}
}
