/*
 * Builds photo-related strings: a server URL naming a photo file of the local user, and the local
 * photo cache directory path, with or without a trailing slash. Each returns null when its input
 * is unavailable, and getPhotoCacheDirWithSeparator passes on the null it gets from
 * getPhotoCacheDirPath.
 */
package com.selsatec.chat.logic.profile.photo;

import android.content.Context;

import com.selsatec.chat.MyApplication;

import java.io.File;

import app.config.AppConfig;
import app.chat.util.CommonUtils;

public abstract class PhotoFiles {
	/**
	 * 拼接指定照片的远程访问URL，未取得本地用户信息时返回null。
	 * 
	 * @param context Context
	 * @param fileName String
	 * @return String
	 */
	public static String getPhotoDeleteUrl(Context context, String fileName) {
		if (MyApplication.getApp(context).getAppHelper().getLocalUserInfo() != null)
			return AppConfig.binaryDownloadUrl
					+ "?action=photo_d" + "&user_uid="
					+ MyApplication.getApp(context).getAppHelper().getLocalUserInfo().getUser_uid()
					+ "&file_name=" + fileName;
		return null;
	}

	/**
	 * 获得照片缓存文件夹，缓存目录不存在时返回null。
	 * 
	 * @return String
	 */
	public static String getPhotoCacheDirPath(Context context) {
		File d = CommonUtils.getDefaultCacheDir();

		if (d != null && d.exists()) {
			// The cache subfolder value is joined straight onto the absolute path, and no
			// separator is added here.
			return d.getAbsolutePath() + AppConfig.photoCacheDir;
		}
		return null;
	}

	/**
	 * 获得照片缓存文件夹，并在末尾加上分隔符。
	 * 
	 * @return String
	 */
	public static String getPhotoCacheDirWithSeparator(Context context) {
		String d = getPhotoCacheDirPath(context);

		if (d == null) {
			return null;
		}

		return d + "/";
	}
}
