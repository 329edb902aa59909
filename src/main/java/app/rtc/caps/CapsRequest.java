package app.rtc.caps;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * MT61 caps op JSON 模型 + 解析 + 编码.
 *
 * <p>字段: {v, op, caps, prefer, mode, media}.
 *
 * <p>版本字段 v 写死 1.
 */
public class CapsRequest {

    /**
     * Parsing accepts only the ops "caps", "pick" and "switch"; anything else makes parse return
     * null. Unknown capability names are dropped from caps, prefer and mode rather than rejected.
     */
    private static final String TAG = "CapsRequest";

    /** 操作: caps / pick / switch */
    public String op;
    /** 支持的能力列表 */
    public List caps = new ArrayList();
    /** 首选能力 (默认空) */
    public String prefer;
    /** pick/switch 的明确选择 (默认空) */
    public String mode;
    /** 媒体类型: audio / video */
    public String media;

    /** 创建一个只含必须字段的 CapsRequest */
    public static CapsRequest forOp(String op) {
        CapsRequest r = new CapsRequest();
        r.op = op;
        r.caps = new ArrayList();
        r.media = "audio";
        return r;
    }

    /**
     * 把字符串解析为 CapsRequest. 解析失败返回 null, 调用方按"仅 RainbowAV"回落.
     *
     * @param json MT61 业务包 bodyObjStr
     * @return CapsRequest 或 null
     */
    public static CapsRequest parse(String json) {
        // A null or empty body returns null without logging; only malformed JSON reaches the catch
        // and logs.
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            org.json.JSONObject o = new org.json.JSONObject(json);
            String op = o.optString("op", "");
            if (!"caps".equals(op) && !"pick".equals(op) && !"switch".equals(op)) {
                return null;
            }
            CapsRequest req = forOp(op);
            List caps = new ArrayList();
            org.json.JSONArray arr = o.optJSONArray("caps");
            if (arr != null) {
                int i = 0;
                // Order and duplicates from the peer are kept, and unsupported entries are
                // skipped. For example ["livekit","x","rainbowav"] becomes
                // ["livekit","rainbowav"].
                while (i < arr.length()) {
                    String v = arr.optString(i, "");
                    if (isSupportedCap(v)) {
                        caps.add(v);
                    }
                    i++;
                }
            }
            req.caps = caps;

            String prefer = o.optString("prefer", "");
            req.prefer = isSupportedCap(prefer) ? prefer : null;
            String mode = o.optString("mode", "");
            req.mode = isSupportedCap(mode) ? mode : null;
            // Any media value other than exactly "video", including a missing one, becomes
            // "audio".
            req.media = "video".equals(o.optString("media", "")) ? "video" : "audio";
            return req;
        } catch (Exception e) {
            Log.w(TAG, "tryParse 失败（按仅 RainbowAV 回落）: " + e.getMessage());
            return null;
        }
    }

    /**
     * 把 CapsRequest 编码为 MT61 业务包 bodyObjStr.
     *
     * @return 编码后的 JSON 字符串；失败时返回空字符串
     */
    public String encode() {
        try {
            org.json.JSONObject o = new org.json.JSONObject();
            // Null fields are written as "" (media as "audio"), so every key is always present. A
            // failure returns "", which CapsSender checks before sending.
            o.put("v", 1);
            o.put("op", op != null ? op : "");
            o.put("caps", new org.json.JSONArray(caps != null ? caps : new ArrayList()));
            o.put("prefer", prefer != null ? prefer : "");
            o.put("mode", mode != null ? mode : "");
            o.put("media", media != null ? media : "audio");
            return o.toString();
        } catch (Exception e) {
            Log.w(TAG, "encode 失败: " + e.getMessage());
            return "";
        }
    }

    /** 当前端侧支持的能力白名单 (按 prefer 顺序: RainbowAV 优先) */
    public static List supportedCaps() {
        // A new list is built on every call, so callers may keep or modify the result.
        List caps = new ArrayList(2);
        caps.add("rainbowav");
        caps.add("livekit");
        return caps;
    }

    /** 当前端默认优先能力 */
    public static String defaultCap() {
        return "livekit";
    }

    public static boolean isSupportedCap(String cap) {
        return "rainbowav".equals(cap)
                || "livekit".equals(cap);
    }

    /**
     * 按 prefer 优先、否则按 supportedCaps 顺序挑一个共访能力.
     *
     * <p>规则:
     * <ul>
     *   <li>prefer 命中且双方共访 → prefer</li>
     *   <li>否则按对端能力列表顺序挑一个本端支持的</li>
     *   <li>都不命中 → fallback RainbowAV（保底）</li>
     * </ul>
     *
     * @param remoteCaps 对端支持的能力列表
     * @param prefer 对端首选能力（可空）
     * @return 选中的能力 ID
     */
    public static String pickCap(List remoteCaps, String prefer) {
        // A matching prefer wins over list order. Otherwise the peer's order decides. For example,
        // remote ["livekit","rainbowav"] with prefer "rainbowav" gives "rainbowav", and with
        // prefer null gives "livekit". A null or empty list gives "rainbowav".
        if (remoteCaps == null) {
            remoteCaps = new ArrayList();
        }
        if (prefer != null && prefer.length() > 0
                && remoteCaps.contains(prefer)
                && supportedCaps().contains(prefer)) {
            return prefer;
        }
        Iterator iterator = remoteCaps.iterator();
        while (iterator.hasNext()) {
            String c = (String) iterator.next();
            if (supportedCaps().contains(c)) {
                return c;
            }
        }
        return "rainbowav";
    }

    /**
     * 判断两个 uid 是否"实际"两个不同的号码：
     * trim 后非空、且非纯同号(A==A 没意义)、且两侧都是纯数字串。
     */
    public static boolean isDistinctNumeric(String a, String b) {
        // The comparison is on trimmed strings, so " 12" equals "12" but "007" and "7" count as
        // distinct. Java's \d matches ASCII digits only.
        String ta = a == null ? "" : a.trim();
        String tb = b == null ? "" : b.trim();
        if (ta.length() == 0 || tb.length() == 0) return false;
        if (ta.equals(tb)) return false;
        return ta.matches("\\d+") && tb.matches("\\d+");
    }

}
