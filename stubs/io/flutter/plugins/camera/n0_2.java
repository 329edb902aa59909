// Stand-in for the Flutter camera plugin's DartMessenger, under the shrunk name the app's release
// build knew it by (l() = sendDeviceOrientationChangeEvent): tells the Dart side of the camera
// channel that the device orientation changed.
package io.flutter.plugins.camera;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class n0_2 {

    private final MethodChannel channel;

    public n0_2(MethodChannel channel) {
        this.channel = channel;
    }

    public void l(PlatformChannel.DeviceOrientation orientation) {
        Map<String, Object> args = new HashMap<>();
        args.put("orientation", serialize(orientation));
        channel.invokeMethod("orientation_changed", args);
    }

    private static String serialize(PlatformChannel.DeviceOrientation orientation) {
        switch (orientation) {
            case PORTRAIT_DOWN:
                return "portraitDown";
            case LANDSCAPE_LEFT:
                return "landscapeLeft";
            case LANDSCAPE_RIGHT:
                return "landscapeRight";
            default:
                return "portraitUp";
        }
    }
}
