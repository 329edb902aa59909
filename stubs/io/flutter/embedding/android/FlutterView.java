// Stand-in for the Flutter embedding's FlutterView. Nothing is rendered on a JVM: a plain empty
// view that knows the engine it is attached to.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterView extends FrameLayout {

    private final RenderMode renderMode;
    private FlutterEngine flutterEngine;

    public FlutterView(Context context) {
        this(context, RenderMode.surface);
    }

    public FlutterView(Context context, RenderMode renderMode) {
        super(context);
        this.renderMode = renderMode;
    }

    public void attachToFlutterEngine(FlutterEngine flutterEngine) {
        if (this.flutterEngine == flutterEngine) {
            return;
        }
        if (this.flutterEngine != null) {
            detachFromFlutterEngine();
        }
        this.flutterEngine = flutterEngine;
    }

    public void detachFromFlutterEngine() {
        flutterEngine = null;
    }

    public FlutterEngine getAttachedFlutterEngine() {
        return flutterEngine;
    }

    public RenderMode getRenderMode() {
        return renderMode;
    }
}
