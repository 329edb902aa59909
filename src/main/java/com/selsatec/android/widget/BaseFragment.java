/*
 * Base class for fragments that builds the view in onCreateView through overridable hooks.
 * View-model and data hooks run first. Then the chain createView, createContentView,
 * inflateContentView inflates the layout from getLayoutId. Three listener hooks follow. A subclass
 * either returns a layout id or overrides a step of the chain. The class also offers a list
 * refresh that keeps the scroll position, plus shortcuts to the context, the activity and the
 * application components.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.MyApplication;

import app.config.AppComponents;

/**
 * 所有Fragment的基类。
 * <p>
 * onCreateView 依次调用：initViewModel / initViewModels、initData、createView（默认为
 * createContentView → inflateContentView → 按 getLayoutId 加载布局），然后绑定事件监听
 * （initListeners / bindClickListeners / addScrollListener）。
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initViewModel();
        initViewModels();
        initData();
        View view = createView(inflater, container);
        // Listener hooks run before onCreateView returns, while getView() still returns null. They
        // must therefore reach views through fields assigned during createView.
        initListeners();
        bindClickListeners();
        addScrollListener();
        return view;
    }

    // ------------------------------------------------------------ 模板方法（子类按需重写）
    public void initViewModel() {
    }

    public void initViewModels() {
    }

    protected void initData() {
    }

    /**
     * 创建本Fragment的视图.
     */
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return createContentView(inflater, container);
    }

    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflateContentView(inflater, container);
    }

    protected View inflateContentView(LayoutInflater inflater, ViewGroup container) {
        int layoutId = getLayoutId();
        // With id 0 nothing is inflated and null is returned, which gives a fragment with no view.
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutId == 0 ? null : inflater.inflate(layoutId, container, false);
    }

    /**
     * 本Fragment的布局资源id（0表示由子类自行创建视图）.
     */
    protected int getLayoutId() {
        return 0;
    }

    protected void initListeners() {
    }

    protected void bindClickListeners() {
    }

    protected void addScrollListener() {
    }

    /**
     * 由宿主Activity转交的触摸事件.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * 列表数据改变后刷新列表，并保持当前的滚动位置.
     */
    protected void refreshListView(LinearLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
        // Example: row 5 is the first visible row and its top is at -40 px. After
        // notifyDataSetChanged, the list scrolls back so that row 5 again starts 40 px above the
        // top.
        int first = layoutManager.findFirstVisibleItemPosition();
        View firstView = layoutManager.findViewByPosition(first);
        // An empty list gives NO_POSITION and no view, so the offset is 0.
        int offset = firstView == null ? 0 : firstView.getTop();
        adapter.notifyDataSetChanged();
        // Restoring is skipped when nothing was visible, or when the list now has too few items
        // for the saved position.
        if (first != RecyclerView.NO_POSITION && first < adapter.getItemCount())
            layoutManager.scrollToPositionWithOffset(first, offset);
    }

    // ------------------------------------------------------------ 便捷方法
    public Context getFragmentContext() {
        return getContext();
    }

    public Context getHostContext() {
        return getContext();
    }

    public Activity getParentActivity() {
        return getActivity();
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    public AppComponents getAppHelper() {
        return MyApplication.getInstance().getAppHelper();
    }
}
