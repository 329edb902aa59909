/*
 * Receives stream events through onEvent with an emitter, and stops through onCancel.
 */
package app.videoplayer;

public interface EventSink {
    void onEvent(Object arguments, EventEmitter events);

    void onCancel(Object arguments);
}
