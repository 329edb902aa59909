/*
 * Tracks whether the screen-share foreground service is stopped, starting, ready or failed, and
 * tags each run with a generation number. A caller calls beginStart and starts the service only if
 * shouldStart is true. It later reports markReady or failStart with the generation it received.
 * beginStop moves any other status to STOPPED and increases the generation again, so late reports
 * from an earlier run are rejected. State changes under the object's lock, and listeners are
 * copied inside the lock and called after it is released.
 */
package com.selsatec.chat.logic.meeting;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * State of the screen-share foreground service.
 *
 * <p>Every start or stop advances a generation counter; transitions for an older generation are
 * rejected, and listeners are notified outside the lock.
 */
public final class ScreenShareForegroundServiceState {

    public enum Status { STOPPED, STARTING, READY, FAILED }

    public interface StateListener { void onStateChanged(StateSnapshot snapshot); }

    /**
     * An immutable copy of the generation, status and error message, taken under the lock.
     */
    public static final class StateSnapshot {
        private final long generation;
        private final Status status;
        private final String errorMessage;

        private StateSnapshot(long generation, Status status, String errorMessage) {
            this.generation = generation;
            this.status = status;
            this.errorMessage = errorMessage;
        }

        public long getGeneration() { return generation; }
        public Status getStatus() { return status; }

        public boolean isReady() {
            return status == Status.READY;
        }

        public String getError() { return errorMessage; }
    }

    /**
     * started is false when a start is already in progress or done. The generation is then the
     * current one, not a new one.
     */
    public static final class StartResult {
        private final StateSnapshot snapshot;
        private final boolean started;

        private StartResult(StateSnapshot snapshot, boolean started) {
            this.snapshot = snapshot;
            this.started = started;
        }

        public long getGeneration() { return snapshot.getGeneration(); }

        public boolean shouldStart() {
            return started;
        }
    }

    /**
     * stopped is false when the state was already STOPPED, in which case nothing changed.
     */
    public static final class StopResult {
        private final long generation;
        private final boolean stopped;

        private StopResult(long generation, boolean stopped) {
            this.generation = generation;
            this.stopped = stopped;
        }

        public boolean shouldStop() {
            return stopped;
        }
    }

    /**
     * Registration order is kept, and adding the same listener twice has no effect.
     */
    private final Set<StateListener> listeners = new LinkedHashSet<>();

    /**
     * The generation starts at 0, so the first start uses generation 1.
     */
    private long generation;
    private Status status = Status.STOPPED;
    private String errorMessage;

    public synchronized void addListener(StateListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    public synchronized StateSnapshot snapshot() {
        return createSnapshot();
    }

    /**
     * Only STOPPED or FAILED can start. For example, FAILED at generation 2 becomes STARTING at
     * generation 3, and a second call returns shouldStart false with generation 3. This method
     * notifies no listeners.
     */
    public synchronized StartResult beginStart() {
        if (status == Status.STARTING || status == Status.READY) {
            return new StartResult(createSnapshot(), false);
        }

        generation++;
        status = Status.STARTING;
        errorMessage = null;
        return new StartResult(createSnapshot(), true);
    }

    /**
     * Moves to READY only from STARTING and only for the matching generation.
     */
    public boolean markReady(long expectedGeneration) {
        return transition(expectedGeneration, Status.STARTING, Status.READY, null);
    }

    /**
     * Failure is accepted from STARTING or READY for the current generation. A null or blank
     * message is replaced by the default text.
     */
    public boolean failStart(long expectedGeneration, String message) {
        StateSnapshot snapshot;
        List<StateListener> listenersCopy;
        synchronized (this) {
            if (generation != expectedGeneration
                    || (status != Status.STARTING && status != Status.READY)) {
                return false;
            }
            status = Status.FAILED;
            errorMessage = message != null && !message.trim().isEmpty()
                    ? message : "屏幕共享前台服务启动失败";
            snapshot = createSnapshot();
            listenersCopy = new ArrayList<>(listeners);
        }
        notifyListeners(listenersCopy, snapshot);
        return true;
    }

    /**
     * Stopping after a start at generation 1 gives generation 2, so a late markReady(1) then
     * returns false.
     */
    public StopResult beginStop() {
        StateSnapshot snapshot;
        List<StateListener> listenersCopy;
        long stoppedGeneration;
        synchronized (this) {
            if (status == Status.STOPPED) {
                return new StopResult(generation, false);
            }
            generation++;
            stoppedGeneration = generation;
            status = Status.STOPPED;
            errorMessage = null;
            snapshot = createSnapshot();
            listenersCopy = new ArrayList<>(listeners);
        }
        notifyListeners(listenersCopy, snapshot);
        return new StopResult(stoppedGeneration, true);
    }

    /**
     * The check and the update happen together under the lock. A mismatch in generation or status
     * leaves the state unchanged and notifies no one.
     */
    private boolean transition(
            long expectedGeneration,
            Status expectedStatus,
            Status nextStatus,
            String nextErrorMessage) {
        StateSnapshot snapshot;
        List<StateListener> listenersCopy;
        synchronized (this) {
            if (generation != expectedGeneration || status != expectedStatus) {
                return false;
            }
            status = nextStatus;
            errorMessage = nextErrorMessage;
            snapshot = createSnapshot();
            listenersCopy = new ArrayList<>(listeners);
        }
        notifyListeners(listenersCopy, snapshot);
        return true;
    }

    private StateSnapshot createSnapshot() {
        return new StateSnapshot(generation, status, errorMessage);
    }

    /**
     * Listeners run on the calling thread after the lock is released, so they can call back into
     * this object and do not block other threads while they run.
     */
    private static void notifyListeners(List<StateListener> listeners, StateSnapshot snapshot) {
        for (StateListener listener : listeners) {
            try {
                listener.onStateChanged(snapshot);
            } catch (RuntimeException ignored) {
                // A failing listener does not stop the remaining listeners from being notified.
            }
        }
    }
}
