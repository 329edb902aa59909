/*
 * Embeds the Flutter mall screen in a fragment and connects it to the native app over one method
 * channel. Host calls such as setHomeTab and requestOpenMallOnly can arrive before the engine
 * exists, so they are stored and sent once configureFlutterEngine creates the channel. Calls from
 * Flutter go through handleMethodCall, which answers token and user queries, opens other screens,
 * tracks fullscreen state and starts two deferred tasks. Image picks finish in onActivityResult,
 * and DApp payments run on a worker thread and reply on the main thread. The fullscreen flag is
 * shared by the channel handler, onActivityResult and handleBackPressed.
 */
package com.selsatec.chat.logic.discover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.selsatec.chat.MyApplication;

import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.config.AppConfig;
import app.finance.FinanceChannelHelper;
import app.finance.TokenManager;
import app.chat.paste.ImageTempDir;
import media.FileUriProvider;
import media.ImagePickerLauncher;
import media.SdkVersion;
import media.UriCopier;
import media.UriFileResolver;
import modules.FlutterModuleLauncher;
import app.chat.util.CommonUtils;

import org.json.JSONObject;

/**
 * Hosts the mall Flutter UI on the "com.selsatec.chat/mall" channel. Native calls made before the
 * engine is configured (home tab, openMallOnly) are remembered and replayed in
 * configureFlutterEngine.
 */
public class MallFlutterFragment extends FlutterFragment {

    /**
     * Request codes given to the camera and gallery launchers. onActivityResult returns early for
     * any other code, so results meant for other launches in the host are left alone.
     */
    private static final int REQ_CAMERA = 23001;
    private static final int REQ_GALLERY = 23002;
    /**
     * Set and cleared only by Flutter's enterFullscreen and exitFullscreen calls.
     * applyFullscreenState reads it when the picker returns, and handleBackPressed reads it to
     * decide whether Flutter gets the back key.
     */
    private boolean fullscreen = false;
    private FullscreenListener fullscreenListener;
    /**
     * Stays null until configureFlutterEngine runs. Every native-to-Flutter call checks it first,
     * and the home tab and openMallOnly requests are held back until it is set.
     */
    private MethodChannel methodChannel;
    /**
     * Holds the channel reply for the single image pick in flight. A non-null value means a pick
     * is running, so pickImage refuses a second one. It is cleared together with cameraImagePath.
     */
    private MethodChannel.Result pendingPickResult;
    /**
     * Path of the temp file the camera app writes into. It only has meaning while a camera pick is
     * pending.
     */
    private String cameraImagePath;

    /**
     * Implemented by the host to show or hide the system bars. It is optional, and every use
     * checks it for null.
     */
    public interface FullscreenListener {
        void setStatusBarHidden(boolean hidden);
        void setNavigationBarHidden(boolean hidden);
    }

    public static MallFlutterFragment newInstance() {
        return new MallFlutterFragment();
    }

    @Override
    public io.flutter.embedding.android.TransparencyMode getTransparencyMode() {
        // 商城 fragment 使用不透明背景
        return io.flutter.embedding.android.TransparencyMode.opaque;
    }

    // 使用 TextureView 渲染
    @Override
    public io.flutter.embedding.android.RenderMode getRenderMode() {
        return io.flutter.embedding.android.RenderMode.texture;
    }

    /**
     * Last tab index the host asked for. Zero counts as the default, so configureFlutterEngine
     * only sends a non-zero value. getInitialHomeTab returns the stored value whenever Flutter
     * asks for it.
     */
    private int homeTabIndex = 0;

    // 待发送 openMallOnly 的标志：channel 未就绪时先记下，configureFlutterEngine 中补发。
    private boolean pendingOpenMallOnly = false;

    /**
     * Native 主动要求打开商城视图（mall-only mode）。
     *
     * - 如果 channel 已就绪：立即 dispatch
     * - 如果 channel 未就绪：等 configureFlutterEngine 完成后自动 dispatch
     */
    public void requestOpenMallOnly() {
        // The flag is set before dispatching. If the channel is still null, configureFlutterEngine
        // finds the flag later and sends the call then.
        pendingOpenMallOnly = true;
        dispatchOpenMallOnly();
    }

    private void dispatchOpenMallOnly() {
        // Sends nothing when there is no channel or no pending request, and in that case the flag
        // keeps its value.
        if (methodChannel == null || !pendingOpenMallOnly) return;
        try {
            methodChannel.invokeMethod("openMallOnly", null);
            // The flag is cleared only after invokeMethod returns without throwing. If the call
            // throws, the flag stays true and the next dispatchOpenMallOnly call sends it again.
            pendingOpenMallOnly = false;
            Log.d("MallFlutter", "openMallOnly dispatched");
        } catch (Exception e) {
            Log.w("MallFlutter", "openMallOnly dispatch failed: " + e.getMessage());
        }
    }

    /**
     * 设置 Flutter home 默认显示哪个 tab。channel 已就绪时立即通知 Flutter，
     * 否则在 configureFlutterEngine 中补发（仅当 index 非 0）。
     */
    public void setHomeTab(int index) {
        // The index is stored even when it is sent right away, so getInitialHomeTab and a later
        // engine setup both see the newest value.
        this.homeTabIndex = index;
        // Without a channel nothing is sent here. For example, setHomeTab(2) before the engine
        // starts stores 2, and configureFlutterEngine then sends setHomeTab with index 2. An early
        // setHomeTab(0) is never sent.
        if (methodChannel != null) {
            try {
                java.util.Map<String, Object> args = new java.util.HashMap<>();
                args.put("index", index);
                methodChannel.invokeMethod("setHomeTab", args);
                Log.d("MallFlutter", "setHomeTab dispatched index=" + index);
            } catch (Exception e) {
                Log.w("MallFlutter", "setHomeTab dispatch failed: " + e.getMessage());
            }
        }
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setFullscreenListener(FullscreenListener listener) {
        this.fullscreenListener = listener;
    }

    /**
     * Runs once the engine exists. The channel has to be created before the two replays below,
     * because both of them check methodChannel.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        methodChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.selsatec.chat/mall");
        // Every Flutter call on this channel name is routed to handleMethodCall.
        methodChannel.setMethodCallHandler(this::handleMethodCall);

        // channel 就位后补发之前记下的 home tab。
        if (homeTabIndex != 0) {
            try {
                java.util.Map<String, Object> args = new java.util.HashMap<>();
                args.put("index", homeTabIndex);
                methodChannel.invokeMethod("setHomeTab", args);
                Log.d("MallFlutter", "setHomeTab post-engine dispatch index=" + homeTabIndex);
            } catch (Exception e) {
                Log.w("MallFlutter", "setHomeTab post-engine dispatch failed: " + e.getMessage());
            }
        }

        // 补发 channel 未就绪时记下的 openMallOnly。
        dispatchOpenMallOnly();

        // 为该 engine 注册 FinanceChannelHelper 的通道
        FinanceChannelHelper.registerChannel(flutterEngine, this::getPluginContext, null);
    }

    /**
     * All three suppliers return getContext(), which is null while the fragment is detached. They
     * are handed to FinanceChannelHelper as method references, so the context is looked up each
     * time they are called.
     */
    private Context getPluginContext() { return getContext(); }
    private Context getAuthTokenContext() { return getContext(); }
    private Context getRefreshTokenContext() { return getContext(); }

    /**
     * Chooses the branch by method name and answers unknown names with notImplemented. Most
     * branches answer at once. pickImage and requestDappPayment keep the result and answer it
     * later, from onActivityResult or from the payment thread.
     */
    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "getAuthToken": {
                // The token lookup is done by FinanceChannelHelper, and a null token is passed to
                // Flutter unchanged. The log records only whether the token is present and its
                // length.
                String token = FinanceChannelHelper.resolveAuthToken(this::getAuthTokenContext);
                Log.d("MallFlutter", "【商城Token】返回 token: " + (token != null ? "有值(长度:" + token.length() + ")" : "null"));
                result.success(token);
                break;
            }
            case "getRefreshToken": {
                String rt = FinanceChannelHelper.resolveRefreshToken(this::getRefreshTokenContext);
                Log.d("MallFlutter", "【商城Token】返回 refreshToken: " + (rt != null ? "有值(长度:" + rt.length() + ")" : "null"));
                result.success(rt);
                break;
            }
            case "getUserInfo": {
                // The map is returned in every case. It stays empty when the context or the
                // current user is missing or when an exception is thrown, so Flutter gets an empty
                // map instead of an error.
                Map<String, Object> userInfo = new HashMap<>();
                try {
                    if (getContext() != null) {
                        com.selvanor.chat.http.logic.dto.UserEntity user = MyApplication.getInstance(getContext()).getAppHelper().getCurrentUser();
                        if (user != null) {
                            // A null uid or nickname is sent as an empty string.
                            String uid = user.getUser_uid() != null ? user.getUser_uid() : "";
                            userInfo.put("uid", uid);
                            userInfo.put("nickname", user.getNickname() != null ? user.getNickname() : "");
                            // 头像 URL：user_uid 非空时拼下载地址，空时传空串
                            if (!uid.isEmpty()) {
                                // For example, uid "u1" gives the configured base followed by
                                // "?action=ad&user_uid=u1&enforceDawnload=1". The same string is
                                // stored under both "avatarUrl" and "avatar".
                                String avatarUrl = AppConfig.userAvatarDownloadUrl
                                        + "?action=ad&user_uid=" + uid + "&enforceDawnload=1";
                                userInfo.put("avatarUrl", avatarUrl);
                                userInfo.put("avatar", avatarUrl);  // alias
                                Log.d("MallFlutter", "【商城】getUserInfo uid=" + uid);
                            } else {
                                userInfo.put("avatarUrl", "");
                                userInfo.put("avatar", "");
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("MallFlutter", "【商城】getUserInfo 失败", e);
                }
                result.success(userInfo);
                break;
            }
            case "openDappFlutter": {
                try {
                    Map<String, Object> inner = new HashMap<>();
                    // The arguments are copied into a new map only when they are a Map. Any other
                    // value leaves the map empty, which then fails with NO_ROUTE.
                    if (call.arguments instanceof Map) {
                        inner.putAll((Map<String, Object>) call.arguments);
                    }
                    // module_route can be any object and is turned into text with toString. A null
                    // or empty route answers NO_ROUTE, and the launcher is never called.
                    Object routeObj = inner.get("module_route");
                    String route = routeObj == null ? null : routeObj.toString();
                    if (route == null || route.isEmpty()) {
                        result.error("NO_ROUTE", "module_route 为空", null);
                        break;
                    }
                    if (getContext() == null) {
                        result.error("NO_CONTEXT", "Fragment context is null", null);
                        break;
                    }
                    // The whole argument map, route included, goes to the launcher. A false return
                    // means the route has no module and is answered with MODULE_NOT_FOUND.
                    boolean opened = FlutterModuleLauncher.open(getContext(), route, inner);
                    if (opened) {
                        result.success(null);
                    } else {
                        Log.w("MallFlutter", "[DApp] Flutter 原生模块未注册 route=" + route);
                        result.error("MODULE_NOT_FOUND",
                                "Flutter 原生模块未集成进当前 App：" + route, null);
                    }
                } catch (Exception e) {
                    Log.e("MallFlutter", "[DApp] openDappFlutter 失败", e);
                    result.error("OPEN_FAILED", e.getMessage(), null);
                }
                break;
            }
            case "openDappWeb": {
                try {
                    Map<String, Object> inner = new HashMap<>();
                    if (call.arguments instanceof Map) {
                        inner.putAll((Map<String, Object>) call.arguments);
                    }
                    // The arguments are turned into a JSON object string, which is "{}" when they
                    // are not a map, and passed to the DApp web activity.
                    String itemJson = new org.json.JSONObject(inner).toString();
                    if (getContext() != null) {
                        com.selsatec.chat.logic.discover.dapp.DappWebFlutterActivity.launch(getContext(), itemJson);
                        result.success(null);
                    } else {
                        result.error("NO_CONTEXT", "Fragment context is null", null);
                    }
                } catch (Exception e) {
                    Log.e("MallFlutter", "[DApp] openDappWeb 失败", e);
                    result.error("OPEN_FAILED", e.getMessage(), null);
                }
                break;
            }
            // Both fullscreen calls update the shared flag and pass a fixed pair of values to the
            // listener, if one is set. The flag later controls applyFullscreenState and
            // handleBackPressed.
            case "enterFullscreen":
                fullscreen = true;
                if (fullscreenListener != null) {
                    fullscreenListener.setStatusBarHidden(false);
                    fullscreenListener.setNavigationBarHidden(false);
                }
                result.success(null);
                break;
            case "exitFullscreen":
                fullscreen = false;
                if (fullscreenListener != null) {
                    fullscreenListener.setStatusBarHidden(true);
                    fullscreenListener.setNavigationBarHidden(true);
                }
                result.success(null);
                break;
            case "pickImage": {
                pickImage(call, result);
                break;
            }
            case "requestDappPayment":
                // 第三方 DApp 支付：校验参数后在后台线程向服务端发起扣款
                handleDappPaymentRequest(call, result);
                break;
            // Returns the configured open-platform base URL as it is.
            case "getOpenPlatformRootUrl":
                result.success(AppConfig.openBaseUrl);
                break;
            case "openVideoLiveRoom": {
                // arguments 原样透传给 VideoLiveRoomFlutterActivity
                android.util.Log.d("MallFlutter", "【商城】openVideoLiveRoom");
                // requireContext throws IllegalStateException when the fragment is not attached,
                // unlike the getContext null checks in the branches above.
                com.selsatec.chat.logic.meeting.VideoLiveRoomFlutterActivity.start(requireContext(), call.arguments);
                result.success(null);
                break;
            }
            case "openVoiceRoom": {
                // arguments 复制后透传给 VoiceRoomFlutterActivity
                java.util.HashMap<String, Object> args = new java.util.HashMap<>((java.util.Map<String, Object>) call.arguments);
                android.util.Log.d("MallFlutter", "【商城】openVoiceRoom keys=" + args.keySet());
                com.selsatec.chat.logic.meeting.VoiceRoomFlutterActivity.start(requireContext(), args);
                result.success(null);
                break;
            }
            // Lets Flutter read the stored tab at startup, in addition to the setHomeTab calls
            // that native pushes.
            case "getInitialHomeTab":
                result.success(homeTabIndex);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Starts a camera or gallery pick and keeps result in pendingPickResult so that
     * onActivityResult can answer it. The pick is refused when there is no activity or when
     * another pick is still pending.
     */
    private void pickImage(MethodCall call, MethodChannel.Result result) {
        if (getActivity() == null) {
            result.error("NO_ACTIVITY", "Activity 不存在", null);
            return;
        }
        if (pendingPickResult != null) {
            result.error("PICK_IN_PROGRESS", "已有图片选择任务进行中", null);
            return;
        }

        // Any source other than "camera", including a missing one, opens the gallery.
        String source = call.argument("source");
        if (source == null) {
            source = "gallery";
        }

        // The result is stored before launching so that onActivityResult can find it. Each failure
        // before the launch clears it again, so later picks are not blocked.
        pendingPickResult = result;
        try {
            if ("camera".equals(source)) {
                // The camera writes into a new temp file and its path is kept. FileUriProvider
                // turns that file into the URI handed to the camera app.
                cameraImagePath = ImageTempDir.createTempImageFile();
                if (cameraImagePath == null) {
                    clearPendingPick();
                    result.error("PICK_IMAGE_FAILED", "创建相机图片临时文件失败", null);
                    return;
                }
                Uri cameraUri = FileUriProvider.getUriForFile(getActivity(), new File(cameraImagePath));
                ImagePickerLauncher.launchCamera(getActivity(), REQ_CAMERA, cameraUri);
                return;
            }
            ImagePickerLauncher.launchGallery(getActivity(), REQ_GALLERY);
        } catch (Exception e) {
            clearPendingPick();
            result.error("PICK_IMAGE_FAILED", "打开图片选择失败: " + e.getMessage(), null);
        }
    }

    /**
     * Resets both pick fields. It runs after every answered pick and after every failed launch.
     */
    private void clearPendingPick() {
        pendingPickResult = null;
        cameraImagePath = null;
    }

    /**
     * Sends the error only if a reply is still pending, then clears the pick state so the reply is
     * used at most once.
     */
    private void failPendingPick(String message) {
        if (pendingPickResult != null) {
            pendingPickResult.error("PICK_IMAGE_FAILED", message, null);
        }
        clearPendingPick();
    }

    /**
     * Sends the file path to Flutter, then clears the pick state the same way failPendingPick
     * does.
     */
    private void completePendingPick(String path) {
        if (pendingPickResult != null) {
            pendingPickResult.success(path);
        }
        clearPendingPick();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two picker request codes are handled here, and everything else returns right
        // after the super call.
        if (requestCode != REQ_CAMERA && requestCode != REQ_GALLERY) {
            return;
        }

        // Reapplies the bar settings on return from the picker. This runs before the pending
        // check, so it also happens when no pick is pending.
        applyFullscreenState();

        // A null reply means there is nothing left to answer, for example after the pick was
        // already cleared.
        if (pendingPickResult == null) {
            return;
        }
        // Any result code other than RESULT_OK, cancel included, fails the pick.
        if (resultCode != Activity.RESULT_OK) {
            failPendingPick("用户取消选择图片");
            return;
        }

        try {
            if (requestCode == REQ_CAMERA) {
                // Camera success is judged only by whether the temp file exists. The returned
                // intent is not used.
                if (cameraImagePath != null && new File(cameraImagePath).exists()) {
                    completePendingPick(cameraImagePath);
                } else {
                    failPendingPick("拍照文件不存在");
                }
                return;
            }

            if (data == null || data.getData() == null) {
                failPendingPick("未获取到相册图片");
                return;
            }

            Uri uri = data.getData();
            // On Android Q and later, the gallery URI is copied into a new temp file and that path
            // is returned. Earlier versions resolve the URI to an existing file and return its
            // path.
            if (SdkVersion.isQOrLater()) {
                String path = ImageTempDir.createTempImageFile();
                if (path == null) {
                    failPendingPick("创建临时文件失败");
                    return;
                }
                File output = new File(path);
                boolean ok = UriCopier.copy(uri, output);
                if (!ok || !output.exists()) {
                    failPendingPick("复制相册图片失败");
                    return;
                }
                completePendingPick(output.getAbsolutePath());
                return;
            }

            File selectedFile = UriFileResolver.resolve(getActivity(), uri);
            if (selectedFile == null || !selectedFile.exists()) {
                failPendingPick("解析相册图片失败");
                return;
            }
            completePendingPick(selectedFile.getAbsolutePath());
        } catch (Exception e) {
            // Any exception becomes a pick failure, so the stored reply is answered and the pick
            // state is cleared.
            failPendingPick("处理图片失败: " + e.getMessage());
        }
    }

    /**
     * Acts only in fullscreen with a listener set, and sends the same values as the
     * enterFullscreen branch.
     */
    private void applyFullscreenState() {
        if (!fullscreen || fullscreenListener == null) {
            return;
        }
        fullscreenListener.setStatusBarHidden(false);
        fullscreenListener.setNavigationBarHidden(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 根 view 使用不透明白底
        view.setBackgroundColor(android.graphics.Color.WHITE);
        // Runs after the view exists, because it needs the activity window and quietly returns if
        // that window is missing.
        configureSystemBars();
    }

    /**
     * 显式配置导航栏：不透明白底 + 深色图标。
     */
    private void configureSystemBars() {
        if (getActivity() == null) return;
        android.view.Window window = getActivity().getWindow();
        if (window == null) return;
        // The SDK level is read once. The checks against 29 and 30 below match Android Q and R.
        int sdk = Build.VERSION.SDK_INT;

        // 1) 由窗口绘制系统栏背景，并清除半透明导航栏
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        // 2) 不透明白底导航栏；Q+ 关闭系统强制对比度
        window.setNavigationBarColor(android.graphics.Color.WHITE);
        // setNavigationBarContrastEnforced exists only from API 29.
        if (sdk >= 29) window.setNavigationBarContrastEnforced(false);

        // 3) 导航栏深色图标；R+ 用 WindowInsetsController（appearance bit 值 = 0x10）
        if (sdk >= 30) {
            android.view.WindowInsetsController ctrl = window.getInsetsController();
            if (ctrl != null) {
                ctrl.setSystemBarsAppearance(
                        0x00000010, // APPEARANCE_LIGHT_NAVIGATION_BARS
                        0x00000010);
            }
        } else {
            // 更早版本用 legacy decorView flag
            android.view.View decor = window.getDecorView();
            // The current flags are read first and the light-navigation bit is added with OR, so
            // other flags already on the decor view are kept.
            int flags = decor.getSystemUiVisibility();
            flags |= android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            decor.setSystemUiVisibility(flags);
        }
    }

    /**
     * 全屏时把返回键交给 Flutter 处理；返回 true 表示已消费。
     */
    public boolean handleBackPressed() {
        // Back is consumed only in fullscreen with a live channel, and Flutter then receives
        // onBackPressed. A false return leaves back handling to the host.
        if (fullscreen && methodChannel != null) {
            methodChannel.invokeMethod("onBackPressed", null);
            return true;
        }
        return false;
    }

    /**
     * 把宿主 App 的语言切换通知给正在运行的 Flutter 商城（onLanguageChanged）。
     *
     * @param language 宿主新语言的语言码
     */
    public void notifyLanguageChanged(String language) {
        // Dropped without a trace before the engine is configured. Unlike the home tab, the
        // language is not stored to be sent later.
        if (methodChannel == null) return;
        java.util.Map<String, Object> args = new java.util.HashMap<>();
        args.put("language", language);
        methodChannel.invokeMethod("onLanguageChanged", args);
    }

    /**
     * 处理 Flutter 端的 requestDappPayment：校验参数后异步发起扣款，结果通过 replyPaymentResult 回执。
     */
    private void handleDappPaymentRequest(MethodCall call, MethodChannel.Result result) {
        // Every validation failure replies through replyPaymentResult with status FAILED instead
        // of result.error, so Flutter always receives a map.
        if (getActivity() == null) {
            replyPaymentResult(result, "FAILED", null, null, "Activity 不存在");
            return;
        }
        String orderId = call.argument("order_id");
        String clientId = call.argument("client_id");
        Object amountRaw = call.argument("amount");
        String currency = call.argument("currency");
        String subject = call.argument("subject");
        String applicationId = call.argument("application_id");
        String payPassword = call.argument("pay_password");

        // Failures caused by order_id itself carry no order_id in the reply. Every later failure
        // includes it.
        if (orderId == null || orderId.isEmpty()) {
            replyPaymentResult(result, "FAILED", null, null, "order_id 必填");
            return;
        }
        if (amountRaw == null) {
            replyPaymentResult(result, "FAILED", null, orderId, "amount 必填");
            return;
        }
        // 6 位数字密码前置校验
        if (payPassword == null || !payPassword.matches("\\d{6}")) {
            // Reached for null and for anything that is not exactly six digits. For example,
            // "123456" passes, while "12345" and "12a456" fail.
            replyPaymentResult(result, "FAILED", null, orderId, "支付密码格式错误");
            return;
        }
        // amount is taken with toString, so a number and a string are both accepted, and 12.5
        // becomes "12.5". An empty currency becomes USDT and an empty subject gets a fixed
        // default.
        final String amount = amountRaw.toString();
        final String finalCurrency = (currency == null || currency.isEmpty()) ? "USDT" : currency;
        final String finalSubject = (subject == null || subject.isEmpty()) ? "DApp 支付" : subject;

        // The log line leaves out the pay password.
        Log.i("MallFlutter", "[DApp] requestDappPayment 收到 / orderId=" + orderId + " amount=" + amount
                + " " + finalCurrency + " client=" + clientId + " app=" + applicationId);

        // Returns right away, and the reply comes later from the worker thread.
        startDappPaymentThread(orderId, amount, finalCurrency, finalSubject, clientId, payPassword, result);
        return;
    }

    /**
     * 在后台线程调服务端发起扣款，避免阻塞主线程。
     */
    private void startDappPaymentThread(String orderId, String amount, String finalCurrency,
                                        String finalSubject, String clientId, String payPassword,
                                        final MethodChannel.Result result) {
        // Each request gets its own new thread, named after the order id. For example, order "A1"
        // runs on "dapp-pay-A1".
        new Thread(() -> createDappPaymentOnServer(result, orderId, amount, finalCurrency,
                finalSubject, clientId, payPassword), "dapp-pay-" + orderId).start();
    }

    /**
     * 服务端扣款的网络调用。运行在 worker thread，完成后通过 replyPaymentResult 回执。
     */
    private void createDappPaymentOnServer(MethodChannel.Result result, String orderId,
                                           String amount, String finalCurrency, String finalSubject,
                                           String clientId, String payPassword) {
        // The uid and token lookups each turn an exception into null. A null uid is still sent to
        // the server, but a missing token ends the request.
        String tokenUid;
        try {
            tokenUid = CommonUtils.getCurrentUserUid();
        } catch (Exception ignore) {
            tokenUid = null;
        }
        String token;
        try {
            token = TokenManager.getInstance().getAccessToken();
        } catch (Exception ignore) {
            token = null;
        }
        final String uid = tokenUid;
        // A null or empty token, or the literal "N/A", counts as not logged in, and no server call
        // is made.
        if (token == null || token.isEmpty() || "N/A".equals(token)) {
            replyPaymentResult(result, "FAILED", null, orderId, "未登录 DrixPay 或 token 无效");
            return;
        }
        try {
            com.selvanor.framework.dto.DataFromServer dfs = com.selsatec.chat.network.http.HttpRestHelper
                    .createOpenPlatformPayment(orderId, amount, finalCurrency, finalSubject, uid, token,
                            payPassword, clientId);
            // A null response gives the network message. An unsuccessful response, or one with no
            // return value, gives a message that contains the server code.
            if (dfs == null || !dfs.isSuccess() || dfs.getReturnValue() == null) {
                String err = dfs == null ? "网络异常" : ("接口失败 code=" + dfs.getCode());
                Log.w("MallFlutter", "[DApp] createDappPayment 失败 / " + err);
                replyPaymentResult(result, "FAILED", null, orderId, err);
                return;
            }
            // The return value is parsed as JSON. A missing top-level code defaults to -1 and so
            // counts as a failure.
            JSONObject js = new JSONObject(dfs.getReturnValue().toString());
            // 错误态通过顶层 code != 0 + message 透传
            int code = js.optInt("code", -1);
            if (code != 0) {
                String msg = js.optString("message", "扣款失败");
                replyPaymentResult(result, "FAILED", null, orderId, msg);
                return;
            }
            // Success needs status SUCCESS, compared after upper-casing with Locale.ROOT, and a
            // non-empty trade_no. For example, {"code":0,"status":"success","trade_no":"T1"}
            // replies SUCCESS with T1, while SUCCESS with an empty trade_no replies FAILED.
            String tradeNo = js.optString("trade_no", "");
            String status = js.optString("status", "FAILED").toUpperCase(java.util.Locale.ROOT);
            if ("SUCCESS".equals(status) && !tradeNo.isEmpty()) {
                Log.i("MallFlutter", "[DApp] 扣款成功 / orderId=" + orderId + " tradeNo=" + tradeNo);
                replyPaymentResult(result, status, tradeNo, orderId, null);
            } else {
                replyPaymentResult(result, "FAILED", null, orderId,
                        js.optString("message", "支付成功凭证不完整"));
            }
        } catch (Exception e) {
            // Any exception, JSON parsing errors included, becomes a FAILED reply that carries the
            // order id.
            Log.e("MallFlutter", "[DApp] 扣款异常 / orderId=" + orderId, e);
            replyPaymentResult(result, "FAILED", null, orderId, "扣款异常: " + e.getMessage());
        }
    }

    /**
     * 构造支付结果 map 回执给 Flutter 端；有 Activity 时切到 UI 线程回调。
     */
    private void replyPaymentResult(MethodChannel.Result result, String status, String tradeNo,
                                    String orderId, String errorMessage) {
        // status is always present, while trade_no, order_id and message are added only when
        // non-null. For example, FAILED with order "A1" and message "x" gives {status: FAILED,
        // order_id: A1, message: x}.
        final java.util.Map<String, Object> reply = new java.util.HashMap<>();
        reply.put("status", status);
        if (tradeNo != null) reply.put("trade_no", tradeNo);
        if (orderId != null) reply.put("order_id", orderId);
        if (errorMessage != null) reply.put("message", errorMessage);
        // The activity is read once into a local variable, so the null check and the post below
        // use the same value.
        final Activity activity = getActivity();
        if (activity != null) {
            // Payment results arrive on the worker thread, so the reply is posted to the UI thread
            // while an activity exists. Without one, it is posted to the main looper.
            activity.runOnUiThread(() -> result.success(reply));
        } else {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> result.success(reply));
        }
    }
}
