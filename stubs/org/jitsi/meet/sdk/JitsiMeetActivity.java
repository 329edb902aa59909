// Stand-in for the Jitsi Meet SDK's JitsiMeetActivity (the SDK is React Native + WebRTC, not
// served, and the conference server is not rebuilt). A plain activity that "joins" the conference
// named by its options at once: it broadcasts CONFERENCE_WILL_JOIN and CONFERENCE_JOINED with the
// conference url, keeps the participant list (the local user first), acts on the app's hang-up and
// set-audio-muted broadcasts and on the bridge events of ReactInstanceManagerHolder, and broadcasts
// CONFERENCE_TERMINATED when it leaves. Broadcasts are local (LocalBroadcastManager), as the SDK's.
// The static methods under "The conference side" let a test play the other participants.
package org.jitsi.meet.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The static current field holds the one activity whose conference runs: join sets it, leave
 * clears it only if it still points here, and ParticipantsService, ReactInstanceManagerHolder and
 * the test methods below all reach the conference through it. leave does nothing unless joined, so
 * finish and onDestroy, which both call it, send CONFERENCE_TERMINATED only once. Unlike the SDK's
 * activity, which learns of joining from the conference server, join here sends both join events
 * within the same call, from onCreate, with no network at all.
 */
public class JitsiMeetActivity extends FragmentActivity {

    static final String ACTION_JITSI_MEET_CONFERENCE = "org.jitsi.meet.CONFERENCE";
    static final String JITSI_MEET_CONFERENCE_OPTIONS = "JitsiMeetConferenceOptions";

    /** The activity whose conference is running, or null. */
    private static volatile JitsiMeetActivity current;

    private final List<ParticipantInfo> participants = new CopyOnWriteArrayList<>();
    private JitsiMeetConferenceOptions options;
    private String url;
    private boolean joined;
    private BroadcastReceiver actionReceiver;

    public static void launch(Context context, JitsiMeetConferenceOptions options) {
        Intent intent = new Intent(context, JitsiMeetActivity.class);
        intent.setAction(ACTION_JITSI_MEET_CONFERENCE);
        intent.putExtra(JITSI_MEET_CONFERENCE_OPTIONS, options);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The SDK passes a hang-up to the conference's JavaScript side and finishes only
                // when the conference reports its end; here the activity leaves and finishes at
                // once.
                if (BroadcastIntentHelper.ACTION_HANG_UP.equals(intent.getAction())) {
                    leave();
                    finish();
                } else if (BroadcastIntentHelper.ACTION_SET_AUDIO_MUTED.equals(intent.getAction())) {
                    // Only the local entry's flag changes and AUDIO_MUTED_CHANGED goes out, with
                    // its value carried as the string extra "true" or "false"; no microphone is
                    // touched.
                    setLocalAudioMuted(intent.getBooleanExtra("muted", false));
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastIntentHelper.ACTION_HANG_UP);
        filter.addAction(BroadcastIntentHelper.ACTION_SET_AUDIO_MUTED);
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter);

        JitsiMeetConferenceOptions o = getIntent().getParcelableExtra(JITSI_MEET_CONFERENCE_OPTIONS);
        if (o == null) {
            finish();
            return;
        }
        join(o);
    }

    public void join(JitsiMeetConferenceOptions options) {
        if (joined) {
            leave();
        }
        this.options = options;
        String room = options.getRoom();
        if (room != null && room.contains("://")) {
            url = room;
        } else {
            String server = options.getServerURL() != null ? options.getServerURL().toString() : "https://meet.jit.si";
            url = (server.endsWith("/") ? server : server + "/") + room;
        }
        broadcast(BroadcastEvent.Type.CONFERENCE_WILL_JOIN, map("url", url));

        participants.clear();
        ParticipantInfo local = new ParticipantInfo();
        local.id = UUID.randomUUID().toString().substring(0, 8);
        local.isLocal = true;
        // The local user always gets a random eight-character id and the moderator role here,
        // whatever the token or a server would grant.
        local.role = "moderator";
        JitsiMeetUserInfo user = options.getUserInfo();
        if (user != null) {
            local.displayName = user.getDisplayName();
            local.name = user.getDisplayName();
            local.email = user.getEmail();
            local.avatarUrl = user.getAvatar() != null ? user.getAvatar().toString() : null;
        }
        local.audioMuted = Boolean.TRUE.equals(options.getAudioMuted());
        participants.add(local);
        joined = true;
        current = this;
        broadcast(BroadcastEvent.Type.CONFERENCE_JOINED, map("url", url));
    }

    public void leave() {
        if (!joined) {
            return;
        }
        joined = false;
        if (current == this) {
            current = null;
        }
        broadcast(BroadcastEvent.Type.CONFERENCE_TERMINATED, map("url", url));
    }

    @Override
    public void finish() {
        leave();
        super.finish();
    }

    @Override
    public void onDestroy() {
        leave();
        if (actionReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
        super.onDestroy();
    }

    private void setLocalAudioMuted(boolean muted) {
        if (!joined) {
            return;
        }
        participants.get(0).audioMuted = muted;
        broadcast(BroadcastEvent.Type.AUDIO_MUTED_CHANGED, map("muted", muted));
    }

    private void broadcast(BroadcastEvent.Type type, Map<String, ?> data) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new BroadcastEvent(type, data).buildIntent());
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new HashMap<>();
        m.put(key, value);
        return m;
    }

    private ParticipantInfo find(String participantId) {
        for (ParticipantInfo p : participants) {
            if (p.id != null && p.id.equals(participantId)) {
                return p;
            }
        }
        return null;
    }

    /** The options of the running conference, or null. */
    public JitsiMeetConferenceOptions getConferenceOptions() {
        return joined ? options : null;
    }

    /** A copy of the running conference's participants, or null when none runs. */
    static List<ParticipantInfo> currentParticipants() {
        JitsiMeetActivity a = current;
        return a != null ? new ArrayList<>(a.participants) : null;
    }

    /** An event from the conference's JavaScript side (see ReactInstanceManagerHolder). */
    static void onBridgeEvent(String name, Object data) {
        JitsiMeetActivity a = current;
        if (a == null) {
            return;
        }
        String pid = data instanceof com.facebook.react.bridge.ReadableMap
                ? ((com.facebook.react.bridge.ReadableMap) data).getString("participantId") : null;
        switch (name) {
            case "org.jitsi.meet.KICK_PARTICIPANT":
                ParticipantInfo kicked = a.find(pid);
                if (kicked != null && !kicked.isLocal) {
                    a.participants.remove(kicked);
                    a.broadcast(BroadcastEvent.Type.PARTICIPANT_LEFT, map("participantId", pid));
                }
                break;
            case "org.jitsi.meet.MUTE_PARTICIPANT":
                ParticipantInfo muted = a.find(pid);
                if (muted != null) {
                    if (muted.isLocal) {
                        a.setLocalAudioMuted(true);
                    } else {
                        muted.audioMuted = true;
                    }
                }
                break;
            case "org.jitsi.meet.END_CONFERENCE":
                a.broadcast(BroadcastEvent.Type.END_CONFERENCE_FOR_ALL, null);
                a.leave();
                a.finish();
                break;
            default:
                break;
        }
    }

    // ---- The conference side (for tests) ----

    /** The running conference's activity, or null. */
    public static JitsiMeetActivity getCurrent() {
        return current;
    }

    /** Another participant joins the running conference. */
    public static void remoteParticipantJoined(ParticipantInfo p) {
        JitsiMeetActivity a = current;
        if (a == null) {
            throw new IllegalStateException("No conference is running");
        }
        a.participants.add(p);
        Map<String, Object> data = new HashMap<>();
        data.put("participantId", p.id);
        data.put("displayName", p.displayName);
        data.put("email", p.email);
        data.put("name", p.name);
        data.put("jwtId", p.jwtId);
        data.put("role", p.role);
        data.put("audioMuted", p.audioMuted);
        a.broadcast(BroadcastEvent.Type.PARTICIPANT_JOINED, data);
    }

    /** Another participant leaves the running conference. */
    public static void remoteParticipantLeft(String participantId) {
        JitsiMeetActivity a = current;
        if (a == null) {
            throw new IllegalStateException("No conference is running");
        }
        ParticipantInfo p = a.find(participantId);
        if (p != null) {
            a.participants.remove(p);
        }
        a.broadcast(BroadcastEvent.Type.PARTICIPANT_LEFT, map("participantId", participantId));
    }

    /** The conference broadcasts any other event (recording, speaker, audio levels ...). */
    public static void conferenceEvent(BroadcastEvent.Type type, Map<String, ?> data) {
        JitsiMeetActivity a = current;
        if (a == null) {
            throw new IllegalStateException("No conference is running");
        }
        a.broadcast(type, data);
    }
}
