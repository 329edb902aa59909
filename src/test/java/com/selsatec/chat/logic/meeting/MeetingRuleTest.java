/*
 * Covers edge cases around the meeting jobs; each test signs in, or drains shared state, before it
 * starts. The tests drive the detail page, the meeting page's Flutter channels, the Jitsi
 * end-of-conference event, the deep-link parser and the voice room page, then read results back
 * from the meeting API, toasts, dialogs and started intents. Several steps wait with Wait.until
 * because the pages answer asynchronously after calling the API.
 */
package com.selsatec.chat.logic.meeting;

import static com.selsatec.chat.logic.meeting.MeetingTestSupport.conference;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.createMeeting;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.exists;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.nextStarted;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selsatec.chat.R;

import org.jitsi.meet.sdk.BroadcastEvent;
import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import testsupport.Wait;

/**
 * Rules the meeting jobs rest on: password meetings, unknown and deleted meetings, host-only
 * deletion, ending a meeting for all touches only that meeting, meeting links, a meeting API that gives no token, pages opened without their data and
 * a voice room whose microphone permission is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingRuleTest {

    /**
     * Builds a detail page for one meeting id passed as the meeting_id extra; setup runs the full
     * lifecycle, and the tests then wait for its fields to fill in.
     */
    private static MeetingDetailActivity detail(String meetingId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MeetingDetailActivity.class);
        i.putExtra("meeting_id", meetingId);
        return Robolectric.buildActivity(MeetingDetailActivity.class, i).setup().get();
    }

    @Test
    public void wrongPasswordKeepsTheUserOut() {
        String host = signIn("Pat");
        JsonObject m = createMeeting(host, "locked", "1357");
        // A second signIn switches the current user to a guest, so the password meeting is opened
        // by someone other than its host.
        signIn("Guest");
        MeetingDetailActivity page = detail(m.get("id").getAsString());
        // The join button is clicked only after the name shows, that is, once the details have
        // loaded.
        Wait.until(() -> "locked".contentEquals(((TextView) page.findViewById(R.id.tv_meeting_name)).getText()));
        page.findViewById(R.id.btn_join).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        EditText field = password.findViewById(R.id.et_password);
        // 0000 differs from the 1357 set at creation, so confirming must fail.
        field.setText("0000");
        password.findViewById(R.id.btn_confirm).performClick();
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        // A wrong entry clears the field and keeps the dialog open for another try, and no
        // activity is started.
        assertEquals("", field.getText().toString());
        assertTrue(password.isShowing());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void unknownMeetingClosesTheDetailPage() {
        signIn("Una");
        // 99999999 is an id that was never created, so the API answers not found; the page is
        // expected to show the server's message in a toast and finish itself.
        MeetingDetailActivity page = detail("99999999");
        Wait.until(page::isFinishing);
        assertEquals("获取会议详情失败: meeting not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyTheHostDeletesAndADeletedMeetingIsGone() {
        String host = signIn("Hal");
        String id = createMeeting(host, "hosted", null).get("id").getAsString();
        // Oz signs in after Hal, so the detail page is seen by a non-host, who must not see the
        // delete button.
        String other = signIn("Oz");
        MeetingDetailActivity page = detail(id);
        Wait.until(() -> "hosted".contentEquals(((TextView) page.findViewById(R.id.tv_meeting_name)).getText()));
        assertEquals(View.GONE, page.findViewById(R.id.btn_delete).getVisibility());

        // Deletion is then tried directly on the meeting channel with Oz as hostId, which tests
        // the API's own host check and not only the hidden button.
        DartExecutor dart = Robolectric.buildActivity(MeetingFlutterActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        Map<String, Object> del = new HashMap<>();
        del.put("meetingId", id);
        del.put("hostId", other);
        DartExecutor.DartReply refused = dart.invokeFromDart("com.selsatec.chat/meeting", "deleteMeeting", del);
        Wait.until(refused::isAnswered);
        assertEquals(false, refused.result());
        // The refused call must leave the meeting in place on the API.
        assertTrue(exists(id));

        del.put("hostId", host);
        DartExecutor.DartReply deleted = dart.invokeFromDart("com.selsatec.chat/meeting", "deleteMeeting", del);
        Wait.until(deleted::isAnswered);
        assertEquals(true, deleted.result());
        // A second delete of the same id answers false because the meeting is already gone.
        DartExecutor.DartReply again = dart.invokeFromDart("com.selsatec.chat/meeting", "deleteMeeting", del);
        Wait.until(again::isAnswered);
        assertEquals(false, again.result());
    }

    @Test
    public void endingALaterMeetingForAllLeavesAnEarlierOneAlone() {
        String host = signIn("Eve");
        JsonObject first = createMeeting(host, "first", null);
        JsonObject second = createMeeting(host, "second", null);
        MeetingFlutterActivity page = Robolectric.buildActivity(MeetingFlutterActivity.class).setup().get();
        DartExecutor dart = page.getFlutterEngine().getDartExecutor();
        // Both meetings are launched in turn as host; the first conference is finished and its
        // return to the meeting page is consumed, so the second conference is the one running when
        // the end-for-all event fires.
        for (JsonObject m : new JsonObject[]{first, second}) {
            Map<String, Object> args = new HashMap<>();
            args.put("roomId", m.get("room_id").getAsString());
            args.put("meetingId", m.get("id").getAsString());
            args.put("isHost", true);
            dart.invokeFromDart("com.selsatec.chat/meeting", "launchMeeting", args);
            JitsiMeetActivity conference = Robolectric.buildActivity(JitsiMeetActivity.class, nextStarted(page)).setup().get();
            if (m == first) {
                // the host leaves the first meeting without ending it
                conference.finish();
                shadowOf(Looper.getMainLooper()).idle();
                // Consumes the meeting page's restart so the next nextStarted call sees the second
                // conference.
                nextStarted(page);
            }
        }
        // the host ends the second meeting for everyone
        JitsiMeetActivity.conferenceEvent(BroadcastEvent.Type.END_CONFERENCE_FOR_ALL, null);
        // Waits on the API until the second meeting is gone, then idles the looper so any further
        // handling has run before the first meeting is checked.
        Wait.until(() -> !exists(second.get("id").getAsString()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(exists(first.get("id").getAsString()));
    }

    @Test
    public void onlyHttpsMeetingLinksLeaveARoom() {
        // The pending room is shared state, so any room left by earlier tests is drained first.
        MeetingDeepLinks.consumePendingRoom();
        MeetingDeepLinks.handleDeepLink(Uri.parse("http://meeting.example/room1"));
        MeetingDeepLinks.handleDeepLink(Uri.parse("https://other.example/room2"));
        // An http link, a link to another host and a link with an empty path all leave no room, so
        // the next consume is null.
        MeetingDeepLinks.handleDeepLink(Uri.parse("https://meeting.example/"));
        assertNull(MeetingDeepLinks.consumePendingRoom());
        MeetingDeepLinks.handleDeepLink(Uri.parse("https://meeting.example/room3/extra"));
        MeetingDeepLinks.handleDeepLink(Uri.parse("https://meeting.example/room4"));
        // Of the two remaining links, the last one, room4, is the room consume returns; the second
        // consume shows that reading the room also clears it.
        assertEquals("room4", MeetingDeepLinks.consumePendingRoom());
        assertNull(MeetingDeepLinks.consumePendingRoom());
    }

    @Test
    public void withoutATokenTheMeetingStartsWithoutRecording() throws Exception {
        signIn("Nia");
        // Keeps the configured API URL so the finally block can restore it for later tests.
        String api = MeetingConfig.apiUrl;
        // The ServerSocket takes a free port and is closed at once, so nothing listens there and
        // the token request fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            MeetingConfig.apiUrl = "http://localhost:" + closed.getLocalPort() + "/meeting/api";
        }
        try {
            MeetingFlutterActivity page = Robolectric.buildActivity(MeetingFlutterActivity.class).setup().get();
            Map<String, Object> args = new HashMap<>();
            args.put("roomId", "notoken1");
            // Only roomId is passed; with no token, the options are expected to carry no token and
            // local recording stays off.
            page.getFlutterEngine().getDartExecutor().invokeFromDart("com.selsatec.chat/meeting", "launchMeeting", args);
            JitsiMeetConferenceOptions o = conference(nextStarted(page));
            assertEquals("notoken1", o.getRoom());
            assertNull(o.getToken());
            assertFalse(o.getFeatureFlags().getBoolean("localrecording.enabled"));
        } finally {
            MeetingConfig.apiUrl = api;
        }
    }

    @Test
    public void roomPagesOpenedWithoutTheirDataClose() {
        signIn("Ned");
        // Both pages started with no intent data are expected to finish during setup, and the
        // voice room must not remain marked active.
        assertTrue(Robolectric.buildActivity(VideoLiveRoomFlutterActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(VoiceRoomFlutterActivity.class).setup().get().isFinishing());
        assertFalse(VoiceRoomFlutterActivity.isActive());
    }

    @Test
    public void refusedMicrophoneLeavesTheVoiceRoomUnjoined() {
        signIn("Mo");
        HashMap<String, Object> data = new HashMap<>();
        // An empty meeting map is passed as voice_room_data, so this page has its data, unlike the
        // pages in the test above.
        data.put("meeting", new HashMap<String, Object>());
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VoiceRoomFlutterActivity.class);
        i.putExtra("voice_room_data", data);
        VoiceRoomFlutterActivity page = Robolectric.buildActivity(VoiceRoomFlutterActivity.class, i).setup().get();
        Map<String, Object> launch = new HashMap<>();
        launch.put("roomId", "mic1");
        launch.put("isVoiceRoomAudio", true);
        DartExecutor.DartReply reply = page.getFlutterEngine().getDartExecutor()
                .invokeFromDart("com.selsatec.chat/voiceroom", "launchMeeting", launch);
        // Launching an audio voice room asks for RECORD_AUDIO before anything else is checked.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        // The request is answered as refused; -1 is PackageManager.PERMISSION_DENIED.
        page.onRequestPermissionsResult(1001, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        // Dismissing the rationale dialog with its negative button gives up on the permission; the
        // pending Dart call then fails with PERMISSION_DENIED and no meeting manager is left
        // active.
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PERMISSION_DENIED", reply.errorCode());
        assertNull(MeetingController.activeManager);
        page.finish();
    }
}
