/*
 * Static pass-throughs to util.StringUtils for empty checks and int parsing, so both classes
 * always give the same results.
 */
package strutil;

import util.StringUtils;

/**
 * 文本判空与数字解析，与 util.StringUtils 规则相同
 */
public class TextHelper {

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isNullOrEmpty(String s, boolean trim) {
        return StringUtils.isNullOrEmpty(s, trim);
    }

    public static int toInt(String s) {
        return StringUtils.toInt(s);
    }
}
