/*
 * Guard that throws on devices below API 29, before any playback-capture class is touched.
 */
package com.valsaza.webrtc.audio;

import android.os.Build;

/**
 * 系统播放音频采集（AudioPlaybackCapture）的可用性检查。
 */
final class PlaybackCaptureSupport {

  private PlaybackCaptureSupport() {}

  /** AudioPlaybackCapture 需要 Android 10（API 29）及以上，否则抛出 UnsupportedOperationException。 */
  static void ensureAvailable() {
    // Compares against the running device's SDK level; for example, on API 28 it throws with a
    // message ending "current=28".
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      throw new UnsupportedOperationException(
          "AudioPlaybackCapture requires API 29, current=" + Build.VERSION.SDK_INT);
    }
  }
}
