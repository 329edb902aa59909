/*
 * Runs the user-facing side of a permission request for PermissionFlow and PermissionUtils.
 * showDescriptionDialog starts a request in one of two ways: directly, with a delayed description
 * popup, or behind an explanation dialog. onRequestFinished ends the requesting state and hides
 * the popup. onRequestResult reports the result and then shows a toast or a dialog leading to
 * settings; the settings round trip runs through PermissionCallback, which can show that dialog
 * again. The requesting flag and the reused popup are the state these callbacks share.
 */
package permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialogs;
import com.selsatec.chat.R;

import java.util.List;

import app.chat.util.Translator;
import permissions.PermissionFlow;
import permissions.PermissionRequestListener;
import permissions.PermissionResultListener;
import permissions.PermissionUtils;

public final class PermissionRequester implements PermissionRequestListener {
    /**
     * Shared handler on the main looper, used here to post the delayed popup.
     */
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Text shown in the popup and in the explanation dialog. It is replaced for each request
     * unless givenDescription is non-empty.
     */
    private String description;
    private final String givenDescription;
    /**
     * True from showDescriptionDialog until onRequestFinished. The delayed popup is shown only
     * while it is still true.
     */
    private boolean requesting;
    /**
     * Created on first use and then reused; only its message text changes between showings.
     */
    private PopupWindow descriptionPopup;

    public PermissionRequester() {
        this(null);
    }

    public PermissionRequester(String description) {
        this.description = description;
        this.givenDescription = description;
    }

    static void showGoToSettingsDialog(PermissionRequester requester, Activity activity, List<String> requested, List<String> pendingPermissions, PermissionResultListener resultListener) {
        requester.showSettingsDialog(activity, requested, pendingPermissions, resultListener);
    }

    private void dismissDescriptionPopup() {
        if (null != descriptionPopup && descriptionPopup.isShowing()) {
            descriptionPopup.dismiss();
        }
    }

    private String getBackgroundPermissionLabel(Context context) {
        String label = "";
        // The package manager label is read only on API 30+. An empty label or an older API falls
        // back to the app's string resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            label = String.valueOf(context.getPackageManager().getBackgroundPermissionOptionLabel());
        }

        if (TextUtils.isEmpty(label)) {
            return context.getString(R.string.common_permission_background_default_option_label);
        } else {
            return label;
        }
    }

    private void showDescriptionPopupIfAlive(Activity activity, ViewGroup root) {
        if (requesting) {
            // Checked when the post runs, because the activity may have finished during the 300 ms
            // delay.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                this.showDescriptionPopup(activity, root, this.description);
            }
        }
    }

    private void showDescriptionPopup(Activity activity, ViewGroup root, String description) {
        if (descriptionPopup == null) {
            View popupView = LayoutInflater.from(activity).inflate(R.layout.permission_description_popup, root, false);
            descriptionPopup = new PopupWindow(activity);
            descriptionPopup.setContentView(popupView);
            descriptionPopup.setWidth(-1);
            descriptionPopup.setHeight(-2);
            descriptionPopup.setAnimationStyle(android.R.style.Animation_Dialog);
            // A background drawable combined with outside touchability lets a tap outside the
            // popup dismiss it.
            descriptionPopup.setBackgroundDrawable(new ColorDrawable(0));
            descriptionPopup.setTouchable(true);
            descriptionPopup.setOutsideTouchable(true);
        }

        ((TextView)descriptionPopup.getContentView().findViewById(R.id.tv_permission_description_message)).setText(description);
        descriptionPopup.showAtLocation(root, 48, 0, 0);
    }

    @Override
    public void onRequestFinished(Activity activity, List<String> requested, boolean granted, PermissionResultListener resultListener) {
        requesting = false;
        dismissDescriptionPopup();
    }

    @Override
    public void onRequestResult(Activity activity, List<String> requested, List<String> result, boolean granted, PermissionResultListener resultListener) {
        // The listener receives the raw result first, before any toast or dialog below.
        if (resultListener != null) {
            resultListener.onResult(result, granted);
        }

        // When granted is true, a result holding only ACCESS_MEDIA_LOCATION gets a toast. Any
        // other result opens the settings dialog, with result passed as the pending list.
        if (granted) {
            if (result.size() == 1 && "android.permission.ACCESS_MEDIA_LOCATION".equals(result.get(0))) {
                WidgetUtils.showToast(activity, activity.getString(R.string.common_permission_media_location_hint_fail), WidgetUtils.ToastType.WARN);
            } else {
                this.showSettingsDialog(activity, requested, result, resultListener);
            }
        } else {
            // A single background location or body sensors permission gets its own toast naming
            // the background option label, then the method returns. Everything else gets a toast
            // listing the permissions PermissionLabels reports, or a generic message when that
            // list is empty.
            if (result.size() == 1) {
                String permission = result.get(0);
                String backgroundOption = getBackgroundPermissionLabel(activity);
                if ("android.permission.ACCESS_BACKGROUND_LOCATION".equals(permission)) {
                    WidgetUtils.showToast(activity, activity.getString(R.string.common_permission_background_location_fail_hint, backgroundOption), WidgetUtils.ToastType.WARN);
                    return;
                }

                if ("android.permission.BODY_SENSORS_BACKGROUND".equals(permission)) {
                    WidgetUtils.showToast(activity, activity.getString(R.string.common_permission_background_sensors_fail_hint, backgroundOption), WidgetUtils.ToastType.WARN);
                    return;
                }
            }

            List<String> unassignable = PermissionLabels.findUnassignable(activity, result);
            WidgetUtils.showToast(activity, !unassignable.isEmpty() ? activity.getString(R.string.common_permission_fail_assign_hint, PermissionLabels.joinLabels(activity, unassignable)) : activity.getString(R.string.common_permission_fail_hint), WidgetUtils.ToastType.WARN);
        }
    }

    @Override
    public void showDescriptionDialog(Activity activity, List<String> requested, PermissionResultListener resultListener) {
        this.requesting = true;
        // The filtered list drives the generated description, and it is what the negative button
        // reports as failed.
        List<String> pendingPermissions = PermissionUtils.filterPending(activity, requested);
        // A description given at construction is kept; otherwise it is generated for each request
        // from that request's pending permissions.
        if (TextUtils.isEmpty(this.givenDescription)) {
            this.description = getDescriptionText(activity, pendingPermissions);
        }

        ViewGroup root = (ViewGroup)activity.getWindow().getDecorView();
        boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Landscape always takes the dialog path. Portrait takes it too when an ungranted manual
        // permission is requested.
        boolean directFlow = portrait;

        // Ungranted manual permissions need the explanation dialog before the request
        for (String permission : requested) {
            // MANAGE_EXTERNAL_STORAGE forces the dialog only on API 30+.
            if (PermissionUtils.isManualPermission(permission) && !PermissionUtils.isManualPermissionGranted(activity, permission) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || !TextUtils.equals("android.permission.MANAGE_EXTERNAL_STORAGE", permission))) {
                directFlow = false;
                break;
            }
        }

        if (directFlow) {
            // The request starts at once and the popup follows 300 ms later, so a request that
            // finishes before then never shows the popup.
            PermissionFlow.requestPermissions(activity, requested, this, resultListener);
            MAIN_HANDLER.postDelayed(() -> {
                this.showDescriptionPopupIfAlive(activity, root);
            }, 300L);
        } else {
            (new AlertDialogs.AlertDialogBuilder(activity)).setTitle(Translator.translate(activity, "permission_description_title")).setMessage(this.description).setCancelable(false).setPositiveButton(Translator.translate(activity, "permission_granted"), (dialog, which) -> {
                this.onPositiveClick(activity, requested, resultListener, dialog, which);
            }).setNegativeButton(Translator.translate(activity, "permission_denied"), (dialog, which) -> {
                dialog.dismiss();
                if (resultListener != null) {
                    resultListener.onResult(pendingPermissions, false);
                }

            }).show();
        }

    }

    @Override
    public void onPermissionResult(Activity activity, List<String> allowedList, List<String> requested, boolean granted, PermissionResultListener resultListener) {
        // Only forwards the confirmed outcome; no UI is shown.
        if (resultListener != null) {
            resultListener.onResultConfirmed(requested, granted);
        }

    }

    private void onPositiveClick(Activity activity, List<String> requested, PermissionResultListener resultListener, DialogInterface dialog, int which) {
        dialog.dismiss();
        PermissionFlow.requestPermissions(activity, requested, this, resultListener);
    }

    private void showSettingsDialog(Activity activity, List<String> requested, List<String> pendingPermissions, PermissionResultListener resultListener) {
        // Skipped entirely when the activity is gone, so no dialog is attached to a finishing
        // window.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            String message = null;
            List<String> unassignable = PermissionLabels.findUnassignable(activity, pendingPermissions);
            // A single background location or sensors permission that is unassignable gets a hint
            // naming the background option label. Other unassignable lists are joined into a
            // formatted message. When nothing is unassignable, a generic manual hint is used.
            if (!unassignable.isEmpty()) {
                if (pendingPermissions.size() == 1) {
                    String permission = pendingPermissions.get(0);
                    if ("android.permission.ACCESS_BACKGROUND_LOCATION".equals(permission)) {
                        message = activity.getString(R.string.common_permission_manual_assign_fail_background_location_hint, getBackgroundPermissionLabel(activity));
                    } else if ("android.permission.BODY_SENSORS_BACKGROUND".equals(permission)) {
                        message = activity.getString(R.string.common_permission_manual_assign_fail_background_sensors_hint, getBackgroundPermissionLabel(activity));
                    }
                }

                if (TextUtils.isEmpty(message)) {
                    message = Translator.formatText(activity, "permission_manual_assign_fail_format", PermissionLabels.joinLabels(activity, unassignable));
                }
            } else {
                message = Translator.translate(activity, "permission_manual_fail_hint");
            }

            (new AlertDialogs.AlertDialogBuilder(activity))
                    .setTitle(Translator.translate(activity, "permission_alert_title"))
                    .setMessage(message)
                    .setPositiveButton(Translator.translate(activity, "permission_goto_authorization"), (dialog, which) -> {
                        this.onGoToSettingsClick(activity, pendingPermissions, resultListener, requested, dialog, which);
                    }
            ).show();
        }
    }

    private void onGoToSettingsClick(Activity activity, List<String> pendingPermissions, PermissionResultListener resultListener, List<String> requested, DialogInterface dialog, int which) {
        dialog.dismiss();
        // PermissionCallback keeps the original requested list. When the user returns from
        // settings, the pending set is therefore computed again from that list rather than reused.
        PermissionUtils.requestManualPermissions(activity, pendingPermissions, new PermissionCallback(this, resultListener, requested, activity));
    }

    /**
     * Used only when no description was given at construction; overriding it changes the generated
     * text.
     */
    protected String getDescriptionText(Context context, List<String> requested) {
        return PermissionTextBuilder.buildDescription(context, requested);
    }
}
