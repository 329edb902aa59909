// Stand-in part of the Flutter embedding: what FlutterActivity and FlutterFragment (the stand-ins
// beside it) both do with their engine, as the real embedding's shared host delegate does.
package io.flutter.embedding.android;

import android.content.Context;

import java.util.function.Function;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

final class HostEngines {
    private HostEngines() {
    }

    /** The cached engine named by the host, else the one the host provides (null: none, the host makes its own). */
    static FlutterEngine obtain(Context context, String cachedEngineId, Function<Context, FlutterEngine> provide) {
        if (cachedEngineId != null) {
            FlutterEngine cached = FlutterEngineCache.getInstance().get(cachedEngineId);
            if (cached == null) {
                throw new IllegalStateException("The requested cached FlutterEngine did not exist in the FlutterEngineCache: '"
                        + cachedEngineId + "'");
            }
            return cached;
        }
        return provide.apply(context);
    }

    /** Runs the host's Dart entry point once, unless the engine came from the cache. */
    static void startDart(FlutterEngine engine, String cachedEngineId, String entrypoint) {
        if (cachedEngineId != null || engine.getDartExecutor().isExecutingDart()) {
            return;
        }
        engine.getDartExecutor().executeDartEntrypoint(new DartExecutor.DartEntrypoint("flutter_assets", entrypoint));
    }

    /** Destroys the engine (and forgets it in the cache) when the host says so. */
    static void release(FlutterEngine engine, String cachedEngineId, boolean destroy) {
        if (!destroy) {
            return;
        }
        engine.destroy();
        if (cachedEngineId != null) {
            FlutterEngineCache.getInstance().remove(cachedEngineId);
        }
    }
}
