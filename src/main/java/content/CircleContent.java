/*
 * Passes the circle model's name getter up to ModelContent, so getName reads the shape's name on
 * each call.
 */
package content;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.model.layer.BaseLayer;

import app.lottie.shape.CircleShape;

/**
 * 圆形绘制对象：绑定所属的 LottieDrawable、图层和 {@link CircleShape} 数据模型。
 */
public class CircleContent extends ModelContent {

    public CircleContent(LottieDrawable drawable, BaseLayer layer, CircleShape model) {
        super(drawable, layer, model::getName);
    }
}
