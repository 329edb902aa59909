/*
 * Robolectric test of the meetings home reached from the messages tab. It signs in, opens the main
 * screen, and follows the title bar's "+" menu to the Flutter meeting page. It then plays that
 * page's Dart side over the meeting channel: user info, initial meeting id, friends, sharing,
 * deleting and closing. Friend and meeting data are set up directly in ChatStore and the meeting
 * API, and asynchronous replies are awaited with isAnswered.
 */
package com.selsatec.chat.logic.meeting;

import static com.selsatec.chat.logic.meeting.MeetingTestSupport.createMeeting;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.exists;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.nextStarted;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.openMain;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.logic.chat_root.model.MeetingMessage;
import com.selsatec.chat.logic.main.ForwardTargetFlutterActivity;
import com.selsatec.chat.logic.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import stubs.server.ChatStore;
import testsupport.Wait;

/**
 * Meetings home: after sign-in the "+" menu of the messages tab opens the Flutter meeting
 * page; its Dart side reads the user and the friends, makes a meeting on the meeting API, shares it
 * to a chat through the forward-target page and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingHomeJobTest {

    /**
     * Meeting page channel; each Dart call in this test goes through it.
     */
    private static final String CHANNEL = "com.selsatec.chat/meeting";

    @Test
    public void plusMenuOpensTheMeetingPageThatSharesAndDeletes() {
        String me = signIn("Mia");
        MainActivity main = openMain();
        main.findViewById(R.id.main_tab_alarms).performClick();
        // Idling finishes the switch to the messages tab, whose title bar carries the "+" button.
        shadowOf(Looper.getMainLooper()).idle();

        // "+" in the title bar, then the menu's meeting item
        ViewGroup right = main.getTitleBar().getRightBtnLayout();
        // The "+" button is taken as the last child of the title bar's right button layout.
        right.getChildAt(right.getChildCount() - 1).performClick();
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The meeting item is taken as the fourth child of the popup's content view, so reordering
        // that menu breaks this step.
        menu.getChildAt(3).performClick();
        Intent opened = nextStarted(main);
        assertEquals(MeetingFlutterActivity.class.getName(), opened.getComponent().getClassName());

        MeetingFlutterActivity page = Robolectric.buildActivity(MeetingFlutterActivity.class, opened).setup().get();
        DartExecutor dart = page.getFlutterEngine().getDartExecutor();
        assertEquals("meetingMain", dart.getEntrypoint().dartEntrypointFunctionName);
        Map<?, ?> user = dart.invokeFromDart(CHANNEL, "getUserInfo", null).result();
        assertEquals(me, user.get("uid"));
        assertEquals("Mia", user.get("nickname"));
        // The page was opened from the menu without a meeting id, so getInitialMeetingId returns
        // null.
        assertNull(dart.invokeFromDart(CHANNEL, "getInitialMeetingId", null).result());
        // A unique email per run keeps the registration from clashing with earlier users.
        String friend = ChatStore.get().register("friend" + System.nanoTime() + "@test.example", "secret", "Finn", "1");
        ChatStore.get().makeFriends(me, friend);
        FriendCache friends = MyApplication.getInstance().getAppHelper().getFriendCache();
        friends.refreshFriends(page);
        // Friends are asked for only after the cache's roster holds the new friend, so the reply
        // can include it.
        Wait.until(() -> friends.isUserInRoster(friend));
        DartExecutor.DartReply got = dart.invokeFromDart(CHANNEL, "getFriends", null);
        // getFriends replies asynchronously; result() is read only once the reply is answered.
        Wait.until(got::isAnswered);
        // The friends list holds the one new friend, so its element 0 is checked.
        Map<?, ?> first = (Map<?, ?>) ((List<?>) ((Map<?, ?>) got.result()).get("friends")).get(0);
        assertEquals(friend, first.get("uid"));
        assertEquals("Finn", first.get("nickname"));

        // Dart creates the meeting on the meeting API, then shares it as a meeting card
        JsonObject meeting = createMeeting(me, "weekly", null);
        String meetingId = meeting.get("id").getAsString();
        Map<String, Object> card = new HashMap<>();
        card.put("kind", MeetingMessage.KIND);
        card.put("meetingId", meetingId);
        card.put("meetingName", "weekly");
        assertEquals(true, dart.invokeFromDart(CHANNEL, "shareMeeting", card).result());
        // shareMeeting replies true at once and starts the forward-target page to pick a chat.
        assertEquals(ForwardTargetFlutterActivity.class.getName(), nextStarted(page).getComponent().getClassName());

        Map<String, Object> del = new HashMap<>();
        del.put("meetingId", meetingId);
        del.put("hostId", me);
        // Deleting needs the meeting id and the host's uid; the reply is awaited, then the API
        // must no longer have the meeting.
        DartExecutor.DartReply deleted = dart.invokeFromDart(CHANNEL, "deleteMeeting", del);
        Wait.until(deleted::isAnswered);
        assertEquals(true, deleted.result());
        assertFalse(exists(meetingId));

        // close must finish the meeting page.
        dart.invokeFromDart(CHANNEL, "close", null);
        assertTrue(page.isFinishing());
    }
}
