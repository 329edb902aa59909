/*
 * Trims the scanned text, then tests the group-link prefixes, then the position of "://" and of
 * the last slash; ParsedQr only holds the two resulting strings.
 */
package util;

import qrscheme.QrSchemeUtils;

/**
 * 解析扫到的2维码文本：拆成业务标识 scheme 和值。
 * <p>
 * 群二维码页、群邀请页生成的入群链接（值为群id）统一解析为群聊邀请 scheme；其它“xxx://.../值”形式的文本
 * 以最后一个“/”为界拆分；不含“://”的文本没有 scheme。
 */
public class QRParser {

    public static ParsedQr parse(String text) {
        // Null input gives a result whose scheme and value are both null.
        if (text == null)
            return new ParsedQr(null, null);
        String s = text.trim();
        for (String prefix : QrSchemeUtils.GROUP_LINK_PREFIXES) {
            if (s.startsWith(prefix))
                return new ParsedQr(QrSchemeUtils.GROUP_SCHEME, s.substring(prefix.length()));
        }
        int schemeEnd = s.indexOf("://");
        // Text that lacks "://", or that starts with it (index 0), has no scheme, and the trimmed
        // text becomes the value.
        if (schemeEnd <= 0)
            return new ParsedQr(null, s);
        int slash = s.lastIndexOf('/');
        if (slash < schemeEnd + 3)
            return new ParsedQr(s, "");
        return new ParsedQr(s.substring(0, slash + 1), s.substring(slash + 1));
    }

    public static class ParsedQr {
        private final String scheme;
        private final String value;

        public ParsedQr(String scheme, String value) {
            this.scheme = scheme;
            this.value = value;
        }

        public String getScheme() {
            return scheme;
        }

        public String getValue() {
            return value;
        }
    }
}
