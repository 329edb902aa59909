/*
 * Static wrapper that passes both arguments to ResponseUtils unchanged and returns its answer.
 */
package util;

import android.content.Context;

import com.selvanor.framework.dto.DataFromServer;

import app.http.ResponseUtils;

/**
 * 服务端应答是否成功，规则同 {@link ResponseUtils#isSuccess}
 */
public class ServerResultChecker {

	public static boolean isSuccess(DataFromServer dfs, Context context) {
		return ResponseUtils.isSuccess(dfs, context);
	}
}
