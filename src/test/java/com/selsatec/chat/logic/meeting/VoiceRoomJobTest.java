/*
 * Drives the voice room end to end under Robolectric. Each test opens the room page through the
 * meeting page's openVoiceRoom call, then acts as the Dart side by invoking methods on a method
 * channel. It checks the intents, services, overlay views and onVoiceRoomEvent calls that come
 * back. Some state lives in static members of the app classes (MeetingController.activeManager,
 * VoiceRoomFlutterActivity.pendingMiniWindow, the keep-alive service), so tearDown resets them
 * after every test, and setUp gives each test a freshly signed-in user and meeting. Conference
 * events reach Dart asynchronously, so tests poll with Wait.until rather than idling the looper
 * once.
 */
package com.selsatec.chat.logic.meeting;

import static com.selsatec.chat.logic.meeting.MeetingTestSupport.claims;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.createMeeting;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.nextStarted;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.more.MyFlutterFragment;

import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.ParticipantInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import testsupport.Wait;

/**
 * Voice room: the meeting page opens the voice room page; its Dart side joins the
 * audio conference in the hidden VoiceRoomAudioActivity, sees participants and their events, mutes,
 * kicks and ends the room; screen share runs in its foreground service; minimising keeps the room
 * alive in a foreground service with a bubble whose tap returns to the room; the Me tab joins a
 * voice room too; the engine choice voice_room_v2 switches the room to LiveKit.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomJobTest {

    /**
     * Channel of the room page's Dart side, used by sent(). The meeting and finance channels are
     * named inline where they are used.
     */
    private static final String CHANNEL = "com.selsatec.chat/voiceroom";
    private final Application app = RuntimeEnvironment.getApplication();
    private String me;
    private String room;
    /**
     * Kept so tearDown can finish and destroy the room page. It stays null in tests that never
     * open the page, such as the Me tab test.
     */
    private ActivityController<VoiceRoomFlutterActivity> pageController;

    @Before
    public void setUp() {
        // signIn returns the user id that becomes the meeting host. The room_id from
        // createMeeting's reply is the room every test joins.
        me = signIn("Vic");
        room = createMeeting(me, "Chill", null).get("room_id").getAsString();
        // Granted before any page starts, so the audio activity and the foreground-service
        // notifications already hold these permissions.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        // leaving the room page for good clears its kept session data
        if (pageController != null) {
            // finish() comes first so the page is marked as finishing when destroy() runs, which
            // makes the teardown a final exit and not a configuration change.
            pageController.get().finish();
            pageController.destroy();
        }
        // Static state outlives the test instance. Ending the active voice room here keeps
        // MeetingController.activeManager from carrying over into the next test.
        MeetingController.endActiveVoiceRoom();
        // Stops the keep-alive service that the minimise test starts. It runs after every test
        // because it needs only the application context.
        VoiceRoomKeepAliveService.stopKeepAlive(app);
        // Static flag set by minimise, reset so the next test starts with no pending mini window.
        VoiceRoomFlutterActivity.pendingMiniWindow = false;
    }

    /** The voice room page as the meeting page's openVoiceRoom opens it. */
    private VoiceRoomFlutterActivity openVoiceRoom() {
        // setup() runs the full lifecycle, so the meeting page's Flutter engine and meeting
        // channel exist before the call is made.
        MeetingFlutterActivity meetingPage = Robolectric.buildActivity(MeetingFlutterActivity.class).setup().get();
        Map<String, Object> meeting = new HashMap<>();
        meeting.put("meeting_name", "Chill");
        meeting.put("room_id", room);
        Map<String, Object> args = new HashMap<>();
        args.put("meeting", meeting);
        // args has the shape the Dart side sends: a "meeting" map holding the name and room_id.
        // The room page later returns this map from getInitialData.
        meetingPage.getFlutterEngine().getDartExecutor().invokeFromDart("com.selsatec.chat/meeting", "openVoiceRoom", args);
        // The room page is built from the exact intent the meeting page started, so it receives
        // the meeting passed along with that intent.
        Intent opened = nextStarted(meetingPage);
        pageController = Robolectric.buildActivity(VoiceRoomFlutterActivity.class, opened).setup();
        return pageController.get();
    }

    /**
     * True once the room page has sent an onVoiceRoomEvent of the given type on the voiceroom
     * channel.
     */
    private static boolean sent(DartExecutor dart, String type) {
        return sentOn(dart, CHANNEL, type);
    }

    /**
     * Scans every recorded call to Dart on the channel. Only onVoiceRoomEvent calls whose argument
     * map has a matching "type" count, so other methods on the same channel are ignored. The Me
     * tab test uses this directly with the meeting channel.
     */
    private static boolean sentOn(DartExecutor dart, String channel, String type) {
        for (MethodCall c : dart.callsToDart(channel)) {
            if ("onVoiceRoomEvent".equals(c.method) && type.equals(((Map<?, ?>) c.arguments).get("type"))) return true;
        }
        return false;
    }

    /** The system overlay window shown over other apps, or null. */
    private static View overlay(ShadowWindowManagerImpl wm) {
        // Returns the first view whose layout params type is TYPE_APPLICATION_OVERLAY, skipping
        // ordinary windows. A null result therefore means no bubble is shown.
        for (View v : wm.getViews()) {
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) return v;
        }
        return null;
    }

    @Test
    public void hostJoinsSeesParticipantsMutesKicksAndEndsTheRoom() {
        VoiceRoomFlutterActivity page = openVoiceRoom();
        DartExecutor dart = page.getFlutterEngine().getDartExecutor();
        // The room page runs its engine from its own Dart entrypoint, not the default one.
        assertEquals("voiceRoomMain", dart.getEntrypoint().dartEntrypointFunctionName);
        // getInitialData answers synchronously with the meeting map that openVoiceRoom was given.
        Map<?, ?> initial = dart.invokeFromDart(CHANNEL, "getInitialData", null).result();
        assertEquals(room, ((Map<?, ?>) initial.get("meeting")).get("room_id"));

        Map<String, Object> launch = new HashMap<>();
        launch.put("roomId", room);
        launch.put("isHost", true);
        launch.put("isVoiceRoomAudio", true);
        // isVoiceRoomAudio sends the launch to the hidden VoiceRoomAudioActivity, and isHost true
        // is checked below as the token's moderator claim.
        assertEquals(true, dart.invokeFromDart(CHANNEL, "launchMeeting", launch).result());
        Intent audio = nextStarted(page);
        assertEquals(VoiceRoomAudioActivity.class.getName(), audio.getComponent().getClassName());
        // The conference options travel as a parcelable extra. A voice room joins with video
        // muted, and the token's moderator claim follows isHost.
        JitsiMeetConferenceOptions o = audio.getParcelableExtra("JitsiMeetConferenceOptions");
        assertEquals(room, o.getRoom());
        assertTrue(o.getVideoMuted());
        assertTrue(claims(o.getToken()).get("moderator").getAsBoolean());

        // The audio activity has to be created from the launched intent before any conference
        // event can reach Dart. Wait.until then polls until conferenceJoined arrives.
        VoiceRoomAudioActivity conference = Robolectric.buildActivity(VoiceRoomAudioActivity.class, audio).setup().get();
        Wait.until(() -> sent(dart, "conferenceJoined"));
        ParticipantInfo guest = new ParticipantInfo();
        guest.id = "guest01";
        guest.displayName = "Gus";
        guest.name = "Gus";
        // Simulates the Jitsi SDK reporting a remote participant. The page forwards it to Dart as
        // participantJoined.
        JitsiMeetActivity.remoteParticipantJoined(guest);
        Wait.until(() -> sent(dart, "participantJoined"));
        // This reply is not answered at once, so the test waits for it. The two entries expected
        // are the host and the guest.
        DartExecutor.DartReply people = dart.invokeFromDart(CHANNEL, "getVoiceRoomParticipants", null);
        Wait.until(people::isAnswered);
        assertEquals(2, ((List<?>) people.result()).size());

        Map<String, Object> mute = new HashMap<>();
        mute.put("muted", true);
        // Muting is reported to Dart as muteChanged. After that, getVoiceRoomMuteState reads muted
        // as true.
        dart.invokeFromDart(CHANNEL, "setAudioMuted", mute);
        Wait.until(() -> sent(dart, "muteChanged"));
        assertTrue((Boolean) ((Map<?, ?>) dart.invokeFromDart(CHANNEL, "getVoiceRoomMuteState", null).result()).get("muted"));

        Map<String, Object> kick = new HashMap<>();
        kick.put("participantId", "guest01");
        // Kicking by the guest's id makes the page report participantLeft.
        dart.invokeFromDart(CHANNEL, "kickVoiceRoomParticipant", kick);
        Wait.until(() -> sent(dart, "participantLeft"));

        // Ending for all finishes the conference through posted work. The main looper is idled
        // first, then the test checks that the audio activity is finishing and that no active
        // manager remains.
        dart.invokeFromDart(CHANNEL, "endConferenceForAll", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(conference.isFinishing());
        assertNull(MeetingController.activeManager);
    }

    @Test
    public void minimisedRoomLivesInABubbleWhoseTapReturnsToIt() {
        // The bubble is a system overlay, so drawing over other apps is allowed before minimising.
        ShadowSettings.setCanDrawOverlays(true);
        VoiceRoomFlutterActivity page = openVoiceRoom();
        Map<String, Object> args = new HashMap<>();
        args.put("title", "Chill");
        args.put("nativeAudioActive", true);
        // nativeAudioActive true marks the audio as still live. Minimising then keeps the room
        // active and starts MainActivity in front of it.
        page.getFlutterEngine().getDartExecutor().invokeFromDart(CHANNEL, "minimize", args);
        assertTrue(VoiceRoomFlutterActivity.isActive());
        assertEquals(MainActivity.class.getName(), nextStarted(page).getComponent().getClassName());

        // The keep-alive service is only requested here. The test builds and starts it itself so
        // it can read the foreground notification.
        Intent keepAlive = shadowOf(app).getNextStartedService();
        assertEquals(VoiceRoomKeepAliveService.class.getName(), keepAlive.getComponent().getClassName());
        VoiceRoomKeepAliveService service = Robolectric.buildService(VoiceRoomKeepAliveService.class, keepAlive)
                .create().startCommand(0, 1).get();
        // The notification's title is the title passed to minimize; the content text is the
        // service's fixed status line.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Chill", shadowOf(n).getContentTitle());
        assertEquals("连麦保持中", shadowOf(n).getContentText());
        // Idling lets the service add its bubble view to the window manager before the overlay is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(WindowManager.class));
        View bubble = overlay(wm);
        assertTrue(bubble != null);

        // a tap on the bubble brings the room back
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart count as a tap, not a drag. The tap
        // removes the bubble, clears pendingMiniWindow and starts the room page again.
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertNull(overlay(wm));
        assertFalse(VoiceRoomFlutterActivity.pendingMiniWindow);
        // The start is read from the application because it is the service, not an activity, that
        // starts the room page.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(VoiceRoomFlutterActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void screenShareRunsInItsForegroundServiceUntilStopped() {
        VoiceRoomFlutterActivity page = openVoiceRoom();
        DartExecutor dart = page.getFlutterEngine().getDartExecutor();
        // The reply is held until the service has actually started, so it is still unanswered
        // right after the call.
        DartExecutor.DartReply started = dart.invokeFromDart(CHANNEL, "startScreenShareForegroundService", null);
        assertFalse(started.isAnswered());
        Intent fgs = shadowOf(app).getNextStartedService();
        ServiceController<VoiceRoomScreenShareForegroundService> service =
                Robolectric.buildService(VoiceRoomScreenShareForegroundService.class, fgs).create().startCommand(0, 1);
        Wait.until(started::isAnswered);
        assertEquals(true, started.result());
        assertEquals(true, ((Map<?, ?>) dart.invokeFromDart(CHANNEL, "isScreenShareForegroundServiceReady", null).result()).get("ready"));

        // Stopping answers at once and asks the app to stop the service. Once the service is
        // destroyed, the reported state becomes "stopped".
        assertEquals(true, dart.invokeFromDart(CHANNEL, "stopScreenShareForegroundService", null).result());
        assertEquals(VoiceRoomScreenShareForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals("stopped", ((Map<?, ?>) dart.invokeFromDart(CHANNEL, "isScreenShareForegroundServiceReady", null).result()).get("state"));
    }

    @Test
    public void meTabJoinsTheVoiceRoomAndHearsItsEvents() {
        // The Me tab's fragment inside MainActivity hosts its own engine and uses the meeting
        // channel, not the voiceroom one.
        MyFlutterFragment mine = MeetingTestSupport.myFragment(MeetingTestSupport.openMain());
        DartExecutor dart = mine.getFlutterEngine().getDartExecutor();
        Map<String, Object> launch = new HashMap<>();
        launch.put("roomId", room);
        launch.put("isHost", false);
        launch.put("isVoiceRoomAudio", true);
        // Same launch arguments as on the room page but with isHost false, so the token's
        // moderator claim is false.
        DartExecutor.DartReply joined = dart.invokeFromDart("com.selsatec.chat/meeting", "launchMeeting", launch);
        assertTrue(joined.isSuccess());
        // Looks up, among the intents the hosting activity started, the one for
        // VoiceRoomAudioActivity.
        Intent audio = nextStarted(mine.requireActivity(), VoiceRoomAudioActivity.class);
        JitsiMeetConferenceOptions o = audio.getParcelableExtra("JitsiMeetConferenceOptions");
        assertFalse(claims(o.getToken()).get("moderator").getAsBoolean());
        Robolectric.buildActivity(VoiceRoomAudioActivity.class, audio).setup();
        // Events for a join started from the Me tab are sent on that tab's meeting channel.
        Wait.until(() -> sentOn(dart, "com.selsatec.chat/meeting", "conferenceJoined"));
        // Hanging up ends the conference. conferenceTerminated then reaches the meeting channel
        // and the active manager is cleared.
        dart.invokeFromDart("com.selsatec.chat/meeting", "hangUpVoiceRoom", null);
        Wait.until(() -> sentOn(dart, "com.selsatec.chat/meeting", "conferenceTerminated"));
        assertNull(MeetingController.activeManager);
    }

    @Test
    public void engineChoiceVoiceRoomV2SwitchesTheRoomToLiveKit() {
        VoiceRoomFlutterActivity page = openVoiceRoom();
        DartExecutor dart = page.getFlutterEngine().getDartExecutor();
        // With no engine chosen, getInitialData carries no useLiveKitVoiceRoom key at all.
        assertNull(((Map<?, ?>) dart.invokeFromDart(CHANNEL, "getInitialData", null).result()).get("useLiveKitVoiceRoom"));

        // the Me page's Dart side picks LiveKit (stored in flutter_prefs/voice_room_v2)
        MyFlutterFragment mine = MeetingTestSupport.myFragment(MeetingTestSupport.openMain());
        Map<String, Object> engine = new HashMap<>();
        engine.put("engine", "livekit");
        DartExecutor meDart = mine.getFlutterEngine().getDartExecutor();
        // The choice is written from a different engine, yet the room page's next getInitialData
        // reflects it. The setting is therefore shared, not held per page.
        meDart.invokeFromDart("com.selsatec.chat/meeting", "setVoiceRoomEngine", engine);
        assertEquals("livekit", meDart.invokeFromDart("com.selsatec.chat/meeting", "getVoiceRoomEngine", null).result());
        assertEquals(true, ((Map<?, ?>) dart.invokeFromDart(CHANNEL, "getInitialData", null).result()).get("useLiveKitVoiceRoom"));

        // the voice room page reads the same preference through its finance channel
        Map<String, Object> get = new HashMap<>();
        // key and type name the stored preference. Reading it as a bool gives true once the engine
        // is "livekit".
        get.put("key", "voice_room_v2");
        get.put("type", "bool");
        assertEquals(true, dart.invokeFromDart("com.selsatec.chat/finance", "getPreference", get).result());
    }
}
