package camera.orientation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugins.camera.DartMessenger;

/**
 * Manages the device orientation on Android.
 *
 * <p>This class is able to compute the camera rotation needed to display the current frame to the
 * preview and the camera rotation needed to capture a corrected picture.
 */
public class OrientationManager {
    /** Intent filter used to determine if the right broadcast is received. */
    private static final IntentFilter ORIENTATION_CHANGE_FILTER =
            new IntentFilter("android.intent.action.CONFIGURATION_CHANGED");
    /** The activity context. */
    private final Activity activity;
    /** Callback used to notify whenever an orientation change has occurred. */
    private final DartMessenger callback;
    /**
     * Contains <code>true</code> if the camera sensor is on the front side or <code>false</code> if
     * the camera sensor is on the back side.
     */
    private final boolean frontFacing;
    /**
     * Contains the sensors physical orientation.
     *
     * <p>This value is used to help compute the appropriate camera rotation specifications for still
     * images on Android.
     */
    private final int sensorOrientation;
    /**
     * Contains the latest device orientation.
     *
     * <p>This is of type {@link PlatformChannel.DeviceOrientation}
     * and is updated using {@link #updateOrientation} every time an update is
     * received from the {@link BroadcastReceiver} registered using {@link
     * #startListening}.
     */
    private PlatformChannel.DeviceOrientation lastOrientation;
    /**
     * Broadcast receiver used to receive the orientation change broadcast.
     *
     * <p>This may be <code>null</code> if {@link #stopListening} has been invoked or if {@link
     * #startListening} has not yet been invoked.
     */
    private BroadcastReceiver receiver;

    /**
     * Private, so instances come only from create.
     */
    private OrientationManager(
            Activity activity,
            DartMessenger callback,
            boolean frontFacing,
            int sensorOrientation) {
        this.activity = activity;
        this.callback = callback;
        this.frontFacing = frontFacing;
        this.sensorOrientation = sensorOrientation;
    }

    /** Factory method for building an OrientationManager instance. */
    public static OrientationManager create(Activity activity, DartMessenger callback, boolean frontFacing, int sensorOrientation) {
        return new OrientationManager(activity, callback, frontFacing, sensorOrientation);
    }

    /** Notifies the callback with the new orientation if it differs from the previous one. */
    static void notifyIfChanged(
            PlatformChannel.DeviceOrientation newOrientation,
            PlatformChannel.DeviceOrientation previousOrientation,
            DartMessenger callback) {
        // newOrientation must be non-null. previousOrientation may be null, so the first update
        // always notifies.
        if (!newOrientation.equals(previousOrientation)) {
            callback.sendDeviceOrientationChangeEvent(newOrientation);
        }
    }

    Display getDisplay() {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }

    public PlatformChannel.DeviceOrientation getLastOrientation() {
        return lastOrientation;
    }

    /**
     * Computes the preview rotation to apply based on the last known orientation.
     */
    public int getPreviewRotation() {
        // Before startListening has run, lastOrientation is null and the value is read from the
        // current display instead.
        return computePreviewRotation(lastOrientation);
    }

    /**
     * Computes the preview rotation to apply based on the given {@code orientation}.
     *
     * @param orientation The current orientation the preview rotation should be computed for.
     * @return A camera preview rotation that can be applied.
     */
    public int computePreviewRotation(PlatformChannel.DeviceOrientation orientation) {
        // A null orientation falls back to reading the display. This is the case before the first
        // broadcast has been received.
        if (orientation == null) {
            orientation = detectOrientation();
        }

        int angle= 0;

        switch (orientation) {
            case PORTRAIT_UP:
                angle=90;
                break;
            case PORTRAIT_DOWN:
                angle=270;
                break;
            case LANDSCAPE_LEFT:
                angle=0;
                // A front camera swaps the two landscape angles.
                if (frontFacing) {
                    angle= 180;
                }
                break;
            case LANDSCAPE_RIGHT:
                angle=180;
                if (frontFacing) {
                    angle=0;
                }
                break;
            default:
                angle= 0;
                break;
        }
        // Adding 270 turns the angle back by 90 while keeping the sum non-negative. Example: back
        // camera, sensor 90, PORTRAIT_UP gives (90 + 90 + 270) % 360 = 90.
        return (angle + sensorOrientation + 270) % 360;
    }

    PlatformChannel.DeviceOrientation detectOrientation() {
        int rotation = getDisplay().getRotation();

        int orientation = activity.getResources().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // Rotation 0 or 90 counts as upright and 180 or 270 as flipped. The same split is
                // used for landscape.
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    return PlatformChannel.DeviceOrientation.PORTRAIT_UP;
                } else {
                    return PlatformChannel.DeviceOrientation.PORTRAIT_DOWN;
                }
            case Configuration.ORIENTATION_LANDSCAPE:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    return PlatformChannel.DeviceOrientation.LANDSCAPE_LEFT;
                } else {
                    return PlatformChannel.DeviceOrientation.LANDSCAPE_RIGHT;
                }
            case Configuration.ORIENTATION_UNDEFINED:
                // Fallthrough intended.
            default:
                // An undefined or unknown configuration is treated as portrait up, so this method
                // never returns null.
                return PlatformChannel.DeviceOrientation.PORTRAIT_UP;
        }
    }

    /** Computes the camera rotation to be applied to the captured picture. */
    public int getCaptureRotation() {
        return computeCaptureRotation(lastOrientation);
    }

    /**
     * Computes the camera rotation to be applied to the captured picture.
     *
     * <p>Use {@link #getCaptureRotation} if you want to compute the capture rotation using the
     * current orientation.
     *
     * @param orientation The orientation to compute the capture orientation for.
     * @return A camera capture rotation that can be applied.
     */
    public int computeCaptureRotation(PlatformChannel.DeviceOrientation orientation) {
        if (orientation == null) {
            orientation = detectOrientation();
        }

        int angle = 0;

        switch (orientation) {
            case PORTRAIT_DOWN:
                angle= 180;
                break;
            case LANDSCAPE_LEFT:
                angle= 270;
                break;
            case LANDSCAPE_RIGHT:
                angle= 90;
                break;
            case PORTRAIT_UP:
                // Fallthrough intended.
            default:
                angle= 0;
                break;
        }

        if (frontFacing) {
            // A front camera turns the other way. Adding 360 keeps the sum non-negative before the
            // modulo. Example: front camera, sensor 270, LANDSCAPE_LEFT gives (-270 + 270 + 360) %
            // 360 = 0.
            angle= angle* -1;
        }

        return (angle + sensorOrientation + 360) % 360;
    }

    /** Updates the orientation field and notifies the callback if a change has occurred. */
    void updateOrientation() {
        PlatformChannel.DeviceOrientation newOrientation = detectOrientation();

        // Notify before storing, so the comparison is made against the previous value.
        notifyIfChanged(newOrientation, lastOrientation, callback);

        lastOrientation = newOrientation;
    }

    /** Starts listening to the device's sensors or UI for orientation updates. */
    public void startListening() {
        // A second call does nothing, so the receiver is never registered twice.
        if (receiver != null) {
            return;
        }

        // Create a broadcast receiver which updates the orientation on each broadcast.
        receiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The intent is ignored. This lets startListening call onReceive directly
                        // with a null intent to set lastOrientation right after registering.
                        updateOrientation();
                    }
                };

        // Register the receiver using our static intent filter.
        activity.registerReceiver(receiver, ORIENTATION_CHANGE_FILTER);

        // Ensure we update the current orientation.
        receiver.onReceive(activity, null);
    }

    /** Stops listening to the device's sensors or UI for orientation updates. */
    public void stopListening() {
        if (receiver == null) {
            return;
        }

        // Unregisters the receiver. Clearing the field lets a later startListening register again.
        activity.unregisterReceiver(receiver);
        receiver = null;
    }
}
