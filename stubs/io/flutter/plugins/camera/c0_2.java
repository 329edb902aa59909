// Stand-in for the Flutter camera plugin's CameraProperties, under the shrunk name the app's
// release build knew it by (m() = getSensorOrientation()).
package io.flutter.plugins.camera;

public interface c0_2 {

    Integer m();

    int getLensFacing();
}
