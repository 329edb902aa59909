package content;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.model.layer.BaseLayer;

import java.util.List;

import app.lottie.shape.CircleShape;

/**
 * 圆形绘制对象：绑定所属的 LottieDrawable、图层和 {@link CircleShape} 数据模型。
 */
public class CircleContent implements Content {

    private final LottieDrawable drawable;
    private final BaseLayer layer;
    private final CircleShape model;

    public CircleContent(LottieDrawable drawable, BaseLayer layer, CircleShape model) {
        this.drawable = drawable;
        this.layer = layer;
        this.model = model;
    }

    @Override
    public String getName() {
        return model.getName();
    }

    @Override
    public void setContents(List<Content> contentsBefore, List<Content> contentsAfter) {
    }
}
