/*
 * Treats a response as successful only when it is non-null and reports success. In every other
 * case it logs the code, the returned value and the caller's class name, then returns false.
 */
package app.http;

import android.content.Context;
import android.util.Log;

import com.selvanor.framework.dto.DataFromServer;

/**
 * 服务端应答的判定
 */
public class ResponseUtils {
	private static final String TAG = ResponseUtils.class.getSimpleName();

	/**
	 * 应答表示处理成功时返回 true；失败时记录错误码和返回内容。
	 */
	public static boolean isSuccess(DataFromServer dfs, Context context) {
		if (dfs != null && dfs.isSuccess()) {
			return true;
		}
		Log.w(TAG, "服务端处理失败：" + (dfs == null ? "无应答" : "code=" + dfs.getCode() + ", returnValue=" + dfs.getReturnValue())
				+ (context == null ? "" : ", context=" + context.getClass().getSimpleName()));
		return false;
	}
}
