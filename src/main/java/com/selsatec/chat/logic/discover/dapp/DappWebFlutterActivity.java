/*
 * Hosts a Flutter screen that starts at its own Dart entrypoint and answers calls from Dart on two
 * method channels, plus a finance channel registered through a helper. A DApp description travels
 * as a JSON string: launch or createIntent put it in an intent extra, onCreate reads it into
 * dappJson, and getDappInfo returns it to Dart as nested maps and lists. The mall channel serves
 * tokens, user info and payments. A payment request is validated on the calling thread, charged
 * through the HTTP helper on a new background thread, and answered with a status map posted back
 * to the UI thread.
 */
package com.selsatec.chat.logic.discover.dapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppConfig;

import app.finance.FinanceChannelHelper;
import app.finance.TokenManager;

import app.chat.util.CommonUtils;

/**
 * DApp 页面的 Flutter 宿主 Activity，通过 MethodChannel 响应支付与用户信息请求。
 */
public class DappWebFlutterActivity extends FlutterActivity {

    private static final String TAG = "DappWebFlutterAct";
    private static final String CHANNEL_DAPP = "com.selsatec.chat/dappweb";
    private static final String CHANNEL_MALL = "com.selsatec.chat/mall";
    /**
     * Extra key shared by createIntent, which writes the JSON, and onCreate, which reads it back.
     */
    private static final String EXTRA_DAPP_JSON = "__dappJson__";

    /**
     * Raw DApp JSON string; onCreate makes it non-null by falling back to "{}", and getDappInfo
     * parses it on every call.
     */
    private String dappJson;

    /**
     * 强制白色系统栏与深色图标。
     */
    private void setLightSystemBars() {
        // A null window makes the method return without styling anything.
        Window w = getWindow();
        if (w == null) {
            return;
        }
        w.setStatusBarColor(Color.WHITE);
        w.setNavigationBarColor(Color.WHITE);
        // The light flags are ORed into the current visibility bits so other flags already set
        // stay in place; together with the white colors they give dark icons on white bars.
        int flags = w.getDecorView().getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        w.getDecorView().setSystemUiVisibility(flags);
    }

    /** H5 getUserInfo 的 uid / nickname / avatar 字段 */
    private Map buildUserInfo() {
        // Raw HashMap sent to Dart; it stays empty when there is no local user or the lookup
        // throws, because the exception is only logged.
        Map map = new HashMap();
        try {
            MyApplication app = MyApplication.getInstance(getApplicationContext());
            UserEntity user = app.getAppHelper().getLocalUserInfo();
            if (user != null) {
                // Null uid or nickname becomes "", so both keys are present whenever a user
                // exists.
                String uid = user.getUser_uid() != null ? user.getUser_uid() : "";
                String nick = user.getNickname() != null ? user.getNickname() : "";
                map.put("uid", uid);
                map.put("nickname", nick);
                // The avatar URL is only built for a non-empty uid and is stored under both
                // "avatarUrl" and "avatar" with the same value.
                if (!uid.isEmpty()) {
                    String avatarUrl = AppConfig.userAvatarDownloadUrl
                            + "?action=ad&user_uid=" + uid + "&enforceDawnload=1";
                    map.put("avatarUrl", avatarUrl);
                    map.put("avatar", avatarUrl);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "buildUserInfo failed", e);
        }
        return map;
    }

    /**
     * The JSON is stored unchanged; a null here is replaced by "{}" in onCreate.
     */
    public static Intent createIntent(Context context, String dappJson) {
        Intent intent = new Intent(context, DappWebFlutterActivity.class);
        intent.putExtra(EXTRA_DAPP_JSON, dappJson);
        return intent;
    }

    /**
     * 后台线程执行扣款并回调结果。
     */
    private void startPaymentThread(
            String orderId,
            String amount,
            String currency,
            String subject,
            String clientId,
            String payPassword,
            MethodChannel.Result result) {
        // The lambda reorders arguments, because requestPayment takes payPassword before clientId.
        // The thread name carries the order id, e.g. "dapp-pay-A17", and the reply reaches Dart
        // through replyPaymentResult on the UI thread.
        final DappWebFlutterActivity activity = this;
        new Thread(
                        () ->
                                activity.requestPayment(
                                        result,
                                        orderId,
                                        amount,
                                        currency,
                                        subject,
                                        payPassword,
                                        clientId),
                        "dapp-pay-" + orderId)
                .start();
    }

    /**
     * 解析 H5 传入的订单并发起扣款；SUCCESS 且携带 trade_no 时返回成功。
     */
    private void handlePaymentRequest(MethodCall call, MethodChannel.Result result) {
        String orderId = (String) call.argument("order_id");
        String clientId = (String) call.argument("client_id");
        // amount stays an Object so Dart may send a number or a string; toString later turns 12.5
        // into "12.5".
        Object amountRaw = call.argument("amount");
        String currency = (String) call.argument("currency");
        String subject = (String) call.argument("subject");
        String appId = (String) call.argument("application_id");
        String payPassword = (String) call.argument("pay_password");
        // Checks run in order (order_id, amount, password). Each failure replies once and returns
        // before any thread starts, and the order_id failure carries no order_id in the reply.
        if (orderId == null || orderId.isEmpty()) {
            replyPaymentResult(result, "FAILED", null, null, "order_id 必填");
            return;
        }
        if (amountRaw == null) {
            replyPaymentResult(result, "FAILED", null, orderId, "amount 必填");
            return;
        }
        // pay_password 必须为 6 位数字
        if (payPassword == null || !payPassword.matches("\\d{6}")) {
            replyPaymentResult(result, "FAILED", null, orderId, "支付密码格式错误");
            return;
        }
        String amountStr = amountRaw.toString();
        // Null or empty currency and subject fall back to fixed defaults before the charge.
        String cur = currency == null || currency.isEmpty() ? "USDT" : currency;
        String sub = subject == null || subject.isEmpty() ? "DApp 支付" : subject;
        // The log line includes ids and amount but not the pay password.
        Log.i(
                TAG,
                "[DApp] requestDappPayment orderId="
                        + orderId
                        + " amount="
                        + amountStr
                        + " "
                        + cur
                        + " client="
                        + clientId
                        + " app="
                        + appId);
        startPaymentThread(orderId, amountStr, cur, sub, clientId, payPassword, result);
    }

    /** 在后台线程中调用直扣 API（需登录 DrixPay 且 token 有效） */
    private void requestPayment(
            MethodChannel.Result result,
            String orderId,
            String amount,
            String currency,
            String subject,
            String payPassword,
            String clientId) {
        // Each lookup swallows its own exception and leaves null; only a missing token stops the
        // payment, while a null uid is passed on to the API call.
        String uid = null;
        String token = null;
        try {
            uid = CommonUtils.getCurrentUserUid();
        } catch (Exception ignored) {
        }
        try {
            token = TokenManager.getInstance().getAccessToken();
        } catch (Exception ignored) {
        }
        // A token that is null, empty or the literal "N/A" counts as not logged in.
        if (token == null || token.isEmpty() || "N/A".equals(token)) {
            replyPaymentResult(result, "FAILED", null, orderId, "未登录 DrixPay 或 token 无效");
            return;
        }
        try {
            DataFromServer res = HttpRestHelper.createOpenPlatformPayment(
                    orderId, amount, currency, subject, uid, token, payPassword, clientId);
            // Success needs three layers: a non-null response, a successful wrapper with a return
            // value, and then an inner JSON code of 0. A null response is reported as a network
            // error, and a failed wrapper reports its code.
            if (res == null || !res.isSuccess() || res.getReturnValue() == null) {
                replyPaymentResult(
                        result,
                        "FAILED",
                        null,
                        orderId,
                        res == null ? "网络异常" : "接口失败 code=" + res.getCode());
                return;
            }
            // The return value is re-parsed as JSON; a parse failure lands in the catch below.
            JSONObject json = new JSONObject(res.getReturnValue().toString());
            if (json.optInt("code", -1) != 0) {
                replyPaymentResult(
                        result,
                        "FAILED",
                        null,
                        orderId,
                        json.optString("message", "扣款失败"));
                return;
            }
            String tradeNo = json.optString("trade_no", "");
            // Status is upper-cased with Locale.ROOT so "success" is accepted; a missing status
            // defaults to FAILED.
            String status = json.optString("status", "FAILED").toUpperCase(Locale.ROOT);
            // Both parts are required, e.g. status "SUCCESS" with trade_no "" falls through to
            // FAILED with the server message or a default one.
            if ("SUCCESS".equals(status) && !tradeNo.isEmpty()) {
                replyPaymentResult(result, status, tradeNo, orderId, null);
                return;
            }
            replyPaymentResult(
                    result,
                    "FAILED",
                    null,
                    orderId,
                    json.optString("message", "支付成功凭证不完整"));
        } catch (Exception e) {
            // Any exception, including JSON errors, is logged and turned into a FAILED reply, so
            // Dart always gets an answer.
            Log.e(TAG, "[DApp] 扣款异常 orderId=" + orderId, e);
            replyPaymentResult(result, "FAILED", null, orderId, "扣款异常: " + e.getMessage());
        }
    }

    /** 向 H5 返回统一支付结果 Map（status、trade_no、order_id、message） */
    private void replyPaymentResult(
            MethodChannel.Result result,
            String status,
            String tradeNo,
            String orderId,
            String message) {
        // status is always present; trade_no, order_id and message are added only when non-null,
        // so Dart sees absent keys rather than null values.
        Map<String, Object> reply = new HashMap<>();
        reply.put("status", status);
        if (tradeNo != null) {
            reply.put("trade_no", tradeNo);
        }
        if (orderId != null) {
            reply.put("order_id", orderId);
        }
        if (message != null) {
            reply.put("message", message);
        }
        // Results are posted to the main thread because Flutter expects replies on the platform
        // thread, and requestPayment calls this from a background thread.
        runOnUiThread(() -> result.success(reply));
    }

    /**
     * Recursively converts JSONObject to HashMap, JSONArray to ArrayList and JSONObject.NULL to
     * null, so the channel codec can encode the result. For example {"a":[1,{"b":null}]} becomes
     * {a=[1,{b=null}]}.
     */
    private static Map jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object val = json.get(key);
            if (val instanceof JSONObject) {
                val = jsonToMap((JSONObject) val);
            } else if (val instanceof JSONArray) {
                JSONArray arr = (JSONArray) val;
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    Object item = arr.get(i);
                    if (item instanceof JSONObject) {
                        item = jsonToMap((JSONObject) item);
                    } else if (item instanceof JSONArray) {
                        // A nested array is wrapped in a temporary object under key "a", so the
                        // recursive call converts it to a list, which is then read back out.
                        item = jsonToMap(new JSONObject().put("a", item)).get("a");
                    } else if (item == JSONObject.NULL) {
                        item = null;
                    }
                    list.add(item);
                }
                val = list;
            } else if (val == JSONObject.NULL) {
                val = null;
            }
            map.put(key, val);
        }
        return map;
    }

    /**
     * 为 FinanceChannelHelper 注册提供 Activity 上下文。
     */
    private Context getActivityContext() {
        // Returns the activity itself, unlike the token suppliers below, which hand out the
        // application context.
        return this;
    }

    /**
     * 处理 dappweb 通道：getDappInfo（返回 dappJson）与 close（关闭当前页）。
     */
    private void handleDappWebCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        switch (method) {
            case "getDappInfo":
                try {
                    // Malformed JSON is answered with the error code BAD_DAPP_JSON and the parser
                    // message instead of a map.
                    String json = dappJson != null ? dappJson : "{}";
                    Map map = jsonToMap(new JSONObject(json));
                    result.success(map);
                } catch (Exception e) {
                    Log.e(TAG, "parse dappJson failed", e);
                    result.error("BAD_DAPP_JSON", e.getMessage(), null);
                }
                break;
            case "close":
                // finish is posted to the UI thread and the call is acknowledged right away with
                // null.
                runOnUiThread(this::finish);
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * 为 Auth Token 解析提供 Application Context。
     */
    private Context getAuthTokenContext() {
        return getApplicationContext();
    }

    /**
     * 使用 Application Context 解析 Refresh Token。
     */
    private Context getRefreshTokenContext() {
        return getApplicationContext();
    }

    /**
     * 处理 mall 通道：支付、token、用户信息及全屏相关调用。
     */
    private void handleMallCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "requestDappPayment":
                handlePaymentRequest(call, result);
                break;
            case "getAuthToken":
                // Both token calls pass a supplier rather than a context, so the helper obtains
                // the application context only when it needs it.
                result.success(
                        FinanceChannelHelper.resolveAuthToken(
                                () -> getAuthTokenContext()));
                break;
            case "getRefreshToken":
                result.success(
                        FinanceChannelHelper.resolveRefreshToken(
                                () -> getRefreshTokenContext()));
                break;
            case "getOpenPlatformRootUrl":
                result.success(AppConfig.openBaseUrl);
                break;
            case "getUserInfo":
                result.success(buildUserInfo());
                break;
            // Both fullscreen calls are acknowledged with null and change nothing on the window.
            case "enterFullscreen":
            case "exitFullscreen":
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    @Override
    public String getDartEntrypointFunctionName() {
        // Flutter starts at this named Dart function instead of main.
        return "dappWebMain";
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        io.flutter.plugin.common.BinaryMessenger messenger =
                flutterEngine.getDartExecutor().getBinaryMessenger();
        // Registers the finance channel on the same engine with a supplier of the activity
        // context; the third argument is null.
        FinanceChannelHelper.registerChannel(
                flutterEngine,
                () -> getActivityContext(),
                null);
        // Each channel name on the shared messenger is routed to its own handler method.
        new MethodChannel(messenger, CHANNEL_DAPP)
                .setMethodCallHandler(this::handleDappWebCall);
        new MethodChannel(messenger, CHANNEL_MALL)
                .setMethodCallHandler(this::handleMallCall);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bar styling runs after super.onCreate, once the window exists.
        setLightSystemBars();
        if (getIntent() != null) {
            dappJson = getIntent().getStringExtra(EXTRA_DAPP_JSON);
        }
        // Guarantees dappJson is non-null for getDappInfo even when the extra was absent.
        if (dappJson == null) {
            dappJson = "{}";
        }
    }

    public static void launch(Context context, String dappJson) {
        Intent intent = createIntent(context, dappJson);
        // Starting an activity from a non-activity context such as the application needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
