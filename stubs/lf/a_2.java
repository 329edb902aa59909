// Part of the Flutter stand-in: the shrunk name under which the app's release build knew
// io.flutter.FlutterInjector (e() = instance(), c() = flutterLoader()).
package lf;

import io.flutter.embedding.engine.loader.FlutterLoader;

public final class a_2 {

    private static a_2 instance;

    private final FlutterLoader flutterLoader = new FlutterLoader();

    public static synchronized a_2 e() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    public FlutterLoader c() {
        return flutterLoader;
    }
}
