// Stand-in for the Flutter embedding's LifecycleChannel: tells Dart the app's lifecycle state.
// Here the state is kept on the engine (no Dart runs).
package io.flutter.embedding.engine.systemchannels;

public class LifecycleChannel {

    private volatile String state;

    public void appIsResumed() {
        state = "AppLifecycleState.resumed";
    }

    public void appIsInactive() {
        state = "AppLifecycleState.inactive";
    }

    public void appIsPaused() {
        state = "AppLifecycleState.paused";
    }

    /** The last state sent to Dart, or null. */
    public String getState() {
        return state;
    }
}
