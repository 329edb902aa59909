/*
 * Checks the host's join path from the meeting page into the Jitsi conference and back. The test
 * creates a meeting on the meeting API, calls launchMeeting over the meeting channel as Dart
 * would, then reads the conference options carried in the started intent: room, subject, user,
 * mute settings, the token's claims and the recording flag. Finishing the Jitsi activity must then
 * bring the meeting page back to the top.
 */
package com.selsatec.chat.logic.meeting;

import static com.selsatec.chat.logic.meeting.MeetingTestSupport.claims;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.conference;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.createMeeting;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.nextStarted;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Join a video meeting: the meeting page's launchMeeting asks the meeting API for a Jitsi
 * token (MeetingController) and JitsiMeetManager starts the Jitsi activity with options built from
 * the user and the meeting; when the conference ends the app returns to the meeting page.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingJoinJobTest {

    @Test
    public void hostJoinsWithATokenAndComesBackWhenTheConferenceEnds() {
        String me = signIn("Hana");
        JsonObject meeting = createMeeting(me, "design review", null);
        String room = meeting.get("room_id").getAsString();

        // The page is built without an intent; the meeting data reaches it only through
        // launchMeeting's arguments.
        MeetingFlutterActivity page = Robolectric.buildActivity(MeetingFlutterActivity.class).setup().get();
        Map<String, Object> args = new HashMap<>();
        args.put("roomId", room);
        args.put("meetingName", "design review");
        args.put("meetingId", meeting.get("id").getAsString());
        args.put("isHost", true);
        args.put("enableCamera", true);
        // enableMic false is expected to show up as audio muted and enableCamera true as video not
        // muted, which the asserts below check.
        args.put("enableMic", false);
        DartExecutor.DartReply reply = page.getFlutterEngine().getDartExecutor()
                .invokeFromDart("com.selsatec.chat/meeting", "launchMeeting", args);
        // Success only means the call was answered; the Jitsi start may come later, so nextStarted
        // waits for it.
        assertTrue(reply.isSuccess());

        Intent started = nextStarted(page);
        JitsiMeetConferenceOptions o = conference(started);
        assertEquals(room, o.getRoom());
        assertEquals("design review", o.getSubject());
        assertEquals("Hana", o.getUserInfo().getDisplayName());
        // The expected email is the uid followed by the chat domain, not the address used at
        // registration.
        assertEquals(me + "@chat.example", o.getUserInfo().getEmail());
        assertTrue(o.getAudioMuted());
        assertEquals(false, o.getVideoMuted());
        // claims decodes the JWT payload without checking its signature; isHost true is expected
        // to give a moderator claim.
        JsonObject token = claims(o.getToken());
        assertEquals(room, token.get("room").getAsString());
        assertEquals(me, token.get("sub").getAsString());
        assertTrue(token.get("moderator").getAsBoolean());
        // a token lets the meeting record locally
        assertTrue(o.getFeatureFlags().getBoolean("localrecording.enabled"));

        // Starting the Jitsi activity from the captured intent shows the options survive being
        // read back from the intent.
        ActivityController<JitsiMeetActivity> jitsi = Robolectric.buildActivity(JitsiMeetActivity.class, started).setup();
        assertNotNull(jitsi.get().getConferenceOptions());
        jitsi.get().finish();
        // Idling the main looper lets the end-of-conference handling run before the next started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = nextStarted(page);
        assertEquals(MeetingFlutterActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP together with SINGLE_TOP returns to an existing meeting page instead of
        // stacking a new one on top.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
    }
}
