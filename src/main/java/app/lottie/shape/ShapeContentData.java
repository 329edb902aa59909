/*
 * Immutable model of a shape element. It holds a name, an animatable position and size, and
 * reversed and hidden flags. createContent passes the model itself to a new ShapeContent, which
 * reads these values through the getters.
 */
package app.lottie.shape;

import animatable.AnimatablePositionValue;

/**
 * ShapeContentData 描述动画中的一个形状元素的数据。
 * <p>
 * 每个形状数据包含名称、位置、大小以及反转和隐藏标志。
 */
public class ShapeContentData implements ContentModel {

    private final String name;      // 图形名字
    /**
     * Uses this project's position value type, while size uses Lottie's AnimatablePointValue.
     */
    private final AnimatablePositionValue position; // 图形位置
    private final com.airbnb.lottie.model.animatable.AnimatablePointValue size;            // 图形尺寸
    private final boolean reversed;         // 是否反转方向
    private final boolean hidden;           // 是否隐藏

    public ShapeContentData(String name, AnimatablePositionValue position, com.airbnb.lottie.model.animatable.AnimatablePointValue size,
                            boolean reversed, boolean hidden) {
        this.name = name;
        this.position = position;
        this.size = size;
        this.reversed = reversed;
        this.hidden = hidden;
    }

    @Override
    public com.airbnb.lottie.animation.content.Content createContent(com.airbnb.lottie.LottieDrawable drawable, com.airbnb.lottie.model.layer.BaseLayer layer) {
        // Each call yields a new ShapeContent for the given drawable and layer.
        return new content.ShapeContent(drawable, layer, this);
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

    public boolean isHidden() {
        return hidden;
    }

    public boolean isReversed() {
        return reversed;
    }
}
