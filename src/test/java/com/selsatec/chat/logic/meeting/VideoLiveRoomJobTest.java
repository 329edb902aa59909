/*
 * Follows one live room from the meeting page to its close. The meeting page's channel is called
 * with a room id and an audience role. The live room page it starts is then built from the
 * captured intent and queried, as its Dart code would query it, over its own videolive channel and
 * the shared meeting channel. The checks cover the Dart entrypoint, the initial data, the
 * signed-in uid, the flutter_webrtc activity binding, the keep-screen-on window flag, and that
 * close finishes the page.
 */
package com.selsatec.chat.logic.meeting;

import static com.selsatec.chat.logic.meeting.MeetingTestSupport.nextStarted;
import static com.selsatec.chat.logic.meeting.MeetingTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManager;

import com.valsaza.webrtc.FlutterWebRTCPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Video live room: the meeting page's openVideoLiveRoom starts the live room page, whose
 * Dart side reads the room data and the user, binds flutter_webrtc to the page, keeps the screen
 * on and closes the page.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoLiveRoomJobTest {

    @Test
    public void liveRoomOpensWithItsDataAndBindsWebRtc() {
        String me = signIn("Lou");
        MeetingFlutterActivity meetingPage = Robolectric.buildActivity(MeetingFlutterActivity.class).setup().get();
        Map<String, Object> meeting = new HashMap<>();
        meeting.put("room_id", "live42");
        Map<String, Object> args = new HashMap<>();
        args.put("meeting", meeting);
        args.put("role", "audience");
        meetingPage.getFlutterEngine().getDartExecutor().invokeFromDart("com.selsatec.chat/meeting", "openVideoLiveRoom", args);

        // The intent captured from the meeting page is the only way the room data reaches the live
        // room page here.
        VideoLiveRoomFlutterActivity page = Robolectric.buildActivity(VideoLiveRoomFlutterActivity.class, nextStarted(meetingPage)).setup().get();
        DartExecutor dart = page.getFlutterEngine().getDartExecutor();
        // The page runs the videoLiveRoomMain Dart entrypoint rather than the default one.
        assertEquals("videoLiveRoomMain", dart.getEntrypoint().dartEntrypointFunctionName);
        Map<?, ?> data = dart.invokeFromDart("com.selsatec.chat/videolive", "getInitialData", null).result();
        assertEquals("audience", data.get("role"));
        assertEquals("live42", ((Map<?, ?>) data.get("meeting")).get("room_id"));
        assertEquals(me, ((Map<?, ?>) dart.invokeFromDart("com.selsatec.chat/meeting", "getUserInfo", null).result()).get("uid"));

        // The call must answer true, and afterwards the plugin's handler must hold this page as
        // its activity.
        assertEquals(true, dart.invokeFromDart("com.selsatec.chat/meeting", "ensureFlutterWebRtcActivity", null).result());
        FlutterWebRTCPlugin webrtc = (FlutterWebRTCPlugin) page.getFlutterEngine().getPlugins().get(FlutterWebRTCPlugin.class);
        assertSame(page, webrtcActivity(webrtc));

        dart.invokeFromDart("com.selsatec.chat/meeting", "setKeepScreenOn", null);
        // The flag is applied through the main looper, so the looper is idled before the window
        // attributes are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dart.invokeFromDart("com.selsatec.chat/videolive", "close", null);
        assertTrue(page.isFinishing());
    }

    /**
     * The bound activity is reachable only through the plugin's private methodCallHandler field,
     * so it is read by reflection; if that field is missing, the test fails with an
     * AssertionError.
     */
    private static Object webrtcActivity(FlutterWebRTCPlugin plugin) {
        try {
            java.lang.reflect.Field f = FlutterWebRTCPlugin.class.getDeclaredField("methodCallHandler");
            f.setAccessible(true);
            return ((FlutterWebRTCPlugin.MethodCallHandlerImpl) f.get(plugin)).getActivity();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
