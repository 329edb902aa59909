/*
 * Immutable model of an animated rectangle. It holds a position, a size, a corner radius and a
 * reversed-direction flag. createContent passes the model itself to a new RectangleContent, which
 * reads the values through the getters.
 */
package app.lottie.shape;

import content.RectangleContent;

import animatable.AnimatablePositionValue;

/**
 * RectangleShape 代表一个矩形形状，包含矩形的位置、尺寸、圆角半径，以及是否反转方向。
 * <p>
 * 每个 RectangleShape 实例都可通过 {@link #createContent(com.airbnb.lottie.LottieDrawable, com.airbnb.lottie.model.layer.BaseLayer)}
 * 生成对应的矩形绘制对象 {@link RectangleContent}。
 */
public class RectangleShape implements ContentModel {

    private final String name;      // 图形名字
    /**
     * Position uses this project's AnimatablePositionValue, while size and cornerRadius use
     * Lottie's point and float value classes.
     */
    private final AnimatablePositionValue position; // 图形位置
    private final com.airbnb.lottie.model.animatable.AnimatablePointValue size;            // 尺寸
    private final com.airbnb.lottie.model.animatable.AnimatableFloatValue cornerRadius;   // 圆角半径
    /**
     * Records whether the rectangle's outline is built in the opposite direction, which can affect
     * trim paths and fill rules downstream.
     */
    private final boolean reversed;         // 是否反转

    public RectangleShape(String name, AnimatablePositionValue position, com.airbnb.lottie.model.animatable.AnimatablePointValue size,
                          com.airbnb.lottie.model.animatable.AnimatableFloatValue cornerRadius, boolean reversed) {
        this.name = name;
        this.position = position;
        this.size = size;
        this.cornerRadius = cornerRadius;
        this.reversed = reversed;
    }

    @Override
    public com.airbnb.lottie.animation.content.Content createContent(com.airbnb.lottie.LottieDrawable d, com.airbnb.lottie.model.layer.BaseLayer layer) {
        // Each call builds a new RectangleContent for the given drawable and layer.
        return new RectangleContent(d, layer, this);
    }

    public com.airbnb.lottie.model.animatable.AnimatableFloatValue getCornerRadius() {
        return cornerRadius;
    }

    public String getName() {
        return name;
    }

    public AnimatablePositionValue getPosition() {
        return position;
    }

    public com.airbnb.lottie.model.animatable.AnimatablePointValue getSize() {
        return size;
    }

    public boolean isReversed() {
        return reversed;
    }

    @Override
    public String toString() {
        // Only position and size appear in the output; name, cornerRadius and reversed are left
        // out.
        return "RectangleShape{" +
                "position=" + position +
                ", size=" + size +
                '}';
    }
}
