/*
 * Holds a gradient as two parallel arrays, with positions[i] giving the stop of colors[i]. lerp
 * overwrites this object's arrays in place, so one instance can be reused as the output for each
 * animation frame.
 */
package app.lottie.shape;

/**
 * GradientColor 类表示渐变的颜色集合，用于描述动画中渐变效果的颜色和位置。
 * <p>
 * 它包含两个基础数组：
 * <ul>
 *   <li>{@code positions[]}：渐变中每个颜色的位置</li>
 *   <li>{@code colors[]}：渐变中颜色值数组</li>
 * </ul>
 */
public class GradientColor {

    private final float[] positions;    // 渐变位置数组
    private final int[] colors;         // 渐变颜色数组

    public GradientColor(float[] positions, int[] colors) {
        // The arrays are stored as given, so the caller and this object share them, and lerp
        // writes into them.
        this.positions = positions;
        this.colors = colors;
    }

    /**
     * 获取颜色数组
     */
    public int[] getColors() {
        return colors;
    }

    /**
     * 获取位置数组
     */
    public float[] getPositions() {
        return positions;
    }

    /**
     * 返回颜色数量
     */
    public int getSize() {
        // The size comes from the colors array alone; positions is assumed to be the same length.
        return colors.length;
    }

    /**
     * 在两组渐变之间执行插值，结果写入当前对象的颜色与位置数组。
     *
     * @param startValue 起始渐变
     * @param endValue   结束渐变
     * @param progress   插值进度
     * @throws IllegalArgumentException 若两组颜色数量不同则抛出异常
     */
    public void lerp(GradientColor startValue, GradientColor endValue, float progress) {
        // Only the color counts of the two inputs are compared. This object's own arrays are
        // indexed up to the same count, so they must be at least that long.
        if (startValue.colors.length != endValue.colors.length) {
            throw new IllegalArgumentException(
                    "Cannot interpolate between gradients. Lengths vary ("
                            + startValue.colors.length + " vs " + endValue.colors.length + ")"
            );
        }

        for (int i = 0; i < startValue.colors.length; i++) {
            // Positions are interpolated linearly, so at progress 0.5 stops at 0.2 and 0.6 give
            // 0.4. Colors go through Lottie's GammaEvaluator, which blends each color separately.
            positions[i] = com.airbnb.lottie.utils.MiscUtils.lerp(startValue.positions[i], endValue.positions[i], progress);
            colors[i] = com.airbnb.lottie.utils.GammaEvaluator.evaluate(progress, startValue.colors[i], endValue.colors[i]);
        }
    }
}
