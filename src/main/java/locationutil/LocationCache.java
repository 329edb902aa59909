/*
 * Stores location strings in the private "location_cache" SharedPreferences, where LocationHelper
 * writes its last fix under "locationInfo"; get returns null for a key that was never written.
 */
package locationutil;

import android.content.Context;

/**
 * 位置信息的本地缓存（SharedPreferences）。
 */
public class LocationCache {
	private final static String PREFS_NAME = "location_cache";

	public static String get(Context context, String key) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
	}

	public static void put(Context context, String key, String value) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}
}
