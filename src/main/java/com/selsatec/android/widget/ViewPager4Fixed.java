/*
 * A ViewPager whose touch paging is gated by swipeEnabled, and which catches
 * IllegalArgumentException from the pager's own touch handling, logging it and returning false.
 * swipeEnabled starts false and setSwipeEnabled can only clear it, so both touch handlers return
 * false before reaching ViewPager.
 */
package com.selsatec.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class ViewPager4Fixed extends ViewPager {

    private boolean swipeEnabled = false;

    public ViewPager4Fixed(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false without calling super keeps the pager from intercepting, so children
        // receive the whole gesture.
        if (!swipeEnabled)
            return false;

        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            Log.w(ViewPager4Fixed.class.getSimpleName(), e);

            return false;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled)
            return false;

        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            Log.w(ViewPager4Fixed.class.getSimpleName(), e);

            return false;
        }
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        // 無効にするのみ、戻さない。
        if (!swipeEnabled)
            this.swipeEnabled = false;
    }
}
