package com.selsatec.chat.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.chat.ui.ChatMessageHandler;
import app.chat.util.PreferencesToolkits;
import model.RecentChatItem;

/**
 * Rules of the conversation list: ordering (pinned chats first, then the latest message first),
 * unread counting, and deleting a chat. Messages come in as the IM dispatcher hands them on
 * (ChatMessageHandler.dispatchMessage with no server timestamp).
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmCacheRuleTest {
    private final Context ctx = MyApplication.getInstance();
    private AlarmCache alarms;
    private String me;

    @Before
    public void setUp() {
        me = "me" + System.nanoTime();
        UserEntity u = new UserEntity();
        u.setUser_uid(me);
        MyApplication.getInstance().getAppHelper().setCurrentUser(u);
        alarms = MyApplication.getInstance().getAppHelper().getDataManager();
        alarms.reset();
    }

    private void incoming(String from, String text, boolean notify) {
        ChatMessageHandler.dispatchMessage(ctx, 0, "fp" + System.nanoTime(), from, from, 0, text, 0L, false, notify, null);
        try {
            Thread.sleep(3);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private List<String> order() {
        List<String> ids = new ArrayList<>();
        for (RecentChatItem item : alarms.getChatList().getDataList()) ids.add(item.getDataId());
        return ids;
    }

    @Test
    public void pinnedChatsStayOnTopAndOtherwiseTheLatestMessageComesFirst() {
        incoming("a", "1", false);
        incoming("b", "2", false);
        assertEquals(List.of("b", "a"), order());

        AlarmCache.setAlarmAlwaysTop(ctx, true, 4, "a", "a");
        assertEquals(List.of("a", "b"), order());
        incoming("b", "3", false);
        assertEquals(List.of("a", "b"), order());

        // pinning is kept with the chat across a reload from the local store
        alarms.reset();
        assertEquals(List.of("a", "b"), order());

        AlarmCache.setAlarmAlwaysTop(ctx, false, 4, "a", "a");
        assertEquals(List.of("b", "a"), order());

        // pinning a chat not yet listed adds an empty row at the top
        AlarmCache.setAlarmAlwaysTop(ctx, true, 4, "c", "c");
        assertEquals(List.of("c", "b", "a"), order());
    }

    @Test
    public void unreadCountsAddUpPerChatLeaveOutMutedChatsAndClearWhenRead() {
        incoming("a", "1", false);
        incoming("a", "2", false);
        incoming("b", "3", false);
        incoming(me, "mine", false);
        assertEquals("2", alarms.findItem(4, "a").getFlagNum());
        assertEquals("0", alarms.findItem(4, me).getFlagNum());
        assertEquals(3, alarms.getUnreadCount());

        PreferencesToolkits.setChatMessageTone(ctx, false, "b");
        assertEquals(2, alarms.getUnreadCount());

        // opening the chat clears its count; "mark unread" brings back one
        alarms.resetUnreadCount(4, "a", 0, true);
        assertEquals(0, alarms.getUnreadCount());
        alarms.markRead(ctx, alarms.findItem(4, "a"), false);
        assertEquals(1, alarms.getUnreadCount());
        alarms.markRead(ctx, alarms.findItem(4, "a"), true);
        assertEquals(0, alarms.getUnreadCount());
    }

    @Test
    public void aDeletedChatIsGoneForGoodWithItsNotificationAndComesBackFreshOnANewMessage() {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        incoming("a", "1", true);
        incoming("a", "2", true);
        incoming("b", "3", false);
        assertNotNull(shadowOf(nm).getNotification(7));

        alarms.deleteSession(ctx, alarms.indexOf(4, "a"), true);
        assertEquals(List.of("b"), order());
        assertNull(shadowOf(nm).getNotification(7));
        alarms.reset();
        assertEquals(List.of("b"), order());

        incoming("a", "4", false);
        assertEquals("1", alarms.findItem(4, "a").getFlagNum());
        assertEquals(List.of("a", "b"), order());
    }
}
