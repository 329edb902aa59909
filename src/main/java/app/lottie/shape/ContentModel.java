/*
 * Lets a shape model create the drawable content object for the layer that holds it.
 */
package app.lottie.shape;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.animation.content.Content;
import com.airbnb.lottie.model.layer.BaseLayer;

/**
 * 动画中图形元素的数据模型，可为所在图层生成对应的绘制对象。
 */
public interface ContentModel {

    Content createContent(LottieDrawable drawable, BaseLayer layer);
}
