/*
 * A ViewFlipper that switches to the next or previous child with slide animations when the user
 * flings horizontally. Touches pass through a GestureDetector in dispatchTouchEvent, before
 * children see them, and again in onTouchEvent. A recognised fling flips the page and turns the
 * event into a cancel for the children.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.selsatec.chat.R;

public class ViewFlipperEx extends ViewFlipper implements GestureDetector.OnGestureListener {

    private GestureDetector gestureDetector = null;

    public ViewFlipperEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.gestureDetector =  new GestureDetector(this);
    }

    /**
     * Animations are set on every call because showPreviousAnimated replaces them with the
     * opposite direction.
     */
    public void showNextAnimated() {
        this.setInAnimation(AnimationUtils.loadAnimation(this.getContext(), R.anim.widget_viewflipperex_push_left_in));
        this.setOutAnimation(AnimationUtils.loadAnimation(this.getContext(), R.anim.widget_viewflipperex_push_left_out));
        this.showNext();
    }

    public void showPreviousAnimated() {
        this.setInAnimation(AnimationUtils.loadAnimation(this.getContext(), R.anim.widget_viewflipperex_push_right_in));
        this.setOutAnimation(AnimationUtils.loadAnimation(this.getContext(), R.anim.widget_viewflipperex_push_right_out));
        this.showPrevious();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector reports true only when a callback consumes the event, and here only onFling
        // does. Rewriting that event to ACTION_CANCEL makes children drop the touch they were
        // tracking rather than treat it as a press.
        if (this.gestureDetector.onTouchEvent(ev)) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Horizontal travel over 120 px decides the direction. A finger moving left, for example
        // from x 400 to 200, shows the next child, and moving right shows the previous one. A
        // shorter fling still returns true, so it is consumed without flipping.
        if ((e1.getX() - e2.getX()) > 120) {
            showNextAnimated();
            return true;
        } else if ((e1.getX() - e2.getX()) < -120) {
            showPreviousAnimated();
            return true;
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.gestureDetector.onTouchEvent(event);
    }
}
