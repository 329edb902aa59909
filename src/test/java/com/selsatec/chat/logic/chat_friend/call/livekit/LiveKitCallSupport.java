package com.selsatec.chat.logic.chat_friend.call.livekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.vv.CallUsers;
import com.selsatec.chat.logic.chat_root.ChatUsers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.rtc.caps.CapsRequest;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import stubs.server.SideServer;

/**
 * Test support for the LiveKit call tests: two signed-in friends (see {@link ChatUsers}) and the
 * LiveKit engine's Dart side, played here: it joins the room when asked and reports room events.
 */
class LiveKitCallSupport {
    static final String CHANNEL = "com.selsatec.chat/livekit_call";

    final ChatUsers u;
    final DartExecutor dart;
    /** methods Java called on the engine's Dart side, with their "enabled" argument */
    final List<String> dartSaw = new CopyOnWriteArrayList<>();
    ActivityController<LiveKitCallActivity> callPage;

    LiveKitCallSupport(boolean dartJoins) {
        SideServer.start();
        u = CallUsers.friendsOnline();
        // a fresh process: the coordinator is a process-wide singleton holding the application
        // it was first made with, which in a test JVM is an earlier test's
        try {
            java.lang.reflect.Field only = CallCoordinator.class.getDeclaredField("sInstance");
            only.setAccessible(true);
            only.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }

        // a shutdown of the engine left from an earlier call ends within 2 s
        shadowOf(Looper.getMainLooper()).idleFor(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
        LiveKitManager.getInstance(u.activity).prepare();
        dart = FlutterEngineCache.getInstance().get("engine_livekit_call").getDartExecutor();
        dart.setDartHandler(CHANNEL, (call, result) -> {
            dartSaw.add(call.method + (call.argument("enabled") != null ? "=" + call.argument("enabled") : ""));
            result.success("join".equals(call.method) ? Boolean.valueOf(dartJoins) : null);
        });
    }

    void close() {
        if (callPage != null) callPage.pause().stop().destroy();
        CallCoordinator.getInstance(u.activity).hangup(false);
        // a call answered over RainbowAV runs on in the chat's voice panel: end it here
        if (u.app.getRealTimeVoiceWrapper() != null) u.app.getRealTimeVoiceWrapper().dismiss();
        u.close();
    }

    /** The peer sends an MT61 signal (its caps list both routes). */
    void peerSendsSignal(String op, String prefer, String mode, String... caps) {
        CapsRequest r = CapsRequest.forOp(op);
        r.caps = java.util.Arrays.asList((Object[]) caps);
        r.prefer = prefer;
        r.mode = mode;
        assertEquals(0, u.other.send(u.me, r.encode(), true, null, 61));
    }

    void dartEvent(String type) {
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> ev = new HashMap<>();
        ev.put("type", type);
        ev.put("message", "");
        assertTrue(dart.invokeFromDart(CHANNEL, "onEvent", ev).isSuccess());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The peer calls and sends its caps (preferring the first); the app rings in the chat and the user answers. */
    Dialog answerAVoiceCall(String... peerCaps) {
        Dialog ringing = CallUsers.voiceCallRinging(u);
        peerSendsSignal("caps", peerCaps[0], null, peerCaps);
        CallUsers.pause(300);

        ringing.findViewById(R.id.chatting_real_time_voice_request_come_dialog_acceptBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ringing;
    }

    /** The next page the app started of this class (other starts before it are passed over). */
    static Intent nextStarted(Class<?> page) {
        StringBuilder others = new StringBuilder();
        Intent in;
        while ((in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (in.getComponent() != null && in.getComponent().getClassName().equals(page.getName())) return in;
            others.append(in).append(' ');
        }
        throw new AssertionError(page.getSimpleName() + " not started; started: " + others);
    }

    /** A voice call from the peer answered over LiveKit; returns the call page the app opens. */
    LiveKitCallActivity inALiveKitVoiceCall() {
        Dialog ringing = answerAVoiceCall("livekit", "rainbowav");
        assertTrue(dartSaw.contains("join"));
        dartEvent("inRoom");

        assertFalse(ringing.isShowing());
        Intent in = nextStarted(LiveKitCallActivity.class);
        assertEquals(u.peer, in.getStringExtra(LiveKitCallActivity.EXTRA_PEER_UID));
        assertFalse(in.getBooleanExtra(LiveKitCallActivity.EXTRA_IS_VIDEO, true));
        callPage = Robolectric.buildActivity(LiveKitCallActivity.class, in).setup();
        return callPage.get();
    }
}
