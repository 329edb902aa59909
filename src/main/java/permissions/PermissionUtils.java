/*
 * Checks whether permissions are granted and sends the user to a system settings page for the
 * special permissions that no runtime dialog can grant. isManualPermission marks five such
 * permissions, and isManualPermissionGranted asks the matching system API for each one.
 * filterPending uses both to keep only the permissions not granted yet. requestManualPermissions
 * registers an application-wide lifecycle callback before it starts the settings intent, so it can
 * catch the moment the same activity resumes. When that happens it re-checks the permissions and
 * tells the listener. The set of names here must agree with the switches in
 * isManualPermissionGranted and createSettingsIntent.
 */
package permissions;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Permission checks, and the trip to the system settings page for permissions that cannot be
 * asked for in a dialog.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    /**
     * Special permissions: granted by the user on a settings page, never through the runtime dialog.
     */
    public static boolean isManualPermission(String permission) {
        // The match is on exact strings, and a null argument returns false. A name added here but
        // not to the two switches below is checked with checkSelfPermission and opens the general
        // app-details page.
        return "android.permission.SYSTEM_ALERT_WINDOW".equals(permission)
                || "android.permission.MANAGE_EXTERNAL_STORAGE".equals(permission)
                || "android.permission.WRITE_SETTINGS".equals(permission)
                || "android.permission.REQUEST_INSTALL_PACKAGES".equals(permission)
                || "android.permission.SCHEDULE_EXACT_ALARM".equals(permission);
    }

    public static boolean isManualPermissionGranted(Activity activity, String permission) {
        switch (permission) {
            case "android.permission.SYSTEM_ALERT_WINDOW":
                return Settings.canDrawOverlays(activity);
            case "android.permission.MANAGE_EXTERNAL_STORAGE":
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager();
            case "android.permission.WRITE_SETTINGS":
                return Settings.System.canWrite(activity);
            case "android.permission.REQUEST_INSTALL_PACKAGES":
                return activity.getPackageManager().canRequestPackageInstalls();
            case "android.permission.SCHEDULE_EXACT_ALARM":
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                        || ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
            default:
                // filterPending never reaches this branch, because it calls this method only for
                // manual permissions. Other callers get the ordinary runtime check.
                return isGranted(activity, permission);
        }
    }

    /**
     * The permissions of the list that are not granted yet.
     */
    public static List<String> filterPending(Activity activity, List<String> permissions) {
        List<String> pending = new ArrayList<>();
        // permissions must not be null. The result is a new list in input order, and duplicate
        // entries are kept.
        for (String permission : permissions) {
            boolean granted = isManualPermission(permission)
                    ? isManualPermissionGranted(activity, permission) : isGranted(activity, permission);
            if (!granted) {
                pending.add(permission);
            }
        }
        return pending;
    }

    /**
     * This is the ordinary runtime check that filterPending and the default branch above share.
     */
    static boolean isGranted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the settings page where the permissions can be granted. When the user comes back,
     * the listener hears whether all of them are granted now.
     */
    public static void requestManualPermissions(final Activity activity, final List<String> permissions, final PermissionActionListener listener) {
        // The return from the settings page shows up only as this activity resuming, so the hook
        // has to sit on the Application.
        final Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity resumed) {
                // Resume events from any other activity are ignored.
                if (resumed != activity) {
                    return;
                }
                // The callback unregisters before it calls the listener, so it fires at most once,
                // and a listener that starts a new request gets a fresh callback.
                application.unregisterActivityLifecycleCallbacks(this);
                // Every permission passed in is checked again. onPermissionsGranted is called only
                // when all of them are now granted, and otherwise onSettingsReturned.
                if (filterPending(activity, permissions).isEmpty()) {
                    listener.onPermissionsGranted();
                } else {
                    listener.onSettingsReturned();
                }
            }

            // If the activity is destroyed before it resumes, the callback is removed and the
            // listener is never called.
            @Override public void onActivityDestroyed(Activity destroyed) {
                if (destroyed == activity) {
                    application.unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override public void onActivityCreated(Activity a, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle outState) { }
        });
        // This runs after registration, so the resume that follows the return from settings is
        // caught.
        activity.startActivity(createSettingsIntent(activity, permissions));
    }

    private static Intent createSettingsIntent(Activity activity, List<String> permissions) {
        // The package: URI points the settings page at this app.
        Uri packageUri = Uri.parse("package:" + activity.getPackageName());
        String action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
        // A single special permission has a settings page of its own.
        if (permissions.size() == 1) {
            // Example: [SYSTEM_ALERT_WINDOW] opens the overlay page, while [SYSTEM_ALERT_WINDOW,
            // WRITE_SETTINGS] or any unknown single name keeps the app-details page.
            switch (permissions.get(0)) {
                case "android.permission.SYSTEM_ALERT_WINDOW":
                    action = Settings.ACTION_MANAGE_OVERLAY_PERMISSION;
                    break;
                case "android.permission.MANAGE_EXTERNAL_STORAGE":
                    action = Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION;
                    break;
                case "android.permission.WRITE_SETTINGS":
                    action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                    break;
                case "android.permission.REQUEST_INSTALL_PACKAGES":
                    action = Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES;
                    break;
                case "android.permission.SCHEDULE_EXACT_ALARM":
                    action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM;
                    break;
                default:
                    break;
            }
        }
        return new Intent(action, packageUri);
    }
}
