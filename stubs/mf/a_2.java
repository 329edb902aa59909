// Part of the Flutter stand-in: the shrunk name under which the app's release build knew
// DartExecutor (c = DartEntrypoint). FlutterEngine's executor is of this class.
package mf;

import io.flutter.embedding.engine.dart.DartExecutor;

public class a_2 extends DartExecutor {

    public static class c extends DartExecutor.DartEntrypoint {
        public c(String pathToBundle, String dartEntrypointFunctionName) {
            super(pathToBundle, dartEntrypointFunctionName);
        }
    }
}
