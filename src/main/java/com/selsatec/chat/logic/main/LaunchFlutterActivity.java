/*
 * Hosts the Flutter launch screen and answers its requests over one method channel: permission
 * requests, auto-login checks, navigation, the first-launch flag and a small typed preference
 * store. Requests arrive in handleMethodCall; permission and auto-login requests reply at once and
 * push the real outcome to Dart later with invokeMethod ("onPermissionResult",
 * "onAutoLoginResult"). Auto-login takes a JWT path (login type 1 with a stored access token),
 * which may refresh the token on a worker thread first; otherwise it falls back to a
 * saved-password path. Both paths run LoginTask with observers that return to the UI thread before
 * touching the channel. The "isFirstIn" flag lives in the preference file named by
 * LaunchScreenActivity.PREF_NAME, which both activities share.
 */
package com.selsatec.chat.logic.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import app.finance.FinanceChannelHelper;
import app.finance.LoginHelper;
import app.finance.LoginTask;
import app.finance.TokenManager;

import app.chat.util.ActivityIntents;
import app.chat.util.PreferencesToolkits;

import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selvanor.framework.dto.LoginInfo2;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterActivityLaunchConfigs;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import permission.PermissionHelper;

/**
 * Flutter 启动页 Activity
 * 
 * 在显示启动页的同时，通过 MethodChannel 与 Flutter 通信，
 * 处理权限请求、自动登录、首次启动检查等逻辑。
 * 
 * 使用 PermissionHelper 通过 Observable/Observer 模式获取权限结果。
 */
public class LaunchFlutterActivity extends FlutterActivity {

    /**
     * Null until configureFlutterEngine runs; every result callback checks it before pushing
     * anything to Dart.
     */
    private MethodChannel channel;

    @Override
    public String getDartEntrypointFunctionName() {
        // Dart starts at the function named here instead of main, so the Dart side must define a
        // top-level launchMain.
        return "launchMain";
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // 注册 FinanceChannelHelper 的通道
        FinanceChannelHelper.registerChannel(flutterEngine, this::getActivityContext, null);
        // The channel name must match the Dart side's MethodChannel name exactly, or calls from
        // either side go unanswered.
        channel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.selsatec.chat/launch"
        );
        
        // Flutter delivers these calls on the main thread, so handleMethodCall can start
        // activities and touch the window directly.
        channel.setMethodCallHandler((call, result) -> {
            handleMethodCall(call, result);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Styling runs after super.onCreate, once the window exists; the decor background below
        // uses the same color value as the navigation bar.
        applyWindowStyle();
        // 设置窗口背景色
        getWindow().getDecorView().setBackgroundColor(Color.parseColor("#0F172A"));
    }

    /**
     * 使用 opaque 背景模式
     */
    @Override
    protected FlutterActivityLaunchConfigs.BackgroundMode getBackgroundMode() {
        // Opaque mode gives Flutter a non-transparent surface, matching the solid decor background
        // set in onCreate.
        return FlutterActivityLaunchConfigs.BackgroundMode.opaque;
    }

    /**
     * 设置窗口样式：状态栏透明、导航栏深色
     */
    private void applyWindowStyle() {
        final Window window = getWindow();
        if (window == null) return;
        
        // 背景色保持深色，与 Flutter 背景一致
        int darkNavBgColor = Color.parseColor("#0F172A");
        
        // 允许绘制系统栏背景
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // setNavigationBarColor has no effect while FLAG_TRANSLUCENT_NAVIGATION is set, so it is
        // cleared first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        
        // 设置导航栏颜色
        window.setNavigationBarColor(darkNavBgColor);
        window.setStatusBarColor(Color.TRANSPARENT);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10, the system may lay a contrast scrim over the navigation bar;
            // turning that off keeps the exact color set above.
            window.setNavigationBarContrastEnforced(false);
        }
        
        // 图标颜色：白色图标（空值 = 使用默认白色图标）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            // Passing 0 with each APPEARANCE_LIGHT_* mask clears that bit, so both bars draw light
            // icons over the dark backgrounds.
            if (controller != null) {
                // 导航栏图标：白色
                controller.setSystemBarsAppearance(
                    0,
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                );
                // 状态栏图标：白色（空值表示不设置浅色/深色外观，使用默认白色）
                controller.setSystemBarsAppearance(
                    0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                );
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // 内容延伸到刘海区域
            final WindowManager.LayoutParams attrs = window.getAttributes();
            // SHORT_EDGES lets the window lay out into a display cutout on the short edges; the
            // attributes take effect only once written back with setAttributes.
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attrs);
        }
    }

    /**
     * 获取 Activity 上下文（供 FinanceChannelHelper 使用）
     */
    private Context getActivityContext() {
        // Handed to FinanceChannelHelper as a method reference, so it yields this activity.
        return this;
    }

    /**
     * 处理 Flutter 调用
     */
    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        // Any method name not listed gets notImplemented, which the Dart caller sees as a
        // missing-plugin error.
        switch (call.method) {
            case "requestPermissions":
                Log.d("LaunchFlutterActivity", "\u3010Flutter\u542f\u52a8\u3011\u8bf7\u6c42\u7cfb\u7edf\u6743\u9650");
                requestPermissions();
                // This reply only acknowledges the request; the user's actual answer reaches Dart
                // later as "onPermissionResult".
                result.success(true);
                break;
                
            case "checkAutoLogin":
                Log.d("LaunchFlutterActivity", "\u3010Flutter\u542f\u52a8\u3011\u68c0\u67e5\u81ea\u52a8\u767b\u5f55");
                // checkAutoLogin replies through result on each of its own paths, so no reply is
                // sent here.
                checkAutoLogin(result);
                break;
                
            case "navigateToMain":
                Log.d("LaunchFlutterActivity", "\u3010Flutter\u542f\u52a8\u3011\u5bfc\u822a\u5230\u4e3b\u754c\u9762");
                navigateToMain();
                result.success(true);
                break;
                
            case "navigateToLogin":
                Log.d("LaunchFlutterActivity", "\u3010Flutter\u542f\u52a8\u3011\u5bfc\u822a\u5230\u767b\u5f55\u9875\u9762");
                navigateToLogin();
                result.success(true);
                break;

            case "savePreference":
                // Key and type are cast to String; value stays an Object and is converted
                // according to type.
                savePreference((String) call.argument("key"), call.argument("value"), (String) call.argument("type"));
                result.success(true);
                break;
                
            case "getPreference":
                // Replies with a String, Boolean or Integer, or with defaultValue unchanged when
                // the type is unknown or the read fails.
                result.success(getPreference((String) call.argument("key"), call.argument("defaultValue"), (String) call.argument("type")));
                break;
                
            case "isFirstLaunch":
                // isFirstLaunch prefers the extra set by LaunchScreenActivity and only falls back
                // to the stored flag.
                boolean isFirst = isFirstLaunch();
                Log.d("LaunchFlutterActivity", "\u3010Flutter\u542f\u52a8\u3011isFirstLaunch = " + isFirst);
                result.success(isFirst);
                break;
                
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * 请求系统权限，使用 PermissionHelper 的 Observable/Observer 模式
     */
    private void requestPermissions() {
        Log.d("LaunchFlutterActivity", "\u3010Flutter\u542f\u52a8\u3011\u5f00\u59cb\u8bf7\u6c42\u7cfb\u7edf\u6743\u9650");
        // Both callbacks are Observer method references. Each uses runOnUiThread before calling
        // invokeMethod, because Flutter requires channel calls on the main thread.
        PermissionHelper.requestPermissions(
            this,
            this::onPermissionGranted,
            this::onPermissionDenied,
            false
        );
    }

    /**
     * 权限获取成功回调
     * 在 runOnUiThread 中执行，确保 UI 操作安全
     */
    private void onPermissionGranted(Observable observable, Object arg) {
        Log.d("LaunchFlutterActivity", "\u3010Flutter\u542f\u52a8\u3011\u6743\u9650\u83b7\u53d6\u6210\u529f");
        // If the engine was never configured, the result is only logged.
        if (channel != null) {
            runOnUiThread(this::notifyPermissionGranted);
        }
    }

    /**
     * 通知 Flutter 权限已授予（在 UI 线程执行）
     */
    private void notifyPermissionGranted() {
        // Dart receives true here; notifyPermissionDenied sends false under the same method name.
        channel.invokeMethod("onPermissionResult", true);
    }

    /**
     * 权限被拒绝回调 (Observable 模式: arg 为被拒绝的权限列表)
     * 在 runOnUiThread 中执行，确保 UI 操作安全
     */
    private void onPermissionDenied(Observable observable, Object arg) {
        // The denied list in arg is used only in this log line.
        Log.d("LaunchFlutterActivity", "\u3010Flutter\u542f\u52a8\u3011\u6743\u9650\u88ab\u62d2\u7edd: " + (List<?>) arg);
        if (channel != null) {
            runOnUiThread(this::notifyPermissionDenied);
        }
    }

    /**
     * 通知 Flutter 权限被拒绝（在 UI 线程执行）
     */
    private void notifyPermissionDenied() {
        channel.invokeMethod("onPermissionResult", false);
    }

    /**
     * 检查自动登录
     * - JWT 认证：检查 token 是否过期，过期则先刷新
     * - 密码认证：直接使用保存的密码登录
     */
    private void checkAutoLogin(MethodChannel.Result result) {
        // With no saved info, control skips straight to the "no_token" reply at the end.
        LoginInfoToSave loginInfoToSave = PreferencesToolkits.getLoginInfo(this);
        if (loginInfoToSave != null) {
            String loginName = loginInfoToSave.getLoginName();
            String psw = loginInfoToSave.getLoginPsw();
            int loginType = loginInfoToSave.getLoginType();
            
            // Type 1 is the token path. If the token is empty or auto-login is off, control drops
            // into the password check below instead of returning.
            if (loginType == 1) {
                // JWT 认证方式 - 用邮箱登录
                String accessToken = loginInfoToSave.getToken();
                String refreshToken = loginInfoToSave.getRefreshToken();
                
                if (accessToken != null && !accessToken.isEmpty() && loginInfoToSave.isAutoLogin()) {
                    // 检查 Access Token 是否过期
                    if (isTokenExpired(accessToken) && refreshToken != null && !refreshToken.isEmpty()) {
                        Log.d("LaunchFlutterActivity", "\u3010\u81ea\u52a8\u767b\u5f55\u3011JWT Token \u5df2\u8fc7\u671f\uff0c\u5148\u5237\u65b0 Token...");
                        // 在后台线程刷新 Token，然后登录
                        new Thread(() -> refreshTokenInBackground(refreshToken, loginInfoToSave, loginName)).start();
                        // Dart gets "checking" now and waits for "onAutoLoginResult" to learn the
                        // outcome.
                        result.success("checking");
                        return;
                    }
                    
                    // Must come before loginWithToken, which reads the refresh token back from
                    // TokenManager when it stores the access token again.
                    TokenManager.getInstance().setTokens(accessToken, refreshToken);
                    Log.d("LaunchFlutterActivity", "\u3010\u81ea\u52a8\u767b\u5f55\u3011\u5f00\u59cb\u90ae\u7bb1\u767b\u5f55...");
                    loginWithToken(loginName, accessToken);
                    result.success("checking");
                    return;
                }
            }
            
            // 密码认证方式 - 用户名登录 fallback
            if (loginName != null && psw != null && !psw.isEmpty() && loginInfoToSave.isAutoLogin()) {
                Log.d("LaunchFlutterActivity", "\u3010\u81ea\u52a8\u767b\u5f55\u3011\u5f00\u59cb\u5bc6\u7801\u767b\u5f55...");
                LoginInfo2 loginInfo2 = LoginHelper.createDefaultLoginInfo(LaunchFlutterActivity.this, loginName, psw);
                final Observer httpAuthFailedObserver = this::onAutoLoginHttpFailed;
                final Observer imConnetedObserver = this::onImConnected;
                // A failed HTTP login calls onAutoLoginHttpFailed; a completed IM connection calls
                // onImConnected.
                new LoginTask(LaunchFlutterActivity.this, loginInfo2, httpAuthFailedObserver, imConnetedObserver).execute();
                result.success("checking");
                return;
            }
        }
        Log.d("LaunchFlutterActivity", "\u3010\u81ea\u52a8\u767b\u5f55\u3011\u65e0\u4fdd\u5b58\u7684\u767b\u5f55\u4fe1\u606f\uff0c\u8df3\u8fc7\u81ea\u52a8\u767b\u5f55");
        // "no_token" tells Dart there is nothing to try automatically.
        result.success("no_token");
    }
    
    /**
     * 密码自动登录 - HTTP 认证失败回调（Observable 模式）
     */
    private void onAutoLoginHttpFailed(Observable observable, Object arg) {
        Log.d("LaunchFlutterActivity", "\u3010\u81ea\u52a8\u767b\u5f55\u3011HTTP \u8ba4\u8bc1\u5931\u8d25");
        // The channel call must run on the main thread, so the notification is posted there.
        runOnUiThread(this::notifyAutoLoginFailed);
    }

    /**
     * 通知自动登录失败，让 Flutter 跳转到登录页
     */
    private void notifyAutoLoginFailed() {
        if (channel != null) {
            channel.invokeMethod("onAutoLoginResult", false);
        }
    }
    
    /**
     * 密码自动登录 - IM 连接成功回调
     */
    private void onImConnected(Observable observable, Object arg) {
        Log.d("LaunchFlutterActivity", "\u3010\u81ea\u52a8\u767b\u5f55\u3011IM \u670d\u52a1\u5668\u8fde\u63a5\u6210\u529f");
        // Same success notification as the token path, so Dart listens for one result name either
        // way.
        runOnUiThread(this::notifyAutoLoginSucceeded);
    }

    /**
     * 通知自动登录成功
     */
    private void notifyAutoLoginSucceeded() {
        if (channel != null) {
            channel.invokeMethod("onAutoLoginResult", true);
        }
    }
    
    /**
     * JWT Token 自动登录 - 使用指定 Token 登录
     */
    private void loginWithToken(String loginName, String accessToken) {
        // Reuses the refresh token already held by TokenManager, so only the access token is
        // replaced.
        TokenManager.getInstance().setTokens(accessToken, TokenManager.getInstance().getRefreshToken());
        final Observer httpAuthFailedObserver = this::onLoginHttpFailed;
        final Observer imConnetedObserver = this::onImConnectedLogin;
        
        // Builds the login from the access token, where the password path uses
        // createDefaultLoginInfo with the saved password.
        LoginInfo2 loginInfo2 = LoginHelper.createLoginInfo(this, loginName, accessToken);
        
        LoginTask task = new LoginTask(LaunchFlutterActivity.this, loginInfo2, httpAuthFailedObserver, imConnetedObserver);
        task.execute();
    }
    
    /**
     * JWT Token 自动登录 - HTTP 认证失败回调（Observable 模式）
     */
    private void onLoginHttpFailed(Observable observable, Object arg) {
        Log.d("LaunchFlutterActivity", "\u3010\u81ea\u52a8\u767b\u5f55\u3011HTTP \u8ba4\u8bc1\u5931\u8d25");
        // The token path reports failure as false on "onAutoLoginResult", the same as the password
        // path.
        runOnUiThread(this::notifyLoginFailed);
    }

    /**
     * 通知登录失败
     */
    private void notifyLoginFailed() {
        if (channel != null) {
            channel.invokeMethod("onAutoLoginResult", false);
        }
    }
    
    /**
     * JWT Token 自动登录 - IM 连接成功回调
     */
    private void onImConnectedLogin(Observable observable, Object arg) {
        Log.d("LaunchFlutterActivity", "\u3010\u81ea\u52a8\u767b\u5f55\u3011IM \u670d\u52a1\u5668\u8fde\u63a5\u6210\u529f");
        // Reuses notifyAutoLoginSucceeded, so both login paths send true on "onAutoLoginResult".
        runOnUiThread(this::notifyAutoLoginSucceeded);
    }

    /**
     * 导航到主界面（进行登录）。若仍标记为首次打开，先将 isFirstIn 同步写入为 false。
     */
    private void navigateToMain() {
        android.content.SharedPreferences prefs = getSharedPreferences(LaunchScreenActivity.PREF_NAME, MODE_PRIVATE);
        // The default of true treats a missing key as a first launch; commit writes synchronously,
        // so the flag is stored before restartAfterLogin runs.
        if (prefs.getBoolean("isFirstIn", true)) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isFirstIn", false);
            editor.commit();
            Log.d("LaunchFlutterActivity", "\u3010Flutter\u542f\u52a8\u3011navigateToMain \u8865\u5145\u6807\u8bb0\u9996\u6b21\u6253\u5f00\u5b8c\u6210");
        }
        LoginHelper.restartAfterLogin(this);
    }

    /**
     * 导航到登录页面
     */
    private void navigateToLogin() {
        // 标记首次打开完成（同步写入）
        android.content.SharedPreferences prefs = getSharedPreferences(LaunchScreenActivity.PREF_NAME, MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        // Written every time, unlike navigateToMain, which writes only while the flag is still
        // true.
        editor.putBoolean("isFirstIn", false);
        editor.commit();
        Log.d("LaunchFlutterActivity", "\u3010Flutter\u542f\u52a8\u3011\u5df2\u6807\u8bb0\u9996\u6b21\u6253\u5f00\u5b8c\u6210\uff08\u540c\u6b65\u5199\u5165\uff09");
        Intent intent = ActivityIntents.createLoginFlutterIntent(this);
        startActivity(intent);
        // Fades across to the login page; finish then removes the launch screen from the back
        // stack.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * 检查是否是首次启动
     */
    private boolean isFirstLaunch() {
        Intent intent = getIntent();
        // LaunchScreenActivity always sets this extra, so the stored flag below is only read when
        // this activity is started some other way.
        if (intent != null && intent.hasExtra("isFirstLaunch")) {
            return intent.getBooleanExtra("isFirstLaunch", true);
        }
        
        android.content.SharedPreferences prefs = getSharedPreferences(LaunchScreenActivity.PREF_NAME, MODE_PRIVATE);
        // A missing key gives true through both the contains check and the default; when present,
        // the stored value decides.
        return !prefs.contains("isFirstIn") || prefs.getBoolean("isFirstIn", true);
    }
    
    /**
     * 保存偏好设置（使用同步 commit 写入）
     */
    private void savePreference(String key, Object value, String type) {
        // Uses its own file, "flutter_prefs", separate from the first-launch file.
        android.content.SharedPreferences prefs = getSharedPreferences("flutter_prefs", MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        // Only "string", "bool" and "int" write a value; any other type writes nothing, but commit
        // still runs.
        if ("string".equals(type)) {
            // A null string value is stored as an empty string.
            editor.putString(key, value != null ? value.toString() : "");
        } else if ("bool".equals(type)) {
            // parseBoolean gives true only for "true" in any case; "yes" or "1" store false.
            editor.putBoolean(key, Boolean.parseBoolean(value.toString()));
        } else if ("int".equals(type)) {
            // Example: Dart sends 42, toString gives "42", and parseInt stores 42.
            editor.putInt(key, Integer.parseInt(value.toString()));
        }
        editor.commit();
        Log.d("LaunchFlutterActivity", "\u3010SharedPrefs\u3011\u4fdd\u5b58: " + key + " = " + value);
    }
    
    /**
     * 读取偏好设置，类型未知或读取失败时返回默认值
     */
    private Object getPreference(String key, Object defaultValue, String type) {
        android.content.SharedPreferences prefs = getSharedPreferences("flutter_prefs", MODE_PRIVATE);
        // A key stored under another type, or a default that cannot be parsed, throws; the catch
        // then returns defaultValue. Example: a key saved as bool but read as "int" returns the
        // default.
        try {
            if ("string".equals(type)) {
                // A null default reads back as an empty string.
                return prefs.getString(key, defaultValue != null ? defaultValue.toString() : "");
            } else if ("bool".equals(type)) {
                return prefs.getBoolean(key, Boolean.parseBoolean(defaultValue.toString()));
            } else if ("int".equals(type)) {
                return prefs.getInt(key, Integer.parseInt(defaultValue.toString()));
            }
        } catch (Exception e) {
            Log.e("LaunchFlutterActivity", "\u3010SharedPrefs\u3011\u8bfb\u53d6\u5931\u8d25: " + key, e);
        }
        return defaultValue;
    }
    
    /**
     * JWT Token 过期检查
     * 解析 JWT 的 payload 部分，检查 exp 字段，提前 60 秒判断过期。
     */
    private boolean isTokenExpired(String token) {
        try {
            // A JWT has three dot-separated segments; any other count is treated as expired.
            String[] parts = token.split("\\.");
            if (parts.length != 3) {
                return true;
            }
            // The payload is the middle segment, decoded as URL-safe Base64 without line wrapping.
            byte[] payloadBytes = android.util.Base64.decode(parts[1], android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
            org.json.JSONObject payload = new org.json.JSONObject(new String(payloadBytes, "UTF-8"));
            // A payload without exp gives 0, which counts as never expiring.
            long exp = payload.optLong("exp", 0);
            if (exp == 0) {
                return false;
            }
            long nowEpochSecond = System.currentTimeMillis() / 1000;
            // A 60-second margin treats a token as expired slightly early. Example: exp 1000 and
            // now 940 gives 940 >= 940, so it is expired; at now 939 it is not.
            boolean expired = nowEpochSecond >= (exp - 60);
            if (expired) {
                Log.d("LaunchFlutterActivity", "\u3010JWT\u68c0\u67e5\u3011Token \u5df2\u8fc7\u671f " + (nowEpochSecond - exp) + " \u79d2");
            } else {
                Log.d("LaunchFlutterActivity", "\u3010JWT\u68c0\u67e5\u3011Token \u5269\u4f59 " + (exp - nowEpochSecond) + " \u79d2");
            }
            return expired;
        } catch (Exception e) {
            Log.e("LaunchFlutterActivity", "\u3010JWT\u68c0\u67e5\u3011\u89e3\u6790\u5931\u8d25: " + e.getMessage());
            // Parse failures count as not expired, so the stored token is used as it is.
            return false;
        }
    }
    
    /**
     * 后台线程刷新 Token，在主线程 UI 中继续后续操作
     */
    private void refreshTokenInBackground(String refreshToken, LoginInfoToSave loginInfoToSave, String loginName) {
        // Runs on the worker thread started in checkAutoLogin; the result may be null or empty
        // when the refresh fails.
        String newAccessToken = TokenManager.getInstance().getValidToken(refreshToken);
        runOnUiThread(() -> onTokenRefreshed(newAccessToken, loginInfoToSave, loginName));
    }

    /**
     * Token 刷新完成回调（在 UI 线程执行）
     */
    private void onTokenRefreshed(String newAccessToken, LoginInfoToSave loginInfoToSave, String loginName) {
        if (newAccessToken != null && !newAccessToken.isEmpty()) {
            Log.d("LaunchFlutterActivity", "\u3010\u81ea\u52a8\u767b\u5f55\u3011Token \u5237\u65b0\u6210\u529f\uff0c\u4f7f\u7528\u65b0 Token \u767b\u5f55");
            String newRefreshToken = TokenManager.getInstance().getRefreshToken();
            // Writes the new access token into both the token and password fields. The refresh
            // token is replaced only when a non-empty one is returned, and everything is saved
            // before logging in, so the next launch sees the new tokens.
            loginInfoToSave.setToken(newAccessToken);
            loginInfoToSave.setLoginPsw(newAccessToken);
            if (newRefreshToken != null && !newRefreshToken.isEmpty()) {
                loginInfoToSave.setRefreshToken(newRefreshToken);
            }
            PreferencesToolkits.saveLoginInfo(this, loginInfoToSave);
            loginWithToken(loginName, newAccessToken);
        } else {
            Log.d("LaunchFlutterActivity", "\u3010\u81ea\u52a8\u767b\u5f55\u3011Token \u5237\u65b0\u5931\u8d25\uff0c\u8df3\u8f6c\u767b\u5f55\u9875\u9762");
            if (channel != null) {
                // A failed refresh is reported to Dart with the same false result as a failed
                // login.
                channel.invokeMethod("onAutoLoginResult", false);
            }
        }
    }
    
    /**
     * 提供给 Intent 的工厂方法
     */
    public static Intent createIntent(Context context) {
        // LaunchScreenActivity starts this activity with this intent and adds the "isFirstLaunch"
        // extra.
        return new Intent(context, LaunchFlutterActivity.class);
    }
}
