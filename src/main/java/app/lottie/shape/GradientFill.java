/*
 * Immutable model of a gradient fill for an animated shape. It holds the gradient type, path fill
 * rule, animatable gradient colors, opacity, start and end points, and a hidden flag.
 * createContent passes the model itself to a new GradientFillContent, which reads these values
 * through the getters. Nothing is computed here; every getter returns the reference supplied to
 * the constructor.
 */
package app.lottie.shape;

import android.graphics.Path;

import com.airbnb.lottie.model.content.GradientType;

/**
 * GradientFill 表示动画中用于填充形状的渐变效果。
 * <p>
 * 包含渐变类型、颜色、透明度以及前后点位置等属性。
 * <p>
 * 每个 GradientFill 可以创建一个对应的 {@link content.GradientFillContent} 渲染对象。
 */
public class GradientFill implements ContentModel {

    /**
     * Lottie's GradientType distinguishes linear from radial gradients, which decides how the
     * start and end points are interpreted.
     */
    private final GradientType type;                    // 渐变类型
    /**
     * The Android fill rule, such as winding or even-odd, decides which overlapping path regions
     * count as inside and get painted.
     */
    private final Path.FillType fillType;               // 填充方式
    private final com.airbnb.lottie.model.animatable.AnimatableGradientColorValue gradientColor;         // 渐变颜色
    /**
     * Opacity uses this project's AnimatableOpacityValue, while the other animatable fields use
     * Lottie's classes.
     */
    private final animatable.AnimatableOpacityValue opacity;                // 透明度
    /**
     * The start and end points are animatable, so the gradient axis can move from frame to frame.
     */
    private final com.airbnb.lottie.model.animatable.AnimatablePointValue startPoint;              // 起点
    private final com.airbnb.lottie.model.animatable.AnimatablePointValue endPoint;                // 终点
    private final String name;                          // 名字
    private final com.airbnb.lottie.model.animatable.AnimatableFloatValue highlightLength;         // 高亮长度
    private final com.airbnb.lottie.model.animatable.AnimatableFloatValue highlightAngle;          // 高亮角度
    private final boolean hidden;                       // 是否隐藏

    /**
     * The name comes first in the parameter list but is assigned after the points, so the argument
     * order differs from the field order and callers must follow the parameter list.
     */
    public GradientFill(String name,
                        GradientType type,
                        Path.FillType fillType,
                        com.airbnb.lottie.model.animatable.AnimatableGradientColorValue gradientColor,
                        animatable.AnimatableOpacityValue opacity,
                        com.airbnb.lottie.model.animatable.AnimatablePointValue startPoint,
                        com.airbnb.lottie.model.animatable.AnimatablePointValue endPoint,
                        com.airbnb.lottie.model.animatable.AnimatableFloatValue highlightLength,
                        com.airbnb.lottie.model.animatable.AnimatableFloatValue highlightAngle,
                        boolean hidden) {
        this.type = type;
        this.fillType = fillType;
        this.gradientColor = gradientColor;
        this.opacity = opacity;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.name = name;
        this.highlightLength = highlightLength;
        this.highlightAngle = highlightAngle;
        this.hidden = hidden;
    }

    @Override
    public com.airbnb.lottie.animation.content.Content createContent(com.airbnb.lottie.LottieDrawable d, com.airbnb.lottie.model.layer.BaseLayer layer) {
        // Each call builds a fresh GradientFillContent bound to the given drawable and layer.
        return new content.GradientFillContent(d, layer, this);
    }

    public com.airbnb.lottie.model.animatable.AnimatablePointValue getEndPoint() {
        return endPoint;
    }

    public Path.FillType getFillType() {
        return fillType;
    }

    public com.airbnb.lottie.model.animatable.AnimatableGradientColorValue getGradientColor() {
        return gradientColor;
    }

    public GradientType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public animatable.AnimatableOpacityValue getOpacity() {
        return opacity;
    }

    public com.airbnb.lottie.model.animatable.AnimatablePointValue getStartPoint() {
        return startPoint;
    }

    public boolean isHidden() {
        return hidden;
    }
}
