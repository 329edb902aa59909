// Stand-in for the Flutter tool's generated GeneratedPluginRegistrant: adds the app's Flutter
// plugins that have a Java part the app reaches (here the WebRTC plugin stand-in) to an engine.
package io.flutter.plugins;

import com.valsaza.webrtc.FlutterWebRTCPlugin;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {

    public static void registerWith(FlutterEngine flutterEngine) {
        if (!flutterEngine.getPlugins().has(FlutterWebRTCPlugin.class)) {
            flutterEngine.getPlugins().add(new FlutterWebRTCPlugin());
        }
    }
}
