package com.selsatec.chat.logic.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Screen share in the voice room keeps a MediaProjection foreground service: a start for the
 * current generation makes it ready, a stop ends it quietly, a service the system kills marks
 * the share failed, and a start for an old generation is turned away.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenShareServiceJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ScreenShareForegroundServiceState state = VoiceRoomScreenShareForegroundService.getState();

    /** Asks for the service as the voice room does and lets the system run the start it sent. */
    private ServiceController<VoiceRoomScreenShareForegroundService> start(long generation) {
        VoiceRoomScreenShareForegroundService.requestStart(app, generation);
        Intent sent = shadowOf(app).getNextStartedService();
        assertNotNull(sent);
        return Robolectric.buildService(VoiceRoomScreenShareForegroundService.class, sent).create().startCommand(0, 1);
    }

    @Test
    public void startThenStop() {
        ScreenShareForegroundServiceState.StartResult started = state.beginStart();
        assertTrue(started.shouldStart());
        ServiceController<VoiceRoomScreenShareForegroundService> service = start(started.getGeneration());
        assertTrue(state.snapshot().isReady());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        long generation = state.snapshot().getGeneration();
        assertTrue(state.beginStop().shouldStop());
        VoiceRoomScreenShareForegroundService.requestStop(app, generation);
        service.destroy();
        assertEquals(ScreenShareForegroundServiceState.Status.STOPPED, state.snapshot().getStatus());
        assertNull(state.snapshot().getError());
    }

    @Test
    public void killedByTheSystemFailsTheShareAndOldStartsAreRefused() {
        long generation = state.beginStart().getGeneration();
        ServiceController<VoiceRoomScreenShareForegroundService> service = start(generation);
        assertTrue(state.snapshot().isReady());

        service.destroy();
        assertEquals(ScreenShareForegroundServiceState.Status.FAILED, state.snapshot().getStatus());
        assertEquals("屏幕共享前台服务已被系统停止", state.snapshot().getError());

        long next = state.beginStart().getGeneration();
        ServiceController<VoiceRoomScreenShareForegroundService> stale = start(generation);
        assertEquals(ScreenShareForegroundServiceState.Status.STARTING, state.snapshot().getStatus());
        assertEquals(next, state.snapshot().getGeneration());
        assertTrue(shadowOf(stale.get()).isStoppedBySelf());
        assertFalse(state.snapshot().isReady());
        state.beginStop();
    }
}
