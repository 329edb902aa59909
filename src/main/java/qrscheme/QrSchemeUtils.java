/*
 * Builds and recognises QR texts made of a scheme prefix followed by a value. This class only
 * concatenates strings and compares them exactly, so splitting a scanned text into scheme and
 * value is left to the caller.
 */
package qrscheme;

/**
 * 2维码内容的业务标识（scheme）工具：2维码文本 = scheme + 值。
 * <p>
 * 个人名片的值是用户uid；群聊邀请的值是“群id_邀请人uid”。
 */
public class QrSchemeUtils {
    /** 个人名片（加好友） */
    public static final String USER_SCHEME = "demoapp://add_user/";
    /** 群聊邀请（加入群聊） */
    public static final String GROUP_SCHEME = "demoapp://join_group/";
    /** 群二维码页、群邀请页生成的入群链接，值为群id */
    public static final String[] GROUP_LINK_PREFIXES = {"exampleapp://group/join?gid=", "samplechat://group/join?gid="};

    /**
     * This is an exact equality test, so pass just the prefix, not the whole QR text.
     */
    public static boolean isUserScheme(String scheme) {
        return USER_SCHEME.equals(scheme);
    }

    public static boolean isGroupScheme(String scheme) {
        return GROUP_SCHEME.equals(scheme);
    }

    public static String buildQrString(String scheme, String value) {
        return scheme + value;
    }

    /**
     * 群聊邀请2维码：带上邀请人uid，扫码入群时据此记录邀请人。
     */
    public static String buildGroupQrString(String gid, String inviterUid) {
        // Example: gid "g1" and inviter "u9" give GROUP_SCHEME + "g1_u9". The first "_" only
        // splits the two apart if the gid itself holds none.
        return GROUP_SCHEME + gid + "_" + inviterUid;
    }
}
