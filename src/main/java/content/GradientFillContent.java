/*
 * Hands the gradient fill's name getter to ModelContent, so the reported name follows the model on
 * every call.
 */
package content;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.model.layer.BaseLayer;

import app.lottie.shape.GradientFill;

/**
 * 渐变填充绘制对象：绑定所属的 LottieDrawable、图层和 {@link GradientFill} 数据模型。
 */
public class GradientFillContent extends ModelContent {

    public GradientFillContent(LottieDrawable drawable, BaseLayer layer, GradientFill model) {
        super(drawable, layer, model::getName);
    }
}
