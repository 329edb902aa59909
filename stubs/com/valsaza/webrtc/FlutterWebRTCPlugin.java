// Stand-in for the (renamed) flutter_webrtc plugin's Java part. WebRTC media needs native code
// and a device: the stand-in only keeps what the app reaches, the shared instance and its method
// call handler's current activity.
package com.valsaza.webrtc;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class FlutterWebRTCPlugin implements FlutterPlugin {

    public static FlutterWebRTCPlugin sharedSingleton;

    private final MethodCallHandlerImpl methodCallHandler = new MethodCallHandlerImpl();

    public FlutterWebRTCPlugin() {
        sharedSingleton = this;
    }

    public static class MethodCallHandlerImpl {
        private Activity activity;

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        public Activity getActivity() {
            return activity;
        }
    }
}
