/*
 * Receives the outcome of the manual-permission step started from PermissionRequester's settings
 * dialog. Success is reported to the listener as confirmed. A return from settings recomputes
 * which requested permissions are still pending and shows the settings dialog again with them.
 */
package permission;

import android.app.Activity;

import java.util.List;

import permissions.PermissionActionListener;
import permissions.PermissionResultListener;
import permissions.PermissionUtils;

class PermissionCallback implements PermissionActionListener {
    final PermissionRequester requester;
    final PermissionResultListener listener;
    final List<String> requested;
    final Activity activity;

    PermissionCallback(PermissionRequester requester, PermissionResultListener listener, List<String> requested, Activity activity) {
        this.requester = requester;
        this.listener = listener;
        this.requested = requested;
        this.activity = activity;
    }

    @Override public void onPermissionsGranted() {
        if (null == listener) {
            return;
        }

        listener.onResultConfirmed(requested, true);
    }

    @Override public void onSettingsReturned() {
        PermissionRequester.showGoToSettingsDialog(requester, activity, requested, PermissionUtils.filterPending(activity, requested), listener);
    }
}
