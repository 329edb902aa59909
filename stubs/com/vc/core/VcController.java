// Stand-in for the P2P call SDK's VcController (media engine: audio device, speaker routing,
// camera capture and the native encoder). Microphone, speaker, camera and codec are devices and
// are not rebuilt: audio keeps its state, the camera runs through the project's own VcCamera,
// and captured frames handed to sendData are counted, not encoded.
package com.vc.core;

import android.content.Context;
import android.media.AudioManager;
import android.view.SurfaceHolder;

public class VcController {

    private static VcController instance;

    public volatile boolean mPauseVideo;
    public volatile boolean mMicphone;
    public volatile boolean mSound;

    private Context appContext;
    private boolean audioInited;
    private boolean audioStarted;
    private VcCamera camera;
    private long sentFrames;

    public static synchronized VcController getInstance() {
        if (instance == null) {
            instance = new VcController();
        }
        return instance;
    }

    public void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void uninit() {
        closeCamera();
        audioStarted = false;
        audioInited = false;
    }

    public Context getAppContext() {
        return appContext;
    }

    public boolean initAudio(Context context, int mode) {
        if (appContext == null) {
            init(context);
        }
        audioInited = true;
        return true;
    }

    public boolean startAudio() {
        if (!audioInited) {
            return false;
        }
        audioStarted = true;
        return true;
    }

    public boolean isAudioStarted() {
        return audioStarted;
    }

    public void setPlayoutSpeaker(boolean speaker) {
        AudioManager am = appContext != null ? (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE) : null;
        if (am != null) {
            am.setSpeakerphoneOn(speaker);
        }
    }

    public synchronized boolean startCamera(SurfaceHolder holder) {
        if (camera == null) {
            camera = new VcCamera(this);
        }
        return camera.startCamera(holder);
    }

    public synchronized boolean closeCamera() {
        if (camera == null) {
            return false;
        }
        boolean closed = camera.closeCamera();
        camera = null;
        return closed;
    }

    public void sendData(long account, byte[] data, int format, int width, int height, int rotation,
                         long fps, boolean front, int bitrate) {
        sentFrames++;
    }

    /** How many captured frames the app handed over for sending. */
    public long getSentFrames() {
        return sentFrames;
    }
}
