// Stand-in for the Flutter embedding's FlutterFragment: an ordinary androidx Fragment whose view
// is a plain FlutterView. On attach it gets its engine as the real embedding does (the cached
// engine named by the "cached_engine_id" argument, else provideFlutterEngine, else a new engine)
// and calls configureFlutterEngine; on start it runs getDartEntrypointFunctionName() (no Dart
// runs: the engine records it); it reports the lifecycle to the engine; on detach it calls
// cleanUpFlutterEngine and destroys the engine when shouldDestroyEngineWithHost().
package io.flutter.embedding.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Follows the real fragment's engine rules, but the host activity is never asked to provide,
 * configure or clean up the engine.
 */
public class FlutterFragment extends Fragment {

    private FlutterEngine flutterEngine;
    private boolean engineFromHost;
    private FlutterView flutterView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (flutterEngine != null) {
            return;
        }
        String cachedEngineId = getCachedEngineId();
        flutterEngine = HostEngines.obtain(context, cachedEngineId, this::provideFlutterEngine);
        engineFromHost = cachedEngineId != null || flutterEngine != null;
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(context);
        }
        configureFlutterEngine(flutterEngine);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        flutterView = new FlutterView(requireContext(), getRenderMode());
        flutterView.attachToFlutterEngine(flutterEngine);
        return flutterView;
    }

    @Override
    public void onStart() {
        super.onStart();
        HostEngines.startDart(flutterEngine, getCachedEngineId(), getDartEntrypointFunctionName());
    }

    @Override
    public void onResume() {
        super.onResume();
        flutterEngine.getLifecycleChannel().appIsResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        flutterEngine.getLifecycleChannel().appIsInactive();
    }

    @Override
    public void onStop() {
        super.onStop();
        flutterEngine.getLifecycleChannel().appIsPaused();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (flutterView != null) {
            flutterView.detachFromFlutterEngine();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (flutterEngine == null) {
            return;
        }
        cleanUpFlutterEngine(flutterEngine);
        HostEngines.release(flutterEngine, getCachedEngineId(), shouldDestroyEngineWithHost());
        flutterEngine = null;
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public String getCachedEngineId() {
        Bundle args = getArguments();
        return args != null ? args.getString("cached_engine_id") : null;
    }

    public String getDartEntrypointFunctionName() {
        Bundle args = getArguments();
        return args != null ? args.getString("dart_entrypoint", "main") : "main";
    }

    public FlutterEngine provideFlutterEngine(Context context) {
        // Always null in this stub; Flutter's FlutterFragment asks its activity for an engine when
        // that activity is a FlutterEngineProvider.
        return null;
    }

    /**
     * Empty in this stub; the real fragment forwards configuration, and cleanup below, to an
     * activity that is a FlutterEngineConfigurator.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }

    public boolean shouldDestroyEngineWithHost() {
        Bundle args = getArguments();
        boolean explicit = args != null && args.getBoolean("destroy_engine_with_fragment", false);
        if (getCachedEngineId() != null || engineFromHost) {
            return explicit;
        }
        return args == null || args.getBoolean("destroy_engine_with_fragment", true);
    }

    public RenderMode getRenderMode() {
        Bundle args = getArguments();
        String mode = args != null ? args.getString("flutterview_render_mode") : null;
        return mode != null ? RenderMode.valueOf(mode) : RenderMode.surface;
    }

    public TransparencyMode getTransparencyMode() {
        Bundle args = getArguments();
        String mode = args != null ? args.getString("flutterview_transparency_mode") : null;
        return mode != null ? TransparencyMode.valueOf(mode) : TransparencyMode.transparent;
    }
}
