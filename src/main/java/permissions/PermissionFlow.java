package permissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one runtime permission request: special permissions go through their settings page
 * first, the others through the system dialog (asked by a headless fragment, so any activity
 * can be used). The outcome goes to the request listener, or straight to the result listener
 * when there is none.
 */
public final class PermissionFlow {

    private static final String FRAGMENT_TAG = "permissions.PermissionFlow";
    private static final int REQUEST_CODE = 1025;

    private PermissionFlow() {
    }

    public static void requestPermissions(final Activity activity, final List<String> requested, final PermissionRequestListener requestListener, final PermissionResultListener resultListener) {
        List<String> manual = new ArrayList<>();
        for (String permission : PermissionUtils.filterPending(activity, requested)) {
            if (PermissionUtils.isManualPermission(permission)) {
                manual.add(permission);
            }
        }
        if (manual.isEmpty()) {
            requestRuntime(activity, requested, requestListener, resultListener);
            return;
        }
        // The runtime request follows the return from settings, granted there or not.
        PermissionUtils.requestManualPermissions(activity, manual, new PermissionActionListener() {
            @Override public void onPermissionsGranted() {
                requestRuntime(activity, requested, requestListener, resultListener);
            }

            @Override public void onSettingsReturned() {
                requestRuntime(activity, requested, requestListener, resultListener);
            }
        });
    }

    private static void requestRuntime(Activity activity, List<String> requested, PermissionRequestListener requestListener, PermissionResultListener resultListener) {
        List<String> runtime = new ArrayList<>();
        for (String permission : PermissionUtils.filterPending(activity, requested)) {
            if (!PermissionUtils.isManualPermission(permission)) {
                runtime.add(permission);
            }
        }
        if (runtime.isEmpty()) {
            finish(activity, requested, new ArrayList<String>(), requestListener, resultListener);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.requested = requested;
        fragment.runtime = runtime;
        fragment.requestListener = requestListener;
        fragment.resultListener = resultListener;
        FragmentManager fragmentManager = activity.getFragmentManager();
        fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Reports the state of every requested permission: granted before, or just granted by the
     * system dialog.
     */
    static void finish(Activity activity, List<String> requested, List<String> justGranted, PermissionRequestListener requestListener, PermissionResultListener resultListener) {
        List<String> denied = PermissionUtils.filterPending(activity, requested);
        denied.removeAll(justGranted);
        List<String> granted = new ArrayList<>(requested);
        granted.removeAll(denied);
        boolean allGranted = denied.isEmpty();
        // A refused permission whose dialog may no longer be shown can only be granted in settings.
        boolean doNotAskAgain = false;
        for (String permission : denied) {
            if (PermissionUtils.isManualPermission(permission) || !activity.shouldShowRequestPermissionRationale(permission)) {
                doNotAskAgain = true;
                break;
            }
        }
        if (requestListener != null) {
            if (!granted.isEmpty()) {
                requestListener.onPermissionResult(activity, granted, requested, allGranted, resultListener);
            }
            if (!allGranted) {
                requestListener.onRequestResult(activity, requested, denied, doNotAskAgain, resultListener);
            }
            requestListener.onRequestFinished(activity, requested, allGranted, resultListener);
        } else if (resultListener != null) {
            if (!granted.isEmpty()) {
                resultListener.onResultConfirmed(granted, allGranted);
            }
            if (!allGranted) {
                resultListener.onResult(denied, doNotAskAgain);
            }
        }
    }

    /**
     * Asks the system for the runtime permissions once it is attached, and reports back when the
     * answer arrives.
     */
    public static class RequestFragment extends Fragment {
        List<String> requested;
        List<String> runtime;
        PermissionRequestListener requestListener;
        PermissionResultListener resultListener;

        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (runtime == null) {
                // Recreated by the system without its request: nothing to report to.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(runtime.toArray(new String[0]), REQUEST_CODE);
        }

        @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || requested == null) {
                return;
            }
            List<String> justGranted = new ArrayList<>();
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    justGranted.add(permissions[i]);
                }
            }
            Activity activity = getActivity();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            finish(activity, requested, justGranted, requestListener, resultListener);
            requested = null;
        }
    }
}
