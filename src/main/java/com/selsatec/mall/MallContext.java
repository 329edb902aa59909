/*
 * Process-wide mall state, created once by the first get call. Login state and uid are read live
 * from the app's local user info, never cached. Connection sends requests through the shared REST
 * provider and turns row data from JSON text into lists of string vectors. Devices looks up
 * products by device_id.
 */
package com.selsatec.mall;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.main.LoginFlutterActivity;
import com.selsatec.chat.network.http.HttpServiceProvider;
import com.selsatec.mall.logic.shop.ShopCart;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromClient;
import com.selvanor.framework.dto.DataFromServer;
import com.selvanor.mall.shop.dto.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * 商城上下文：当前用户（登录状态、uid、到服务端的连接）、商品目录和购物车，整个应用一份.
 */
public class MallContext {
	private static MallContext instance = null;

	private final Context appContext;
	private final Connection connection = new Connection();
	private final ShopCart cart = new ShopCart();
	private final Devices devices = new Devices();

	private MallContext(Context context) {
		// Keeps the application context so that the singleton never holds on to an activity.
		this.appContext = context.getApplicationContext();
	}

	/**
	 * Only the first caller's context is used; later arguments are ignored.
	 */
	public static synchronized MallContext get(Context context) {
		if (instance == null) {
			instance = new MallContext(context);
		}
		return instance;
	}

	private UserEntity localUser() {
		return MyApplication.getInstance().getAppHelper().getLocalUserInfo();
	}

	/**
	 * Logged in simply means the local user info is non-null.
	 */
	public boolean isLoggedIn() {
		return localUser() != null;
	}

	public String getUserUid() {
		UserEntity u = localUser();
		return u == null ? null : u.getUser_uid();
	}

	/**
	 * 未登录时打开登录界面.
	 */
	public void login(Activity activity) {
		activity.startActivity(LoginFlutterActivity.createIntent(activity));
	}

	public Connection getConnection() {
		return connection;
	}

	public ShopCart getCart() {
		return cart;
	}

	public Devices getDevices() {
		return devices;
	}

	/**
	 * 到服务端的连接：请求经 REST 服务发送，应答中的行数据（JSON 二维数组）转为 ArrayList<Vector<String>>.
	 */
	public static class Connection {
		public DataFromServer sendRequest(DataFromClient dfc) {
			DataFromServer dfs = HttpServiceProvider.getInstance().getService().sendToServer(dfc);
			// Only a successful reply whose value is a String is converted; failures and other
			// value types pass through unchanged.
			if (dfs.isSuccess() && dfs.getReturnValue() instanceof String) {
				JsonElement e = JsonParser.parseString((String) dfs.getReturnValue());
				ArrayList<Vector<String>> rows = new ArrayList<Vector<String>>();
				// A string that is not a JSON array becomes an empty row list. Each row must
				// itself be an array; "[[\"1\",\"a\"],[\"2\",null]]" gives two rows, the second
				// holding "2" and null.
				if (e.isJsonArray()) {
					for (JsonElement row : (JsonArray) e) {
						Vector<String> cols = new Vector<String>();
						for (JsonElement col : row.getAsJsonArray()) {
							cols.add(col.isJsonNull() ? null : col.getAsString());
						}
						rows.add(cols);
					}
				}
				dfs.setReturnValue(rows);
			}
			return dfs;
		}
	}

	/**
	 * 商品目录（按 device_id 查找）.
	 */
	public static class Devices {
		private final Map<String, Device> devices = new HashMap<String, Device>();

		/**
		 * Returns null for an unknown device id.
		 */
		public Device getDevice(String deviceId) {
			return devices.get(deviceId);
		}
	}
}
