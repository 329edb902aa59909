/*
 * Only builds an explicit Intent for the PayPal SDK payment service; starting it and adding extras
 * are left to the caller.
 */
package common;

import android.content.Context;
import android.content.Intent;

import com.paypal.android.sdk.payments.PayPalService;

/**
 * 充值页要启动的支付服务
 */
public class ServiceIntentFactory {

	public static Intent createIntent(Context context) {
		return new Intent(context, PayPalService.class);
	}
}
