// Stand-in for the Flutter embedding's FlutterEngine. No Dart runs on a JVM: an engine is its
// DartExecutor (the messenger every channel uses, see DartExecutor for playing the Dart side),
// its lifecycle channel and its plugin registry. As the real engine does, a new engine registers
// the app's generated plugins.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.systemchannels.LifecycleChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class FlutterEngine {

    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final LifecycleChannel lifecycleChannel = new LifecycleChannel();
    private final PluginRegistry plugins = new PluginRegistry();
    private volatile boolean destroyed;

    public FlutterEngine(Context context) {
        this.context = context;
        GeneratedPluginRegistrant.registerWith(this);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public LifecycleChannel getLifecycleChannel() {
        return lifecycleChannel;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public void destroy() {
        destroyed = true;
        plugins.removeAll();
        dartExecutor.onDetachedFromJNI();
    }

    /** Whether destroy() was called. */
    public boolean isDestroyed() {
        return destroyed;
    }
}
