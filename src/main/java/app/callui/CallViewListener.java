package app.callui;

/**
 * Callbacks from the call screen for camera, microphone, peer state and finishing.
 */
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
}
