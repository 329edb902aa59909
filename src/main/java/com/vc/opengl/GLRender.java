/*
 * Drives a native video renderer from a GLSurfaceView. GL callbacks pass the viewport and draw
 * calls into native code, while brightness, contrast, saturation, rotation and display mode are
 * cached in fields and sent to native code only once mfInited is set. surfaceCreated runs native
 * init and replays the cached values, and onSurfaceDestroyed tears native state down and clears
 * the cached size. Native code reports frames through onNativeNotify, which parses frame info for
 * the listener and posts a message to EventHandler. That handler's looper thread then calls
 * requestRender to ask the view for a redraw, and mfStarted, set by onStarted and cleared by
 * onStoped, gates that path.
 */
package com.vc.opengl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRender implements GLSurfaceView.Renderer{
    private static String TAG = "GLRender";
    
    public interface GLRenderListener{
        void onRenderCreated(GLRender render);
        void onRenderDestroyed(GLRender render);
        void onRenderReset(GLRender render);
        void onRenderFlush(GLRender render);
        void onRenderInfoNotify(GLRender render,int w,int h,int rotation,boolean landscape);
    }
    
    /**
     * The view and listener are held weakly, so each use reads get() again and many paths return
     * early when it is null.
     */
    private WeakReference<GLView> m_view;
    private EventHandler mEventHandler;
    private WeakReference<GLRenderListener> mlistener;

    private boolean soloaded = false;
    public float mBrightness = 1.0f;
    public float mContrast = 1.0f;
    public float mSaturation = 1.0f;
    private int mUIWidth  = 0;
    private int mUIHeight = 0;
    boolean mfLandscape = false;
    boolean mfClip = false;
    private int mRotation = 0;
    boolean mSetMode = false;
    boolean mfInited = false;
    boolean mfStarted = false;

    public static int MSG_RENDER = 0; 
    public static int MSG_FLUSH = 1;
    public static int MSG_RESET = 2;
    public static int MSG_SHOW_GLVIEW = 3;

	public GLRender(GLView view,GLRenderListener listener){ 
        // The library must be loaded before any native method is called; soloaded is set only
        // after loading returns without throwing.
        System.loadLibrary("P2PController");
        soloaded = true;
        
        m_view = new WeakReference<GLView>(view);
        // Messages go to the constructing thread's looper when it has one, otherwise to the main
        // looper; with neither, notifyUpdateUI drops every redraw request.
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
        mlistener = new WeakReference<GLRenderListener>(listener);
	}
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config){
        Log.d(TAG, "onSurfaceCreated");
    }  

	public void onSurfaceChanged(GL10 gl, int width, int height){
        Log.d(TAG, "onSurfaceChanged|width="+width+",height="+height);
        // Unchanged sizes are skipped; onSurfaceDestroyed zeroes both fields so a new surface of
        // the same size is applied again.
        if( mUIWidth == width && mUIHeight == height )
            return;
        //Gl call on gl thread
        gl.glViewport(0, 0, width, height);
        mUIWidth = width;
        mUIHeight = height;
        // Before init only the size is recorded, and requestRender sends the display mode later,
        // once mSetMode is false.
        if( mfInited ){
            setDisplayMode(width, height, mfLandscape, mfClip);
            mSetMode = true;
        }
        Log.d(TAG, "onSurfaceChanged|glViewport,width="+width+",height="+height);
    }
    
	public void onDrawFrame(GL10 gl) {
        // Nothing is drawn before native init has run or after the view has been collected.
        if( m_view.get()==null || !mfInited ){
            return;
        }
		render();
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        int width  = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if( m_view.get()==null )
            return;
        // Clearing mSetMode makes the next requestRender resend the display mode with the view's
        // current width and height.
        mSetMode = false;
        m_view.get().setMeasuredDimensionex(width, height);
        Log.d(TAG, "onMeasure"+View.MeasureSpec.toString(widthMeasureSpec)+" "+View.MeasureSpec.toString(heightMeasureSpec));
    }

    public native void onPause();
    public native void onResume();
    
    public boolean isInited(){
        return mfInited;
    }
    
    public float getBrightness(){
        return mBrightness;
    }
    
    public float getContrast(){
        return mContrast;
    }
    
    public float getSaturation(){
        return mSaturation;
    }
    
    public int getGLRotation(){
        return mRotation;
    }
    
    public void setDisplayMode(boolean landscape,boolean clip){
        // Clearing mSetMode makes the next requestRender pass the new landscape and clip flags,
        // with the view size, to native code; flush(false) runs now only when native code is
        // initialised.
        mSetMode    = false;
        mfClip      = clip;
        mfLandscape = landscape;
        if( mfInited )
            flush(false);
    }
    
    public void setGLParams(float brightness, float contrast, float saturation){
        // The values are cached so surfaceCreated can replay them into a recreated native
        // renderer; they reach native code at once only when inited.
        this.mBrightness = brightness;
        this.mContrast   = contrast;
        this.mSaturation = saturation;
        if( mfInited )
            setParam(brightness, contrast, saturation);
    }
    
    public void setGLRotation(int rotation){
        // Cached like the picture parameters and replayed by surfaceCreated.
        this.mRotation = rotation;
        if( mfInited )
            setRotation(mRotation);
    }
    
    private void flushQueue(){
        if( mfInited )
            flush(false);
    }
    
    public void flushQueueAll(){
        if( mfInited )
            flush(true);
    }
    
    public void requestRender(){
        // Before init the call is dropped; when not started it still flushes once and carries on,
        // so a frame can be requested while stopped.
        if( !mfInited ){
            Log.w(TAG, "requestRender !init");
            return;
        }else if( !mfStarted ){
            Log.w(TAG, "glRender not started");
            flush(false);
        }
        GLView view = m_view.get();
        // Sends the display mode with the view's size once, until onMeasure, setDisplayMode or
        // onStoped clears mSetMode again.
        if( !mSetMode && view != null ){
            setDisplayMode(view.getWidth(), view.getHeight(), mfLandscape, mfClip);
            mSetMode = true;
        }
        if( m_view.get() != null )
            m_view.get().onRequestRender();
        else
            Log.w(TAG, "requestRender fail");
    }
    
    public void surfaceCreated(SurfaceHolder holder) {
        // The view must still be reachable, since its context and size are read without a null
        // check. mfInited is set right after native init and before setParam and setRotation, so
        // the cached values go into the new native instance, and the listener is told last.
        Log.d(TAG, "surfaceCreated");
        int version = getGLVersion(m_view.get().getContext());
        
        init(version, new WeakReference<GLRender>(this), m_view.get().getWidth(), m_view.get().getHeight());
        mfInited = true;
        setParam(mBrightness, mContrast, mSaturation);
        setRotation(mRotation);

        if( mlistener.get() != null )
            mlistener.get().onRenderCreated(this);
    }
    
    public void onSurfaceDestroyed(){
        // The listener is told before Uninit, while native state still exists; zeroing the stored
        // size lets onSurfaceChanged apply the next surface's size even if it matches.
        Log.d(TAG, "onSurfaceDestroyed");
        if( mlistener.get() != null ){
            mlistener.get().onRenderDestroyed(this);
        }
        Uninit();
        mfInited    = false;
        mUIWidth  = 0;
        mUIHeight = 0;
    }
    
    public void onStarted(){
        // Setting mfStarted first lets flushQueue run and lets notifyUpdateUI post redraws.
        mfStarted = true;
        flushQueue();
        requestRender();
    }
    
    public void onStoped(){
        mfStarted = false;
        // Clearing mSetMode makes the display mode go to native code again on the first
        // requestRender after a restart.
        mSetMode = false;
        flushQueue();
    }
    
    //native
    private native int getRotation();
    private native void init(int version,WeakReference<GLRender> wk,int width,int height);
    private native void render();
    private native void setDisplayMode(int uiwidth,int uiheight,boolean landscape,boolean clip);
    private native void setParam(float brightness, float contrast, float saturation);
    private native void setRotation(int rotation);
    private native void flush(boolean flushAll);
    private native void Uninit();
    
    
    /**
     * reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 is OpenGL ES 2.0;
     * for example 0x30000 also returns 2 and 0x10001 returns 1.
     */
    public static int getGLVersion(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        if ( info.reqGlEsVersion >= 0x20000 ) {
            return 2;
        } else {
            return 1;
        }
    }
    
    /**
     * obj is cast to a raw WeakReference, matching the one handed to init, and only MSG_RENDER is
     * acted on. Its text is 'w,h,rotation,landscape': for '640,480,90,1' the listener gets w 640,
     * h 480, rotation 90 and landscape true. Text without exactly four parts skips the listener,
     * and a parse failure is logged; in every case the UI update is still posted.
     */
    private static void onNativeNotify(Object obj,int msgNo,Object msgObj){
        if (obj == null)
            return;
        WeakReference wk = (WeakReference)obj;
        if( wk.get() == null )
            return;
        if( msgNo == MSG_RENDER ){
            GLRender render = (GLRender)wk.get();
            GLRenderListener listener = (render.mlistener==null)?null:(GLRenderListener)render.mlistener.get();
            if (msgObj != null && listener != null) {
                try {
                    String info = msgObj.toString();
                    String[] parts = info.split(",");
                    if (parts.length == 4) {
                        int w = Integer.parseInt(parts[0]);
                        int h = Integer.parseInt(parts[1]);
                        int rotation = Integer.parseInt(parts[2]);
                        boolean landscape = Integer.parseInt(parts[3]) == 1;
                        listener.onRenderInfoNotify(render, w, h, rotation, landscape);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "onNativeNotify parse render info failed: " + msgObj, e);
                }
            }
            render.notifyUpdateUI();
        }
    }
    
    /**
     * Posts a message whose what, arg1 and arg2 are all zero; EventHandler ignores them and calls
     * requestRender on its looper thread rather than on the caller's thread.
     */
    private void notifyUpdateUI(){
        if( !mfStarted || !mfInited ){
            Log.e(TAG, "requestRender !init ! started");
            return;
        }
        if( mEventHandler == null ){
            Log.e(TAG, "notifyUpdateUI|mEventHandler is null");
            return;
        }
        Message m = mEventHandler.obtainMessage(0, 0, 0, 0);
        mEventHandler.sendMessage(m);
    }

    /**
     * Acts only when inited, started and a listener is still reachable, and flushes the queue
     * before the listener is told.
     */
    private void onResetRender(){
        if( !mfInited || !mfStarted ){
            return;
        }
        if( mlistener.get() == null ){
            return;
        }
        flush(false);
        mlistener.get().onRenderReset(this);
    }
    
    /**
     * Holds the renderer weakly so a pending message does not keep it alive; once it is collected,
     * messages are ignored.
     */
    private static class EventHandler extends Handler {
        private WeakReference<GLRender> mGlRender;

        public EventHandler(GLRender render, Looper looper) {
            super(looper);
            mGlRender = new WeakReference<GLRender>(render);
        }

        @Override
        public void handleMessage(Message msg) {
            GLRender r = mGlRender.get();
            if (r != null) {
                r.requestRender();
            }
        }
    }
}
