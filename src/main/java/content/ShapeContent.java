package content;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.model.layer.BaseLayer;

import java.util.List;

import app.lottie.shape.ShapeContentData;

/**
 * 形状绘制对象：绑定所属的 LottieDrawable、图层和 {@link ShapeContentData} 数据模型。
 */
public class ShapeContent implements Content {

    private final LottieDrawable drawable;
    private final BaseLayer layer;
    private final ShapeContentData model;

    public ShapeContent(LottieDrawable drawable, BaseLayer layer, ShapeContentData model) {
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
