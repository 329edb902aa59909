/*
 * Answers the Flutter moments screen's channel calls and runs a multi-step image pick held
 * together by the pendingResult field. pickMomentImages stores the Dart Result and prepares a
 * cache file and its Uri for the camera. It then launches the camera, after a permission request
 * if needed, or the gallery. The outcome arrives in onActivityResult or
 * onRequestPermissionsResult: copied file paths, null on cancel, or a PICK_ERROR. Each path clears
 * pendingResult, so at most one pick waits at a time.
 */
package com.selsatec.chat.logic.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

import app.avatar.AvatarCache;
import app.config.AppComponents;
import app.config.AppConfig;
import app.finance.FinanceChannelHelper;
import chat.roster.UserLookupTask;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.RenderMode;
import io.flutter.embedding.android.TransparencyMode;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import media.FileUriProvider;
import media.SdkVersion;
import media.UriCopier;
import media.UriFileResolver;

import fileutil.FileUtils;

/**
 * Hosts the Flutter moments UI over "com.selsatec.chat/mine". It supplies the user info and REST
 * config, opens friend profiles, and picks images from the camera or gallery.
 */
public class MomentsFlutterActivity extends FlutterActivity {

    /**
     * The request codes tell the camera, gallery and permission callbacks apart; they only need to
     * be distinct among this activity's requests.
     */
    private static final String CHANNEL = "com.selsatec.chat/mine";
    private static final String TAG = "MomentsFlutterActivity";
    private static final int REQUEST_CAMERA = 6101;
    private static final int REQUEST_GALLERY = 6102;
    private static final int REQUEST_CAMERA_PERMISSION = 6201;

    /**
     * Non-null means a pick is waiting; every path that answers it resets it to null so the result
     * is answered once.
     */
    private MethodChannel.Result pendingResult;
    /**
     * Caps how many images a multi-select gallery result may return; clamped to 1..9 when a pick
     * starts.
     */
    private int maxCount = 1;
    /**
     * The camera's target file, prepared for every pick, gallery ones included, but read only when
     * the camera returns.
     */
    private String cameraImagePath;
    private Uri cameraImageUri;

    public static void launch(Context ctx) {
        Intent intent = createIntent(ctx);
        // A non-Activity context has no task to start into, so FLAG_ACTIVITY_NEW_TASK is added.
        if (!(ctx instanceof android.app.Activity)) {
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    public static Intent createIntent(Context ctx) {
        return new Intent(ctx, MomentsFlutterActivity.class);
    }

    @Override
    public String getDartEntrypointFunctionName() {
        return "momentsMain";
    }

    @Override
    public TransparencyMode getTransparencyMode() {
        return TransparencyMode.opaque;
    }

    @Override
    public RenderMode getRenderMode() {
        return RenderMode.texture;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        FinanceChannelHelper.registerChannel(flutterEngine, this::asContext, null);
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        MethodChannel channel = new MethodChannel(messenger, CHANNEL);
        channel.setMethodCallHandler((call, result) -> handleMethodCall(call, result));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are left to the superclass call above.
        if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == REQUEST_CAMERA) {
                    ArrayList<String> paths = new ArrayList<>();
                    // Camera success returns the one path prepared before launch, which the camera
                    // app wrote through EXTRA_OUTPUT.
                    if (cameraImagePath != null) {
                        paths.add(cameraImagePath);
                    }
                    deliverPickedImages(paths);
                    return;
                }
                // Gallery success goes to handlePickResult, which copies the chosen content into
                // the cache.
                handlePickResult(data);
            } else if (pendingResult != null) {
                // Cancelled: answer with null so Dart stops waiting
                pendingResult.success(null);
                pendingResult = null;
            }
        }
    }

    private void handleMethodCall(MethodCall call, MethodChannel.Result rd) {
        switch (call.method) {
            case "close":
            // Close and back from Dart both finish the screen immediately and then reply.
            case "onBackPressed":
                finish();
                rd.success(null);
                break;
            case "getUserInfo":
                rd.success(buildUserInfo());
                break;
            case "getMomentsApiConfig":
                rd.success(buildApiConfig());
                break;
            case "openFriendInfoByUid": {
                String uid = (String) call.argument("userUid");
                // Blank or whitespace-only uids are rejected with INVALID_UID; valid ones are
                // trimmed later in openFriendInfo.
                if (uid == null || uid.trim().isEmpty()) {
                    rd.error("INVALID_UID", "好友UID为空", null);
                } else {
                    // Opening the profile is posted to the UI thread, and Dart is answered right
                    // away without waiting for it.
                    runOnUiThread(() -> openFriendInfo(uid));
                    rd.success(null);
                }
                break;
            }
            case "pickMomentImages":
                if (pendingResult != null) {
                    // A pick is already in flight; answer this call so its future completes.
                    rd.error("PICK_IN_PROGRESS", "已有图片选择正在进行", null);
                    break;
                }
                Integer mc = (Integer) call.argument("maxCount");
                // Clamped to 1..9 with a default of 9: a maxCount of 0 gives 1, 20 gives 9, and a
                // missing one gives 9.
                maxCount = Math.max(1, Math.min(9, mc != null ? mc : 9));
                startPickImages(call, rd);
                break;
            default:
                rd.notImplemented();
                break;
        }
    }

    private void startPickImages(MethodCall call, MethodChannel.Result rd) {
        String source = (String) call.argument("source");
        // Stored before any launch so that every later error or result path can answer it.
        pendingResult = rd;
        try {
            File cacheDir = new File(getCacheDir(), "moment_picker");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            // The current time makes the name unique; the file is prepared even when the gallery
            // will be used.
            File cameraImageFile = new File(cacheDir, "moment_" + System.currentTimeMillis() + ".jpg");
            cameraImagePath = cameraImageFile.getAbsolutePath();
            // A content Uri for the file, handed to the camera app; any failure here ends the pick
            // with PICK_ERROR.
            cameraImageUri = FileUriProvider.getUriForFile(this, cameraImageFile);
        } catch (Exception e) {
            reportPickError("临时路径生成失败: " + e.getMessage());
            return;
        }
        // Any source other than camera, including a missing one, opens the gallery.
        if ("camera".equals(source)) {
            launchCamera();
        } else {
            launchGallery();
        }
    }

    private Context asContext() {
        return this;
    }

    private UserEntity getCurrentUser() {
        try {
            return MyApplication.getInstance().getAppHelper().getLocalUserInfo();
        } catch (Exception e) {
            Log.e(TAG, "获取当前用户失败", e);
            return null;
        }
    }

    private static String nullToEmpty(String value) {
        return value != null ? value : "";
    }

    private String buildAvatarUrl(UserEntity user) {
        String uid = user != null ? nullToEmpty(user.getUser_uid()) : "";
        if (uid.isEmpty()) {
            return "";
        }
        String avatarUrl = AvatarCache.buildAvatarUrl(uid);
        // Example: avatar file a.jpg turns the URL into the built URL plus &v=a.jpg, so a changed
        // avatar yields a new URL string; with no uid the result is empty.
        String avatarFileName = user.getUserAvatarFileName();
        if (avatarFileName == null || avatarFileName.isEmpty()) {
            return avatarUrl;
        }
        // Append the avatar file name as a version parameter
        return avatarUrl + "&v=" + avatarFileName;
    }

    private Map<String, Object> buildUserInfo() {
        Map<String, Object> out = new HashMap<>();
        UserEntity me = getCurrentUser();
        // Without a local user the map is empty, so Dart receives no uid key at all rather than an
        // empty value.
        if (me == null) {
            return out;
        }
        out.put("uid", nullToEmpty(me.getUser_uid()));
        out.put("nickname", nullToEmpty(me.getNickname()));
        out.put("avatarUrl", buildAvatarUrl(me));
        return out;
    }

    private Map<String, Object> buildApiConfig() {
        UserEntity me = getCurrentUser();
        String uid = me != null ? nullToEmpty(me.getUser_uid()) : "";
        Log.i(TAG, "【朋友圈配置-Android】channel=moments uid=" + uid
                + ", token=" + AppComponents.describeTokenState()
                + ", restUrl=" + AppConfig.serverBaseUrl + "rest_post");
        // restUrl is serverBaseUrl with rest_post appended directly, with no separator added; uid
        // and token fall back to empty strings.
        String token = nullToEmpty(AppComponents.getCurrentToken());
        Map<String, Object> out = new HashMap<>();
        out.put("baseUrl", AppConfig.serverBaseUrl);
        out.put("restUrl", AppConfig.serverBaseUrl + "rest_post");
        out.put("uid", uid);
        out.put("token", token);
        return out;
    }

    private void openFriendInfo(String userUid) {
        String targetUid = userUid.trim();
        UserLookupTask.openUserInfo(this, targetUid, null);
    }

    private void deliverPickedImages(ArrayList<String> imagePaths) {
        // Answers only while a pick is pending, so a late activity result after the pick has ended
        // does nothing.
        if (pendingResult != null) {
            pendingResult.success(imagePaths);
            pendingResult = null;
        }
    }

    private void launchCamera() {
        // Without permission it requests it and returns; onRequestPermissionsResult calls
        // launchCamera again once the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            // The grant flags let the camera app write to the provided Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            reportPickError("无法打开相机: " + e.getMessage());
        }
    }

    private void launchGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // Multiple selection is requested, so the result may come back as ClipData or as a
            // single data Uri.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, REQUEST_GALLERY);
        } catch (Exception e) {
            reportPickError("无法打开相册: " + e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults, as when the request is interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                reportPickError("相机权限被拒绝");
            }
        }
    }

    private void handlePickResult(Intent data) {
        // An intent with neither a single Uri nor ClipData is reported as no image chosen.
        if (data == null || (data.getData() == null && data.getClipData() == null)) {
            reportPickError("未选择图片");
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        try {
            File cacheDir = new File(getCacheDir(), "moment_picker");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            if (data.getClipData() != null) {
                // Multiple selection: copy at most maxCount images
                int count = Math.min(data.getClipData().getItemCount(), maxCount);
                for (int i = 0; i < count; i++) {
                    Uri uri = data.getClipData().getItemAt(i).getUri();
                    // The index suffix keeps file names distinct when several copies happen in the
                    // same millisecond.
                    File destFile = new File(cacheDir, "moment_" + System.currentTimeMillis() + "_" + i + ".jpg");
                    if (UriCopier.copyUriToFile(uri, destFile)) {
                        paths.add(destFile.getAbsolutePath());
                    }
                }
            } else if (data.getData() != null) {
                File destFile = new File(cacheDir, "moment_" + System.currentTimeMillis() + ".jpg");
                boolean copied;
                // Under scoped storage the content is copied from the Uri. Otherwise the Uri is
                // resolved to a file and that file copied, and a failed resolution counts as not
                // copied.
                if (SdkVersion.isScopedStorage()) {
                    copied = UriCopier.copyUriToFile(data.getData(), destFile);
                } else {
                    File source = UriFileResolver.getFileFromUri(this, data.getData());
                    copied = source != null && FileUtils.copyFile(source, destFile);
                }
                if (copied) {
                    paths.add(destFile.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            reportPickError("复制图片失败: " + e.getMessage());
            return;
        }
        // Succeeds even when nothing could be copied, answering with an empty list.
        deliverPickedImages(paths);
    }

    /**
     * Logs the message and, if a pick is pending, ends it with PICK_ERROR; otherwise nothing is
     * sent to Dart.
     */
    private void reportPickError(String msg) {
        Log.e(TAG, "图片选择失败: " + msg);
        if (pendingResult != null) {
            pendingResult.error("PICK_ERROR", msg, null);
            pendingResult = null;
        }
    }
}
