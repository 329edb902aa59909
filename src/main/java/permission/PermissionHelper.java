/*
 * Requests fixed groups of runtime permissions (camera plus microphone, microphone, camera,
 * location) under many entry names, all routed to the private request. Results reach plain
 * Observers called with a null Observable: granted gets the requested list only when all are
 * granted, denied gets the denied list. A request already fully granted reports at once; otherwise
 * it goes through PermissionRequester's explanation dialog or straight to PermissionFlow,
 * depending on showGuide.
 */
package permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.selsatec.chat.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;

import permissions.PermissionFlow;
import permissions.PermissionResultListener;
import permissions.PermissionUtils;

/**
 * 动态权限请求：申请一组运行时权限，全部授予时通知 granted 观察者（参数为授予的权限列表），
 * 有权限被拒绝时通知 denied 观察者（参数为被拒绝的权限列表）。观察者可为 null。
 */
public final class PermissionHelper {

    /** 相机与麦克风：音视频通话、短视频、扫码、录音 */
    private static final String[] MEDIA_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * Used alike by registerCallback, checkAudioPermission and requestPermissionForVoice.
     */
    private static final String[] AUDIO_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};
    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};
    /**
     * Used by requestLocationPermission and by the three-argument public request.
     */
    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private PermissionHelper() {
    }

    public static void requestPermissions(Activity activity, Observer granted, Observer denied) {
        requestPermissions(activity, granted, denied, true);
    }

    /**
     * @param showGuide true 时请求前显示权限说明，被永久拒绝时引导去系统设置；false 时只弹系统授权框
     */
    public static void requestPermissions(Activity activity, Observer granted, Observer denied, boolean showGuide) {
        request(activity, MEDIA_PERMISSIONS, granted, denied, showGuide);
    }

    /**
     * Same as requestPermissions: camera and microphone with the guide shown.
     */
    public static void requestPermission(Activity activity, Observer granted, Observer denied) {
        requestPermissions(activity, granted, denied);
    }

    public static void registerCallback(Activity activity, Observer granted, Observer denied) {
        request(activity, AUDIO_PERMISSIONS, granted, denied, true);
    }

    public static void checkAudioPermission(Activity activity, Observer granted, Observer denied) {
        request(activity, AUDIO_PERMISSIONS, granted, denied, true);
    }

    public static void requestPermissionForVoice(Activity activity, Observer granted, Observer denied) {
        request(activity, AUDIO_PERMISSIONS, granted, denied, true);
    }

    public static void checkCameraPermission(Activity activity, Observer granted, Observer denied) {
        request(activity, CAMERA_PERMISSIONS, granted, denied, true);
    }

    public static void requestCameraPermission(Activity activity, Observer granted, Observer denied) {
        request(activity, CAMERA_PERMISSIONS, granted, denied, true);
    }

    public static void requestLocationPermission(Activity activity, Observer granted, Observer denied) {
        request(activity, LOCATION_PERMISSIONS, granted, denied, true);
    }

    public static void request(Activity activity, Observer granted, Observer denied) {
        // This public overload asks for location, not the media set; the call resolves to the
        // private five-argument request by its String[] parameter.
        request(activity, LOCATION_PERMISSIONS, granted, denied, true);
    }

    /**
     * 被拒绝权限的提示语
     */
    public static String getDeniedMessage(Context context, List<String> denied) {
        // The denied permissions are joined into labels by PermissionLabels.joinLabels and placed
        // into the permission_denied_message string.
        return context.getString(R.string.permission_denied_message, PermissionLabels.joinLabels(context, denied));
    }

    private static void request(Activity activity, String[] permissions, final Observer granted, final Observer denied, boolean showGuide) {
        // Arrays.asList is a view backed by the static array; copying keeps any change to the list
        // away from that array.
        final List<String> requested = new ArrayList<>(Arrays.asList(permissions));
        PermissionResultListener listener = new PermissionResultListener() {
            @Override public void onResult(List<String> deniedList, boolean doNotAskAgain) {
                if (denied != null) {
                    // doNotAskAgain is not passed on; the denied observer only receives the list.
                    denied.update(null, deniedList);
                }
            }

            @Override public void onResultConfirmed(List<String> grantedList, boolean allGranted) {
                // A partial grant is followed by onResult with the rest, so only a full grant counts.
                if (allGranted && granted != null) {
                    granted.update(null, grantedList);
                }
            }
        };
        // 已全部授予：直接通知，不显示任何说明
        if (PermissionUtils.filterPending(activity, requested).isEmpty()) {
            // Shows no dialog: granted receives the whole requested list and denied is not called.
            listener.onResultConfirmed(requested, true);
        } else if (showGuide) {
            new PermissionRequester().showDescriptionDialog(activity, requested, listener);
        } else {
            PermissionFlow.requestPermissions(activity, requested, null, listener);
        }
    }
}
