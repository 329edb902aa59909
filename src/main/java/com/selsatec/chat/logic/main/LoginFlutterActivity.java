/*
 * Hosts the Flutter login screen and links it to native login over a method channel. Dart calls
 * "login" with a name and tokens. The activity stores the tokens, starts LoginTask and replies
 * "checking" at once. The outcome arrives later as an "onLoginResult" call into Dart: true when
 * the IM connection succeeds, false on HTTP auth failure or bad input. Dart then calls
 * "navigateToMain", which runs LoginHelper.restartAfterLogin. "register" and "forgotPassword" open
 * native screens.
 */
package com.selsatec.chat.logic.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import app.chat.util.ActivityIntents;
import app.finance.FinanceChannelHelper;
import app.finance.LoginHelper;
import app.finance.LoginTask;
import app.finance.TokenManager;

import com.selvanor.framework.dto.LoginInfo2;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Observable;
import java.util.Observer;

/**
 * Flutter 登录页 Activity
 *
 * 通过 MethodChannel "com.selsatec.chat/login" 与 Flutter 通信：
 *   login          - Flutter 完成邮箱认证后传入 token，登录业务服务器及IM服务器（结果经 onLoginResult 通知）
 *   navigateToMain - 登录成功后进入主界面
 *   register       - 打开注册页
 *   forgotPassword - 打开找回密码页
 */
public class LoginFlutterActivity extends FlutterActivity {

    /**
     * Set in configureFlutterEngine. notifyLoginResult sends nothing while it is still null.
     */
    private MethodChannel channel;

    @Override
    public String getDartEntrypointFunctionName() {
        // The Dart side must define a top-level function with this name, because it is used as the
        // entry point.
        return "loginMain";
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // 注册 FinanceChannelHelper 的通道（token 读取/推送等）
        FinanceChannelHelper.registerChannel(flutterEngine, this::getActivityContext, null);
        channel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.selsatec.chat/login"
        );
        channel.setMethodCallHandler((call, result) -> handleMethodCall(call, result));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置窗口背景色（与 Flutter 背景一致）
        getWindow().getDecorView().setBackgroundColor(Color.parseColor("#0F172A"));
    }

    /**
     * 获取 Activity 上下文（供 FinanceChannelHelper 使用）
     */
    private Context getActivityContext() {
        return this;
    }

    /**
     * 处理 Flutter 调用
     */
    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "login":
                Log.d("LoginFlutterActivity", "【Flutter登录】开始登录");
                // The arguments are cast to String, so Dart must pass strings, or null, under
                // these three keys.
                login((String) call.argument("loginName"), (String) call.argument("token"), (String) call.argument("refreshToken"));
                // 登录结果稍后经 onLoginResult 通知
                result.success("checking");
                break;

            case "navigateToMain":
                Log.d("LoginFlutterActivity", "【Flutter登录】导航到主界面");
                // Runs only when Dart requests it, so the Flutter side decides when to leave the
                // login screen.
                LoginHelper.restartAfterLogin(this);
                result.success(true);
                break;

            case "register":
                startActivity(ActivityIntents.createRegisterIntent(this));
                result.success(true);
                break;

            case "forgotPassword":
                startActivity(ActivityIntents.createForgetPasswordIntent(this));
                result.success(true);
                break;

            default:
                // Unknown method names are reported back to Dart as not implemented.
                result.notImplemented();
                break;
        }
    }

    /**
     * 用 Flutter 认证得到的 token 登录业务服务器（LoginTask），成功后连接IM服务器.
     */
    private void login(String loginName, String token, String refreshToken) {
        // Rejected input reports false at once, still inside handleMethodCall. Dart therefore gets
        // onLoginResult(false) invoked before the "checking" reply is sent.
        if (loginName == null || token == null || token.isEmpty()) {
            notifyLoginResult(false);
            return;
        }
        // 未传 refreshToken 时保留 TokenManager 中已有的
        TokenManager.getInstance().setTokens(token, refreshToken != null && !refreshToken.isEmpty()
                ? refreshToken : TokenManager.getInstance().getRefreshToken());
        // The tokens are stored before the task starts. An empty refreshToken counts as missing,
        // the same as null.
        LoginInfo2 loginInfo2 = LoginHelper.createLoginInfo(this, loginName, token);
        final Observer httpAuthFailedObserver = this::onLoginHttpFailed;
        final Observer imConnetedObserver = this::onImConnected;
        // The two observers are the only ways a result comes back. Both hop to the UI thread
        // before touching the channel, because platform channel calls belong on the main thread.
        new LoginTask(LoginFlutterActivity.this, loginInfo2, httpAuthFailedObserver, imConnetedObserver).execute();
    }

    /**
     * 登录 - HTTP 认证失败回调
     */
    private void onLoginHttpFailed(Observable observable, Object arg) {
        Log.d("LoginFlutterActivity", "【Flutter登录】HTTP 认证失败");
        runOnUiThread(() -> notifyLoginResult(false));
    }

    /**
     * 登录 - IM 连接成功回调
     */
    private void onImConnected(Observable observable, Object arg) {
        Log.d("LoginFlutterActivity", "【Flutter登录】IM 服务器连接成功");
        runOnUiThread(() -> notifyLoginResult(true));
    }

    private void notifyLoginResult(boolean success) {
        if (channel != null) {
            channel.invokeMethod("onLoginResult", success);
        }
    }

    /**
     * 提供给 Intent 的工厂方法
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, LoginFlutterActivity.class);
    }
}
