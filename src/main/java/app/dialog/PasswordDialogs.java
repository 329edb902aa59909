/*
 * Builds and shows two dialogs made entirely in code: a six-digit payment password entry and a
 * status notice. It also provides keyword checks that sort message text into wrong-password and
 * password-not-set cases. showPasswordDialog gets its view tree from buildDialogViews, then
 * attaches listeners through the shared DialogViews holder, so the close button, Done key, confirm
 * button and text watcher all act on one hidden EditText, one error label and six digit boxes.
 * Typing repaints the boxes through refreshDigits. Submitting goes through submitPassword, which
 * either shows the error or dismisses the dialog and passes the digits to the listener.
 * isPasswordErrorText and showPasswordStatus share the same normalized substring matching.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import app.chat.util.Translator;

/**
 * 支付密码弹窗工具类。
 * 统一处理输入和异常提示。
 */
public abstract class PasswordDialogs {

    /**
     * Callback for the entry dialog; only onPasswordEntered has to be implemented, because
     * onCancel has an empty default.
     */
    public interface PasswordListener {
        /**
         * Receives the trimmed string after it has passed the six-digit check, the keyboard has
         * been hidden and the dialog has been dismissed.
         */
        void onPasswordEntered(String password);

        /**
         * Called when the close button is tapped or the dialog is cancelled, for example with the
         * back key; outside taps are disabled and do not reach it.
         */
        default void onCancel() {
        }
    }

    /**
     * Builds fresh views for each call and wires every listener to those views, so two open
     * dialogs never share state.
     */
    public static void showPasswordDialog(
            Context context,
            String titleText,
            String subtitleText,
            String messageText,
            PasswordListener listener) {
        // With no context there is nothing to build on, and with no listener there is nowhere to
        // send a result, so the call returns quietly and shows nothing.
        if (context == null || listener == null) {
            return;
        }

        // A null or empty title falls back to the translated default; the subtitle and message
        // rows are only added when their text is non-empty.
        DialogViews views = buildDialogViews(
                context,
                TextUtils.isEmpty(titleText) ? Translator.translate(context, "payment_password_title") : titleText,
                subtitleText,
                messageText);

        Dialog dialog = new Dialog(context);
        // Android requires window features to be requested before content is set, so this has to
        // come before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(views.container);
        dialog.setCanceledOnTouchOutside(false);
        // Cancelling through the back key reports here; the close button dismisses rather than
        // cancels, so it calls onCancel itself, and each close path reports exactly once.
        dialog.setOnCancelListener(d -> listener.onCancel());

        views.closeButton.setOnClickListener(v -> {
            // The keyboard is hidden while the field is still attached to the dialog's window,
            // because after dismiss the field has no window token to close it with.
            hideKeyboard(context, views.inputField);
            dialog.dismiss();
            listener.onCancel();
        });

        views.confirmButton.setOnClickListener(v -> submitPassword(context, dialog, views, listener));
        views.inputField.setOnEditorActionListener((v, actionId, event) -> {
            boolean isDoneAction = actionId == EditorInfo.IME_ACTION_DONE;
            // The event is null for a soft-keyboard Done action; for a hardware Enter only the
            // key-up counts, so one press submits once instead of twice.
            boolean isEnterKey = event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_UP;
            if (isDoneAction || isEnterKey) {
                submitPassword(context, dialog, views, listener);
                // Returning true consumes the action so the editor does not also process it; other
                // actions return false and keep their default handling.
                return true;
            }
            return false;
        });

        // Tapping the box row or any single box refocuses the hidden field and requests the
        // keyboard again, in case the user had closed it.
        View.OnClickListener openKeyboardTouchListener = v -> showKeyboard(context, views.inputField);
        views.keyRow.setOnClickListener(openKeyboardTouchListener);
        for (TextView digitView : views.digitViews) {
            digitView.setOnClickListener(openKeyboardTouchListener);
        }

        views.inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides an earlier error message, so the warning disappears as soon as
                // the user starts correcting the input.
                views.errorView.setVisibility(View.INVISIBLE);
                // Repaints from the current length: after typing 123, the first three boxes show a
                // dot with the filled style and the last three stay blank.
                refreshDigits(views, s == null ? 0 : s.length());
            }
        });

        // Window styling is applied after show(), once the dialog's window exists; the transparent
        // background lets the rounded container corners show.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.45f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // ADJUST_RESIZE resizes the window around the keyboard, and ALWAYS_VISIBLE asks for
            // the keyboard whenever the window gains focus.
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            // The width is the smaller of 360dp and the screen width minus 48dp. On a 1080 px
            // screen at density 3, that is min(1080 − 144, 1080) = 936 px; at density 2 it is
            // min(984, 720) = 720 px.
            int maxDialogWidth = dpToPx(context, 360);
            int availableWidth = context.getResources().getDisplayMetrics().widthPixels - dpToPx(context, 48);
            window.setLayout(Math.min(availableWidth, maxDialogWidth), WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // This explicit keyboard request runs 180 ms after show() returns, once the dialog is on
        // screen, in addition to the window's soft-input state.
        views.inputField.postDelayed(() -> showKeyboard(context, views.inputField), 180);
    }

    /**
     * Shows a notice with a single layout and one of two text sets, chosen by whether the message
     * says the password is not set; a null message counts as a wrong password.
     */
    public static void showPasswordStatus(Context context, String messageText) {
        if (context == null) {
            return;
        }

        // Example: "Password not set" is normalized to "password not set", which matches, so the
        // setup text and the "!" icon are used; "Incorrect payment password" matches no not-set
        // keyword, so the wrong-password text and "×" are used.
        boolean setupRequired = isPasswordNotSetText(messageText);
        showInfoDialog(
                context,
                setupRequired ? "未设置资金密码" : "支付密码错误",
                setupRequired
                        ? "请先完成资金密码设置，设置成功后再继续本次资金操作。"
                        : "请重新输入 6 位数字支付密码。连续输错可能会触发账户安全保护。",
                setupRequired ? 0xFFF59E0B : 0xFFDC2626,
                setupRequired ? "!" : "×");
    }

    /**
     * Returns true only when the text names the payment or fund password and also signals a
     * failure or an unset password. Example: "Payment password incorrect" matches both groups and
     * gives true; "Network failed" has a failure word but no password word and gives false.
     */
    public static boolean isPasswordErrorText(String messageText) {
        String normalizedMessage = normalizeText(messageText);
        // Null, empty or whitespace-only text normalizes to an empty string and is never treated
        // as a password error.
        if (TextUtils.isEmpty(normalizedMessage)) {
            return false;
        }

        boolean involvesPayPassword =
                normalizedMessage.contains("支付密码")
                        || normalizedMessage.contains("资金密码")
                        || normalizedMessage.contains("pay_password")
                        || normalizedMessage.contains("payment password")
                        || normalizedMessage.contains("fund password");
        // An unset password counts as an error state here, so text such as "fund password not set"
        // returns true, and showPasswordStatus would choose its setup variant for it.
        boolean involvesErrorState =
                normalizedMessage.contains("错误")
                        || normalizedMessage.contains("不正确")
                        || normalizedMessage.contains("失败")
                        || normalizedMessage.contains("invalid")
                        || normalizedMessage.contains("incorrect")
                        || normalizedMessage.contains("wrong")
                        || normalizedMessage.contains("mismatch")
                        || normalizedMessage.contains("failed")
                        || isPasswordNotSetText(normalizedMessage);
        return involvesPayPassword && involvesErrorState;
    }

    /**
     * Normalizes the text again itself, so it accepts both raw text from showPasswordStatus and
     * already-normalized text; null becomes an empty string and gives false. The broad keywords
     * "not set" and "not configured" match any text that contains them.
     */
    private static boolean isPasswordNotSetText(String messageText) {
        String normalizedMessage = normalizeText(messageText);
        return normalizedMessage.contains("未设置")
                || normalizedMessage.contains("未设定")
                || normalizedMessage.contains("未配置")
                || normalizedMessage.contains("请先设置资金密码")
                || normalizedMessage.contains("请设置资金密码")
                || normalizedMessage.contains("password not set")
                || normalizedMessage.contains("password not configured")
                || normalizedMessage.contains("not set")
                || normalizedMessage.contains("not configured")
                || normalizedMessage.contains("set your fund password")
                || normalizedMessage.contains("set fund password");
    }

    /**
     * Trims the text and lower-cases it with Locale.ROOT, so English keywords match whatever the
     * device locale is; characters without case, such as Chinese text, pass through unchanged.
     */
    private static String normalizeText(String messageText) {
        if (messageText == null) {
            return "";
        }
        return messageText.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Stacks an icon circle, title, message, badge row and action button vertically in a white
     * rounded card; iconColor tints both the circle and the button, so each variant is coloured
     * consistently.
     */
    private static void showInfoDialog(
            Context context,
            String titleText,
            String messageText,
            int iconColor,
            String centerIcon) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        container.setPadding(dpToPx(context, 24), dpToPx(context, 28), dpToPx(context, 24), dpToPx(context, 20));
        container.setBackground(createRoundedDrawable(Color.WHITE, dpToPx(context, 20)));

        TextView iconView = new TextView(context);
        iconView.setText(centerIcon);
        iconView.setTextColor(Color.WHITE);
        // The "!" glyph uses 26sp and any other icon text uses 30sp, inside the same 52dp circle.
        iconView.setTextSize("!".equals(centerIcon) ? 26f : 30f);
        iconView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        iconView.setGravity(Gravity.CENTER);
        iconView.setBackground(createCircleDrawable(iconColor));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                dpToPx(context, 52),
                dpToPx(context, 52));
        container.addView(iconView, iconParams);

        TextView titleView = new TextView(context);
        titleView.setText(titleText);
        titleView.setTextColor(0xFF111827);
        titleView.setTextSize(18f);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dpToPx(context, 16);
        container.addView(titleView, titleParams);

        TextView messageView = new TextView(context);
        messageView.setText(messageText);
        messageView.setTextColor(0xFF6B7280);
        messageView.setTextSize(14f);
        messageView.setGravity(Gravity.CENTER);
        // Adds 2dp of extra spacing between lines, keeping the normal 1.0 multiplier.
        messageView.setLineSpacing(dpToPx(context, 2), 1.0f);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = dpToPx(context, 10);
        container.addView(messageView, messageParams);

        LinearLayout badgeRow = new LinearLayout(context);
        badgeRow.setOrientation(LinearLayout.HORIZONTAL);
        badgeRow.setGravity(Gravity.CENTER_VERTICAL);
        badgeRow.setPadding(dpToPx(context, 12), dpToPx(context, 9), dpToPx(context, 12), dpToPx(context, 9));
        // The badge row has a rounded fill with a 1-pixel border from createBorderedDrawable.
        badgeRow.setBackground(createBorderedDrawable(0xFFF8FAFC, 0xFFE5E7EB, dpToPx(context, 12)));
        LinearLayout.LayoutParams badgeRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        badgeRowParams.topMargin = dpToPx(context, 18);
        container.addView(badgeRow, badgeRowParams);

        TextView badgeIcon = new TextView(context);
        badgeIcon.setText("✓");
        badgeIcon.setTextColor(0xFF2563EB);
        badgeIcon.setTextSize(16f);
        badgeIcon.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        badgeIcon.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams badgeIconParams = new LinearLayout.LayoutParams(
                dpToPx(context, 20),
                dpToPx(context, 20));
        badgeRow.addView(badgeIcon, badgeIconParams);

        TextView badgeText = new TextView(context);
        badgeText.setText("Nimbus 安全验证");
        badgeText.setTextColor(0xFF1E40AF);
        badgeText.setTextSize(12f);
        badgeText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Zero width with weight 1 gives the label whatever remains of the row after the 20dp
        // check mark and the 8dp margin.
        LinearLayout.LayoutParams badgeTextParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f);
        badgeTextParams.leftMargin = dpToPx(context, 8);
        badgeRow.addView(badgeText, badgeTextParams);

        TextView actionButton = new TextView(context);
        actionButton.setText(Translator.translate(context, "common_got_it"));
        actionButton.setTextColor(Color.WHITE);
        actionButton.setTextSize(15f);
        actionButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setBackground(createRoundedDrawable(iconColor, dpToPx(context, 12)));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(context, 48));
        buttonParams.topMargin = dpToPx(context, 18);
        container.addView(actionButton, buttonParams);

        // The button only dismisses the dialog; no callback reports that the notice was closed.
        actionButton.setOnClickListener(v -> dialog.dismiss());

        // The content is set only after every child has been added, and the window is then sized
        // by the same rule as the entry dialog: min(screen width − 48dp, 360dp).
        dialog.setContentView(container);
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.45f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            int maxDialogWidth = dpToPx(context, 360);
            int availableWidth = context.getResources().getDisplayMetrics().widthPixels - dpToPx(context, 48);
            window.setLayout(Math.min(availableWidth, maxDialogWidth), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Creates the view tree and stores each view that the listeners need in DialogViews; no
     * listeners are attached here, since showPasswordDialog does that.
     */
    private static DialogViews buildDialogViews(Context context, String titleText, String subtitleText, String messageText) {
        DialogViews views = new DialogViews();

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setBackground(createRoundedDrawable(Color.WHITE, dpToPx(context, 14)));
        // Clipping to the outline of the rounded background keeps the header and children inside
        // the 14dp corners.
        container.setClipToOutline(true);
        views.container = container;

        FrameLayout headerRow = new FrameLayout(context);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(context, 56));
        container.addView(headerRow, headerParams);

        TextView titleView = new TextView(context);
        titleView.setText(titleText);
        titleView.setTextColor(0xFF1F2329);
        titleView.setTextSize(16f);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER);
        headerRow.addView(titleView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        TextView closeButton = new TextView(context);
        closeButton.setText("×");
        closeButton.setTextColor(0xFF8A8F99);
        closeButton.setTextSize(22f);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setBackgroundResource(getSelectableBackgroundId(context));
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                dpToPx(context, 56),
                dpToPx(context, 56));
        // The close button overlaps the start edge of the full-width title, so the title stays
        // centered across the whole dialog.
        closeParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        headerRow.addView(closeButton, closeParams);
        views.closeButton = closeButton;

        View headerDivider = new View(context);
        headerDivider.setBackgroundColor(0xFFEFF1F4);
        // dpToPx(0) is 0, so Math.max makes the divider exactly 1 px tall at every density.
        container.addView(headerDivider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, dpToPx(context, 0))));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dpToPx(context, 26), dpToPx(context, 22), dpToPx(context, 26), dpToPx(context, 24));
        container.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The optional message appears above the optional subtitle; when both are missing, the
        // hint is the first line of content.
        if (!TextUtils.isEmpty(messageText)) {
            TextView messageView = new TextView(context);
            messageView.setText(messageText);
            messageView.setTextColor(0xFF6B7280);
            messageView.setTextSize(13f);
            messageView.setGravity(Gravity.CENTER);
            content.addView(messageView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        if (!TextUtils.isEmpty(subtitleText)) {
            TextView subtitleView = new TextView(context);
            subtitleView.setText(subtitleText);
            subtitleView.setTextColor(0xFF111827);
            subtitleView.setTextSize(30f);
            subtitleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            subtitleView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            subtitleParams.topMargin = dpToPx(context, 8);
            content.addView(subtitleView, subtitleParams);
        }

        TextView inputHintView = new TextView(context);
        inputHintView.setText(Translator.translate(context, "payment_password_hint"));
        inputHintView.setTextColor(0xFF9AA0A6);
        inputHintView.setTextSize(12f);
        inputHintView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams inputHintParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        inputHintParams.topMargin = dpToPx(context, 8);
        content.addView(inputHintView, inputHintParams);

        // The frame stacks the box row and the EditText in the same 48dp area; the EditText is
        // added second, so it lies on top.
        FrameLayout inputPanel = new FrameLayout(context);
        LinearLayout.LayoutParams inputPanelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(context, 48));
        inputPanelParams.topMargin = dpToPx(context, 18);
        content.addView(inputPanel, inputPanelParams);

        LinearLayout boxRow = new LinearLayout(context);
        boxRow.setOrientation(LinearLayout.HORIZONTAL);
        boxRow.setGravity(Gravity.CENTER);
        inputPanel.addView(boxRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        views.keyRow = boxRow;

        // The six boxes match LengthFilter(6) and the \d{6} check in submitPassword; changing the
        // length means changing all three.
        views.digitViews = new TextView[6];
        for (int i = 0; i < 6; i++) {
            TextView digitView = new TextView(context);
            digitView.setGravity(Gravity.CENTER);
            digitView.setTextColor(0xFF111827);
            digitView.setTextSize(22f);
            digitView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            digitView.setBackground(createDigitBackground(context, false));

            // Zero width with weight 1 splits the row evenly among the six boxes; a 7dp gap comes
            // before every box except the first, for five gaps or 35dp in total.
            LinearLayout.LayoutParams digitParams = new LinearLayout.LayoutParams(
                    0,
                    dpToPx(context, 46),
                    1f);
            if (i > 0) {
                digitParams.leftMargin = dpToPx(context, 7);
            }
            boxRow.addView(digitView, digitParams);
            views.digitViews[i] = digitView;
        }

        // Invisible input laid over the digit boxes; it receives the keyboard input.
        EditText hiddenInput = new EditText(context);
        hiddenInput.setSingleLine(true);
        // Asks for a numeric keypad with the password variation, so the keyboard shows digits and
        // treats the entry as secret.
        hiddenInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        hiddenInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Limits the field to six characters; longer input is cut to fit, so the box count can
        // never exceed six.
        hiddenInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        hiddenInput.setTextColor(Color.TRANSPARENT);
        hiddenInput.setHintTextColor(Color.TRANSPARENT);
        hiddenInput.setCursorVisible(false);
        hiddenInput.setGravity(Gravity.CENTER);
        hiddenInput.setPadding(0, 0, 0, 0);
        hiddenInput.setBackgroundColor(Color.TRANSPARENT);
        inputPanel.addView(hiddenInput, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        views.inputField = hiddenInput;

        TextView errorView = new TextView(context);
        errorView.setText(Translator.translate(context, "payment_password_invalid"));
        errorView.setTextColor(0xFFE23D3D);
        errorView.setTextSize(12f);
        errorView.setGravity(Gravity.CENTER);
        // INVISIBLE rather than GONE, together with the fixed 22dp height, keeps the space
        // reserved so showing the error does not move the confirm button.
        errorView.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(context, 22));
        errorParams.topMargin = dpToPx(context, 6);
        content.addView(errorView, errorParams);
        views.errorView = errorView;

        TextView confirmButton = new TextView(context);
        confirmButton.setText(Translator.translate(context, "common_ok"));
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setTextSize(16f);
        confirmButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        confirmButton.setGravity(Gravity.CENTER);
        confirmButton.setBackground(createRoundedDrawable(0xFF07C160, dpToPx(context, 8)));
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(context, 46));
        confirmParams.topMargin = dpToPx(context, 2);
        content.addView(confirmButton, confirmParams);
        views.confirmButton = confirmButton;

        return views;
    }

    /**
     * Package-visible entry point used by the text watcher to repaint the boxes for a given
     * length.
     */
    static void refreshDigits(DialogViews views, int length) {
        paintDigits(views, length);
    }

    /**
     * Boxes with an index below filledCount get a dot and the filled background: a count of six or
     * more fills every box, and zero or a negative count clears them all. Converting dp uses the
     * container's context, so the container must already be set, and each box gets a new drawable.
     */
    private static void paintDigits(DialogViews views, int filledCount) {
        if (views.digitViews == null) {
            return;
        }
        for (int i = 0; i < views.digitViews.length; i++) {
            boolean hasDigit = i < filledCount;
            views.digitViews[i].setText(hasDigit ? "•" : "");
            views.digitViews[i].setBackground(createDigitBackground(views.container.getContext(), hasDigit));
        }
    }

    private static void submitPassword(
            Context context,
            Dialog dialog,
            DialogViews views,
            PasswordListener listener) {
        // Reads and trims the current text; the LengthFilter has already capped it at six
        // characters.
        String password = views.inputField.getText().toString().trim();
        // Example: "12345" fails, so the error appears and five boxes stay filled; "123456" passes
        // and is submitted.
        if (!password.matches("\\d{6}")) {
            views.errorView.setVisibility(View.VISIBLE);
            paintDigits(views, password.length());
            // Keeps the focus and the keyboard on the field so the user can retry right away.
            showKeyboard(context, views.inputField);
            return;
        }

        hideKeyboard(context, views.inputField);
        dialog.dismiss();
        // The listener runs after dismiss, so it can open another dialog, such as
        // showPasswordStatus, without the entry dialog staying on screen.
        listener.onPasswordEntered(password);
    }

    /**
     * Resolves the theme's selectable item background with references followed; if the attribute
     * does not resolve, resourceId is 0 and setBackgroundResource(0) leaves the close button with
     * no background.
     */
    private static int getSelectableBackgroundId(Context context) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        return typedValue.resourceId;
    }

    /**
     * Focus is requested first so the keyboard attaches to this field; SHOW_IMPLICIT is only a
     * request, which the system may ignore.
     */
    private static void showKeyboard(Context context, EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Closes whichever keyboard is attached to the window that holds this field, using that
     * field's window token.
     */
    private static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * The cast truncates the result: 7dp at density 2.625 is 18.375, which becomes 18 px.
     */
    private static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Returns a new drawable on every call, so changing one view's background never affects
     * another view.
     */
    private static GradientDrawable createRoundedDrawable(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Filled and empty boxes differ in fill and stroke colour; the stroke is at least 1 px, and
     * the corners are 8dp.
     */
    private static GradientDrawable createDigitBackground(Context context, boolean filled) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(filled ? 0xFFF7FAF8 : Color.WHITE);
        drawable.setStroke(Math.max(1, dpToPx(context, 1)), filled ? 0xFF07C160 : 0xFFDADDE3);
        drawable.setCornerRadius(dpToPx(context, 8));
        return drawable;
    }

    /**
     * Used as the round background behind the notice icon; an oval drawn in the square 52dp view
     * appears as a circle.
     */
    private static GradientDrawable createCircleDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * The stroke width is a literal 1 pixel, not converted from dp, so the border stays one pixel
     * thin on dense screens.
     */
    private static GradientDrawable createBorderedDrawable(int fillColor, int strokeColor, int radius) {
        GradientDrawable drawable = createRoundedDrawable(fillColor, radius);
        drawable.setStroke(1, strokeColor);
        return drawable;
    }

    /**
     * Holds the views shared between buildDialogViews, which fills every field, and the listeners
     * and helpers that read them; keyRow is the row that holds the six digit boxes.
     */
    private static class DialogViews {
        EditText inputField;
        TextView errorView;
        TextView[] digitViews;
        TextView closeButton;
        TextView confirmButton;
        LinearLayout container;
        LinearLayout keyRow;
    }
}
