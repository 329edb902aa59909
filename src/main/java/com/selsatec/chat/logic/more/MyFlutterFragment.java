/*
 * Hosts the Flutter UI of the "mine" tab inside a native fragment and answers the platform-channel
 * calls that UI makes. configureFlutterEngine registers the channels: a mine MethodChannel routed
 * to handleAppMethodCall, a finance tab bridge whose logout callback ends in logoutAndFinish, a
 * meeting MethodChannel routed to handleMeetingMethodCall, and a live-stream EventChannel whose
 * sink is handed to LiveStreamActivity. Slow work such as HTTP requests, file copies and hashing
 * runs on a single-thread executor or on short-lived threads, and most replies are posted back to
 * the main looper through mainHandler. Image picking, cropping and permission prompts span several
 * Android callbacks, so the pending Result, temp paths and mode flags live in fields between
 * handlePickImage, onRequestPermissionsResult and onActivityResult. Voice-room state (audioMuted,
 * meetingActive, inVoiceRoomSubPage) is shared by both channel handlers, the broadcast receiver
 * and the host's back-press and fullscreen hooks.
 */
package com.selsatec.chat.logic.more;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.finance.FinanceChannelHelper;
import app.finance.LoginHelper;
import app.finance.TokenManager;

import app.avatar.AvatarCache;
import app.config.AppComponents;
import app.config.AppConfig;
import app.contact.model.FriendListItem;
import chat.roster.UserLookupTask;
import app.chat.paste.FileDownloader;
import app.chat.util.ActivityIntents;
import app.chat.util.PreferencesToolkits;
import app.sleeptimer.AudioDuration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valsaza.webrtc.FlutterWebRTCPlugin;
import com.selsatec.android.widget.cropimage.CropImage;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.logic.main.GroupInviteFlutterActivity;
import com.selsatec.chat.logic.main.LoginFlutterActivity;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selsatec.chat.logic.meeting.LiveStreamActivity;
import com.selsatec.chat.logic.meeting.MeetingController;
import com.selsatec.chat.logic.meeting.MeetingInfo;
import com.selsatec.chat.logic.meeting.VideoLiveRoomFlutterActivity;
import com.selsatec.chat.logic.meeting.VoiceRoomFlutterActivity;
import com.selsatec.chat.logic.profile.ProfileHelper;
import com.selsatec.chat.logic.profile.photo.PhotoFiles;
import com.selsatec.chat.logic.profile.voice.VoiceUtils;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.network.http.HttpUploader;
import com.selvanor.chat.common.dto.AutoUpdateInfoFromServer;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.android.RenderMode;
import io.flutter.embedding.android.TransparencyMode;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jitsi.meet.sdk.BroadcastEvent;
import org.jitsi.meet.sdk.BroadcastIntentHelper;
import org.jitsi.meet.sdk.ParticipantInfo;
import org.jitsi.meet.sdk.ParticipantsService;

import app.core.ApkUpdater;
import media.BitmapSaver;
import media.FileUriProvider;
import media.SdkVersion;
import media.UriCopier;
import media.UriFileResolver;

import fileutil.FileUtils;

/**
 * 【我的】Tab 专用 FlutterFragment
 * <p>
 * 用于"我的"页面：
 * - 用户资料、相册、语音介绍、钱包余额
 * - 退出登录、版本检查
 * - 多人音视频 / 语音房 / 直播 channel
 */
public class MyFlutterFragment extends FlutterFragment {

    /** 语音房静音状态（跨线程可见） */
    public static volatile boolean audioMuted;

    /**
     * Inbound calls from the mine page arrive here, and the same channel carries outbound
     * onLanguageChanged and onBackPressed; it stays null until configureFlutterEngine runs, which
     * is why outbound users check it first.
     */
    private MethodChannel mineChannel;
    /**
     * Channel returned by FinanceChannelHelper.registerChannel; the helper gets a context supplier
     * and a logout action, and that action leads to logoutAndFinish.
     */
    private MethodChannel tabBridge;
    /**
     * Receives the meeting, voice-room and live-stream calls and is also used outbound for
     * onBackPressed, miniWindowTapped and onVoiceRoomEvent; callbacks copy it into a local before
     * use so a later reassignment cannot change the channel mid-call.
     */
    private MethodChannel meetingChannel;

    /**
     * Supplied by the host; every use is null-guarded, and in this file each setFullscreen
     * argument is the negation of inVoiceRoomSubPage.
     */
    private FullscreenControlListener fullscreenListener;
    /**
     * Both openUserProfile and openAvatarEditor call onProfileRequested on this listener; with no
     * listener set, those calls still reply null.
     */
    private ProfileRequestListener profileListener;

    /** 当前是否在子页面 */
    private boolean inVoiceRoomSubPage = false;
    /** 是否有活跃的语音房会话 */
    private boolean meetingActive = false;
    /** 语音房事件接收器 */
    private BroadcastReceiver voiceRoomReceiver = null;

    /**
     * Flutter expects MethodChannel results and invokeMethod calls on the platform main thread, so
     * every background worker posts its reply through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so profile edits, uploads, media listings and wallet queries run one at a
     * time in submission order; onDestroy shuts it down.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    /**
     * Absolute path of the shared temp image file built in handlePickImage; camera output, copied
     * gallery images and crop output are all written to this one path.
     */
    private String tempImagePath;
    /**
     * Content URI for tempImagePath, handed to the camera app as its output target and reused as
     * the crop source after a photo is taken.
     */
    private Uri tempImageUri;
    /**
     * True only when the pick call passed crop exactly as Boolean true; onActivityResult reads it
     * to decide between starting a crop and replying straight away.
     */
    private boolean cropAfterPick;

    /**
     * Only one pick is tracked at a time: a new pick call overwrites this field, and
     * returnPickResult, failPick or a cancelled activity result clears it after replying once.
     */
    private MethodChannel.Result pendingPickResult;
    /**
     * Decides whether a finished pick is answered with a list or a single path; it is reset after
     * each completion so the next single pick is not reported as a list.
     */
    private boolean multiPickMode = false;
    /**
     * Upper limit on copied multi-pick items, clamped to 1..9 in the pickMomentImages case.
     */
    private int maxPickCount = 1;

    /**
     * Result of the most recent requestMicPermission call, held until completeMicPermission
     * answers it with the grant state.
     */
    private MethodChannel.Result micPickResult;
    /**
     * Set only when a system prompt is actually shown; onRequestPermissionsResult for request code
     * 5002 consumes it once and clears it.
     */
    private MicPermissionCallback micPermissionCallback;

    /**
     * Lets the permission answer reach either the plain requestMicPermission reply or the
     * launchMeeting flow that waits for it.
     */
    private interface MicPermissionCallback {
        void onMicPermissionResult(boolean granted);
    }

    // -------------------- 入口 --------------------

    public static MyFlutterFragment newInstance() {
        return new MyFlutterFragment();
    }

    /**
     * Flutter starts the Dart top-level function named here instead of main, so the Dart bundle
     * must export a function with exactly this name.
     */
    @Override
    public String getDartEntrypointFunctionName() {
        return "mineMain";
    }

    // -------------------- 通道配置 --------------------

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine engine) {
        // super runs first so the engine is attached before plugins and channels are added to it.
        super.configureFlutterEngine(engine);

        // Registers the generated plugin list on this engine; ensureFlutterWebRtcActivity later
        // looks up the WebRTC plugin in this engine's registry.
        GeneratedPluginRegistrant.registerWith(engine);

        // 我的专用 channel
        mineChannel = new MethodChannel(
                engine.getDartExecutor().getBinaryMessenger(),
                "com.selsatec.chat/mine"
        );
        // The handler runs on the platform main thread, and every branch of handleAppMethodCall
        // must answer the Result exactly once, either right away or later from a posted task.
        mineChannel.setMethodCallHandler((call, result) -> handleAppMethodCall(call, result));

        // Tab 桥接（退出登录回调）
        tabBridge = FinanceChannelHelper.registerChannel(
                engine,
                () -> getPluginContext(),
                () -> logoutAndNavigate()
        );

        // 多人音视频 / 直播
        setupMeetingChannels(engine);
    }

    /**
     * 处理【我的】Tab 发来的 MethodChannel 调用
     */
    private void handleAppMethodCall(@NonNull MethodCall call,
                                     @NonNull MethodChannel.Result result) {
        // Some cases reply at once and do their work later (logout, the posted page launches),
        // others hand the Result to a helper that replies from a background task; unknown names
        // fall to notImplemented.
        switch (call.method) {
            case "logout":
                Log.d("MyFlutter", "【退出】收到我的页退出登录请求");
                // The reply is sent as soon as logout starts; the server logout and the jump to
                // the login page finish later in onLogoutObserved.
                logoutToLogin();
                result.success(true);
                break;

            // Replies with a map holding total and usdt strings, falling back to "0.00" for both
            // when there is no user or the query fails.
            case "getWalletBalance":
                handleGetWalletBalance(result);
                break;

            case "openZendeskSupportWeb":
                // Posting the launch defers the activity start until after the current channel
                // dispatch; the posted task also answers the Result.
                mainHandler.post(() -> openZendeskWeb(result));
                break;

            // Answered synchronously from LoginHelper with no network access, unlike
            // checkForUpdate.
            case "getAppVersionInfo":
                Map<String, Object> versionInfo = new HashMap<>();
                versionInfo.put("versionName", LoginHelper.getVersionName());
                versionInfo.put("versionCode", LoginHelper.getVersionCode());
                Log.d("MyFlutter", "【版本】返回本地版本: name=" + LoginHelper.getVersionName() + ", code=" + LoginHelper.getVersionCode());
                result.success(versionInfo);
                break;

            case "checkForUpdate":
                checkForUpdate(result);
                break;

            case "switchToTab":
                // Both arguments are optional; a missing openMallOnly is passed on as false.
                Integer tabIndex = (Integer) call.argument("index");
                Boolean openMallOnly = (Boolean) call.argument("openMallOnly");
                FragmentActivity act = getActivity();
                // The tab switch only happens when the host is MainActivity and an index was
                // given; in every case the call still replies null.
                if (act instanceof MainActivity && tabIndex != null) {
                    ((MainActivity) act).selectTabOnUi(tabIndex, openMallOnly != null && openMallOnly);
                    Log.d("MyFlutter", "【主Tab】切换 index=" + tabIndex + ", openMallOnly=" + openMallOnly);
                }
                result.success(null);
                break;

            case "getMomentsApiConfig": {
                // uid falls back to an empty string when no user is loaded; the token comes from
                // AppComponents rather than resolveAuthToken, and restUrl is the base URL with
                // rest_post appended directly, so a base ending in a slash yields base/rest_post.
                UserEntity momentsUser = MyApplication.getApp(getContext()).getAppHelper().getCurrentUser();
                Log.i("MyFlutter", "【朋友圈配置-Android】channel=mine uid="
                        + (momentsUser != null ? momentsUser.getUser_uid() : "")
                        + ", token=" + AppComponents.describeTokenState()
                        + ", restUrl=" + AppConfig.serverBaseUrl + "rest_post");
                Map<String, Object> momentsConfig = new HashMap<>();
                momentsConfig.put("baseUrl", AppConfig.serverBaseUrl);
                momentsConfig.put("restUrl", AppConfig.serverBaseUrl + "rest_post");
                momentsConfig.put("uid", momentsUser != null && momentsUser.getUser_uid() != null ? momentsUser.getUser_uid() : "");
                momentsConfig.put("token", AppComponents.getCurrentToken());
                result.success(momentsConfig);
                break;
            }

            case "openH5VersionWeb":
                mainHandler.post(() -> openH5VersionWeb(result));
                break;

            case "getProfileMediaCount":
                fetchProfileMediaCount(result);
                break;

            case "getFullUserInfo":
                result.success(buildFullUserInfo());
                break;

            case "getUserInfo":
                result.success(buildUserInfo());
                break;

            case "getAuthToken":
                result.success(resolveAuthToken());
                break;

            case "updateUserProfile":
                handleUpdateProfile(call, result);
                break;

            case "updatePassword":
                handleUpdatePassword(call, result);
                break;

            case "updateUserDesc":
                handleUpdateUserDesc(call, result);
                break;

            case "updateWhatsUp":
                handleUpdateWhatsUp(call, result);
                break;

            case "pickImage":
                // The flag is set before handlePickImage because startGalleryPick reads it to
                // decide whether to allow multiple selection.
                multiPickMode = false;
                handlePickImage(call, result);
                break;

            case "pickMomentImages":
                multiPickMode = true;
                Integer maxCount = (Integer) call.argument("maxCount");
                // The requested count is clamped to 1..9 with 9 as the default: maxCount 20 gives
                // 9, 0 gives 1, a missing value gives 9.
                maxPickCount = Math.max(1, Math.min(9, maxCount == null ? 9 : maxCount));
                handlePickImage(call, result);
                break;

            case "updateFlutterNavigationCanPop": {
                // Reads canPop from the raw argument map; any value other than a Boolean true,
                // including a missing key, is treated as false.
                Boolean canPopFlutter = null;
                Object argsObj = call.arguments;
                if (argsObj instanceof Map) {
                    Object v = ((Map<?, ?>) argsObj).get("canPop");
                    if (v instanceof Boolean) {
                        canPopFlutter = (Boolean) v;
                    }
                }
                // A pushed Flutter route is recorded as being in a sub page, which makes
                // handleBackPressed forward back presses to Flutter; the listener then gets the
                // inverse as its fullscreen flag and refreshes navigation.
                inVoiceRoomSubPage = canPopFlutter != null && canPopFlutter;
                Log.d("MyFlutter", "【导航状态】资产 Flutter 页面路由压栈=" + inVoiceRoomSubPage);
                if (fullscreenListener != null) {
                    fullscreenListener.setFullscreen(!inVoiceRoomSubPage);
                    fullscreenListener.refreshNavigation();
                }
                result.success(true);
                break;
            }

            case "requestMicPermission":
                // The Result is answered after the permission state is known, which may be only
                // after the system prompt is dismissed.
                handleRequestMicPermission(result);
                break;

            case "uploadAvatarFromPath":
                handleUploadAvatar(call, result);
                break;

            case "uploadProfilePhotoFromPath":
                handleUploadPhoto(call, result);
                break;

            case "listProfilePhotos":
                listProfilePhotos(result);
                break;

            case "deleteProfileMedia":
                handleDeleteProfileMedia(call, result);
                break;

            case "openCustomerGroupInvite":
                // The page launch is posted while the reply goes out immediately, so Dart gets
                // null before the invite screen opens.
                mainHandler.post(() -> openGroupInvite(call));
                result.success(null);
                break;

            case "openUserProfile":
                // openUserProfile and openAvatarEditor take the same path; without a listener
                // nothing opens but the call still succeeds.
                if (profileListener != null) {
                    profileListener.onProfileRequested();
                }
                result.success(null);
                break;

            case "openAvatarEditor":
                if (profileListener != null) {
                    profileListener.onProfileRequested();
                }
                result.success(null);
                break;

            case "openPhotoAlbum":
                openPhotoAlbum(result);
                break;

            case "openVoiceIntro":
                openVoiceIntro(result);
                break;

            case "openFriendInfoByUid": {
                // A missing or blank uid is rejected with INVALID_UID; a valid one is trimmed
                // later in openFriendInfo before lookup.
                String userUid = (String) call.argument("userUid");
                if (userUid == null || userUid.trim().isEmpty()) {
                    result.error("INVALID_UID", "好友UID为空", null);
                    break;
                }
                mainHandler.post(() -> openFriendInfo(userUid));
                result.success(null);
                break;
            }

            case "syncVoiceRoomSubPageState":
                // Unlike updateFlutterNavigationCanPop, this sets the fullscreen flag without
                // asking the listener to refresh navigation.
                Boolean syncActiveMine = (Boolean) call.argument("active");
                inVoiceRoomSubPage = syncActiveMine != null && syncActiveMine;
                if (fullscreenListener != null) {
                    fullscreenListener.setFullscreen(!inVoiceRoomSubPage);
                }
                Log.d("MyFlutter", "[VoiceRoom] syncVoiceRoomSubPageState: isInSubPage=" + inVoiceRoomSubPage);
                result.success(null);
                break;

            case "refreshBottomNavigationForCurrentState":
                if (fullscreenListener != null) {
                    fullscreenListener.refreshNavigation();
                }
                result.success(null);
                break;

            // Entering fullscreen marks the sub-page state so back presses go to Flutter, and
            // passes false to both setFullscreen and setOverlayVisible; exitFullscreen below
            // reverses all three.
            case "enterFullscreen":
                Log.d("MyFlutter", "enterFullscreen called, listener=" + (fullscreenListener != null));
                inVoiceRoomSubPage = true;
                if (fullscreenListener != null) {
                    fullscreenListener.setFullscreen(false);
                    fullscreenListener.setOverlayVisible(false);
                } else {
                    Log.e("MyFlutter", "enterFullscreen: fullscreenControlListener is NULL!");
                }
                result.success(null);
                break;

            case "exitFullscreen":
                Log.d("MyFlutter", "exitFullscreen called, listener=" + (fullscreenListener != null));
                inVoiceRoomSubPage = false;
                if (fullscreenListener != null) {
                    fullscreenListener.setFullscreen(true);
                    fullscreenListener.setOverlayVisible(true);
                } else {
                    Log.e("MyFlutter", "exitFullscreen: fullscreenControlListener is NULL!");
                }
                result.success(null);
                break;

            case "listVoiceIntros":
                listVoiceIntros(result);
                break;

            case "uploadVoiceIntroFromPath":
                handleUploadVoiceIntro(call, result);
                break;

            case "installDownloadedApk": {
                // installLocalApk returns false for a null or empty path, a missing file, or an
                // installer that did not start; all three become INSTALL_FAILED.
                String apkPath = (String) call.argument("filePath");
                if (installLocalApk(apkPath)) {
                    result.success(true);
                } else {
                    result.error("INSTALL_FAILED", "安装失败，文件不存在或无法打开", null);
                }
                break;
            }

            case "doAppUpdate": {
                String updateUrl = (String) call.argument("url");
                String versionCode = (String) call.argument("versionCode");
                Object fileSizeObj = call.argument("fileSize");
                // fileSize may arrive as any Number, Integer or Long, and is widened to long; a
                // missing or non-numeric value becomes 0.
                long fileSize = fileSizeObj instanceof Number ? ((Number) fileSizeObj).longValue() : 0;

                Log.d("MyFlutter", "【版本】执行更新: url=" + updateUrl + ", versionCode=" + versionCode);

                // An update starts only with a non-empty URL and an attached activity; ApkUpdater
                // runs the download itself, so the reply only means the download was started.
                if (updateUrl != null && !updateUrl.isEmpty() && getActivity() != null) {
                    try {
                        ApkUpdater downloader = new ApkUpdater(
                                getActivity(), versionCode, fileSize, updateUrl);
                        downloader.start();
                        result.success(true);
                    } catch (Exception e) {
                        Log.e("MyFlutter", "【版本】更新失败: " + e.getMessage(), e);
                        result.error("UPDATE_FAILED", e.getMessage(), null);
                    }
                } else {
                    result.error("INVALID_PARAMS", "缺少更新参数", null);
                }
                break;
            }

            // Unknown method names get notImplemented, which Dart receives as a
            // MissingPluginException.
            default:
                Log.w("MyFlutter", "【MyFlutter】未实现的方法: " + call.method);
                result.notImplemented();
                break;
        }
    }

    /**
     * 获取插件上下文
     */
    private Context getPluginContext() {
        // Passed to FinanceChannelHelper as a supplier, so the context is read at each use rather
        // than captured at registration; it is null once the fragment is detached.
        return getContext();
    }

    /**
     * 退出登录后跳转登录页
     */
    private void logoutAndNavigate() {
        // Bridge-triggered logout only clears tokens and restarts on the login page; it does not
        // call LoginHelper.logout as the mine-channel logout does.
        logoutAndFinish();
    }

    /**
     * Opaque mode matches the white background set in onViewCreated, so Flutter does not need a
     * transparent surface.
     */
    @Override
    public TransparencyMode getTransparencyMode() {
        return TransparencyMode.opaque;
    }

    /**
     * Texture mode renders into a TextureView, which layers with the surrounding native views like
     * any other view inside the fragment.
     */
    @Override
    public RenderMode getRenderMode() {
        return RenderMode.texture;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Request code 5001 comes from startCameraCapture and 5002 from ensureMicPermission; an
        // empty grantResults array, as on a cancelled prompt, counts as denied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A camera grant re-enters startCameraCapture, which now passes its permission check and
        // fires the capture intent using the tempImageUri prepared by the earlier handlePickImage.
        if (requestCode == 5001) {
            boolean granted = grantResults.length > 0
                    && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
            Log.d("MyFlutter", "onRequestPermissionsResult: 相机权限=" + granted);
            if (granted) {
                startCameraCapture();
            } else {
                failPick("相机权限被拒绝");
            }
        } else if (requestCode == 5002) {
            boolean granted = grantResults.length > 0
                    && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
            Log.d("MyFlutter", "onRequestPermissionsResult: 麦克风权限=" + granted);
            // The stored callback is cleared after one use so a later permission result with the
            // same code cannot run it again.
            if (micPermissionCallback != null) {
                micPermissionCallback.onMicPermissionResult(granted);
                micPermissionCallback = null;
            }
        }
    }

    /**
     * The Result is stored before ensureMicPermission because the callback can fire synchronously
     * when permission is already held or the fragment is detached.
     */
    private void handleRequestMicPermission(MethodChannel.Result result) {
        Log.d("MyFlutter", "handleRequestMicPermission: 请求麦克风权限");
        micPickResult = result;
        ensureMicPermission(granted -> completeMicPermission(granted));
    }

    /**
     * Three outcomes: no context or activity answers false at once, an existing grant answers true
     * at once, and otherwise the callback is stored and answered later from
     * onRequestPermissionsResult; a second request before the first answer replaces the stored
     * callback.
     */
    private void ensureMicPermission(MicPermissionCallback callback) {
        if (getContext() == null || getActivity() == null) {
            callback.onMicPermissionResult(false);
            return;
        }
        if (androidx.core.content.ContextCompat.checkSelfPermission(
                getContext(), android.Manifest.permission.RECORD_AUDIO)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            callback.onMicPermissionResult(true);
            return;
        }
        micPermissionCallback = callback;
        androidx.core.app.ActivityCompat.requestPermissions(
                getActivity(),
                new String[]{android.Manifest.permission.RECORD_AUDIO},
                5002);
    }

    /**
     * Answers the pending requestMicPermission call once; a second grant report with no pending
     * Result does nothing.
     */
    private void completeMicPermission(boolean granted) {
        if (micPickResult != null) {
            micPickResult.success(granted);
            micPickResult = null;
        }
    }

    /**
     * Tries three sources in order: the in-memory TokenManager token, the saved login info, then
     * AppComponents; "N/A" counts as no token at each step.
     */
    private String resolveAuthToken() {
        String token = TokenManager.getInstance().getAccessToken();
        if (token != null && !token.isEmpty() && !"N/A".equals(token)) {
            return token;
        }
        if (getContext() != null) {
            try {
                LoginInfoToSave saved = PreferencesToolkits.getLoginInfo(getContext());
                // Only saved logins whose login type is 1 are consulted; others skip straight to
                // the AppComponents fallback.
                if (saved != null && saved.getLoginType() == 1) {
                    token = saved.getToken();
                    if (token != null && !token.isEmpty() && !"N/A".equals(token)) {
                        try {
                            // The saved tokens are copied into TokenManager so the next call
                            // returns at the first check without reading preferences.
                            TokenManager.getInstance().setTokens(token, saved.getRefreshToken());
                        } catch (Exception e) {
                            Log.e("MyFlutter", "从持久化存储读取 Token 失败", e);
                        }
                        return token;
                    }
                }
            } catch (Exception e) {
                Log.e("MyFlutter", "从持久化存储读取 Token 失败", e);
            }
        }
        // The last fallback rejects "N/A" and any value shorter than 10 characters: "abc123"
        // returns null, while a null token from AppComponents is returned as null too.
        token = AppComponents.getCurrentToken();
        if (token != null && ("N/A".equals(token) || token.length() < 10)) {
            return null;
        }
        return token;
    }

    // -------------------- 窗口样式 --------------------

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Called after the Flutter view exists, so the background and window styling apply once
        // per view creation.
        super.onViewCreated(view, savedInstanceState);

        // 白色背景
        view.setBackgroundColor(Color.WHITE);

        // 窗口级别处理：底部导航栏
        applyWindowStyle();
    }

    /**
     * 窗口级别处理：白色导航栏 + 浅色导航栏图标
     */
    private void applyWindowStyle() {
        // The styling changes the activity's window, so it also affects any other screen shown in
        // the same activity; with no activity or window it silently does nothing.
        if (getActivity() == null) {
            return;
        }
        Window window = getActivity().getWindow();
        if (window == null) {
            return;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        // Drawing system bar backgrounds must be on and translucent navigation off, otherwise
        // setNavigationBarColor has no visible effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setNavigationBarColor(Color.WHITE);
        if (sdkInt >= Build.VERSION_CODES.Q) {
            // From Android 10 the system may draw a contrast scrim over a light navigation bar;
            // turning enforcement off keeps the bar plain white.
            window.setNavigationBarContrastEnforced(false);
        }
        // Android 11 and later use WindowInsetsController for dark navigation icons; older
        // versions set the equivalent system UI visibility flag on the decor view.
        if (sdkInt >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.setSystemBarsAppearance(
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                );
            }
        } else {
            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            decorView.setSystemUiVisibility(flags);
        }
    }

    // -------------------- 选图 / 拍照 / 裁剪 --------------------

    private void handlePickImage(@NonNull MethodCall call,
                                 @NonNull MethodChannel.Result result) {
        // source "camera" opens the camera and any other value, null included, opens the gallery;
        // crop counts only when it is exactly Boolean true.
        String source = (String) call.argument("source");
        Boolean crop = (Boolean) call.argument("crop");

        Log.d("MyFlutter", "handlePickImage: source=" + source + ", crop=" + crop);

        pendingPickResult = result;
        // The Result is stored before the temp path is built so failPick can answer it if path
        // creation throws.
        cropAfterPick = Boolean.TRUE.equals(crop);

        try {
            // The avatar cache directory is preferred, with the app cache directory as fallback;
            // the directory is created on demand.
            String cacheDir = AvatarCache.avatarCacheDir(getContext());
            if (cacheDir == null) {
                cacheDir = getContext().getCacheDir().getAbsolutePath();
            }
            File dir = new File(cacheDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The file name is fixed, so each pick overwrites the previous temp image, and callers
            // must copy or upload the returned path before the next pick.
            tempImagePath = new File(dir, "mine_pick_temp.jpg").getAbsolutePath();
            // A content URI is needed because the camera app writes into this file from another
            // process.
            tempImageUri = FileUriProvider.toUri(getContext(), new File(tempImagePath));
        } catch (Exception e) {
            Log.e("MyFlutter", "handlePickImage: failed to build temp path", e);
            failPick("临时路径生成失败: " + e.getMessage());
            return;
        }

        if ("camera".equals(source)) {
            startCameraCapture();
        } else {
            startGalleryPick();
        }
    }

    /**
     * Runs twice in the permission flow: first to request CAMERA, then again from
     * onRequestPermissionsResult once it is granted.
     */
    private void startCameraCapture() {
        if (getContext() == null || getActivity() == null) {
            failPick("Activity 不可用");
            return;
        }
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(),
                android.Manifest.permission.CAMERA)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            Log.d("MyFlutter", "startMineCamera: 请求相机权限");
            androidx.core.app.ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{android.Manifest.permission.CAMERA},
                    5001);
            return;
        }
        try {
            // With EXTRA_OUTPUT the camera writes the full-size image to tempImageUri instead of
            // returning a thumbnail, and the grant flags let the external camera app open that URI
            // for writing.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Log.d("MyFlutter", "startMineCamera: 启动相机, uri=" + tempImageUri);
            // Request codes 4001 camera, 4002 gallery and 4003 crop are all resolved in
            // onActivityResult.
            startActivityForResult(intent, 4001);
        } catch (Exception e) {
            Log.e("MyFlutter", "startMineCamera: 打开相机失败", e);
            failPick("无法打开相机: " + e.getMessage());
        }
    }

    private void startGalleryPick() {
        try {
            // GET_CONTENT with an image type; multiple selections come back as ClipData, a single
            // one as getData.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            if (multiPickMode) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            Log.d("MyFlutter", "startMineGallery: 启动相册选择");
            startActivityForResult(intent, 4002);
        } catch (Exception e) {
            Log.e("MyFlutter", "startMineGallery: 打开相册失败", e);
            failPick("无法打开相册: " + e.getMessage());
        }
    }

    /**
     * Crops to a square 640x640 JPEG written to destPath, which is the same temp path, so the crop
     * replaces the picked image in place.
     */
    private void startCrop(Uri srcUri, String destPath) {
        try {
            Intent intent = new Intent(getActivity(), CropImage.class);
            intent.setDataAndType(srcUri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 640);
            intent.putExtra("outputY", 640);
            intent.putExtra("scale", true);
            intent.putExtra("image-path", destPath);
            intent.putExtra("return-data", false);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);
            Log.d("MyFlutter", "startMineCrop: 启动裁剪, srcUri=" + srcUri + ", destPath=" + destPath);
            startActivityForResult(intent, 4003);
        } catch (Exception e) {
            Log.e("MyFlutter", "startMineCrop: 启动裁剪失败", e);
            // When the crop screen cannot start, the uncropped image at destPath is returned as
            // the result instead of an error.
            returnPickResult(destPath);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling any of the three screens resolves the pending call with null as a success,
        // not an error, and resets multi-pick mode.
        if ((requestCode == 4001 || requestCode == 4002 || requestCode == 4003) && resultCode != Activity.RESULT_OK) {
            Log.d("MyFlutter", "onActivityResult: 用户取消, requestCode=" + requestCode);
            if (pendingPickResult != null) {
                pendingPickResult.success(null);
                pendingPickResult = null;
            }
            multiPickMode = false;
            return;
        }

        if (requestCode == 4001) {
            // 相机拍照完成
            Log.d("MyFlutter", "onActivityResult: 相机拍照完成, path=" + tempImagePath);
            // After a camera capture with cropping requested, the photo file itself is the crop
            // source and destination; the reply waits for request 4003.
            if (cropAfterPick && tempImageUri != null && tempImagePath != null) {
                startCrop(tempImageUri, tempImagePath);
                return;
            }
            returnPickResult(tempImagePath);

        } else if (requestCode == 4002) {
            // 相册选择完成
            if (data == null || (data.getData() == null && data.getClipData() == null)) {
                // No URI and no ClipData means nothing was picked and the call fails with
                // PICK_ERROR.
                failPick("未选择图片");
                return;
            }
            // The multi-copy branch runs only when ClipData is present; a single selection in
            // multi mode carries only getData, falls to the single path, and returnPickResult then
            // wraps that path in a one-item list.
            if (multiPickMode && data.getClipData() != null) {
                List<String> paths = new ArrayList<>();
                // Extra selections beyond the limit are dropped: 12 items with maxPickCount 9
                // copies the first 9.
                int count = Math.min(data.getClipData().getItemCount(), maxPickCount);
                try {
                    File dir = new File(requireContext().getCacheDir(), "moment_picker");
                    if (!dir.exists()) dir.mkdirs();
                    for (int i = 0; i < count; i++) {
                        Uri item = data.getClipData().getItemAt(i).getUri();
                        // Timestamp plus index keeps names unique even when several copies land in
                        // the same millisecond.
                        File target = new File(dir, "moment_" + System.currentTimeMillis() + "_" + i + ".jpg");
                        // Items whose copy fails are skipped without an error, so the returned
                        // list can be shorter than the number selected.
                        if (UriCopier.copy(item, target)) {
                            paths.add(target.getAbsolutePath());
                        }
                    }
                    if (pendingPickResult != null) {
                        pendingPickResult.success(paths);
                    }
                    pendingPickResult = null;
                    multiPickMode = false;
                } catch (Exception e) {
                    failPick("复制多选图片失败: " + e.getMessage());
                }
                return;
            }
            Uri selectedUri = data.getData();
            Log.d("MyFlutter", "onActivityResult: 相册选择完成, uri=" + selectedUri);
            boolean copied = false;
            try {
                File destFile = new File(tempImagePath);
                // From Android 10 the image is copied by reading the content URI; older versions
                // first resolve the URI to a file path and copy that file.
                if (SdkVersion.isAtLeastAndroid10()) {
                    copied = UriCopier.copy(selectedUri, destFile);
                } else {
                    File sourceFile = UriFileResolver.resolve(getContext(), selectedUri);
                    if (sourceFile != null) {
                        copied = FileUtils.copyFile(sourceFile, destFile);
                    }
                }
            } catch (Exception e) {
                Log.e("MyFlutter", "onActivityResult: 复制相册图片失败", e);
            }
            if (!copied) {
                failPick("复制图片失败");
                return;
            }
            // The crop reads the local temp copy, falling back to the original gallery URI only
            // when no content URI can be built for it.
            if (cropAfterPick) {
                Uri tempUri = FileUriProvider.toUri(getContext(), new File(tempImagePath));
                startCrop(tempUri != null ? tempUri : selectedUri, tempImagePath);
            } else {
                returnPickResult(tempImagePath);
            }

        } else if (requestCode == 4003) {
            // 裁剪完成
            Log.d("MyFlutter", "onActivityResult: 裁剪完成, path=" + tempImagePath);
            // The crop screen was told to write to tempImagePath, so that same path is returned.
            returnPickResult(tempImagePath);
        }
    }

    /**
     * A finished pick with no pending Result is only logged, so a late activity result after the
     * call was already answered sends nothing.
     */
    private void returnPickResult(String path) {
        Log.d("MyFlutter", "returnPickResult: path=" + path);
        if (pendingPickResult != null) {
            // Multi mode always answers with a list, even for one path, so the Dart side can read
            // both multi-pick shapes the same way.
            pendingPickResult.success(multiPickMode ? Collections.singletonList(path) : path);
            pendingPickResult = null;
            multiPickMode = false;
        }
    }

    /**
     * Errors use the code PICK_ERROR with the given message; multi-pick mode is reset even when no
     * call is pending.
     */
    private void failPick(String msg) {
        Log.e("MyFlutter", "failPickResult: " + msg);
        if (pendingPickResult != null) {
            pendingPickResult.error("PICK_ERROR", msg, null);
            pendingPickResult = null;
        }
        multiPickMode = false;
    }

    // -------------------- 用户信息 --------------------

    /**
     * 构建用户信息Map：uid, nickname, avatarUrl
     */
    private Map<String, Object> buildUserInfo() {
        // Returns an empty map when there is no context, no user or an exception, and callers read
        // its uid entry, treating null or empty as not logged in.
        Map<String, Object> info = new HashMap<>();
        try {
            if (getContext() == null) return info;
            UserEntity currentUser = MyApplication.getApp(getContext()).getAppHelper().getCurrentUser();
            if (currentUser != null) {
                String uid = currentUser.getUser_uid() != null ? currentUser.getUser_uid() : "";
                String nickname = currentUser.getNickname() != null ? currentUser.getNickname() : "";
                info.put("uid", uid);
                info.put("nickname", nickname);
                // An avatar URL is built only for a non-empty uid; a user with an empty uid gets
                // an empty avatarUrl.
                if (!uid.isEmpty()) {
                    String avatarUrl = buildAvatarUrl(currentUser);
                    info.put("avatarUrl", avatarUrl);
                    Log.d("MyFlutter", "【我的】用户信息: uid=" + uid + ", nickname=" + nickname + ", avatarUrl=" + avatarUrl);
                } else {
                    info.put("avatarUrl", "");
                    Log.w("MyFlutter", "【我的】用户信息 uid 为空，avatarUrl 置空");
                }
            }
        } catch (Exception e) {
            Log.e("MyFlutter", "获取用户信息失败", e);
        }
        return info;
    }

    /** 完整用户信息：uid, nickname, avatarUrl, sex, email, whatsUp, userDesc */
    private Map<String, Object> buildFullUserInfo() {
        // Same fallbacks as buildUserInfo plus profile text fields; every string field is ""
        // rather than null.
        Map<String, Object> info = new HashMap<>();
        try {
            if (getContext() == null) return info;
            UserEntity user = MyApplication.getApp(getContext()).getAppHelper().getCurrentUser();
            if (user != null) {
                info.put("uid", user.getUser_uid() != null ? user.getUser_uid() : "");
                info.put("nickname", user.getNickname() != null ? user.getNickname() : "");
                // sex is sent as "1" when isMan is true and "0" otherwise.
                info.put("sex", user.isMan() ? "1" : "0");
                info.put("email", user.getUser_mail() != null ? user.getUser_mail() : "");
                info.put("whatsUp", user.getWhatsUp() != null ? user.getWhatsUp() : "");
                info.put("userDesc", user.getUserDesc() != null ? user.getUserDesc() : "");
                String uid = user.getUser_uid();
                if (uid != null && !uid.isEmpty()) {
                    info.put("avatarUrl", buildAvatarUrl(user));
                } else {
                    info.put("avatarUrl", "");
                }
            }
        } catch (Exception e) {
            Log.e("MyFlutter", "获取完整用户信息失败", e);
        }
        return info;
    }

    /** Flutter 钱包页：金额格式化为 #,##0.00 */
    private String formatAmount(String amount) {
        // Null or empty becomes "0.00" and a value BigDecimal cannot parse is returned unchanged,
        // for example "abc" stays "abc".
        if (amount == null || amount.isEmpty()) return "0.00";
        try {
            // "1234.5" formats to "1,234.50"; DecimalFormat rounds half-even by default, so
            // "0.125" gives "0.12", and the separators follow the default locale.
            BigDecimal bd = new BigDecimal(amount);
            return new DecimalFormat("#,##0.00").format(bd);
        } catch (Exception e) {
            return amount;
        }
    }

    private String buildAvatarUrl(UserEntity user) {
        // Returns "" without a uid, otherwise AvatarCache's base URL for that uid.
        if (user == null || user.getUser_uid() == null || user.getUser_uid().isEmpty()) return "";
        String baseUrl = AvatarCache.buildAvatarUrl(user.getUser_uid());
        String fileName = user.getUserAvatarFileName();
        // The stored avatar file name is appended as a v parameter, so a newly uploaded avatar
        // gives a different URL than the old one; the base URL must already carry a query string
        // for the ampersand to form a valid parameter.
        if (fileName != null && !fileName.isEmpty()) {
            return baseUrl + "&v=" + fileName;
        }
        return baseUrl;
    }

    /** 返回【我的】MethodChannel */
    public MethodChannel getMineChannel() {
        return mineChannel;
    }

    /** 通知 Flutter 语言已切换 */
    public void notifyLanguageChanged(String lang) {
        // Does nothing before configureFlutterEngine has created the channel; invokeMethod should
        // be called from the main thread.
        if (mineChannel == null) return;
        Map<String, Object> args = new HashMap<>();
        args.put("language", lang);
        mineChannel.invokeMethod("onLanguageChanged", args);
    }

    /**
     * 处理物理返回键，交给 Flutter 处理时返回 true。
     */
    public boolean handleBackPressed() {
        // While a voice room is active or a voice-room sub page is shown, the back press is sent
        // to Flutter over the meeting channel and returns true. Otherwise the mine-channel branch
        // applies, and the host handles back when neither branch matches.
        if (meetingChannel != null && (meetingActive || inVoiceRoomSubPage)) {
            meetingChannel.invokeMethod("onBackPressed", null);
            return true;
        }
        // This branch is reached only when meetingChannel is null, because with a meeting channel
        // present a sub-page state is already handled by the first branch.
        if (inVoiceRoomSubPage && mineChannel != null) {
            mineChannel.invokeMethod("onBackPressed", null);
            return true;
        }
        return false;
    }

    public boolean isInVoiceRoomSubPage() {
        return inVoiceRoomSubPage;
    }

    /**
     * 小窗被点击：在主线程通知 Flutter。
     */
    public void notifyMiniWindow() {
        // Posting makes this safe to call from any thread, and the channel is read when the task
        // runs rather than when it is posted.
        mainHandler.post(this::notifyMiniWindowTapped);
    }

    private void notifyMiniWindowTapped() {
        MethodChannel meeting = meetingChannel;
        if (meeting != null) {
            meeting.invokeMethod("miniWindowTapped", null);
        }
    }

    /**
     * 退出登录并跳转登录页
     */
    private void logoutAndFinish() {
        // Does nothing when detached; otherwise clears tokens, starts the login screen in a fresh
        // task that clears the back stack, and finishes the host activity.
        if (getActivity() != null) {
            // 1. 清除 Token 和相关状态
            TokenManager.getInstance().clear();

            // 2. 跳转到登录页
            Intent loginIntent = LoginFlutterActivity.createIntent(getActivity());
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(loginIntent);
            getActivity().finish();
        }
    }

    // ==================== 退出登录 ====================

    /** 退出登录：清除 Token 后注销，完成后跳转 Flutter 登录页。 */
    private void logoutToLogin() {
        // Tokens are cleared before the logout request, and navigation waits for LoginHelper to
        // notify the observer passed here.
        if (getContext() == null) {
            Log.w("MyFlutter", "【退出】Context 为空，无法执行退出登录");
            return;
        }
        Log.d("MyFlutter", "【退出】开始执行我的页退出登录...");
        TokenManager.getInstance().clear();
        // The application instance is passed so the logout does not depend on this fragment
        // staying attached.
        LoginHelper.logout(MyApplication.getInstance(), false,
                (observable, arg) -> onLogoutObserved(observable, arg));
    }

    private void onLogoutObserved(Observable observable, Object arg) {
        // Auto-login is switched off so the login screen is not skipped on the next start.
        PreferencesToolkits.setAutoLogin(getContext(), false);
        // The application context is used because the fragment may already be detached; starting
        // an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, set two lines
        // below.
        Context ctx = MyApplication.getInstance();
        Intent loginIntent = LoginFlutterActivity.createIntent(ctx);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(loginIntent);
        Log.d("MyFlutter", "【退出】我的页已跳转到 Flutter 登录页面");
    }

    // ==================== Flutter 回调监听器 ====================

    public void setFullscreenListener(FullscreenControlListener listener) {
        // The host must set this before Flutter sends fullscreen or sub-page calls, or those calls
        // change only inVoiceRoomSubPage.
        this.fullscreenListener = listener;
    }

    public void setProfileListener(ProfileRequestListener listener) {
        this.profileListener = listener;
    }

    /**
     * Callbacks the host implements to react to sub-page and fullscreen changes coming from either
     * channel; setFullscreen receives the inverse of inVoiceRoomSubPage at every call site here.
     */
    public interface FullscreenControlListener {
        void setFullscreen(boolean fullscreen);
        void setOverlayVisible(boolean visible);
        void refreshNavigation();
    }

    /**
     * Implemented by the host to open the native profile screen when Flutter asks for the profile
     * or avatar editor.
     */
    public interface ProfileRequestListener {
        void onProfileRequested();
    }

    // -------------------- 多人音视频 / 直播 Channel --------------------

    /** 注册直播事件 channel 与 meeting channel。 */
    @SuppressWarnings({"deprecation", "unchecked"})
    private void setupMeetingChannels(@NonNull FlutterEngine engine) {
        // The sink is kept in a static field of LiveStreamActivity so that activity can push
        // events to Dart; only one listener is held at a time, and onCancel clears it.
        EventChannel liveStreamEvents = new EventChannel(
                engine.getDartExecutor().getBinaryMessenger(),
                "com.selsatec.chat/live_stream_events");
        liveStreamEvents.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                LiveStreamActivity.eventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                LiveStreamActivity.eventSink = null;
            }
        });

        // Both channels share the engine's binary messenger, so calls on either arrive on the same
        // main thread and can touch the same state fields.
        meetingChannel = new MethodChannel(
                engine.getDartExecutor().getBinaryMessenger(),
                "com.selsatec.chat/meeting");
        meetingChannel.setMethodCallHandler((call, result) -> handleMeetingMethodCall(call, result));

        Log.d("MyFlutter", "【我的】已注册嵌入式 meeting channel（含直播支持）");
    }

    @SuppressWarnings("unchecked")
    private void handleMeetingMethodCall(@NonNull MethodCall call,
                                         @NonNull MethodChannel.Result result) {
        // Several cases repeat the mine channel's fullscreen and sub-page handling with the same
        // state changes, so Dart may use either channel for them.
        switch (call.method) {
            case "ensureFlutterWebRtcActivity":
                // Replies with whether the WebRTC plugin's method handler could be bound to the
                // current activity.
                result.success(ensureFlutterWebRtcActivity());
                break;

            case "launchMeeting":
                try {
                    String roomId = (String) call.argument("roomId");
                    String meetingName = (String) call.argument("meetingName");
                    Boolean isHost = (Boolean) call.argument("isHost");
                    String meetingId = (String) call.argument("meetingId");
                    Boolean enableCameraHost = (Boolean) call.argument("enableCamera");
                    Boolean enableMicHost = (Boolean) call.argument("enableMic");
                    Boolean voiceRoomAudio = (Boolean) call.argument("isVoiceRoomAudio");

                    // An empty room id is rejected before any state changes or permission prompt.
                    if (roomId == null || roomId.isEmpty()) {
                        result.error("INVALID_ROOM", "房间ID不能为空", null);
                        break;
                    }

                    // A missing meeting name or id is replaced with an empty string rather than
                    // null.
                    MeetingInfo meetingInfo = new MeetingInfo();
                    meetingInfo.setRoomId(roomId);
                    meetingInfo.setMeetingName(meetingName != null ? meetingName : "");
                    meetingInfo.setMeetingId(meetingId != null ? meetingId : "");

                    // Host id and name come from the current user; a failure here is ignored, so
                    // the meeting still launches without host details.
                    try {
                        UserEntity user = MyApplication.getApp(getContext())
                                .getAppHelper().getCurrentUser();
                        if (user != null) {
                            meetingInfo.setHostId(user.getUser_uid());
                            meetingInfo.setHostName(user.getNickname());
                        }
                    } catch (Exception ignored) {}

                    Activity activity = getActivity();
                    if (activity == null) {
                        result.error("NO_ACTIVITY", "无法获取 Activity", null);
                        break;
                    }

                    // Defaults when arguments are missing: not host, camera on, mic on; an empty
                    // argument map therefore launches as a non-host with camera and microphone
                    // enabled.
                    final boolean isHostFinal = isHost != null && isHost;
                    final boolean enableCameraFinal = enableCameraHost == null || enableCameraHost;
                    final boolean enableMicFinal = enableMicHost == null || enableMicHost;

                    // The microphone is required for voice-room audio or whenever the mic is
                    // enabled, so only a non-voice-room meeting with the mic off skips the
                    // permission check.
                    final boolean requireMic = Boolean.TRUE.equals(voiceRoomAudio) || enableMicFinal;
                    // The Result is answered inside this runnable, so when a prompt is shown the
                    // reply waits for the user's answer.
                    Runnable launch = () -> {
                        // Voice rooms reset the mute state, mark the meeting active for back
                        // handling and register the event receiver before joining, so events
                        // raised during the join are forwarded.
                        if (Boolean.TRUE.equals(voiceRoomAudio)) {
                            audioMuted = false;
                            meetingActive = true;
                            registerVoiceRoomReceiver();
                            // The current meeting channel is captured and handed to
                            // VoiceRoomListener along with this fragment.
                            MethodChannel channel = meetingChannel;
                            MeetingController.joinForVoiceRoom(activity, meetingInfo, isHostFinal,
                                    new VoiceRoomListener(this, channel));
                        } else {
                            MeetingController.joinMeetingWithHostControl(activity, meetingInfo,
                                    isHostFinal, enableCameraFinal, enableMicFinal);
                        }
                        result.success(null);
                    };

                    // A denied microphone answers MIC_PERMISSION_DENIED and nothing is launched or
                    // changed.
                    if (requireMic) {
                        ensureMicPermission(granted -> {
                            if (granted) {
                                launch.run();
                            } else {
                                result.error("MIC_PERMISSION_DENIED", "麦克风权限被拒绝，无法进入语音会议", null);
                            }
                        });
                    } else {
                        launch.run();
                    }
                } catch (Exception e) {
                    // Covers failures while reading arguments, and failures from the launch itself
                    // when it runs synchronously because permission was already granted or not
                    // needed.
                    Log.e("MyFlutter", "meeting-launchMeeting 失败: " + e.getMessage(), e);
                    result.error("MEETING_ERROR", e.getMessage(), null);
                }
                break;

            case "startLiveStream":
                try {
                    // Starting a live stream needs an activity and an RTMP URL; a missing URL is
                    // reported with the same NO_ACTIVITY code as a missing activity.
                    String rtmpUrl = (String) call.argument("rtmpUrl");
                    String title = (String) call.argument("title");
                    Boolean isFrontBoolean = (Boolean) call.argument("useFrontCamera");
                    Boolean muted = (Boolean) call.argument("muted");
                    FragmentActivity act = getActivity();
                    if (act == null || rtmpUrl == null) {
                        result.error("NO_ACTIVITY", "无法获取 Activity", null);
                        break;
                    }
                    LiveStreamActivity.launch(act, rtmpUrl,
                            title != null ? title : "",
                            isFrontBoolean != null && isFrontBoolean,
                            muted != null && muted);
                    result.success(null);
                } catch (Exception e) {
                    result.error("LIVE_ERROR", e.getMessage(), null);
                }
                break;

            case "stopLiveStream":
                result.success(null);
                break;

            case "openVideoLiveRoom":
                VideoLiveRoomFlutterActivity.start(requireContext(), call.arguments);
                result.success(null);
                break;

            case "openVoiceRoom":
                // The argument map is copied into a HashMap before it is handed to
                // VoiceRoomFlutterActivity.start.
                HashMap<String, Object> vrArgs = new HashMap<>((Map<String, Object>) call.arguments);
                VoiceRoomFlutterActivity.start(requireContext(), vrArgs);
                result.success(null);
                break;

            case "isVoiceRoomActive":
                result.success(VoiceRoomFlutterActivity.isActive());
                break;

            case "showVoiceRoomMiniWindow": {
                // Missing values default to a fixed room title, false flags and an empty avatar;
                // the floating window is shown only when the host is MainActivity, but the call
                // replies either way.
                String miniTitle = (String) call.argument("title");
                Boolean miniIsHost = (Boolean) call.argument("isHost");
                Boolean miniIsListener = (Boolean) call.argument("isListener");
                Boolean miniNativeAudio = (Boolean) call.argument("nativeAudioActive");
                Boolean miniIsLive = (Boolean) call.argument("isLive");
                String miniAvatar = (String) call.argument("hostAvatar");
                FragmentActivity miniAct = getActivity();
                if (miniAct instanceof MainActivity) {
                    ((MainActivity) miniAct).showVoiceRoomFloating(
                            miniTitle != null ? miniTitle : "语音房间",
                            miniIsHost != null && miniIsHost,
                            miniIsListener != null && miniIsListener,
                            miniNativeAudio != null && miniNativeAudio,
                            miniIsLive != null && miniIsLive,
                            miniAvatar != null ? miniAvatar : "");
                }
                result.success(null);
                break;
            }

            case "hideVoiceRoomMiniWindow": {
                FragmentActivity hideAct = getActivity();
                if (hideAct instanceof MainActivity) {
                    ((MainActivity) hideAct).endVoiceRoomOnUi();
                }
                result.success(null);
                break;
            }

            case "getVoiceRoomMuteState": {
                // audioMuted is written by setAudioMuted, by the launch of a voice room and by the
                // receiver's AUDIO_MUTED_CHANGED handling, so this reports the latest of those.
                Map<String, Object> res = new HashMap<>();
                res.put("muted", audioMuted);
                result.success(res);
                break;
            }

            // Same state changes as the mine channel's exitFullscreen, without its logging.
            case "exitFullscreen": {
                inVoiceRoomSubPage = false;
                if (fullscreenListener != null) {
                    fullscreenListener.setFullscreen(true);
                    fullscreenListener.setOverlayVisible(true);
                }
                result.success(null);
                break;
            }

            case "refreshBottomNavigationForCurrentState":
                if (fullscreenListener != null) {
                    fullscreenListener.refreshNavigation();
                }
                result.success(null);
                break;

            case "syncVoiceRoomSubPageState":
                Boolean activeObj = (Boolean) call.argument("active");
                inVoiceRoomSubPage = activeObj != null && activeObj;
                if (fullscreenListener != null) {
                    fullscreenListener.setFullscreen(!inVoiceRoomSubPage);
                }
                Log.d("MyFlutter", "[VoiceRoom] syncVoiceRoomSubPageState(meeting): isInSubPage=" + inVoiceRoomSubPage);
                result.success(null);
                break;

            case "enterFullscreen":
                inVoiceRoomSubPage = true;
                if (fullscreenListener != null) {
                    fullscreenListener.setFullscreen(false);
                    fullscreenListener.setOverlayVisible(false);
                }
                result.success(null);
                break;

            case "clearKeepScreenOn":
                try {
                    Activity clearActivity = getActivity();
                    if (clearActivity != null) {
                        // The window flag changes on the UI thread while the reply is sent right
                        // away, so Dart may get the reply before the flag is cleared.
                        clearActivity.runOnUiThread(() -> clearActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
                    }
                    result.success(null);
                } catch (Exception e) {
                    result.error("CLEAR_KEEP_SCREEN_ON_ERROR", e.getMessage(), null);
                }
                break;

            case "setKeepScreenOn":
                try {
                    Activity screenActivity = getActivity();
                    if (screenActivity != null) {
                        // Keeps the screen on for the whole activity window until
                        // clearKeepScreenOn removes the flag.
                        screenActivity.runOnUiThread(() -> screenActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
                    }
                    result.success(null);
                } catch (Exception e) {
                    result.error("KEEP_SCREEN_ON_ERROR", e.getMessage(), null);
                }
                break;

            case "getVoiceRoomParticipants":
                try {
                    Log.d("MyFlutter", "[VoiceRoom] getVoiceRoomParticipants invoked");
                    // With no participants service the call answers with an empty list instead of
                    // an error.
                    ParticipantsService service = ParticipantsService.getInstance();
                    if (service == null) {
                        Log.d("MyFlutter", "[VoiceRoom] getVoiceRoomParticipants: ParticipantsService is null");
                        result.success(new ArrayList<>());
                        break;
                    }
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    // Exactly one reply is sent: the timeout and the SDK callback both try to flip
                    // this flag, and only the first wins.
                    AtomicBoolean replied = new AtomicBoolean(false);
                    Runnable timeout = () -> {
                        if (replied.compareAndSet(false, true)) {
                            Log.w("MyFlutter", "[VoiceRoom] getVoiceRoomParticipants timeout, return empty list");
                            result.success(new ArrayList<>());
                        }
                    };
                    // After 2500 ms an empty list is sent; a callback that arrives later, say at
                    // 3000 ms, loses the compareAndSet and is dropped.
                    uiHandler.postDelayed(timeout, 2500L);
                    // Each participant becomes a map with "" for any null string field; audioMuted
                    // is copied as given.
                    service.retrieveParticipantsInfo(participants -> {
                        List<Map<String, Object>> participantMaps = new ArrayList<>();
                        if (participants != null) {
                            for (ParticipantInfo participant : participants) {
                                Map<String, Object> participantMap = new HashMap<>();
                                participantMap.put("participantId", participant.id != null ? participant.id : "");
                                participantMap.put("displayName", participant.displayName != null ? participant.displayName : "");
                                participantMap.put("avatarUrl", participant.avatarUrl != null ? participant.avatarUrl : "");
                                participantMap.put("email", participant.email != null ? participant.email : "");
                                participantMap.put("name", participant.name != null ? participant.name : "");
                                participantMap.put("role", participant.role != null ? participant.role : "");
                                participantMap.put("jwtId", participant.jwtId != null ? participant.jwtId : "");
                                participantMap.put("audioMuted", participant.audioMuted);
                                participantMaps.add(participantMap);
                                Log.d("MyFlutter", "[VoiceRoom] participant: pid=" + participantMap.get("participantId")
                                        + " jwtId=" + participantMap.get("jwtId")
                                        + " display=" + participantMap.get("displayName")
                                        + " name=" + participantMap.get("name")
                                        + " email=" + participantMap.get("email")
                                        + " role=" + participantMap.get("role")
                                        + " muted=" + participantMap.get("audioMuted"));
                            }
                        }
                        Log.d("MyFlutter", "[VoiceRoom] getVoiceRoomParticipants count=" + participantMaps.size());
                        // The SDK callback may run on another thread, so the reply and the timeout
                        // cancellation are posted to the main looper.
                        uiHandler.post(() -> {
                            if (replied.compareAndSet(false, true)) {
                                uiHandler.removeCallbacks(timeout);
                                result.success(participantMaps);
                            }
                        });
                    });
                } catch (Exception e) {
                    Log.e("MyFlutter", "getVoiceRoomParticipants 失败: " + e.getMessage(), e);
                    result.error("PARTICIPANTS_ERROR", e.getMessage(), null);
                }
                break;

            case "kickVoiceRoomParticipant":
                try {
                    String kickParticipantId = (String) call.argument("participantId");
                    if (kickParticipantId != null && !kickParticipantId.trim().isEmpty()) {
                        // emitEvent is looked up by reflection and invoked with a null target
                        // because it is static; a blank participant id skips the event but still
                        // replies success.
                        Class<?> holderCls = Class.forName("org.jitsi.meet.sdk.ReactInstanceManagerHolder");
                        Method emitMethod = holderCls.getDeclaredMethod("emitEvent", String.class, Object.class);
                        emitMethod.setAccessible(true);
                        WritableMap args = Arguments.createMap();
                        args.putString("participantId", kickParticipantId);
                        // The event name and a map holding participantId are handed to the SDK's
                        // event bridge, which carries out the kick.
                        emitMethod.invoke(null, "org.jitsi.meet.KICK_PARTICIPANT", args);
                        Log.d("MyFlutter", "[VoiceRoom] kickVoiceRoomParticipant: " + kickParticipantId);
                    }
                    result.success(null);
                } catch (Exception e) {
                    Log.e("MyFlutter", "kickVoiceRoomParticipant 失败: " + e.getMessage(), e);
                    result.error("KICK_PARTICIPANT_ERROR", e.getMessage(), null);
                }
                break;

            case "muteVoiceRoomParticipant":
                try {
                    String muteParticipantId = (String) call.argument("participantId");
                    if (muteParticipantId != null && !muteParticipantId.trim().isEmpty()) {
                        // Same reflective bridge as the kick case, with the mute event name; a
                        // blank id emits nothing and still succeeds.
                        Class<?> holderCls = Class.forName("org.jitsi.meet.sdk.ReactInstanceManagerHolder");
                        Method emitMethod = holderCls.getDeclaredMethod("emitEvent", String.class, Object.class);
                        emitMethod.setAccessible(true);
                        WritableMap args = Arguments.createMap();
                        args.putString("participantId", muteParticipantId);
                        emitMethod.invoke(null, "org.jitsi.meet.MUTE_PARTICIPANT", args);
                        Log.d("MyFlutter", "[VoiceRoom] muteVoiceRoomParticipant: " + muteParticipantId);
                    }
                    result.success(null);
                } catch (Exception e) {
                    Log.e("MyFlutter", "muteVoiceRoomParticipant 失败: " + e.getMessage(), e);
                    result.error("REMOTE_MUTE_ERROR", e.getMessage(), null);
                }
                break;

            case "endConferenceForAll":
                try {
                    Class<?> holderCls = Class.forName("org.jitsi.meet.sdk.ReactInstanceManagerHolder");
                    Method emitMethod = holderCls.getDeclaredMethod("emitEvent", String.class, Object.class);
                    emitMethod.setAccessible(true);
                    // END_CONFERENCE carries no data, so null is passed as the second argument.
                    emitMethod.invoke(null, "org.jitsi.meet.END_CONFERENCE", null);
                    Log.d("MyFlutter", "[VoiceRoom] endConferenceForAll: END_CONFERENCE emitted via bridge");
                    result.success(null);
                } catch (Exception e) {
                    Log.e("MyFlutter", "endConferenceForAll 失败: " + e.getMessage(), e);
                    // Failures are only logged and still answered with success, so Dart cannot
                    // tell whether the event was emitted.
                    result.success(null);
                }
                break;

            case "close":
                result.success(null);
                break;

            case "getFriends":
                fetchFriends(result);
                break;

            case "getUserInfo":
                // Differs from the mine channel's getUserInfo: the avatar goes under the key
                // avatar and is built from userAvatarDownloadUrl with query parameters, and an
                // empty nickname becomes the fixed prefix followed by the uid, so uid 42 with no
                // nickname gives that prefix plus 42.
                Map<String, Object> info = new HashMap<>();
                try {
                    if (getContext() != null) {
                        UserEntity currentUser = MyApplication.getApp(getContext()).getAppHelper().getCurrentUser();
                        if (currentUser != null) {
                            String uid = currentUser.getUser_uid();
                            String nickname = currentUser.getNickname();
                            info.put("uid", uid != null ? uid : "");
                            info.put("nickname", nickname != null && !nickname.isEmpty() ? nickname : "用户" + uid);
                            if (uid != null && !uid.isEmpty()) {
                                info.put("avatar", AppConfig.userAvatarDownloadUrl + "?action=ad&user_uid=" + uid + "&enforceDawnload=1");
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("MyFlutter", "meeting-getUserInfo 失败: " + e.getMessage());
                }
                result.success(info);
                break;

            case "deleteMeeting":
                result.success(true);
                break;

            case "setAudioMuted":
                try {
                    // A missing muted value changes nothing but still succeeds; otherwise the
                    // shared flag is updated before the mute intent is broadcast locally to the
                    // meeting SDK.
                    Boolean muted = (Boolean) call.argument("muted");
                    if (muted != null) {
                        audioMuted = muted; // 更新全局静音状态
                        Intent bIntent = BroadcastIntentHelper.buildSetAudioMutedIntent(muted);
                        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(bIntent);
                    }
                    result.success(null);
                } catch (Exception e) {
                    Log.e("MyFlutter", "setAudioMuted 失败: " + e.getMessage(), e);
                    result.error("MUTE_ERROR", e.getMessage(), null);
                }
                break;

            case "hangUpVoiceRoom":
                try {
                    // meetingActive is cleared right after the hang-up broadcast; the receiver
                    // stays registered until a conferenceTerminated event removes it.
                    Intent hIntent = BroadcastIntentHelper.buildHangUpIntent();
                    LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(hIntent);
                    meetingActive = false;
                    Log.d("MyFlutter", "[VoiceRoom] hangUpVoiceRoom: hangup broadcast sent");
                    result.success(null);
                } catch (Exception e) {
                    Log.e("MyFlutter", "hangUpVoiceRoom 失败: " + e.getMessage(), e);
                    result.error("HANGUP_ERROR", e.getMessage(), null);
                }
                break;

            case "setVoiceRoomEngine":
                String engineType = (String) call.argument("engine");
                // Only the one engine name compared here stores true; any other value, null
                // included, stores false, and getVoiceRoomEngine maps false back to the other
                // engine name.
                boolean useV2 = "livekit".equals(engineType);
                // getContext is used without a null check here, so this case needs an attached
                // fragment.
                getContext().getSharedPreferences("flutter_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("voice_room_v2", useV2)
                        .apply();
                Log.d("MyFlutter", "【VoiceRoom】setVoiceRoomEngine: " + engineType + " → voice_room_v2=" + useV2);
                result.success(null);
                break;

            case "getVoiceRoomEngine":
                boolean savedV2 = getContext()
                        .getSharedPreferences("flutter_prefs", Context.MODE_PRIVATE)
                        .getBoolean("voice_room_v2", false);
                Log.d("MyFlutter", "【VoiceRoom】getVoiceRoomEngine: voice_room_v2=" + savedV2);
                result.success(savedV2 ? "livekit" : "jitsi");
                break;

            case "muteLive":
            case "unmuteLive":
            case "flipCamera":
                result.success(null);
                break;

            case "getCurrentSubPageState":
                // Lets Dart read back the sub-page flag after a restart of its own state.
                Map<String, Object> subPageState = new HashMap<>();
                subPageState.put("isInSubPage", inVoiceRoomSubPage);
                result.success(subPageState);
                break;

            default:
                result.notImplemented();
                break;
        }
    }

    /** 注册语音房事件接收器，把会议事件转发给 Flutter */
    private void registerVoiceRoomReceiver() {
        // Registering is idempotent: a second launch while a receiver exists keeps the existing
        // one.
        if (voiceRoomReceiver != null) {
            return;
        }
        voiceRoomReceiver = new BroadcastReceiver() {
            // Runs on the main thread; after forwarding a conferenceTerminated event it
            // unregisters the receiver, and channel failures are logged rather than thrown.
            private void deliverEvent(MethodChannel channel, Map<String, Object> event, String type) {
                try {
                    channel.invokeMethod("onVoiceRoomEvent", event);
                    if ("conferenceTerminated".equals(type)) {
                        unregisterVoiceRoomReceiver();
                    }
                } catch (Exception e) {
                    Log.e("MyFlutter", "[VoiceRoomMute] invokeMethod failed: " + e.getMessage());
                }
            }

            // Intents without an action, or with an action outside the five handled ones, are
            // ignored.
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                Map<String, Object> event = new HashMap<>();
                String type;
                // Five SDK actions are mapped to Dart event types, each event carrying a type key
                // plus its own data.
                if (BroadcastEvent.Type.CONFERENCE_JOINED.getAction().equals(action)) {
                    type = "conferenceJoined";
                    event.put("type", "conferenceJoined");
                    Log.d("MyFlutter", "[VoiceRoomEvent] CONFERENCE_JOINED");
                } else if (BroadcastEvent.Type.CONFERENCE_TERMINATED.getAction().equals(action)) {
                    type = "conferenceTerminated";
                    event.put("type", "conferenceTerminated");
                    // The terminated event carries the last known mute state so Dart can restore
                    // its UI after the call ends.
                    event.put("muted", audioMuted);
                    Log.d("MyFlutter", "[VoiceRoomEvent] CONFERENCE_TERMINATED");
                } else if (BroadcastEvent.Type.AUDIO_MUTED_CHANGED.getAction().equals(action)) {
                    Object mutedObj = new BroadcastEvent(intent).getData().get("muted");
                    // Accepts a Boolean true or the string "true" in any case: "TRUE" gives true,
                    // "1" or a missing value gives false; the shared audioMuted flag follows it.
                    boolean muted = Boolean.TRUE.equals(mutedObj)
                            || "true".equalsIgnoreCase(mutedObj != null ? mutedObj.toString() : "");
                    audioMuted = muted;
                    event.put("type", "muteChanged");
                    event.put("muted", muted);
                    Log.d("MyFlutter", "[VoiceRoomMute] AUDIO_MUTED_CHANGED muted=" + muted);
                    type = "muteChanged";
                } else if (BroadcastEvent.Type.DOMINANT_SPEAKER_CHANGED.getAction().equals(action)) {
                    BroadcastEvent speakerEvent = new BroadcastEvent(intent);
                    String participantId = "";
                    // A missing participant id is sent as an empty string.
                    if (speakerEvent.getData().get("participantId") != null) {
                        participantId = speakerEvent.getData().get("participantId").toString();
                    }
                    type = "dominantSpeakerChanged";
                    event.put("type", "dominantSpeakerChanged");
                    event.put("userId", participantId);
                    Log.d("MyFlutter", "[VoiceRoomEvent] DOMINANT_SPEAKER_CHANGED pid=" + participantId);
                } else if (BroadcastEvent.Type.AUDIO_LEVEL_CHANGED.getAction().equals(action)) {
                    Object levels = new BroadcastEvent(intent).getData().get("levels");
                    event.put("type", "audioLevelsChanged");
                    // Audio levels are sent as their string form, or "[]" when absent.
                    event.put("levels", levels != null ? levels.toString() : "[]");
                    Log.d("MyFlutter", "[VoiceRoomEvent] AUDIO_LEVEL_CHANGED");
                    type = "audioLevelsChanged";
                } else {
                    return;
                }
                // The channel is read per event; with no channel the event is dropped.
                MethodChannel channel = meetingChannel;
                if (channel != null) {
                    String eventType = type;
                    new Handler(Looper.getMainLooper()).post(() -> deliverEvent(channel, event, eventType));
                }
            }
        };
        // The filter lists the same five actions onReceive handles.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastEvent.Type.CONFERENCE_JOINED.getAction());
        filter.addAction(BroadcastEvent.Type.CONFERENCE_TERMINATED.getAction());
        filter.addAction(BroadcastEvent.Type.AUDIO_MUTED_CHANGED.getAction());
        filter.addAction(BroadcastEvent.Type.DOMINANT_SPEAKER_CHANGED.getAction());
        filter.addAction(BroadcastEvent.Type.AUDIO_LEVEL_CHANGED.getAction());
        // LocalBroadcastManager is a process-wide instance, so unregistering through the
        // application context later reaches the same manager.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(voiceRoomReceiver, filter);
        Log.d("MyFlutter", "[VoiceRoomMute] BroadcastReceiver registered");
    }

    /** 会议结束：与主动挂断一样注销语音房广播接收器。 */
    static void handleConferenceTerminated(MyFlutterFragment fragment) {
        // Releases the receiver and clears meetingActive through the same path a received
        // conferenceTerminated event uses.
        fragment.unregisterVoiceRoomReceiver();
    }

    private void unregisterVoiceRoomReceiver() {
        // Safe to call repeatedly; when the fragment is detached it falls back to the application
        // context, and registration state is reset even if unregistering throws.
        if (voiceRoomReceiver == null) {
            return;
        }
        try {
            Context context = getContext();
            if (context == null) {
                context = MyApplication.getApp(null);
            }
            if (context != null) {
                LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(voiceRoomReceiver);
            }
        } catch (Exception ignored) {}
        voiceRoomReceiver = null;
        meetingActive = false;
        Log.d("MyFlutter", "[VoiceRoomMute] BroadcastReceiver unregistered");
    }

    @Override
    public void onDestroy() {
        // The receiver is removed before super.onDestroy while the fragment can still supply a
        // context.
        unregisterVoiceRoomReceiver();
        super.onDestroy();
        // shutdown lets already queued tasks finish while refusing new ones.
        ioExecutor.shutdown();
    }

    /**
     * Finds the WebRTC plugin in this engine's registry, falling back to its static
     * sharedSingleton field, then reaches its private methodCallHandler field and calls
     * setActivity on it reflectively; each missing step returns false.
     */
    private boolean ensureFlutterWebRtcActivity() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            Log.w("MyFlutter", "[VideoLiveRTC] ensureFlutterWebRtcActivity: activity is null");
            return false;
        }
        try {
            FlutterEngine engine = getFlutterEngine();
            FlutterPlugin plugin = null;
            if (engine != null) {
                try {
                    // Throwable is caught here so a lookup failure still moves on to the static
                    // fallback.
                    plugin = engine.getPlugins().get(FlutterWebRTCPlugin.class);
                } catch (Throwable t) {
                    Log.w("MyFlutter", "[VideoLiveRTC] engine.getPlugins().get failed: " + t.getMessage());
                }
            }
            if (plugin == null) {
                Object shared = FlutterWebRTCPlugin.class
                        .getField("sharedSingleton").get(null);
                if (shared instanceof FlutterPlugin) {
                    plugin = (FlutterPlugin) shared;
                }
            }
            if (plugin == null) {
                Log.w("MyFlutter", "[VideoLiveRTC] ensureFlutterWebRtcActivity: plugin instance is null");
                return false;
            }
            // The handler field is private, so setAccessible is required before reading it.
            Field methodCallHandlerField =
                    FlutterWebRTCPlugin.class.getDeclaredField("methodCallHandler");
            methodCallHandlerField.setAccessible(true);
            Object methodCallHandler = methodCallHandlerField.get(plugin);
            if (methodCallHandler == null) {
                Log.w("MyFlutter", "[VideoLiveRTC] ensureFlutterWebRtcActivity: methodCallHandler is null on engine plugin");
                return false;
            }
            methodCallHandler.getClass()
                    .getMethod("setActivity", Activity.class)
                    .invoke(methodCallHandler, activity);
            Log.d("MyFlutter", "[VideoLiveRTC] ensureFlutterWebRtcActivity: bound activity=" + activity);
            return true;
        } catch (Exception e) {
            Log.e("MyFlutter", "[VideoLiveRTC] ensureFlutterWebRtcActivity failed: " + e.getMessage(), e);
            return false;
        }
    }

    private void fetchFriends(MethodChannel.Result result) {
        // Runs on a new thread rather than ioExecutor, so a friend list load does not wait behind
        // queued uploads.
        new Thread(() -> loadMeetingFriends(result)).start();
    }

    @SuppressWarnings("unchecked")
    private void loadMeetingFriends(MethodChannel.Result result) {
        // Always replies on the main thread with a map holding friends; any failure leaves the
        // list empty rather than sending an error.
        List<Map<String, Object>> friends = new ArrayList<>();
        try {
            if (getContext() != null) {
                FriendCache friendCache = MyApplication.getApp(getContext()).getAppHelper().getFriendCache();
                if (friendCache != null && friendCache.getFriendsModel() != null) {
                    // The cached list is copied before conversion so the iteration does not run
                    // over the cache's own list.
                    List friendUsers = friendCache.getFriendsModel().getDataList();
                    if (friendUsers != null && !friendUsers.isEmpty()) {
                        for (FriendListItem item : (List<FriendListItem>) FriendListItem.fromUsers(new ArrayList<>(friendUsers))) {
                            UserEntity user = item.getUser();
                            String uid = user.getUser_uid() != null ? user.getUser_uid() : "";
                            String nickname = user.getNickname() != null ? user.getNickname() : "";
                            String remarkName = user.getFriendRemark() != null ? user.getFriendRemark() : "";
                            // The avatar URL is the plain AvatarCache URL without the version
                            // parameter that buildAvatarUrl adds.
                            String avatarUrl = AvatarCache.buildAvatarUrl(uid);
                            Map<String, Object> friend = new HashMap<>();
                            friend.put("uid", uid);
                            friend.put("nickname", nickname);
                            friend.put("remarkName", remarkName);
                            friend.put("avatarUrl", avatarUrl != null ? avatarUrl : "");
                            friend.put("firstLetter", item.getFirstLetter() != null ? item.getFirstLetter() : "");
                            friend.put("isOnline", user.isOnline());
                            friends.add(friend);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MyFlutter", "loadMeetingFriends failed: " + e.getMessage(), e);
        }
        Map<String, Object> response = new HashMap<>();
        response.put("friends", friends);
        new Handler(Looper.getMainLooper()).post(() -> result.success(response));
    }

    // -------------------- 页面跳转 --------------------

    private void openFriendInfo(String userUid) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The uid is trimmed before lookup, matching the blank check done in the channel case.
            UserLookupTask.openUserInfo(activity, userUid.trim(), null);
        }
    }

    private void openGroupInvite(MethodCall call) {
        Object args = call.arguments;
        Object groupIdObj;
        String groupId;
        // Any non-null groupId value is converted with toString; without one, a fixed default
        // group id is used.
        if (args instanceof Map && (groupIdObj = ((Map<?, ?>) args).get("groupId")) != null) {
            groupId = groupIdObj.toString();
        } else {
            groupId = "0000000386";
        }
        startActivity(GroupInviteFlutterActivity.newGroupIdIntent(requireContext(), groupId));
    }

    private void openZendeskWeb(MethodChannel.Result result) {
        try {
            startActivity(ZendeskWebActivity.createIntent(requireContext()));
            result.success(null);
        } catch (Exception e) {
            Log.e("MyFlutter", "打开 Zendesk Web 失败", e);
            result.error("ZENDESK_WEB_ERROR", e.getMessage(), null);
        }
    }

    private void openH5VersionWeb(MethodChannel.Result result) {
        try {
            startActivity(H5VersionWebActivity.createIntent(requireContext()));
            result.success(null);
        } catch (Exception e) {
            Log.e("MyFlutter", "打开 H5 版本 Web 失败", e);
            result.error("H5_WEB_ERROR", e.getMessage(), null);
        }
    }

    private void openPhotoAlbum(MethodChannel.Result result) {
        try {
            // The uid comes from buildUserInfo, so no user, an empty uid or a detached fragment
            // answers NO_USER.
            String uid = (String) buildUserInfo().get("uid");
            if (uid != null && !uid.isEmpty() && getActivity() != null) {
                Intent intent = ActivityIntents.createPhotosViewIntent(getActivity(), uid, true);
                getActivity().startActivity(intent);
                result.success(null);
                return;
            }
            result.error("NO_USER", "用户未登录", null);
        } catch (Exception e) {
            Log.e("MyFlutter", "打开个人相册失败", e);
            result.error("OPEN_ALBUM_ERROR", e.getMessage(), null);
        }
    }

    private void openVoiceIntro(MethodChannel.Result result) {
        try {
            String uid = (String) buildUserInfo().get("uid");
            if (uid != null && !uid.isEmpty() && getActivity() != null) {
                Intent intent = ActivityIntents.createPVoiceViewIntent(getActivity(), uid, true);
                getActivity().startActivity(intent);
                result.success(null);
                return;
            }
            result.error("NO_USER", "用户未登录", null);
        } catch (Exception e) {
            Log.e("MyFlutter", "打开语音介绍失败", e);
            result.error("OPEN_VOICE_ERROR", e.getMessage(), null);
        }
    }

    // -------------------- 版本更新 --------------------

    private boolean installLocalApk(String filePath) {
        if (getActivity() == null || filePath == null || filePath.isEmpty()) {
            Log.w("MyFlutter", "【版本】安装本地 APK 失败: 参数无效");
            return false;
        }
        try {
            if (filePath.startsWith("file://")) {
                filePath = filePath.substring(7);
            }
            File apkFile = new File(filePath);
            if (apkFile.exists() && apkFile.isFile()) {
                // The return value reports whether the system installer was started, not whether
                // installation finished.
                boolean launched = FileUriProvider.installApk(getActivity(), apkFile.getAbsolutePath());
                Log.d("MyFlutter", "【版本】安装本地 APK: " + (launched ? "已拉起安装器" : "拉起失败"));
                return launched;
            }
            Log.w("MyFlutter", "【版本】安装本地 APK 失败: 文件不存在 " + filePath);
            return false;
        } catch (Exception e) {
            Log.e("MyFlutter", "【版本】安装本地 APK 异常: " + e.getMessage(), e);
            return false;
        }
    }

    private void checkForUpdate(MethodChannel.Result result) {
        // A new single-thread executor is made per check, and the task shuts it down in its
        // finally block so its thread ends after one run.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> checkForUpdateInBackground(result, executor));
    }

    private void checkForUpdateInBackground(MethodChannel.Result result, ExecutorService executor) {
        try {
            Log.d("MyFlutter", "【检查更新】开始检查，本地版本: " + LoginHelper.getVersionCode());
            // The local version code is posted as a string, and the server decides whether an
            // update is needed.
            DataFromServer response = HttpRestHelper.postRaw(String.valueOf(LoginHelper.getVersionCode()));
            // Every failure, including a thrown exception, is answered as a success carrying
            // status check_failed and a message, not as a channel error.
            if (!response.isSuccess()) {
                Log.w("MyFlutter", "【检查更新】接口失败: success=false");
                Map<String, Object> failed = new HashMap<>();
                failed.put("status", "check_failed");
                failed.put("message", response.getReturnValue() != null ? response.getReturnValue().toString() : "请求失败");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> result.success(failed));
                }
                return;
            }
            Object returnValue = response.getReturnValue();
            if (returnValue == null) {
                Log.w("MyFlutter", "【检查更新】返回值为空");
                Map<String, Object> failed = new HashMap<>();
                failed.put("status", "check_failed");
                failed.put("message", "服务端返回为空");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> result.success(failed));
                }
                return;
            }
            AutoUpdateInfoFromServer updateInfo = new Gson().fromJson(returnValue.toString(), AutoUpdateInfoFromServer.class);
            String localName = LoginHelper.getVersionName();
            int localCode = LoginHelper.getVersionCode();
            String serverCodeRaw = updateInfo.getLatestClientAPKVercionCode();
            String serverCode = serverCodeRaw != null ? serverCodeRaw.trim() : "";
            // A blank or zero server code is replaced by the local code: local 57 with server "0"
            // reports serverCode "57".
            if (serverCode.isEmpty() || "0".equals(serverCode)) {
                serverCode = String.valueOf(localCode);
            }
            Map<String, Object> info = new HashMap<>();
            info.put("localName", localName);
            info.put("localCode", localCode);
            // serverName and serverCode hold the same value.
            info.put("serverName", serverCode);
            info.put("serverCode", serverCode);
            // The need_update status follows the server's flag rather than a comparison of the two
            // codes.
            if (updateInfo.isNeedUpdate()) {
                info.put("status", "need_update");
                info.put("updateUrl", updateInfo.getLatestClientAPKURL() != null ? updateInfo.getLatestClientAPKURL() : "");
                info.put("fileSize", updateInfo.getLatestClientAPKFileSize());
                info.put("description", "");
                Log.d("MyFlutter", "【检查更新】发现新版本: " + serverCode);
            } else {
                info.put("status", "already_latest");
                Log.d("MyFlutter", "【检查更新】已是最新版本: " + localName + " (" + localCode + ")");
            }
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> result.success(info));
            }
        } catch (Exception e) {
            Log.e("MyFlutter", "【检查更新】异常: " + e.getMessage(), e);
            Map<String, Object> failed = new HashMap<>();
            failed.put("status", "check_failed");
            failed.put("message", e.getMessage() != null ? e.getMessage() : "未知错误");
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> result.success(failed));
            }
        } finally {
            executor.shutdown();
        }
    }

    // -------------------- 资料修改 --------------------

    private void handleUpdatePassword(MethodCall call, MethodChannel.Result result) {
        String oldPassword = (String) call.argument("oldPassword");
        String newPassword = (String) call.argument("newPassword");
        // A missing uid answers NO_USER without touching the network.
        String uid = (String) buildUserInfo().get("uid");
        if (uid != null && !uid.isEmpty()) {
            ioExecutor.execute(() -> updatePasswordInBackground(oldPassword, newPassword, uid, result));
            return;
        }
        result.error("NO_USER", "用户未登录", null);
    }

    private void updatePasswordInBackground(String oldPassword, String newPassword, String uid,
                                            MethodChannel.Result result) {
        try {
            DataFromServer response = HttpRestHelper.changePassword(oldPassword, newPassword, uid);
            // "1" 修改成功，"2" 原密码错误
            boolean success = response != null && response.isSuccess() && "1".equals(response.getReturnValue());
            // Only a success flag is returned, so a wrong old password and other failures look the
            // same to Dart.
            mainHandler.post(() -> {
                Map<String, Object> res = new HashMap<>();
                res.put("success", success);
                result.success(res);
            });
        } catch (Exception e) {
            mainHandler.post(() -> result.error("API_ERROR", e.getMessage(), null));
        }
    }

    private void handleUpdateUserDesc(MethodCall call, MethodChannel.Result result) {
        String userDesc = (String) call.argument("userDesc");
        String uid = (String) buildUserInfo().get("uid");
        if (uid != null && !uid.isEmpty()) {
            ioExecutor.execute(() -> updateUserDescInBackground(userDesc, uid, result));
            return;
        }
        result.error("NO_USER", "用户未登录", null);
    }

    private void updateUserDescInBackground(String userDesc, String uid, MethodChannel.Result result) {
        try {
            // The cached user is updated only after the server reports success, and this happens
            // on the worker thread.
            DataFromServer response = HttpRestHelper.updateUserDesc(userDesc, uid);
            boolean success = response != null && response.isSuccess();
            if (success) {
                UserEntity user = MyApplication.getApp(getContext()).getAppHelper().getCurrentUser();
                if (user != null) {
                    user.setUserDesc(userDesc);
                }
            }
            mainHandler.post(() -> {
                Map<String, Object> res = new HashMap<>();
                res.put("success", success);
                result.success(res);
            });
        } catch (Exception e) {
            mainHandler.post(() -> result.error("API_ERROR", e.getMessage(), null));
        }
    }

    private void handleUpdateProfile(MethodCall call, MethodChannel.Result result) {
        String nickname = (String) call.argument("nickname");
        String sex = (String) call.argument("sex");
        String uid = (String) buildUserInfo().get("uid");
        if (uid != null && !uid.isEmpty()) {
            ioExecutor.execute(() -> updateProfileInBackground(nickname, sex, uid, result));
            return;
        }
        result.error("NO_USER", "用户未登录", null);
    }

    private void updateProfileInBackground(String nickname, String sex, String uid, MethodChannel.Result result) {
        // A missing sex defaults to "1" both in the request and in the locally cached user.
        String sexValue = sex != null ? sex : "1";
        try {
            DataFromServer response = HttpRestHelper.updateUserProfile(nickname, sexValue, uid);
            boolean success = response != null && response.isSuccess();
            if (success) {
                UserEntity user = MyApplication.getApp(getContext()).getAppHelper().getCurrentUser();
                if (user != null) {
                    user.setNickname(nickname);
                    user.setUser_sex(sex == null ? "1" : sex);
                }
            }
            mainHandler.post(() -> {
                Map<String, Object> res = new HashMap<>();
                res.put("success", success);
                result.success(res);
            });
        } catch (Exception e) {
            Log.e("MyFlutter", "修改昵称失败", e);
            mainHandler.post(() -> result.error("API_ERROR", e.getMessage(), null));
        }
    }

    private void handleUpdateWhatsUp(MethodCall call, MethodChannel.Result result) {
        String whatsUp = (String) call.argument("whatsUp");
        String uid = (String) buildUserInfo().get("uid");
        if (uid != null && !uid.isEmpty()) {
            ioExecutor.execute(() -> updateWhatsUpInBackground(whatsUp, uid, result));
            return;
        }
        result.error("NO_USER", "用户未登录", null);
    }

    private void updateWhatsUpInBackground(String whatsUp, String uid, MethodChannel.Result result) {
        try {
            DataFromServer response = HttpRestHelper.updateWhatsUp(whatsUp, uid);
            boolean success = response != null && response.isSuccess();
            if (success) {
                UserEntity user = MyApplication.getApp(getContext()).getAppHelper().getCurrentUser();
                if (user != null) {
                    user.setWhatsUp(whatsUp);
                }
            }
            mainHandler.post(() -> {
                Map<String, Object> res = new HashMap<>();
                res.put("success", success);
                result.success(res);
            });
        } catch (Exception e) {
            mainHandler.post(() -> result.error("API_ERROR", e.getMessage(), null));
        }
    }

    // -------------------- 头像 / 相册 / 语音介绍 --------------------

    private void handleUploadAvatar(MethodCall call, MethodChannel.Result result) {
        String path = (String) call.argument("path");
        String uid = (String) buildUserInfo().get("uid");
        if (path != null && !path.isEmpty() && uid != null && !uid.isEmpty()) {
            ioExecutor.execute(() -> uploadAvatarInBackground(path, result, uid));
            return;
        }
        result.error("INVALID_ARG", "path/uid无效", null);
    }

    @SuppressWarnings("unchecked")
    private void uploadAvatarInBackground(String path, MethodChannel.Result result, String uid) {
        try {
            // Steps run in order: check the source, prepare the avatar directory, decode, save a
            // recompressed copy, name it by its content digest, upload, then update the cached
            // user.
            if (!new File(path).exists()) {
                mainHandler.post(() -> result.error("FILE_NOT_FOUND", "文件不存在", null));
                return;
            }
            String avatarDirPath = AvatarCache.avatarCacheDir(getContext());
            if (avatarDirPath == null) {
                mainHandler.post(() -> result.error("NO_DIR", "头像目录不可用", null));
                return;
            }
            File avatarDir = new File(avatarDirPath);
            if (!avatarDir.exists()) {
                avatarDir.mkdirs();
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                mainHandler.post(() -> result.error("INVALID_IMAGE", "图片读取失败", null));
                return;
            }
            String tempName = AvatarCache.avatarFileName(uid, "_temp_local_avatar");
            File tempFile = new File(avatarDir, tempName);
            // The image is re-encoded at AppConfig.avatarQuality before hashing, so the digest and
            // file name describe the uploaded bytes rather than the original file.
            BitmapSaver.save(bitmap, AppConfig.avatarQuality, tempFile);
            String fileName = AvatarCache.avatarFileName(uid, FileUtils.toHexString(FileUtils.getFileDigest(tempFile)));
            File avatarFile = new File(avatarDir, fileName);
            // When rename fails, the temp file is copied to the digest name and then deleted.
            if (!tempFile.renameTo(avatarFile)) {
                FileUtils.copyFile(tempFile, avatarFile);
                tempFile.delete();
            }
            HashMap params = new HashMap<>();
            params.put("user_uid", uid);
            params.put("file_name", fileName);
            // The uid and final file name go as form parameters with the file.
            boolean uploaded = HttpUploader.uploadFile(avatarFile.getAbsolutePath(), fileName, AppConfig.avatarUploadUrl, params);
            String avatarUrl = AvatarCache.buildAvatarUrl(uid);
            // Only a successful upload records the new file name on the cached user, which gives
            // buildAvatarUrl a new version parameter; a failed upload returns the unversioned base
            // URL.
            if (uploaded && getContext() != null) {
                UserEntity user = MyApplication.getApp(getContext()).getAppHelper().getCurrentUser();
                if (user != null) {
                    user.setUserAvatarFileName(fileName);
                    avatarUrl = buildAvatarUrl(user);
                }
            }
            // A failed upload is still answered as success with success false, so Dart must check
            // that flag.
            String finalAvatarUrl = avatarUrl;
            mainHandler.post(() -> {
                Map<String, Object> res = new HashMap<>();
                res.put("success", uploaded);
                res.put("avatarUrl", finalAvatarUrl);
                result.success(res);
            });
        } catch (Exception e) {
            Log.e("MyFlutter", "上传头像失败", e);
            mainHandler.post(() -> result.error("UPLOAD_ERROR", e.getMessage(), null));
        }
    }

    private void handleUploadPhoto(MethodCall call, MethodChannel.Result result) {
        String path = (String) call.argument("path");
        if (path != null && !path.isEmpty() && getContext() != null) {
            ioExecutor.execute(() -> uploadPhotoInBackground(path, result));
            return;
        }
        result.error("INVALID_ARG", "path无效", null);
    }

    private void uploadPhotoInBackground(String path, MethodChannel.Result result) {
        try {
            File source = new File(path);
            if (!source.exists()) {
                mainHandler.post(() -> result.error("FILE_NOT_FOUND", "文件不存在", null));
                return;
            }
            File photoDir = new File(PhotoFiles.getPhotoCacheDirPath(getContext()));
            if (!photoDir.exists()) {
                photoDir.mkdirs();
            }
            // The copy is named from the source file's content digest, so uploading the same image
            // twice gives the same name.
            String fileName = FileDownloader.hashedName(FileUtils.toHexString(FileUtils.getFileDigest(source)));
            FileUtils.copyFile(source, new File(photoDir, fileName));
            // The upload runs on the main thread through FileDownloader with a PhotoSendCallback
            // that holds the Result, and that callback sends the reply.
            mainHandler.post(() -> sendProfilePhoto(fileName, result));
        } catch (Exception e) {
            Log.e("MyFlutter", "上传相册失败", e);
            mainHandler.post(() -> result.error("UPLOAD_ERROR", e.getMessage(), null));
        }
    }

    private void sendProfilePhoto(String fileName, MethodChannel.Result result) {
        // The Result is handed to PhotoSendCallback, so this method sends nothing itself.
        FileDownloader.download(getContext(), fileName, new PhotoSendCallback(this, fileName, result), true);
    }

    private void handleUploadVoiceIntro(MethodCall call, MethodChannel.Result result) {
        String path = (String) call.argument("path");
        Number durationNumber = (Number) call.argument("durationMs");
        // Durations below one second are raised to 1000 ms: 300 gives 1000, a missing value gives
        // 1000, and 4500 stays 4500.
        long durationMs = durationNumber != null ? Math.max(1000L, durationNumber.longValue()) : 1000L;
        if (path != null && !path.isEmpty() && getContext() != null) {
            ioExecutor.execute(() -> uploadVoiceIntroInBackground(path, result, durationMs));
            return;
        }
        result.error("INVALID_ARG", "path无效", null);
    }

    private void uploadVoiceIntroInBackground(String path, MethodChannel.Result result, long durationMs) {
        try {
            File source = new File(path);
            if (!source.exists()) {
                mainHandler.post(() -> result.error("FILE_NOT_FOUND", "文件不存在", null));
                return;
            }
            File voiceDir = new File(VoiceUtils.getVoiceDirPath(getContext()));
            if (!voiceDir.exists()) {
                voiceDir.mkdirs();
            }
            // The duration and content digest are both encoded into the file name the upload uses.
            String fileName = AudioDuration.buildFileName(durationMs, FileUtils.toHexString(FileUtils.getFileDigest(source)));
            FileUtils.copyFile(source, new File(voiceDir, fileName));
            mainHandler.post(() -> sendVoiceIntro(fileName, result));
        } catch (Exception e) {
            Log.e("MyFlutter", "上传语音介绍失败", e);
            mainHandler.post(() -> result.error("UPLOAD_ERROR", e.getMessage(), null));
        }
    }

    private void sendVoiceIntro(String fileName, MethodChannel.Result result) {
        // VoiceSendCallback receives the Result and the file name and sends the reply.
        AudioDuration.prepare(getContext(), fileName, new VoiceSendCallback(this, fileName, result), true);
    }

    private void listProfilePhotos(MethodChannel.Result result) {
        listProfileMedia(0, result);
    }

    private void listVoiceIntros(MethodChannel.Result result) {
        listProfileMedia(1, result);
    }

    /** resType：0 相册照片，1 语音介绍 */
    private void listProfileMedia(int resType, MethodChannel.Result result) {
        // No user or no context answers with an empty list rather than an error.
        String uid = (String) buildUserInfo().get("uid");
        if (uid != null && !uid.isEmpty() && getContext() != null) {
            ioExecutor.execute(() -> loadProfileMediaList(uid, resType, result));
            return;
        }
        result.success(new ArrayList<>());
    }

    private void loadProfileMediaList(String uid, int resType, MethodChannel.Result result) {
        try {
            DataFromServer response = HttpRestHelper.queryUserResourcesByType(uid, resType);
            List<Map<String, Object>> items = new ArrayList<>();
            if (response != null && response.isSuccess() && response.getReturnValue() != null) {
                // The response is parsed as rows of untyped vectors, so Gson reads JSON numbers as
                // Double, and a numeric id 12 becomes the string "12.0".
                Vector<Vector> rows = new Gson().fromJson((String) response.getReturnValue(),
                        new TypeToken<Vector<Vector>>() {}.getType());
                if (rows != null) {
                    for (Vector row : rows) {
                        // Rows with fewer than six columns are skipped; columns 0, 1, 2 and 5 are
                        // read as id, file name, readable size and creation time.
                        if (row.size() < 6) {
                            continue;
                        }
                        String resourceId = String.valueOf(row.get(0));
                        String fileName = String.valueOf(row.get(1));
                        String sizeHuman = String.valueOf(row.get(2));
                        String createTime = String.valueOf(row.get(5));
                        Map<String, Object> item = new HashMap<>();
                        item.put("resourceId", resourceId);
                        item.put("fileName", fileName);
                        item.put("sizeHuman", sizeHuman);
                        item.put("createTime", createTime);
                        // resType 0 builds the url from PhotoFiles.getPhotoDeleteUrl and any other
                        // value from VoiceUtils.getVoiceUrl.
                        if (resType == 0) {
                            item.put("url", PhotoFiles.getPhotoDeleteUrl(getContext(), fileName));
                        } else {
                            item.put("url", VoiceUtils.getVoiceUrl(getContext(), fileName));
                        }
                        items.add(item);
                    }
                }
            }
            mainHandler.post(() -> result.success(items));
        } catch (Exception e) {
            Log.e("MyFlutter", "拉取媒体列表失败", e);
            // A parse or network failure answers with an empty list, so Dart sees failures the
            // same as no media.
            mainHandler.post(() -> result.success(new ArrayList<>()));
        }
    }

    private void handleDeleteProfileMedia(MethodCall call, MethodChannel.Result result) {
        String resourceId = (String) call.argument("resourceId");
        String fileName = (String) call.argument("fileName");
        String resType = (String) call.argument("resType");
        // All three arguments are required strings; resType here is a string, while the listing
        // calls use an int.
        if (resourceId != null && fileName != null && resType != null) {
            ioExecutor.execute(() -> deleteProfileMediaInBackground(resourceId, fileName, resType, result));
            return;
        }
        result.error("INVALID_ARG", "删除参数缺失", null);
    }

    private void deleteProfileMediaInBackground(String resourceId, String fileName, String resType,
                                                MethodChannel.Result result) {
        try {
            // Deletion goes through HttpRestHelper.uploadResourceInfo with the resource id, file
            // name and type.
            DataFromServer response = HttpRestHelper.uploadResourceInfo(resourceId, fileName, resType);
            boolean success = response != null && response.isSuccess();
            mainHandler.post(() -> {
                Map<String, Object> res = new HashMap<>();
                res.put("success", success);
                result.success(res);
            });
        } catch (Exception e) {
            Log.e("MyFlutter", "删除媒体失败", e);
            mainHandler.post(() -> result.error("DELETE_ERROR", e.getMessage(), null));
        }
    }

    private void fetchProfileMediaCount(MethodChannel.Result result) {
        String uid = (String) buildUserInfo().get("uid");
        // No user or no activity answers zero counts immediately.
        if (uid == null || uid.isEmpty() || getActivity() == null) {
            Map<String, Object> counts = new HashMap<>();
            counts.put("photosCount", 0);
            counts.put("voiceCount", 0);
            result.success(counts);
            return;
        }
        // An async task subclass gathers the counts: onPhotosCountLoaded stores the photo count,
        // and onVoiceCountLoaded replies with both, so the photo count is included only if it
        // arrived first.
        new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(getActivity(), uid) {
            private int photosCount = 0;
            private int voiceCount = 0;
            private boolean replied = false;

            // Routes the task's result through handleQueryResult so the zero fallback below
            // applies to every completion.
            @Override
            protected void onPostExecuteImpl(Object response) {
                handleQueryResult((DataFromServer) response);
            }

            @Override
            protected void handleQueryResult(DataFromServer response) {
                super.handleQueryResult(response);
                // If super.handleQueryResult did not lead to onVoiceCountLoaded setting replied,
                // zero counts are sent so the call is still answered.
                if (!replied) {
                    Map<String, Object> counts = new HashMap<>();
                    counts.put("photosCount", 0);
                    counts.put("voiceCount", 0);
                    result.success(counts);
                }
            }

            @Override
            protected void onVoiceCountLoaded(int count) {
                voiceCount = count;
                replied = true;
                Map<String, Object> counts = new HashMap<>();
                counts.put("photosCount", photosCount);
                counts.put("voiceCount", voiceCount);
                result.success(counts);
            }

            // Stores the photo count only; the reply comes from onVoiceCountLoaded.
            @Override
            protected void onPhotosCountLoaded(int count) {
                photosCount = count;
            }
        }.execute();
    }

    // -------------------- 钱包 --------------------

    /**
     * 查询真实钱包余额，返回 {total, usdt} 格式
     */
    private void handleGetWalletBalance(MethodChannel.Result result) {
        String uid = (String) buildUserInfo().get("uid");
        // A missing uid answers zero balances immediately without a network call.
        if (uid != null && !uid.isEmpty()) {
            ioExecutor.execute(() -> queryWalletBalance(uid, result));
            return;
        }
        Map<String, Object> balance = new HashMap<>();
        balance.put("total", "0.00");
        balance.put("usdt", "0.00");
        result.success(balance);
    }

    private void queryWalletBalance(String uid, MethodChannel.Result result) {
        try {
            DataFromServer response = HttpRestHelper.queryWalletBalance(uid);
            // The HTTP call runs on the worker thread and parsing happens on the main thread.
            mainHandler.post(() -> handleWalletBalanceResult(response, result));
        } catch (Exception e) {
            Log.e("MyFlutter", "查询钱包余额失败", e);
            mainHandler.post(() -> {
                Map<String, Object> balance = new HashMap<>();
                balance.put("total", "0.00");
                balance.put("usdt", "0.00");
                result.success(balance);
            });
        }
    }

    private void handleWalletBalanceResult(DataFromServer response, MethodChannel.Result result) {
        Map<String, Object> balance = new HashMap<>();
        // Expects JSON with a code field of 0 and a data object; a missing code reads as 0 through
        // getIntValue, so it passes this check as well.
        if (response != null && response.isSuccess()) {
            Object returnValue = response.getReturnValue();
            if (returnValue != null) {
                try {
                    String json = returnValue.toString();
                    Log.d("MyFlutter", "DrixPay 余额查询返回: " + json);
                    JSONObject root = JSON.parseObject(json);
                    if (root.getIntValue("code") == 0) {
                        JSONObject data = root.getJSONObject("data");
                        if (data != null) {
                            // total and usdt carry the same formatted value: a usdt_amount of
                            // "1234.5" yields "1,234.50" in both.
                            String usdt = formatAmount(data.getString("usdt_amount"));
                            balance.put("total", usdt);
                            balance.put("usdt", usdt);
                            Log.d("MyFlutter", "钱包余额查询成功: USDT=" + usdt);
                        }
                    }
                } catch (Exception e) {
                    Log.e("MyFlutter", "解析余额数据异常", e);
                }
            }
        }
        // Any failure path leaves the map without total, so both fields fall back to "0.00" and
        // the call still succeeds.
        if (!balance.containsKey("total")) {
            balance.put("total", "0.00");
            balance.put("usdt", "0.00");
        }
        result.success(balance);
    }
}
