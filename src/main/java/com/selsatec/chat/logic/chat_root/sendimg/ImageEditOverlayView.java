/*
 * Collects freehand-draw, mosaic and crop edits as a layer drawn over an ImageView, without
 * changing the Bitmap itself. Touches are routed by the current tool. Draw and mosaic strokes are
 * sampled twice: into view points for the on-screen preview, and into Bitmap pixel points that go
 * to the EditGestureListener when the finger lifts. Crop touches move or resize a rectangle kept
 * inside the image's displayed bounds. Every conversion goes through getImageDisplayRect, so
 * setImageView and setBitmap must both be called before any touch is accepted.
 */
package com.selsatec.chat.logic.chat_root.sendimg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Put this view on top of your image preview container.
 *
 * The user can draw a freehand line / mosaic / crop.
 * This view only collects editing data. A real Bitmap editor should apply the data to the image.
 */
public class ImageEditOverlayView extends View {

    // Tool constants.
    private static final int TOOL_DRAW = 1;
    /**
     * The tool values are private, so callers of setTool pass 1, 2 or 3 directly. Any other value
     * makes onTouchEvent return false and onDraw skip the stroke preview.
     */
    private static final int TOOL_MOSAIC = 2;
    private static final int TOOL_CROP = 3;

    /**
     * Both callbacks run from handleDrawTouch on ACTION_UP only; a cancelled or multi-finger
     * gesture reports nothing.
     */
    public interface EditGestureListener {
        /** Called when a drawing path is finished. All points are image Bitmap pixels. */
        void onDrawPathFinished(List<PointF> imagePoints);

        /** Called when a mosaic path is finished. All points are image Bitmap pixels. */
        void onMosaicPathFinished(List<PointF> imagePoints);
    }

    private ImageView imageView;

    private Bitmap bitmap;

    private EditGestureListener editListener;

    /**
     * Keep this in step with cropVisible through setTool. Crop touches are handled only when both
     * say crop.
     */
    private int tool = TOOL_DRAW;
    private int brushColor = Color.rgb(255, 56, 46);

    private boolean cropVisible = false;
    private final Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mosaicPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cropBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * brushPath and viewPoints are view-coordinate preview data; imagePoints holds the same
     * samples converted to Bitmap pixels, index for index.
     */
    private final Path brushPath = new Path();
    private final ArrayList<PointF> viewPoints = new ArrayList<>();
    private final ArrayList<PointF> imagePoints = new ArrayList<>();

    private final RectF cropRect = new RectF();
    /**
     * Edge modes are separate bits so a corner grab can combine two of them, for example LEFT|TOP
     * = 2|8 = 10. MOVE is never combined with an edge.
     */
    private static final int CROP_DRAG_NONE = 0;
    private static final int CROP_DRAG_MOVE = 1;
    private static final int CROP_DRAG_LEFT = 1 << 1;
    private static final int CROP_DRAG_RIGHT = 1 << 2;
    private static final int CROP_DRAG_TOP = 1 << 3;
    private static final int CROP_DRAG_BOTTOM = 1 << 4;

    private boolean isDrawing = false;
    private int dragMode = CROP_DRAG_NONE;
    /**
     * Position of the previous crop event; each ACTION_MOVE applies only the delta since that
     * event, then updates these.
     */
    private float touchX;
    private float touchY;
    /**
     * Float.MIN_VALUE marks "no previous sample". It is not reset by resetDrawing, but ACTION_DOWN
     * forces its first point, which overwrites it.
     */
    private float lastX = Float.MIN_VALUE;
    private float lastY = Float.MIN_VALUE;

    public ImageEditOverlayView(Context context) {
        super(context);
        initPaints();
    }

    public ImageEditOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private void initPaints() {
        // Needed so onDraw runs for this plain View; without it the preview and crop overlay may
        // never be drawn.
        setWillNotDraw(false);

        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setStrokeWidth(dpToPx(5));
        brushPaint.setColor(brushColor);

        mosaicPaint.setStyle(Paint.Style.FILL);
        mosaicPaint.setColor(Color.argb(88, 255, 255, 255));

        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(Color.argb(138, 0, 0, 0));

        cropBorderPaint.setStyle(Paint.Style.STROKE);
        cropBorderPaint.setStrokeWidth(dpToPx(1.5f));
        cropBorderPaint.setColor(Color.WHITE);

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(dpToPx(0.8f));
        gridPaint.setColor(Color.argb(150, 255, 255, 255));

        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeCap(Paint.Cap.SQUARE);
        cornerPaint.setStrokeWidth(dpToPx(4));
        cornerPaint.setColor(Color.WHITE);
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Deferred with post, so the crop rectangle is rebuilt after this call returns rather than
        // inside it.
        if (cropVisible) post(this::initCropRect);
        invalidate();
    }

    public void setEditGestureListener(EditGestureListener listener) {
        this.editListener = listener;
    }

    public void setTool(int tool) {
        this.tool = tool;
        // Leaving crop only hides the overlay; cropRect keeps its last position for the next time
        // crop is shown. An unfinished stroke is discarded.
        if (tool == TOOL_CROP) {
            setCropVisible(true);
        } else {
            setCropVisible(false);
            resetDrawing();
        }
        invalidate();
    }

    public int getTool() {
        return tool;
    }

    public void setBrushColor(int brushColor) {
        this.brushColor = brushColor;
        brushPaint.setColor(brushColor);
        invalidate();
    }

    public int getBrushColor() {
        return brushColor;
    }

    /** Mosaic brush radius in view pixels, 24dp. */
    public float getMosaicRadiusInView() {
        return dpToPx(24);
    }

    /** Stroke width of the drawing brush, in view pixels. */
    public float getBrushWidthInView() {
        return brushPaint.getStrokeWidth();
    }

    /** Return current crop rectangle in Bitmap pixel coordinates. Empty means no crop. */
    public RectF getCurrentCropRectInImage() {
        // An empty RectF is the "no crop" answer for every failure case: crop hidden, no
        // rectangle, no bitmap, or no display area.
        if (!cropVisible || cropRect.isEmpty() || bitmap == null) return new RectF();
        RectF display = getImageDisplayRect();
        if (display.isEmpty()) return new RectF();
        RectF intersected = new RectF(cropRect);
        intersected.intersect(display);
        if (intersected.isEmpty()) return new RectF();

        // The scale is Bitmap pixels per view pixel, and max(…, 1f) guards against a zero-size
        // display. Example: display (0,0,1000,800) with a 2000x1600 Bitmap gives scale 2, so the
        // initial crop (80,64,920,736) maps to (160,128,1840,1472). Edges clamp to the full width,
        // not width-1, because they are boundaries, not pixel indices.
        float scaleX = bitmap.getWidth() / Math.max(display.width(), 1f);
        float scaleY = bitmap.getHeight() / Math.max(display.height(), 1f);
        return new RectF(
                clamp((intersected.left - display.left) * scaleX, 0f, bitmap.getWidth()),
                clamp((intersected.top - display.top) * scaleY, 0f, bitmap.getHeight()),
                clamp((intersected.right - display.left) * scaleX, 0f, bitmap.getWidth()),
                clamp((intersected.bottom - display.top) * scaleY, 0f, bitmap.getHeight())
        );
    }

    /** Bitmap bounds mapped through the ImageView's image matrix, in view coordinates. */
    public RectF getImageDisplayRect() {
        if (bitmap == null || imageView == null) return new RectF();
        // The image matrix holds the ImageView's current scale and translation, so the result
        // follows zoom or scaleType changes without any extra state here.
        Matrix matrix = imageView.getImageMatrix();
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(rect);
        return rect;
    }

    public void resetDrawing() {
        isDrawing = false;
        brushPath.reset();
        viewPoints.clear();
        imagePoints.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch fall through to views underneath until both the Bitmap
        // and the ImageView are set.
        if (bitmap == null || imageView == null) return false;
        if (tool == TOOL_CROP && cropVisible) return handleCropTouch(event);
        if (tool != TOOL_DRAW && tool != TOOL_MOSAIC) return false;
        return handleDrawTouch(event);
    }

    private boolean handleDrawTouch(MotionEvent event) {
        // A second finger abandons the stroke entirely and returns false, so a pinch is not
        // recorded as a path.
        if (event.getPointerCount() > 1) {
            resetDrawing();
            return false;
        }

        RectF display = getImageDisplayRect();
        if (display.isEmpty()) return false;

        // If the finger moves outside, clamp it to the actual image area instead of drawing outside Bitmap.
        float x = clamp(event.getX(), display.left, display.right);
        float y = clamp(event.getY(), display.top, display.bottom);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!display.contains(event.getX(), event.getY())) return false;
                // Stops a scrolling parent from taking over the gesture mid-stroke.
                getParent().requestDisallowInterceptTouchEvent(true);
                isDrawing = true;
                brushPath.reset();
                viewPoints.clear();
                imagePoints.clear();
                brushPath.moveTo(x, y);
                addPoint(x, y, true);
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!isDrawing) return false;
                brushPath.lineTo(x, y);
                addPoint(x, y, false);
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!isDrawing) return false;
                isDrawing = false;
                // Only a real lift reports the stroke; ACTION_CANCEL just discards it.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && editListener != null) {
                    // A copy is handed out because resetDrawing clears imagePoints right after the
                    // callback returns.
                    ArrayList<PointF> finishedPoints = new ArrayList<>(imagePoints);
                    if (tool == TOOL_DRAW) editListener.onDrawPathFinished(finishedPoints);
                    else editListener.onMosaicPathFinished(finishedPoints);
                }
                resetDrawing();
                return true;

            default:
                // Other actions are consumed only while a stroke is in progress.
                return isDrawing;
        }
    }

    private void addPoint(float x, float y, boolean force) {
        // Spacing is 10dp for mosaic and 3dp for drawing, compared as squared distances to avoid a
        // square root. Example at density 2: the mosaic threshold is 20px, and a move of (12,15)
        // gives 144+225 = 369 < 400, so it is skipped. The path still gets every lineTo; only the
        // sampled points are thinned.
        float minDistance = dpToPx(tool == TOOL_MOSAIC ? 10 : 3);
        if (!force && lastX != Float.MIN_VALUE) {
            float dx = x - lastX;
            float dy = y - lastY;
            if (dx * dx + dy * dy < minDistance * minDistance) return;
        }
        lastX = x;
        lastY = y;
        viewPoints.add(new PointF(x, y));
        imagePoints.add(viewToImagePoint(x, y));
    }

    private PointF viewToImagePoint(float viewX, float viewY) {
        RectF display = getImageDisplayRect();
        // Example: display left 100 and width 500 over a 1000px-wide Bitmap gives scale 2, so view
        // x 350 maps to (350-100)*2 = 500. The result is clamped to width-1 so it is always a
        // valid pixel index.
        float scaleX = bitmap.getWidth() / Math.max(display.width(), 1f);
        float scaleY = bitmap.getHeight() / Math.max(display.height(), 1f);
        return new PointF(
                clamp((viewX - display.left) * scaleX, 0f, bitmap.getWidth() - 1),
                clamp((viewY - display.top) * scaleY, 0f, bitmap.getHeight() - 1)
        );
    }

    private boolean handleCropTouch(MotionEvent event) {
        RectF display = getImageDisplayRect();
        if (display.isEmpty()) return false;
        // Lazily builds the rectangle if a touch arrives before the posted initCropRect has run.
        if (cropRect.isEmpty()) initCropRect();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                touchX = event.getX();
                touchY = event.getY();
                dragMode = hitTestHandle(touchX, touchY);
                // A tap on the image away from every handle recentres the rectangle on the finger,
                // then the same gesture keeps moving it.
                if (dragMode == CROP_DRAG_NONE && display.contains(touchX, touchY)) {
                    dragMode = CROP_DRAG_MOVE;
                    moveCropRectTo(touchX, touchY, display);
                    invalidate();
                }
                return dragMode != CROP_DRAG_NONE;

            case MotionEvent.ACTION_MOVE:
                if (dragMode == CROP_DRAG_NONE) return false;
                float dx = event.getX() - touchX;
                float dy = event.getY() - touchY;
                resizeOrMoveCrop(dx, dy, display);
                touchX = event.getX();
                touchY = event.getY();
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragMode = CROP_DRAG_NONE;
                return true;

            default:
                return dragMode != CROP_DRAG_NONE;
        }
    }

    /**
     * Handles are 28dp bands around each edge, limited to the rectangle's span plus the same
     * margin. When the rectangle is narrow enough that both left and right are in reach, left
     * wins; likewise top wins over bottom.
     */
    private int hitTestHandle(float x, float y) {
        float threshold = dpToPx(28);
        boolean nearLeft = Math.abs(x - cropRect.left) <= threshold;
        boolean nearRight = Math.abs(x - cropRect.right) <= threshold;
        boolean nearTop = Math.abs(y - cropRect.top) <= threshold;
        boolean nearBottom = Math.abs(y - cropRect.bottom) <= threshold;
        boolean yInRange = y >= cropRect.top - threshold && y <= cropRect.bottom + threshold;
        boolean xInRange = x >= cropRect.left - threshold && x <= cropRect.right + threshold;

        int mode = CROP_DRAG_NONE;
        if (nearLeft && yInRange) mode |= CROP_DRAG_LEFT;
        else if (nearRight && yInRange) mode |= CROP_DRAG_RIGHT;

        if (nearTop && xInRange) mode |= CROP_DRAG_TOP;
        else if (nearBottom && xInRange) mode |= CROP_DRAG_BOTTOM;

        // Touching inside the crop area away from any edge moves the whole rectangle.
        if (mode == CROP_DRAG_NONE && cropRect.contains(x, y)) return CROP_DRAG_MOVE;

        return mode;
    }

    public void initCropRect() {
        RectF display = getImageDisplayRect();
        if (display.isEmpty()) {
            cropRect.setEmpty();
            invalidate();
            return;
        }
        // The starting crop is inset by 8% on each side. Example: a 1000x800 display gives insets
        // of 80 and 64.
        float insetX = display.width() * 0.08f;
        float insetY = display.height() * 0.08f;
        cropRect.set(display.left + insetX, display.top + insetY, display.right - insetX, display.bottom - insetY);
        // At this point dragMode is normally NONE, so enforceMinSize grows the right and bottom
        // edges.
        enforceMinSize(display);
        clampCropRect(display);
        invalidate();
    }

    private void moveCropRectTo(float x, float y, RectF display) {
        // Centres the rectangle on the point while keeping its size; clampCropRect then pushes it
        // back inside if that overshoots.
        cropRect.offset(x - cropRect.centerX(), y - cropRect.centerY());
        clampCropRect(display);
    }

    private void resizeOrMoveCrop(float dx, float dy, RectF display) {
        if (dragMode == CROP_DRAG_MOVE) {
            cropRect.offset(dx, dy);
            clampCropRect(display);
            return;
        }

        // Each flagged edge follows the finger on its own axis only, so a single-edge drag never
        // changes the other dimension.
        if ((dragMode & CROP_DRAG_LEFT) != 0) cropRect.left += dx;
        if ((dragMode & CROP_DRAG_RIGHT) != 0) cropRect.right += dx;
        if ((dragMode & CROP_DRAG_TOP) != 0) cropRect.top += dy;
        if ((dragMode & CROP_DRAG_BOTTOM) != 0) cropRect.bottom += dy;
        enforceMinSize(display);
        clampCropRect(display);
    }

    private void enforceMinSize(RectF display) {
        // The minimum is 72dp, but never more than the display's shorter side, so it can always
        // fit. Example at density 3: 216px, yet a 300x200 display lowers it to 200. The edge being
        // dragged is the one pushed back, so the opposite edge stays put.
        float minSize = Math.min(dpToPx(72), Math.min(display.width(), display.height()));
        if (cropRect.width() < minSize) {
            if ((dragMode & CROP_DRAG_LEFT) != 0) cropRect.left = cropRect.right - minSize;
            else cropRect.right = cropRect.left + minSize;
        }
        if (cropRect.height() < minSize) {
            if ((dragMode & CROP_DRAG_TOP) != 0) cropRect.top = cropRect.bottom - minSize;
            else cropRect.bottom = cropRect.top + minSize;
        }
    }

    private void clampCropRect(RectF display) {
        // When placing or moving, first shifts the whole rect back inside while keeping its size.
        // The edge clamps below handle a resize and a rect larger than the display.
        if (dragMode == CROP_DRAG_NONE || dragMode == CROP_DRAG_MOVE) {
            if (cropRect.left < display.left) cropRect.offset(display.left - cropRect.left, 0f);
            if (cropRect.top < display.top) cropRect.offset(0f, display.top - cropRect.top);
            if (cropRect.right > display.right) cropRect.offset(display.right - cropRect.right, 0f);
            if (cropRect.bottom > display.bottom) cropRect.offset(0f, display.bottom - cropRect.bottom);
        }

        // After the shift, each edge is clamped separately. This trims a rectangle larger than the
        // display and stops a dragged edge at the image border.
        cropRect.left = clamp(cropRect.left, display.left, display.right);
        cropRect.top = clamp(cropRect.top, display.top, display.bottom);
        cropRect.right = clamp(cropRect.right, display.left, display.right);
        cropRect.bottom = clamp(cropRect.bottom, display.top, display.bottom);
        // Clamping two edges to the same bound can leave them crossed, so they are swapped to keep
        // left <= right and top <= bottom.
        if (cropRect.left > cropRect.right) {
            float tmp = cropRect.left;
            cropRect.left = cropRect.right;
            cropRect.right = tmp;
        }
        if (cropRect.top > cropRect.bottom) {
            float tmp = cropRect.top;
            cropRect.top = cropRect.bottom;
            cropRect.bottom = tmp;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The crop overlay is drawn before the stroke preview, so any preview lands on top of it.
        if (cropVisible && tool == TOOL_CROP && !cropRect.isEmpty()) {
            drawCropOverlay(canvas);
        }

        if (viewPoints.isEmpty()) return;

        if (tool == TOOL_DRAW) {
            canvas.drawPath(brushPath, brushPaint);
        } else if (tool == TOOL_MOSAIC) {
            // Each sampled point is shown as a translucent 24dp circle, matching the radius
            // reported by getMosaicRadiusInView.
            float radius = getMosaicRadiusInView();
            for (PointF p : viewPoints) {
                canvas.drawCircle(p.x, p.y, radius, mosaicPaint);
            }
        }
    }

    private void drawCropOverlay(Canvas canvas) {
        RectF display = getImageDisplayRect();
        if (display.isEmpty()) return;

        // Everything is drawn from the part of cropRect inside the display, so nothing is painted
        // outside the image.
        RectF intersected = new RectF(cropRect);
        intersected.intersect(display);
        if (intersected.isEmpty()) return;

        // Darken outside crop area.
        canvas.drawRect(display.left, display.top, display.right, intersected.top, maskPaint);
        // The top and bottom bands span the full width, while the side bands cover only the crop's
        // height, so no area is darkened twice.
        canvas.drawRect(display.left, intersected.bottom, display.right, display.bottom, maskPaint);
        canvas.drawRect(display.left, intersected.top, intersected.left, intersected.bottom, maskPaint);
        canvas.drawRect(intersected.right, intersected.top, display.right, intersected.bottom, maskPaint);

        canvas.drawRect(intersected, cropBorderPaint);

        // Rule-of-thirds grid.
        float thirdW = intersected.width() / 3f;
        float thirdH = intersected.height() / 3f;
        canvas.drawLine(intersected.left + thirdW, intersected.top, intersected.left + thirdW, intersected.bottom, gridPaint);
        canvas.drawLine(intersected.left + thirdW * 2f, intersected.top, intersected.left + thirdW * 2f, intersected.bottom, gridPaint);
        canvas.drawLine(intersected.left, intersected.top + thirdH, intersected.right, intersected.top + thirdH, gridPaint);
        canvas.drawLine(intersected.left, intersected.top + thirdH * 2f, intersected.right, intersected.top + thirdH * 2f, gridPaint);

        // Each corner is two 22dp strokes running inward from the corner point.
        float corner = dpToPx(22);
        // Top-left.
        canvas.drawLine(intersected.left, intersected.top, intersected.left + corner, intersected.top, cornerPaint);
        canvas.drawLine(intersected.left, intersected.top, intersected.left, intersected.top + corner, cornerPaint);
        // Top-right.
        canvas.drawLine(intersected.right, intersected.top, intersected.right - corner, intersected.top, cornerPaint);
        canvas.drawLine(intersected.right, intersected.top, intersected.right, intersected.top + corner, cornerPaint);
        // Bottom-left.
        canvas.drawLine(intersected.left, intersected.bottom, intersected.left + corner, intersected.bottom, cornerPaint);
        canvas.drawLine(intersected.left, intersected.bottom, intersected.left, intersected.bottom - corner, cornerPaint);
        // Bottom-right.
        canvas.drawLine(intersected.right, intersected.bottom, intersected.right - corner, intersected.bottom, cornerPaint);
        canvas.drawLine(intersected.right, intersected.bottom, intersected.right, intersected.bottom - corner, cornerPaint);
    }

    public boolean isCropVisible() {
        return cropVisible;
    }

    public void setCropVisible(boolean cropVisible) {
        this.cropVisible = cropVisible;
        // Only builds a default rectangle when none exists, so reshowing the crop keeps the
        // previous one.
        if (cropVisible && cropRect.isEmpty()) post(this::initCropRect);
        invalidate();
    }
}
