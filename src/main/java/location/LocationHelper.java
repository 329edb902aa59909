/*
 * Gets the device's position through the platform LocationManager and reports it through
 * overridable callbacks. startLocating prefers the newest last-known fix across enabled providers
 * and otherwise registers the shared listener with each provider. Each fix passes through
 * onLocated, which converts it to an AMapLocation, stores it as JSON in LocationCache and then
 * calls onLocationRequested. stop and release unregister the listener, and release also clears the
 * last result.
 */
package location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.google.gson.Gson;

import locationutil.LocationCache;

/**
 * 设备定位助手：取设备的当前位置，结果通过子类覆盖的回调方法通知。
 * <p>
 * 先取系统已知的最近位置，没有时向可用的定位源请求一次（continuous 为 true 时持续更新）。
 * 定位成功后位置同时以JSON存入 {@link LocationCache}（键"locationInfo"），供搜索位置页面使用。
 */
public abstract class LocationHelper {
	private final static String TAG = LocationHelper.class.getSimpleName();

	private final Context context;
	/** true 表示持续定位，false 表示定位成功一次后即停止 */
	private final boolean continuous;
	private final LocationManager locationManager;
	/** 最近一次定位结果 */
	private AMapLocation lastLocation;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Removing the listener before reporting makes a one-shot helper report only the first
			// fix, even when several providers were registered.
			if (!continuous) {
				stop();
			}
			onLocated(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationHelper(Context context, boolean continuous) {
		this.context = context;
		this.continuous = continuous;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * 开始定位。
	 */
	public void startLocating() {
		try {
			Location known = null;
			boolean requested = false;
			for (String provider : locationManager.getProviders(true)) {
				Location l = locationManager.getLastKnownLocation(provider);
				// Keeps the fix with the latest timestamp, so a stale GPS fix loses to a newer
				// network fix.
				if (l != null && (known == null || l.getTime() > known.getTime())) {
					known = l;
				}
			}
			// A one-shot request is satisfied from the cache and registers no listener at all.
			if (known != null && !continuous) {
				onLocated(known);
				return;
			}
			for (String provider : locationManager.getProviders(true)) {
				// Asks for an update at most every 2000 ms, with no minimum distance, and delivers
				// the callbacks on the main thread.
				locationManager.requestLocationUpdates(provider, 2000L, 0f, listener, Looper.getMainLooper());
				requested = true;
			}
			// In continuous mode, a cached fix is reported at once while live updates are still
			// pending; with no providers, the failure callbacks fire instead.
			if (known != null) {
				onLocated(known);
			} else if (!requested) {
				fail("没有可用的定位服务");
			} else {
				onLocationMessage("正在定位...");
			}
		} catch (SecurityException e) {
			Log.w(TAG, e);
			fail("没有定位权限");
		}
	}

	private void onLocated(Location location) {
		// Plain platform Locations are wrapped so that the cache and getLastLocation always hold
		// an AMapLocation.
		lastLocation = location instanceof AMapLocation ? (AMapLocation) location : new AMapLocation(location);
		onLocationMessage("定位成功：[经" + lastLocation.getLongitude() + ", 纬" + lastLocation.getLatitude() + "]");
		try {
			LocationCache.put(context, "locationInfo", new Gson().toJson(lastLocation));
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		// The success callback runs only after the cache write, so a subclass can read
		// "locationInfo" right away; a failed write is only logged.
		onLocationRequested();
	}

	private void fail(String message) {
		onLocationMessage("定位失败：" + message);
		onError(message);
		onLocationFailed();
	}

	/**
	 * @return 最近一次定位结果，尚未定位成功时为null
	 */
	public AMapLocation getLastLocation() {
		return lastLocation;
	}

	/**
	 * 停止定位。
	 */
	public void stop() {
		locationManager.removeUpdates(listener);
	}

	/**
	 * 释放定位资源。
	 */
	public void release() {
		stop();
		lastLocation = null;
	}

	/** 定位成功 */
	protected void onLocationRequested() {
	}

	/** 定位失败，errorMessage 为失败原因 */
	protected void onError(String errorMessage) {
	}

	/** 定位失败 */
	protected void onLocationFailed() {
	}

	/** 定位过程的日志信息 */
	protected void onLocationMessage(String message) {
	}
}
