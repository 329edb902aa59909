// Stand-in for RootEncoder's ConnectChecker (RootEncoder is served only from JitPack): the
// callbacks of an RTMP connection. The app's release build knew five of them under shrunk names:
// a = onConnectionFailed, b = onConnectionStarted, c = onConnectionSuccess, e = onAuthError,
// f = onAuthSuccess.
package com.pedro.common;

public interface ConnectChecker {

    /** onConnectionFailed */
    void a(String reason);

    /** onConnectionStarted */
    void b(String url);

    /** onConnectionSuccess */
    void c();

    /** onAuthError */
    void e();

    /** onAuthSuccess */
    void f();

    void onDisconnect();

    void onNewBitrate(long bitrate);
}
