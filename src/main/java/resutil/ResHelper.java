/*
 * A static wrapper that formats a string resource with the given arguments through the context.
 */
package resutil;

import android.content.Context;

/**
 * 资源文本工具
 */
public class ResHelper {

	public static String formatString(Context context, int resId, Object... args) {
		return context.getString(resId, args);
	}
}
