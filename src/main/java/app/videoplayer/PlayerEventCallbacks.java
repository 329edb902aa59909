package app.videoplayer;

import io.flutter.plugins.videoplayer.PlatformPlaybackState;

/**
 * 播放器事件回调接口
 * 用于 Flutter 插件与原生播放器事件的对接
 */
public interface PlayerEventCallbacks {
    /** 播放器初始化完成时回调 */
    void onInitialized(int width, int height, long duration, int rotationDegrees);

    /** 播放状态改变时回调 */
    void onPlaybackStateChanged(PlatformPlaybackState state);

    /** 播放状态变化（播放/暂停）时回调 */
    void onIsPlayingChanged(boolean isPlaying);

    /** 播放器错误时回调 */
    void onError(String errorMessage);

    /** 自定义事件回调 */
    void onCustomEvent(String eventType, String eventKey, Object data);
}
