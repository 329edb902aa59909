/*
 * Callback surface that call logic uses to drive a call screen: camera and microphone toggles,
 * peer status, tips, switching between audio-only and video modes, and closing.
 */
package app.callui;

public interface CallViewListener {
    /**
     * 关闭本地摄像头
     **/
    void setVideoEnabled(boolean enabled);

    /**
     * 对端用户状态改变
     **/
    void onPeerStatus(String peerUid, boolean state);

    void setMicEnabled(boolean enabled);

    void finish();

    /** 显示提示信息 */
    void showTip(String tip, boolean longTime);

    /** 切换成纯音频聊天模式 */
    void switchToAudio(boolean fromPeer);

    /** 切换回音视频聊天模式 */
    void switchToVideo(boolean fromPeer);
}
