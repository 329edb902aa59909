/*
 * Static helpers that turn times into display text: epoch milliseconds into a Date, a count of
 * seconds into minutes and seconds, and a date into a string shortened by how close it is to
 * today.
 */
package com.selvanor.chat.http.logic.dto;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 时间转换与显示工具.
 */
public class TimeToolKit {
	/** 毫秒时间戳转Date */
	public static Date getDateTime(long timestamp) {
		return new Date(timestamp);
	}

	/** 秒数转成 "mm:ss" 形式，如 75 转成 "01:15" */
	public static String getMMSSFromSS(long seconds) {
		// Negative input is clamped to zero, so -5 gives "00:00"; minutes are not capped at 59, so
		// 3725 gives "62:05".
		long s = Math.max(0, seconds);
		return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
	}

	/**
	 * 自动缩短的时间显示：今天只显示时间，今年显示月日，更早显示年月日.
	 *
	 * @param date 时间
	 * @param mustIncludeTime 今天以外的日期是否也带上时分
	 * @param timeWithSegment 时分是否用12小时制并带上午/下午
	 */
	public static String getTimeStringAutoShort2(Date date, boolean mustIncludeTime, boolean timeWithSegment) {
		if (date == null) {
			return "";
		}
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		String timePattern = timeWithSegment ? "a h:mm" : "HH:mm";
		String datePattern;
		if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
			// Only a date in the same year and on the same day of year counts as today; it shows
			// the time alone, whatever mustIncludeTime says.
			if (c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
				return new SimpleDateFormat(timePattern).format(date);
			}
			datePattern = "MM-dd";
		} else {
			datePattern = "yyyy-MM-dd";
		}
		// With mustIncludeTime and 24-hour time, an earlier date this year formats like "03-14
		// 09:30".
		return new SimpleDateFormat(mustIncludeTime ? datePattern + " " + timePattern : datePattern).format(date);
	}

	/**
	 * 把服务端的时间（毫秒时间戳，或UTC的 "yyyy-MM-dd HH:mm:ss"）转换成本地时区下指定格式的文本.
	 * 无法解析时原样返回.
	 */
	public static String convertTimstampToDefaultTimeZone(String timestamp, String pattern) {
		if (timestamp == null || timestamp.trim().length() == 0) {
			return "";
		}
		Date date;
		try {
			// A string of digits is read as epoch milliseconds; anything else falls through to the
			// UTC date pattern.
			date = new Date(Long.parseLong(timestamp.trim()));
		} catch (NumberFormatException e) {
			try {
				SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				utc.setTimeZone(TimeZone.getTimeZone("UTC"));
				date = utc.parse(timestamp.trim());
			} catch (Exception e2) {
				// Text that fits neither form comes back exactly as given, spaces and all.
				return timestamp;
			}
		}
		SimpleDateFormat local = new SimpleDateFormat(pattern);
		local.setTimeZone(TimeZone.getDefault());
		return local.format(date);
	}
}
