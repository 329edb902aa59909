package app.chat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class Translator {

    // Translation key -> (language code -> translated text)
    private static final Map<String, Map<String, String>> translations = new HashMap<>();

    // Literal text shown in a view -> translation key
    private static final Map<String, String> textKeys = new HashMap<>();

    private static void registerTextKey(String text, String key) {
        // Registering the same text again replaces its earlier key.
        textKeys.put(text, key);
    }

    public static String getLanguage(Context context) {
        if (context == null) return "zh";
        SharedPreferences prefs = context.getSharedPreferences("flutter_prefs", Context.MODE_PRIVATE);
        String language = prefs.getString("app_language", null);
        // A blank value under the first key falls back to the second key, and then to "zh".
        if (language == null || language.trim().isEmpty()) {
            language = prefs.getString("flutter_prefs_app_language", "zh");
        }
        return normalizeLanguage(language);
    }

    public static String formatText(Context context, String key, Object... args) {
        // Locale.ROOT keeps number formatting the same on every device, so %.1f of 1.5 gives
        // "1.5", not "1,5". An unknown key is used as the format string itself.
        return String.format(Locale.ROOT, translate(context, key), args);
    }

    public static void translateViewTree(Context context, View view) {
        if (context == null || view == null) return;
        if (view instanceof TextView) {
            translateTextView(context, (TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                translateViewTree(context, group.getChildAt(i));
            }
        }
    }

    public static String normalizeLanguage(String value) {
        if (value == null || value.trim().isEmpty()) return "zh";
        // Region and script suffixes are dropped, so "zh_CN" becomes "zh-cn" and then "zh".
        // Unsupported codes fall back to "zh".
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        String code = normalized.split("-")[0];
        // "tl" is stored under "fil", so both codes share one set of strings.
        if ("tl".equals(code)) return "fil";
        switch (code) {
            case "zh":
            case "en":
            case "ja":
            case "ko":
            case "th":
            case "vi":
            case "ms":
            case "hi":
            case "id":
            case "fil":
            case "ar":
            case "es":
            case "pt":
            case "fr":
            case "de":
            case "ru":
            case "it":
                return code;
            default:
                return "zh";
        }
    }

    /**
     * The arguments must follow the order of the codes accepted by normalizeLanguage. Registering
     * a key again replaces all of its languages.
     */
    private static void registerTranslations(String key, String zh, String en, String ja, String ko, String th,
            String vi, String ms, String hi, String id, String fil, String ar, String es, String pt, String fr,
            String de, String ru, String it) {
        Map<String, String> values = new HashMap<>();
        values.put("zh", zh);
        values.put("en", en);
        values.put("ja", ja);
        values.put("ko", ko);
        values.put("th", th);
        values.put("vi", vi);
        values.put("ms", ms);
        values.put("hi", hi);
        values.put("id", id);
        values.put("fil", fil);
        values.put("ar", ar);
        values.put("es", es);
        values.put("pt", pt);
        values.put("fr", fr);
        values.put("de", de);
        values.put("ru", ru);
        values.put("it", it);
        translations.put(key, values);
    }

    private static void translateTextView(Context context, TextView textView) {
        CharSequence text = textView.getText();
        if (text != null) {
            // Only text that exactly equals a registered literal is replaced. A view that already
            // shows a translation is left alone unless that translation is registered too.
            String key = textKeys.get(text.toString());
            if (key != null) textView.setText(translate(context, key));
        }
        CharSequence hint = textView.getHint();
        if (hint != null) {
            String key = textKeys.get(hint.toString());
            if (key != null) textView.setHint(translate(context, key));
        }
    }

    /**
     * 同 translate：按当前界面语言取 key 对应的文字。
     */
    public static String getString(Context context, String key) {
        return translate(context, key);
    }

    // Falls back to English, then Chinese, then the key itself
    public static String translate(Context context, String key) {
        Map<String, String> values = translations.get(key);
        if (values == null) return key;
        String value = values.get(getLanguage(context));
        if (value != null && value.length() > 0) return value;
        value = values.get("en");
        if (value != null && value.length() > 0) return value;
        value = values.get("zh");
        // Only a null Chinese entry yields the key; an empty Chinese string is returned as is.
        return value == null ? key : value;
    }
}
