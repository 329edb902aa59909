/*
 * Shows a bottom sheet that sends a wallet transfer to a chat recipient and then hands the
 * resulting chat message to a listener. newInstance stores the recipient in arguments and onCreate
 * reads them back. onViewCreated binds the views and starts a background balance load, whose
 * result is posted to the main thread as currency chips. Tapping send checks the email, the amount
 * and the selected balance, asks for the payment password, then posts the transfer on a worker
 * thread. Success calls OnTransferSentListener with a JSON payload; failure restores the send
 * button. When the dialog is shown, it sizes itself to the screen and re-sizes on each layout pass
 * to keep clear of the soft keyboard.
 */
package com.selsatec.chat.logic.transfer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.finance.TokenManager;

import com.selsatec.chat.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.PasswordDialogs;

import app.chat.util.Translator;
import app.chat.util.CommonUtils;

/**
 * 私聊内部转账页。
 * <p>
 * 先调用钱包转账接口，成功拿到 trade_no 后再把转账消息交给监听方写入会话。
 */
public class TransferSendBottomSheet extends BottomSheetDialogFragment {

    /**
     * Bundle keys written by newInstance and read in onCreate; both sides must use the same keys
     * or the recipient is lost when the fragment is recreated.
     */
    private static final String ARG_TO_UID = "to_uid";
    private static final String ARG_TO_EMAIL = "to_email";
    private static final String ARG_TO_NAME = "to_name";

    /**
     * Links the password dialog's listener to sendTransfer, so askPassword does not need to know
     * what happens after entry.
     */
    private interface PasswordCallback {
        void onPasswordEntered(String payPassword);
    }

    /**
     * Receives the JSON string built in performTransfer, called on the main thread only after the
     * wallet reports success.
     */
    public interface OnTransferSentListener {
        void onTransferSent(String messagePayload);
    }

    /**
     * Each entry is {currency label, formatted balance}, replaced by applyCurrencies on the main
     * thread and read by the chips, selectCurrency and getCurrentBalance; after loading it is
     * never empty because loadBalances adds a zero USDT row.
     */
    private final List<String[]> currencyOptions = new ArrayList<>();
    /**
     * Worker threads post their results here so every view update runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OnTransferSentListener transferListener;
    private String receiverUid = "";
    private String receiverEmail = "";
    private String receiverName = "";
    /**
     * Currency of the selected chip; it can still change while a transfer request is in flight.
     */
    private String currency = "USDT";
    /**
     * Copy of currency taken in startTransfer and used for both the request and the chat message,
     * so the two agree even if another chip is tapped meanwhile.
     */
    private String transferCurrency = "USDT";
    /**
     * Blocks double submission; set in startTransfer and cleared only by resetSendState after an
     * error.
     */
    private boolean sending;

    /**
     * Kept so detachLayoutListener removes layoutListener from the same view's observer it was
     * added to.
     */
    private View sheetView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private TextView recipientView;
    private TextView emailView;
    private TextView currencyView;
    private TextView balanceView;
    private EditText amountInput;
    private EditText messageInput;
    private Button sendButton;
    private ImageView closeButton;
    private LinearLayout currencyButtons;

    /**
     * Recipient values go into arguments rather than fields, so they survive system recreation;
     * null values become empty strings in onCreate.
     */
    public static TransferSendBottomSheet newInstance(String toUid, String toEmail, String toName) {
        TransferSendBottomSheet sheet = new TransferSendBottomSheet();
        Bundle args = new Bundle();
        args.putString(ARG_TO_UID, toUid);
        args.putString(ARG_TO_EMAIL, toEmail);
        args.putString(ARG_TO_NAME, toName);
        sheet.setArguments(args);
        return sheet;
    }

    /**
     * Held only in memory; with no listener set, a successful transfer still shows the toast and
     * closes the sheet, but no message is delivered.
     */
    public void setOnTransferSentListener(OnTransferSentListener listener) {
        this.transferListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here because the dialog is built after onCreate.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme);
        Bundle args = getArguments();
        if (args != null) {
            // The uid is kept as given while email and name are trimmed; an empty email later
            // makes onConfirm refuse to send.
            receiverUid = nonNull(args.getString(ARG_TO_UID));
            receiverEmail = nonNull(args.getString(ARG_TO_EMAIL)).trim();
            receiverName = nonNull(args.getString(ARG_TO_NAME)).trim();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The cast holds because BottomSheetDialogFragment creates a BottomSheetDialog.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // Resize mode lets the window shrink for the keyboard, which is what the visible-frame
            // checks in the layout listener measure.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // The bottom sheet container can only be found once the dialog is shown, so sizing waits
        // for this callback.
        dialog.setOnShowListener(d -> onSheetShown(dialog, d));
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_transfer_send, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View root = view;
        recipientView = root.findViewById(R.id.tv_transfer_recipient);
        emailView = root.findViewById(R.id.tv_transfer_email);
        currencyView = root.findViewById(R.id.tv_transfer_currency);
        balanceView = root.findViewById(R.id.tv_transfer_balance);
        currencyButtons = root.findViewById(R.id.layout_transfer_currency_buttons);
        amountInput = root.findViewById(R.id.et_transfer_amount);
        messageInput = root.findViewById(R.id.et_transfer_message);
        sendButton = root.findViewById(R.id.btn_transfer_send);
        closeButton = root.findViewById(R.id.btn_transfer_close);

        TextView titleView = root.findViewById(R.id.tv_transfer_title);
        TextView recipientLabel = root.findViewById(R.id.tv_transfer_recipient_label);
        TextView currencyLabel = root.findViewById(R.id.tv_transfer_currency_label);
        TextView amountLabel = root.findViewById(R.id.tv_transfer_amount_label);
        TextView messageLabel = root.findViewById(R.id.tv_transfer_message_label);

        titleView.setText(text("chat_transfer_send_title"));
        recipientLabel.setText(text("chat_transfer_recipient"));
        currencyLabel.setText(text("chat_transfer_currency"));
        amountLabel.setText(text("chat_transfer_amount"));
        messageLabel.setText(text("chat_transfer_note"));
        amountInput.setHint(text("chat_transfer_amount_hint"));
        messageInput.setHint(text("chat_transfer_note_hint"));
        sendButton.setText(text("chat_transfer_confirm_send"));

        // Falls back to the uid when no display name was supplied.
        recipientView.setText(TextUtils.isEmpty(receiverName) ? receiverUid : receiverName);
        emailView.setText(receiverEmail);

        closeButton.setOnClickListener(v -> onCloseClicked(v));
        sendButton.setOnClickListener(v -> onSendClicked(v));
        styleSendButton();
        // 先展示本地加载态，保证 Dialog 立即有内容，再异步拉真实币种。
        showLoadingCurrencies();
        // Runs the request on a background thread; applyCurrencies later replaces the loading
        // label with the chips.
        loadCurrencies();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        // The layout listener captures the sheet and root views, so it is removed here before the
        // view hierarchy goes away.
        detachLayoutListener();
        super.onDestroyView();
    }

    /**
     * Dialog 显示后再配置软键盘模式和高度，保证 BottomSheet 初始就占大部分屏幕。
     */
    private void onSheetShown(BottomSheetDialog dialog, DialogInterface dialogInterface) {
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Looks up the Material container inside the dialog; if it is not found, no sizing or
        // keyboard handling is applied.
        View sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (sheet != null) {
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            // With collapsing skipped and the peek height equal to the full height, dragging down
            // dismisses the sheet instead of leaving it half open.
            behavior.setSkipCollapsed(true);
            applySheetHeight(sheet, behavior);
            // From now on, every global layout pass re-checks the height against the keyboard.
            attachLayoutListener(sheet, behavior);
        }
    }

    /**
     * 把 BottomSheet 设为默认高度。
     */
    private void applySheetHeight(View sheet, BottomSheetBehavior<View> behavior) {
        int targetHeight = getSheetHeight();
        setSheetHeight(sheet, behavior, targetHeight);
    }

    /**
     * 软键盘弹出时把 BottomSheet 高度限制在可视区域内。
     */
    private void applyKeyboardAwareHeight(View sheet, BottomSheetBehavior<View> behavior, View decorView) {
        Rect visibleRect = new Rect();
        decorView.getWindowVisibleDisplayFrame(visibleRect);

        // Example at density 2: visible height 700px gives max(520, 700 - 16) = 684px, then the
        // min with the default height; the keyboard can only shrink the sheet, and 260dp is the
        // floor so the inputs stay reachable.
        if (isKeyboardVisible(decorView)) {
            int minAvailable = dp(260);
            int targetHeight = Math.max(minAvailable, visibleRect.height() - dp(8));
            setSheetHeight(sheet, behavior, Math.min(getSheetHeight(), targetHeight));
        } else {
            applySheetHeight(sheet, behavior);
        }
    }

    /**
     * Layout params are touched only when the height really differs; this runs inside a global
     * layout callback, and an unconditional requestLayout would trigger endless layout passes.
     */
    private void setSheetHeight(View sheet, BottomSheetBehavior<View> behavior, int targetHeight) {
        boolean changed = false;
        ViewGroup.LayoutParams params = sheet.getLayoutParams();
        if (params.height != targetHeight) {
            params.height = targetHeight;
            sheet.setLayoutParams(params);
            changed = true;
        }
        // Keeping the peek height equal to the height means any collapse still lands at the same
        // size.
        if (behavior.getPeekHeight() != targetHeight) {
            behavior.setPeekHeight(targetHeight);
        }
        // Re-expanding after a height change keeps the sheet fully open rather than in a dragged
        // state.
        if (behavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        if (changed) {
            sheet.requestLayout();
        }
    }

    private void attachLayoutListener(View sheet, BottomSheetBehavior<View> behavior) {
        detachLayoutListener();
        // The listener is registered on the fragment's root view, but it resizes the sheet
        // container captured from onSheetShown.
        View root = getView();
        if (root == null) {
            return;
        }
        sheetView = root;
        layoutListener = () -> onLayoutChanged(sheet, behavior, root);
        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void onLayoutChanged(View sheet, BottomSheetBehavior<View> behavior, View root) {
        // Layout callbacks can still arrive after the fragment is detached, when getResources
        // inside dp would throw.
        if (!isAdded()) {
            return;
        }
        applyKeyboardAwareHeight(sheet, behavior, root);
    }

    /**
     * 根据根视图高度与可视区域底部的差值判断软键盘是否弹出。
     */
    private boolean isKeyboardVisible(View reference) {
        Rect visibleRect = new Rect();
        reference.getWindowVisibleDisplayFrame(visibleRect);
        // Example at density 2: root height 2000px and visible bottom 1300px give a 700px gap,
        // above the 200px threshold, so the keyboard counts as open; smaller gaps do not.
        int keyboardDelta = reference.getRootView().getHeight() - visibleRect.bottom;
        return keyboardDelta > dp(100);
    }

    private void detachLayoutListener() {
        // A dead observer throws on removal, so removal is skipped then, but both fields are
        // cleared in every case.
        if (sheetView != null && layoutListener != null) {
            ViewTreeObserver observer = sheetView.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(layoutListener);
            }
        }
        sheetView = null;
        layoutListener = null;
    }

    private int getSheetHeight() {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Example: a 2400px screen at density 3 gives min(1392, 1500) = 1392px; a 1280px screen at
        // density 1 gives min(742, 500) = 500px.
        return Math.min((int) (screenHeight * 0.58f), dp(500));
    }

    private void loadCurrencies() {
        // Network calls cannot run on the main thread; the thread cannot be cancelled, which is
        // why applyCurrencies checks isAdded.
        new Thread(this::loadBalances).start();
    }

    /**
     * 币种列表加载完成前显示加载提示。
     */
    private void showLoadingCurrencies() {
        // Clears any previous chips or label before showing the loading text.
        currencyButtons.removeAllViews();
        TextView loadingView = new TextView(requireContext());
        loadingView.setText(text("common_loading"));
        loadingView.setTextColor(0xFF94A3B8);
        loadingView.setTextSize(12);
        loadingView.setPadding(dp(10), dp(6), dp(10), dp(6));
        currencyButtons.addView(loadingView);
    }

    /**
     * Runs on the worker thread. A missing token, network error, bad JSON or failed code is only
     * logged and leaves the list empty, so the fallback below applies.
     */
    private void loadBalances() {
        List<String[]> loaded = new ArrayList<>();
        HttpURLConnection connection = null;
        try {
            String token = TokenManager.getInstance().getAccessToken();
            if (TextUtils.isEmpty(token)) {
                // This message is only logged by the catch below and is never shown to the user.
                throw new IllegalStateException(text("chat_transfer_wallet_login"));
            }
            URL url = new URL(app.config.AppConfig.walletBaseUrl + "/api/user/usertoken");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            // The body is read before the status check; isSuccess then requires both a 2xx status
            // and an accepted body code.
            JSONObject response = readJson(connection);
            JSONObject data = response.optJSONObject("data");
            if (isSuccess(response, connection.getResponseCode()) && data != null) {
                // These calls set the chip order, so USDT comes first whenever its balance is
                // positive and becomes the default selection.
                addCurrencyAmount(loaded, data, "usdt_amount", "USDT");
                addCurrencyAmount(loaded, data, "usd_amount", "USD");
                addCurrencyAmount(loaded, data, "hkd_amount", "HKD");
            }
        } catch (Exception e) {
            Log.w("TransferSendSheet", "加载转账币种失败", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Guarantees at least one option for renderCurrencyButtons to select; with a 0.00 balance,
        // onConfirm then refuses every amount.
        if (loaded.isEmpty()) {
            loaded.add(new String[]{"USDT", "0.00"});
        }
        // The worker does not touch loaded after this post, so the main thread can take it over.
        mainHandler.post(() -> applyCurrencies(loaded));
    }

    private void addCurrencyAmount(List<String[]> target, JSONObject data, String key, String label) {
        // Missing or non-numeric keys read as 0; only strictly positive balances produce an
        // option, so currencies with zero balance get no chip.
        double value = data.optDouble(key, 0);
        if (value > 0) {
            target.add(new String[]{label, formatAmount(value)});
        }
    }

    private void applyCurrencies(List<String[]> currencies) {
        // A late result after the fragment has been removed is dropped.
        if (!isAdded()) {
            return;
        }
        currencyOptions.clear();
        currencyOptions.addAll(currencies);
        renderCurrencyButtons();
    }

    private void renderCurrencyButtons() {
        currencyButtons.removeAllViews();
        for (String[] item : currencyOptions) {
            TextView button = new TextView(requireContext());
            button.setText(item[0]);
            // The tag holds the currency label, which onCurrencyClicked and findCurrencyButton use
            // to map a chip back to its option.
            button.setTag(item[0]);
            button.setGravity(android.view.Gravity.CENTER);
            button.setTextSize(13);
            button.setPadding(dp(15), dp(7), dp(15), dp(7));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(dp(4), 0, dp(4), 0);
            button.setLayoutParams(params);
            button.setOnClickListener(v -> onCurrencyClicked(v));
            currencyButtons.addView(button);
        }
        // Each render selects the first option, replacing any earlier choice.
        selectCurrency(currencyOptions.get(0)[0]);
    }

    private void onCurrencyClicked(View v) {
        selectCurrency((String) v.getTag());
    }

    /**
     * One pass restyles every chip and finds the balance; if the label matches no option, the
     * balance shown stays 0.00.
     */
    private void selectCurrency(String selectedCurrency) {
        currency = selectedCurrency;
        String balance = "0.00";
        for (String[] item : currencyOptions) {
            boolean selected = selectedCurrency.equals(item[0]);
            if (selected) {
                balance = item[1];
            }
            TextView button = findCurrencyButton(item[0]);
            if (button != null) {
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(dp(16));
                bg.setColor(selected ? 0xFF2563EB : 0xFFF1F5F9);
                button.setBackground(bg);
                button.setTextColor(selected ? 0xFFFFFFFF : 0xFF475569);
            }
        }
        currencyView.setText(selectedCurrency);
        balanceView.setText(formatText("chat_transfer_available_balance_format", balance, selectedCurrency));
    }

    private TextView findCurrencyButton(String currencyName) {
        for (int i = 0; i < currencyButtons.getChildCount(); i++) {
            View child = currencyButtons.getChildAt(i);
            if (child instanceof TextView && currencyName.equals(child.getTag())) {
                return (TextView) child;
            }
        }
        return null;
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    private void onSendClicked(View v) {
        onConfirm();
    }

    private void onConfirm() {
        if (sending) {
            return;
        }
        // The wallet transfer is addressed by email, so a recipient without an email cannot be
        // paid even if a uid is known.
        if (TextUtils.isEmpty(receiverEmail)) {
            showToast(text("chat_transfer_recipient_email_missing"));
            return;
        }
        String amountText = amountInput.getText().toString().trim();
        double amount;
        try {
            // Blank or non-numeric text fails to parse, becomes 0 and is rejected just below.
            amount = Double.parseDouble(amountText);
        } catch (Exception e) {
            amount = 0;
        }
        if (amount <= 0) {
            showToast(text("chat_transfer_amount_invalid"));
            return;
        }
        // 在弹出支付密码前先校验余额。
        if (amount > getCurrentBalance()) {
            showToast(text("chat_transfer_insufficient_balance"));
            return;
        }
        // The trimmed text, not the parsed double, is passed on, so "10.50" reaches the server
        // exactly as typed.
        askPassword(amountText, payPassword -> sendTransfer(amountText, payPassword));
    }

    /**
     * Reads the balance back from its formatted string, for example {"USD", "12.50"} gives 12.5; a
     * currency with no matching option gives 0.
     */
    private double getCurrentBalance() {
        for (String[] item : currencyOptions) {
            if (currency.equals(item[0])) {
                try {
                    return Double.parseDouble(item[1]);
                } catch (Exception ignored) {
                    return 0;
                }
            }
        }
        return 0;
    }

    private void askPassword(String amountText, PasswordCallback callback) {
        // The dialog shows text such as "25 USDT" so the user confirms both the amount and the
        // currency.
        String detail = amountText + " " + currency;
        PasswordDialogs.showPasswordDialog(
                requireContext(),
                text("payment_password_title"),
                detail,
                text("chat_transfer_send_title"),
                new PasswordDialogs.PasswordListener() {
                    @Override
                    public void onPasswordEntered(String password) {
                        callback.onPasswordEntered(password);
                    }
                }
        );
    }

    private void sendTransfer(String amountText, String payPassword) {
        startTransfer(amountText, payPassword);
    }

    private void startTransfer(String amountText, String payPassword) {
        // Checked again because the password callback could fire after a request has already
        // started.
        if (sending) {
            return;
        }
        sending = true;
        // The currency is fixed on the main thread before the worker starts.
        transferCurrency = currency;
        // The sheet cannot be dismissed mid-request; resetSendState restores this after an error,
        // and on success the sheet closes.
        setCancelable(false);
        sendButton.setEnabled(false);
        sendButton.setText(text("common_processing"));
        // A new id for each attempt, sent as client_request_id and used as the transfer id when
        // the response has neither trade_no nor transaction_id.
        String requestId = UUID.randomUUID().toString();
        // The note is read here on the main thread, before the worker starts.
        String note = messageInput.getText().toString().trim();
        new Thread(() -> performTransfer(amountText, requestId, payPassword, note)).start();
    }

    /**
     * Runs on the worker thread; each run posts exactly one of onTransferSuccess or
     * onTransferError to the main thread.
     */
    private void performTransfer(String amountText, String requestId, String payPassword, String note) {
        HttpURLConnection connection = null;
        try {
            String token = TokenManager.getInstance().getAccessToken();
            if (TextUtils.isEmpty(token)) {
                throw new IllegalStateException(text("chat_transfer_wallet_login"));
            }
            JSONObject payload = new JSONObject();
            payload.put("to_email", receiverEmail);
            payload.put("currency", transferCurrency);
            payload.put("amount", amountText);
            payload.put("client_request_id", requestId);
            payload.put("pay_password", payPassword);

            URL url = new URL(app.config.AppConfig.walletBaseUrl + "/api/coin/transfer");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            // Closing the stream completes the request body before readJson asks for the response.
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }

            JSONObject response = readJson(connection);
            int statusCode = connection.getResponseCode();
            if (!isSuccess(response, statusCode)) {
                // The error text uses msg, then message, then the translated fallback, and
                // showError later displays it.
                throw new IllegalStateException(response.optString("msg", response.optString("message", text("chat_transfer_failed"))));
            }
            JSONObject data = response.optJSONObject("data");
            // Example: data {"trade_no":"", "transaction_id":"T9"} gives "T9"; with no data
            // object, requestId is used.
            String transferId = firstNonEmpty(
                    data == null ? "" : data.optString("trade_no"),
                    data == null ? "" : data.optString("transaction_id"),
                    requestId
            );
            JSONObject messagePayload = new JSONObject();
            messagePayload.put("message_kind", "transfer");
            // The packet id is derived from the transfer id, so the same transfer always yields
            // the same packet_id.
            messagePayload.put("packet_id", "transfer:" + transferId);
            messagePayload.put("transfer_id", transferId);
            messagePayload.put("amount", amountText);
            messagePayload.put("currency", transferCurrency);
            messagePayload.put("message", TextUtils.isEmpty(note) ? text("chat_transfer_default_note") : note);
            messagePayload.put("sender_uid", CommonUtils.getCurrentUserUid());
            messagePayload.put("receiver_uid", receiverUid);
            messagePayload.put("receiver_email", receiverEmail);
            // The status is always 1, and created_at comes from the device clock, not from the
            // server.
            messagePayload.put("status", 1);
            messagePayload.put("created_at", System.currentTimeMillis());
            mainHandler.post(() -> onTransferSuccess(messagePayload));
        } catch (Exception e) {
            Log.e("TransferSendSheet", "私聊转账失败", e);
            // The exception text is shown to the user, and an empty text is replaced by the
            // generic failure message.
            String message = TextUtils.isEmpty(e.getMessage()) ? text("chat_transfer_failed") : e.getMessage();
            mainHandler.post(() -> onTransferError(message));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void onTransferSuccess(JSONObject messagePayload) {
        // The listener is called even when the fragment is no longer added, so the message still
        // reaches the conversation.
        if (transferListener != null) {
            transferListener.onTransferSent(messagePayload.toString());
        }
        if (isAdded()) {
            showToast(text("chat_transfer_success"));
            // The state-loss variant is used because this post may run after the host has saved
            // its state.
            dismissAllowingStateLoss();
        }
    }

    private void onTransferError(String error) {
        // If the fragment is detached, the views are gone, so there is nothing to reset.
        if (!isAdded()) {
            return;
        }
        showError(error);
        resetSendState();
    }

    private void resetSendState() {
        sending = false;
        setCancelable(true);
        sendButton.setEnabled(true);
        sendButton.setText(text("chat_transfer_confirm_send"));
    }

    private void showError(String message) {
        if (getContext() == null) {
            return;
        }
        // Password-related errors go to PasswordDialogs' own status display; all other errors are
        // shown as a toast.
        if (PasswordDialogs.isPasswordErrorText(message)) {
            PasswordDialogs.showPasswordStatus(getContext(), message);
        } else {
            showToast(message);
        }
    }

    private void showToast(String text) {
        if (getContext() != null) {
            Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    private JSONObject readJson(HttpURLConnection connection) throws IOException, JSONException {
        int statusCode = connection.getResponseCode();
        // Non-2xx responses are read from the error stream so the server's msg can still be
        // parsed; a null stream yields an empty object.
        InputStream inputStream = statusCode >= 200 && statusCode < 300
                ? connection.getInputStream()
                : connection.getErrorStream();
        if (inputStream == null) {
            return new JSONObject();
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            // Lines are joined without separators, which does not change the meaning of JSON.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        // An empty body becomes an empty object, which isSuccess accepts on a 2xx status because
        // it has no code.
        return builder.length() == 0 ? new JSONObject() : new JSONObject(builder.toString());
    }

    /**
     * Example: HTTP 200 with code 0 or 200 succeeds; HTTP 200 with code 1001 fails; a non-numeric
     * code reads as -1 and fails.
     */
    private boolean isSuccess(JSONObject response, int statusCode) {
        if (statusCode < 200 || statusCode >= 300) {
            return false;
        }
        if (!response.has("code")) {
            return true;
        }
        int code = response.optInt("code", -1);
        return code == 0 || code == 200;
    }

    private String formatAmount(double amount) {
        // Example: 50.0 gives "50" and 12.5 gives "12.50"; Locale.US keeps the dot separator so
        // getCurrentBalance can parse the value back.
        if (amount == Math.floor(amount)) {
            return String.format(Locale.US, "%.0f", amount);
        }
        return String.format(Locale.US, "%.2f", amount);
    }

    private int dp(int value) {
        // The result is truncated to whole pixels, for example dp(8) at density 2.75 gives 22.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                getResources().getDisplayMetrics()
        );
    }

    private String text(String key) {
        return Translator.translate(getContext(), key);
    }

    private String formatText(String key, Object... args) {
        return Translator.formatText(getContext(), key, args);
    }

    /**
     * Returns the first value that is neither null nor empty, or "" when every value is empty.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private void styleSendButton() {
        // Paints the send button with a left-to-right two-color gradient with 12dp corners.
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF1E40AF, 0xFF3B82F6}
        );
        background.setCornerRadius(dp(12));
        sendButton.setBackground(background);
    }
}
