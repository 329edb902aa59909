// Stand-in for the P2P call SDK's GLView, the view the remote video is drawn in. OpenGL drawing
// needs a GPU: the view keeps its renderer and render mode without starting a GL thread, and
// hands measuring to the project's own GLRender as the SDK's view does.
package com.vc.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class GLView extends GLSurfaceView {

    private Renderer renderer;
    private int renderMode = RENDERMODE_CONTINUOUSLY;

    public GLView(Context context) {
        super(context);
    }

    public GLView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    @Override
    public int getRenderMode() {
        return renderMode;
    }

    @Override
    public void requestRender() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    protected void onAttachedToWindow() {
        // No GL thread to attach.
    }

    @Override
    protected void onDetachedFromWindow() {
        // No GL thread to stop.
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (renderer instanceof GLRender) {
            ((GLRender) renderer).onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** Called by GLRender with the measured size. */
    public void setMeasuredDimensionex(int width, int height) {
        setMeasuredDimension(width, height);
    }

    /** Called by GLRender when a frame is ready. */
    public void onRequestRender() {
        requestRender();
    }
}
