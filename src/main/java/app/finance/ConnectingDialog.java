package app.finance;

import android.app.Activity;

import com.selsatec.chat.R;

import app.ui.TimedProgressDialog;

/**
 * IM socket连接时的等待Dialog.
 *
 */
public class ConnectingDialog extends TimedProgressDialog
{
	private static ConnectingDialog instance = null;

	public static ConnectingDialog getInstance(final Activity context)
	{
		// The existing instance is reused only while it is still bound to the same activity.
		if(instance == null || context == null || instance.activity != context)
			instance = new ConnectingDialog(context);
		return instance;
	}

	private ConnectingDialog(final Activity context)
	{
		// Timeout of 6000 ms.
		super(context, context.getString(R.string.login_form_connect_chat_server), 6000);
	}

}
