/*
 * Fixes the order of fragment view setup: createView builds the view, then initData runs, then
 * initViews receives the created view. Subclasses can therefore fill views with data that initData
 * loaded, but initData itself gets no view.
 */
package com.selsatec.android.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * 简单Fragment基类：onCreateView 中依次调用 createView、initData、initViews.
 */
public abstract class AFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createView(inflater, container, savedInstanceState);
        initData();
        initViews(view);
        return view;
    }

    /**
     * 创建本Fragment的视图.
     */
    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * 初始化视图组件.
     */
    protected void initViews(View view) {
    }

    /**
     * 初始化数据.
     */
    protected void initData() {
    }
}
