package app.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.selsatec.chat.logic.main.LaunchFlutterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import app.chat.util.Translator;
import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * The rules the preferences bridge and the language rest on: a language saved under the older key
 * is still found, language codes with a region or script are cut to the supported ones (unknown
 * ones fall back to Chinese), a save without a key is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesRuleTest {
    private static final String FINANCE = "com.selsatec.chat/finance";
    private LaunchFlutterActivity page;
    private DartExecutor dart;

    @Before
    public void setUp() {
        page = Robolectric.buildActivity(LaunchFlutterActivity.class).setup().get();
        dart = page.getFlutterEngine().getDartExecutor();
    }

    private static Map<String, Object> args(String key, Object value) {
        Map<String, Object> m = new HashMap<>();
        m.put("key", key);
        m.put("value", value);
        m.put("defaultValue", value);
        return m;
    }

    @Test
    public void aLanguageSavedUnderTheOlderKeyIsStillRead() {
        page.getSharedPreferences("flutter_prefs", Context.MODE_PRIVATE).edit().putString("flutter_prefs_app_language", "ja").commit();
        assertEquals("ja", dart.invokeFromDart(FINANCE, "getPreference", args("app_language", "zh")).result());
        assertEquals("ja", Translator.getLanguage(page));
    }

    @Test
    public void languageCodesAreCutToTheSupportedOnes() {
        String[][] cases = {{"pt_BR", "pt"}, {"zh-Hant-TW", "zh"}, {"tl", "fil"}, {"sw", "zh"}};
        for (String[] c : cases) {
            assertEquals(true, dart.invokeFromDart(FINANCE, "savePreference", args("app_language", c[0])).result());
            assertEquals(c[0], c[1], Translator.getLanguage(page));
        }
    }

    @Test
    public void aSaveWithoutAKeyIsRefused() {
        assertEquals(false, dart.invokeFromDart(FINANCE, "savePreference", args(null, "x")).result());
        assertFalse(page.getSharedPreferences("flutter_prefs", Context.MODE_PRIVATE).getAll().containsValue("x"));
    }
}
