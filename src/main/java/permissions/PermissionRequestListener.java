package permissions;

import android.app.Activity;

import java.util.List;

/**
 * The UI around a permission request: what to show before the system request, and how to report
 * its result. PermissionFlow calls it.
 */
public interface PermissionRequestListener {
    /** Called before the request: explains the permissions and then starts the request. */
    void showDescriptionDialog(Activity activity, List<String> requested, PermissionResultListener resultListener);

    /**
     * Called with the permissions granted by the request.
     *
     * @param allowedList the granted permissions
     * @param requested   the permissions reported as the outcome
     * @param granted     true when every requested permission is granted
     */
    void onPermissionResult(Activity activity, List<String> allowedList, List<String> requested, boolean granted, PermissionResultListener resultListener);

    /**
     * Called with the permissions refused by the request.
     *
     * @param result  the refused permissions
     * @param granted true when some refused permission can no longer be asked for ("don't ask again")
     */
    void onRequestResult(Activity activity, List<String> requested, List<String> result, boolean granted, PermissionResultListener resultListener);

    /** Called last, once the request is over. */
    void onRequestFinished(Activity activity, List<String> requested, boolean granted, PermissionResultListener resultListener);
}
