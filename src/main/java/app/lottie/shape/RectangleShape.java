package app.lottie.shape;

import content.RectangleContent;

import animatable.AnimatablePositionValue;

/**
 * RectangleShape 代表一个矩形形状，包含矩形的位置、尺寸、圆角半径，以及是否反转方向。
 * <p>
 * 每个 RectangleShape 实例都可通过 {@link #createContent(com.airbnb.lottie.g, com.airbnb.lottie.model.layer.a_2)}
 * 生成对应的矩形绘制对象 {@link RectangleContent}。
 */
public class RectangleShape implements ContentModel {

    /**
     * Immutable model whose values are set once in the constructor.
     */
    private final String name;      // 图形名字
    private final AnimatablePositionValue position; // 图形位置
    private final animatable.AnimatablePointValue size;            // 尺寸
    private final animatable.AnimatableFloatValue cornerRadius;   // 圆角半径
    private final boolean reversed;         // 是否反转

    public RectangleShape(String name, AnimatablePositionValue position, animatable.AnimatablePointValue size,
                          animatable.AnimatableFloatValue cornerRadius, boolean reversed) {
        this.name = name;
        this.position = position;
        this.size = size;
        this.cornerRadius = cornerRadius;
        this.reversed = reversed;
    }

    /**
     * Returns a new RectangleContent on every call, passing this model in.
     */
    @Override
    public content.Content createContent(com.airbnb.lottie.g d, com.airbnb.lottie.model.layer.a_2 layer) {
        return new RectangleContent(d, layer, this);
    }

    public animatable.AnimatableFloatValue getCornerRadius() {
        return cornerRadius;
    }

    public String getName() {
        return name;
    }

    public AnimatablePositionValue getPosition() {
        return position;
    }

    public animatable.AnimatablePointValue getSize() {
        return size;
    }

    public boolean isReversed() {
        return reversed;
    }

    /**
     * Only position and size appear in the text. Name, corner radius and reversed are left out, so
     * two different shapes can print alike.
     */
    @Override
    public String toString() {
        return "RectangleShape{" +
                "position=" + position +
                ", size=" + size +
                '}';
    }
}
