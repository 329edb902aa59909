/*
 * Forwards the shape data's name getter to ModelContent, so the name is read from the model at
 * each getName call.
 */
package content;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.model.layer.BaseLayer;

import app.lottie.shape.ShapeContentData;

/**
 * 形状绘制对象：绑定所属的 LottieDrawable、图层和 {@link ShapeContentData} 数据模型。
 */
public class ShapeContent extends ModelContent {

    public ShapeContent(LottieDrawable drawable, BaseLayer layer, ShapeContentData model) {
        super(drawable, layer, model::getName);
    }
}
