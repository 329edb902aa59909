/*
 * Recognizes cloud meeting messages. parse accepts JSON content only when its kind equals KIND and
 * its meetingId is exactly eight digits. meetingId returns that id, and findMeetingId picks the
 * first standalone eight-digit number out of free text.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 云会议消息（type = 11, kind = {@link #KIND}）的解析。
 *
 * content 形如 {"kind":KIND,"meetingId":"12345678"}。
 */
public final class MeetingMessage {

    public static final int TYPE = 11;
    public static final String KIND = "drixpay_meeting_card_v1";

    /**
     * The look-arounds reject digits inside a longer run: "room 12345678." yields 12345678, while
     * "1234567890" yields nothing.
     */
    private static final Pattern MEETING_ID_PATTERN = Pattern.compile("(?<!\\d)(\\d{8})(?!\\d)");

    private MeetingMessage() {
    }

    public static boolean isValidMeetingId(String meetingId) {
        // matches needs the whole string to be eight digits, so "1234567" and " 12345678" both
        // fail.
        return meetingId != null && meetingId.matches("\\d{8}");
    }

    public static String findMeetingId(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        Matcher matcher = MEETING_ID_PATTERN.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * @return 若消息为会议消息则返回会议号，否则 null。
     */
    public static String meetingId(String content) {
        JSONObject payload = parse(content);
        return payload == null ? null : payload.getString("meetingId");
    }

    /**
     * 校验并解析会议消息内容。
     *
     * @return 解析成功返回 JSONObject，非法返回 null。
     */
    public static JSONObject parse(String content) {
        if (content == null || content.isEmpty()) {
            return null;
        }
        try {
            JSONObject payload = JSON.parseObject(content);
            if (payload == null) {
                return null;
            }
            if (!KIND.equals(payload.getString("kind"))) {
                return null;
            }
            String meetingId = payload.getString("meetingId");
            if (!isValidMeetingId(meetingId)) {
                return null;
            }
            return payload;
        } catch (Exception e) {
            return null;
        }
    }
}
