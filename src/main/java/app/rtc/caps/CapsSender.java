/*
 * Builds MT61 negotiation messages of kind caps, pick or switch from CapsRequest and sends each
 * encoded JSON body on its own background thread through ImSender.sendData with type 61. All three
 * public methods advertise the full supported capability list and default the media to audio. They
 * then share send, which drops the request when the target UID is empty or encoding failed.
 */
package app.rtc.caps;

import android.content.Context;
import android.util.Log;

import app.chat.ImSender;

/**
 * MT61 caps 协商出站发送器. 把 CapsRequest 编码为 bodyObjStr 后在独立线程中调 ImSender.sendData 发出.
 */
public abstract class CapsSender {

    private static final String TAG = "CapsSender";

    private static void send(Context ctx, String toUid, CapsRequest req, String op) {
        if (toUid == null || toUid.length() == 0) {
            Log.w(TAG, "send" + op + " 失败：toUid 为空");
            return;
        }
        final String body = req.encode();
        // encode returns an empty string when it fails, so a length of zero means nothing is sent.
        if (body.length() == 0) {
            Log.w(TAG, "send" + op + " 失败：encode 为空");
            return;
        }
        // Each call starts its own thread, so the caller never blocks and the order between
        // separate sends is not fixed. Send failures are only logged.
        new Thread(() -> {
            try {
                int ret = ImSender.sendData(toUid, body, true, null, 61);
                Log.i(TAG, "【MT61】" + op + " 已发送 to=" + toUid + " ret=" + ret);
            } catch (Exception e) {
                Log.w(TAG, "【MT61】" + op + " 发送异常: " + e.getMessage());
            }
        }, "lk-caps-sender").start();
    }

    public static void sendCaps(Context ctx, String toUid, String media) {
        CapsRequest req = CapsRequest.forOp("caps");
        req.caps = CapsRequest.supportedCaps();
        // Only caps carries a prefer value, which is livekit from defaultCap; pick and switch
        // carry the chosen mode instead.
        req.prefer = CapsRequest.defaultCap();
        req.media = media != null ? media : "audio";
        send(ctx, toUid, req, "caps");
    }

    public static void sendPick(Context ctx, String toUid, String mode, String media) {
        CapsRequest req = CapsRequest.forOp("pick");
        req.caps = CapsRequest.supportedCaps();
        // mode is not checked here. A receiver using CapsRequest.parse turns an unsupported mode
        // into null.
        req.mode = mode;
        req.media = media != null ? media : "audio";
        send(ctx, toUid, req, "pick");
    }

    public static void sendSwitch(Context ctx, String toUid, String mode, String media) {
        CapsRequest req = CapsRequest.forOp("switch");
        req.caps = CapsRequest.supportedCaps();
        req.mode = mode;
        req.media = media != null ? media : "audio";
        send(ctx, toUid, req, "switch");
    }
}
