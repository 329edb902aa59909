/*
 * A single reflection helper looks up a method declared on the given class, can make it
 * accessible, invokes it, and turns any exception into a logged warning and a null result.
 */
package reflect;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * 反射调用工具
 */
public class ReflectUtil {
	private static final String TAG = ReflectUtil.class.getSimpleName();

	/**
	 * 调用 clazz 上声明的方法（可为 protected/private）。调用失败时记录日志并返回 null。
	 *
	 * @param accessible 为 true 时先 setAccessible(true)
	 */
	public static Object invokeMethod(Class<?> clazz, Object target, String methodName, Class<?>[] paramTypes, Object[] args, boolean accessible) {
		try {
			// getDeclaredMethod sees only methods declared on clazz itself, not inherited ones.
			Method method = clazz.getDeclaredMethod(methodName, paramTypes);
			if (accessible) {
				method.setAccessible(true);
			}
			// For a static method, target may be null. A null return can mean failure, a void
			// method or a real null result.
			return method.invoke(target, args);
		} catch (Exception e) {
			Log.w(TAG, "invokeMethod " + clazz.getName() + "." + methodName + " failed", e);
			return null;
		}
	}
}
