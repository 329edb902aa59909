package permissions;

/**
 * Told what happened when the user comes back from the system settings page.
 */
public interface PermissionActionListener {
    /** Every permission sent to the settings page is granted now. */
    void onPermissionsGranted();

    /** The user came back and some permissions are still not granted. */
    void onSettingsReturned();
}
