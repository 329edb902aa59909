/*
 * Single point for REST calls to the server. getInstance lazily creates one provider that holds
 * one HttpService. sendToServer adds the current token to the request, POSTs it as UTF-8 JSON to
 * the rest_post endpoint and parses the reply with Gson. Every error path returns a default failed
 * DataFromServer instead of throwing.
 */
package com.selsatec.chat.network.http;

import android.util.Log;

import com.google.gson.Gson;
import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.config.AppComponents;
import app.config.AppConfig;

/**
 * REST服务的提供者：把 DataFromClient 以JSON形式POST到 AppConfig.serverBaseUrl + "rest_post"，
 * 并把应答解析为 DataFromServer。当前登录用户的token随请求一起发送.
 */
public class HttpServiceProvider {
	private final static String TAG = HttpServiceProvider.class.getSimpleName();

	private static HttpServiceProvider instance = null;

	private final HttpService service = new HttpService();

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized HttpServiceProvider getInstance() {
		if (instance == null) {
			instance = new HttpServiceProvider();
		}
		return instance;
	}

	public HttpService getService() {
		return service;
	}

	public static class HttpService {
		/**
		 * 发送请求并返回服务端应答。网络或解析出错时返回 DataFromServer.createDefaultFailed().
		 */
		public DataFromServer sendToServer(DataFromClient dfc) {
			String token = AppComponents.getCurrentToken();
			// A null token or the literal "N/A" counts as not logged in, and then dfc keeps
			// whatever token it already had.
			if (token != null && !"N/A".equals(token)) {
				dfc.setToken(token);
			}
			HttpURLConnection conn = null;
			try {
				Gson gson = new Gson();
				conn = (HttpURLConnection) new URL(AppConfig.serverBaseUrl + "rest_post").openConnection();
				conn.setConnectTimeout(AppConfig.requestTimeoutMs);
				conn.setReadTimeout(AppConfig.requestTimeoutMs);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream os = conn.getOutputStream()) {
					os.write(gson.toJson(dfc).getBytes(StandardCharsets.UTF_8));
				}
				// Any status other than 200, including other 2xx codes, counts as a failure and
				// the body is not read.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.w(TAG, "REST请求失败，HTTP " + conn.getResponseCode());
					return DataFromServer.createDefaultFailed();
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try (InputStream is = conn.getInputStream()) {
					byte[] buf = new byte[4096];
					int n;
					// The whole reply is buffered first so it can be decoded as UTF-8 in a single
					// step.
					while ((n = is.read(buf)) > 0) {
						bos.write(buf, 0, n);
					}
				}
				DataFromServer dfs = gson.fromJson(new String(bos.toByteArray(), StandardCharsets.UTF_8), DataFromServer.class);
				// Gson returns null for an empty body, and that case also becomes the default
				// failure.
				return dfs != null ? dfs : DataFromServer.createDefaultFailed();
			} catch (Exception e) {
				Log.w(TAG, "REST请求出错：" + e.getMessage(), e);
				return DataFromServer.createDefaultFailed();
			} finally {
				// The connection is released on every path, including the early returns.
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
}
