/*
 * Static wrappers that forward call-related payloads to ImSender.sendData, each with its own fixed
 * numeric type code, plus uid getters. Every sender passes srcId as the destination, true as the
 * third argument and null as the fourth, and returns the int result of sendData unchanged.
 */
package app.chat.ui;

import android.content.Context;

import app.chat.ImSender;

/**
 * 功能：实时音视频相关指令的发送API方法库
 */
public abstract class CallRequestApi {
    /**
     * Type code 31 is the only value that sets this call apart from the 35, 32 and 34 senders
     * below.
     */
    public static int sendRequest31(Context context, String srcId, String data, boolean qos, int level) {
        return ImSender.sendData(srcId,
                data, true, null, 31);
    }

    public static int sendRequest35(Context context, String srcId, String data) {
        return ImSender.sendData(srcId,
                data, true, null, 35);
    }

    public static int sendRequest32(Context context, String srcId, String extra) {
        return ImSender.sendData(srcId,
                extra, true, null, 32);
    }

    public static int sendRequest34(Context context, String srcId, String extra, boolean responded, int heartbeat) {
        return ImSender.sendData(srcId,
                extra, true, null, 34);
    }

    /**
     * The uid getters return their argument unchanged.
     */
    public static String getAcceptUid(String data) {
        return data;
    }

    public static String getCancelUid(String data) {
        return data;
    }

    public static String getEndUid(String data) {
        return data;
    }

    public static String getRequestUid(String data) {
        return data;
    }
}
