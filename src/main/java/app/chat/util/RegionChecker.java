/*
 * Checks only the default locale's country code, compared with CN ignoring case.
 */
package app.chat.util;

import java.util.Locale;

/**
 * 根据系统地区判断是否位于中国大陆。
 */
public class RegionChecker
{
	/** @return 系统默认地区为CN时为true */
	public static boolean isChina()
	{
		return "CN".equalsIgnoreCase(Locale.getDefault().getCountry());
	}
}
