/*
 * Gives ModelContent the rectangle model's name getter, so getName reflects the model each time it
 * is asked.
 */
package content;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.model.layer.BaseLayer;

import app.lottie.shape.RectangleShape;

/**
 * 矩形绘制对象：绑定所属的 LottieDrawable、图层和 {@link RectangleShape} 数据模型。
 */
public class RectangleContent extends ModelContent {

    public RectangleContent(LottieDrawable drawable, BaseLayer layer, RectangleShape model) {
        super(drawable, layer, model::getName);
    }
}
