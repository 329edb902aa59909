/*
 * Shows a translucent full-screen overlay with a waveform bubble and three curved selector tabs
 * (two side tabs and a bottom panel), driven from outside by a caller that owns the touches. show
 * builds the dialog once, then reuses it; each show resets the mode to send and restarts a 45 ms
 * main-thread tick that feeds the PlaybackSource into WaveTimerView while the source reports
 * playing. Because the window is not touchable, the caller passes its own MotionEvents to hitTest,
 * which asks SelectorView for the tab under the finger, and then calls setMode with the result.
 * release stops the tick and drops the dialog and views so the next show rebuilds them.
 */
package app.sleeptimer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.chat.util.Translator;

import java.util.Arrays;

public class SleepTimerDialog {
    /**
     * The HIT_ values double as mode values; 0 means no target and no selected tab.
     */
    public static final int HIT_CANCEL = 1;
    public static final int HIT_PAUSE = 2;
    public static final int HIT_SEND = 3;
    /**
     * Shares the value 3 with HIT_SEND, so normalizeMode and setSelected treat the two as the same
     * mode.
     */
    private static final int MODE_SEND = 3;

    private final Activity activity;
    /**
     * Tick callbacks are posted here, so setProgress and invalidate run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Dialog dialog;
    private WaveTimerView waveView;
    private SelectorView selectorView;
    private PlaybackSource source;
    private Runnable tickRunnable;
    /**
     * Starts equal to the SelectorView default and the WaveTimerView inactive state, so the first
     * setMode(MODE_SEND) changes nothing visible except the navigation bar color.
     */
    private int mode = MODE_SEND;

    public interface PlaybackSource {
        boolean isPlaying();

        long getDuration();

        double getPosition();
    }

    public SleepTimerDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * The source is replaced even when the dialog is already showing, so the next tick reads from
     * the new source.
     */
    public void show(PlaybackSource playbackSource) {
        source = playbackSource;
        if (dialog != null && dialog.isShowing()) {
            setMode(MODE_SEND);
            startTicking();
            return;
        }

        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(buildContent());
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setDimAmount(0f);
            // FLAG_NOT_TOUCHABLE lets touches pass through to the window underneath;
            // FLAG_NOT_FOCUSABLE keeps focus there.
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            applyWindowStyle(window);
        }
        dialog.show();
        // Layout and style are set again on the window as it stands after show, with the size
        // forced to full screen.
        Window shownWindow = dialog.getWindow();
        if (shownWindow != null) {
            shownWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            applyWindowStyle(shownWindow);
        }
        setMode(MODE_SEND);
        startTicking();
    }

    /**
     * Inputs other than 1, 2 or 3 become 0, which clears the tab selection; the views are only
     * touched when the normalized mode differs.
     */
    public void setMode(int value) {
        int newMode = normalizeMode(value);
        boolean changed = mode != newMode;
        mode = newMode;
        if (changed && selectorView != null) {
            selectorView.setSelected(mode);
        }
        if (changed && waveView != null) {
            waveView.setActive(isActiveMode(mode));
        }
        // Runs on every call, even when the mode is unchanged: white while the bottom panel is
        // selected, the grey panel color otherwise.
        setNavigationColor(mode == MODE_SEND ? Color.WHITE : 0xCC595959);
    }

    /**
     * Checks the selector tabs first using screen coordinates; if none matches, a finger dragged
     * more than 96dp above the top of the view that received the event counts as cancel.
     */
    public int hitTest(MotionEvent event) {
        if (event == null) {
            return 0;
        }
        int result = 0;
        if (selectorView != null) {
            result = selectorView.hitTest(event.getRawX(), event.getRawY());
        }
        if (result != 0) {
            return result;
        }
        // getY is relative to the caller's view, so a negative value means the finger is above
        // that view.
        if (event.getY() < -dp(96)) {
            return HIT_CANCEL;
        }
        return 0;
    }

    /**
     * Reduces the result to cancel or pause; send and no-hit both give 0.
     */
    public int hitTestActive(MotionEvent event) {
        int result = hitTest(event);
        if (isActiveMode(result)) {
            return result;
        }
        return 0;
    }

    /**
     * Safe to call repeatedly: the tick is removed before the source is dropped, and a failed
     * dismiss is swallowed so the references are still cleared.
     */
    public void release() {
        stopTicking();
        source = null;
        mode = MODE_SEND;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception ignore) {
            }
        }
        dialog = null;
        waveView = null;
        selectorView = null;
    }

    /**
     * One-shot vibrations in milliseconds at the default amplitude: 12 ms here, 18 ms for the
     * heavy variant.
     */
    public static void vibrateLight(Context context) {
        vibrate(context, 12);
    }

    public static void vibrateHeavy(Context context) {
        vibrate(context, 18);
    }

    /**
     * The root draws the dim backdrop itself because the window dim is set to zero.
     */
    private View buildContent() {
        FrameLayout root = new FrameLayout(activity);
        root.setClickable(false);
        root.setBackgroundColor(0x99000000);

        waveView = new WaveTimerView(activity);
        // With centered gravity in a FrameLayout the bottom margin lifts the 220 by 112 dp bubble
        // 72dp above the center.
        FrameLayout.LayoutParams waveParams = new FrameLayout.LayoutParams(dp(220), dp(112), Gravity.CENTER);
        waveParams.bottomMargin = dp(72);
        root.addView(waveView, waveParams);

        selectorView = new SelectorView(activity);
        // The selector spans the full width and is 230dp tall, anchored to the bottom; its
        // layoutRects coordinates are measured from this height.
        FrameLayout.LayoutParams selectorParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(230), Gravity.BOTTOM);
        root.addView(selectorView, selectorParams);
        return root;
    }

    private void applyWindowStyle(Window window) {
        if (window == null) {
            return;
        }
        int sdk = Build.VERSION.SDK_INT;
        // Translucent bars are cleared and system bar backgrounds drawn so the explicit status and
        // navigation colors below take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(0x99000000);
        window.setNavigationBarColor(0xCC595959);
        // The light status bar flag is cleared (light icons on the dark status bar) and the light
        // navigation bar flag set (dark icons on the grey bar), each by a read-modify-write of the
        // decor view flags.
        int flags = window.getDecorView().getSystemUiVisibility();
        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        window.getDecorView().setSystemUiVisibility(flags);
        flags = window.getDecorView().getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        window.getDecorView().setSystemUiVisibility(flags);
        // The divider color setter exists only from API 28.
        if (sdk >= 28) {
            window.setNavigationBarDividerColor(Color.TRANSPARENT);
        }
    }

    /**
     * Any queued runnable is removed first so only one tick loop runs at a time.
     */
    private void startTicking() {
        stopTicking();
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                // When playback is not running the runnable returns without reposting, so updates
                // stop until startTicking is called again.
                if (source == null || !source.isPlaying()) {
                    return;
                }
                if (waveView != null) {
                    // getPosition is passed as setProgress's amplitude and getDuration as the time
                    // shown under the bars.
                    waveView.setProgress(source.getPosition(), source.getDuration());
                }
                handler.postDelayed(this, 45);
            }
        };
        handler.post(tickRunnable);
    }

    private void stopTicking() {
        if (tickRunnable != null) {
            handler.removeCallbacks(tickRunnable);
            tickRunnable = null;
        }
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, dp(18) is 47.25 plus 0.5, truncated to 47.
     */
    private int dp(float value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static boolean isActiveMode(int modeValue) {
        return modeValue == HIT_CANCEL || modeValue == HIT_PAUSE;
    }

    /**
     * 3 passes through; validateMode keeps 1 and 2 and turns anything else into 0.
     */
    private static int normalizeMode(int value) {
        if (value == HIT_SEND) {
            return HIT_SEND;
        }
        return validateMode(value);
    }

    private static int validateMode(int value) {
        if (value == HIT_CANCEL || value == HIT_PAUSE) {
            return value;
        }
        return 0;
    }

    private void setNavigationColor(int color) {
        if (dialog == null) {
            return;
        }
        int sdk = Build.VERSION.SDK_INT;
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setNavigationBarColor(color);
        if (sdk >= 28) {
            window.setNavigationBarDividerColor(Color.TRANSPARENT);
        }
    }

    private static void vibrate(Context context, int duration) {
        if (context == null) {
            return;
        }
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Draws the bottom send panel and two curved side tabs, and maps screen points to tab ids with
     * the same rectangles it draws from.
     */
    private static class SelectorView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path panelPath = new Path();
        private final Path curvePath = new Path();
        private final Path labelPath = new Path();
        private final PathMeasure pathMeasure = new PathMeasure();
        private final RectF leftRect = new RectF();
        private final RectF rightRect = new RectF();
        private final RectF bottomRect = new RectF();
        private final RectF currentRect = new RectF();
        /**
         * Reused buffer for getLocationOnScreen so hit tests allocate nothing.
         */
        private final int[] location = new int[2];
        private final String sendLabel;
        private final String voiceLabel;
        private final String cancelLabel;
        /**
         * Holds a normalized mode: 0, HIT_CANCEL, HIT_PAUSE or HIT_SEND.
         */
        private int selected = SleepTimerDialog.MODE_SEND;

        SelectorView(Context context) {
            super(context);
            sendLabel = Translator.translate(context, "chat_release_send");
            voiceLabel = Translator.translate(context, "message_preview_voice");
            cancelLabel = Translator.translate(context, "common_cancel");
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        void setSelected(int value) {
            int newSelected = SleepTimerDialog.normalizeMode(value);
            if (selected != newSelected) {
                selected = newSelected;
                invalidate();
            }
        }

        /**
         * Returns 0 until the view has been laid out. Rectangles are recomputed from the current
         * size, and the raw point is moved into view coordinates by subtracting the view's screen
         * position.
         */
        int hitTest(float rawX, float rawY) {
            if (getWidth() <= 0 || getHeight() <= 0) {
                return 0;
            }
            layoutRects();
            getLocationOnScreen(location);
            float x = rawX - location[0];
            float y = rawY - location[1];
            float slop = dp(18);
            // The side tabs are tested first with an 18dp slop, so they win where they overlap the
            // bottom rectangle; at a 230dp height the left tab reaches down to 160dp while the
            // bottom area starts at 100dp once its 14dp slop is included.
            if (containsPoint(leftRect, x, y, slop)) {
                return SleepTimerDialog.HIT_CANCEL;
            }
            if (containsPoint(rightRect, x, y, slop)) {
                return SleepTimerDialog.HIT_PAUSE;
            }
            if (containsPoint(bottomRect, x, y, dp(14))) {
                return SleepTimerDialog.HIT_SEND;
            }
            return 0;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            if (width <= 0 || height <= 0) {
                return;
            }
            // The bottom panel is drawn first so the side tabs paint over it.
            drawBottomTab(canvas, width, height);
            drawTab(canvas, SleepTimerDialog.HIT_CANCEL, leftRect);
            drawTab(canvas, SleepTimerDialog.HIT_PAUSE, rightRect);
        }

        private void drawBottomTab(Canvas canvas, int width, int height) {
            layoutRects();
            boolean active = selected == SleepTimerDialog.HIT_SEND;
            float scale = active ? 1.045f : 1.0f;
            // topY is where the arc meets the side edges; the quad control sits 76dp higher (92dp
            // when selected), so the apex rises half that, 38dp, above topY in the middle.
            float topY = height - dp(32);
            float peak = height - dp(active ? 124 : 108);
            float center = width / 2.0f;
            panelPath.reset();
            panelPath.moveTo(0f, height);
            panelPath.lineTo(width, height);
            panelPath.lineTo(width, topY);
            panelPath.quadTo(center, peak, 0f, topY);
            panelPath.close();
            canvas.save();
            // The selected panel grows by 4.5% around the bottom center, so its bottom edge stays
            // in place.
            canvas.scale(scale, scale, center, height);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(active ? Color.WHITE : 0xCC595959);
            canvas.drawPath(panelPath, paint);
            canvas.restore();

            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setFakeBoldText(true);
            paint.setTextSize(sp(active ? 18 : 17));
            paint.setColor(active ? 0xFF1F1F1F : Color.WHITE);
            // The selected panel shows the send label slightly higher and larger; otherwise it
            // shows the voice label.
            canvas.drawText(active ? sendLabel : voiceLabel, center, height - dp(active ? 51 : 48), paint);
            paint.setFakeBoldText(false);
        }

        /**
         * Scaling is applied before both the tab shape and its label, and restored only after the
         * label, so a selected tab enlarges by 8% as one unit around its rectangle center.
         */
        private void drawTab(Canvas canvas, int activeMode, RectF rect) {
            layoutRects();
            currentRect.set(rect);
            boolean active = selected == activeMode;
            float scale = active ? 1.08f : 1.0f;
            canvas.save();
            canvas.scale(scale, scale, currentRect.centerX(), currentRect.centerY());
            buildTabPath(curvePath, currentRect, active, activeMode == SleepTimerDialog.HIT_CANCEL);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(active ? Color.WHITE : 0xCC595959);
            canvas.drawPath(curvePath, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(sp(active ? 18 : 17));
            paint.setFakeBoldText(true);
            paint.setColor(active ? 0xFF1F1F1F : Color.WHITE);
            drawCurvedLabel(canvas, currentRect, activeMode == SleepTimerDialog.HIT_CANCEL);
            paint.setFakeBoldText(false);
            canvas.restore();
        }

        /**
         * Builds a centerline running through the middle of the tab band, half the depth below its
         * top curve, and lays the text along it.
         */
        private void drawCurvedLabel(Canvas canvas, RectF rect, boolean left) {
            float height = rect.height();
            float depth = height * 0.64f;
            float outerX = left ? 0f : getWidth();
            float innerX = edgeX(rect, left);
            CurvePoints points = computeCurve(outerX, innerX, rect.top + height * 0.12f, depth);
            labelPath.reset();
            float inset = depth / 2f;
            // Both branches run left to right (the left tab from the outer edge inward, the right
            // tab from its inner end outward) so the text is not drawn upside down.
            if (left) {
                labelPath.moveTo(outerX, points.startY + inset);
                labelPath.quadTo(points.controlX, points.controlY + inset, innerX, points.endY + inset);
            } else {
                labelPath.moveTo(innerX, points.endY + inset);
                labelPath.quadTo(points.controlX, points.controlY + inset, outerX, points.startY + inset);
            }

            pathMeasure.setPath(labelPath, false);
            float distance = pathMeasure.getLength();
            // Only cancelLabel is measured and drawn here, for both side tabs.
            float textWidth = paint.measureText(cancelLabel);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Centers the text along the path and clamps at 0 so text longer than the path starts
            // at the path's beginning.
            float hOffset = Math.max(0f, (distance - textWidth) / 2f);
            // Half of ascent plus descent shifts the baseline so the glyphs sit centered on the
            // path rather than above it.
            float vOffset = -(metrics.ascent + metrics.descent) / 2f;
            // drawTextOnPath places text from hOffset, so left alignment is needed; center
            // alignment is restored for the other draw calls.
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawTextOnPath(cancelLabel, labelPath, hOffset, vOffset, paint);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * Outlines a band of constant vertical thickness: the top curve from the outer screen edge
         * to the inner end, a rounded cap down to the bottom curve, then the bottom curve back
         * out.
         */
        private void buildTabPath(Path path, RectF rect, boolean active, boolean left) {
            path.reset();
            float height = rect.height();
            // With the 96dp rectangle height the band is about 61.4dp thick, its top 11.5dp below
            // the rectangle top, and its end 32.6dp in from the inner rectangle edge.
            float depth = height * 0.64f;
            float radius = dp(active ? 28 : 24);
            float topY = rect.top + height * 0.12f;
            if (left) {
                float innerX = edgeX(rect, true);
                CurvePoints points = computeCurve(0f, innerX, topY, depth);
                path.moveTo(0f, points.startY);
                path.quadTo(points.controlX, points.controlY, innerX, points.endY);
                appendBezier(path, points, innerX, radius);
                path.quadTo(points.controlX, points.controlTop, 0f, points.startTop);
                path.close();
            } else {
                float viewWidth = getWidth();
                float innerX = edgeX(rect, false);
                CurvePoints points = computeCurve(viewWidth, innerX, topY, depth);
                path.moveTo(viewWidth, points.startY);
                path.quadTo(points.controlX, points.controlY, innerX, points.endY);
                appendBezier(path, points, innerX, radius);
                path.quadTo(points.controlX, points.controlTop, viewWidth, points.startTop);
                path.close();
            }
        }

        // Shifts the arc so it passes through topY at innerX and derives the quad control point.
        private CurvePoints computeCurve(float outerX, float innerX, float topY, float depth) {
            float offset = topY - curveY(innerX);
            float outerTop = curveY(outerX) + offset;
            // The quad control point is 2M minus the average of the ends, where M is the shifted
            // arc at midX, so the quad passes through the arc at its midpoint; 4M minus both ends,
            // halved, is that same value.
            float midX = (outerX + innerX) / 2f;
            float midTopRaw = (curveY(midX) + offset) * 4f - outerTop - topY;
            float midTop = midTopRaw / 2f;
            // The three "Top" values are the lower band edge, the upper curve moved down by depth.
            return new CurvePoints(outerTop, topY, midX, midTop, outerTop + depth, topY + depth, midTop + depth);
        }

        /**
         * A true flag gives a point inside the rectangle's right edge (the left tab's inner end),
         * false one inside its left edge, each 34% of the rectangle height in.
         */
        private float edgeX(RectF rect, boolean active) {
            float horizontal = rect.height() * 0.34f;
            if (active) {
                return rect.right - horizontal;
            }
            return rect.left + horizontal;
        }

        // Y of the arc along the top of the bottom panel at the given x.
        private float curveY(float x) {
            float width = Math.max(1f, getWidth());
            // x is clamped to the view, so rectangles reaching past the screen edges still read
            // the arc at 0 or the full width.
            float progress = Math.max(0f, Math.min(width, x)) / width;
            float baseY = getHeight() - dp(32);
            // This is the inactive bottom panel's outline: a quad with its control 76dp above
            // baseY gives 2p(1-p) times 76dp of lift, 38dp at the middle.
            return baseY - 2f * progress * (1f - progress) * dp(76);
        }

        /**
         * Closes the band end with a rounded cap: both cubic control points are pushed out by
         * offset along the direction from the quad control point to the curve end, so the cap
         * bulges beyond the end in the curve's own direction.
         */
        private void appendBezier(Path path, CurvePoints points, float handleX, float offset) {
            float dx = handleX - points.controlX;
            float dy = points.endY - points.controlY;
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            // When the control point and the curve end nearly coincide there is no direction to
            // follow, so a straight edge drops to the lower curve instead.
            if (length < 0.01f) {
                path.lineTo(handleX, points.endTop);
                return;
            }
            float c1x = handleX + dx / length * offset;
            float c1y = points.endY + dy / length * offset;
            float c2y = points.endTop + dy / length * offset;
            path.cubicTo(c1x, c1y, c1x, c2y, handleX, points.endTop);
        }

        /**
         * For a 230dp-tall view the side rectangles run from 46dp to 142dp down and extend 64dp
         * past the screen edges, leaving an 84dp gap at the center; the bottom rectangle covers
         * the last 116dp.
         */
        private void layoutRects() {
            float width = dp(84);
            float height = dp(64);
            float top = getHeight() - dp(184);
            float bottom = top + dp(96);
            float center = getWidth() / 2f;
            leftRect.set(-height, top, center - width / 2f, bottom);
            rightRect.set(getWidth() / 2f + width / 2f, top, getWidth() + height, bottom);
            bottomRect.set(0f, getHeight() - dp(116), getWidth(), getHeight());
        }

        private boolean containsPoint(RectF rect, float x, float y, float slop) {
            return x >= rect.left - slop && x <= rect.right + slop &&
                    y >= rect.top - slop && y <= rect.bottom + slop;
        }

        /**
         * Text sizes follow the user's font scale and are not rounded.
         */
        private float sp(float value) {
            return value * getResources().getDisplayMetrics().scaledDensity;
        }

        private int dp(float value) {
            return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
        }

        /**
         * One quad segment (start, control, end) for the top edge of a tab band and the same three
         * points moved down for its bottom edge.
         */
        private static class CurvePoints {
            final float startY;
            final float controlX;
            final float controlY;
            final float endY;
            final float startTop;
            final float endTop;
            final float controlTop;

            CurvePoints(float startY, float endY, float controlX, float controlY,
                        float startTop, float endTop, float controlTop) {
                this.startY = startY;
                this.endY = endY;
                this.controlX = controlX;
                this.controlY = controlY;
                this.startTop = startTop;
                this.endTop = endTop;
                this.controlTop = controlTop;
            }
        }
    }

    /**
     * Draws a speech bubble with thirteen level bars and a minutes:seconds label; setProgress
     * feeds new levels in and setActive switches between the two color schemes.
     */
    private static class WaveTimerView extends View {
        private static final int BAR_COUNT = 13;
        /**
         * Fixed per-bar weights, peaking at the sixth bar, that shape both the idle bars and the
         * live levels; there is one per bar.
         */
        private static final float[] barScales = {
                0.30f, 0.42f, 0.58f, 0.74f, 0.90f, 1.00f, 0.86f, 0.96f, 0.82f, 0.66f, 0.50f, 0.38f, 0.28f
        };
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF barRect = new RectF();
        private final RectF bubbleRect = new RectF();
        private final Path bubblePath = new Path();
        private final Path arrowPath = new Path();
        /**
         * history keeps the last thirteen levels, oldest first; smoothedLevels holds each bar's
         * eased height.
         */
        private final float[] history = new float[BAR_COUNT];
        private final float[] smoothedLevels = new float[BAR_COUNT];
        private boolean active;
        private boolean initialized;
        /**
         * 0.018 is the floor used throughout, so bars never shrink to nothing.
         */
        private float smoothedLevel = 0.018f;
        private float targetLevel = 0.018f;
        private long positionMs;

        WaveTimerView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.FILL);
        }

        void setActive(boolean value) {
            active = value;
            invalidate();
        }

        // Maps the raw amplitude (0..26000, ignoring up to 650) to a level between 0.018 and 1.
        void setProgress(double amplitude, long positionValue) {
            double clamped = Math.max(0.0, Math.min(amplitude, 26000.0));
            double normalized;
            if (clamped <= 650.0) {
                normalized = 0.0;
            } else {
                normalized = (clamped - 650.0) / 25350.0;
            }
            if (normalized <= 0.0) {
                normalized = 0.0;
            } else {
                // The 0.58 power lifts quiet input: halfway through the range, 0.5, becomes about
                // 0.67.
                normalized = Math.pow(normalized, 0.58);
            }
            float rawTarget = (float) normalized;
            targetLevel = Math.max(0.018f, Math.min(1.0f, rawTarget));
            // Rising levels are taken at once, falling ones move 58% of the gap per call: from
            // 0.67 toward 0.018 the next value is about 0.29.
            smoothedLevel += (targetLevel - smoothedLevel) * (targetLevel > smoothedLevel ? 1.0f : 0.58f);
            pushLevel(smoothedLevel);
            positionMs = Math.max(0L, positionValue);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            if (width <= 0 || height <= 0) {
                return;
            }
            drawBubble(canvas, width, height);
            drawBars(canvas, width, height);
            drawTime(canvas, width, height);
        }

        private void drawBubble(Canvas canvas, int width, int height) {
            float arrowHeight = dp(18);
            float centerX = width / 2f;
            float bottom = height - arrowHeight;
            paint.setStyle(Paint.Style.FILL);
            // The fill depends on active: red when set, green otherwise; the arrow and the bubble
            // share it.
            paint.setColor(active ? 0xFFE64340 : 0xFF8BED67);
            arrowPath.reset();
            // The arrow is drawn first and starts 2dp inside the bubble so no seam shows between
            // them; its tip reaches 1dp above the view's bottom.
            arrowPath.moveTo(centerX - dp(15), bottom - dp(2));
            arrowPath.lineTo(centerX, height - dp(1));
            arrowPath.lineTo(centerX + dp(15), bottom - dp(2));
            arrowPath.close();
            canvas.drawPath(arrowPath, paint);

            // The bubble fills the view above the 18dp arrow strip.
            bubbleRect.set(0f, 0f, width, bottom);
            bubblePath.reset();
            bubblePath.addRoundRect(bubbleRect, dp(20), dp(20), Path.Direction.CW);
            canvas.drawPath(bubblePath, paint);
        }

        private void drawBars(Canvas canvas, int width, int height) {
            paint.setStyle(Paint.Style.FILL);
            int bodyColor = active ? Color.WHITE : 0xFF4E8B3E;
            paint.setColor(bodyColor);

            float radius = dp(3);
            float gap = dp(4);
            // 13 bars 3dp wide with 12 gaps of 4dp span 87dp, centered horizontally; centerY
            // leaves 34dp at the bottom for the arrow and the time.
            float startX = (width - ((BAR_COUNT - 1) * gap + BAR_COUNT * radius)) / 2f;
            float centerY = (height - dp(34)) / 2f;
            float minHeight = dp(6);
            float maxHeight = dp(62);
            float roundness = radius / 2f;

            // setAlpha after setColor fades the same color for the faint idle bars, 6dp plus up to
            // 4dp by weight.
            paint.setAlpha(active ? 74 : 58);
            for (int i = 0; i < BAR_COUNT; i++) {
                float x = startX + i * (radius + gap);
                float barHeight = minHeight + dp(4) * barScales[i];
                barRect.set(x, centerY - barHeight / 2f, x + radius, centerY + barHeight / 2f);
                canvas.drawRoundRect(barRect, roundness, roundness, paint);
            }

            paint.setAlpha(255);
            for (int i = 0; i < BAR_COUNT; i++) {
                float level = Math.max(0.018f, Math.min(1.0f, smoothedLevels[i]));
                // Live height grows from 6dp toward 62dp by weight times level: the sixth bar at
                // level 1 reaches 62dp, the first at level 0.5 about 14.4dp.
                float barHeight = minHeight + (maxHeight - minHeight) * barScales[i] * level;
                float x = startX + i * (radius + gap);
                barRect.set(x, centerY - barHeight / 2f, x + radius, centerY + barHeight / 2f);
                canvas.drawRoundRect(barRect, roundness, roundness, paint);
            }
            paint.setAlpha(255);
        }

        private void drawTime(Canvas canvas, int width, int height) {
            String time = formatTime(positionMs);
            // The label is centered vertically on a point 31dp above the bottom, half ascent plus
            // descent adjusting the baseline.
            float baselineY = height - dp(18);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setFakeBoldText(false);
            paint.setTextSize(sp(13));
            paint.setColor(active ? Color.WHITE : 0xFF4E8B3E);
            paint.setAlpha(active ? 235 : 215);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float textY = baselineY - dp(13) - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(time, width / 2f, textY, paint);
            paint.setAlpha(255);
        }

        // Shifts the level history and eases each bar toward a center-weighted target.
        private void pushLevel(float value) {
            if (!initialized) {
                Arrays.fill(history, value);
                Arrays.fill(smoothedLevels, value);
                initialized = true;
                return;
            }
            // The oldest entry drops off the front and the newest goes to the end.
            System.arraycopy(history, 1, history, 0, history.length - 1);
            history[history.length - 1] = value;
            int center = BAR_COUNT / 2;
            float denom = Math.max(1f, center);
            for (int i = 0; i < BAR_COUNT; i++) {
                // Bars further from the middle read older samples: the center bar uses the newest
                // value, the outer bars the value six updates back, so changes ripple outward.
                int historyIndex = history.length - 1 - Math.min(history.length - 1, Math.abs(i - center));
                // 1 at the center bar, falling linearly to 0.56 at either edge.
                float centerShape = 1f - (Math.abs(i - center) / denom) * 0.44f;
                // For the seventh bar with value 0.5 and matching history: 0.5 times 0.88 times
                // (0.28 plus 0.86 times 0.72) is about 0.396, plus 0.5 times 0.86 times 0.12,
                // giving about 0.447.
                float target = Math.max(0.018f, Math.min(1f, value * 0.88f * (centerShape * 0.28f + barScales[i] * 0.72f) +
                        history[historyIndex] * barScales[i] * 0.12f));
                // Bars rise by 97% of the gap per update and fall by 64%.
                float attack = target > smoothedLevels[i] ? 0.97f : 0.64f;
                smoothedLevels[i] += (target - smoothedLevels[i]) * attack;
            }
        }

        /**
         * 125000 ms gives 125 s, shown as "02:05"; minutes are not capped, so 6000 s shows
         * "100:00".
         */
        private String formatTime(long value) {
            long totalSeconds = Math.max(0L, value / 1000L);
            long minutes = totalSeconds / 60L;
            long seconds = totalSeconds % 60L;
            return pad(minutes) + ":" + pad(seconds);
        }

        private String pad(long value) {
            // Values under ten get a leading zero so each field is at least two digits.
            if (value < 10L) {
                return "0" + value;
            }
            return String.valueOf(value);
        }

        private float sp(float value) {
            return value * getResources().getDisplayMetrics().scaledDensity;
        }

        private int dp(float value) {
            return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
        }
    }
}
