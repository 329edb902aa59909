/*
 * Robolectric tests of RTMP broadcasting from LiveStreamActivity through RtmpPublisher. Each test
 * opens the activity with an rtmp_url extra and fires the camera view's surface callbacks so the
 * preview starts, then drives the start/stop button. A loopback ServerSocket plays the ingest
 * server. flutterEvents collects what the activity sends through its static eventSink, which setUp
 * installs and tearDown clears. Preview, mute and streaming state are read from the publisher's
 * inner RtmpCamera by reflection.
 */
package com.selsatec.chat.logic.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.selsatec.chat.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import streaming.RtmpCamera;
import testsupport.Wait;

/**
 * RTMP broadcast (LiveStreamActivity + RtmpPublisher) through the RootEncoder stand-in: the
 * preview starts once the surface and permissions are there, the stream connects to an ingest
 * server and stops again; events reach the Flutter listener.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamJobTest {

    /**
     * Ingest socket opened fresh for each test and closed in tearDown.
     */
    private ServerSocket ingest;
    /**
     * Records each event map the activity emits, in order; the tests read the first and the last.
     */
    private final DartExecutor.DartEventStream flutterEvents = new DartExecutor.DartEventStream();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; binding to loopback keeps the server local, and
        // 5 is the backlog.
        ingest = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Application app = RuntimeEnvironment.getApplication();
        // Camera and microphone are granted before the activity is built, so its permission check
        // passes without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // eventSink is static and shared by all instances, so it is reset in tearDown to keep one
        // test's stream from reaching another.
        LiveStreamActivity.eventSink = flutterEvents;
    }

    @After
    public void tearDown() throws Exception {
        LiveStreamActivity.eventSink = null;
        ingest.close();
    }

    private LiveStreamActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveStreamActivity.class);
        intent.putExtra("rtmp_url", url);
        intent.putExtra("use_front", true);
        ActivityController<LiveStreamActivity> c = Robolectric.buildActivity(LiveStreamActivity.class, intent).setup();
        LiveStreamActivity a = c.get();
        View cameraView = a.findViewById(R.id.openGlView);
        // Robolectric's surface view has no real surface, so each registered callback is told the
        // surface was created by hand.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(cameraView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        // Idling runs the preview start posted after the surface callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static String text(LiveStreamActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }


    /**
     * Two private fields both named streamer are read in turn: the activity's holds the
     * RtmpPublisher, and the publisher's holds the RtmpCamera; renaming either breaks this helper.
     */
    private static RtmpCamera camera(LiveStreamActivity a) throws Exception {
        Field s = LiveStreamActivity.class.getDeclaredField("streamer");
        s.setAccessible(true);
        Object publisher = s.get(a);
        Field c = RtmpPublisher.class.getDeclaredField("streamer");
        c.setAccessible(true);
        return (RtmpCamera) c.get(publisher);
    }

    @Test
    public void broadcastStartsAndStops() throws Exception {
        // The URL targets the ingest socket's port, so the publisher connects to this test's
        // server.
        String url = "rtmp://127.0.0.1:" + ingest.getLocalPort() + "/live/room1";
        LiveStreamActivity a = open(url);
        assertTrue(a.findViewById(R.id.btnStartStop).isEnabled());
        assertTrue(camera(a).isOnPreview());

        a.findViewById(R.id.btnStartStop).performClick();
        // accept blocks with no timeout until the publisher connects.
        Socket server = ingest.accept();
        Wait.until(() -> "直播中".equals(text(a, R.id.tvStatus)));
        assertEquals("直播中", text(a, R.id.tvStatus));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvLiveBadge).getVisibility());
        // The first event sent to Flutter must be of type connected.
        assertEquals("connected", ((Map<?, ?>) flutterEvents.events.get(0)).get("type"));

        // Muting takes the microphone off the stream; unmuting puts it back.
        a.findViewById(R.id.btnMute).performClick();
        assertTrue(camera(a).isAudioMuted());
        a.findViewById(R.id.btnMute).performClick();
        assertFalse(camera(a).isAudioMuted());

        a.findViewById(R.id.btnStartStop).performClick();
        // Idling lets the stop work run before status and streaming state are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("直播已结束", text(a, R.id.tvStatus));
        assertFalse(camera(a).isStreaming());
        try (InputStream in = server.getInputStream()) {
            // Reading -1 shows the publisher closed its side of the connection when stopped.
            assertEquals(-1, in.read());
        }
        assertEquals("disconnected", ((Map<?, ?>) flutterEvents.events.get(flutterEvents.events.size() - 1)).get("type"));
    }

    @Test
    public void badEndpointFailsAndLetsTheUserRetry() throws Exception {
        // An http URL is not an RTMP endpoint, so starting fails without any server being reached.
        LiveStreamActivity a = open("http://127.0.0.1/live");
        a.findViewById(R.id.btnStartStop).performClick();
        Wait.until(() -> text(a, R.id.tvStatus).startsWith("连接失败"));
        assertTrue(text(a, R.id.tvStatus).startsWith("连接失败: Endpoint malformed"));
        // The button stays enabled after the failure, so the user can try again, and the first
        // event reports failed.
        assertTrue(a.findViewById(R.id.btnStartStop).isEnabled());
        assertEquals("failed", ((Map<?, ?>) flutterEvents.events.get(0)).get("type"));
    }
}
