/*
 * Exposes native login tokens, shared preferences, a KYC web screen and DApp payments to Flutter
 * through the "com.selsatec.chat/finance" method channel. registerChannel installs one handler
 * that switches on the method name and passes the caller's ContextProvider and LoginNavigator into
 * static helpers. Tokens live in TokenManager, with the persisted LoginInfoToSave (login type 1
 * only) as the fallback. TokenManager is also the shared state: updateTokens, refreshAuthToken,
 * navigateToLogin and resolveAuthToken all write to it. Token refresh and payment run on new
 * threads and reply on the main looper, and every other method replies synchronously.
 */
package app.finance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.chat.util.CommonUtils;
import app.chat.util.PreferencesToolkits;
import app.config.AppComponents;

import com.selsatec.chat.logic.main.KycFlutterActivity;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static handlers behind the "com.selsatec.chat/finance" method channel. Replies go back through
 * MethodChannel.Result, and work started on a background thread posts its reply to the main
 * looper, because Flutter expects results on the platform thread.
 */
public abstract class FinanceChannelHelper {

    private static final String TAG = "FinanceChannelHelper";

    /**
     * 获取 Context 的回调接口，由调用方在需要时提供。
     */
    public interface ContextProvider {
        /**
         * Handlers call this each time they need a Context rather than caching one, and treat a
         * null return as "no Context available".
         */
        Context getContext();
    }

    /**
     * 跳转登录页的回调接口。
     */
    public interface LoginNavigator {
        /**
         * Called only by navigateToLogin, after the in-memory tokens are cleared; a null navigator
         * simply skips it.
         */
        void onLoginRequired();
    }

    /**
     * Checks three sources in order and returns the first usable token, or null. The first is the
     * in-memory TokenManager token, then the persisted login (type 1), then
     * AppComponents.getCurrentToken(). Empty strings and "N/A" count as absent at every step.
     */
    public static String resolveAuthToken(ContextProvider contextProvider) {
        String inMemoryToken = TokenManager.getInstance().getAccessToken();
        if (inMemoryToken != null && !inMemoryToken.isEmpty() && !"N/A".equals(inMemoryToken)) {
            return inMemoryToken;
        }

        // The persisted login is consulted only when the in-memory token is unusable, and any read
        // failure falls through to the third source.
        Context context = contextProvider.getContext();
        if (context != null) {
            try {
                LoginInfoToSave loginInfo = PreferencesToolkits.getLoginInfo(context);
                if (loginInfo != null && loginInfo.getLoginType() == 1) {
                    String persistedToken = loginInfo.getToken();
                    if (persistedToken != null && !persistedToken.isEmpty() && !"N/A".equals(persistedToken)) {
                        String refreshToken = loginInfo.getRefreshToken();
                        // Restores TokenManager from storage, so later calls return at the first
                        // check without touching preferences.
                        TokenManager.getInstance().setTokens(persistedToken, refreshToken);
                        return persistedToken;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "【FinanceChannel】从持久化存储读取 Token 失败", e);
            }
        }

        // The last source also needs at least 10 characters, so a 9-character value here yields
        // null.
        String magicToken = AppComponents.getCurrentToken();
        if (magicToken != null && !"N/A".equals(magicToken) && magicToken.length() >= 10) {
            return magicToken;
        }
        return null;
    }

    /**
     * Same order as resolveAuthToken but without the third source, and the persisted refresh token
     * is returned as stored, even if empty or null.
     */
    public static String resolveRefreshToken(ContextProvider contextProvider) {
        String inMemoryRefreshToken = TokenManager.getInstance().getRefreshToken();
        if (inMemoryRefreshToken != null && !inMemoryRefreshToken.isEmpty()) {
            return inMemoryRefreshToken;
        }

        Context context = contextProvider.getContext();
        if (context != null) {
            try {
                LoginInfoToSave loginInfo = PreferencesToolkits.getLoginInfo(context);
                if (loginInfo != null && loginInfo.getLoginType() == 1) {
                    return loginInfo.getRefreshToken();
                }
            } catch (Exception e) {
                Log.e(TAG, "【FinanceChannel】获取 refreshToken 失败", e);
            }
        }
        return null;
    }

    /**
     * Replies synchronously with the resolved token or null; the log records only the token's
     * length.
     */
    private static void sendAuthToken(ContextProvider contextProvider, MethodChannel.Result result) {
        String resolvedToken = resolveAuthToken(contextProvider);
        Log.d(TAG, "【FinanceChannel】返回 token: " +
                (resolvedToken != null ? "有值(长度:" + resolvedToken.length() + ")" : "null"));
        result.success(resolvedToken);
    }

    private static void sendRefreshToken(ContextProvider contextProvider, MethodChannel.Result result) {
        String resolvedRefreshToken = resolveRefreshToken(contextProvider);
        Log.d(TAG, "【FinanceChannel】返回 refreshToken: " +
                (resolvedRefreshToken != null ? "有值(长度:" + resolvedRefreshToken.length() + ")" : "null"));
        result.success(resolvedRefreshToken);
    }

    /**
     * Clears TokenManager before notifying the navigator, so any getAuthToken that follows can no
     * longer return the old in-memory token.
     */
    private static void navigateToLogin(ContextProvider contextProvider, LoginNavigator loginNavigator, MethodChannel.Result result) {
        Log.d(TAG, "【FinanceChannel】收到跳转登录请求（Token 过期 401）");
        TokenManager.getInstance().clear();
        if (loginNavigator != null) {
            loginNavigator.onLoginRequired();
        }
        result.success(null);
    }

    /**
     * Reads from the "flutter_prefs" file that saveAnyPreference writes. Because the stored type
     * is not known, it probes types until one read succeeds.
     */
    private static Object readPreference(String key, Object defaultValue, Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("flutter_prefs", Context.MODE_PRIVATE);

        // A missing "app_language" falls back to the mirrored "flutter_prefs_app_language" entry,
        // with "zh" when the caller gave no default.
        if ("app_language".equals(key) && !sharedPrefs.contains(key)) {
            if (sharedPrefs.contains("flutter_prefs_app_language")) {
                return sharedPrefs.getString("flutter_prefs_app_language",
                        defaultValue != null ? defaultValue.toString() : "zh");
            }
        }

        // Missing keys return the caller's default unchanged, including a null default.
        if (!sharedPrefs.contains(key)) {
            return defaultValue;
        }

        // 存储类型未知，依次尝试各类型读取
        Object value = null;
        // SharedPreferences throws ClassCastException when the stored type differs from the
        // getter. The probe order is String, Boolean, Integer, Long, Float. For example, a key
        // holding Long 5 fails the first three reads and returns 5L from getLong.
        try {
            value = sharedPrefs.getString(key, null);
            if (value != null) return value;
        } catch (ClassCastException ignored) {}

        try {
            return sharedPrefs.getBoolean(key, false);
        } catch (ClassCastException ignored) {}

        try {
            return sharedPrefs.getInt(key, 0);
        } catch (ClassCastException ignored) {}

        try {
            return sharedPrefs.getLong(key, 0L);
        } catch (ClassCastException ignored) {}

        try {
            return sharedPrefs.getFloat(key, 0f);
        } catch (ClassCastException ignored) {}

        // Reached only if every typed read throws.
        return defaultValue;
    }

    /**
     * A missing key argument or a null Context both return the default rather than an error, so
     * Dart always receives a value.
     */
    private static void getPreference(ContextProvider contextProvider, MethodCall call, MethodChannel.Result result) {
        String key = (String) call.argument("key");
        Object defaultValue = call.argument("defaultValue");

        if (key == null) {
            result.success(defaultValue);
            return;
        }

        Context context = contextProvider.getContext();
        if (context == null) {
            result.success(defaultValue);
            return;
        }

        Object value = readPreference(key, defaultValue, context);
        result.success(value);
    }

    /**
     * Maps the Dart value onto the matching typed putter. A Double is stored as a float, so 0.1
     * comes back through readPreference as a Float close to but not equal to 0.1. Any other
     * non-null type is stored as its toString(). For a null value nothing is written, but the
     * commit still runs and its result is returned.
     */
    private static void saveAnyPreference(String key, Object value, Context context, MethodChannel.Result result) {
        SharedPreferences.Editor editor = context.getSharedPreferences("flutter_prefs", Context.MODE_PRIVATE).edit();
        if (value instanceof String) {
            String stringValue = (String) value;
            editor.putString(key, stringValue);
            if ("app_language".equals(key)) {
                // Keeps the language mirror in step so the fallback in readPreference sees the
                // same value.
                editor.putString("flutter_prefs_app_language", stringValue);
            }
        } else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else if (value instanceof Double) editor.putFloat(key, ((Double) value).floatValue());
        else if (value != null) editor.putString(key, value.toString());

        // commit() writes synchronously and reports whether the write succeeded, and that boolean
        // is the channel reply.
        boolean success = editor.commit();
        Log.d(TAG, "【SharedPref】保存: key=" + key + ", value=" + value + ", success=" + success);
        result.success(success);
    }

    /**
     * Replies false instead of raising a channel error when the key or Context is missing.
     */
    private static void savePreference(ContextProvider contextProvider, MethodCall call, MethodChannel.Result result) {
        String key = (String) call.argument("key");
        Object value = call.argument("value");

        if (key == null) {
            result.success(false);
            return;
        }

        Context context = contextProvider.getContext();
        if (context == null) {
            result.success(false);
            return;
        }

        saveAnyPreference(key, value, context, result);
    }

    /**
     * Refreshes the bottom navigation labels only when the current Context is MainActivity. It
     * replies true in both cases.
     */
    private static void updateNavLanguage(ContextProvider contextProvider, MethodChannel.Result result) {
        Context context = contextProvider.getContext();
        if (context instanceof MainActivity) {
            ((MainActivity) context).updateNavLabelsOnUi();
            Log.d(TAG, "【语言】已通知 MainActivity 更新导航栏并同步 Flutter 引擎");
        } else {
            Log.d(TAG, "【语言】当前 Context 不是 MainActivity，跳过底栏刷新");
        }
        result.success(true);
    }

    /**
     * Accepts a token pair pushed from Dart. An empty access token is rejected with false and
     * changes nothing.
     */
    private static void updateTokens(ContextProvider contextProvider, MethodCall call, MethodChannel.Result result) {
        String accessToken = (String) call.argument("token");
        String refreshToken = (String) call.argument("refreshToken");
        Log.d(TAG, "【FinanceChannel】收到 Flutter 推送的新 Token: " +
                (accessToken != null ? "长度=" + accessToken.length() : "null") +
                ", refreshToken: " + (refreshToken != null ? "长度=" + refreshToken.length() : "null"));

        if (accessToken == null || accessToken.isEmpty()) {
            Log.w(TAG, "【FinanceChannel】Flutter 推送的 Token 为空");
            result.success(false);
            return;
        }

        // An absent or empty refresh token keeps the refresh token already held in memory.
        TokenManager.getInstance().setTokens(accessToken,
                (refreshToken != null && !refreshToken.isEmpty())
                        ? refreshToken
                        : TokenManager.getInstance().getRefreshToken());

        Context context = contextProvider.getContext();
        if (context != null) {
            // The raw refreshToken argument goes to persistTokens, which ignores it when empty, so
            // the stored refresh token is also kept in that case.
            persistTokens(context, accessToken, refreshToken);
        }
        result.success(true);
    }

    /**
     * Launches KycFlutterActivity with the session url, order number and callback url. Failures
     * are reported through result.error with the codes INVALID_URL, NO_CONTEXT or LAUNCH_FAILED.
     */
    private static void openKycWebView(ContextProvider contextProvider, MethodCall call, MethodChannel.Result result) {
        String url = (String) call.argument("url");
        String orderNo = (String) call.argument("orderNo");
        String callbackUrl = (String) call.argument("callbackUrl");
        Log.d(TAG, "【FinanceChannel】openKycWebView - url=" + url + ", orderNo=" + orderNo + ", callbackUrl=" + callbackUrl);

        if (url == null || url.isEmpty()) {
            Log.w(TAG, "【FinanceChannel】openKycWebView: url 为空，拒绝启动");
            result.error("INVALID_URL", "KYC session URL is empty", null);
            return;
        }

        Context context = contextProvider.getContext();
        if (context == null) {
            Log.w(TAG, "【FinanceChannel】openKycWebView: context 为 null，无法启动 Activity");
            result.error("NO_CONTEXT", "Context is null", null);
            return;
        }

        try {
            Intent intent = KycFlutterActivity.createIntent(context, url, orderNo, callbackUrl);
            // Starting an Activity from a non-Activity Context on Android requires
            // FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            Log.d(TAG, "【FinanceChannel】KycFlutterActivity 已启动");
            result.success(null);
        } catch (Exception e) {
            Log.e(TAG, "【FinanceChannel】启动 KycFlutterActivity 失败", e);
            result.error("LAUNCH_FAILED", "Failed to start KycFlutterActivity: " + e.getMessage(), null);
        }
    }


    /**
     * Replies null immediately when no refresh token can be resolved, without starting a thread.
     */
    private static void refreshAuthToken(ContextProvider contextProvider, MethodChannel.Result result) {
        String refreshToken = resolveRefreshToken(contextProvider);
        if (refreshToken == null || refreshToken.isEmpty()) {
            Log.w(TAG, "【FinanceChannel】没有 refreshToken，无法刷新");
            result.success(null);
            return;
        }

        // getValidToken runs on a new thread so the platform thread is not held while it works.
        // The reply is then posted back to the main looper.
        new Thread(() -> {
            try {
                String newToken = TokenManager.getInstance().getValidToken(refreshToken);

                // The Context is read on the worker thread. persistTokens handles a null Context
                // by logging and returning.
                Context context = contextProvider.getContext();
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (newToken != null && !newToken.isEmpty()) {
                        Log.d(TAG, "【FinanceChannel】刷新成功，新 Token 长度: " + newToken.length());
                        // Persists the new access token together with whatever refresh token
                        // TokenManager holds after the refresh.
                        persistTokens(context, newToken, TokenManager.getInstance().getRefreshToken());
                        result.success(newToken);
                    } else {
                        Log.w(TAG, "【FinanceChannel】刷新失败");
                        result.success(null);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "【FinanceChannel】刷新异常", e);
                // An exception from getValidToken still produces a null reply, so the Dart future
                // completes.
                try {
                    new Handler(Looper.getMainLooper()).post(() -> result.success(null));
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    /**
     * Validates the arguments synchronously and then runs the payment on a named worker thread.
     * Every outcome, success or failure, is delivered as a status map through sendPaymentResult
     * and never as a channel error.
     */
    private static void requestDappPayment(ContextProvider contextProvider, MethodCall call, MethodChannel.Result result) {
        if (contextProvider.getContext() == null) {
            sendPaymentResult(contextProvider, result, "FAILED", null, null, "Context 不存在");
            return;
        }

        String orderId = (String) call.argument("order_id");
        String clientId = (String) call.argument("client_id");
        Object amountObj = call.argument("amount");
        String currency = (String) call.argument("currency");
        String subject = (String) call.argument("subject");
        String applicationId = (String) call.argument("application_id");
        String payPassword = (String) call.argument("pay_password");

        if (orderId == null || orderId.isEmpty()) {
            sendPaymentResult(contextProvider, result, "FAILED", null, null, "order_id 必填");
            return;
        }
        if (amountObj == null) {
            sendPaymentResult(contextProvider, result, "FAILED", null, orderId, "amount 必填");
            return;
        }
        // The pay password must be exactly six ASCII digits, so "12345" and "12a456" are both
        // rejected.
        if (payPassword == null || !payPassword.matches("\\d{6}")) {
            sendPaymentResult(contextProvider, result, "FAILED", null, orderId, "支付密码格式错误");
            return;
        }

        // The amount is sent as text. An Integer 10 becomes "10" and a Double 12.5 becomes "12.5".
        final String finalAmount = amountObj.toString();
        // An empty currency defaults to "USDT", and an empty subject gets a default label.
        final String finalCurrency = (currency == null || currency.isEmpty()) ? "USDT" : currency;
        final String finalSubject = (subject == null || subject.isEmpty()) ? "DApp 支付" : subject;

        Log.i(TAG, "【FinanceChannel】requestDappPayment orderId=" + orderId
                + " amount=" + finalAmount + " " + finalCurrency
                + " client=" + clientId + " app=" + applicationId);

        // The thread name carries the order id, e.g. "finance-dapp-pay-A100".
        new Thread(() -> {
            String userUid = null;
            try {
                // A failure to read the user uid is ignored, and the payment proceeds with a null
                // uid.
                userUid = CommonUtils.getCurrentUserUid();
            } catch (Exception ignored) {
            }

            String token = null;
            try {
                token = resolveAuthToken(contextProvider);
            } catch (Exception ignored) {
            }

            // Without a usable token the request is never sent to the server.
            if (token == null || token.isEmpty() || "N/A".equals(token)) {
                sendPaymentResult(contextProvider, result, "FAILED", null, orderId,
                        "未登录 Koinvault 或 token 无效");
                return;
            }

            try {
                DataFromServer ds = HttpRestHelper.createOpenPlatformPayment(
                        orderId, finalAmount, finalCurrency, finalSubject,
                        userUid, token, payPassword, clientId);

                // The HTTP call must succeed and return a value, which is parsed as JSON. A
                // missing "code" reads as -1 and counts as failure.
                if (ds != null && ds.isSuccess() && ds.getReturnValue() != null) {
                    JSONObject rv = new JSONObject(ds.getReturnValue().toString());
                    int code = rv.optInt("code", -1);
                    // Success needs three things: code 0, a status of "SUCCESS" in any case, and a
                    // non-empty trade_no. With code 0, status "success" and trade_no "" the reply
                    // is FAILED with the server message.
                    if (code == 0) {
                        String status = rv.optString("status", "FAILED").toUpperCase(Locale.ROOT);
                        String tradeNo = rv.optString("trade_no", "");
                        if ("SUCCESS".equals(status) && !tradeNo.isEmpty()) {
                            Log.i(TAG, "【FinanceChannel】requestDappPayment 成功 orderId=" + orderId
                                    + " tradeNo=" + tradeNo);
                            sendPaymentResult(contextProvider, result, status, tradeNo, orderId, null);
                        } else {
                            sendPaymentResult(contextProvider, result, "FAILED", null, orderId,
                                    rv.optString("message", "支付成功凭证不完整"));
                        }
                    } else {
                        sendPaymentResult(contextProvider, result, "FAILED", null, orderId,
                                rv.optString("message", "扣款失败"));
                    }
                } else {
                    // A null response and a non-success response get different messages, so Dart
                    // can tell a network failure from an API failure.
                    String msg = (ds == null) ? "网络异常" : ("接口失败 code=" + ds.getCode());
                    Log.w(TAG, "【FinanceChannel】requestDappPayment 失败: " + msg);
                    sendPaymentResult(contextProvider, result, "FAILED", null, orderId, msg);
                }
            } catch (Exception e) {
                Log.e(TAG, "【FinanceChannel】requestDappPayment 异常 orderId=" + orderId, e);
                sendPaymentResult(contextProvider, result, "FAILED", null, orderId, "扣款异常: " + e.getMessage());
            }
        }, "finance-dapp-pay-" + orderId).start();
    }

    /**
     * Writes tokens into the stored login only for login type 1. Other login types, a missing
     * login and a null Context are logged and skipped.
     */
    public static void persistTokens(Context context, String accessToken, String refreshToken) {
        if (context == null) {
            Log.w(TAG, "【FinanceChannel】持久化失败: context 为 null");
            return;
        }
        try {
            LoginInfoToSave loginInfo = PreferencesToolkits.getLoginInfo(context);
            if (loginInfo != null && loginInfo.getLoginType() == 1) {
                loginInfo.setToken(accessToken);
                // The access token is also stored through setLoginPsw, alongside setToken.
                loginInfo.setLoginPsw(accessToken);
                // An empty or null refresh token leaves the stored one unchanged.
                if (refreshToken != null && !refreshToken.isEmpty()) {
                    loginInfo.setRefreshToken(refreshToken);
                }
                PreferencesToolkits.saveLoginInfo(context, loginInfo);
                Log.d(TAG, "【FinanceChannel】刷新后的 Token 已持久化");
            } else {
                Log.w(TAG, "【FinanceChannel】持久化跳过: loginInfo 为 null 或非邮箱登录");
            }
        } catch (Exception e) {
            Log.e(TAG, "【FinanceChannel】持久化 Token 失败", e);
        }
    }

    /**
     * 把 DApp 支付结果以 Map 形式回传给 Flutter（有 Context 时切回主线程）。
     *   成功:   status=SUCCESS,  trade_no=<交易号>
     *   失败:   status=FAILED,   message=<原因>
     */
    private static void sendPaymentResult(ContextProvider contextProvider, MethodChannel.Result result, String status, String tradeNo, String orderId, String message) {
        // Optional fields are left out of the map when null, so Dart sees only "status" plus
        // whichever of trade_no, order_id and message apply.
        Map<String, Object> payload = new HashMap<>();
        payload.put("status", status);
        if (tradeNo != null) payload.put("trade_no", tradeNo);
        if (orderId != null) payload.put("order_id", orderId);
        if (message != null) payload.put("message", message);
        Context context = null;
        try {
            context = contextProvider.getContext();
        } catch (Exception ignored) {
        }
        // With a Context the reply is posted to the main looper, because this is called from the
        // payment worker thread. Without one it replies on the calling thread.
        if (context != null) {
            new Handler(context.getMainLooper()).post(() -> result.success(payload));
        } else {
            result.success(payload);
        }
    }

    /**
     * Creates the channel on the engine's binary messenger and returns it. The provider and
     * navigator are captured by the handler for the channel's lifetime.
     */
    public static MethodChannel registerChannel(FlutterEngine engine,
                                                ContextProvider contextProvider,
                                                LoginNavigator loginNavigator) {
        MethodChannel channel =
                new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.selsatec.chat/finance");
        channel.setMethodCallHandler((call, result) -> {
            String method = call.method;
            Log.d(TAG, "【FinanceChannel】收到调用: " + method);
            // Each name maps to exactly one helper, and the helper is responsible for completing
            // the result.
            switch (method) {
                case "getAuthToken": sendAuthToken(contextProvider, result); break;
                case "getRefreshToken": sendRefreshToken(contextProvider, result); break;
                case "navigateToLogin": navigateToLogin(contextProvider, loginNavigator, result); break;
                case "getPreference": getPreference(contextProvider, call, result); break;
                case "savePreference": savePreference(contextProvider, call, result); break;
                case "updateNavLanguage": updateNavLanguage(contextProvider, result); break;
                case "updateTokens": updateTokens(contextProvider, call, result); break;
                case "refreshAuthToken": refreshAuthToken(contextProvider, result); break;
                case "requestDappPayment": requestDappPayment(contextProvider, call, result); break;
                case "openKycWebView": openKycWebView(contextProvider, call, result); break;
                // Unknown method names are answered with notImplemented, so the Dart call fails
                // with MissingPluginException.
                default: result.notImplemented(); break;
            }
        });
        Log.d(TAG, "【FinanceChannel】已注册 finance channel");
        return channel;
    }
}
