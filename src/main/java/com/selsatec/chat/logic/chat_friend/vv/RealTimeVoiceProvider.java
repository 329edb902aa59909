/*
 * Routes call audio between the earpiece and the speakerphone, and keeps the routing in step with
 * the voice engine's controller. initRealtime gets the AudioManager and reads the current
 * wired-headset state. It then resets the audio to normal mode with the speaker off, initializes
 * the controller taken from P2PCallManager, and registers a headset-plug receiver. It must run
 * before startAudio, which needs the controller. Speaker toggles, plug events, audio start and the
 * delayed retries all funnel into applyAudioRoute, which combines speakerOn and headsetPlugged.
 * release undoes the registration, the pending retries, the controller and the audio mode.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.callui.P2PCallManager;

import com.vc.core.VcController;

public class RealTimeVoiceProvider {
    private static final String logTag = "e";

    private HeadsetReceiver headsetReceiver = null;

    protected Activity activity = null;
    protected VcController controller;
    protected AudioManager audioManager = null;

    private Context appContext = null;

    private boolean speakerOn = false;
    private boolean headsetPlugged = false;
    /**
     * Holds the route retries posted by startAudio; release removes them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Targets of the 1 s and 2 s retries from startAudio; both only re-run applyAudioRoute.
     */
    private void applyRouteDelayed1() {
        applyAudioRoute();
    }

    private void applyRouteDelayed2() {
        applyAudioRoute();
    }

    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only plug broadcasts are handled; a state extra of 1 means plugged, and any other
            // value, including a missing extra (default 0), counts as unplugged.
            if (intent.getAction().equalsIgnoreCase("android.intent.action.HEADSET_PLUG")) {
                int state = intent.getIntExtra("state", 0);
                if (state == 1) {
                    Log.d(logTag, "broadcasts speakerphone off");
                    headsetPlugged = true;
                    applyAudioRoute();
                } else {
                    Log.d(logTag, "broadcasts restore audio route");
                    headsetPlugged = false;
                    applyAudioRoute();
                }
            }
        }
    }

    public RealTimeVoiceProvider(Activity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing before initRealtime sets audioManager or after release clears it.
     */
    protected void applyAudioRoute() {
        if (this.audioManager != null) {
            // A headset overrides the speaker: speakerOn=true with headsetPlugged=true gives
            // false, and a later unplug re-runs this and yields true.
            boolean routeToSpeaker = speakerOn && !headsetPlugged;
            Log.d(logTag, "applyAudioRoute|speakerEnabled=" + speakerOn
                    + ",headsetPlugged=" + headsetPlugged
                    + ",routeToSpeaker=" + routeToSpeaker);
            // The mode is forced on every call, including from the receiver, so routing is applied
            // in communication mode even before startAudio.
            this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            this.audioManager.setSpeakerphoneOn(routeToSpeaker);
            if (this.controller != null) {
                // Tells the engine's playout the same decision so engine output and system route
                // agree.
                this.controller.setPlayoutSpeaker(routeToSpeaker);
            }
        }
    }

    protected boolean startAudio() {
        if (this.controller != null) {
            // When initAudio fails, nothing is started and false is returned for the caller to
            // clean up.
            boolean b = controller.initAudio(this.activity.getApplicationContext(), 0);
            if (b) {
                applyAudioRoute();
                controller.startAudio();
                applyAudioRoute();
                // Re-apply the route after the audio device has settled.
                handler.postDelayed(this::applyRouteDelayed1, 1000);
                handler.postDelayed(this::applyRouteDelayed2, 2000);
            }
            return b;
        } else {
            Log.e(logTag, "audioStart fail,myController is null");
            return false;
        }
    }

    protected void initRealtime() {
        Context appContext = activity.getApplicationContext();
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // Seeded from the current headset state so the first route is right before any plug
        // broadcast arrives.
        headsetPlugged = audioManager != null && audioManager.isWiredHeadsetOn();
        speakerOn = false;
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        }
        // The controller comes from the shared P2PCallManager and is used without a null check.
        controller = P2PCallManager.getInstance(activity).getVcController();
        controller.init(appContext);

        headsetReceiver = new HeadsetReceiver();
        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        // Kept so release unregisters from the same context the receiver was registered on.
        this.appContext = appContext;
        appContext.registerReceiver(headsetReceiver, headsetFilter);
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    protected void release() {
        Log.i(logTag, "RealTimeVoiceProvider.release begin...");

        handler.removeCallbacksAndMessages(null);

        // Nulling both fields makes a repeated release skip unregistering, which would otherwise
        // throw for an unknown receiver.
        if (headsetReceiver != null) {
            if (appContext != null) {
                appContext.unregisterReceiver(headsetReceiver);
            }
            headsetReceiver = null;
            appContext = null;
        }

        if (controller != null) {
            controller.uninit();
        }

        // Speaker off and normal mode are restored; the controller field stays set after uninit.
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager = null;
        }
        Log.i(logTag, "RealTimeVoiceProvider.release end...");
    }

    public void setSpeakerOn(boolean speakerOn) {
        this.speakerOn = speakerOn;
        applyAudioRoute();
    }
}
