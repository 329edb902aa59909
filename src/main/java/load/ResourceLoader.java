/*
 * Contract for a loader that says whether it supports a model and builds the Glide Resource for
 * that model at a given size.
 */
package load;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

/**
 * 资源加载器：判断能否处理给定的模型，并为它构建加载结果。
 */
public interface ResourceLoader {

    boolean handles(Object model, Options options);

    Resource buildLoadData(Object model, int width, int height, Options options);
}
