/*
 * Base for one camera setting that keeps the camera's properties and, each time a capture request
 * is built, writes its current value into that request.
 */
package feature;

import android.hardware.camera2.CaptureRequest;

import io.flutter.plugins.camera.CameraProperties;

/**
 * 相机的一项可配置特性（如拍摄方向）：持有相机属性，并在每次构建拍摄请求时把自己的设置写入请求。
 */
public abstract class CameraFeature {
    protected final CameraProperties cameraProperties;

    protected CameraFeature(CameraProperties cameraProperties) {
        this.cameraProperties = cameraProperties;
    }

    /**
     * 把本特性的当前设置写入拍摄请求。
     */
    public abstract void updateBuilder(CaptureRequest.Builder requestBuilder);
}
