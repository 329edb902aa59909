/*
 * Base Lottie content that keeps its drawable and layer and takes its name from a supplier.
 * Subclasses only choose which model supplies the name.
 */
package content;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.model.layer.BaseLayer;

import java.util.List;
import java.util.function.Supplier;

/**
 * 绘制对象的共同部分：绑定所属的 LottieDrawable、图层，名称取自其数据模型。
 */
public abstract class ModelContent implements Content {

    private final LottieDrawable drawable;
    private final BaseLayer layer;
    private final Supplier<String> modelName;

    protected ModelContent(LottieDrawable drawable, BaseLayer layer, Supplier<String> modelName) {
        this.drawable = drawable;
        this.layer = layer;
        this.modelName = modelName;
    }

    @Override
    public String getName() {
        // The supplier is evaluated on every call rather than cached.
        return modelName.get();
    }

    /**
     * Neighbouring contents are ignored; this base keeps no reference to them.
     */
    @Override
    public void setContents(List<Content> contentsBefore, List<Content> contentsAfter) {
    }
}
