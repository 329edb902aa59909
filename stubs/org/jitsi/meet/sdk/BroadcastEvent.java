// Stand-in for the Jitsi Meet SDK's BroadcastEvent (the SDK is not served): an event of the
// conference, sent as a local broadcast whose action names the type and whose string extras
// carry the data. Types include this app's own SDK build's END_CONFERENCE_FOR_ALL and
// FUSN_LOCAL_RECORDING_START/STOP.
package org.jitsi.meet.sdk;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class BroadcastEvent {

    private final Type type;
    private final HashMap<String, Object> data;

    public BroadcastEvent(Intent intent) {
        this.type = Type.buildTypeFromAction(intent.getAction());
        this.data = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                data.put(key, extras.get(key));
            }
        }
    }

    BroadcastEvent(Type type, Map<String, ?> data) {
        this.type = type;
        this.data = new HashMap<>();
        if (data != null) {
            this.data.putAll(data);
        }
    }

    public Type getType() {
        return type;
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    /** The intent the SDK broadcasts for this event: every value as a string extra. */
    Intent buildIntent() {
        Intent intent = new Intent(type.getAction());
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (e.getValue() != null) {
                intent.putExtra(e.getKey(), e.getValue().toString());
            }
        }
        return intent;
    }

    public enum Type {
        CONFERENCE_JOINED,
        CONFERENCE_TERMINATED,
        CONFERENCE_WILL_JOIN,
        AUDIO_MUTED_CHANGED,
        AUDIO_LEVEL_CHANGED,
        DOMINANT_SPEAKER_CHANGED,
        PARTICIPANT_JOINED,
        PARTICIPANT_LEFT,
        RECORDING_STATUS_CHANGED,
        END_CONFERENCE_FOR_ALL,
        FUSN_LOCAL_RECORDING_START,
        FUSN_LOCAL_RECORDING_STOP;


        public String getAction() {
            return "org.jitsi.meet." + name();
        }

        static Type buildTypeFromAction(String action) {
            for (Type t : values()) {
                if (t.getAction().equals(action)) {
                    return t;
                }
            }
            return null;
        }
    }
}
