/*
 * Hosts a Flutter module inside a fragment, started at a Dart entrypoint taken from the fragment
 * arguments and drawn as opaque texture. configureFlutterEngine opens a method channel, and
 * handleMethodCall answers Dart's requests for the auth token, the local nickname and fullscreen
 * and navigation state. Two flags, fullscreen and canPop, decide whether swipe and the bottom
 * navigation are allowed through the optional HostCallback. They also decide whether back presses
 * go to Flutter. The channel exists only after the engine is configured, so outgoing calls before
 * then are dropped.
 */
package com.selsatec.chat.logic.cloud;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.finance.FinanceChannelHelper;
import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.android.RenderMode;
import io.flutter.embedding.android.TransparencyMode;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * UBO Flutter 模块宿主。
 */
public class CloudFlutterFragment extends FlutterFragment {
    /**
     * These method names must match the strings the Dart side sends.
     */
    private static final String METHOD_GET_AUTH_TOKEN = "getAuthToken";
    private static final String METHOD_EXIT_FULLSCREEN = "exitFullscreen";
    private static final String METHOD_ENTER_FULLSCREEN = "enterFullscreen";

    /**
     * Null until configureFlutterEngine runs; every outgoing call checks it.
     */
    private MethodChannel channel;
    /**
     * Either this flag or canPop being true makes back presses go to Flutter.
     */
    private boolean fullscreen = false;
    private boolean canPop = false;

    /**
     * May be null, in which case state changes only update the flags.
     */
    private HostCallback hostCallback;

    /** 宿主回调：菜单栏、左右滑动由此可调整 */
    public interface HostCallback {
        void setSwipeEnabled(boolean enabled);
        void setBottomNavVisible(boolean visible);
    }


    /**
     * Gives the whole activity window a white navigation bar with dark icons. Below API 30 it sets
     * the legacy decor flag and returns early; from 29 it also turns off the contrast scrim.
     * Nothing here restores the previous style.
     */
    private void applyWindowStyle() {
        if (getActivity() == null) return;
        Window window = getActivity().getWindow();
        if (window == null) return;
        int level = Build.VERSION.SDK_INT;
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setNavigationBarColor(Color.WHITE);
        if (level >= 29) {
            window.setNavigationBarContrastEnforced(false);
        }
        if (level < 30) {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            return;
        }
        WindowInsetsController ctrl = window.getInsetsController();
        if (ctrl != null) {
            ctrl.setSystemBarsAppearance(
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            );
        }
    }

    /** 创建实例：使用默认路由 uboMain */
    public static CloudFlutterFragment newInstance() {
        return new Builder().setRoute("uboMain").build();
    }

    /**
     * The route is stored under the "route" argument key and read back in
     * getDartEntrypointFunctionName.
     */
    public static class Builder {
        private String route = "uboMain";

        public Builder setRoute(@NonNull String route) {
            this.route = route;
            return this;
        }

        public CloudFlutterFragment build() {
            CloudFlutterFragment fragment = new CloudFlutterFragment();
            Bundle args = new Bundle();
            args.putString("route", route);
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Falls back to the same default as the Builder when arguments or the key are missing.
     */
    @Nullable
    @Override
    public String getDartEntrypointFunctionName() {
        Bundle args = getArguments();
        String route = args == null ? null : args.getString("route");
        return route != null ? route : "uboMain";
    }

    @NonNull
    @Override
    public RenderMode getRenderMode() {
        return RenderMode.texture;
    }

    @Override
    @NonNull
    public TransparencyMode getTransparencyMode() {
        return TransparencyMode.opaque;
    }

    @Override
    public void onViewCreated(@NonNull android.view.View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A white background matches the window styling while the Flutter view has not drawn yet.
        view.setBackgroundColor(Color.WHITE);
        applyWindowStyle();
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The channel name must equal the one the Dart code opens.
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.selsatec.chat/ubo");
        channel.setMethodCallHandler((method, result) -> handleMethodCall(method, result));
        FinanceChannelHelper.registerChannel(flutterEngine, this::getChannelContext, null);
    }

    private Context getChannelContext() {
        return getContext();
    }

    /**
     * Each handled branch replies exactly once through result and returns; unknown methods get
     * notImplemented.
     */
    private void handleMethodCall(@NonNull MethodCall method, @NonNull MethodChannel.Result result) {
        switch (method.method) {
            case METHOD_GET_AUTH_TOKEN:
                String token = FinanceChannelHelper.resolveAuthToken(this::getHostContext);
                // Only whether the token is present and its length are logged, never its value.
                Log.d("CloudFlutter", "【UBO Token】返回 token: " + (token != null ? "有值(长度:" + token.length() + ")" : "null"));
                result.success(token);
                return;
            case "getLocalUserNickname":
                result.success(loadLocalNickname());
                return;
            case METHOD_EXIT_FULLSCREEN:
                // Leaving fullscreen restores swipe and the bottom nav unless Flutter still has
                // pushed routes. Without a callback only the flag changes.
                fullscreen = false;
                if (hostCallback != null) {
                    hostCallback.setSwipeEnabled(!canPop);
                    hostCallback.setBottomNavVisible(!canPop);
                }
                result.success(null);
                return;
            case METHOD_ENTER_FULLSCREEN:
                // Entering fullscreen hides the navigation and locks swipe no matter what canPop
                // is.
                fullscreen = true;
                if (hostCallback != null) {
                    hostCallback.setSwipeEnabled(false);
                    hostCallback.setBottomNavVisible(false);
                }
                result.success(null);
                return;
            case "updateFlutterNavigationCanPop":
                // Expects a map like {"canPop": true}. A missing key, a non-map argument or a
                // non-boolean value all count as false. The reply TRUE acknowledges the update.
                Object in = method.arguments;
                Boolean b = null;
                if (in instanceof Map) {
                    Object v = ((Map<?, ?>) in).get("canPop");
                    if (v instanceof Boolean) b = (Boolean) v;
                }
                canPop = b != null && b;
                Log.d("CloudFlutter", "【导航状态】AI Flutter 页面路由压栈=" + canPop);
                if (hostCallback != null) {
                    hostCallback.setSwipeEnabled(!canPop);
                    hostCallback.setBottomNavVisible(!canPop);
                }
                result.success(Boolean.TRUE);
                return;
            default:
                result.notImplemented();
        }
    }

    /** 返回键：若当前处于应用内全屏或 Flutter 路由已压栈，让 Flutter 先处理；否则返回 false 交给宿主 */
    public boolean dispatchBackPressed() {
        // When a flag is set but the channel does not exist yet, this returns false so the host
        // handles back itself.
        if ((fullscreen || canPop) && channel != null) {
            channel.invokeMethod("onBackPressed", null);
            return true;
        }
        return false;
    }

    /**
     * Unlike dispatchBackPressed, this reports the flags without checking whether the channel
     * exists.
     */
    public boolean hasBackBlocking() {
        return fullscreen || canPop;
    }

    /**
     * Returns a trimmed nickname, or an empty string when there is no context, no user, no
     * nickname or any exception.
     */
    private String loadLocalNickname() {
        try {
            if (getContext() == null) {
                return "";
            }
            UserEntity user = MyApplication.getApp(getContext()).getAppHelper().getLocalUserInfo();
            return user == null || user.getNickname() == null ? "" : user.getNickname().trim();
        } catch (Exception e) {
            Log.w("CloudFlutter", "读取 AI 页面本地用户昵称失败", e);
            return "";
        }
    }

    private Context getHostContext() {
        return getContext();
    }

    /**
     * Sends {"language": code} to Dart; before the engine is configured the change is silently
     * skipped.
     */
    public void notifyLanguageChanged(@NonNull String languageCode) {
        if (channel == null) {
            return;
        }
        Map<String, Object> args = new HashMap<>();
        args.put("language", languageCode);
        channel.invokeMethod("onLanguageChanged", args);
    }

    public void setHostCallback(@Nullable HostCallback callback) {
        this.hostCallback = callback;
    }
}
