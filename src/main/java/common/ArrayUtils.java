package common;

/**
 * 数组工具
 */
public class ArrayUtils {

	/**
	 * 数组中有与 value 相等的元素时返回 true（数组为 null 时为 false）
	 */
	public static boolean contains(String[] array, String value) {
		if (array == null) {
			return false;
		}
		for (String item : array) {
			if (item == null ? value == null : item.equals(value)) {
				return true;
			}
		}
		return false;
	}
}
