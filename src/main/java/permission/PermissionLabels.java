/*
 * Turns Android permission names into readable labels for the permission hints, and picks out the
 * permissions the activity does not hold yet. joinLabels maps each permission through labelOf to a
 * string resource, keeps each label once and joins the labels with a separator resource. The class
 * keeps no state, and every method is static.
 */
package permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.selsatec.chat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Readable names of permissions, for the hints and dialogs.
 */
final class PermissionLabels {

    private PermissionLabels() {
    }

    /**
     * The permissions of the list that the app still does not hold.
     */
    static List<String> findUnassignable(Activity activity, List<String> permissions) {
        List<String> unassigned = new ArrayList<>();
        // A null list gives a new empty list, not an exception.
        if (permissions == null) {
            return unassigned;
        }
        for (String permission : permissions) {
            // Only the plain runtime check is used here. The result is a new list that keeps the
            // input order.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                unassigned.add(permission);
            }
        }
        return unassigned;
    }

    /**
     * The names of the permissions, each named once, joined by commas.
     */
    static String joinLabels(Context context, List<String> permissions) {
        List<String> labels = new ArrayList<>();
        if (permissions != null) {
            for (String permission : permissions) {
                String label = context.getString(labelOf(permission));
                // The check is on the label text, not the permission, so permissions that share a
                // label show it once. Example: [ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION,
                // CAMERA] gives two labels, location and then camera, in order of first
                // appearance.
                if (!labels.contains(label)) {
                    labels.add(label);
                }
            }
        }
        // The separator comes from resources, so each locale can choose its own. An empty or null
        // list gives an empty joined string.
        return android.text.TextUtils.join(context.getString(R.string.permission_label_separator), labels);
    }

    /**
     * Several permissions share one label resource. Any name not listed falls to the "other"
     * label, so an unknown permission still gets a label.
     */
    private static int labelOf(String permission) {
        switch (permission) {
            case "android.permission.CAMERA":
                return R.string.permission_label_camera;
            case "android.permission.RECORD_AUDIO":
                return R.string.permission_label_microphone;
            case "android.permission.ACCESS_FINE_LOCATION":
            case "android.permission.ACCESS_COARSE_LOCATION":
            case "android.permission.ACCESS_BACKGROUND_LOCATION":
            case "android.permission.ACCESS_MEDIA_LOCATION":
                return R.string.permission_label_location;
            case "android.permission.READ_EXTERNAL_STORAGE":
            case "android.permission.WRITE_EXTERNAL_STORAGE":
            case "android.permission.MANAGE_EXTERNAL_STORAGE":
            case "android.permission.READ_MEDIA_IMAGES":
            case "android.permission.READ_MEDIA_VIDEO":
            case "android.permission.READ_MEDIA_AUDIO":
                return R.string.permission_label_storage;
            case "android.permission.READ_CONTACTS":
                return R.string.permission_label_contacts;
            case "android.permission.POST_NOTIFICATIONS":
                return R.string.permission_label_notifications;
            case "android.permission.SYSTEM_ALERT_WINDOW":
                return R.string.permission_label_overlay;
            case "android.permission.BODY_SENSORS":
            case "android.permission.BODY_SENSORS_BACKGROUND":
                return R.string.permission_label_sensors;
            default:
                return R.string.permission_label_other;
        }
    }
}
