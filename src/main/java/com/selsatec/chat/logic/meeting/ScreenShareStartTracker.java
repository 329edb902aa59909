/*
 * Decides how a screen-share foreground service start request proceeds and tracks at most one
 * pending start. Static helpers map start errors to codes and check a token against a state
 * snapshot's generation and status. The synchronized instance methods record a pending start with
 * arm, clear it with disarm, clearIfToken or confirmStart, and issue an increasing counter with
 * nextSequence.
 */
package com.selsatec.chat.logic.meeting;

public final class ScreenShareStartTracker {

    public static String mapStartError(String error, boolean securityException) {
        // Only an exact match on this class name gets its own code; any other error is classified
        // by the securityException flag.
        if ("android.app.ForegroundServiceStartNotAllowedException".equals(error)) {
            return "FGS_START_NOT_ALLOWED";
        }
        return securityException ? "FGS_SECURITY_ERROR" : "FGS_START_FAILED";
    }

    public static StartDecision decideStart(
            int requestId,
            boolean hasToken,
            boolean tokenSet,
            long token,
            ScreenShareForegroundServiceState.StateSnapshot current
    ) {
        // An absent, unset or negative token gives a blocked decision.
        if (!hasToken || !tokenSet || token < 0L) {
            return new StartDecision(requestId, true, false, true);
        }
        boolean sameId = current.getGeneration() == token;
        boolean activeLike = current.getStatus() == ScreenShareForegroundServiceState.Status.STARTING
                || current.getStatus() == ScreenShareForegroundServiceState.Status.READY;
        // The token must equal the snapshot's generation and the status must be STARTING or READY;
        // otherwise the request is blocked too.
        if (!sameId || !activeLike) {
            return new StartDecision(requestId, true, false, true);
        }
        return new StartDecision(
                requestId,
                true,
                current.getStatus() == ScreenShareForegroundServiceState.Status.STARTING,
                false
        );
    }

    public static boolean isStartActive(boolean hasAcquiredToken, ScreenShareForegroundServiceState.StateSnapshot current) {
        return hasAcquiredToken
                || current.getStatus() == ScreenShareForegroundServiceState.Status.STARTING
                || current.getStatus() == ScreenShareForegroundServiceState.Status.READY;
    }

    /**
     * A value of -1 in the three pending fields means nothing is armed; reset restores these
     * values.
     */
    private long pendingId = -1L;
    private int pendingType = -1;
    private long pendingToken = -1L;
    /**
     * Starts at 0, so the first nextSequence call returns 1.
     */
    private long sequence = 0L;

    public synchronized void arm(long token, int serviceType, long sequence) {
        // The token goes into pendingId and the sequence into pendingToken; the other methods
        // compare against this same mapping.
        this.pendingId = token;
        this.pendingType = serviceType;
        this.pendingToken = sequence;
    }

    public synchronized long nextSequence() {
        sequence += 1L;
        return sequence;
    }

    // Clears the pending start only if all three values still match what was armed
    public synchronized void disarm(long token, int serviceType, long sequence) {
        if (pendingId == token && pendingType == serviceType && pendingToken == sequence) {
            reset();
        }
    }

    // Consumes the pending start; returns its token if the service state still refers to it, else -1
    public synchronized long confirmStart(long token, ScreenShareForegroundServiceState.StateSnapshot current) {
        if (pendingId != token) {
            return -1L;
        }
        long result = pendingToken;
        // The pending start is cleared before the snapshot check. After arm(7, 2, 3),
        // confirmStart(7, …) returns 3 for a snapshot at generation 3 and STARTING, and -1 for one
        // at generation 4; both leave nothing armed.
        reset();
        return current.getGeneration() == result
                && (current.getStatus() == ScreenShareForegroundServiceState.Status.STARTING
                || current.getStatus() == ScreenShareForegroundServiceState.Status.READY)
                ? result
                : -1L;
    }

    public synchronized void clearIfToken(long token) {
        if (pendingToken == token) {
            reset();
        }
    }

    private void reset() {
        pendingId = -1L;
        pendingType = -1;
        pendingToken = -1L;
    }

    public static final class StartDecision {
        private final int requestId;
        private final boolean fresh;
        private final boolean ready;
        private final boolean blocked;
        private boolean handled;

        private StartDecision(int requestId, boolean fresh, boolean ready, boolean blocked) {
            this.requestId = requestId;
            this.fresh = fresh;
            this.ready = ready;
            this.blocked = blocked;
            // markHandled and markConsumed both only set this flag to true.
            this.handled = !fresh;
        }

        public boolean isHandled() {
            return handled;
        }

        public void markHandled() {
            markConsumed();
        }

        public void markConsumed() {
            handled = true;
        }

        public boolean isFresh() {
            return fresh;
        }

        public boolean isBlocked() {
            return blocked;
        }

        public int getRequestId() {
            return requestId;
        }
    }
}
