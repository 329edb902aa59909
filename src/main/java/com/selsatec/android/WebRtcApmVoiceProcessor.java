/*
 * Wraps an optional native audio processor in plain Java calls. The library is loaded once when
 * the class initialises, and create returns an instance whose handle is set up for 8 kHz mono only
 * if loading worked. processVoice returns false whenever the instance is not ready or the native
 * call throws. A throw also releases the handle, so every later frame returns false and the caller
 * falls back to its own enhancer.
 */
package com.selsatec.android;

import android.util.Log;

class WebRtcApmVoiceProcessor {
    private static final String TAG = "WebRtcApmVoiceProcessor";
    private static final boolean NATIVE_AVAILABLE = loadNativeLibrary();

    private long nativeHandle = 0L;
    private boolean enabled = false;

    static WebRtcApmVoiceProcessor create() {
        WebRtcApmVoiceProcessor processor = new WebRtcApmVoiceProcessor();
        processor.initNative();
        return processor;
    }

    static boolean isNativeAvailable() {
        return NATIVE_AVAILABLE;
    }

    private static boolean loadNativeLibrary() {
        try {
            System.loadLibrary("dx_webrtc_apm");
            return true;
        } catch (UnsatisfiedLinkError error) {
            Log.i(TAG, "libdx_webrtc_apm.so not packaged; send voice uses compatibility enhancer.");
            return false;
        }
    }

    /**
     * A failure or a zero handle leaves the instance disabled instead of throwing, so create
     * always returns an object.
     */
    private void initNative() {
        if (NATIVE_AVAILABLE) {
            try {
                nativeHandle = nativeCreate(8000, 1);
                enabled = nativeHandle != 0L;
                if (enabled) {
                    Log.i(TAG, "WebRTC APM native bridge enabled for send voice.");
                }
            } catch (Throwable error) {
                Log.w(TAG, "WebRTC APM native bridge unavailable, fallback to software enhancer.", error);
                nativeHandle = 0L;
                enabled = false;
            }
        }
    }

    boolean isReady() {
        return enabled && nativeHandle != 0L;
    }

    boolean processVoice(short[] frame) {
        if (!isReady() || frame == null || frame.length == 0) {
            return false;
        }
        try {
            return nativeProcess(nativeHandle, frame, frame.length);
        } catch (Throwable error) {
            Log.w(TAG, "WebRTC APM processing failed, fallback to software enhancer.", error);
            release();
            return false;
        }
    }

    /**
     * The fields are cleared before the native call, so repeated calls, or calls after a
     * processing failure, free the handle at most once.
     */
    void release() {
        long handle = nativeHandle;
        nativeHandle = 0L;
        enabled = false;
        if (handle != 0L && NATIVE_AVAILABLE) {
            try {
                nativeRelease(handle);
            } catch (Throwable ignored) {
            }
        }
    }

    private static native long nativeCreate(int sampleRate, int channels);

    private static native boolean nativeProcess(long handle, short[] frame, int frameSize);

    private static native void nativeRelease(long handle);
}
