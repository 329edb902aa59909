package app.glide.file;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.Options;
import load.ResourceLoader;

import java.io.File;

/**
 * 文件加载器。
 * 总是可以处理所有传入的File，为每个File创建对应的FileFetcher。
 */
public class FileModelLoader implements ResourceLoader {

    /**
     * 检查是否可以处理此模型，模型按File处理。
     *
     * @param file 要检查的文件对象
     * @param options 配置选项
     * @return 总是返回true
     */
    @Override
    public boolean handles(Object file, Options options) {
        // The cast throws ClassCastException for any non-File model. So this either returns true
        // or throws, and never returns false.
        return canHandle((File) file, options);
    }

    /**
     * 为给定的模型构建结果，模型按File处理。
     *
     * @param file 要加载的文件
     * @param width 请求的目标宽度，以像素为单位
     * @param height 请求的目标高度，以像素为单位
     * @param options 配置选项
     * @return 包装该文件的FileFetcher
     */
    @Override
    public Resource buildLoadData(Object file, int width, int height, Options options) {
        // Same cast as in handles. The width, height and options are passed on but buildFetcher
        // does not use them.
        return buildFetcher((File) file, width, height, options);
    }

    /**
     * 构建包装给定文件的FileFetcher。
     *
     * @param file 文件对象。
     * @param width 请求的目标宽度，以像素为单位。
     * @param height 请求的目标高度，以像素为单位。
     * @param options 配置选项。
     * @return 包装该文件的FileFetcher。
     */
    public Resource buildFetcher(File file, int width, int height, Options options) {
        // Creates a new fetcher per request, and nothing is cached here.
        return new FileFetcher(file);
    }

    /**
     * 检查是否可以处理此File模型。
     * 对于文件加载器，总是返回true，接受所有File对象。
     *
     * @param model 要检查的文件对象
     * @param options 配置选项
     * @return 总是返回true
     */
    public boolean canHandle(File model, Options options) {
        return true;
    }
}
