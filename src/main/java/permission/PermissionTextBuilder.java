/*
 * Builds the permission explanation by filling a format resource with the app name first and,
 * second, the deduplicated, joined labels of the requested permissions.
 */
package permission;

import android.content.Context;

import com.selsatec.chat.R;

import java.util.List;

/**
 * The explanation shown while the permissions are asked for.
 */
final class PermissionTextBuilder {

    private PermissionTextBuilder() {
    }

    static String buildDescription(Context context, List<String> permissions) {
        return context.getString(R.string.permission_description_format,
                context.getString(R.string.app_name), PermissionLabels.joinLabels(context, permissions));
    }
}
