/*
 * Sets up a friend chat with one message from the peer, opens chat info through the chat's "more"
 * button, and drives its Dart channel. The test first reads the chat's flags and then sets the pin
 * and mute flags. It clears the history and waits until the alarm item's preview is empty. A fresh
 * chat page must then show the silent icon and no rows. The search page, started from the
 * still-open info page, must find nothing.
 */
package com.selsatec.chat.logic.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmCache;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_root.ChatUsers;
import com.selvanor.chat.im.dto.MsgBodyRoot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;

import app.chat.util.ActivityIntents;
import io.flutter.embedding.engine.dart.DartExecutor;
import testsupport.Views;
import testsupport.Wait;

/**
 * Chat info of a 1:1 chat: opened from the friend chat's "more" button, the Dart page
 * reads the chat's info, pins it, mutes it (the open chat then shows its silent icon) and clears
 * its history: the recent-chat preview, the chat's messages and its search hits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ChatInfoFlutterJobTest {
    private static final String CHANNEL = "com.selsatec.chat/chatinfo";
    private ChatUsers u;

    @Before
    public void setUp() {
        u = new ChatUsers();
        u.db.makeFriends(u.me, u.peer);
        u.signInToIm();
        u.loadFriends();
    }

    @After
    public void tearDown() {
        u.close();
    }

    @Test
    public void chatIsPinnedMutedAndCleared() {
        u.peerOnline();
        MsgBodyRoot body = new MsgBodyRoot();
        body.setTy(0);
        body.setM("see you at noon");
        u.peerSends(body, 3);
        AlarmCache alarms = u.app.getAlarmCache();
        // Waits until the peer's recent-chat item exists and has preview text, so the message has
        // been stored before the chat opens.
        Wait.until(() -> alarms.findItem(4, u.peer) != null && alarms.findItem(4, u.peer).getText().length() > 0);

        FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                ActivityIntents.createFriendChattingIntent(u.activity, u.peer)).setup().get();
        assertEquals(1, shownMessages(chat));
        // The "more" button only records an intent; the info page is built from it.
        Views.tap(chat.findViewById(R.id.friend_chatting_list_view_seeMoreBtn));
        Intent opened = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatInfoFlutterActivity.class.getName(), opened.getComponent().getClassName());
        ChatInfoFlutterActivity page = Robolectric.buildActivity(ChatInfoFlutterActivity.class, opened).setup().get();
        DartExecutor dart = page.getFlutterEngine().getDartExecutor();

        Map<String, Object> info = dart.invokeFromDart(CHANNEL, "getChatInfo", null).result();
        assertEquals(u.peer, info.get("uid"));
        assertEquals(true, info.get("isFriend"));
        assertEquals(false, info.get("isAlwaysTop"));
        assertEquals(false, info.get("isMuted"));

        assertTrue(dart.invokeFromDart(CHANNEL, "setAlwaysTop", Collections.singletonMap("value", true)).isSuccess());
        assertTrue(dart.invokeFromDart(CHANNEL, "setMute", Collections.singletonMap("value", true)).isSuccess());
        info = dart.invokeFromDart(CHANNEL, "getChatInfo", null).result();
        assertEquals(true, info.get("isAlwaysTop"));
        assertEquals(true, info.get("isMuted"));
        // Pinning is also visible in the alarm cache, not only in the getChatInfo answer.
        assertTrue(alarms.isAlwaysTop(4, u.peer));

        assertTrue(dart.invokeFromDart(CHANNEL, "clearHistory", null).isSuccess());
        // clearHistory finishes asynchronously; an empty preview marks its end.
        Wait.until(() -> alarms.findItem(4, u.peer).getText().isEmpty());

        // back in the chat: the silent icon shows
        FriendChattingActivity again = Robolectric.buildActivity(FriendChattingActivity.class,
                ActivityIntents.createFriendChattingIntent(u.activity, u.peer)).setup().get();
        assertEquals(android.view.View.VISIBLE, again.findViewById(R.id.friend_chatting_list_view_silentIconView).getVisibility());
        // The info page is still open, so its shadow can record the search page that searchHistory
        // starts.
        assertFalse(page.isFinishing());
        // the cleared messages are gone from the chat and from its search
        assertEquals(0, shownMessages(again));
        // Its reply is not awaited; the wait is on the started activity instead.
        dart.invokeFromDart(CHANNEL, "searchHistory", null);
        Wait.until(() -> shadowOf(page).peekNextStartedActivity() != null);
        ChatSearchFlutterActivity search = Robolectric.buildActivity(ChatSearchFlutterActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        DartExecutor.DartReply hits = search.getFlutterEngine().getDartExecutor()
                .invokeFromDart("com.selsatec.chat/chatsearch", "searchMessages", Collections.singletonMap("keyword", "noon"));
        // searchMessages answers asynchronously; an empty list means the cleared text is gone from
        // search too.
        Wait.until(hits::isAnswered);
        assertEquals(Collections.emptyList(), hits.result());
    }

    /**
     * The row count of the chat list, read from its adapter.
     */
    private static int shownMessages(FriendChattingActivity chat) {
        return ((ListView) chat.findViewById(R.id.friend_chatting_list_view_listView)).getAdapter().getCount();
    }
}
