// Stand-in for the Flutter video_player plugin's PlatformPlaybackState (used as a type only).
package io.flutter.plugins.videoplayer;

public enum PlatformPlaybackState {
    IDLE,
    BUFFERING,
    READY,
    ENDED,
    UNKNOWN
}
