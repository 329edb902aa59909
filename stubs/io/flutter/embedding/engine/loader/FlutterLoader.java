// Stand-in for the Flutter embedding's FlutterLoader (finds and loads the engine and the Dart
// snapshot; nothing to load on a JVM). The app calls it under its shrunk names:
// p = startInitialization, f = ensureInitializationComplete, g = findAppBundlePath.
package io.flutter.embedding.engine.loader;

import android.content.Context;

public final class FlutterLoader {

    private boolean started;
    private boolean initialized;

    public void p(Context applicationContext) {
        started = true;
    }

    public void f(Context applicationContext, String[] args) {
        if (!started) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
        initialized = true;
    }

    public String g() {
        return initialized ? "flutter_assets" : null;
    }
}
