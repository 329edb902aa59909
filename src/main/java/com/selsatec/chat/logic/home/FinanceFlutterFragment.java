/*
 * Hosts a Flutter screen in an Android fragment and serves the calls its Dart code sends over one
 * method channel. That channel is created when the engine is configured and also carries resume,
 * back-press and language events from native code to Dart. Dart asks for tokens, payments, image
 * picks, QR scans, app updates, preferences, browser and KYC pages, logout and fullscreen changes.
 * Calls that wait on another activity keep their pending reply in a field until onActivityResult
 * answers it. Network work runs on background threads and posts its reply to the main thread. The
 * fullscreen and canPop flags, set from Dart, decide back-key handling and drive the host's bottom
 * navigation bar through an optional listener.
 */
package com.selsatec.chat.logic.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import app.finance.LoginHelper;
import app.finance.TokenManager;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.main.KycFlutterActivity;
import com.selsatec.chat.logic.main.LoginFlutterActivity;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.android.RenderMode;
import io.flutter.embedding.android.TransparencyMode;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.chat.paste.ImageTempDir;

import org.json.JSONObject;

import permission.PermissionHelper;

import app.config.AppComponents;

import app.core.ApkUpdater;
import media.FileUriProvider;
import media.ImagePickerLauncher;
import media.SdkVersion;
import media.UriCopier;
import media.UriFileResolver;

import app.chat.util.ActivityIntents;
import app.chat.util.CommonUtils;
import app.chat.util.PreferencesToolkits;

/**
 * 金融模块 Flutter 页面 Fragment
 * 
 * 用于承载金融模块的 Flutter 页面，通过 MethodChannel 与原生层通信。
 * 
 */
public class FinanceFlutterFragment extends FlutterFragment {
    /**
     * Stays null until configureFlutterEngine runs, so every native-to-Dart push checks it and
     * silently drops the event when it is still null.
     */
    private MethodChannel methodChannel;
    /**
     * Optional host callback that shows, hides or restyles the bottom navigation; each use is
     * null-checked, so without a listener the fullscreen requests only change the local flag.
     */
    private NavigationListener navigationListener;

    // 待处理的扫码结果回调
    private MethodChannel.Result pendingScanResult;
    // 待处理的图片选择结果回调
    private MethodChannel.Result pendingPickResult;
    /**
     * Target file for a camera capture, set in pickImage before the camera opens and read back in
     * onActivityResult to check that the photo was written.
     */
    private String cameraImagePath;

    /**
     * Set only by the enterFullscreen and exitFullscreen calls from Dart; while true, back presses
     * go to Flutter and returning from the scanner or an image pick hides the bottom bar again.
     */
    private boolean fullscreen = false;
    /**
     * Mirrors whether the Flutter route stack can pop, as last reported by
     * updateFlutterNavigationCanPop; it is read only by shouldInterceptBack.
     */
    private boolean canPop = false;

    /** 扫码请求码 */
    private static final int REQUEST_RECEIVE = 1018;

    // 图片选择相关
    private static final int PICK_IMAGE_CAMERA = 23011;
    /**
     * These request codes, together with REQUEST_RECEIVE, are how onActivityResult tells an
     * image-pick result from a scan result, so the three values must stay distinct.
     */
    private static final int PICK_IMAGE_PHOTO = 23012;

    @Override
    public void onViewCreated(@androidx.annotation.NonNull View view, @Nullable Bundle savedInstanceState) {
        // The Flutter view exists after the super call, so the background and window styling are
        // applied on top of it.
        super.onViewCreated(view, savedInstanceState);
        // 白色背景占位
        view.setBackgroundColor(0xFFFFFFFF);
        applyNavigationBarStyle();
    }

    /**
     * 设置导航栏样式
     * 
     * - 使用白色作为导航栏背景色
     * - 设置导航栏图标为深色（适用于白色背景）
     */
    private void applyNavigationBarStyle() {
        if (getActivity() != null) {
            android.view.Window window = getActivity().getWindow();
            if (window != null) {
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set, and the translucent flag cleared,
                // before setNavigationBarColor, because the window ignores the bar color
                // otherwise.
                int apiLevel = android.os.Build.VERSION.SDK_INT;

                // 设置导航栏颜色
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.setNavigationBarColor(0xFFFFFFFF);
                Log.d("FinanceFlutter", "【导航栏】设置导航栏颜色为白色");

                // Android 10+ 禁用系统强制添加的对比度保护层
                if (apiLevel >= 29) {
                    // From API 29 the system may lay a translucent scrim over a light bar; turning
                    // it off keeps the bar the exact white set above.
                    window.setNavigationBarContrastEnforced(false);
                }

                // Android 11+ 使用 WindowInsetsController 设置图标颜色
                if (apiLevel >= 30) {
                    android.view.WindowInsetsController controller = window.getInsetsController();
                    if (controller != null) {
                        // Passing the same constant as both value and mask sets just the
                        // light-navigation-bar bit and leaves the other appearance bits unchanged,
                        // which gives dark icons on the white bar.
                        controller.setSystemBarsAppearance(
                                android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                                android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                        Log.d("FinanceFlutter", "【导航栏】使用 WindowInsetsController 设置深色图标");
                    }
                } 
                // Android 10 及以下使用 SYSTEM_UI_FLAG
                else {
                    android.view.View decorView = window.getDecorView();
                    // The current flags are read and OR-ed in so that other system UI flags
                    // already set on the decor view are kept.
                    int flags = decorView.getSystemUiVisibility();
                    flags |= android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    decorView.setSystemUiVisibility(flags);
                    Log.d("FinanceFlutter", "【导航栏】使用 SYSTEM_UI_FLAG 设置深色图标");
                }
            }
        }
    }

    /**
     * Implemented by the host screen; the fragment calls it to show or hide the bar, switch icon
     * tint, and ask for a full refresh after fullscreen or canPop changes.
     */
    public interface NavigationListener {
        void setNavigationBarVisible(boolean visible);

        void setNavigationBarLightIcons(boolean lightIcons);

        void refreshNavigationBar();
    }

    /**
     * Takes no arguments, so the fragment uses the defaults from the overrides below rather than
     * values passed in arguments.
     */
    public static FinanceFlutterFragment createInstance() {
        return new FinanceFlutterFragment();
    }

    @Override
    public String getDartEntrypointFunctionName() {
        // Flutter runs this Dart function instead of main, so the Dart bundle must define a
        // top-level function with this exact name.
        return "financeMain";
    }

    @Override
    public TransparencyMode getTransparencyMode() {
        // Opaque mode, together with the white placeholder background, keeps content behind the
        // fragment from showing through before Flutter draws.
        return TransparencyMode.opaque;
    }

    @Override
    public RenderMode getRenderMode() {
        // Texture rendering draws Flutter into a regular view, so it can be layered and animated
        // like the other views in the host layout.
        return RenderMode.texture;
    }

    @Override
    public void configureFlutterEngine(io.flutter.embedding.engine.FlutterEngine flutterEngine) {
        // Plugins are registered by hand here, then the channel is created on the same engine's
        // messenger, so both are ready before any Dart code calls in.
        super.configureFlutterEngine(flutterEngine);
        // 手动注册插件
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        // The channel name must match the one used on the Dart side exactly, or calls from Dart
        // never reach onMethodCall.
        methodChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.selsatec.chat/finance");
        methodChannel.setMethodCallHandler(this::onMethodCall);
    }

    /**
     * 全屏时将返回键交给 Flutter 处理
     */
    public boolean handleBackPressed() {
        // Only fullscreen mode forwards the key; Dart receives onBackPressed and decides what to
        // do, and true tells the caller the key was consumed.
        if (fullscreen) {
            if (methodChannel != null) {
                methodChannel.invokeMethod("onBackPressed", null);
                return true;
            }
        }
        // False lets the host handle the key normally, including when fullscreen is set but the
        // engine has not yet created the channel.
        return false;
    }

    /**
     * 是否需要拦截返回键（全屏或 Flutter 路由可返回）
     */
    public boolean shouldInterceptBack() {
        // Wider than handleBackPressed: a poppable Flutter route also counts here, even though
        // handleBackPressed forwards the key only in fullscreen.
        return fullscreen || canPop;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 图片选择结果
        if (requestCode == PICK_IMAGE_CAMERA || requestCode == PICK_IMAGE_PHOTO) {
            // The picker or camera may have shown the system bars again, so the fullscreen bar
            // state is restored before any result is delivered, even when no reply is pending.
            applyFullscreenNavState();
            if (pendingPickResult != null) {
                // Any result other than RESULT_OK, such as the user backing out, ends the pick
                // with an error reply and clears the pending state.
                if (resultCode != Activity.RESULT_OK) {
                    deliverPickError("用户取消选择图片");
                    return;
                }

                try {
                    if (requestCode == PICK_IMAGE_CAMERA) {
                        // The camera reports no file in the intent, so success is judged only by
                        // whether the file prepared in pickImage now exists on disk.
                        if (cameraImagePath == null || !new File(cameraImagePath).exists()) {
                            deliverPickError("拍照文件不存在");
                            return;
                        }
                        deliverPickedImage(cameraImagePath);
                    } else if (data != null && data.getData() != null) {
                        Uri uri = data.getData();
                        File file;
                        // From Android 10 a gallery URI cannot be read as a plain path, so the
                        // image is copied into a new temp file; the copy must return true and the
                        // file must exist.
                        if (SdkVersion.isAndroidQOrLater()) {
                            String tempPath = ImageTempDir.createTempImageFile();
                            if (tempPath == null) {
                                deliverPickError("创建临时文件失败");
                                return;
                            }
                            File dest = new File(tempPath);
                            if (!UriCopier.copy(uri, dest) || !dest.exists()) {
                                deliverPickError("复制相册图片失败");
                                return;
                            }
                            file = dest;
                        } else {
                            // Before Android 10 the URI is resolved to a file on disk directly,
                            // with no copy made.
                            file = UriFileResolver.resolveFile(getActivity(), uri);
                            if (file == null || !file.exists()) {
                                deliverPickError("解析相册图片失败");
                                return;
                            }
                        }
                        // Dart always receives an absolute file path, never a content URI,
                        // whichever branch produced the file.
                        deliverPickedImage(file.getAbsolutePath());
                    } else {
                        deliverPickError("未获取到相册图片");
                    }
                } catch (Exception e) {
                    // Any exception during copying or resolving still answers the pending reply,
                    // so Dart is never left waiting on a failed pick.
                    deliverPickError("处理图片失败: " + e.getMessage());
                }
            }
            // Returning here keeps pick results from falling through to the scan branch below.
            return;
        }

        // 处理扫码结果
        if (requestCode == REQUEST_RECEIVE) {
            Log.d("FinanceFlutter", "【扫码】收到扫码结果: resultCode=" + resultCode);

            // 如果之前是全屏状态，扫码完成后恢复隐藏底部导航栏
            if (fullscreen && navigationListener != null) {
                Log.d("FinanceFlutter", "【扫码】扫码返回后恢复全屏状态（隐藏底部导航栏）");
                // Returning from the scanner activity can restore the bottom bar, so it is hidden
                // and given dark icons again while Flutter is fullscreen.
                navigationListener.setNavigationBarVisible(false);
                navigationListener.setNavigationBarLightIcons(false);
            }

            if (pendingScanResult != null) {
                // Dart gets the scanned text only for RESULT_OK with data and a non-empty value;
                // cancel, failure and an empty scan all reply success with null, never an error.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String scanResult = data.getStringExtra(com.king.zxing.CameraScan.SCAN_RESULT);
                    Log.d("FinanceFlutter", "【扫码】扫码内容: " + scanResult);
                    if (scanResult != null && !scanResult.isEmpty()) {
                        pendingScanResult.success(scanResult);
                    } else {
                        pendingScanResult.success(null);
                    }
                } else {
                    Log.d("FinanceFlutter", "【扫码】用户取消或扫码失败");
                    pendingScanResult.success(null);
                }
                // Cleared after replying because a channel reply may be sent only once.
                pendingScanResult = null;
            }
            return;
        }
    }

    /**
     * 页面恢复时通知 Flutter
     */
    @Override
    public void onResume() {
        super.onResume();

        // Sent on every resume, including returns from the scanner, picker, KYC page or browser,
        // so Dart can reload its state.
        if (methodChannel != null) {
            methodChannel.invokeMethod("onPageResume", null);
        }
    }

    /**
     * 主动通知 Flutter 语言已切换
     */
    public void notifyLanguageChanged(String languageCode) {
        if (methodChannel == null)
            return;
        // Dart reads the code from the "language" key, for example {"language": "en"}.
        java.util.Map<String, Object> args = new java.util.HashMap<>();
        args.put("language", languageCode);
        methodChannel.invokeMethod("onLanguageChanged", args);
    }

    public void setNavigationListener(NavigationListener listener) {
        this.navigationListener = listener;
    }

    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each case replies exactly once through result, either at once or later from a callback
        // or background thread; a missed reply would leave the Dart future waiting forever.
        switch (call.method) {
            case "openUrl":
                String url = call.argument("url");
                Log.d("FinanceFlutter", "【OpenUrl】打开浏览器: " + url);
                // True here means the view intent was handed on; openUrlInBrowser swallows launch
                // errors, so Dart still gets true when no browser could open the link.
                if (url != null && !url.isEmpty()) {
                    openUrlInBrowser(url);
                    result.success(true);
                } else {
                    result.error("INVALID_URL", "URL 不能为空", null);
                }
                break;

            case "openKycWebView":
                String kycUrl = call.argument("url");
                String orderNo = call.argument("orderNo");
                String callbackUrl = call.argument("callbackUrl");
                Log.d("FinanceFlutter", "【KYC】打开 KYC Activity: " + kycUrl);
                // Only the URL is required; orderNo and callbackUrl may be null and are passed
                // through, with a default callback filled in by openKycPage.
                if (kycUrl != null && !kycUrl.isEmpty()) {
                    openKycPage(kycUrl, orderNo, callbackUrl);
                    result.success(true);
                } else {
                    result.error("INVALID_URL", "KYC URL 不能为空", null);
                }
                break;

            case "exitFullscreen":
                Log.d("FinanceFlutter", "【全屏】收到 exitFullscreen 请求");
                // The flag is set before the listener is told, so a refresh that reads the
                // fragment's state already sees fullscreen switched off.
                fullscreen = false;
                if (navigationListener != null) {
                    Log.d("FinanceFlutter", "【全屏】listener 存在，刷新底部导航状态");
                    // 先显示导航栏，再刷新状态
                    navigationListener.setNavigationBarVisible(true);
                    // The refresh follows the explicit show so the host can restyle the bar after
                    // it is visible again.
                    navigationListener.refreshNavigationBar();
                } else {
                    Log.e("FinanceFlutter", "【全屏】listener 为 null，无法显示导航栏！");
                }
                result.success(true);
                break;

            case "enterFullscreen":
                Log.d("FinanceFlutter", "【全屏】收到 enterFullscreen 请求");
                // The refresh follows the explicit hide, as in exitFullscreen, so the host ends up
                // with the hidden state.
                fullscreen = true;
                if (navigationListener != null) {
                    Log.d("FinanceFlutter", "【全屏】listener 存在，刷新底部导航状态");
                    // 先隐藏导航栏，再刷新状态
                    navigationListener.setNavigationBarVisible(false);
                    navigationListener.refreshNavigationBar();
                } else {
                    Log.e("FinanceFlutter", "【全屏】listener 为 null，无法隐藏导航栏！");
                }
                result.success(true);
                break;

            case "updateNavLanguage":
                Log.d("FinanceFlutter", "【语言】收到更新导航栏语言请求");
                // The Activity re-reads the labels itself, so this call carries no language
                // argument.
                refreshNavBarLanguage();
                result.success(true);
                break;

            // 同步 Flutter 路由栈是否可返回，并刷新底部导航
            case "updateFlutterNavigationCanPop":
                // Any shape other than a map holding a real Boolean counts as false; for example
                // {"canPop": "true"} as a string or a missing key leaves canPop false.
                Object canPopArg = call.arguments;
                Boolean canPopValue = null;
                if (canPopArg instanceof Map) {
                    Object rawValue = ((Map<?, ?>) canPopArg).get("canPop");
                    if (rawValue instanceof Boolean) {
                        canPopValue = (Boolean) rawValue;
                    }
                }
                canPop = canPopValue != null && canPopValue;
                Log.d("FinanceFlutter", "【导航状态】Flutter 页面路由压栈=" + canPop);
                if (navigationListener != null) {
                    navigationListener.refreshNavigationBar();
                }
                result.success(true);
                break;

            case "navigateToLogin":
                Log.d("FinanceFlutter", "【金融Token】收到跳转登录请求");
                // Replies with null after the login screen has been started and the current
                // activity finished.
                navigateToLogin();
                result.success(null);
                break;

            case "getAuthToken":
                // May return null when neither the stored session nor the fallback token is
                // usable, and Dart receives that null.
                String token = getFinanceToken();
                Log.d("FinanceFlutter",
                        "【金融Token】返回 token: " + (token != null ? "有值(长度:" + token.length() + ")" : "null"));
                result.success(token);
                break;

            case "getRefreshToken":
                String refreshToken = getFinanceRefreshToken();
                Log.d("FinanceFlutter", "【金融Token】返回 refreshToken: "
                        + (refreshToken != null ? "有值(长度:" + refreshToken.length() + ")" : "null"));
                result.success(refreshToken);
                break;

            case "updateTokens":
                // Only the access token is required; an empty or missing refresh token keeps the
                // one already held in memory.
                String newToken = call.argument("token");
                String newRefreshToken = call.argument("refreshToken");
                Log.d("FinanceFlutter",
                        "【金融Token】收到 Flutter 推送的新 Token: " + (newToken != null ? "长度=" + newToken.length() : "null")
                                + ", refreshToken: " + (newRefreshToken != null ? "长度=" + newRefreshToken.length() : "null"));
                if (newToken != null && !newToken.isEmpty()) {
                    TokenManager.getInstance().setTokens(newToken,
                            newRefreshToken != null && !newRefreshToken.isEmpty() ? newRefreshToken
                                    : TokenManager.getInstance().getRefreshToken());
                    // Persisting only happens for the stored session type checked inside
                    // persistToken, so the in-memory update above can succeed while nothing is
                    // written to disk.
                    persistToken(newToken, newRefreshToken);
                    result.success(true);
                } else {
                    Log.w("FinanceFlutter", "【金融Token】Flutter 推送的 Token 为空");
                    // A missing token gives false rather than an error, so Dart can test the
                    // boolean.
                    result.success(false);
                }
                break;

            case "refreshAuthToken":
                // Replies later, from a background thread by way of the main thread, or at once
                // with null when there is no refresh token.
                refreshAuthToken(result);
                break;

            case "openScanner":
                Log.d("FinanceFlutter", "【扫码】Flutter 调用扫码功能");
                // The reply is held in pendingScanResult and answered from onActivityResult or the
                // permission callbacks.
                startScanner(result);
                break;

            case "pickImage":
                // The reply is held in pendingPickResult until the picker returns or launching
                // fails.
                pickImage(call, result);
                break;

            case "checkForUpdate":
                // Replies with a status map such as need_update, already_latest or check_failed
                // rather than with channel errors, except that no reply is sent once the fragment
                // has no activity.
                checkAppUpdate(result);
                break;

            case "getAppVersionInfo":
                // Both values come from the installed app, so Dart can compare them with server
                // data without calling checkForUpdate.
                Map<String, Object> versionInfo = new HashMap<>();
                versionInfo.put("versionName", LoginHelper.getVersionName());
                versionInfo.put("versionCode", LoginHelper.getVersionCode());
                Log.d("FinanceFlutter", "【版本】返回本地版本: name=" + LoginHelper.getVersionName()
                        + ", code=" + LoginHelper.getVersionCode());
                result.success(versionInfo);
                break;

            case "doAppUpdate":
                String updateUrl = call.argument("url");
                String versionCode = call.argument("versionCode");
                Object fileSizeObj = call.argument("fileSize");
                // The size may arrive as any boxed number, such as Integer or Long; anything else,
                // including null, becomes 0.
                long fileSize = fileSizeObj instanceof Number ? ((Number) fileSizeObj).longValue() : 0;

                Log.d("FinanceFlutter", "【版本】执行更新: url=" + updateUrl + ", versionCode=" + versionCode);
                // The update starts only with a non-empty URL and an attached activity; a missing
                // versionCode is still passed on as null.
                if (updateUrl != null && !updateUrl.isEmpty() && getActivity() != null) {
                    try {
                        ApkUpdater helper = new ApkUpdater(getActivity(), versionCode, fileSize, updateUrl);
                        helper.start();
                        result.success(true);
                    } catch (Exception e) {
                        Log.e("FinanceFlutter", "【版本】更新失败: " + e.getMessage(), e);
                        result.error("UPDATE_FAILED", e.getMessage(), null);
                    }
                } else {
                    result.error("INVALID_PARAMS", "缺少更新参数", null);
                }
                break;

            case "installDownloadedApk":
                String filePath = call.argument("filePath");
                if (installLocalApk(filePath)) {
                    result.success(true);
                } else {
                    result.error("INSTALL_FAILED", "安装失败，文件不存在或无法打开", null);
                }
                break;

            case "savePreference":
                String key = call.argument("key");
                Object value = call.argument("value");
                String type = call.argument("type");

                // Values are stored natively, so Dart reads them back with getPreference using the
                // same key and type.
                boolean saved = savePreference(key, value, type);
                Log.d("FinanceFlutter", "【SharedPref】保存: key=" + key + ", value=" + value + ", success=" + saved);
                result.success(saved);
                break;

            case "getPreference":
                String getKey = call.argument("key");
                Object defaultValue = call.argument("defaultValue");
                String getType = call.argument("type");

                // Falls back to the supplied default when the key is missing or stored under
                // another type.
                Object getValue = readPreference(getKey, defaultValue, getType);
                Log.d("FinanceFlutter", "【SharedPref】读取: key=" + getKey + ", value=" + getValue);
                result.success(getValue);
                break;

            case "logout":
                Log.d("FinanceFlutter", "【退出】收到退出登录请求");
                // Replies true once logout has been requested; the login screen appears later from
                // the logout callback.
                performLogout();
                result.success(true);
                break;

            case "requestDappPayment":
                // Always answers with success and a status map, even on failure, as described on
                // the method.
                requestDappPayment(call, result);
                break;

            default:
                // These two names are acknowledged with null but do nothing else; any other name
                // gets notImplemented, which Dart sees as a MissingPluginException.
                if (call.method.equals("onReceive")) {
                    Log.d("FinanceFlutter", "Flutter 调用收款功能");
                    result.success(null);
                } else if (call.method.equals("onTransfer")) {
                    Log.d("FinanceFlutter", "Flutter 调用转账功能");
                    result.success(null);
                } else {
                    result.notImplemented();
                }
                break;
        }
    }

    /**
     * AI 订阅原生扣款。
     * 结果通过 result.success 回传 {status, trade_no, order_id, message}，不抛错，方便网页靠 status 分支。
     */
    private void requestDappPayment(MethodCall call, MethodChannel.Result result) {
        // Checked first because the reply is posted through the activity; without one the payment
        // is refused before any network call.
        Activity activity = getActivity();
        if (activity == null) {
            replyPaymentResult(result, "FAILED", null, null, "Activity 不存在");
            return;
        }

        final String orderId = call.argument("order_id");
        final String objectId = call.argument("client_id");
        final Object amountObj = call.argument("amount");
        final String currency = call.argument("currency");
        final String subject = call.argument("subject");
        final String applicationId = call.argument("application_id");
        final String payPassword = call.argument("pay_password");

        // The client id, currency, subject and application id are optional; only order_id, amount
        // and the password are checked here.
        if (orderId == null || orderId.isEmpty()) {
            replyPaymentResult(result, "FAILED", null, null, "order_id 必填");
            return;
        }
        if (amountObj == null) {
            replyPaymentResult(result, "FAILED", null, orderId, "amount 必填");
            return;
        }
        // The password must be exactly six digits and nothing else, since matches tests the whole
        // string: "123456" passes, while "12345" or "12345a" fail.
        if (payPassword == null || !payPassword.matches("\\d{6}")) {
            replyPaymentResult(result, "FAILED", null, orderId, "支付密码格式错误");
            return;
        }

        // The amount is sent as the text of whatever number Dart passed, so an Integer 10 becomes
        // "10" and a Double 9.5 becomes "9.5".
        final String amount = amountObj.toString();
        // An empty or missing currency falls back to USDT, and an empty subject to a fixed label.
        final String dcurrency = (currency == null || currency.isEmpty()) ? "USDT" : currency;
        final String dsubject = (subject == null || subject.isEmpty()) ? "DApp 支付" : subject;

        Log.i("FinanceFlutter", "[AI订阅支付] orderId=" + orderId + " amount=" + amount + " " + dcurrency
                + " client=" + objectId + " app=" + applicationId);

        // 后台线程发起扣款；结果回主线程调用 result
        new Thread(() -> runDappPaymentRequest(result, orderId, amount, dcurrency, dsubject, payPassword, objectId),
                "ai-subscription-pay-" + orderId).start();
    }

    private void runDappPaymentRequest(MethodChannel.Result result, String orderId, String amount,
                                       String currency, String subject, String payPassword, String objectId) {
        // A failure to read the user id is not fatal; the request is still sent with a null uid.
        String drixuid = null;
        try {
            drixuid = CommonUtils.getCurrentUserUid();
        } catch (Exception e) {
            // 获取失败时保持为 null
        }
        // Any exception from the token store is treated like a missing token and rejected by the
        // check below.
        String jwt = null;
        try {
            jwt = TokenManager.getInstance().getAccessToken();
        } catch (Exception e) {
            jwt = null;
        }

        // "N/A" is handled the same as no token, matching the checks in getFinanceToken.
        if (jwt == null || jwt.isEmpty() || "N/A".equals(jwt)) {
            replyPaymentResult(result, "FAILED", null, orderId, "未登录 NovaWallet 或 token 无效");
            return;
        }

        try {
            DataFromServer response = HttpRestHelper.createOpenPlatformPayment(
                    orderId, amount, currency, subject, drixuid, jwt, payPassword, objectId);

            // A null response is reported as a network fault; otherwise a transport failure or
            // empty return value reports the server code in the message.
            if (response == null || !response.isSuccess() || response.getReturnValue() == null) {
                String msg = response == null ? "网络异常" : ("接口失败 code=" + response.getCode());
                replyPaymentResult(result, "FAILED", null, orderId, msg);
                return;
            }

            // The return value holds a JSON body with its own code field, so transport success
            // alone does not mean the charge went through.
            JSONObject body = new JSONObject(response.getReturnValue().toString());
            // A missing code defaults to -1, so a body without one is treated as a failure.
            int code = body.optInt("code", -1);
            if (code != 0) {
                replyPaymentResult(result, "FAILED", null, orderId, body.optString("message", "扣款失败"));
                return;
            }
            // Status is upper-cased with the root locale, so "success" from the server becomes
            // "SUCCESS" regardless of the device language.
            String status = body.optString("status", "FAILED").toUpperCase(Locale.ROOT);
            String tradeNo = body.optString("trade_no", "");
            // 只有 SUCCESS 且 trade_no 非空才视作成功
            if ("SUCCESS".equals(status) && !tradeNo.isEmpty()) {
                // For example status "success" with trade_no "T1" replies SUCCESS with T1;
                // "PENDING", or "SUCCESS" with an empty trade_no, replies FAILED.
                replyPaymentResult(result, status, tradeNo, orderId, null);
            } else {
                replyPaymentResult(result, "FAILED", null, orderId,
                        body.optString("message", "支付成功凭证不完整"));
            }
        } catch (Exception e) {
            Log.e("FinanceFlutter", "[AI订阅支付] 扣款异常 orderId=" + orderId, e);
            replyPaymentResult(result, "FAILED", null, orderId, "扣款异常: " + e.getMessage());
        }
    }

    private void replyPaymentResult(MethodChannel.Result result, String status,
                                    String tradeNo, String orderId, String message) {
        // Null fields are left out of the map, so Dart must check for each key rather than expect
        // null values.
        Map<String, Object> data = new HashMap<>();
        data.put("status", status);
        if (tradeNo != null) data.put("trade_no", tradeNo);
        if (orderId != null) data.put("order_id", orderId);
        if (message != null) data.put("message", message);
        // 有 Activity 时在主线程回调
        final Activity activity = getActivity();
        // Channel replies must be sent on the platform main thread, and this method is called from
        // the payment worker thread.
        if (activity != null) {
            activity.runOnUiThread(() -> result.success(data));
        } else {
            // When detached from an activity, the main looper is used directly so the reply is
            // still delivered.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> result.success(data));
        }
    }

    /**
     * 获取金融模块的 authToken
     * 优先读取内存中的 JWT token，如果不存在则从持久化存储恢复，最后降级为 IM Token
     */
    private String getFinanceToken() {
        // Checked in order: memory, then the persisted login, then the other app token; the first
        // usable value wins and null is returned when none is usable.
        String jwtToken = TokenManager.getInstance().getAccessToken();
        String token = null;

        Log.d("FinanceFlutter",
                "【金融Token】1.检查内存中的NovaWallet Token: "
                        + (jwtToken != null ? "有值(长度:" + jwtToken.length() + ")" : "null"));

        // 第1优先级：内存中的 JWT Token
        if (jwtToken != null && !jwtToken.isEmpty() && !"N/A".equals(jwtToken)) {
            // "N/A" in memory is treated as absent, so the lookup moves on to storage.
            token = jwtToken;
            Log.d("FinanceFlutter", "【金融Token】使用内存中的 NovaWallet JWT Token");
        }

        // 第2优先级：从持久化存储读取 JWT Token
        if (token == null && getContext() != null) {
            // Storage is consulted only when attached to a context; a read failure is logged and
            // the lookup continues to the fallback.
            try {
                LoginInfoToSave loginInfo = PreferencesToolkits.getLoginInfo(getContext());
                Log.d("FinanceFlutter",
                        "【金融Token】2.检查持久化存储: loginInfo="
                                + (loginInfo != null ? "存在, loginType=" + loginInfo.getLoginType() : "null"));
                // Only a stored session whose loginType is 1 supplies the token; other login types
                // skip straight to the fallback.
                if (loginInfo != null && loginInfo.getLoginType() == 1) {
                    String savedToken = loginInfo.getToken();
                    if (savedToken != null && !savedToken.isEmpty() && !"N/A".equals(savedToken)) {
                        token = savedToken;
                        // 恢复到 TokenManager
                        TokenManager.getInstance().setTokens(token, loginInfo.getRefreshToken());
                        // The restored pair is written back into memory, so the next call is
                        // answered from the first tier without reading storage.
                        Log.d("FinanceFlutter", "【金融Token】从持久化存储恢复 NovaWallet JWT Token");
                    }
                }
            } catch (Exception e) {
                Log.e("FinanceFlutter", "【金融Token】从持久化存储读取 Token 失败", e);
            }
        }

        // 降级使用 IM Token
        if (token == null) {
            token = AppComponents.getCurrentToken();

            // 检查 IM Token 是否有效
            if (token != null && ("N/A".equals(token) || token.length() < 10)) {
                // The fallback is rejected when it is "N/A" or shorter than 10 characters; a
                // 9-character value makes the method return null.
                Log.w("FinanceFlutter", "【金融Token】IM Token 无效: " + token);
                token = null;
            }
            if (token != null) {
                Log.d("FinanceFlutter", "【金融Token】使用 IM Token");
            }
        }

        return token;
    }

    /**
     * 获取金融模块的 refreshToken
     * 优先返回内存中的 refreshToken，若内存为空则从持久化存储中读取
     */
    private String getFinanceRefreshToken() {
        // An empty string in memory counts as missing, so storage is tried next.
        String refreshToken = TokenManager.getInstance().getRefreshToken();
        if (refreshToken != null && !refreshToken.isEmpty()) {
            return refreshToken;
        }

        // 内存中没有，尝试从持久化存储读取
        if (getContext() != null) {
            try {
                LoginInfoToSave loginInfo = PreferencesToolkits.getLoginInfo(getContext());
                // As in getFinanceToken, only a loginType 1 session is read, and its stored value
                // is returned as is, which may be null or empty.
                if (loginInfo != null && loginInfo.getLoginType() == 1) {
                    return loginInfo.getRefreshToken();
                }
            } catch (Exception e) {
                Log.e("FinanceFlutter", "【金融Token】获取 refreshToken 失败", e);
            }
        }

        return null;
    }

    /**
     * 将 Token 持久化到 SharedPreferences（仅 loginType 为 1 时）
     */
    private void persistToken(String token, String refreshToken) {
        // Runs on the main thread from both updateTokens and deliverRefreshedToken, and does
        // nothing when detached from a context.
        Context context = getContext();
        if (context == null) {
            Log.w("FinanceFlutter", "【金融Token】持久化失败: context 为 null");
            return;
        }
        try {
            // Other login types are left untouched, so their stored credentials are never
            // overwritten by these tokens.
            LoginInfoToSave loginInfo = PreferencesToolkits.getLoginInfo(context);
            if (loginInfo != null && loginInfo.getLoginType() == 1) {
                // The token is written to both the token and the password field of the stored
                // login.
                loginInfo.setToken(token);
                loginInfo.setLoginPsw(token);
                // An empty refresh token keeps the stored one, matching how updateTokens keeps the
                // in-memory refresh token.
                if (refreshToken != null && !refreshToken.isEmpty()) {
                    loginInfo.setRefreshToken(refreshToken);
                }
                PreferencesToolkits.saveLoginInfo(context, loginInfo);
                Log.d("FinanceFlutter", "【金融Token】刷新后的 Token 已持久化到 SharedPreferences");
            } else {
                Log.w("FinanceFlutter", "【金融Token】持久化跳过: loginInfo 为 null 或非邮箱登录");
            }
        } catch (Exception e) {
            Log.e("FinanceFlutter", "【金融Token】持久化 Token 失败", e);
        }
    }

    /**
     * 刷新金融模块 Token（在后台线程执行）
     */
    private void refreshAuthToken(MethodChannel.Result result) {
        String refreshToken = getFinanceRefreshToken();

        // With no refresh token the reply is null immediately and no thread is started.
        if (refreshToken == null || refreshToken.isEmpty()) {
            Log.w("FinanceFlutter", "【金融Token】没有 refreshToken，无法刷新");
            result.success(null);
            return;
        }

        // 在后台线程刷新
        new Thread(() -> refreshTokenInBackground(refreshToken, result)).start();
    }

    /**
     * 在后台线程刷新 Token
     */
    private void refreshTokenInBackground(String refreshToken, MethodChannel.Result result) {
        try {
            // Runs off the main thread; whatever this returns, including null, is handed to the
            // main-thread callback.
            String newToken = TokenManager.getInstance().getValidToken(refreshToken);

            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> deliverRefreshedToken(newToken, result));
        } catch (Exception e) {
            Log.e("FinanceFlutter", "【金融Token】刷新异常", e);
            // An exception also replies null, so Dart sees failure as a null token and not as a
            // channel error.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> result.success(null));
        }
    }

    /**
     * [refreshTokenInBackground] 的主线程回调。
     */
    private void deliverRefreshedToken(String newToken, MethodChannel.Result result) {
        if (newToken != null && !newToken.isEmpty()) {
            Log.d("FinanceFlutter", "【金融Token】刷新成功，新 Token 长度: " + newToken.length());
            // Persists the pair that the token manager holds after the refresh, so a rotated
            // refresh token is stored along with the new access token.
            persistToken(newToken, TokenManager.getInstance().getRefreshToken());
            result.success(newToken);
        } else {
            Log.w("FinanceFlutter", "【金融Token】刷新失败");
            result.success(null);
        }
    }

    /**
     * 跳转到登录页面
     */
    private void navigateToLogin() {
        // Nothing happens without an activity; tokens are cleared only when the switch to login
        // can actually take place.
        if (getActivity() != null) {
            TokenManager.getInstance().clear();

            // 跳转到 Flutter 登录页面
            android.content.Intent intent = LoginFlutterActivity.createIntent(getActivity());
            // NEW_TASK with CLEAR_TASK removes every activity in the current task, so back from
            // the login screen cannot return here.
            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                    | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * 通知 MainActivity 刷新底部导航栏的语言
     */
    private void refreshNavBarLanguage() {
        // Only the main host screen has the label update; any other host just logs a warning.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateNavLabelsOnUi();
            Log.d("FinanceFlutter", "【语言】已通知 MainActivity 更新导航栏语言");
        } else {
            Log.w("FinanceFlutter", "【语言】Activity 不是 MainActivity，无法更新导航栏");
        }
    }

    /**
     * 打开 KYC 页面（Activity）
     * 使用独立的 KycFlutterActivity，失败时改用浏览器打开
     */
    private void openKycPage(String kycUrl, String orderNo, String callbackUrl) {
        try {
            if (getActivity() != null) {
                // Only null gets the default callback built from the wallet base URL; an empty
                // string is passed through unchanged.
                String defaultCallback = callbackUrl != null ? callbackUrl : app.config.AppConfig.walletBaseUrl + "/#/card/Kyc";
                android.content.Intent intent = KycFlutterActivity
                        .createIntent(getActivity(), kycUrl, orderNo, defaultCallback);
                startActivity(intent);
                Log.d("FinanceFlutter", "【KYC】已启动 KycFlutterActivity");
            }
        } catch (Exception e) {
            Log.e("FinanceFlutter", "【KYC】打开 KYC Activity 失败: " + e.getMessage());
            // If launching the KYC activity throws, the same URL opens in an external browser
            // instead.
            openUrlInBrowser(kycUrl);
        }
    }

    /**
     * 打开 URL（使用浏览器）
     */
    private void openUrlInBrowser(String url) {
        try {
            android.content.Intent intent = new android.content.Intent(
                    android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse(url));
            // NEW_TASK lets the intent start from a context that may not be an activity.
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without a context the intent is dropped and nothing is reported back.
            if (getContext() != null) {
                getContext().startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("FinanceFlutter", "【OpenUrl】打开浏览器失败: " + e.getMessage());
        }
    }

    /**
     * 启动扫码页面（通过权限检查）
     */
    private void startScanner(MethodChannel.Result result) {
        // The reply is stored before the permission request because the grant or denial callback
        // may run later and must find it.
        if (getActivity() == null) {
            result.error("NO_ACTIVITY", "Activity 不存在", null);
            return;
        }
        // 保存回调，待扫码结果回来时使用
        pendingScanResult = result;
        // The first callback runs when the permission is granted and the second when it is denied;
        // each answers or hands on the stored reply.
        PermissionHelper.requestPermission(getActivity(), this::onScanLaunched, this::onScanDenied);
    }

    /**
     * A denied permission replies success with null, the same answer as a cancelled scan, so Dart
     * handles both alike.
     */
    private void onScanDenied(Observable o, Object arg) {
        Log.d("FinanceFlutter", "【扫码】相机权限被拒绝");
        if (pendingScanResult != null) {
            pendingScanResult.success(null);
            pendingScanResult = null;
        }
    }

    private void onScanLaunched(Observable o, Object arg) {
        try {
            Intent intent = ActivityIntents.createQRCodeScanIntent(getActivity());
            // Started from the fragment so the result comes back to this fragment's
            // onActivityResult with REQUEST_RECEIVE.
            startActivityForResult(intent, REQUEST_RECEIVE);
            Log.d("FinanceFlutter", "【扫码】已从 Fragment 启动扫码页面");
        } catch (Exception e) {
            Log.w("FinanceFlutter", "【扫码】启动扫码页面失败", e);
            if (pendingScanResult != null) {
                pendingScanResult.error("SCAN_ERROR", "无法打开扫码页面", e.getMessage());
                pendingScanResult = null;
            }
        }
    }

    /**
     * 选择图片：调用系统图库或拍照
     */
    private void pickImage(MethodCall call, MethodChannel.Result result) {
        // Only one pick may be open at a time, because a single field holds its reply; a second
        // request gets PICK_IN_PROGRESS.
        if (getActivity() == null) {
            result.error("NO_ACTIVITY", "Activity 不存在", null);
            return;
        }
        if (pendingPickResult != null) {
            result.error("PICK_IN_PROGRESS", "已有图片选择任务进行中", null);
            return;
        }

        // Only "camera" opens the camera; null, "gallery" or any other value opens the gallery.
        String source = call.argument("source");
        if (source == null) {
            source = "gallery";
        }
        // Stored before launching so onActivityResult can answer; each failure path below clears
        // it again.
        pendingPickResult = result;

        try {
            if ("camera".equals(source)) {
                // The camera writes straight into this temp file, which onActivityResult later
                // checks for existence.
                cameraImagePath = ImageTempDir.createTempImageFile();
                if (cameraImagePath == null) {
                    clearPendingPick();
                    result.error("PICK_IMAGE_FAILED", "创建相机图片临时文件失败", null);
                    return;
                }
                // The file is shared with the camera app as a provider URI rather than a raw path.
                Uri uri = FileUriProvider.getUri(getActivity(), new File(cameraImagePath));
                ImagePickerLauncher.launchCamera(getActivity(), PICK_IMAGE_CAMERA, uri);
            } else {
                ImagePickerLauncher.launchGallery(getActivity(), PICK_IMAGE_PHOTO);
            }
        } catch (Exception e) {
            // A launch failure clears both pending fields, so a later pickImage is not refused as
            // still in progress.
            clearPendingPick();
            result.error("PICK_IMAGE_FAILED", "打开图片选择失败: " + e.getMessage(), null);
        }
    }

    /**
     * Clearing both fields together ends a pick; every outcome goes through here.
     */
    private void clearPendingPick() {
        pendingPickResult = null;
        cameraImagePath = null;
    }

    /**
     * Replies only if a pick is still pending, then always clears the state.
     */
    private void deliverPickError(String message) {
        if (pendingPickResult != null) {
            pendingPickResult.error("PICK_IMAGE_FAILED", message, null);
        }
        clearPendingPick();
    }

    /** 图片选择返回后，若处于全屏状态则重新隐藏底部导航栏 */
    private void applyFullscreenNavState() {
        // Uses the same steps as the scan-return handling so both paths leave the bottom bar
        // hidden with dark icons.
        if (fullscreen && navigationListener != null) {
            navigationListener.setNavigationBarVisible(false);
            navigationListener.setNavigationBarLightIcons(false);
        }
    }

    /**
     * Mirrors deliverPickError but replies with the file path on success.
     */
    private void deliverPickedImage(String path) {
        if (pendingPickResult != null) {
            pendingPickResult.success(path);
        }
        clearPendingPick();
    }

    /**
     * 保存 SharedPreferences 值
     * @param key 键
     * @param value 值
     * @param type 类型：bool, int, double, string
     * @return 是否保存成功
     */
    private boolean savePreference(String key, Object value, String type) {
        // Without a context or key nothing is written and false is returned.
        if (getContext() == null || key == null) return false;

        try {
            // Values live in a separate preferences file, so these keys never mix with the app's
            // other stored settings.
            android.content.SharedPreferences prefs =
                getContext().getSharedPreferences("flutter_prefs", android.content.Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor editor = prefs.edit();

            // A value of the wrong type, or null for bool, int or double, throws during the cast
            // or unboxing and ends in the catch, which returns false.
            if ("bool".equals(type)) {
                editor.putBoolean(key, (Boolean) value);
            } else if ("int".equals(type)) {
                editor.putInt(key, ((Number) value).intValue());
            } else if ("double".equals(type)) {
                // Doubles are stored as floats, so precision is lost; 0.1 is read back as
                // 0.10000000149011612.
                editor.putFloat(key, ((Number) value).floatValue());
            } else if ("string".equals(type)) {
                editor.putString(key, (String) value);
            } else {
                // 默认作为字符串处理
                editor.putString(key, value != null ? value.toString() : null);
            }

            // commit writes synchronously and returns whether the write succeeded, which is the
            // value Dart receives.
            return editor.commit();
        } catch (Exception e) {
            Log.e("FinanceFlutter", "保存 SharedPreferences 失败: " + key, e);
            return false;
        }
    }

    /**
     * 读取 SharedPreferences 值
     * @param key 键
     * @param defaultValue 默认值
     * @param type 类型：bool, int, double, string
     * @return 读取到的值，不存在则返回默认值
     */
    private Object readPreference(String key, Object defaultValue, String type) {
        // Missing context or key returns the caller's default without touching storage.
        if (getContext() == null || key == null) return defaultValue;

        try {
            android.content.SharedPreferences prefs =
                getContext().getSharedPreferences("flutter_prefs", android.content.Context.MODE_PRIVATE);

            if ("bool".equals(type)) {
                // Without a default, a missing bool reads as true, while a missing int reads 0, a
                // missing double 0.0 and a missing string null.
                return prefs.getBoolean(key, defaultValue != null ? (Boolean) defaultValue : true);
            } else if ("int".equals(type)) {
                return prefs.getInt(key, defaultValue != null ? ((Number) defaultValue).intValue() : 0);
            } else if ("double".equals(type)) {
                // The stored float is widened back to double for Dart, still carrying the float
                // rounding from savePreference.
                return (double) prefs.getFloat(key, defaultValue != null ? ((Number) defaultValue).floatValue() : 0f);
            } else if ("string".equals(type)) {
                return prefs.getString(key, defaultValue != null ? (String) defaultValue : null);
            } else {
                // Unknown types read a string, matching savePreference storing them as toString
                // text; a key stored under another type throws and gives the default.
                return prefs.getString(key, defaultValue != null ? defaultValue.toString() : null);
            }
        } catch (Exception e) {
            Log.e("FinanceFlutter", "读取 SharedPreferences 失败: " + key, e);
            // Any read failure, including a stored value of a different type, returns the caller's
            // default instead of an error.
            return defaultValue;
        }
    }

    /**
     * 检查应用更新
     * 调用服务器接口获取最新版本信息，与本地版本对比
     */
    private void checkAppUpdate(final MethodChannel.Result result) {
        // 在后台线程执行网络请求
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // A new single-thread executor is made for each check and passed along so the worker can
        // shut it down when it finishes.
        executor.execute(() -> fetchAppUpdateInfo(result, executor));

    }

    /**
     * [checkAppUpdate] 后台线程主体：请求更新接口并回主线程回调结果。
     * @param executor 请求结束后关闭的线程池
     */
    private void fetchAppUpdateInfo(MethodChannel.Result result, ExecutorService executor) {
        // The local version code is sent as text, and the server's answer decides whether an
        // update is needed.
        try {
            // 以本地版本号请求服务端版本信息
            com.selvanor.framework.dto.DataFromServer dataFromServer =
                    com.selsatec.chat.network.http.HttpRestHelper.postRaw(
                            String.valueOf(LoginHelper.getVersionCode())
                    );

            // 检查请求是否成功
            boolean isSuccess = dataFromServer.isSuccess();
            // A failed request is reported as check_failed with the server's return value as the
            // message when there is one.
            if (!isSuccess) {
                Log.w("FinanceFlutter", "【检查更新】接口失败: success=false");
                final Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("status", "check_failed");
                resultMap.put("message", dataFromServer.getReturnValue() != null
                    ? dataFromServer.getReturnValue().toString() : "请求失败");

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> result.success(resultMap));
                }
                return;
            }

            // 获取返回的 JSON 字符串
            Object returnValue = dataFromServer.getReturnValue();
            // A successful request with no body is still treated as a failed check.
            if (returnValue == null) {
                Log.w("FinanceFlutter", "【检查更新】返回值为空");
                final Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("status", "check_failed");
                resultMap.put("message", "服务端返回为空");

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> result.success(resultMap));
                }
                return;
            }

            // The body is parsed with Gson into the update DTO; malformed JSON throws and ends in
            // the catch as check_failed.
            String jsonStr = returnValue.toString();
            com.selvanor.chat.common.dto.AutoUpdateInfoFromServer updateInfo =
                    new com.google.gson.Gson().fromJson(jsonStr, com.selvanor.chat.common.dto.AutoUpdateInfoFromServer.class);

            // 获取本地版本信息
            String localVersionName = LoginHelper.getVersionName();
            int localVersionCode = LoginHelper.getVersionCode();

            // 获取服务器版本号（兼容空值）
            String serverVersionCode = updateInfo.getLatestClientAPKVercionCode();
            // A missing, blank or "0" server version is replaced by the local code, so Dart never
            // sees an empty server version.
            if (serverVersionCode == null || serverVersionCode.trim().isEmpty() || "0".equals(serverVersionCode.trim())) {
                serverVersionCode = String.valueOf(localVersionCode);
            } else {
                serverVersionCode = serverVersionCode.trim();
            }

            // 构建返回结果
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("localName", localVersionName);
            resultMap.put("localCode", localVersionCode);
            resultMap.put("serverName", serverVersionCode);
            resultMap.put("serverCode", serverVersionCode);

            // Whether an update is needed comes from the server's own flag, not from comparing the
            // two version codes here.
            if (updateInfo.isNeedUpdate()) {
                // 有新版本
                resultMap.put("status", "need_update");
                resultMap.put("updateUrl", updateInfo.getLatestClientAPKURL() != null ? updateInfo.getLatestClientAPKURL() : "");
                resultMap.put("fileSize", updateInfo.getLatestClientAPKFileSize());
                resultMap.put("description", "");
                Log.d("FinanceFlutter", "【检查更新】发现新版本: " + serverVersionCode);
            } else {
                // 已是最新版本
                resultMap.put("status", "already_latest");
                Log.d("FinanceFlutter", "【检查更新】已是最新版本: " + localVersionName + " (" + localVersionCode + ")");
            }

            // 在主线程返回结果
            if (getActivity() != null) {
                // The reply is posted to the main thread because this runs on the executor thread.
                getActivity().runOnUiThread(() -> result.success(resultMap));
            }

        } catch (Exception e) {
            Log.e("FinanceFlutter", "【检查更新】异常: " + e.getMessage(), e);
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("status", "check_failed");
            resultMap.put("message", e.getMessage() != null ? e.getMessage() : "未知错误");

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> result.success(resultMap));
            }
        } finally {
            // Shutting down in finally releases the worker thread on every path, including
            // exceptions.
            executor.shutdown();
        }
    }

    /**
     * 安装本地 APK 文件
     */
    private boolean installLocalApk(String filePath) {
        // A missing activity, path or file returns false before any installer is started.
        if (getActivity() == null || filePath == null || filePath.isEmpty()) {
            Log.w("FinanceFlutter", "【版本】安装本地 APK 失败: 参数无效");
            return false;
        }

        try {
            // 移除 file:// 前缀（如果有）
            if (filePath.startsWith("file://")) {
                filePath = filePath.substring(7);
            }

            // A directory at that path is rejected, as well as a missing file.
            File apkFile = new File(filePath);
            if (!apkFile.exists() || !apkFile.isFile()) {
                Log.w("FinanceFlutter", "【版本】安装本地 APK 失败: 文件不存在 " + filePath);
                return false;
            }

            // 直接安装 APK（使用公共工具方法）
            boolean success = FileUriProvider.installApk(getActivity(), apkFile.getAbsolutePath());
            // True means only that the installer was launched, not that installation finished.
            Log.d("FinanceFlutter", "【版本】安装本地 APK: " + (success ? "已拉起安装器" : "拉起失败"));
            return success;

        } catch (Exception e) {
            Log.e("FinanceFlutter", "【版本】安装本地 APK 异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 执行登出，跳转到登录页面
     */
    private void performLogout() {
        // Without a context nothing is cleared and logout is never started.
        if (getContext() == null) {
            return;
        }
        Log.d("FinanceFlutter", "【退出】开始执行退出登录...");
        // 清除本地 Token
        TokenManager.getInstance().clear();
        // Tokens are cleared before the shared logout runs, so token reads made during logout
        // already find them gone.
        Log.d("FinanceFlutter", "【退出】已清除 NovaWallet Token");

        // 使用统一的 LoginHelper 登出方法
        LoginHelper.logout(
                MyApplication.getInstance(),
                false,
                this::navigateToLoginAfterLogout);
    }

    /**
     * 退出后跳转到 Flutter 登录页面
     * 
     * @param observable 观察对象
     * @param data 关联数据
     */
    private void navigateToLoginAfterLogout(java.util.Observable observable, Object data) {
        // 禁用自动登录（确保下次启动不会自动登录）
        PreferencesToolkits.setAutoLogin(getContext(), false);

        // 跳转到登录页面
        Context app = MyApplication.getInstance();
        // The application context is used because the fragment may no longer be attached when the
        // logout callback runs.
        android.content.Intent intent = LoginFlutterActivity.createIntent(app);
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
            | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Starting from a non-activity context requires NEW_TASK, and CLEAR_TASK drops the old
        // screens so back cannot return to them.
        app.startActivity(intent);
        Log.d("FinanceFlutter", "【退出】已跳转到 Flutter 登录页面");
    }
}
