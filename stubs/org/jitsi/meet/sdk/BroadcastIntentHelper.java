// Stand-in for the Jitsi Meet SDK's BroadcastIntentHelper (the SDK is not served): intents the
// app broadcasts locally to act on the running conference (received by JitsiMeetActivity).
package org.jitsi.meet.sdk;

import android.content.Intent;

public class BroadcastIntentHelper {

    static final String ACTION_HANG_UP = "org.jitsi.meet.HANG_UP";
    static final String ACTION_SET_AUDIO_MUTED = "org.jitsi.meet.SET_AUDIO_MUTED";

    public static Intent buildHangUpIntent() {
        return new Intent(ACTION_HANG_UP);
    }

    public static Intent buildSetAudioMutedIntent(boolean muted) {
        Intent intent = new Intent(ACTION_SET_AUDIO_MUTED);
        intent.putExtra("muted", muted);
        return intent;
    }
}
