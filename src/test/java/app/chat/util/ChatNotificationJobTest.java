/*
 * Drives the notification path end to end under Robolectric: a signed-in user with a befriended
 * peer puts the app in the background, the peer's messages arrive, and the test reads the shadow
 * NotificationManager and the data manager's unread counts. Mute settings are changed the way the
 * Dart pages change them, by calling the chat-info and group-info method channels on a real
 * Flutter engine through DartExecutor.invokeFromDart, and that executor stays usable after its
 * page is stopped. Group messages are handed straight to an ImMessageDispatcher. Each test builds
 * its own ChatUsers fixture in setUp and closes it in tearDown.
 */
package app.chat.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_root.ChatUsers;
import com.selsatec.chat.logic.main.ChatInfoFlutterActivity;
import com.selsatec.chat.logic.main.GroupInfoFlutterActivity;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.im.dto.MsgBody4Group;
import com.selvanor.chat.im.dto.MsgBodyRoot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.Map;

import app.chat.ImMessageDispatcher;
import app.config.AppComponents;
import io.flutter.embedding.engine.dart.DartExecutor;
import testsupport.Wait;

/**
 * Notifications: a friend's chat message that arrives while the app is in the
 * background is posted as a status-bar notification that opens the chat; a chat muted on its chat
 * info page posts none and is left out of the unread total, and unmuting brings the alerts back;
 * a group's mute and show-nickname (group-invite-notify) settings are kept, the mute obeyed.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatNotificationJobTest {
    /**
     * Fixture holding the signed-in user, the peer, the store and the connections; app and peer
     * are shortcuts copied from it so the tests read shorter.
     */
    private ChatUsers u;
    private AppComponents app;
    private String peer;

    @Before
    public void setUp() {
        u = new ChatUsers();
        app = u.app;
        peer = u.peer;
        // The friendship must exist before sign-in, since signInAndLeaveTheApp waits for the peer
        // to appear in the roster.
        u.db.makeFriends(u.me, peer);
    }

    @After
    public void tearDown() {
        // Closing the fixture ends what setUp started, so no test sees another test's connections.
        u.close();
    }


    /** Signs in to IM from a page that then goes to the background. */
    private void signInAndLeaveTheApp() {
        u.signInToIm();
        // Waiting for the roster makes sure the friendship is loaded before any message is sent.
        Wait.until(() -> app.getFriendsListProvider().isUserInRoster(peer));
        u.page.pause().stop();
        // Guards the precondition every notification check relies on: no started page remains
        // after pausing and stopping the sign-in page.
        assertFalse(MyApplication.getInstance().isForeground());
    }

    private String peerSends(String text) {
        // The peer comes online only on the first send; later sends in the same test reuse that
        // connection.
        if (u.other == null) u.peerOnline();
        MsgBodyRoot body = new MsgBodyRoot();
        body.setTy(0);
        body.setM(text);
        // The returned fingerprint is what identifies the message in the messages provider.
        String fp = u.peerSends(body, 3);
        Wait.until(() -> app.getMessagesProvider().locate(peer, fp) != null);
        // Once the message is stored, idling the main looper runs whatever its receipt queued on
        // the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return fp;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aMessageInTheBackgroundIsPostedAsANotificationOpeningTheChat() {
        signInAndLeaveTheApp();
        peerSends("hello there");
        // The notification is looked up by id 7 on the shadow manager; its title, text and the
        // activity its content intent starts are checked.
        Notification n = shadowOf(notifications()).getNotification(7);
        assertEquals("Message from peer", shadowOf(n).getContentTitle().toString());
        assertEquals("hello there", shadowOf(n).getContentText().toString());
        assertEquals(FriendChattingActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aMutedChatPostsNoNotificationAndIsLeftOutOfTheUnreadTotal() {
        // The chat-info page for the peer is the one whose engine carries the setMute call with
        // the {"value": true} argument.
        ActivityController<ChatInfoFlutterActivity> info = Robolectric.buildActivity(ChatInfoFlutterActivity.class,
                ActivityIntents.createChatInfoIntent(MyApplication.getInstance(), peer, "peer")).setup();
        DartExecutor dart = info.get().getFlutterEngine().getDartExecutor();
        dart.invokeFromDart("com.selsatec.chat/chatinfo", "setMute", Collections.singletonMap("value", true));
        // The info page is stopped first so that stopping the sign-in page later leaves the app in
        // the background.
        info.pause().stop();
        signInAndLeaveTheApp();

        peerSends("quiet please");
        assertNull(shadowOf(notifications()).getNotification(7));
        // The muted message is still stored and marked on the chat's item, yet the unread total
        // stays at zero.
        assertEquals("1", app.getDataManager().findItem(4, peer).getFlagNum());
        assertEquals(0, app.getDataManager().getUnreadCount());

        dart.invokeFromDart("com.selsatec.chat/chatinfo", "setMute", Collections.singletonMap("value", false));
        // Same executor, now with mute off: this second message is notified, and the total becomes
        // 2 because both messages now count, the earlier muted one included.
        peerSends("loud again");
        assertEquals("loud again", shadowOf(shadowOf(notifications()).getNotification(7)).getContentText().toString());
        assertEquals(2, app.getDataManager().getUnreadCount());
    }

    @Test
    public void groupSettingsAreStoredAndAMutedGroupPostsNoNotification() {
        GroupEntity g = new GroupEntity();
        // A nanoTime suffix gives each run its own group id, so stored settings from an earlier
        // run cannot leak in.
        g.setG_id("g" + System.nanoTime());
        g.setG_name("team");
        ActivityController<GroupInfoFlutterActivity> page = Robolectric.buildActivity(GroupInfoFlutterActivity.class,
                GroupInfoFlutterActivity.createIntent(MyApplication.getInstance(), g)).setup();
        DartExecutor dart = page.get().getFlutterEngine().getDartExecutor();
        dart.invokeFromDart("com.selsatec.chat/groupinfo", "setMsgMuted", Collections.singletonMap("muted", true));
        dart.invokeFromDart("com.selsatec.chat/groupinfo", "setShowNick", Collections.singletonMap("show", false));
        // Reading the settings back through getGroupInfo shows both were stored: muted true,
        // show-nickname false.
        Map<?, ?> info = (Map<?, ?>) dart.invokeFromDart("com.selsatec.chat/groupinfo", "getGroupInfo", null).result();
        assertEquals(Boolean.TRUE, info.get("msgMuted"));
        assertEquals(Boolean.FALSE, info.get("showNick"));
        page.pause().stop();

        // The dispatcher is fed directly with a fingerprint, the sender, the group message JSON
        // and 45, bypassing any connection.
        ImMessageDispatcher im = new ImMessageDispatcher(MyApplication.getInstance());
        String json = new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(0, peer, "peer", g.getG_id(), "psst", null, null));
        im.onMessage("fp-g1", peer, json, 45);
        // Muted: the group item is still marked, but no notification with id 11 appears.
        assertEquals("1", app.getDataManager().findItem(9, g.getG_id()).getFlagNum());
        assertNull(shadowOf(notifications()).getNotification(11));

        dart.invokeFromDart("com.selsatec.chat/groupinfo", "setMsgMuted", Collections.singletonMap("muted", false));
        // A different fingerprint with the same body; after unmuting, the text shows the sender
        // name followed by the message.
        im.onMessage("fp-g2", peer, json, 45);
        assertEquals("peer 说:psst", shadowOf(shadowOf(notifications()).getNotification(11)).getContentText().toString());
    }
}
