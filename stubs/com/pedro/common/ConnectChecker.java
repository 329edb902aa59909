// Stand-in for RootEncoder's ConnectChecker (RootEncoder is served only from JitPack): the
// callbacks of an RTMP connection.
package com.pedro.common;

public interface ConnectChecker {

    void onConnectionFailed(String reason);

    void onConnectionStarted(String url);

    void onConnectionSuccess();

    void onAuthError();

    void onAuthSuccess();

    void onDisconnect();

    void onNewBitrate(long bitrate);
}
