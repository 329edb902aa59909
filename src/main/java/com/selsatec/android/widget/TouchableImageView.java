/*
 * Shows a drawable through an image matrix that the user can pinch-zoom and, once zoomed in, drag,
 * while short taps still count as clicks. onMeasure fits the drawable centered in the view and
 * records the fitted size in contentWidth and contentHeight. The touch listener and ScaleListener
 * then post scales and translations onto the same matrix, and fixTranslation clamps the offset
 * after each change. touchMode links them: it is 1 after a finger goes down, 2 once a scale
 * gesture begins, and 0 when fingers lift or the gesture is cancelled, and only mode 1 drags.
 * currentScale is the zoom relative to the fitted size.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class TouchableImageView extends ImageView {
    private static final String TOUCHABLE_VIEW_DEBUG_TAG = "TouchableImageTrace";

    private int touchMode = 0;
    /**
     * lastTouchPoint advances on each move to give per-event drag deltas, while downPoint stays at
     * the press position to tell taps from drags.
     */
    private PointF lastTouchPoint = new PointF();
    private PointF downPoint = new PointF();

    private ScaleGestureDetector scaleDetector;
    private Matrix matrix;

    /**
     * Zoom bounds applied in ScaleListener.onScale; maxScale can be changed through setMaxZoom,
     * minScale cannot.
     */
    private float minScale = 0.3F;
    private float maxScale = 3.0F;
    private float currentScale = 1.0F;

    private int viewWidth, viewHeight;
    private int lastWidth, lastHeight;
    /**
     * Scratch buffer for Matrix.getValues, allocated once so that no new array is made per touch
     * event.
     */
    private float[] matrixValues;

    // 画像の拡縮を考慮した幅・高さ。
    protected float contentWidth;
    protected float contentHeight;

    public TouchableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Clickable so that performClick on a short tap reaches click listeners.
        super.setClickable(true);
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        this.matrix = new Matrix();
        this.matrixValues = new float[9];
        setImageMatrix(this.matrix);
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every event goes to the scale detector first, so onScaleBegin can switch
                // touchMode to 2 before the switch below sees this event.
                TouchableImageView.this.scaleDetector.onTouchEvent(event);
                PointF currentTouchPoint = new PointF(event.getX(), event.getY());
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        TouchableImageView.this.lastTouchPoint.set(currentTouchPoint);
                        TouchableImageView.this.downPoint.set(TouchableImageView.this.lastTouchPoint);
                        TouchableImageView.this.touchMode = 1;
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // Lifting one of several fingers ends the mode, so the remaining finger
                        // does not drag until a new ACTION_DOWN.
                        TouchableImageView.this.touchMode = 0;
                        break;

                    case MotionEvent.ACTION_UP:
                        TouchableImageView.this.touchMode = 0;
                        int xDiff = (int) Math.abs(currentTouchPoint.x - TouchableImageView.this.downPoint.x);
                        int yDiff = (int) Math.abs(currentTouchPoint.y - TouchableImageView.this.downPoint.y);
                        // A release within 3 px of the press on both axes counts as a tap. For
                        // example, down at (100,100) and up at (102,101) clicks, but up at
                        // (103,100) does not.
                        if (xDiff < 3 && yDiff < 3) {
                            performClick();
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:

                        TouchableImageView.this.touchMode = 0;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        try {
                            // When more than one finger is down or the image is zoomed, the parent
                            // is asked not to intercept, so it cannot take the pinch or pan away
                            // from this view.
                            if (view.getParent() != null
                                    && (event.getPointerCount() > 1 || TouchableImageView.this.currentScale != 1.0F)) {
                                view.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                        } catch (Throwable ex) { }

                        if (TouchableImageView.this.touchMode == 1) {
                            // At fitted size or smaller, with a small float tolerance, nothing is
                            // panned; only the last point is updated, so a later zoom does not see
                            // a jump.
                            if (TouchableImageView.this.currentScale <= 1.0001F) {
                                float dy = currentTouchPoint.y - TouchableImageView.this.lastTouchPoint.y;
                                if (Math.abs(dy) > 1.0F) {
                                    Log.d(TOUCHABLE_VIEW_DEBUG_TAG, "skipBaseDrag dy=" + dy + ", scale=" + currentScale);
                                }
                                TouchableImageView.this.lastTouchPoint.set(currentTouchPoint.x, currentTouchPoint.y);
                            }
                            else {
                                float dx = currentTouchPoint.x - TouchableImageView.this.lastTouchPoint.x;
                                float dy = currentTouchPoint.y - TouchableImageView.this.lastTouchPoint.y;
                                // getDragDelta zeroes the axis on which the zoomed image still
                                // fits the view, so a wide image zoomed until it overflows only
                                // horizontally can pan only horizontally.
                                float fixTransX = getDragDelta(dx, viewWidth, contentWidth * currentScale);
                                float fixTransY = getDragDelta(dy, viewHeight, contentHeight * currentScale);
                                TouchableImageView.this.matrix.postTranslate(fixTransX, fixTransY);
                                fixTranslation();
                                if ((Math.abs(dy) > 1.0F) || (Math.abs(dx) > 1.0F)) {
                                    Log.d(TOUCHABLE_VIEW_DEBUG_TAG, "matrixDrag dx=" + dx + ", dy=" + dy + ", fixX=" + fixTransX + ", fixY=" + fixTransY + ", scale=" + currentScale);
                                }
                                TouchableImageView.this.lastTouchPoint.set(currentTouchPoint.x, currentTouchPoint.y);
                            }
                            break;
                        }
                }
                // Applied on every event, not just moves, so matrix changes made by ScaleListener
                // during this event are shown.
                setImageMatrix(matrix);
                invalidate();
                return true;
            }
        });
    }

    public float getCurrentScale() {
        return this.currentScale;
    }

    /**
     * Reads the current translation (matrix entries 2 and 5 are the x and y offsets) and posts a
     * correction back into bounds; it runs after each drag, scale and re-measure.
     */
    void fixTranslation() {
        this.matrix.getValues(this.matrixValues);
        float fixTransX = getOverflowCorrection(this.matrixValues[2], this.viewWidth, this.contentWidth * this.currentScale);
        float fixTransY = getOverflowCorrection(this.matrixValues[5], this.viewHeight, this.contentHeight * this.currentScale);
        if ((fixTransX != 0.0F) || (fixTransY != 0.0F)) {
            this.matrix.postTranslate(fixTransX, fixTransY);
        }
    }

    float getDragDelta(float delta, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return 0.0F;
        } else {
            return delta;
        }
    }

    /**
     * Returns the shift that brings trans into the allowed range. Content no larger than the view
     * must stay fully inside it, in [0, viewSize-contentSize], and larger content must keep
     * covering it, in [viewSize-contentSize, 0]. For example, with view 1000 and content 1500 the
     * range is [-500, 0], so trans 100 returns -100 and trans -600 returns 100. With content 600
     * the range is [0, 400], so trans -10 returns 10.
     */
    float getOverflowCorrection(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;
        if (contentSize <= viewSize) {
            minTrans = 0.0F;
            maxTrans = viewSize - contentSize;
        }
        else {
            minTrans = viewSize - contentSize;
            maxTrans = 0.0F;
        }

        if (trans < minTrans) {
            return -trans + minTrans;
        }
        if (trans > maxTrans) {
            return -trans + maxTrans;
        }

        return 0.0F;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Sizes come from the measure specs, not the final measured size, and the fit below reruns
        // only when they change and are non-zero.
        this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        if ((this.lastWidth != this.viewWidth || this.lastHeight != this.viewHeight) && (this.viewWidth != 0) && (this.viewHeight != 0)) {
            this.lastHeight = this.viewHeight;
            this.lastWidth = this.viewWidth;
            // The base fit is only computed at scale 1; when the image is zoomed, a size change
            // just re-clamps the current matrix.
            if (this.currentScale == 1.0F) {
                Drawable drawable = getDrawable();
                if ((drawable == null) || (drawable.getIntrinsicWidth() == 0) || (drawable.getIntrinsicHeight() == 0)) {
                    // Clearing lastWidth makes the next measure retry once a drawable with a real
                    // size is set.
                    this.lastWidth = 0;
                    return;
                }
                int bmWidth = drawable.getIntrinsicWidth();
                int bmHeight = drawable.getIntrinsicHeight();

                Log.d("bmSize", "bmWidth: " + bmWidth + " bmHeight : " + bmHeight);

                float scaleX = this.viewWidth / (float) bmWidth;
                float scaleY = this.viewHeight / (float) bmHeight;
                // Fit-center: the smaller ratio keeps the whole image visible. For example, a
                // 1080x1920 view with a 2000x1000 image gives ratios 0.54 and 1.92, so the scale
                // is 0.54, the fitted size is 1080x540, and 690 px are left above and below.
                float scale = Math.min(scaleX, scaleY);
                this.matrix.setScale(scale, scale);

                float redundantYSpace = this.viewHeight - (scale * bmHeight);
                float redundantXSpace = this.viewWidth - (scale * bmWidth);
                redundantYSpace /= 2.0F;
                redundantXSpace /= 2.0F;
                this.matrix.postTranslate(redundantXSpace, redundantYSpace);
                // These equal scale*bmWidth and scale*bmHeight, the fitted image size, which the
                // zoom and clamp code multiply by currentScale.
                this.contentWidth = (this.viewWidth - 2.0F * redundantXSpace);
                this.contentHeight = (this.viewHeight - 2.0F * redundantYSpace);
                setImageMatrix(this.matrix);
            }
            fixTranslation();
        }
    }

    /**
     * Returns to the unzoomed state. lastWidth and lastHeight are cleared so that the
     * requestLayout below makes onMeasure redo the fit, because the reset matrix alone shows the
     * image at its own size.
     */
    public void resetMatrix(){
        try {
            this.touchMode = 0;
            this.currentScale = 1.0F;
            this.lastWidth = 0;
            this.lastHeight = 0;
            setTranslationX(0.0F);
            setTranslationY(0.0F);
            setScaleX(1.0F);
            setScaleY(1.0F);
            if (this.matrix != null) {
                this.matrix.reset();
                setImageMatrix(matrix);
            }

            this.invalidate();
            this.requestLayout();
        } catch (Throwable ignore) { }
    }

    public void setMaxZoom(float x) {
        this.maxScale = x;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            float origScale = TouchableImageView.this.currentScale;
            // When the product leaves the bounds, the factor is recomputed so the matrix lands
            // exactly on the bound. For example, currentScale 2.8 with factor 1.2 would give 3.36,
            // so currentScale becomes 3.0 and the factor becomes 3.0/2.8, about 1.071.
            TouchableImageView.this.currentScale *= mScaleFactor;
            if (TouchableImageView.this.currentScale > TouchableImageView.this.maxScale) {
                TouchableImageView.this.currentScale = TouchableImageView.this.maxScale;
                mScaleFactor = TouchableImageView.this.maxScale / origScale;
            } else if (TouchableImageView.this.currentScale < minScale) {
                TouchableImageView.this.currentScale = minScale;
                mScaleFactor = minScale / origScale;
            }

            // While the zoomed image fits the view on either axis, it scales about the view
            // center; only when it overflows both does it scale about the fingers' focus.
            if ((TouchableImageView.this.contentWidth * TouchableImageView.this.currentScale <= TouchableImageView.this.viewWidth)
                    || (TouchableImageView.this.contentHeight * TouchableImageView.this.currentScale <= TouchableImageView.this.viewHeight)) {
                TouchableImageView.this.matrix.postScale(mScaleFactor, mScaleFactor, TouchableImageView.this.viewWidth / 2, TouchableImageView.this.viewHeight / 2);
            } else {
                TouchableImageView.this.matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
            }
            fixTranslation();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Switching to 2 stops one-finger dragging until the next ACTION_DOWN sets 1 again.
            touchMode = 2;
            return true;
        }
    }
}
