// Stand-in for RootEncoder's CameraHelper (only the camera facing values are used).
package com.pedro.encoder.input.video;

public class CameraHelper {

    public enum Facing {
        BACK,
        FRONT
    }
}
