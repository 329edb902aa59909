/*
 * Returns an unconfigured playback-capture builder bound to a media projection. The method is
 * marked for API 29 only, so callers check support first, for example with
 * PlaybackCaptureSupport.ensureAvailable.
 */
package com.valsaza.webrtc.audio;

import android.annotation.TargetApi;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.projection.MediaProjection;
import android.os.Build;

/**
 * 构造系统播放音频采集配置。
 */
final class PlaybackCaptureBuilders {

  /**
   * The private constructor keeps this class static-only.
   */
  private PlaybackCaptureBuilders() {}

  /** 以屏幕共享的 MediaProjection 创建采集配置构造器，调用方再添加要采集的音频用途。 */
  @TargetApi(Build.VERSION_CODES.Q)
  static AudioPlaybackCaptureConfiguration.Builder create(MediaProjection projection) {
    return new AudioPlaybackCaptureConfiguration.Builder(projection);
  }
}
