package permissions;

import java.util.List;

/**
 * Receives the outcome of a runtime permission request.
 */
public interface PermissionResultListener {
    /**
     * Some permissions were refused.
     *
     * @param denied        the permissions still not granted
     * @param doNotAskAgain true when at least one of them can only be granted in the system settings
     */
    void onResult(List<String> denied, boolean doNotAskAgain);

    /**
     * Some or all permissions were granted.
     *
     * @param granted    the granted permissions
     * @param allGranted true when every requested permission is granted
     */
    void onResultConfirmed(List<String> granted, boolean allGranted);
}
