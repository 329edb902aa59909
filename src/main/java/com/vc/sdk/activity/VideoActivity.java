/*
 * Base activity for a video call screen: it sets up the window, the shared controllers and a
 * headset-plug receiver, and offers protected helpers to wire a local camera preview SurfaceView
 * and a remote GLView. Lifecycle callbacks forward start and stop to the GLRender, and onResume
 * pins the renderer and camera rotation to 0. When the orientation listener is registered and
 * started, sensor angles set those rotations instead. Peer rotation reported by the renderer is
 * reduced to quarter turns in mPeerAngle and fed back as a display mode. audioStart picks speaker
 * or headset at call start, and release restores the normal audio route.
 */
package com.vc.sdk.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import com.vc.core.P2PController;
import com.vc.core.VcCamera;
import com.vc.core.VcController;
import com.vc.opengl.GLRender;
import com.vc.opengl.GLView;

public class VideoActivity extends Activity {
    private static final String TAG = VideoActivity.class.getSimpleName();
    
    protected VcController myController;// 全局controller
    protected VcCamera myCamera;// 全局camera
    protected P2PController p2pController;
    
    protected OrientationEventListener orientationListener = null;
    protected BroadcastsHandler mBoardcaseHandler = null;// 广播(耳机插拔)
    protected AudioManager mAudioManager = null;
    
    protected int mScreenWidth = 0;// 屏幕宽
    protected int mScreenHeight = 0;// 屏幕高
    
    protected boolean mRemoteHasCamera = false;
    protected boolean mRemoteHasVideo = false;
    protected boolean mLandscape = false;
    protected boolean mfPeerClip = false;
    protected int     mOrientation = 0;
    protected int     mPeerAngle = 0;
    protected SurfaceView localSurfaceView;
    protected GLView bigVideo;
    protected GLRender glRender = null;

    protected SurfaceHolderListener mSurfaceHolderListener;
    protected boolean mSurfaceCreated = false;
    protected boolean isMute = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The AudioManager is shared by audioStart, the headset receiver and the route reset in
        // release.
        mAudioManager = (AudioManager) super.getSystemService(Context.AUDIO_SERVICE);
        // Android requires requestWindowFeature before any content is set, so it must stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // 初始化全局controller
        myController = VcController.getInstance();
        // The controller is given the application context rather than this activity.
        myController.init(getApplicationContext());
        p2pController = P2PController.getInstance();
        
        //注册广播消息，主要监听耳机插入
        mBoardcaseHandler = new BroadcastsHandler();  
        // Only ACTION_HEADSET_PLUG is registered; release unregisters the receiver and nulls the
        // field, so a second release skips it.
        IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);  
        super.registerReceiver(mBoardcaseHandler, intentFilter);
        
        // 屏幕宽高
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();
        // Screen size is read once in pixels when the activity is created.
        mScreenWidth = outMetrics.widthPixels;
        mScreenHeight = outMetrics.heightPixels;
    }
    
    @Override
    protected void onPause() {
        Log.i(TAG, "【VV】onPause...");
        
        // The sensor listener is disabled while paused; onResume does not enable it again but
        // resets rotation to 0.
        stopOrientationListener();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        Log.i(TAG, "【VV】onResume...");
        
        applyFixedPortraitVideoOrientation();
        
        super.onResume();
    }
    
    @Override
    protected void onStart() {
        Log.i(TAG, "【VV】onStart...");
        // glRender is used without a null check, so initGLSurfaceView must have run before
        // onStart.
        glRender.onStarted();
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        Log.i(TAG, "【VV】onStop...");
        glRender.onStoped();
        super.onStop();
    }
    /**
     * 初始化本地视频(SurfaceView)
     * @param localSurfaceViewId - SurfaceView的ID
     */
    protected void initLocalSurfaceView(int localSurfaceViewId) {
        Log.i(TAG, "【VV】initCameraPreview...");
        localSurfaceView = (SurfaceView)this.findViewById(localSurfaceViewId);
        mSurfaceHolderListener = new SurfaceHolderListener();
        SurfaceHolder localHolder = localSurfaceView.getHolder();
        localHolder.addCallback(mSurfaceHolderListener);
        localHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Both z-order calls put the local preview above the remote GLView, so it shows as an
        // overlay.
        localSurfaceView.setZOrderMediaOverlay(true);
        localSurfaceView.setZOrderOnTop(true);
    }

    /**
     * 初始化远端视频
     * @param bigVideoId - 关联UI视频布局的ID
     */
    protected void initGLSurfaceView(int bigVideoId) {
        // The id must refer to a GLView. setRenderer must come before setRenderMode on a
        // GLSurfaceView, and RENDERMODE_WHEN_DIRTY draws a frame only when a render is requested.
        bigVideo = (GLView)this.findViewById(bigVideoId);
        GLRender.GLRenderListener listener = new GLRenderListener_impl();
        glRender = new GLRender(bigVideo,listener);
        bigVideo.setRenderer(glRender);
        bigVideo.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public class GLRenderListener_impl implements GLRender.GLRenderListener {

        @Override
        public void onRenderCreated(GLRender render) {
            // Asks for a first frame as soon as the native renderer exists.
            render.requestRender();
        }

        @Override
        public void onRenderDestroyed(GLRender render) {
        }

        @Override
        public void onRenderReset(GLRender render) {
        }

        @Override
        public void onRenderFlush(GLRender render) {
        }

        @Override
        public void onRenderInfoNotify(GLRender render, int w, int h, int rotation, boolean landscape) {
            // Stores the peer rotation as quarter turns and resends the display mode;
            // setDisplayMode normalises it again, which leaves a value from 0 to 3 unchanged.
            mPeerAngle = normalizePeerAngleToQuarterTurns(rotation);
            setDisplayMode(0, mPeerAngle);
        }
    }

    /**
     * Surface监听器
     */
    public class SurfaceHolderListener implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format,
                int width, int height) {
            if (holder.getSurface() == null) {
                // 处理surface已经被清理的状态
                return;
            }
            Log.i(TAG, "【VV】SurfaceHolderListener.surfaceChanged... format="
                    + format + ",width=" + width +",height=" + height);
            // Fixes the preview buffer to the size just reported.
            holder.setFixedSize(width, height);
        }
        
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i(TAG, "【VV】SurfaceHolderListener.surfaceCreated...");
            mSurfaceCreated = true;
            // The camera starts only once the preview surface exists.
            if (myController != null) {
                myController.startCamera(holder);
            }
        }
        
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i(TAG, "【VV】SurfaceHolderListener.surfaceDestroyed...");
            // closeCamera runs only when myCamera has been set, and this class never assigns it.
            if (myController != null && myCamera != null) {
                myController.closeCamera();
            }
            mSurfaceCreated = false;
        }
    }
    
    /**
     * 切换摄像头线程
     */
    public class SwitchCameraRunnable implements Runnable {
        int surfaceViewId = 0;

        public SwitchCameraRunnable(int surfaceViewId) {
            this.surfaceViewId = surfaceViewId;
        }
        
        /**
         * On a successful switch, the surface callback is registered again and the preview is
         * restarted on the SurfaceView with the given id, which must exist in this activity's
         * layout.
         */
        public void run() {
            Log.i(TAG, "【VV】switch camera run begin...");
            boolean ok = myCamera.switchCamera();
            if (ok) {
                SurfaceView surfaceView = (SurfaceView)findViewById(surfaceViewId);
                SurfaceHolder holder = surfaceView.getHolder();
                holder.addCallback(mSurfaceHolderListener);
                boolean result = myCamera.startCamera(holder);
                if(!result){
                    Log.e(TAG, "【VV】SwitchCameraRunnable|camera open fail,currThread="+Thread.currentThread());
                }
            }
            Log.i(TAG, "【VV】switch camera run end...result="+ok);
        }
    }

    /**
     * Returns false and starts nothing when the controller is null or initAudio fails. The speaker
     * is used when no wired headset is on or there is no AudioManager, and the headset otherwise.
     * The controller and the system speakerphone flag get the same value, so a plugged headset
     * gives false to both.
     */
    protected boolean audioStart() {
        boolean audioOk = false;
        if (myController != null) {
            audioOk = myController.initAudio(getApplicationContext(),0);
            if (audioOk) {
                myController.startAudio();
                boolean defaultSpeaker = mAudioManager == null || !mAudioManager.isWiredHeadsetOn();
                myController.setPlayoutSpeaker(defaultSpeaker);
                if (mAudioManager != null) {
                    mAudioManager.setSpeakerphoneOn(defaultSpeaker);
                }
            }
        } else {
            Log.e(TAG, "【VV】audioStart fail,myController is null");
        }
        return audioOk;
    }

    protected void release() {
        // The receiver is removed and the controller uninitialised before the audio route is
        // restored.
        Log.i(TAG, "【VV】VideoActivity.release begin...");
        if (mBoardcaseHandler != null) {
            super.unregisterReceiver(mBoardcaseHandler);
            mBoardcaseHandler = null;
        }
        if (myController != null) {
            myController.uninit();
        }
        resetVideoAudioRouteAfterCall();
        Log.i(TAG, "【VV】VideoActivity.release end...");
    }

    /**
     * 通话结束后恢复默认音频路由。
     */
    protected void resetVideoAudioRouteAfterCall() {
        // This runs after uninit in release; any Throwable from it is logged and ignored so the
        // system route is still reset below.
        try {
            if (myController != null) {
                myController.setPlayoutSpeaker(false);
            }
        } catch (Throwable ignored) {
            Log.w(TAG, "【VV】resetVideoAudioRouteAfterCall|setPlayoutSpeaker(false) ignored", ignored);
        }
        if (mAudioManager != null) {
            try {
                mAudioManager.setSpeakerphoneOn(false);
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioManager.setMicrophoneMute(false);
            } catch (Exception e) {
                Log.w(TAG, "【VV】resetVideoAudioRouteAfterCall failed", e);
            }
        }
    }

    /**
     * 注册重力自动感应监听
     */
    protected void registerOrientationListener() {
        // Only creates the listener at SENSOR_DELAY_UI rate; startOrientationListener must be
        // called to enable it.
        if (orientationListener == null) {
            orientationListener = new MyOrientationEventListener(this, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Wraps any angle into 0..359, then maps 90, 180 and 270 to 1, 2 and 3. Other values fall to
     * normalized % 4: 0 gives 0, -90 wraps to 270 and gives 3, 450 wraps to 90 and gives 1, and 2
     * gives 2, so a value already in quarter turns passes through unchanged.
     */
    private int normalizePeerAngleToQuarterTurns(int rotation) {
        int normalized = rotation % 360;
        if (normalized < 0) {
            normalized += 360;
        }
        switch (normalized) {
        case 90:
            return 1;
        case 180:
            return 2;
        case 270:
            return 3;
        default:
            return normalized % 4;
        }
    }

    protected void applyFixedPortraitVideoOrientation() {
        // glRender is null-checked here, but setDisplayMode below uses it directly, so it must be
        // set before onResume.
        int orientation = 0;
        if (glRender != null) {
            glRender.setGLRotation(orientation);
        }
        if (myCamera != null) {
            myCamera.setRotation(orientation);
        }
        setDisplayMode(orientation, mPeerAngle);
    }
    
    /**
     * 自动感应重力线程
     */
    private class MyOrientationEventListener extends OrientationEventListener {
        public MyOrientationEventListener(Context context, int rate) {
            super(context, rate);
        }
    
        @Override
        public void onOrientationChanged(int rotation) {
            // The device angle falls into four 90-degree ranges, and orientation adds a zero
            // offset. The renderer rotation runs 90 degrees ahead of the camera's and wraps in the
            // last range to renderer 0 and camera 270; a reading of 100 gives renderer 180 and
            // camera 90. ORIENTATION_UNKNOWN, which is -1, satisfies rotation < 45 and takes the
            // first range.
            int orientation = 0;
            if (rotation > 314 || rotation < 45) {
                glRender.setGLRotation(90 + orientation);
                myCamera.setRotation(0 + orientation);
                setDisplayMode(0 + orientation, mPeerAngle);
            } else if (rotation > 44 && rotation < 135) {
                glRender.setGLRotation(180 + orientation);
                myCamera.setRotation(90 + orientation);
                setDisplayMode(90 + orientation, mPeerAngle);
            } else if (rotation > 134 && rotation < 225) {
                glRender.setGLRotation(270 + orientation);
                myCamera.setRotation(180 + orientation);
                setDisplayMode(180 + orientation, mPeerAngle);
            } else {
                glRender.setGLRotation(0 + orientation);
                myCamera.setRotation(270 + orientation);
                setDisplayMode(270 + orientation, mPeerAngle);
            }
        }
    }

    protected void startOrientationListener() {
        if (orientationListener != null) {
            orientationListener.enable();
        }
    }

    protected void stopOrientationListener() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    protected void setDisplayMode(int orientation, int rotation) {
        // Only rotation changes state here: it is normalised into mPeerAngle, mfPeerClip is set,
        // and the renderer gets mLandscape with clipping on, which it applies on its next
        // requestRender.
        mPeerAngle = normalizePeerAngleToQuarterTurns(rotation);
        mfPeerClip = true;
        glRender.setDisplayMode(mLandscape, true);
    }
    
    /**
     * 系统广播处理(一般为插拔耳机会使用)
     */
    public class BroadcastsHandler extends BroadcastReceiver {  
        public void onReceive(Context context, Intent intent) {  
            String action = intent.getAction();  
            if(action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", 0);
                // State 1 means a headset was plugged in, so the speakerphone is turned off; on
                // unplug the current route is left as it is.
                if (state == 1 ) {  
                    Log.d(TAG, "【VV】broadcasts speakerphone off");
                    mAudioManager.setSpeakerphoneOn(false);  
                } else {
                    Log.d(TAG, "【VV】broadcasts headset unplugged, keep current business audio route");
                }
            }  
        }  
    } 
}
