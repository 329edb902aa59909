/*
 * Drives two invitation paths end to end under Robolectric, against the servers that signIn
 * starts. The first test hands a meeting link to the launch screen, then opens the main screen
 * through the sign-in restart route and expects a Jitsi conference on that room, with the pending
 * room cleared afterwards. The second test makes two users friends, has the peer send a meeting
 * card into a friend chat, taps the card, and reads the meeting id back from the meeting page's
 * Flutter channel.
 */
package com.selsatec.chat.logic.meeting;

import static com.selsatec.chat.logic.meeting.MeetingTestSupport.conference;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.createMeeting;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.nextStarted;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.openMain;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_root.ChatUsers;
import com.selsatec.chat.logic.chat_root.model.MeetingMessage;
import com.selsatec.chat.logic.main.LaunchScreenActivity;
import com.selsatec.chat.logic.main.MainActivity;
import com.selvanor.chat.im.dto.MsgBodyRoot;

import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.chat.util.ActivityIntents;
import io.flutter.embedding.engine.dart.DartExecutor;
import testsupport.Views;
import testsupport.Wait;

/**
 * Meeting invitation: a meeting link opening the app is kept by the launch screen and
 * joined once the signed-in user reaches the main screen; a meeting card in a chat opens the
 * meeting page on that meeting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MeetingInvitationJobTest {

    @Test
    public void meetingLinkIsJoinedWhenTheMainScreenOpens() {
        // signIn also starts the servers, so it has to run before createMeeting posts to the
        // meeting API.
        String me = signIn("Ivy");
        String room = createMeeting(me, "invite", null).get("room_id").getAsString();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://meeting.example/" + room));
        // setup() runs the launch screen's lifecycle on the link intent; the room is expected to
        // wait here and be joined only once the main screen opens.
        Robolectric.buildActivity(LaunchScreenActivity.class, link).setup();

        // openMain goes through LoginHelper.restartAfterLogin, the same route a sign-in takes, so
        // the pending room is picked up by a main screen started the normal way.
        MainActivity main = openMain();
        // The class form of nextStarted skips other activities the main screen starts first, for
        // up to eight seconds.
        assertEquals(room, conference(nextStarted(main, JitsiMeetActivity.class)).getRoom());
        // A null here shows that joining consumed the pending room rather than only reading it.
        assertNull(MeetingDeepLinks.consumePendingRoom());
    }

    @Test
    public void meetingCardInAChatOpensTheMeetingPage() {
        // ChatUsers holds both users and their IM connections; the finally block closes it and
        // clears the current user so later tests do not start signed in.
        ChatUsers u = new ChatUsers();
        try {
            u.db.makeFriends(u.me, u.peer);
            u.signInToIm();
            u.peerOnline();
            FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                    ActivityIntents.createFriendChattingIntent(u.activity, u.peer)).setup().get();
            MsgBodyRoot card = new MsgBodyRoot();
            // The message type and the kind inside the JSON body both mark this as a meeting card;
            // meetingId 12345678 is the value the meeting page must later hand to Dart.
            card.setTy(MeetingMessage.TYPE);
            card.setM("{\"kind\":\"" + MeetingMessage.KIND + "\",\"meetingId\":\"12345678\"}");
            u.peerSends(card, 3);
            ListView list = chat.findViewById(R.id.friend_chatting_list_view_listView);
            // Messages arrive asynchronously, so the test waits until exactly one row is in the
            // list before tapping it.
            Wait.until(() -> list.getAdapter().getCount() == 1);

            Views.tap(Views.row(list, 0).findViewById(R.id.mv_chatcontent_main_layout));
            Intent opened = nextStarted(chat);
            assertEquals(MeetingFlutterActivity.class.getName(), opened.getComponent().getClassName());
            MeetingFlutterActivity page = Robolectric.buildActivity(MeetingFlutterActivity.class, opened).setup().get();
            DartExecutor dart = page.getFlutterEngine().getDartExecutor();
            // getInitialMeetingId is called on the meeting channel as Dart would call it, showing
            // that the id travelled from the card through the intent into the page.
            assertEquals("12345678", dart.invokeFromDart("com.selsatec.chat/meeting", "getInitialMeetingId", null).result());
        } finally {
            u.close();
            MyApplication.getInstance().getAppHelper().setCurrentUser(null);
        }
    }
}
