// Stand-in for the Flutter camera plugin's DartMessenger: tells the Dart side of the camera
// channel that the device orientation changed.
package io.flutter.plugins.camera;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends an orientation_changed call on the channel, whose "orientation" argument is the enum value
 * in camel case, such as "landscapeLeft".
 */
public class DartMessenger {

    private final MethodChannel channel;

    public DartMessenger(MethodChannel channel) {
        this.channel = channel;
    }

    public void sendDeviceOrientationChangeEvent(PlatformChannel.DeviceOrientation orientation) {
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
