/*
 * Click listener for the unrecoverable-error dialog: whichever button is pressed, it calls
 * LoginHelper.logout with the stored context and logs any exception instead of letting it
 * propagate.
 */
package app.chat.util;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import app.finance.LoginHelper;

class ErrorDialogClickListener implements DialogInterface.OnClickListener {
    final Context ctx;

    ErrorDialogClickListener(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            LoginHelper.logout(ctx, true, null);
        } catch (Exception e) {
            Log.e(CommonUtils.TAG, e.getMessage(), e);
        }
    }
}
