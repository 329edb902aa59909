package com.selsatec.chat.logic.chat_friend.call.livekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import stubs.server.ChatStore;
import stubs.server.SideServer;
import testsupport.Wait;

/**
 * A LiveKit call through its Flutter engine: the test plays the engine's Dart side, which asks
 * the Java side for the room token (fetched from the token service) and then joins.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveKitCallJobTest {
    private static final String CHANNEL = "com.selsatec.chat/livekit_call";

    private final Context app = RuntimeEnvironment.getApplication();
    private LiveKitManager manager;
    private DartExecutor dart;
    private String caller;
    private String callee;

    @Before
    public void setUp() {
        SideServer.start();
        ChatStore db = ChatStore.get();
        caller = db.register("lk-a" + System.nanoTime() + "@chat.example", "pw", "Ann", "0");
        callee = db.register("lk-b" + System.nanoTime() + "@chat.example", "pw", "Bob", "0");
        manager = LiveKitManager.getInstance(app);
        // The call screen prepares the engine first; the Dart side then starts listening.
        manager.prepare();
        dart = FlutterEngineCache.getInstance().get("engine_livekit_call").getDartExecutor();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }


    private static Map<String, Object> room(String user, String peer, boolean video) {
        Map<String, Object> m = new HashMap<>();
        m.put("userId", user);
        m.put("peerId", peer);
        m.put("nickname", "Ann");
        m.put("video", video);
        return m;
    }

    @Test
    public void joinWithTokenThenEventsThenTeardown() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        manager.setEventCallback((type, message) -> events.add(type + ":" + message));
        DartExecutor.DartReply[] token = {null};
        MethodChannel.Result[] pendingJoin = {null};
        dart.setDartHandler(CHANNEL, (call, result) -> {
            if ("join".equals(call.method)) {
                token[0] = dart.invokeFromDart(CHANNEL, "fetchToken", call.arguments);
                pendingJoin[0] = result;
            } else {
                result.success(null);
            }
        });
        Boolean[] joined = {null};
        manager.join(caller, callee, "Ann", true, ok -> joined[0] = ok);
        assertEquals(Boolean.TRUE, dart.callsToDart(CHANNEL).get(dart.callsToDart(CHANNEL).size() - 1).<Boolean>argument("video"));

        Wait.until(() -> token[0] != null && token[0].isAnswered());
        assertTrue(token[0].toString(), token[0].isSuccess());
        Map<String, Object> t = token[0].result();
        assertFalse(((String) t.get("token")).isEmpty());
        assertFalse(((String) t.get("wsUrl")).isEmpty());

        pendingJoin[0].success(true);
        idle();
        assertEquals(Boolean.TRUE, joined[0]);

        Map<String, Object> ev = new HashMap<>();
        ev.put("type", "participantConnected");
        ev.put("message", callee);
        assertTrue(dart.invokeFromDart(CHANNEL, "onEvent", ev).isSuccess());
        assertEquals("participantConnected:" + callee, events.get(0));

        manager.setMic(false);
        assertEquals(Boolean.FALSE, dart.callsToDart(CHANNEL).get(dart.callsToDart(CHANNEL).size() - 1).<Boolean>argument("enabled"));

        manager.teardown();
        idle();
        assertFalse(dart.hasMethodCallHandler(CHANNEL));
    }

    @Test
    public void joinNotConfirmedByDartFallsBackAndStaleTokenWaitsAreReset() throws Exception {
        // A Dart side that answers the join with anything but true: the caller falls back.
        dart.setDartHandler(CHANNEL, (call, result) -> result.success("joined?"));
        Boolean[] joined = {null};
        manager.join(caller, callee, "Ann", false, ok -> joined[0] = ok);
        idle();
        assertEquals(Boolean.FALSE, joined[0]);

        // No Dart listener at all: notImplemented, also a fall-back.
        dart.setDartHandler(CHANNEL, null);
        manager.join(caller, callee, "Ann", false, ok -> joined[0] = ok);
        idle();
        assertEquals(Boolean.FALSE, joined[0]);

        // A token request for other room parameters drops the one still waiting.
        manager.teardown();
        idle();
        manager.prepare();
        idle();
        DartExecutor.DartReply first = dart.invokeFromDart(CHANNEL, "fetchToken", room(caller, callee, true));
        DartExecutor.DartReply second = dart.invokeFromDart(CHANNEL, "fetchToken", room(caller, callee, false));
        assertTrue(first.isError());
        assertEquals("token_prefetch_reset", first.errorCode());
        Wait.until(second::isAnswered);
        assertTrue(second.toString(), second.isSuccess());

        // An unknown user gets no token.
        DartExecutor.DartReply unknown = dart.invokeFromDart(CHANNEL, "fetchToken", room("nobody", callee, true));
        Wait.until(unknown::isAnswered);
        assertEquals("token_fetch_failed", unknown.errorCode());
        assertNotNull(unknown.errorMessage());
    }
}
