// Stand-in for the Flutter camera plugin's CameraProperties.
package io.flutter.plugins.camera;

public interface CameraProperties {

    Integer getSensorOrientation();

    int getLensFacing();
}
