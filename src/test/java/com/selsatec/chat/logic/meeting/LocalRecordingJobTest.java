/*
 * Robolectric test of local meeting recording. It opens a meeting from the Flutter meeting page
 * and then plays the conference's start and stop events through JitsiMeetActivity.conferenceEvent.
 * Between the two events it grants the screen-capture consent and runs LocalRecordingService by
 * hand. Started activities and services are read from the application's shadow in order, so each
 * step consumes the intent the previous one sent.
 */
package com.selsatec.chat.logic.meeting;

import static com.selsatec.chat.logic.meeting.MeetingTestSupport.createMeeting;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.nextStarted;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.jitsi.meet.sdk.BroadcastEvent;
import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Local meeting recording: the conference's local-recording start reaches JitsiMeetManager,
 * which asks for the screen-capture consent in LocalRecordingPermissionActivity; the consent starts
 * LocalRecordingService in the foreground with its recording notification, and the conference's
 * stop sends the service its stop action.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalRecordingJobTest {

    @Test
    public void recordingAsksConsentRunsItsServiceAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        String me = signIn("Rex");
        // createMeeting makes the meeting on the API; only its room_id is needed to launch it.
        String room = createMeeting(me, "recorded", null).get("room_id").getAsString();
        MeetingFlutterActivity page = Robolectric.buildActivity(MeetingFlutterActivity.class).setup().get();
        Map<String, Object> args = new HashMap<>();
        args.put("roomId", room);
        args.put("isHost", true);
        // Launching as host starts the Jitsi activity, which is set up so that conference events
        // have an activity in place.
        page.getFlutterEngine().getDartExecutor().invokeFromDart("com.selsatec.chat/meeting", "launchMeeting", args);
        Robolectric.buildActivity(JitsiMeetActivity.class, nextStarted(page)).setup();

        // Plays the SDK's local-recording start event; idling runs the work it posts.
        JitsiMeetActivity.conferenceEvent(BroadcastEvent.Type.FUSN_LOCAL_RECORDING_START, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The consent page is started from the application context, so it is read from the
        // application's shadow.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(LocalRecordingPermissionActivity.class.getName(), ask.getComponent().getClassName());
        LocalRecordingPermissionActivity consent = Robolectric.buildActivity(LocalRecordingPermissionActivity.class, ask).setup().get();
        // The consent page must ask for capture with request code 1001; feeding back RESULT_OK
        // with an empty intent grants it, and the page then finishes.
        ShadowActivity.IntentForResult capture = shadowOf(consent).getNextStartedActivityForResult();
        assertEquals(1001, capture.requestCode);
        shadowOf(consent).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        assertTrue(consent.isFinishing());

        Intent start = shadowOf(app).getNextStartedService();
        // The granted result code must travel to the service in its start intent.
        assertEquals(Activity.RESULT_OK, start.getIntExtra("resultCode", 0));
        // Only create() runs here; the static running flag must already be true after onCreate.
        ServiceController<LocalRecordingService> service = Robolectric.buildService(LocalRecordingService.class, start).create();
        assertTrue(LocalRecordingService.running);
        // The first start command, with start id 1, must put the service in the foreground with
        // its recording notification.
        service.startCommand(0, 1);
        Notification recording = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("录制中", shadowOf(recording).getContentTitle());

        JitsiMeetActivity.conferenceEvent(BroadcastEvent.Type.FUSN_LOCAL_RECORDING_STOP, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Stop reaches the service as another start intent carrying the stop action.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.selsatec.chat.meeting.LOCAL_RECORDING_STOP", stop.getAction());
        // Start id 2 follows the first command; the service must stop itself, and after destroy
        // the running flag must be false.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(LocalRecordingService.running);
    }
}
