/*
 * Lets the peer send two texts and waits until each is stored, then opens chat info straight from
 * its intent factory and starts the search page through searchHistory. The test acts as Dart on
 * the search channel. It reads the context, searches, saves and clears recent words, and opens a
 * hit. The chat activity that the hit starts must carry that message's fingerprint as the
 * highlight extra.
 */
package com.selsatec.chat.logic.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_root.ChatUsers;
import com.selvanor.chat.im.dto.MsgBodyRoot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import testsupport.Wait;

/**
 * Search in one chat: opened from the chat info page's "search history", the Dart page
 * searches the chat's stored texts, keeps recent search words, and opening a hit opens the chat
 * with that message to highlight.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSearchFlutterJobTest {
    private static final String CHANNEL = "com.selsatec.chat/chatsearch";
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

    /**
     * Sends text as the peer and waits until the messages provider can locate it by fingerprint,
     * so search can see it; returns that fingerprint.
     */
    private String peerSays(String text) {
        MsgBodyRoot body = new MsgBodyRoot();
        body.setTy(0);
        body.setM(text);
        String fp = u.peerSends(body, 3);
        Wait.until(() -> u.app.getMessagesProvider().locate(u.peer, fp) != null);
        return fp;
    }

    @Test
    public void storedTextIsFoundAndOpensTheChatAtIt() {
        u.peerOnline();
        // Only the first text contains "red", so the search must return exactly one hit.
        String red = peerSays("the red house");
        peerSays("a blue sky");

        // Built from newIntent instead of going through the chat's "more" button.
        ChatInfoFlutterActivity info = Robolectric.buildActivity(ChatInfoFlutterActivity.class,
                ChatInfoFlutterActivity.newIntent(u.activity, u.peer, "peer")).setup().get();
        info.getFlutterEngine().getDartExecutor().invokeFromDart("com.selsatec.chat/chatinfo", "searchHistory", null);
        Wait.until(() -> shadowOf(info).peekNextStartedActivity() != null);
        Intent opened = shadowOf(info).getNextStartedActivity();
        ChatSearchFlutterActivity page = Robolectric.buildActivity(ChatSearchFlutterActivity.class, opened).setup().get();
        DartExecutor dart = page.getFlutterEngine().getDartExecutor();

        Map<String, Object> ctx = dart.invokeFromDart(CHANNEL, "getSearchContext", null).result();
        assertEquals(u.peer, ctx.get("uid"));
        // "single" is the chat type the search page reports for a one-to-one chat.
        assertEquals("single", ctx.get("chatType"));

        DartExecutor.DartReply hits = dart.invokeFromDart(CHANNEL, "searchMessages", Collections.singletonMap("keyword", "red"));
        Wait.until(hits::isAnswered);
        List<Map<String, Object>> found = hits.result();
        assertEquals(1, found.size());
        assertEquals("the red house", found.get(0).get("content"));
        // A hit's msgId is the message's fingerprint, the value openMessage takes below.
        assertEquals(red, found.get(0).get("msgId"));

        // "blue" is saved and then "red", and the list comes back as red, blue: the newest word
        // comes first.
        dart.invokeFromDart(CHANNEL, "saveRecentSearch", Collections.singletonMap("keyword", "blue"));
        dart.invokeFromDart(CHANNEL, "saveRecentSearch", Collections.singletonMap("keyword", "red"));
        assertEquals(Arrays.asList("red", "blue"), dart.invokeFromDart(CHANNEL, "getRecentSearches", null).result());
        dart.invokeFromDart(CHANNEL, "clearRecentSearches", null);
        assertEquals(Collections.emptyList(), dart.invokeFromDart(CHANNEL, "getRecentSearches", null).result());

        // Opening a hit starts the friend chat with the fingerprint as the highlight extra.
        dart.invokeFromDart(CHANNEL, "openMessage", Collections.singletonMap("msgId", red));
        Wait.until(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(FriendChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(red, chat.getStringExtra("__highlight_msg_fp__"));
        FriendChattingActivity shown = Robolectric.buildActivity(FriendChattingActivity.class, chat).setup().get();
        assertNotNull(shown.findViewById(com.selsatec.chat.R.id.friend_chatting_list_view_listView));
        // Opening a hit leaves the message in the provider.
        assertTrue(u.app.getMessagesProvider().findMessage(u.peer, red) != null);
    }
}
