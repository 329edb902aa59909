/*
 * Starts driving directions in one of three external map apps by sending an ACTION_VIEW intent
 * whose URI scheme belongs to that app, pinned to its package name. isXxxInstalled can be checked
 * first, and NavigationPopup is the bottom sheet that lets the user pick an app, with the clicks
 * routed to the caller's listener.
 */
package locationutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.selsatec.chat.R;

/**
 * 调用第三方地图App（腾讯、百度、高德）进行路线导航。
 */
public class NavigationHelper {

	private final static String PKG_TENCENT = "com.tencent.map";
	private final static String PKG_BAIDU = "com.baidu.BaiduMap";
	private final static String PKG_GAODE = "com.autonavi.minimap";

	private static boolean isInstalled(Context context, String packageName) {
		try {
			// Flags 0 asks only whether the package exists; the call throws NameNotFoundException
			// when it is absent.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isTencentInstalled(Context context) {
		return isInstalled(context, PKG_TENCENT);
	}

	public static boolean isBaiduInstalled(Context context) {
		return isInstalled(context, PKG_BAIDU);
	}

	public static boolean isGaodeInstalled(Context context) {
		return isInstalled(context, PKG_GAODE);
	}

	private static String enc(String s) {
		// Names are URI-encoded so that spaces, "&" or "|" don't break the query; a null name
		// becomes empty.
		return s == null ? "" : Uri.encode(s);
	}

	/** 未安装对应App时 startActivity 抛出 ActivityNotFoundException，由调用者处理 */
	private static void start(Context context, String uri, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// Pinning the package stops another app from handling the scheme, and it makes an
		// uninstalled target fail rather than fall back to something else.
		intent.setPackage(packageName);
		context.startActivity(intent);
	}

	public static void navigateTencent(Context context, double fromLat, double fromLon, String fromName,
			double desLat, double desLon, String desName) {
		// Coordinates are given latitude first, as "lat,lon"; names and coordinates are passed
		// separately.
		start(context, "qqmap://map/routeplan?type=drive&from=" + enc(fromName) + "&fromcoord=" + fromLat + ","
				+ fromLon + "&to=" + enc(desName) + "&tocoord=" + desLat + "," + desLon, PKG_TENCENT);
	}

	public static void navigateBaidu(Context context, double fromLat, double fromLon, String fromName,
			double desLat, double desLon, String desName) {
		// Each end is written as name:...|latlng:lat,lon, with coord_type=gcj02 declaring the
		// coordinate system of the values given.
		start(context, "baidumap://map/direction?origin=name:" + enc(fromName) + "|latlng:" + fromLat + "," + fromLon
				+ "&destination=name:" + enc(desName) + "|latlng:" + desLat + "," + desLon
				+ "&coord_type=gcj02&mode=driving", PKG_BAIDU);
	}

	public static void navigateGaode(Context context, double fromLat, double fromLon, String fromName,
			double desLat, double desLon, String desName) {
		// Start and destination use separate slat/slon and dlat/dlon parameters; dev=0 and t=0 are
		// passed to the app as fixed values.
		start(context, "amapuri://route/plan/?slat=" + fromLat + "&slon=" + fromLon + "&sname=" + enc(fromName)
				+ "&dlat=" + desLat + "&dlon=" + desLon + "&dname=" + enc(desName) + "&dev=0&t=0", PKG_GAODE);
	}

	/**
	 * 选择导航App的底部弹出框。
	 */
	public static class NavigationPopup extends PopupWindow {

		public NavigationPopup(Activity activity, View.OnClickListener clickListener) {
			// Full width, wrapped height, and focusable (true), so the popup takes input while it
			// is shown.
			super(activity.getLayoutInflater().inflate(R.layout.chatting_location_goto_3rdnavi_dialog, null),
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			View v = getContentView();
			v.findViewById(R.id.chatting_location_goto_3rdnavi_choice_dialog_btn_tencent).setOnClickListener(clickListener);
			v.findViewById(R.id.chatting_location_goto_3rdnavi_dialog_btn_pick_baidu).setOnClickListener(clickListener);
			v.findViewById(R.id.chatting_location_goto_3rdnavi_dialog_btn_pick_gaode).setOnClickListener(clickListener);
			v.findViewById(R.id.chatting_location_goto_3rdnavi_dialog_btn_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});
			// 0xFFFFFFFF is opaque white, giving the popup a solid background.
			setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		}
	}
}
