package com.selsatec.chat.logic.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.more.MyFlutterFragment;
import com.selsatec.chat.service.GeniusService;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Supplier;

import app.config.AppConfig;
import app.finance.LoginHelper;
import stubs.server.ChatStore;
import stubs.server.RestServer;
import stubs.server.SideServer;
import testsupport.Wait;
import testsupport.LocalBroadcasts;

/**
 * Test support for the meeting job tests: a signed-in user, the meeting API replacement as the
 * Flutter meeting pages reach it from Dart, and the Jitsi activity stand-in the app starts.
 */
final class MeetingTestSupport {

    private MeetingTestSupport() {
    }

    /** Registers a chat user and makes it the app's current user; returns its uid. */
    static String signIn(String nickname) {
        LocalBroadcasts.reset();
        RestServer.start();
        SideServer.start();
        String uid = ChatStore.get().register(nickname + System.nanoTime() + "@test.example", "secret", nickname, "1");
        JsonObject signedIn = new JsonObject();
        signedIn.addProperty("user_uid", uid);
        signedIn.addProperty("token", ChatStore.get().issueToken(uid));
        UserEntity u = new Gson().fromJson(signedIn, UserEntity.class);
        u.setNickname(nickname);
        MyApplication.getInstance().getAppHelper().setCurrentUser(u);
        return uid;
    }

    /** The main screen as LoginHelper opens it after sign-in (the system binds its GeniusService). */
    static MainActivity openMain() {
        Application app = RuntimeEnvironment.getApplication();
        GeniusService genius = Robolectric.buildService(GeniusService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GeniusService.class), genius.onBind(null));
        Activity login = Robolectric.buildActivity(Activity.class).setup().get();
        LoginHelper.restartAfterLogin(login);
        return Robolectric.buildActivity(MainActivity.class, nextStarted(login)).setup().get();
    }

    /** The Me tab's Flutter page of the main screen. */
    static MyFlutterFragment myFragment(MainActivity main) {
        main.findViewById(R.id.main_tab_my).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (!tab.isAdded()) continue;
            for (Fragment f : tab.getChildFragmentManager().getFragments()) {
                if (f instanceof MyFlutterFragment) return (MyFlutterFragment) f;
            }
        }
        throw new AssertionError("Me page not shown");
    }


    /** Waits for the next activity started from this one and returns its intent. */
    static Intent nextStarted(Activity from) {
        Supplier<Intent> peek = () -> shadowOf(from).peekNextStartedActivity();
        Wait.until(() -> peek.get() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Waits for this activity to start the given page (skipping others it starts first). */
    static Intent nextStarted(Activity from, Class<?> page) {
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            Intent i = nextStarted(from);
            if (i.getComponent() != null && page.getName().equals(i.getComponent().getClassName())) return i;
            assertTrue("not started: " + page.getSimpleName(), System.currentTimeMillis() < end);
        }
    }

    /** The conference options of the Jitsi activity this intent starts. */
    static JitsiMeetConferenceOptions conference(Intent started) {
        assertEquals(JitsiMeetActivity.class.getName(), started.getComponent().getClassName());
        JitsiMeetConferenceOptions o = started.getParcelableExtra("JitsiMeetConferenceOptions");
        assertNotNull(o);
        return o;
    }

    /** The claims of a JWT (not checked: the side server signed it). */
    static JsonObject claims(String jwt) {
        String body = new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8);
        return JsonParser.parseString(body).getAsJsonObject();
    }

    /** A request to the meeting API (as the Dart meeting pages send them); the JSON answer. */
    static JsonObject api(String method, String path, JsonObject body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.meetingApiUrl + path).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return JsonParser.parseString(out.toString(StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Creates a meeting starting now on the meeting API, hosted by hostUid; the answered meeting. */
    static JsonObject createMeeting(String hostUid, String name, String password) {
        JsonObject b = new JsonObject();
        b.addProperty("name", name);
        b.addProperty("host_id", hostUid);
        b.addProperty("host_name", "host");
        b.addProperty("start_time", System.currentTimeMillis());
        b.addProperty("duration", 60);
        b.addProperty("require_password", password != null);
        if (password != null) b.addProperty("password", password);
        JsonObject r = api("POST", "/meetings", b);
        assertTrue(r.toString(), r.get("success").getAsBoolean());
        return r.getAsJsonObject("data");
    }

    /** True when the meeting API still knows this meeting. */
    static boolean exists(String meetingId) {
        return api("GET", "/meetings/" + meetingId, null).get("success").getAsBoolean();
    }
}
