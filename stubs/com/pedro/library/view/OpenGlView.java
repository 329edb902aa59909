// Stand-in for RootEncoder's OpenGlView: the surface a camera preview is drawn on. Camera and
// OpenGL are devices: a plain SurfaceView.
package com.pedro.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class OpenGlView extends SurfaceView {

    public OpenGlView(Context context) {
        super(context);
    }

    public OpenGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
