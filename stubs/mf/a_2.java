// Part of the Flutter stand-in: the shrunk name under which the app's release build knew
// DartExecutor (l() = getBinaryMessenger, j() = executeDartEntrypoint, c = DartEntrypoint).
// FlutterEngine's executor is of this class, so both names reach the same messenger.
package mf;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;

public class a_2 extends DartExecutor {

    public static class c extends DartExecutor.DartEntrypoint {
        public c(String pathToBundle, String dartEntrypointFunctionName) {
            super(pathToBundle, dartEntrypointFunctionName);
        }
    }

    public BinaryMessenger l() {
        return getBinaryMessenger();
    }

    public void j(DartExecutor.DartEntrypoint dartEntrypoint) {
        executeDartEntrypoint(dartEntrypoint);
    }
}
