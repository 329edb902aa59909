/*
 * Looks up user-facing strings by key in a static table of 17 languages and applies them to
 * Android views. A static initializer fills the table once. translate, getString and formatText
 * pick the language through getLanguage, which reads the app's SharedPreferences on every call and
 * maps the stored value through normalizeLanguage. A lookup falls back from the chosen language to
 * English, then Chinese, then the key itself, so a missing entry shows its key instead of failing.
 * translateViewTree walks a view hierarchy and replaces any TextView text or hint that matches a
 * literal recorded by registerTextKey with the translation of that literal's key.
 */
package app.chat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Has only static members and, being abstract, cannot be instantiated, so every use goes through
 * the class itself. Both maps are shared by the whole process for as long as the class stays
 * loaded.
 */
public abstract class Translator {

    // Translation key -> (language code -> translated text)
    private static final Map<String, Map<String, String>> translations = new HashMap<>();

    // Literal text shown in a view -> translation key
    private static final Map<String, String> textKeys = new HashMap<>();

    /**
     * Maps an exact on-screen literal to a translation key for translateViewTree. Matching is by
     * full string equality, so case, spacing and punctuation must be identical to what the view
     * shows. Registering the same literal twice keeps only the later key.
     */
    private static void registerTextKey(String text, String key) {
        textKeys.put(text, key);
    }

    /**
     * Returns the normalized code of the interface language, always one of the 17 codes
     * normalizeLanguage returns. Preferences are read on every call, so a language saved to
     * preferences takes effect on the next lookup with no cache to clear; translate calls this
     * once per key it resolves.
     */
    public static String getLanguage(Context context) {
        // With no context there are no preferences to read, so Chinese is assumed, the same
        // default normalizeLanguage uses for blank or unknown values.
        if (context == null) return "zh";
        // MODE_PRIVATE opens the app's own preferences file. Android returns the same
        // SharedPreferences instance for the same name within a process, so repeated calls here do
        // not reopen the file.
        SharedPreferences prefs = context.getSharedPreferences("flutter_prefs", Context.MODE_PRIVATE);
        // The first key is read with a null default so that an absent value can be told apart from
        // a stored one.
        String language = prefs.getString("app_language", null);
        // A value that is missing or only whitespace falls through to the second key. For example,
        // app_language stored as "  " lets the second key decide, and if that key is absent too,
        // the default "zh" is used.
        if (language == null || language.trim().isEmpty()) {
            language = prefs.getString("flutter_prefs_app_language", "zh");
        }
        // Normalizing here means callers never see raw stored forms: "en_US" comes back as "en",
        // "tl" as "fil", and an unsupported value as "zh".
        return normalizeLanguage(language);
    }

    /**
     * Looks up key with translate and fills its placeholders with args. If key has no entry, the
     * key string itself becomes the format, so formatText(ctx, "missing", 5) returns "missing" and
     * the extra argument is ignored. Placeholders and arguments must agree: "%d" given a String
     * throws IllegalFormatConversionException, and too few arguments throws
     * MissingFormatArgumentException.
     */
    public static String formatText(Context context, String key, Object... args) {
        // Locale.ROOT keeps numbers in ASCII digits with no locale grouping, whatever the device
        // locale, so a "%d" count shows as "3" even when the interface language is Arabic. The
        // language of the words comes only from translate.
        return String.format(Locale.ROOT, translate(context, key), args);
    }

    /**
     * Walks the hierarchy depth first, handling each view before its children, and rewrites
     * matching texts and hints in place. Android views may only be touched on the thread that owns
     * them, normally the main thread, so this must be called there. Recursion goes as deep as the
     * view tree.
     */
    public static void translateViewTree(Context context, View view) {
        // getChildAt can also hand a null into the recursive call, so this check ends such a
        // branch without an exception, not only a null from the first caller.
        if (context == null || view == null) return;
        // Button and EditText extend TextView, so their labels and hints are handled by this
        // branch too.
        if (view instanceof TextView) {
            translateTextView(context, (TextView) view);
        }
        // Only a ViewGroup has children; for any other view the walk stops at this view.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // getChildCount is read on each pass. Translating a child changes only its text, not
            // the list of children, so the count stays the same during the loop.
            for (int i = 0; i < group.getChildCount(); i++) {
                translateViewTree(context, group.getChildAt(i));
            }
        }
    }

    /**
     * Turns a stored language value into one of 17 supported codes by keeping only the primary
     * subtag. Matching ignores case and treats '_' like '-', so "zh_Hant_TW" becomes "zh-hant-tw"
     * and then "zh". Any code outside the list, such as "nl", maps to "zh", as do null and blank
     * input.
     */
    public static String normalizeLanguage(String value) {
        // Null is rejected before any method is called on it, and blank input gets the same
        // default as an unknown code.
        if (value == null || value.trim().isEmpty()) return "zh";
        // Lowercasing with Locale.ROOT avoids locale-specific case rules, such as the Turkish
        // dotless i, which could otherwise turn "ID" into something other than "id".
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        // The region or script part is dropped, so "pt-BR" and "pt-PT" both resolve to "pt";
        // translate cannot tell regional variants apart.
        String code = normalized.split("-")[0];
        // Tagalog's code "tl" is folded into "fil", the code the table uses, so "tl-PH" yields
        // "fil". It is handled before the switch because "tl" is not one of its cases.
        if ("tl".equals(code)) return "fil";
        // The cases list exactly the 17 codes registerTranslations stores, so a returned code
        // always has a slot in every translation map, even if that slot holds null.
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
                // The lowercased primary code is returned, not the input, so "EN-gb" yields "en".
                return code;
            default:
                // Unknown codes fall back to Chinese, not English. This includes legacy aliases
                // that are not listed, such as "in" for Indonesian.
                return "zh";
        }
    }

    /**
     * Stores one row of the table: the text for each language under key. Arguments are positional
     * and follow the same order as the switch in normalizeLanguage, so shifting one argument files
     * every later text under the wrong language without any error. Null means no text in that
     * language; translate then falls back to English and then Chinese.
     */
    private static void registerTranslations(String key, String zh, String en, String ja, String ko, String th,
            String vi, String ms, String hi, String id, String fil, String ar, String es, String pt, String fr,
            String de, String ru, String it) {
        // A fresh map per call means that registering a key a second time drops all of its earlier
        // texts, not just the languages that differ.
        Map<String, String> values = new HashMap<>();
        // HashMap accepts null values, so languages without text still get an entry. translate
        // treats a null or empty entry as absent for the chosen language and for English.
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
        // For a repeated key, the last registration wins.
        translations.put(key, values);
    }

    /**
     * Translates the text and the hint separately, each only if its current string is a registered
     * literal. toString drops any spans, so styled text that matches loses its styling once it is
     * replaced by the plain translated String.
     */
    private static void translateTextView(Context context, TextView textView) {
        // getText returns the text currently shown. A view that is already translated therefore no
        // longer matches its original literal, and a second walk leaves it alone, unless the
        // translated text is itself registered.
        CharSequence text = textView.getText();
        if (text != null) {
            // The lookup is by exact string, so a literal with a trailing space or different case
            // is not found and the view is left unchanged.
            String key = textKeys.get(text.toString());
            // translate falls back to English, then Chinese, then the key, so a registered literal
            // whose key has no table entry is replaced by the key string itself.
            if (key != null) textView.setText(translate(context, key));
        }
        // The hint is checked even when the text matched, so an EditText can have both its text
        // and its placeholder replaced in one pass.
        CharSequence hint = textView.getHint();
        if (hint != null) {
            String key = textKeys.get(hint.toString());
            // setHint receives a plain String, just as setText does for the text above.
            if (key != null) textView.setHint(translate(context, key));
        }
    }

    /**
     * 同 translate：按当前界面语言取 key 对应的文字。
     */
    public static String getString(Context context, String key) {
        // Delegates with no extra logic, so it shares translate's fallbacks: an unknown key
        // returns the key, and a null key returns null.
        return translate(context, key);
    }

    // Falls back to English, then Chinese, then the key itself
    public static String translate(Context context, String key) {
        // HashMap allows a null lookup key, so a null key gets no row here and is returned as null
        // on the next line.
        Map<String, String> values = translations.get(key);
        // A key that was never registered is returned unchanged, so a missing entry shows up on
        // screen as its key instead of throwing.
        if (values == null) return key;
        // With the rows registered below, nearly every entry has text only in English. For the
        // default language "zh" this lookup is therefore usually null and the English lookup
        // decides; for example, key "chat_send" gives "Send" for "zh", "ja" and "en" alike.
        String value = values.get(getLanguage(context));
        // An empty string counts as missing here, so an entry registered as "" for a language
        // falls through to English instead of blanking the view.
        if (value != null && value.length() > 0) return value;
        // English is the first fallback, ahead of Chinese, even though Chinese is the default
        // language.
        value = values.get("en");
        if (value != null && value.length() > 0) return value;
        // Chinese is the last table value tried. Unlike the two checks above, an empty Chinese
        // string is returned as is, so a row with empty English and empty Chinese yields "" rather
        // than the key.
        value = values.get("zh");
        return value == null ? key : value;
    }

    // English texts; the other languages stay null, so translate falls back to English.
    static {
        // Runs once, when the class is initialized, before any of its static methods runs. Static
        // initializers run in textual order, so both maps declared above already exist when these
        // calls start. Each row passes the key, then Chinese, then English, then the other 15
        // languages in registerTranslations order.
        registerTranslations("add_friend", null, "Add friend", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_cannot_delete_for_all", null, "This message cannot be deleted for everyone", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_delete_for_all", null, "Delete for everyone", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_delete_for_me", null, "Delete for me", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_delete_message", null, "Delete message", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_forward", null, "Forward", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_forward_done", null, "Forwarded", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_forward_friend_group", null, "Forward to a friend or group", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_forward_invalid_target", null, "Invalid forward target", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_forward_to", null, "Forward to", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // The trailing space in "Group ID: " is part of the value, so text appended after it needs
        // no separator.
        registerTranslations("chat_group_id_prefix", null, "Group ID: ", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_hold_to_talk", null, "Hold to talk", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_image_not_loaded", null, "The image has not loaded yet", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_image_save_failed", null, "Could not save the image", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_image_saved", null, "Image saved to the album", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // One %s slot: formatText(ctx, "chat_incomplete_resend_data", "Resend") gives "Resend
        // failed: the message data is incomplete".
        registerTranslations("chat_incomplete_resend_data", null, "%s failed: the message data is incomplete", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_invalid_image", null, "Invalid image", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_leave_message_hint", null, "Leave a message", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_multi_select", null, "Select", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_not_selected", null, "None selected", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // The escaped quotes belong to the value, so the formatted argument appears in double
        // quotes: an argument X yields "X" in quotes.
        registerTranslations("chat_operator_named_format", null, "\"%s\"", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_original_revoked", null, "The original message has been revoked", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_plus_camera", null, "Camera", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_plus_contact_card", null, "Contact card", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_plus_file", null, "File", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_plus_group_card", null, "Group card", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_plus_location", null, "Location", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_plus_mention", null, "Mention", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_plus_photo", null, "Photos", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_plus_red_packet", null, "Red packet", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_plus_short_video", null, "Short video", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_plus_transfer", null, "Transfer", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_plus_video_call", null, "Video call", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_plus_voice_call", null, "Voice call", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_record_start_failed", null, "Could not start recording", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_release_cancel", null, "Release to cancel", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_release_send", null, "Release to send", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_resend", null, "Resend", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_save_to_album", null, "Save to album", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_select_forward_first", null, "Select the messages to forward first", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // %d needs an integral argument: formatText(ctx, "chat_selected_count", 3) gives "3
        // selected", while passing "3" as a String throws IllegalFormatConversionException.
        registerTranslations("chat_selected_count", null, "%d selected", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_send", null, "Send", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_send_cancelled", null, "Sending cancelled", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_send_failed_resend_confirm", null, "This message was not sent. Send it again?", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_send_to", null, "Send to", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_sending_wait", null, "Still sending, please wait", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // The value begins with a space, which both translate and String.format keep; with X it
        // formats to " by "X"", leading space included.
        registerTranslations("chat_target_named_format", null, " by \"%s\"", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_target_your", null, " of yours", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_transfer_amount", null, "Amount", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_transfer_amount_hint", null, "Enter the amount", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_transfer_amount_invalid", null, "Enter a valid amount", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // Two %s slots are filled in argument order, so "12.50" and "X" give "Available: 12.50 X".
        // A number passed to %s is printed with its toString, so Locale.ROOT does not change it.
        registerTranslations("chat_transfer_available_balance_format", null, "Available: %s %s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_transfer_completed", null, "Transfer completed", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_transfer_confirm_send", null, "Confirm transfer", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_transfer_currency", null, "Currency", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_transfer_default_note", null, "Transfer", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_transfer_detail_title", null, "Transfer details", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_transfer_failed", null, "Transfer failed", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_transfer_insufficient_balance", null, "Insufficient balance", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_transfer_note", null, "Note", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_transfer_note_hint", null, "Add a note (optional)", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_transfer_order_no", null, "Order no.", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_transfer_recipient", null, "Recipient", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_transfer_recipient_email_missing", null, "The recipient has no wallet e-mail address", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_transfer_record_invalid", null, "Invalid transfer record", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_transfer_send_title", null, "Transfer", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_transfer_success", null, "Transfer sent", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_transfer_wallet_login", null, "Please sign in to the wallet first", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_undefined", null, "Undefined", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_unknown_content", null, "Unknown content", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_unknown_user", null, "Unknown user", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_unknown_user_suffix", null, "%s (unknown user)", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // Two %s slots: the first argument goes before "is not supported" and the second inside
        // the parentheses.
        registerTranslations("chat_unsupported_resend_type", null, "%s is not supported for this message type (%s)", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_voice_missing", null, "The voice file is missing", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_voice_too_short", null, "Recording too short", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_world_hint", null, "Messages here are seen by everyone in the world channel", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_world_muted", null, "World channel sounds off", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_world_unmuted", null, "World channel sounds on", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("chat_you", null, "You", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("common_are_you_sure", null, "Are you sure?", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("common_cancel", null, "Cancel", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("common_delete", null, "Delete", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("common_got_it", null, "Got it", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("common_loading", null, "Loading...", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("common_ok", null, "OK", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("common_processing", null, "Processing...", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("common_prompt", null, "Notice", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("common_search", null, "Search", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // common_send and chat_send have the same English text but are separate rows, so editing
        // one leaves the other unchanged.
        registerTranslations("common_send", null, "Send", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("create_group", null, "New group", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("favorite_added", null, "Added to favorites", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("favorite_exists", null, "Already in favorites", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // One %s slot: an argument X gives "From the chat with X"; the group variant below works
        // the same way.
        registerTranslations("favorite_source_friend_format", null, "From the chat with %s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("favorite_source_group_format", null, "From the group %s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("favorite_title", null, "Favorites", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("file_background_download_confirm_format", null, "\"%s\" is downloading in the background. Stop it and download this file?", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("file_continue_download", null, "Continue download", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("file_download_action", null, "Download", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("file_download_error", null, "Download failed", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("file_info_title", null, "File", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("file_invalid_name_size", null, "The file has no name or is empty", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("file_invalid_params", null, "Invalid file details", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("file_invalid_path", null, "Invalid file path", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("file_limit_title", null, "File too large", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("file_no_app_to_open", null, "No app can open this file", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("file_not_exists_retry", null, "The file does not exist. Please download it again", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("file_open_action", null, "Open", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("file_pause_download", null, "Pause", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("file_reading_prepare", null, "Reading the file...", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("file_size_error", null, "The downloaded size does not match the file", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("file_upload_failed_restart", null, "Upload failed. Please send the file again", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // %s prints its argument with toString, so a bare number appears without any unit unless
        // the caller formats the size first.
        registerTranslations("file_uri_limit_message", null, "The file must not be empty or larger than %s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("file_uri_prepare_failed", null, "Could not prepare the file", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("file_uri_read_failed", null, "Could not read the file", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("group_share", null, "Group files", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("group_share_add", null, "Add to group files", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("group_share_add_failed", null, "Could not add to group files", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("group_share_add_success", null, "Added to group files", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("group_system_add_friend_allowed", null, "The owner allows members to add each other as friends", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("group_system_add_friend_forbidden", null, "The owner no longer allows members to add each other as friends", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("group_system_invite_members_format", null, "You invited %s to the group", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("group_system_invited_you_format", null, "\"%s\" invited you to the group", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // The two %s slots follow "card" and "." with no spaces, so each argument supplies its own
        // spacing. With two empty strings the result is "You joined the group through a group
        // card."
        registerTranslations("group_system_join_card_format", null, "You joined the group through a group card%s.%s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("group_system_join_qr_format", null, "You joined the group by scanning a QR code%s.%s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // Starts with a space and uses %s, so the count may be a String or a number; 5 gives " The
        // group now has 5 members.".
        registerTranslations("group_system_member_count", null, " The group now has %s members.", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // Both slots are %s, so the head count in the second may be an Integer or a String without
        // the type check that %d would apply.
        registerTranslations("group_system_member_name_many_format", null, "\"%s and others\" (%s people)", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("group_system_remove_members_format", null, "You removed %s from the group", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("group_system_rename_format", null, "You renamed the group to \"%s\"", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("group_system_shared_by", null, " shared by \"%s\"", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("group_system_transfer_owner_format", null, "You made \"%s\" the group owner", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("image_choose_first", null, "Choose an image first", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("image_invalid_chat_target", null, "Invalid chat target", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("image_invalid_chat_type", null, "Invalid chat type", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("image_keep_one", null, "Keep at least one image", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("image_preview_title", null, "Preview", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // %d needs an integral argument; with 9 the text reads "Up to 9 images can be sent at
        // once".
        registerTranslations("image_send_limit_format", null, "Up to %d images can be sent at once", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("image_sending_format", null, "Sending %d images...", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("livekit_reconnecting", null, "Reconnecting...", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("location_choose_title", null, "Choose location", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // Longitude comes first and latitude second, so the arguments must follow that order. %s
        // prints each with toString, so a Double such as 121.5 shows as "121.5" on any device.
        registerTranslations("location_coordinate_format", null, "Longitude %s, latitude %s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("location_empty_result", null, "No results", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("location_info_title", null, "Location", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("location_no_found", null, "No places found", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("location_no_valid_result", null, "No usable results", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // %d needs an Integer or Long error code; formatting with a String code throws
        // IllegalFormatConversionException.
        registerTranslations("location_search_error_code_format", null, "Search failed (error %d)", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("location_search_hint", null, "Search places", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("location_unknown_error", null, "Unknown error", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("meeting", null, "Meeting", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("meeting_id", null, "Meeting ID", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_already_friend", null, "%s is already your friend", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // The square brackets are literal text and appear around the words exactly as written.
        registerTranslations("message_at_me", null, "[Mentioned you]", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_circle", null, "Moments are coming soon", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_delete_hint", null, "Delete this chat?", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_empty", null, "No messages yet", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_invalid_session", null, "Invalid chat", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_mark_read", null, "Mark as read", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_mark_unread", null, "Mark as unread", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_meeting", null, "Meeting", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_moments", null, "Moments", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_pin_chat", null, "Pin", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_preview_contact_card", null, "Contact card", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_preview_file", null, "File", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_preview_gift_get", null, "Gift request", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_preview_gift_send", null, "Gift", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_preview_group_card", null, "Group card", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_preview_image", null, "Image", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_preview_location", null, "Location", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_preview_meeting", null, "Meeting", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_preview_red_packet", null, "Red packet", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_preview_short_video", null, "Short video", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_preview_transfer", null, "Transfer", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_preview_voice", null, "Voice", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_recommend", null, "Friend suggestions are coming soon", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_revoked_default", null, "A message was revoked", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // The second %s directly follows "message", so its argument brings its own leading space.
        // With "You" and the text of chat_target_your, the result is "You revoked a message of
        // yours".
        registerTranslations("message_revoked_format", null, "%s revoked a message%s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_stranger_tag", null, "Stranger", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("message_unpin", null, "Unpin", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // The brackets are literal and %s takes the count as any type, so 12 gives "[12 unread]".
        registerTranslations("message_unread_count", null, "[%s unread]", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("payment_password_hint", null, "Enter your payment password", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("payment_password_invalid", null, "Wrong payment password", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("payment_password_title", null, "Payment password", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("permission_alert_title", null, "Permission needed", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("permission_denied", null, "Deny", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("permission_description_title", null, "Permission request", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("permission_goto_authorization", null, "Open settings", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("permission_granted", null, "Allow", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("permission_manual_assign_fail_format", null, "Please allow these permissions in the system settings: %s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("permission_manual_fail_hint", null, "Please allow the permission in the system settings", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("quote_message_content_title", null, "Quoted message", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("realtime_service_not_deployed", null, "The call service is not available", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // One %d slot: 10 gives "All 10 claimed".
        registerTranslations("red_packet_all_claimed_format", null, "All %d claimed", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_already_claimed", null, "You have already claimed this red packet", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_amount_invalid", null, "Invalid amount", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_amount_label", null, "Amount", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_amount_positive", null, "The amount must be greater than 0", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_amount_required", null, "Enter an amount", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_best_luck", null, "Best luck", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_cancel_confirm", null, "Cancel this payment?", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_cancel_payment", null, "Cancel payment", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_check_retry", null, "Check the payment later or try again", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_choose_group_member", null, "Choose a group member", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_claim_action", null, "Claim", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_claim_failed", null, "Could not claim the red packet", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // %d requires an integral head count; 4 gives "Claimed by 4 people".
        registerTranslations("red_packet_claim_list_people_format", null, "Claimed by %d people", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_claim_list_title", null, "Claims", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // The Chinese text is what group members parse to refresh the claimed packet's card
        // (GroupChattingActivity, MessageExt), so a notice sent in Chinese must keep it.
        registerTranslations("red_packet_claim_notice_format", "%s领取了%s %s红包|%s", "%s claimed a red packet: %s %s|%s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_claimed_by_someone", null, "Claimed", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // The two %d slots take the claimed count, then the total: 3 and 10 give "3 of 10 claimed,
        // expired".
        registerTranslations("red_packet_claimed_expired_status_format", null, "%d of %d claimed, expired", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_claimed_finished_status_format", null, "%d of %d claimed, all gone", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_claimed_records_count_format", null, "%d claimed", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // Mixes %d and %s, so argument types must match their positions: two integers first, then
        // two values printed with toString.
        registerTranslations("red_packet_claimed_returned_status_format", null, "%d of %d claimed, expired; %s %s returned", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_claimed_status_format", null, "%d of %d claimed", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // The label and %d stay together, so a count of 3 gives "Count: 3"; the type and message
        // rows below take any value through %s.
        registerTranslations("red_packet_confirm_count_format", null, "Count: %d", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_confirm_message_format", null, "Message: %s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_confirm_type_format", null, "Type: %s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_continue_wait", null, "Keep waiting", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_count_max_members", null, "The count cannot exceed the number of group members", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_count_positive", null, "The count must be at least 1", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_create_failed", null, "Could not create the red packet", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_default_message", null, "Best wishes!", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_exclusive_hint", null, "Only the chosen member can claim it", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_exclusive_type", null, "Exclusive", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_exclusive_with_name_format", null, "Exclusive for %s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_expired", null, "Expired", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_expired_returned", null, "This red packet expired and was returned", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_finished", null, "All claimed", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_group_members_empty", null, "The group has no members", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_group_members_load_failed", null, "Could not load the group members", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_group_send_title", null, "Group red packet", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_id_empty", null, "The red packet ID is missing", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_id_invalid", null, "Invalid red packet ID", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_im_not_logged_in", null, "Please sign in first", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_label", null, "Red packet", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_loading_group_members", null, "Loading the group members...", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_loading_wallet", null, "Loading the wallet...", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_lucky_hint_format", null, "Split at random into %d packets", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_lucky_type", null, "Lucky", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_me", null, "Me", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_member_picker_failed_format", null, "Could not open the member list: %s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_message", null, "Red packet", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_message_format_error", null, "Invalid red packet message", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // The 0.01 minimum appears only in this text; nothing in this class checks amounts.
        registerTranslations("red_packet_min_each_001", null, "Each packet must hold at least 0.01", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_network_failed_format", null, "Network error: %s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_no_selectable_members", null, "No members to choose from", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // The %d slot takes the integral count, and the two %s slots take the amount and its unit:
        // 5, "2.00", "X" give "5 packets of 2.00 X each".
        registerTranslations("red_packet_normal_hint_amount_format", null, "%d packets of %s %s each", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_normal_hint_equal_format", null, "%d packets of the same amount", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_normal_type", null, "Normal", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_not_active", null, "This red packet is not available", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_parse_failed", null, "Could not read the server's reply", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_payment_cancelled", null, "Payment cancelled", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_payment_failed", null, "Payment failed", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_payment_hint", null, "Complete the payment in the wallet", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_payment_success", null, "Payment successful", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_payment_timeout", null, "Payment timed out", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_personal_type", null, "Private", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_private_hint", null, "Only this friend can claim it", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_put_money", null, "Put money in", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_receiver_required", null, "Choose who gets it", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_refund_failed", null, "Refund failed", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_refunded", null, "Refunded", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_refunding", null, "Refunding", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_return_sender", null, "Returned to the sender", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_send_success", null, "Red packet sent", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_send_title", null, "Send red packet", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_sender_title", null, "Red packet from %s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_sent", null, "The red packet was sent", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_server_empty", null, "No reply from the server", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_single_amount_label", null, "Amount each", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // Like 0.01 above, the limits 200 and 2000 are fixed in the text here and are not checked
        // by this class, so a change to a limit elsewhere also requires editing these strings.
        registerTranslations("red_packet_single_limit_200", null, "A red packet cannot exceed 200", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_status_format", null, "Status: %s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_total_amount_label", null, "Total amount", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_total_limit_2000", null, "The total cannot exceed 2000", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_user", null, "User", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_user_not_logged_in", null, "Please sign in first", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_wait_timeout", null, "The payment is not confirmed yet", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_waiting_payment", null, "Waiting for payment...", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // This row and the next carry the same English text but are independent, so editing one
        // leaves the other unchanged.
        registerTranslations("red_packet_wallet_login", null, "Please sign in to the wallet first", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("red_packet_wallet_login_shop", null, "Please sign in to the wallet first", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // %s takes a time that is already formatted; "09:30" gives "Yesterday 09:30".
        registerTranslations("red_packet_yesterday_time_format", null, "Yesterday %s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("scan", null, "Scan", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("search_contains", null, "Contains: %s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("search_default_desc", null, "Search friends, groups and chat history", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("search_default_title", null, "Search", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("search_group_and_members_contains", null, "Group members contain: %s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("search_loading_chat_history", null, "Loading chat history...", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // The trailing ": " is part of the value, so the nickname that follows needs no separator.
        registerTranslations("search_nickname_prefix", null, "Nickname: ", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("search_no_result_desc", null, "Try another keyword", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("search_no_result_title", null, "No results", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("search_related_chat_records", null, "%d related messages", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("search_scope_chat_history", null, "Chat history", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("search_scope_friends", null, "Friends", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("search_scope_groups", null, "Groups", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // The value is only ", ". It goes through the same fallback as any other text, so every
        // language without its own separator gets the English comma.
        registerTranslations("search_scope_separator", null, ", ", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("search_see_more", null, "See more %s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("search_stranger_uid", null, "Stranger %s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("search_support_scope", null, "Search %s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("short_video_confirm_format", null, "Send this short video (%s)?", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // %d comes before %s, so the first argument must be integral: 15 and "00:15" give
        // "Recording stopped at the 15-second limit. Send this short video (00:15)?".
        registerTranslations("short_video_confirm_max_format", null, "Recording stopped at the %d-second limit. Send this short video (%s)?", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // The escaped quotes surround the argument, so a name X appears as "X" in quotes, followed
        // by the rest of the sentence.
        registerTranslations("short_video_duplicate_sending_format", null, "\"%s\" is already being sent", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("short_video_file_limit_message", null, "The video must not be larger than %s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("short_video_file_limit_title", null, "Video too large", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("short_video_invalid_params_cancelled", null, "Invalid video details; sending cancelled", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("short_video_md5_failed_cancel", null, "Could not check the video; sending cancelled", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("short_video_missing_cancelled", null, "The video file is missing; sending cancelled", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("short_video_missing_retry", null, "The video file is missing. Please record again", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("short_video_not_file_cancelled", null, "Not a video file; sending cancelled", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("short_video_prepare", null, "Preparing the video...", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("short_video_record_complete_title", null, "Recording finished", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("short_video_rename_failed_cancel", null, "Could not save the video; sending cancelled", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("short_video_send_failed_retry", null, "Could not send the video. Please try again", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("short_video_too_short_cancel", null, "Video too short; sending cancelled", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("system_friend_added", null, "You are now friends. Start chatting!", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("system_share_empty", null, "Nothing to share", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("system_share_prepare_failed", null, "Could not prepare the shared content", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("video_call_come_asking", null, "Video call request", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("video_call_come_cancelled", null, "The caller hung up", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("video_call_come_invite_to", null, "Invites you to a video call", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("video_call_come_receive_failure", null, "Could not answer the call", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("video_call_come_received", null, "Call accepted", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("video_call_come_refuse_invite", null, "You declined the call", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("video_call_come_send_refuse_failure", null, "Could not send the decline", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("video_call_come_timeout", null, "Call not answered", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("video_call_out_cancel_invite", null, "Call cancelled", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("video_call_out_cancel_send_failure", null, "Could not send the cancel", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("video_call_out_invite_refused", null, "The call was declined", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("video_call_out_inviting", null, "Video call", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("video_call_out_send_invite_failure", null, "Could not send the call request", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("video_call_out_timeout", null, "No answer", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // One %s slot, printed with toString, so an unexpected reply of any type can be shown as
        // it is.
        registerTranslations("video_call_out_unknown_response_format", null, "Unknown reply: %s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("video_call_out_wait_response", null, "Waiting for an answer...", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("video_pip_enter_failed", null, "Could not open the small window", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("view_meeting", null, "View meeting", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("voip_audio_route_earpiece", null, "Earpiece", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("voip_audio_route_speaker", null, "Speaker", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("voip_audio_start_failed", null, "Could not start the audio", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("voip_connecting_status", null, "Connecting...", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("voip_hangup", null, "Hang up", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // %s sits directly before "ended" with no space. An empty argument gives "Your friend
        // ended the call", and any other argument must bring its own trailing space.
        registerTranslations("voip_has_been_end_format", null, "Your friend %sended the call", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("voip_peer_offline_format", null, "%s is offline", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // The four call-record values from here on start with a space, which translate and
        // String.format keep, so each can follow other text directly.
        registerTranslations("voip_record_cancelled", null, " Cancelled", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // %s takes a duration that is already formatted; "01:05" gives " Duration 01:05", leading
        // space included.
        registerTranslations("voip_record_duration_format", null, " Duration %s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("voip_record_missed", null, " Missed", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("voip_record_rejected", null, " Declined", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("voip_request_abort", null, "Call ended", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("voip_request_agree_failed", null, "Could not answer the call", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("voip_request_agreed", null, "Call connected", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("voip_request_cancel_send_failed", null, "Could not send the cancel", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // voip_request_canceled and voip_request_cancelled are separate keys with different texts,
        // so a one-letter spelling difference in a caller selects the other message.
        registerTranslations("voip_request_canceled", null, "Call cancelled", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("voip_request_cancelled", null, "The caller hung up", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("voip_request_receive_failed_format", null, "Could not answer the call (%s)", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("voip_request_refuse_failed", null, "Could not decline the call", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("voip_request_refused", null, "The call was declined", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("voip_request_send_failed", null, "Could not send the call request", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("voip_request_timeout", null, "Call not answered", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("voip_request_timeout_retry", null, "No answer. Please try again later", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // Same English text as video_call_out_unknown_response_format, but the two rows are
        // independent and can be changed separately.
        registerTranslations("voip_unknown_response_format", null, "Unknown reply: %s", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        registerTranslations("voip_voice_calling_status", null, "Calling...", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // Last row. After this block the translations map is not changed by any code in this
        // class, because registerTranslations is private and called only here.
        registerTranslations("voip_voice_invite_status", null, "Invites you to a voice call", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }
}
