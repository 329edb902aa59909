/*
 * Recognizes a single-finger downward drag and reports it to a DismissDragListener as a running
 * offset and then a final release. The intercept and touch paths share the down position, the
 * dragging flag and the offset, so a drag can start in either one. onInterceptTouchEvent takes the
 * gesture from a child once the finger has moved down past the touch slop and mostly vertically,
 * and onTouchEvent then reports each move. During a drag the parent is asked not to intercept, and
 * a DragStateProvider can veto the whole behaviour on any event.
 */
package com.selsatec.chat.logic.chat_root.sendimg;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

public class ChatImageDragDismissLayout extends FrameLayout {

    private DismissDragListener dismissDragListener;
    private DragStateProvider dragStateProvider;
    private float downX;
    private float downY;
    private float downRawX;
    private float downRawY;
    private int touchSlop;
    private boolean dragging;
    /**
     * Set when a second finger ends a drag. The rest of that gesture is consumed without
     * restarting a drag until the next DOWN.
     */
    private boolean dragCancelled;
    /**
     * Downward distance from the DOWN point in raw screen coordinates; it is never negative.
     */
    private float totalDragY;

    public ChatImageDragDismissLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChatImageDragDismissLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Being clickable lets the base onTouchEvent consume gestures that reach this layout.
        setClickable(true);
    }

    /**
     * When dragging is not allowed, this defers entirely to FrameLayout. A move starts a drag when
     * the raw downward movement exceeds the touch slop and outweighs the sideways movement. For
     * example, with a slop of 24, moving 30 down and 10 sideways starts a drag, while moving 30 up
     * never does. Returning true sends the rest of the gesture to onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!checkDragAllowed()) {
            return super.onInterceptTouchEvent(ev);
        }
        if (dragging) {
            Log.d("ChatImageDragLayoutTrace", "onInterceptTouchEvent keepIntercept action=" + actionName(ev.getActionMasked()) + ", totalDy=" + totalDragY);
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                dragCancelled = false;
                totalDragY = 0F;
                downX = ev.getX();
                downY = ev.getY();
                downRawX = ev.getRawX();
                downRawY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Two or more fingers never start a drag here, which leaves multi-touch gestures
                // to the child.
                if (ev.getPointerCount() > 1) {
                    dragging = false;
                    break;
                }
                float rawDx = ev.getRawX() - downRawX;
                float rawDy = ev.getRawY() - downRawY;
                if (rawDy > touchSlop && Math.abs(rawDy) > Math.abs(rawDx)) {
                    dragging = true;
                    requestParentDisallowIntercept(true);
                    Log.d("ChatImageDragLayoutTrace", "onInterceptTouchEvent startDrag dx=" + rawDx + ", dy=" + rawDy + ", touchSlop=" + touchSlop);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!checkDragAllowed()) {
            return super.onTouchEvent(ev);
        }
        if (dismissDragListener == null) {
            if (dragging) {
                dragging = false;
                requestParentDisallowIntercept(false);
            }
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Log.d("ChatImageDragLayoutTrace", "onTouchEvent DOWN x=" + ev.getX() + ", y=" + ev.getY() + ", rawX=" + ev.getRawX() + ", rawY=" + ev.getRawY());
                dragging = false;
                dragCancelled = false;
                totalDragY = 0F;
                downX = ev.getX();
                downY = ev.getY();
                downRawX = ev.getRawX();
                downRawY = ev.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A second finger during a drag reports a release with the current offset, so the
                // listener can still dismiss or restore; the gesture is then marked cancelled.
                if (ev.getPointerCount() > 1) {
                    if (dragging) {
                        dismissDragListener.onRelease(totalDragY);
                        dragging = false;
                        dragCancelled = true;
                        totalDragY = 0F;
                        requestParentDisallowIntercept(false);
                        Log.d("ChatImageDragLayoutTrace", "onTouchEvent multiPointer cancelDrag");
                        return true;
                    }
                    return false;
                }
                // Consumes the rest of a cancelled gesture, so a drag cannot restart after the
                // extra finger lifts.
                if (dragCancelled) {
                    return true;
                }
                float rawDx = ev.getRawX() - downRawX;
                float rawDy = ev.getRawY() - downRawY;
                if (!dragging) {
                    if (rawDy > touchSlop && Math.abs(rawDy) > Math.abs(rawDx)) {
                        dragging = true;
                        requestParentDisallowIntercept(true);
                        Log.d("ChatImageDragLayoutTrace", "onTouchEvent enterDrag dx=" + rawDx + ", dy=" + rawDy);
                    } else {
                        return false;
                    }
                }
                // The offset is recomputed from the DOWN point on each move rather than summed,
                // and moving back above the start clamps it to 0.
                totalDragY = Math.max(0F, rawDy);
                Log.d("ChatImageDragLayoutTrace", "onTouchEvent drag totalDy=" + totalDragY + ", rawDy=" + rawDy + ", dx=" + rawDx);
                dismissDragListener.onDrag(totalDragY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release during a drag reports the last offset and ends it. Without a drag, the
                // event falls through to FrameLayout's own handling.
                if (dragging) {
                    dismissDragListener.onRelease(totalDragY);
                    Log.d("ChatImageDragLayoutTrace", "onTouchEvent RELEASE action=" + actionName(ev.getActionMasked()) + ", totalDy=" + totalDragY);
                    dragging = false;
                    totalDragY = 0F;
                    requestParentDisallowIntercept(false);
                    return true;
                }
                requestParentDisallowIntercept(false);
                return super.onTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Returns readable names for logging and the numeric value for any other action.
     */
    private String actionName(int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return "DOWN";
            case MotionEvent.ACTION_MOVE:
                return "MOVE";
            case MotionEvent.ACTION_UP:
                return "UP";
            case MotionEvent.ACTION_CANCEL:
                return "CANCEL";
            case MotionEvent.ACTION_POINTER_DOWN:
                return "POINTER_DOWN";
            case MotionEvent.ACTION_POINTER_UP:
                return "POINTER_UP";
        }
        return String.valueOf(action);
    }

    public void setDragStateProvider(@Nullable DragStateProvider provider) {
        this.dragStateProvider = provider;
    }

    public void setOnDismissDragListener(@Nullable DismissDragListener listener) {
        this.dismissDragListener = listener;
    }

    /**
     * With no provider, every gesture may drag.
     */
    private boolean checkDragAllowed() {
        return dragStateProvider == null || dragStateProvider.isDragAllowed();
    }

    /**
     * Asks the parent chain to leave, or to resume, intercepting this gesture; any Throwable is
     * ignored.
     */
    private void requestParentDisallowIntercept(boolean disallow) {
        try {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(disallow);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * onDrag receives the clamped offset on every move of a drag. onRelease receives the last
     * offset once per drag: on lift, on cancel, or when a second finger lands.
     */
    public interface DismissDragListener {
        void onDrag(float dragY);

        void onRelease(float dragY);
    }

    /**
     * Queried on every intercepted and touch event, so the answer can change partway through a
     * gesture.
     */
    public interface DragStateProvider {
        boolean isDragAllowed();
    }
}
