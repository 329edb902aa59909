package util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * 字符串工具：判空、数字解析（解析失败时返回默认值）、格式化。
 * 带 boolean trim 参数的判空方法在 trim 为 true 时把只含空白的字符串也当作空。
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(String s, boolean trim) {
        // With trim false, " " is not empty; with trim true it is.
        return s == null || (trim ? s.trim() : s).length() == 0;
    }

    public static boolean isBlank(String s, boolean trim) {
        return isEmpty(s, trim);
    }

    public static boolean isBlankString(String s, boolean trim) {
        return isEmpty(s, trim);
    }

    public static boolean isEmptyTrimmed(String s, boolean trim) {
        return isEmpty(s, trim);
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean isNullOrEmpty(String s, boolean trim) {
        return isEmpty(s, trim);
    }

    public static int toInt(String s) {
        return toInt(s, 0);
    }

    public static int toInt(String s, int defaultValue) {
        // E.g. toInt(" 12 ", 0) is 12. toInt("1.5", 7) and toInt("99999999999", 7) are both 7,
        // because parseInt rejects decimals and values outside the int range.
        if (isEmpty(s, true)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseInt(String s, int defaultValue) {
        return toInt(s, defaultValue);
    }

    public static int parseIntOrDefault(String s, int defaultValue) {
        return toInt(s, defaultValue);
    }

    public static int getIntValue(String s) {
        return toInt(s, 0);
    }

    public static int getIntValue(String s, int defaultValue) {
        return toInt(s, defaultValue);
    }

    public static long toLong(String s) {
        // Unlike toInt, the caller cannot choose a default: blank or unparseable text gives 0L.
        if (isEmpty(s, true)) {
            return 0L;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static long parseLong(String s) {
        return toLong(s);
    }

    public static double toDouble(String s) {
        if (isEmpty(s, true)) {
            return 0D;
        }
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0D;
        }
    }

    /**
     * 保留 scale 位小数；roundUp 为 true 时向上进位，否则四舍五入
     */
    public static double round(double value, int scale, boolean roundUp) {
        // E.g. round(1.231, 2, true) is 1.24, since UP rounds away from zero, and round(1.235, 2,
        // false) is 1.24 under HALF_UP.
        return BigDecimal.valueOf(value).setScale(scale, roundUp ? RoundingMode.UP : RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * 固定 scale 位小数的文本，例如 formatDouble(0.5, 2, false) 为 "0.50"
     */
    public static String formatDouble(double value, int scale, boolean roundUp) {
        return BigDecimal.valueOf(value).setScale(scale, roundUp ? RoundingMode.UP : RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 文件大小的可读文本，例如 formatFileSize(1536, 2) 为 "1.50 KB"
     */
    public static String formatFileSize(long bytes, int scale) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is TB. E.g. 1536 takes one
        // step to 1.5 KB, and anything larger than TB stays in TB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Plain bytes print with no decimals whatever scale is, e.g. 512 gives "512 B".
        // Locale.ROOT keeps the dot as the decimal separator.
        return String.format(Locale.ROOT, "%." + (unit == 0 ? 0 : scale) + "f %s", size, units[unit]);
    }

    public static String formatSize(long bytes, int scale) {
        return formatFileSize(bytes, scale);
    }

    /**
     * 分页数（最后一页不满也算一页）
     */
    public static int pageCount(int itemCount, int pageSize) {
        // Ceiling division: 21 items in pages of 10 gives (21 + 9) / 10 = 3. A pageSize of zero or
        // less gives 0 instead of dividing by zero.
        return pageSize <= 0 ? 0 : (itemCount + pageSize - 1) / pageSize;
    }

    /**
     * 超过 maxLength 个字符时截断
     */
    public static String truncate(String s, int maxLength) {
        // When s is longer than maxLength, maxLength must not be negative, or substring throws.
        return s == null || s.length() <= maxLength ? s : s.substring(0, maxLength);
    }

    public static boolean isJpgFileName(String fileName, boolean ignoreCase) {
        if (fileName == null) {
            return false;
        }
        String name = ignoreCase ? fileName.toLowerCase(Locale.ROOT) : fileName;
        // Only the two lowercase suffixes match, so with ignoreCase false "A.JPG" gives false.
        return name.endsWith(".jpg") || name.endsWith(".jpeg");
    }
}
