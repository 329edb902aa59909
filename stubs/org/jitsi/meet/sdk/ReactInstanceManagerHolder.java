// Stand-in for the Jitsi Meet SDK's ReactInstanceManagerHolder (the SDK is not served). The app
// reaches its private emitEvent by reflection to send events to the conference's JavaScript side;
// here they reach the running JitsiMeetActivity stand-in.
package org.jitsi.meet.sdk;

class ReactInstanceManagerHolder {

    private static void emitEvent(String eventName, Object data) {
        JitsiMeetActivity.onBridgeEvent(eventName, data);
    }
}
