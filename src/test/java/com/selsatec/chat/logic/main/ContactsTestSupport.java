package com.selsatec.chat.logic.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.CMDBody4AddFriendRequest;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import app.finance.LoginHelper;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import net.x52im.mobileimsdk.android.ImClient;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import stubs.server.ChatStore;
import stubs.server.ImServer;
import stubs.server.RestServer;
import testsupport.Wait;

/** What the contacts, group and search job tests share: signed-in users and playing a Flutter page's Dart side. */
public final class ContactsTestSupport {
    public static final ChatStore db = ChatStore.get();

    private ContactsTestSupport() {
    }

    public static void startServers() {
        RestServer.start();
        ImServer.start();
    }

    public static String newUser(String nickname) {
        return db.register(nickname.replaceAll("\\W", "") + "." + System.nanoTime() + "@test.example", "secret", nickname, "1");
    }

    /** Signs uid in as the app does (REST token, then IM login, which loads friends and groups). */
    public static void signIn(String uid) {
        ChatStore.User u = db.user(uid);
        String token = db.issueToken(uid);
        // the signed-in user as the login answer gives it
        UserEntity me = new Gson().fromJson("{\"user_uid\":\"" + uid + "\",\"nickname\":\"" + u.nickname
                + "\",\"user_mail\":\"" + u.mail + "\",\"maxFriend\":\"500\",\"token\":\"" + token + "\"}", UserEntity.class);
        MyApplication.getInstance().getAppHelper().setCurrentUser(me);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] done = {false};
        LoginHelper.loginToChatServer(host, uid, token, (o, arg) -> done[0] = true);
        Wait.until(() -> done[0]);
    }


    /** stranger, online on its own IM client, asks uid to be friends, as AddFriend does on the stranger's phone. */
    public static void askToBeFriends(ImClient client, String stranger, String uid, String desc) {
        CMDBody4AddFriendRequest c = new CMDBody4AddFriendRequest();
        c.setLocalUserUid(stranger);
        c.setFriendUserUid(uid);
        c.setDesc(desc);
        assertEquals(0, client.send("0", new Gson().toJson(c), true, Protocal.genFingerPrint(), 5));
    }

    public static <T extends FlutterActivity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Dart calls method on channel; waits for the answer. */
    public static DartExecutor.DartReply call(FlutterActivity page, String channel, String method, Object args) {
        DartExecutor.DartReply r = page.getFlutterEngine().getDartExecutor().invokeFromDart(channel, method, args);
        Wait.until(r::isAnswered);
        return r;
    }

    public static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    public static Intent nextStarted(Activity page) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(page).getNextStartedActivity();
    }
}
