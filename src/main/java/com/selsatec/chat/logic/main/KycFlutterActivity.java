/*
 * Runs the KYC flow, drawn by Flutter from the "kycMain" entrypoint. createIntent packs a session
 * URL, order number and callback URL into extras. onCreate copies those into fields, and Flutter
 * fetches them with getSessionInfo over the "com.selsatec.chat/kyc" channel. Flutter ends the flow
 * with closeWithResult, which sets the Activity result from its success flag, or with close. The
 * window is made edge-to-edge, with a transparent status bar and light system bars.
 */
package com.selsatec.chat.logic.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.finance.FinanceChannelHelper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.RenderMode;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * KYC 页面 Activity（Flutter 版本）
 * 
 * 通过 MethodChannel "com.selsatec.chat/kyc" 与 Flutter 通信：
 *   getSessionInfo  - 获取 session 信息
 *   closeWithResult - 关闭并返回结果
 *   close           - 关闭页面
 */
public class KycFlutterActivity extends FlutterActivity {

    private MethodChannel channel;
    
    /**
     * Set once in onCreate from the launch extras; each may be null if the caller passed none.
     */
    private String sessionUrl;
    private String orderNo;
    private String callbackUrl;

    /**
     * Flutter 沉浸式窗口配置，释放状态栏/导航栏空间。
     */
    private void applyImmersiveWindow() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        // The system-bar colours below take effect only when the window draws the bar backgrounds
        // and the translucent status flag is cleared.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.WHITE);
        // API 30 and up use WindowInsetsController for edge-to-edge and dark bar icons; older
        // versions set the same look through legacy decor-view flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                int lightBars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                // Passing the same value as both value and mask turns on light (dark-icon) status
                // and navigation bars, which stay readable on the white navigation bar.
                controller.setSystemBarsAppearance(lightBars, lightBars);
            }
        } else {
            View decorView = window.getDecorView();
            int contentVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(contentVisibility);
        }
    }

    /**
     * 创建 KYC Activity Intent
     */
    public static Intent createIntent(Context context, String sessionUrl, String orderNo, String callbackUrl) {
        Intent intent = new Intent(context, KycFlutterActivity.class);
        intent.putExtra("session_url", sessionUrl);
        intent.putExtra("order_no", orderNo);
        intent.putExtra("callback_url", callbackUrl);
        return intent;
    }

    @Override
    public String getDartEntrypointFunctionName() {
        return "kycMain";
    }

    @Override
    public RenderMode getRenderMode() {
        // 强制使用 SurfaceView
        return RenderMode.surface;
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        
        // Registers the shared finance channel on this engine, resolving the context lazily
        // through getActivityContext.
        FinanceChannelHelper.registerChannel(flutterEngine, () -> getActivityContext(), null);
        
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.selsatec.chat/kyc");
        channel.setMethodCallHandler((call, result) -> handleMethodCall(call, result));
    }

    /**
     * 获取 Activity Context，供 FinanceChannelHelper 使用
     */
    private Context getActivityContext() {
        return this;
    }

    private void handleMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "getSessionInfo":
                // Flutter 请求 session 信息
                android.util.Log.d("KycFlutterActivity", "【KYC】Flutter 请求 session 信息");
                Map<String, String> sessionInfo = new HashMap<>();
                // Null values become empty strings, so Flutter always gets all three keys as
                // strings.
                sessionInfo.put("sessionUrl", sessionUrl != null ? sessionUrl : "");
                sessionInfo.put("orderNo", orderNo != null ? orderNo : "");
                sessionInfo.put("callbackUrl", callbackUrl != null ? callbackUrl : "");
                result.success(sessionInfo);
                break;
            case "closeWithResult":
                // KYC 完成，返回结果
                boolean success = call.argument("success") != null && (Boolean) call.argument("success");
                android.util.Log.d("KycFlutterActivity", "【KYC】关闭并返回结果: " + success);
                
                Intent resultIntent = new Intent();
                resultIntent.putExtra("success", success);
                // Success gives RESULT_OK, anything else RESULT_CANCELED. The "success" extra is
                // set in both cases, so the caller can read it either way.
                setResult(success ? RESULT_OK : RESULT_CANCELED, resultIntent);
                finish();
                
                result.success(null);
                break;
            case "close":
                // 关闭页面
                android.util.Log.d("KycFlutterActivity", "【KYC】关闭 Activity");
                // Closes without calling setResult, so the caller sees RESULT_CANCELED with no
                // data.
                finish();
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        sessionUrl = getIntent().getStringExtra("session_url");
        orderNo = getIntent().getStringExtra("order_no");
        callbackUrl = getIntent().getStringExtra("callback_url");
        
        android.util.Log.d("KycFlutterActivity", "【KYC Activity】启动 - URL: " + sessionUrl);
        // Runs after super.onCreate, so the window and decor view already exist.
        applyImmersiveWindow();
    }

    /**
     * Because no result is set, Back ends the flow like "close": the caller receives
     * RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        // 直接关闭页面，不调用 Flutter
        finish();
    }
}
