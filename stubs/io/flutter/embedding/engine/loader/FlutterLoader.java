// Stand-in for the Flutter embedding's FlutterLoader (finds and loads the engine and the Dart
// snapshot; nothing to load on a JVM).
package io.flutter.embedding.engine.loader;

import android.content.Context;

public final class FlutterLoader {

    private boolean started;
    private boolean initialized;

    public void startInitialization(Context applicationContext) {
        started = true;
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (!started) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
        initialized = true;
    }

    public String findAppBundlePath() {
        return initialized ? "flutter_assets" : null;
    }
}
