package com.selsatec.chat.logic.chat_root;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import net.x52im.mobileimsdk.android.ImClient;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.util.ActivityIntents;
import app.config.AppComponents;
import app.config.AppConfig;
import app.finance.LoginHelper;
import session.SessionManager;
import stubs.server.ChatStore;
import stubs.server.ImServer;
import stubs.server.RestServer;
import testsupport.Wait;

/**
 * Test support for the chat job tests: two registered friends, "me" (the app, signed in to IM by
 * LoginHelper) and "peer" (a second IM client whose incoming packets are kept in {@link #got}).
 */
public class ChatUsers {
    public final ChatStore db = ChatStore.get();
    public final AppComponents app;
    /** the page the app signs in to IM from (a test may send it to the background) */
    public final ActivityController<Activity> page;
    public final Activity activity;
    public final String me, peer;
    public ImClient other;
    /** packets the peer received: {from, dataContent, typeu} */
    public final List<String[]> got = new CopyOnWriteArrayList<>();

    public ChatUsers() {
        RestServer.start();
        ImServer.start();
        page = Robolectric.buildActivity(Activity.class).setup();
        activity = page.get();
        app = MyApplication.getInstance().getAppHelper();
        me = db.register("me" + System.nanoTime() + "@test.example", "secret", "me", "1");
        peer = db.register("peer" + System.nanoTime() + "@test.example", "secret", "peer", "1");
        // the signed-in user as the login answer gives it (with the REST token)
        app.setCurrentUser(new Gson().fromJson("{\"user_uid\":\"" + me + "\",\"nickname\":\"me\",\"token\":\""
                + db.issueToken(me) + "\"}", UserEntity.class));
    }

    public void signInToIm() {
        signInToIm(activity);
    }

    /** Signs me in to IM from this page (the main screen, say). */
    public void signInToIm(Activity from) {
        boolean[] done = {false};
        LoginHelper.loginToChatServer(from, me, app.getCurrentUser().getToken(), (o, arg) -> done[0] = true);
        Wait.until(() -> done[0]);
    }

    /** The app loads my friend list from the REST server, as the main screen does (after signInToIm). */
    public void loadFriends() {
        app.getFriendsListProvider().refreshFriends(activity);
        Wait.until(() -> app.getFriendsListProvider().isUserInRoster(peer));
    }

    /** The app loads my groups from the REST server, as the main screen does, and opens the group's chat page under this title. */
    public GroupChattingActivity openGroupChat(ChatStore.Group g, String title) {
        app.getGroupsProvider().loadGroupsFromServer(activity);
        Wait.until(() -> app.getGroupsProvider().getGroup(g.gid) != null);
        return Robolectric.buildActivity(GroupChattingActivity.class,
                ActivityIntents.createGroupChattingIntent(activity, g.gid, title)).setup().get();
    }

    public void peerOnline() {
        other = online(peer, got);
    }

    /** uid comes online as a second IM client; the packets it receives land in got as {from, dataContent, typeu}. */
    public static ImClient online(String uid, List<String[]> got) {
        ImClient client = new ImClient(AppConfig.imServerHost, AppConfig.imServerPort);
        client.setListener(new ImClient.Listener() {
            public void onLoginResult(int code) { }
            public void onClosed(int code) { }
            public void onKickout(PKickoutInfo info) { }
            public void onData(String fp, String from, String dataContent, int typeu) {
                got.add(new String[]{from, dataContent, String.valueOf(typeu)});
            }
            public void onError(int code, String msg) { }
            public void onAcked(String fp) { }
            public void onLost(String fp) { }
        });
        client.connect();
        client.login(new PLoginInfo(uid, ChatStore.get().issueToken(uid)));
        Wait.until(client::isLoggedIn);
        return client;
    }

    /** The peer sends a packet to me (body as the app's MsgBody classes give it). */
    public String peerSends(Object body, int typeu) {
        String fp = Protocal.genFingerPrint();
        assertEquals(0, other.send(me, new Gson().toJson(body), true, fp, typeu));
        return fp;
    }

    /** The first packet the peer got whose content contains the text. */
    public String[] peerGot(String text) {
        for (String[] p : got)
            if (p[1] != null && p[1].contains(text)) return p;
        return null;
    }

    public void close() {
        SessionManager.getInstance().stopImService();
        if (other != null) other.close();
    }

}
