/*
 * Builds the intent that takes a shopping entry back to the main screen.
 */
package app.mall.util;

import android.app.Activity;
import android.content.Intent;

import com.selsatec.chat.logic.main.MainActivity;

/**
 * 商城相关的Intent：购物入口回到主界面（商城在其发现页中）.
 */
public class ShoppingIntents {
	public static Intent createShoppingIntent(Activity activity) {
		// CLEAR_TOP with SINGLE_TOP brings back an existing main screen, closing screens above it,
		// instead of stacking a new one.
		return new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}
}
