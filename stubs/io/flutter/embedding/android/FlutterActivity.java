// Stand-in for the Flutter embedding's FlutterActivity: an ordinary Activity that shows a plain
// FlutterView. It gets its engine as the real embedding does (the cached engine named by the
// "cached_engine_id" extra, else provideFlutterEngine, else a new engine), calls
// configureFlutterEngine, runs getDartEntrypointFunctionName() on start (no Dart runs: the engine
// records it), reports the lifecycle to the engine, and on destroy calls cleanUpFlutterEngine and
// destroys the engine when shouldDestroyEngineWithHost().
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugins.GeneratedPluginRegistrant;

/**
 * Follows the real activity's engine rules, but every back press finishes the activity, and the
 * Dart entry point is always "main".
 */
public class FlutterActivity extends Activity {

    private FlutterEngine flutterEngine;
    private boolean engineFromHost;
    private FlutterView flutterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupFlutterEngine();
        configureFlutterEngine(flutterEngine);
        flutterView = new FlutterView(this, getRenderMode());
        flutterView.attachToFlutterEngine(flutterEngine);
        setContentView(flutterView);
    }

    private void setupFlutterEngine() {
        String cachedEngineId = getCachedEngineId();
        flutterEngine = HostEngines.obtain(this, cachedEngineId, this::provideFlutterEngine);
        engineFromHost = cachedEngineId != null || flutterEngine != null;
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        HostEngines.startDart(flutterEngine, getCachedEngineId(), getDartEntrypointFunctionName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        flutterEngine.getLifecycleChannel().appIsResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        flutterEngine.getLifecycleChannel().appIsInactive();
    }

    @Override
    protected void onStop() {
        super.onStop();
        flutterEngine.getLifecycleChannel().appIsPaused();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (flutterEngine == null) {
            return;
        }
        flutterView.detachFromFlutterEngine();
        cleanUpFlutterEngine(flutterEngine);
        HostEngines.release(flutterEngine, getCachedEngineId(), shouldDestroyEngineWithHost());
        flutterEngine = null;
    }

    @Override
    public void onBackPressed() {
        // The Dart side is asked to pop its route; with no route left it pops the activity.
        if (flutterEngine != null) {
            flutterEngine.getDartExecutor().sendToDart("flutter/navigation", new MethodCall("popRoute", null), null);
        }
        // Unlike Flutter's FlutterActivity, which only asks Dart to pop its route and leaves
        // closing the activity to the Dart side, this stub also calls super, so the activity
        // finishes on every back press.
        super.onBackPressed();
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public String getCachedEngineId() {
        return getIntent().getStringExtra(FlutterActivityLaunchConfigs.EXTRA_CACHED_ENGINE_ID);
    }

    public String getDartEntrypointFunctionName() {
        // Always "main" in this stub; the real activity can take its entry point from the
        // activity's manifest metadata.
        return "main";
    }

    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        if (engineFromHost) {
            return;
        }
        GeneratedPluginRegistrant.registerWith(flutterEngine);
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }

    public boolean shouldDestroyEngineWithHost() {
        boolean explicit = getIntent().getBooleanExtra(FlutterActivityLaunchConfigs.EXTRA_DESTROY_ENGINE_WITH_ACTIVITY, false);
        if (getCachedEngineId() != null || engineFromHost) {
            return explicit;
        }
        return getIntent().getBooleanExtra(FlutterActivityLaunchConfigs.EXTRA_DESTROY_ENGINE_WITH_ACTIVITY, true);
    }

    protected FlutterActivityLaunchConfigs.BackgroundMode getBackgroundMode() {
        String mode = getIntent().getStringExtra(FlutterActivityLaunchConfigs.EXTRA_BACKGROUND_MODE);
        return mode != null ? FlutterActivityLaunchConfigs.BackgroundMode.valueOf(mode)
                : FlutterActivityLaunchConfigs.BackgroundMode.opaque;
    }

    public RenderMode getRenderMode() {
        return getBackgroundMode() == FlutterActivityLaunchConfigs.BackgroundMode.opaque
                ? RenderMode.surface : RenderMode.texture;
    }

    public TransparencyMode getTransparencyMode() {
        return getBackgroundMode() == FlutterActivityLaunchConfigs.BackgroundMode.opaque
                ? TransparencyMode.opaque : TransparencyMode.transparent;
    }
}
