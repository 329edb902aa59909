/*
 * Sends one local file, plus optional text fields, as a multipart/form-data POST and reports
 * success only for HTTP 200. upload writes each parameter as its own form part, then the file part
 * named "file", then the closing boundary. uploadFile takes the same arguments in a different
 * order and forwards them.
 */
package com.selsatec.chat.network.http;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.config.AppConfig;

/**
 * 文件上传：以 multipart/form-data 方式把一个文件及附带参数POST到指定的上传地址.
 */
public class HttpUploader {
	private final static String TAG = HttpUploader.class.getSimpleName();

	/**
	 * 上传文件.
	 *
	 * @param uploadUrl 上传地址
	 * @param fileName 文件名
	 * @param filePath 本地文件的绝对路径
	 * @param params 附带的参数
	 * @return 服务端返回HTTP 200时为true
	 */
	public static boolean upload(String uploadUrl, String fileName, String filePath, HashMap<String, String> params) {
		// A boundary that changes with the time, such as "----upload" followed by the current
		// milliseconds, separates the parts.
		String boundary = "----upload" + System.currentTimeMillis();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
			conn.setConnectTimeout(AppConfig.requestTimeoutMs);
			conn.setReadTimeout(AppConfig.requestTimeoutMs);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
				if (params != null) {
					for (Map.Entry<String, String> e : params.entrySet()) {
						// For params {a=1} this writes "--B", then the header line, a blank line,
						// "1" and CRLF.
						out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
								+ "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
					}
				}
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				// The file is streamed in 8 KB chunks, so it is never held in memory whole.
				try (InputStream in = new FileInputStream(new File(filePath))) {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
				}
				// The leading CRLF ends the file data, and the trailing "--" marks the end of the
				// whole body.
				out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			}
			// The status is read only after the body stream is closed, once the request is
			// complete.
			int code = conn.getResponseCode();
			Log.d(TAG, "上传" + fileName + "完成，HTTP " + code);
			// Only 200 counts; 201 or a redirect returns false.
			return code == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			Log.w(TAG, "上传" + fileName + "失败：" + e.getMessage(), e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 上传文件（参数顺序：本地路径、文件名、上传地址）.
	 */
	public static boolean uploadFile(String filePath, String fileName, String uploadUrl, HashMap params) {
		return upload(uploadUrl, fileName, filePath, params);
	}
}
