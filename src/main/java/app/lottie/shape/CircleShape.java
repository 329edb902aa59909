/*
 * Immutable model of an animated circle. It holds an animatable centre position and outer radius,
 * a shape type, and a flag for reversed drawing direction. createContent passes the circle itself
 * to a new CircleContent, which then reads these values through the getters, so the model holds no
 * per-frame state.
 */
package app.lottie.shape;

import content.CircleContent;

import animatable.AnimatableShapeType;

/**
 * CircleShape 代表动画中圆形图形，包括圆心位置、外径、形状类型和是否反转方向等属性。
 * <p>
 * 每个 CircleShape 可以生成对应的绘制对象 {@link CircleContent}。
 */
public class CircleShape implements ContentModel {

    private final String name;      // 图形名字
    private final com.airbnb.lottie.model.animatable.AnimatableFloatValue position;      // 位置（圆心坐标）
    private final com.airbnb.lottie.model.animatable.AnimatableFloatValue outerRadius;   // 外半径
    /**
     * Uses this project's AnimatableShapeType and not a Lottie class, unlike the position and
     * radius fields.
     */
    private final AnimatableShapeType type;                // 形状类型
    private final boolean reversed;         // 是否反转

    public CircleShape(String name,
                       com.airbnb.lottie.model.animatable.AnimatableFloatValue position,
                       com.airbnb.lottie.model.animatable.AnimatableFloatValue outerRadius,
                       AnimatableShapeType type,
                       boolean reversed) {
        this.name = name;
        this.position = position;
        this.outerRadius = outerRadius;
        this.type = type;
        this.reversed = reversed;
    }

    @Override
    public com.airbnb.lottie.animation.content.Content createContent(com.airbnb.lottie.LottieDrawable d, com.airbnb.lottie.model.layer.BaseLayer layer) {
        // A new CircleContent is created on each call, so every layer that renders this model gets
        // its own drawing object.
        return new CircleContent(d, layer, this);
    }

    public com.airbnb.lottie.model.animatable.AnimatableFloatValue getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public com.airbnb.lottie.model.animatable.AnimatableFloatValue getOuterRadius() {
        return outerRadius;
    }

    public AnimatableShapeType getType() {
        return type;
    }

    public boolean isReversed() {
        return reversed;
    }
}
