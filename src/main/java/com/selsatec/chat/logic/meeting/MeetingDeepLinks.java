/*
 * Keeps at most one pending meeting room id in a shared static field. Deep links that pass the
 * scheme and host checks store their first path segment, and a later value replaces an earlier
 * one. consumePendingRoom hands the id out once and clears it.
 */
package com.selsatec.chat.logic.meeting;

import android.net.Uri;
import android.util.Log;

/**
 * 会议邀请深链接辅助：维护「待处理房间号」单一字符串（仅后进覆盖）。
 */
public abstract class MeetingDeepLinks {

    private static volatile String pendingRoomId;

    /** 写入「最近一次」邀请房间号，覆盖旧值 */
    public static synchronized void setPendingRoom(String roomId) {
        // Null or empty ids are ignored, so they never wipe out a room id that is already pending.
        if (roomId == null || roomId.isEmpty()) return;
        pendingRoomId = roomId;
        Log.d("MeetingDeepLink", "setPendingRoom: " + roomId);
    }

    /** 取出并清空待处理房间号（无则返回 null） */
    public static synchronized String consumePendingRoom() {
        String r = pendingRoomId;
        pendingRoomId = null;
        if (r != null) {
            Log.d("MeetingDeepLink", "consumePendingRoom: " + r);
        }
        return r;
    }

    public static void handleDeepLink(Uri uri) {
        if (uri == null) return;
        String scheme = uri.getScheme();
        if (!"https".equals(scheme)) {
            return;
        }
        if (!"meeting.example".equals(uri.getHost())) {
            return;
        }
        String path = uri.getPath();
        // A length of 1 or less rejects both an empty path and a bare "/".
        if (path == null || path.length() <= 1) {
            return;
        }
        // path: /{room_id}
        String roomId = path.substring(1).split("/", -1)[0];
        if (!roomId.isEmpty()) {
            setPendingRoom(roomId);
        }
    }
}
