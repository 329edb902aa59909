/*
 * Checks the preference and language bridges shared by the Flutter pages. pref() and read() build
 * the argument maps for savePreference and getPreference, and a value saved through one page's
 * engine is read through another page's engine on either the launch or the finance channel, so the
 * store behind them is shared. The language test opens the main activity, visits every tab so each
 * creates its Flutter page, saves "en" as app_language on the home tab's finance engine and calls
 * updateNavLanguage. It then expects Translator to report "en" and each tab's channel to have
 * recorded an onLanguageChanged call with that language.
 */
package app.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.home.FinanceFlutterFragment;
import com.selsatec.chat.logic.main.LaunchFlutterActivity;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.main.MainTabsJobTest;
import com.selsatec.chat.logic.meeting.VoiceRoomFlutterActivity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import app.chat.util.Translator;
import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

/**
 * The language switch and the preferences bridge: the key/value store the Dart
 * pages share through getPreference/savePreference on the launch, finance and voice-room pages;
 * the language chosen on the home (finance) page is what Translator reads, and every main tab's
 * Dart side is told of it.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesJobTest {
    /**
     * The finance channel name, used both for the shared preference calls and as one of the tab
     * channels told of language changes.
     */
    private static final String FINANCE = "com.selsatec.chat/finance";

    /**
     * Arguments for savePreference: key, value and a type name such as "bool", "int" or "string".
     */
    private static Map<String, Object> pref(String key, Object value, String type) {
        Map<String, Object> m = new HashMap<>();
        m.put("key", key);
        m.put("value", value);
        m.put("type", type);
        return m;
    }

    /**
     * Arguments for getPreference: the default is what comes back when nothing is stored under the
     * key.
     */
    private static Map<String, Object> read(String key, Object defaultValue, String type) {
        Map<String, Object> m = new HashMap<>();
        m.put("key", key);
        m.put("defaultValue", defaultValue);
        m.put("type", type);
        return m;
    }

    /**
     * Searches a tab's child fragments for the Flutter page of the given type and fails the test
     * if the tab does not show one.
     */
    private static <T extends FlutterFragment> T flutterPage(Fragment tab, Class<T> type) {
        for (Fragment f : tab.getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    @Test
    public void aValueSavedOnOnePageIsReadOnTheOthers() {
        DartExecutor launch = Robolectric.buildActivity(LaunchFlutterActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        Map<String, Object> data = new HashMap<>();
        data.put("meeting", new HashMap<String, Object>());
        // The voice-room page reads a "voice_room_data" extra holding a "meeting" map; the cast
        // picks the Serializable overload of putExtra.
        Intent room = new Intent(RuntimeEnvironment.getApplication(), VoiceRoomFlutterActivity.class).putExtra("voice_room_data", (java.io.Serializable) data);
        ActivityController<VoiceRoomFlutterActivity> roomPage = Robolectric.buildActivity(VoiceRoomFlutterActivity.class, room).setup();
        DartExecutor voice = roomPage.get().getFlutterEngine().getDartExecutor();

        launch.invokeFromDart("com.selsatec.chat/launch", "savePreference", pref("guide_seen", true, "bool"));
        // Saved through the launch channel, read through the finance channel of the voice-room
        // page: true comes back rather than the false default.
        assertEquals(true, voice.invokeFromDart(FINANCE, "getPreference", read("guide_seen", false, "bool")).result());
        voice.invokeFromDart(FINANCE, "savePreference", pref("room_volume", 7, "int"));
        // The reverse direction with an int: 7 saved on the voice-room page is read back on the
        // launch channel.
        assertEquals(7, (int) launch.invokeFromDart("com.selsatec.chat/launch", "getPreference", read("room_volume", 0, "int")).<Integer>result());
        // With neither default nor type given, the stored true is still returned.
        assertEquals(true, launch.invokeFromDart(FINANCE, "getPreference", read("guide_seen", null, null)).result());
        roomPage.destroy();
    }

    @Test
    public void aLanguageChosenOnTheHomePageReachesTranslatorAndEveryTab() {
        UserEntity u = new UserEntity();
        u.setUser_uid("lang" + System.nanoTime());
        // A current user with a unique uid is set before the main activity opens.
        MyApplication.getInstance().getAppHelper().setCurrentUser(u);
        MainActivity main = MainTabsJobTest.openMainAfterSignIn();
        int[] tabs = {R.id.main_tab_discover, R.id.main_tab_cloud, R.id.main_tab_my, R.id.main_tab_home};
        for (int t : tabs) {
            // Clicking every tab, home last, and idling after each makes each tab create its
            // Flutter page and engine, so all can receive the language change.
            main.findViewById(t).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Fragment home = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getTag() != null && f.getTag().endsWith(":" + MainActivity.TAB_HOME)).findFirst().get();
        DartExecutor finance = flutterPage(home, FinanceFlutterFragment.class).getFlutterEngine().getDartExecutor();

        assertEquals(true, finance.invokeFromDart(FINANCE, "savePreference", pref("app_language", "en", "string")).result());
        assertEquals(true, finance.invokeFromDart(FINANCE, "updateNavLanguage", null).result());
        // Idling lets the language change reach the engines before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("en", Translator.getLanguage(main));
        String[] channels = {FINANCE, "com.selsatec.chat/mall", "com.selsatec.chat/ubo", "com.selsatec.chat/mine"};
        for (String ch : channels) {
            boolean told = false;
            // Looks in every tab's child Flutter fragments that have an engine, for a recorded
            // call to Dart on this channel named onLanguageChanged with language "en".
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                for (Fragment inner : f.getChildFragmentManager().getFragments())
                    if (inner instanceof FlutterFragment && ((FlutterFragment) inner).getFlutterEngine() != null)
                        for (MethodCall c : ((FlutterFragment) inner).getFlutterEngine().getDartExecutor().callsToDart(ch))
                            told |= c.method.equals("onLanguageChanged") && "en".equals(c.argument("language"));
            // The channel name is the failure message, naming the tab that was not told.
            assertTrue(ch, told);
        }
    }
}
