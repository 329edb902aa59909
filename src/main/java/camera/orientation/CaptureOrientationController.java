package camera.orientation;

import android.app.Activity;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;

import feature.CameraFeature;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugins.camera.CameraProperties;
import io.flutter.plugins.camera.DartMessenger;

/**
 * Controller used to get & set the capture orientation.
 *
 * <p>The orientation is updated through the {@link OrientationManager}, which is created with the
 * camera's sensor orientation and lens facing.
 */
public class CaptureOrientationController extends CameraFeature {
    /** Orientation manager instance used to handle locking/unlocking of specific orientations. */
    private final OrientationManager orientationManager;
    /** Contains the camera's sensor orientation. */
    private Integer sensorOrientation = 0;
    /** Contains the locked orientation, or null when none is set. */
    private PlatformChannel.DeviceOrientation orientation;

    /**
     * Creates a new instance of the {@link CaptureOrientationController}.
     *
     * <p>When created, it will initially store the sensorOrientation and start listening to
     * orientation changes.
     *
     * @param camera The camera which the capture orientation will be updated for.
     * @param activity The reference to the activity which is using the camera.
     * @param cameraOrientationCallback The callback to trigger when the camera orientation changed.
     */
    public CaptureOrientationController(
            CameraProperties camera, Activity activity, DartMessenger cameraOrientationCallback) {
        // The sensor orientation is set before the manager is built because create takes it as an
        // int. The value is unboxed once at that point: later setSensorOrientation calls do not
        // reach the manager, and a null value would throw.
        super(camera);

        setSensorOrientation(camera.getSensorOrientation());

        // Any lens facing other than front is treated as a back camera. The constructor registers
        // a receiver with the activity, which stays registered until
        // getOrientationManager().stopListening() is called.
        this.orientationManager =
                OrientationManager.create(
                        activity,
                        cameraOrientationCallback,
                        camera.getLensFacing() == CameraMetadata.LENS_FACING_FRONT,
                        sensorOrientation);

        // Start listening to orientation changes.
        this.orientationManager.startListening();
    }

    /**
     * The reference to the {@link OrientationManager} instance.
     *
     * @return An instance of the orientation manager.
     */
    public OrientationManager getOrientationManager() {
        return orientationManager;
    }

    /**
     * Gets the locked orientation.
     *
     * @return The locked orientation, or null if none has been set.
     */
    public PlatformChannel.DeviceOrientation getOrientation() {
        return orientation;
    }

    /**
     * Sets the locked orientation.
     *
     * @param orientation The locked orientation value.
     */
    public void setOrientation(PlatformChannel.DeviceOrientation orientation) {
        // This only stores the locked value. The rotations computed by OrientationManager do not
        // read it.
        this.orientation = orientation;
    }

    /**
     * Sets the camera's sensor orientation value.
     *
     * @param sensorOrientation The camera's sensor orientation value.
     */
    public void setSensorOrientation(Integer sensorOrientation) {
        this.sensorOrientation = sensorOrientation;
    }

    /** Sets the locked orientation to {@code null}. */
    public void resetOrientation() {
        orientation = null;
    }

    @Override
    public void updateBuilder(CaptureRequest.Builder requestBuilder) {
        // No settings are applied on the builder for this feature.
    }
}
