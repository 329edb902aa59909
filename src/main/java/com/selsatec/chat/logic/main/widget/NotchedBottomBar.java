/*
 * Draws a bottom bar with a filled body whose top edge has a smooth bump rising at its center,
 * plus an optional thin line along that edge. Each draw rebuilds two paths from the current size
 * and parameters. The stroke path traces the top edge from left to right, and the fill path reuses
 * it and closes down to the bottom corners. The runtime setters convert dp to pixels and
 * invalidate, so the next onDraw picks up the change.
 */
package com.selsatec.chat.logic.main.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

/**
 * 底部栏控件，顶部边缘中间带一段圆弧。
 */
public class NotchedBottomBar extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path fillPath = new Path();
    private final Path strokePath = new Path();
    /**
     * Screen density, used to turn dp values into pixels; stroke width is set only once, in the
     * constructor.
     */
    private final float density;

    // 圆弧参数
    private float archHeight;      // 圆弧高度
    private float archHalfChord;   // 半弦长（决定圆弧左右宽度）
    private float strokeWidth;     // 顶部描边宽度（0 表示无描边）

    public NotchedBottomBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NotchedBottomBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Example at density 2: arch height 24px, half chord 88px and stroke 1px.
        density = getResources().getDisplayMetrics().density;
        // 默认值
        archHeight = dp(12f);
        archHalfChord = dp(44f);
        strokeWidth = dp(0.5f);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFFE5E5EA);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);

        // Keeps onDraw called for this view, since all its content is custom-drawn.
        setWillNotDraw(false);
    }

    private float dp(float v) {
        return v * density;
    }

    /**
     * 构造顶部轮廓路径（自左到右），中间包含圆弧，填充路径使用同一轮廓并向下闭合。
     */
    private void buildPath(int w, int h) {
        // Example: with w=400, halfChord=88 and depth=24, the edge runs flat at y=24 to x=112,
        // rises to (200,0), falls back to (288,24) and runs flat to 400.
        float cx = w / 2f;
        float halfChord = archHalfChord;   // 半弦长
        float depth = archHeight;          // 圆弧高度

        fillPath.reset();
        strokePath.reset();

        // A non-positive size or an arch as tall as the view cannot form the bump, so the bar
        // becomes a full rectangle with a straight top line.
        if (depth <= 0 || halfChord <= 0 || depth >= h) {
            // 退化为直线
            fillPath.addRect(0, 0, w, h, Path.Direction.CW);
            // The line is clamped to y=0 when depth is negative.
            strokePath.moveTo(0, Math.max(depth, 0));
            strokePath.lineTo(w, Math.max(depth, 0));
            return;
        }

        // Example: halfChord 88 gives control points 44px in from each end of each curve.
        float ctrlOffset = halfChord * 0.5f; // 控制点偏移

        // 轮廓：從左上到右上
        strokePath.moveTo(0, depth);
        strokePath.lineTo(cx - halfChord, depth);
        // Both control points of each curve share the y of their nearest endpoint, so the tangents
        // are horizontal at the flat joins and at the peak, giving a smooth bump with no corner.
        strokePath.cubicTo(cx - halfChord + ctrlOffset, depth, cx - ctrlOffset, 0, cx, 0);
        strokePath.cubicTo(cx + ctrlOffset, 0, cx + halfChord - ctrlOffset, depth, cx + halfChord, depth);
        strokePath.lineTo(w, depth);

        // After the copied outline, the current point is (w, depth), so the next lines continue
        // from the right end, go down to the bottom and close back at (0, depth).
        fillPath.addPath(strokePath);
        fillPath.lineTo(w, h);
        fillPath.lineTo(0, h);
        fillPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Skips drawing until layout has given the view a real size.
        if (w <= 0 || h <= 0) return;

        buildPath(w, h);

        // 先填充
        canvas.drawPath(fillPath, fillPaint);
        // 再绘制顶部描边
        if (strokeWidth > 0) {
            // The fill is drawn first so the edge line stays visible on top of it.
            canvas.drawPath(strokePath, strokePaint);
        }
    }

    // ====== 提供几个便捷的运行时可调方法 ======

    /**
     * 设置圆弧的半弦长（dp），越大圆弧越宽。
     */
    public void setArchHalfChordDp(float dpValue) {
        // The value is in dp; the pixel conversion happens here, not in buildPath.
        this.archHalfChord = dp(dpValue);
        invalidate();
    }

    /**
     * 设置圆弧高度（dp），越大圆弧越高。
     */
    public void setArchHeightDp(float dpValue) {
        // A height of 0, or one reaching the view's height, draws the flat fallback shape.
        this.archHeight = dp(dpValue);
        invalidate();
    }

    /**
     * 设置填充颜色。
     */
    public void setFillColor(@ColorInt int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    /**
     * 设置描边颜色（顶部边缘线）。
     */
    public void setTopStrokeColor(@ColorInt int color) {
        strokePaint.setColor(color);
        invalidate();
    }
}
