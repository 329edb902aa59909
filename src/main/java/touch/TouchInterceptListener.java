package touch;

import android.view.MotionEvent;

/** Listener told of the touch events a {@link TouchInterceptable} view sees in its onInterceptTouchEvent. */
public interface TouchInterceptListener {
    /**
     * @param ev The touch event being dispatched to the view's children.
     * @return true to intercept the event (and the rest of its gesture) for the view itself.
     */
    boolean onInterceptTouchEvent(MotionEvent ev);
}
