/*
 * Hosts a Flutter profile screen and answers its calls on the "com.selsatec.chat/mine" method
 * channel. It reads the logged-in user; saves signature, status, nickname and sex; uploads
 * avatars, profile photos and voice intros; lists, counts and deletes that media; and picks images
 * from the camera or gallery. Channel calls arrive on the main thread in handleMethodCall. Network
 * and file work goes to a single background executor, and its replies are posted back through
 * mainHandler so the Result is answered on the main looper. Image picking spans several callbacks:
 * handlePickImage stores the caller's Result in pendingResult, and onRequestPermissionsResult and
 * onActivityResult later finish it through returnPickResult or reportPickError.
 */
package com.selsatec.chat.logic.main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selsatec.android.widget.cropimage.CropImage;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.profile.ProfileHelper;
import com.selsatec.chat.logic.profile.photo.PhotoFiles;
import com.selsatec.chat.logic.profile.voice.VoiceUtils;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.avatar.AvatarCache;
import app.chat.paste.FileDownloader;
import app.config.AppComponents;
import app.config.AppConfig;
import app.finance.FinanceChannelHelper;
import media.BitmapSaver;
import media.FileUriProvider;
import media.SdkVersion;
import media.UriCopier;
import media.UriFileResolver;
import app.sleeptimer.AudioDuration;
import fileutil.FileUtils;
import chat.roster.UserLookupTask;
import com.selsatec.chat.network.http.HttpUploader;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.RenderMode;
import io.flutter.embedding.android.TransparencyMode;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UserInfoFlutterActivity extends FlutterActivity {

    private static final String TAG = "UserInfoFlutterActivity";

    /**
     * Builds a plain Intent for this screen with no extras; everything the screen needs arrives
     * later through the channel.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, UserInfoFlutterActivity.class);
    }

    /**
     * Must match the channel name on the Dart side; the one MethodChannel built on it in
     * configureFlutterEngine serves every call routed by handleMethodCall.
     */
    private static final String CHANNEL = "com.selsatec.chat/mine";

    private MethodChannel channel;
    /**
     * Result of the single image pick in flight (pickImage or pickMomentImages). It is set in
     * handlePickImage and kept across the permission prompt and the camera, gallery and crop
     * screens. It goes back to null once answered, so each pick is answered once; while it is
     * non-null, new pick calls are refused.
     */
    private MethodChannel.Result pendingResult;
    /**
     * Posts replies from the executor back to the main looper, where Flutter expects
     * MethodChannel.Result calls to be made.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One background thread, so server and file tasks run one at a time in submission order; two
     * quick nickname saves reach the server in the order they were requested.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Absolute path of the pick temp file; camera output, the copied gallery image and crop output
     * all go to this same path, and single-pick replies return it.
     */
    private String tempPicturePath;
    /**
     * Content Uri for tempPicturePath, handed to the camera as EXTRA_OUTPUT and used as the crop
     * source after a camera shot.
     */
    private Uri cameraUri;
    private boolean cropAfterPick;
    /**
     * Selects a list reply instead of a single path; set by each pick call and reset after a
     * successful multi reply.
     */
    private boolean multiPick;
    /**
     * Upper bound on images copied from a multi-select, clamped to 1..9 by the pickMomentImages
     * branch.
     */
    private int maxPickCount = 1;
    /**
     * Result of the pending microphone permission request, answered and cleared in
     * onRequestPermissionsResult; the field holds one request at a time.
     */
    private MethodChannel.Result micPermissionResult;

    /**
     * Distinct request codes let onActivityResult and onRequestPermissionsResult tell the three
     * pick screens and the two permission prompts apart.
     */
    private static final int REQ_PICK_CAMERA = 4001;
    private static final int REQ_PICK_GALLERY = 4002;
    private static final int REQ_PICK_CROP = 4003;
    private static final int REQ_PERMISSION_CAMERA = 5001;
    private static final int REQ_PERMISSION_MIC = 5002;

    // ==================== 平台通道 ====================

    /**
     * 注册 Flutter 通道方法：
     * - getUserInfo: 返回当前用户基本信息
     * - getFullUserInfo: 返回完整用户信息（含签名、性别、邮箱等）
     * - updateUserDesc: 修改个性签名（服务端 + 本地回写）
     * - updateWhatsUp: 修改状态（服务端 + 本地回写）
     * - updateUserProfile: 修改昵称/性别（服务端 + 本地回写）
     * - pickImage: 调系统相机/相册，对外返回（可选裁剪后的）本地路径
     * - uploadAvatarFromPath: 上传头像到服务端并返回 URL
     * - listVoiceIntros / listProfilePhotos: 拉取语音简介 / 资料照列表
     * - getProfileMediaCount: 查询资料照与语音简介数量
     * - deleteProfileMedia: 删除语音简介 / 资料照
     * - exitFullscreen / enterFullscreen: 直接返回
     */
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        // Registers FinanceChannelHelper's channel on the same engine first, then this screen's
        // channel, so both share one Dart executor.
        super.configureFlutterEngine(flutterEngine);
        FinanceChannelHelper.registerChannel(flutterEngine, this::getActivityContext,
                null);
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this::handleMethodCall);

    }

    /**
     * Supplies this activity as the Context for FinanceChannelHelper and as the Activity that
     * openFriendInfo casts to.
     */
    private Context getActivityContext() {
        return UserInfoFlutterActivity.this;
    }

    @Override
    public TransparencyMode getTransparencyMode() {
        return TransparencyMode.opaque;
    }

    @Override
    public String getDartEntrypointFunctionName() {
        // Names the Dart function the engine runs instead of the default main, so the Dart bundle
        // must define profileMain.
        return "profileMain";
    }

    @Override
    public RenderMode getRenderMode() {
        // Flutter draws into a texture rather than a surface view, paired with the opaque
        // transparency mode above.
        return RenderMode.texture;
    }

    /**
     * 页面销毁时关闭后台线程池。
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown refuses new tasks but lets queued ones run, and those still post their replies
        // through mainHandler.
        executor.shutdown();
    }

    /**
     * Dart 端注册所有方法处理
     */
    private void handleMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Only the two pick calls are guarded, because only they share pendingResult and the
        // temp-file fields; other calls each keep their own Result.
        if (pendingResult != null && ("pickImage".equals(call.method) || "pickMomentImages".equals(call.method))) {
            // A pick is already in flight; answer this call so its future completes.
            result.error("PICK_IN_PROGRESS", "已有图片选择正在进行", null);
            return;
        }
        switch (call.method) {
            case "getUserInfo":
                result.success(buildUserInfo());
                break;
            case "updateUserDesc":
                updateUserDesc(call, result);
                break;
            case "updateUserProfile":
                updateUserProfile(call, result);
                break;
            case "updateWhatsUp":
                updateWhatsUp(call, result);
                break;
            case "getFullUserInfo":
                result.success(buildFullUserInfo());
                break;
            case "requestMicPermission":
                requestMicPermission(result);
                break;
            case "pickImage":
                multiPick = false;
                handlePickImage(call, result);
                break;
            case "pickMomentImages": {
                multiPick = true;
                Integer mc = call.argument("maxCount");
                // Clamps the requested count to 1..9: a missing value gives 9, 0 gives 1, and 20
                // gives 9.
                maxPickCount = Math.max(1, Math.min(9, mc != null ? mc : 9));
                handlePickImage(call, result);
                break;
            }
            case "uploadAvatarFromPath":
                uploadAvatarFromPath(call, result);
                break;
            case "listVoiceIntros":
                // Type code 1 selects voice intros and 0 selects profile photos in
                // listMediaOnServer, which also picks the URL helper from it.
                listProfileMedia(1, result);
                break;
            case "listProfilePhotos":
                listProfileMedia(0, result);
                break;
            case "uploadProfilePhotoFromPath":
                uploadProfilePhotoFromPath(call, result);
                break;
            case "uploadVoiceIntroFromPath":
                uploadVoiceIntroFromPath(call, result);
                break;
            case "getProfileMediaCount":
                countProfileMedia(result);
                break;
            case "deleteProfileMedia":
                deleteProfileMedia(call, result);
                break;
            case "openFriendInfoByUid": {
                String friendUid = call.argument("userUid");
                if (friendUid == null || friendUid.trim().isEmpty()) {
                    result.error("INVALID_UID", "好友UID为空", null);
                    return;
                }
                // Opening the page is posted to the main looper and the call is answered at once,
                // so a success on the Dart side only means the request was accepted.
                mainHandler.post(() -> openFriendInfo(friendUid));
                result.success(null);
                break;
            }
            case "getMomentsApiConfig":
                result.success(buildMomentsApiConfig());
                break;
            case "exitFullscreen":
            case "enterFullscreen":
                // noop，直接返回
                result.success(null);
                break;
            default:
                // Unknown method names surface on the Dart side as a MissingPluginException.
                result.notImplemented();
                break;
        }
    }

    // ==================== 用户信息 ====================

    /**
     * 取当前登录用户，失败时返回 null（不上抛）。
     */
    private UserEntity currentUser() {
        // Any exception from the application helper is logged and turned into null, so every
        // caller checks only for null.
        try {
            return MyApplication.getInstance().getAppHelper().getLocalUser();
        } catch (Exception e) {
            Log.e(TAG, "currentUser 失败", e);
            return null;
        }
    }

    /**
     * 返回常用字段子集：已登录时 uid/nickname/avatarUrl 三件套，未登录时 Map 为空。
     */
    private Map<String, Object> buildUserInfo() {
        Map<String, Object> map = new HashMap<>();
        UserEntity u = currentUser();
        if (u != null) {
            map.put("uid", nonNullOrEmpty(u.getUser_uid()));
            map.put("nickname", nonNullOrEmpty(u.getNickname()));
            // avatarUrl is an empty string when the uid is missing or empty; see buildAvatarUrl.
            map.put("avatarUrl", buildAvatarUrl(u));
        }
        return map;
    }

    /**
     * Same as buildUserInfo plus sex, whatsUp, userDesc and email. A null or empty sex is sent as
     * "1", other missing strings as "", and an unavailable user gives an empty map.
     */
    private Map<String, Object> buildFullUserInfo() {
        Map<String, Object> map = new HashMap<>();
        UserEntity u = currentUser();
        if (u != null) {
            map.put("uid", nonNullOrEmpty(u.getUser_uid()));
            map.put("nickname", nonNullOrEmpty(u.getNickname()));
            map.put("sex", stringOrDefault(u.getUser_sex(), "1"));
            map.put("whatsUp", nonNullOrEmpty(u.getWhatsUp()));
            map.put("userDesc", nonNullOrEmpty(u.getUserDesc()));
            map.put("email", nonNullOrEmpty(u.getUser_mail()));
            map.put("avatarUrl", buildAvatarUrl(u));
        }

        return map;
    }

    // ==================== 本地回写 ====================

    private void updateUserDesc(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String userDesc = call.argument("userDesc");
        // The login check runs on the main thread, so a missing user is rejected with NO_USER
        // before any network work is queued.
        UserEntity user = currentUser();
        if (user == null) {
            result.error("NO_USER", "用户未登录", null);
            return;
        }

        String uid = nonNullOrEmpty(user.getUser_uid());
        // userDesc is null when Dart omits it and is passed to the server as is.
        executor.execute(() -> updateDescOnServer(userDesc, uid, result));
    }

    private void updateUserProfile(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String nickname = call.argument("nickname");
        String sex = call.argument("sex");

        UserEntity user = currentUser();
        if (user == null) {
            result.error("NO_USER", "用户未登录", null);
            return;
        }

        String uid = nonNullOrEmpty(user.getUser_uid());
        // Defaults sex to "1" when null or empty before the server call, so the local copy is
        // written with a non-empty value; nickname stays null when omitted.
        String sexValue = stringOrDefault(sex, "1");

        executor.execute(() -> updateProfileOnServer(nickname, sexValue, uid, result));
    }

    private void updateWhatsUp(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String whatsUp = call.argument("whatsUp");
        UserEntity user = currentUser();
        if (user == null) {
            result.error("NO_USER", "用户未登录", null);
            return;
        }

        String uid = nonNullOrEmpty(user.getUser_uid());
        executor.execute(() -> updateWhatsUpOnServer(whatsUp, uid, result));
    }

    @NonNull
    private String nonNullOrEmpty(@Nullable String value) {
        // Used for map values so Dart never receives null for these string fields.
        return value != null ? value : "";
    }

    @NonNull
    private String stringOrDefault(@Nullable String value, @NonNull String defaultVal) {
        // Empty counts as missing: both stringOrDefault("", "1") and stringOrDefault(null, "1")
        // give "1".
        return (value != null && !value.isEmpty()) ? value : defaultVal;
    }

    // ==================== 服务端交互 ====================

    private void updateDescOnServer(String userDesc, String uid, @NonNull MethodChannel.Result result) {
        try {
            // Runs on the executor thread. Success needs a non-null response whose isSuccess is
            // true; anything else is replied as success:false rather than an error.
            DataFromServer dfs = HttpRestHelper.updateUserDesc(userDesc, uid);
            boolean success = dfs != null && dfs.isSuccess();
            if (success) {
                // Re-reads the local user when the reply arrives and updates that object, so the
                // next getFullUserInfo shows the new text without another fetch.
                UserEntity u = currentUser();
                if (u != null) {
                    u.setUserDesc(userDesc);
                }
            }

            Map<String, Object> map = new HashMap<>();
            map.put("success", success);
            mainHandler.post(() -> result.success(map));
        } catch (Exception e) {
            // Only exceptions become API_ERROR; a server refusal is a normal reply with
            // success:false.
            mainHandler.post(() -> result.error("API_ERROR", e.getMessage(), null));
        }
    }

    private void updateProfileOnServer(String nickname, String sex, String uid, @NonNull MethodChannel.Result result) {
        try {
            DataFromServer dfs = HttpRestHelper.updateUserProfile(nickname, sex, uid);
            boolean success = dfs != null && dfs.isSuccess();
            if (success) {
                UserEntity u = currentUser();
                if (u != null) {
                    // A null nickname leaves the stored nickname unchanged, while sex is always
                    // overwritten with the defaulted value.
                    if (nickname != null) u.setNickname(nickname);
                    u.setUser_sex(sex);
                }
            }

            Map<String, Object> map = new HashMap<>();
            map.put("success", success);
            mainHandler.post(() -> result.success(map));
        } catch (Exception e) {
            mainHandler.post(() -> result.error("API_ERROR", e.getMessage(), null));
        }
    }

    private void updateWhatsUpOnServer(String whatsUp, String uid, @NonNull MethodChannel.Result result) {
        try {
            DataFromServer dfs = HttpRestHelper.updateWhatsUp(whatsUp, uid);
            boolean success = dfs != null && dfs.isSuccess();
            if (success) {
                UserEntity u = currentUser();
                if (u != null) {
                    // Written locally only after the server accepted it, matching the other two
                    // profile saves.
                    u.setWhatsUp(whatsUp);
                }
            }

            Map<String, Object> map = new HashMap<>();
            map.put("success", success);
            mainHandler.post(() -> result.success(map));
        } catch (Exception e) {
            mainHandler.post(() -> result.error("API_ERROR", e.getMessage(), null));
        }
    }

    // ==================== 头像上传 ====================

    /**
     * 流程：解码图片写入临时文件 → 计算 hash → 按 hash 重命名 → 用真实路径调 HttpUploader 回传服务端。
     * bitmap 解码失败也要把 channel 调用 reject 掉，避免 Dart 端永远等不到 result。
     */
    private void uploadAvatarFromPath(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String path = call.argument("path");
        UserEntity user = currentUser();
        if (path == null || path.isEmpty() || user == null) {
            result.error("INVALID_ARG", "path/uid 无效", null);
            return;
        }

        String uid = nonNullOrEmpty(user.getUser_uid());
        // The uid is read on the main thread and captured, so the upload names files for the user
        // logged in when the call arrived.
        executor.execute(() -> uploadAvatarOnServer(path, result, uid));
    }

    private void uploadAvatarOnServer(String path, @NonNull MethodChannel.Result result, String uid) {
        try {
            File src = new File(path);
            // A missing source file is reported as FILE_NOT_FOUND before anything is written.
            if (!src.exists()) {
                mainHandler.post(() -> result.error("FILE_NOT_FOUND", "文件不存在", null));
                return;
            }

            String targetDir = AvatarCache.avatarCacheDir(UserInfoFlutterActivity.this);
            if (targetDir == null) {
                mainHandler.post(() -> result.error("NO_DIR", "头像目录不可用", null));
                return;
            }

            File dir = new File(targetDir);
            if (!dir.exists()) dir.mkdirs();

            // Decoding and re-encoding means the uploaded file is a fresh image compressed with
            // AppConfig.thumbnailQuality, not a byte copy of the source.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                mainHandler.post(() -> result.error("INVALID_IMAGE", "图片读取失败", null));
                return;
            }
            // Written under a temporary name first, because the final name depends on the hash of
            // the encoded bytes.
            String tmpName = AvatarCache.avatarFileName(uid, "_temp");
            File tmpFile = new File(dir, tmpName);
            BitmapSaver.save(bitmap, AppConfig.thumbnailQuality, tmpFile);

            String hash = FileUtils.fileHash(tmpFile);
            // Naming by content hash makes the file name change whenever the image changes; that
            // name later becomes the &v= value in the avatar URL.
            String finalFileName = AvatarCache.avatarFileName(uid, FileUtils.hashSuffix(hash));
            File finalFile = new File(dir, finalFileName);
            // When renameTo returns false, the fallback copies the temp file to the final name and
            // then deletes the temp file.
            if (!tmpFile.renameTo(finalFile)) {
                FileUtils.copy(tmpFile, finalFile);
                tmpFile.delete();
            }

            HashMap<String, String> params = new HashMap<>();
            params.put("user_uid", uid);
            params.put("file_name", finalFileName);
            // The upload returns a boolean; false still leads to a success reply carrying
            // success:false and the unversioned URL.
            boolean uploaded = HttpUploader.uploadFile(finalFile.getAbsolutePath(), finalFileName, AppConfig.userAvatarUploadUrl, params);

            // Starts from AvatarCache's unversioned URL. After a successful upload the local
            // user's avatar file name is updated and the URL is rebuilt with that name as the
            // version.
            String url = AvatarCache.buildAvatarUrl(uid);
            if (uploaded) {
                UserEntity u = currentUser();
                if (u != null) {
                    u.setUserAvatarFileName(finalFileName);
                    url = buildAvatarUrl(u);
                }
            }

            // Copied into an effectively final local so the posted lambda can capture it.
            String finalUrl = url;
            mainHandler.post(() -> {
                Map<String, Object> map = new HashMap<>();
                map.put("success", uploaded);
                map.put("avatarUrl", finalUrl);

                result.success(map);
            });
        } catch (Exception e) {
            Log.e(TAG, "uploadAvatarFromPath 失败", e);
            mainHandler.post(() -> result.error("UPLOAD_ERROR", e.getMessage(), null));
        }
    }

    /**
     * Returns "" without a uid. With uid "u1" and avatar file "a.jpg" the result is
     * userAvatarDownloadUrl + "?action=ad&user_uid=u1&enforceDawnload=1&v=a.jpg"; without a file
     * name the &v= part is left off.
     */
    private String buildAvatarUrl(@Nullable UserEntity u) {
        if (u == null || u.getUser_uid() == null || u.getUser_uid().isEmpty()) return "";
        
        String baseUrl = buildAvatarBaseUrl(u.getUser_uid());

        String fileName = u.getUserAvatarFileName();
        if (fileName != null && !fileName.isEmpty()) {
            return baseUrl + "&v=" + fileName;
        }

        return baseUrl;
    }

    private String buildAvatarBaseUrl(String uid) {
        if (uid == null || uid.isEmpty()) {
            return "";
        }

        return AppConfig.userAvatarDownloadUrl
                + "?action=ad&user_uid=" + uid
                + "&enforceDawnload=1";
    }

    // ==================== 语音简介 ====================

    /**
     * 把文件按时长和 hash 命名拷贝到语音目录，再上传。
     */
    private void uploadVoiceIntroFromPath(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String path = call.argument("path");
        Number durationArg = call.argument("durationMs");
        // Durations below one second are raised to 1000 ms and a missing one becomes 1000: 300
        // gives 1000 and 5000 stays 5000. The value ends up in the stored file name.
        long durationMs = durationArg != null ? Math.max(1000, durationArg.longValue()) : 1000;
        
        if (path == null || path.isEmpty()) {
            result.error("INVALID_ARG", "path 无效", null);
            return;
        }

        executor.execute(() -> uploadVoiceIntroFile(path, result, durationMs));
    }

    private void uploadVoiceIntroFile(String path, @NonNull MethodChannel.Result result, long durationMs) {
        try {
            File src = new File(path);
            if (!src.exists()) {
                mainHandler.post(() -> result.error("FILE_NOT_FOUND", "文件不存在", null));
                return;
            }

            String targetDir = VoiceUtils.getVoiceDirPath(UserInfoFlutterActivity.this);
            File dir = new File(targetDir);
            if (!dir.exists()) dir.mkdirs();

            // The hash is taken from the source because the bytes are copied unchanged. The same
            // recording with the same duration therefore always maps to the same file name.
            String hash = FileUtils.fileHash(src);
            String finalFileName = AudioDuration.buildFileName(durationMs, FileUtils.hashSuffix(hash));
            File finalFile = new File(dir, finalFileName);
            FileUtils.copy(src, finalFile);

            // The copy happens on the executor, then the upload step is started from the main
            // thread.
            mainHandler.post(() -> uploadVoiceIntro(finalFileName, result));
        } catch (Exception e) {
            Log.e(TAG, "uploadVoiceIntroFromPath 失败", e);
            mainHandler.post(() -> result.error("UPLOAD_ERROR", e.getMessage(), null));
        }
    }

    private void uploadVoiceIntro(String fileName, @NonNull MethodChannel.Result result) {
        // Both outcomes reply with success, never an error: failure as success:false, and success
        // with the file name and its VoiceUtils URL. processing is ignored, so only the final
        // callback answers.
        AudioDuration.prepare(UserInfoFlutterActivity.this, fileName, new Message.SendStatusSecondaryResult() {
            @Override
            public void processFaild() {
                Map<String, Object> map = new HashMap<>();
                map.put("success", false);

                result.success(map);
            }
            @Override
            public void processOk() {
                Map<String, Object> map = new HashMap<>();
                map.put("success", true);
                map.put("fileName", fileName);
                map.put("url", VoiceUtils.getVoiceUrl(UserInfoFlutterActivity.this, fileName));

                result.success(map);
            }

            @Override
            public void processing() {}
        }, true);
    }

    /**
     * listProfileMedia(type: 0=照片 1=语音)
     * - 在 executor 线程执行 HTTP 请求
     * - 解析服务端返回的嵌套 Vector<Vector> JSON，跳过不足 6 个字段的行，
     *   组装通用 Map（url 由 helper 拼接）
     * - 解析异常 / 服务端失败统一返回空列表，避免 Flutter 端拿到 error
     */
    private void listProfileMedia(int type, @NonNull MethodChannel.Result result) {
        // Without a user or uid the call replies with an empty list right away instead of an
        // error.
        UserEntity user = currentUser();
        if (user == null || user.getUser_uid() == null) {
            result.success(new ArrayList<>());
            return;
        }
        
        String uid = user.getUser_uid();
        executor.execute(() -> listMediaOnServer(uid, type, result));
    }

    private void listMediaOnServer(String uid, int type, @NonNull MethodChannel.Result result) {
        try {
            DataFromServer dfs = HttpRestHelper.queryUserResourcesByType(uid, type);
            List<Map<String, Object>> items = new ArrayList<>();
            if (dfs != null && dfs.isSuccess() && dfs.getReturnValue() != null) {
                // The return value is cast to String and parsed as a list of rows, each row a list
                // of untyped values.
                String json = (String) dfs.getReturnValue();
                Gson gson = new Gson();
                Vector<Vector> list = gson.fromJson(json, new TypeToken<Vector<Vector>>() {}.getType());
                if (list != null) {
                    for (Vector row : list) {
                        // Rows with fewer than six cells are dropped, so a five-cell row never
                        // reaches Dart; cells 3 and 4 are read by nothing here.
                        if (row.size() < 6) continue;

                        // row 字段顺序：[0]=resId, [1]=fileName, [2]=sizeHuman, [5]=createTime
                        Map<String, Object> item = new HashMap<>();
                        // Every cell is converted with String.valueOf, so a null cell arrives on
                        // the Dart side as the text "null".
                        item.put("resourceId", String.valueOf(row.get(0)));
                        item.put("fileName", String.valueOf(row.get(1)));
                        item.put("sizeHuman", String.valueOf(row.get(2)));
                        item.put("createTime", String.valueOf(row.get(5)));
                        // The URL helper depends on type: photos use PhotoFiles.getPhotoDeleteUrl
                        // and voice intros use VoiceUtils.getVoiceUrl, both given the file name
                        // from cell 1.
                        String url = (type == 0)
                                ? PhotoFiles.getPhotoDeleteUrl(UserInfoFlutterActivity.this, String.valueOf(row.get(1)))
                                : VoiceUtils.getVoiceUrl(UserInfoFlutterActivity.this, String.valueOf(row.get(1)));
                        item.put("url", url);

                        items.add(item);
                    }
                }
            }

            mainHandler.post(() -> result.success(items));
        } catch (Exception e) {
            Log.e(TAG, "listMedia 失败", e);
            // Exceptions are logged and answered with an empty list, so Dart cannot tell a failure
            // from having no media.
            mainHandler.post(() -> result.success(new ArrayList<>()));
        }
    }

    /**
     * 资料照上传：按 hash 命名拷贝到照片目录后上传。
     */
    private void uploadProfilePhotoFromPath(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String path = call.argument("path");
        
        if (path == null || path.isEmpty()) {
            result.error("INVALID_ARG", "path 无效", null);
            return;
        }

        executor.execute(() -> uploadProfilePhotoFile(path, result));
    }

    private void uploadProfilePhotoFile(String path, @NonNull MethodChannel.Result result) {
        try {
            File src = new File(path);
            if (!src.exists()) {
                mainHandler.post(() -> result.error("FILE_NOT_FOUND", "文件不存在", null));
                return;
            }

            String targetDir = PhotoFiles.getPhotoCacheDirPath(UserInfoFlutterActivity.this);
            File dir = new File(targetDir);
            if (!dir.exists()) dir.mkdirs();

            // The source is copied unchanged, so its hash decides the name through
            // FileDownloader.hashedName, and the same image always gets the same name.
            String hash = FileUtils.fileHash(src);
            String finalFileName = FileDownloader.hashedName(FileUtils.hashSuffix(hash));
            File finalFile = new File(dir, finalFileName);
            FileUtils.copy(src, finalFile);

            // The copy happens on the executor; the upload step is then started from the main
            // thread.
            mainHandler.post(() -> uploadProfilePhoto(finalFileName, result));
        } catch (Exception e) {
            Log.e(TAG, "uploadProfilePhotoFromPath 失败", e);
            mainHandler.post(() -> result.error("UPLOAD_ERROR", e.getMessage(), null));
        }
    }

    private void uploadProfilePhoto(String fileName, @NonNull MethodChannel.Result result) {
        // The callback answers success:false on failure, or success:true with the file name and
        // its PhotoFiles URL; processing is ignored.
        FileDownloader.download(UserInfoFlutterActivity.this, fileName, new Message.SendStatusSecondaryResult() {
            @Override
            public void processFaild() {
                Map<String, Object> map = new HashMap<>();
                map.put("success", false);

                result.success(map);
            }

            @Override
            public void processOk() {
                Map<String, Object> map = new HashMap<>();
                map.put("success", true);
                map.put("fileName", fileName);
                map.put("url", PhotoFiles.getPhotoDeleteUrl(UserInfoFlutterActivity.this, fileName));

                result.success(map);
            }

            @Override
            public void processing() {
            }
        }, true);
    }

    // ==================== 分类计数 + 删除 ====================

    /**
     * 异步查询资料照 / 语音简介数量，回传 photosCount/voiceCount
     */
    private void countProfileMedia(@NonNull MethodChannel.Result result) {
        UserEntity user = currentUser();
        // With no user or uid, zeros are answered at once without starting the task.
        if (user == null || user.getUser_uid() == null) {
            Map<String, Object> map = new HashMap<>();
            map.put("photosCount", 0);
            map.put("voiceCount", 0);
            result.success(map);
            return;
        }

        String uid = user.getUser_uid();
        // The anonymous subclass keeps the counts in its own fields. setPhotoCount only stores its
        // count, while setPVoiceCount stores, replies and marks the task finished.
        new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(UserInfoFlutterActivity.this, uid) {
            int photoCount = 0;
            int voiceCount = 0;
            boolean finished = false;

            @Override
            protected void setPhotoCount(int count) {
                photoCount = count;
            }

            @Override
            protected void setPVoiceCount(int count) {
                voiceCount = count;
                finished = true;

                Map<String, Object> map = new HashMap<>();
                map.put("photosCount", photoCount);
                map.put("voiceCount", voiceCount);
                result.success(map);
            }

            @Override
            protected void handleServerResult(DataFromServer dfs) {
                // If the superclass handling did not reach setPVoiceCount, finished is still false
                // and the counts gathered so far, starting at 0, are sent so the call still gets a
                // reply.
                super.handleServerResult(dfs);
                if (!finished) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("photosCount", photoCount);
                    map.put("voiceCount", voiceCount);
                    
                    result.success(map);
                }
            }

            @Override
            protected void onTaskResult(Object obj) {
                // The task's raw result is cast to DataFromServer and funnelled into
                // handleServerResult.
                handleServerResult((DataFromServer) obj);
            }
        }.execute();
    }

    /**
     * 删除资料照 / 语音简介，返回 success。
     */
    private void deleteProfileMedia(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String resourceId = call.argument("resourceId");
        String fileName = call.argument("fileName");
        String resType = call.argument("resType");
        // All three arguments must be present; empty strings pass this check.
        if (resourceId == null || fileName == null || resType == null) {
            result.error("INVALID_ARG", "删除参数缺失", null);
            return;
        }
        executor.execute(() -> deleteMediaOnServer(resourceId, fileName, resType, result));
    }

    private void deleteMediaOnServer(String resId, String fileName, String resType, @NonNull MethodChannel.Result result) {
        try {
            // Success follows the same non-null and isSuccess rule as the profile saves;
            // exceptions become DELETE_ERROR.
            DataFromServer dfs = HttpRestHelper.uploadResourceInfo(resId, fileName, resType);
            boolean success = dfs != null && dfs.isSuccess();
            Map<String, Object> map = new HashMap<>();
            map.put("success", success);
            
            mainHandler.post(() -> result.success(map));
        } catch (Exception e) {
            Log.e(TAG, "deleteProfileMedia 失败", e);
            mainHandler.post(() -> result.error("DELETE_ERROR", e.getMessage(), null));
        }
    }

    // ==================== 系统选图 ====================

    /**
     * 打开原生好友资料页。
     */
    private void openFriendInfo(@NonNull String userUid) {
        // Needs an Activity, which is why handleMethodCall posts this to the main looper; the uid
        // is trimmed before the lookup.
        UserLookupTask.openUserInfo((android.app.Activity) getActivityContext(), userUid.trim(), null);
    }

    private Map<String, Object> buildMomentsApiConfig() {
        UserEntity user = currentUser();
        // The log line reports the token only through describeTokenState; the returned map carries
        // the token itself.
        Log.i(TAG, "【朋友圈配置-Android】channel=user uid=" + (user != null ? emptyIfNull(user.getUser_uid()) : "")
                + ", token=" + AppComponents.describeTokenState()
                + ", restUrl=" + AppConfig.serverBaseUrl + "rest_post");
        Map<String, Object> m = new HashMap<>();
        m.put("baseUrl", AppConfig.serverBaseUrl);
        // "rest_post" is appended directly to serverBaseUrl with no separator added.
        m.put("restUrl", AppConfig.serverBaseUrl + "rest_post");
        m.put("uid", user != null ? emptyIfNull(user.getUser_uid()) : "");
        m.put("token", emptyIfNull(AppComponents.getCurrentToken()));
        return m;
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    /** ActivityCompat.requestPermissions 的回调入口，区分相机 / 麦克风，各自回到挂起的 channel result */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The two permission prompts are told apart by request code; other codes fall through
        // untouched.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_PERMISSION_CAMERA) {
            // An empty grantResults array, which Android delivers when the request is interrupted,
            // counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            Log.d(TAG, "onRequestPermissionsResult: 相机权限=" + granted);

            if (granted) {
                // On grant, the camera pick resumes with the pendingResult and cameraUri set
                // before the prompt; startCameraPick checks the permission again.
                startCameraPick();
            } else {
                reportPickError("相机权限被拒绝");
            }
        } else if (requestCode == REQ_PERMISSION_MIC) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            Log.d(TAG, "onRequestPermissionsResult: 麦克风权限=" + granted);

            if (micPermissionResult != null) {
                // Answers true or false, never an error, and clears the field so a late callback
                // cannot answer it twice.
                micPermissionResult.success(granted);
                micPermissionResult = null;
            }
        }
    }

    /** 麦克风是否已授权：未授权时触发运行时权限弹窗；结果异步回调给 Flutter */
    private void requestMicPermission(@NonNull MethodChannel.Result result) {
        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            Log.d(TAG, "handleRequestMicPermission: 已有权限");
            result.success(true);
        } else {
            Log.d(TAG, "handleRequestMicPermission: 请求麦克风权限");
            micPermissionResult = result;
            // The Result waits in micPermissionResult until the system dialog closes.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQ_PERMISSION_MIC);
        }
    }

    private void handlePickImage(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String source = call.argument("source");
        Boolean crop = call.argument("crop");

        Log.d(TAG, "handlePickImage: source=" + source + ", crop=" + crop);
        // Stored before anything else, so every later failure path, including the temp-path one
        // below, can answer it.
        pendingResult = result;
        cropAfterPick = Boolean.TRUE.equals(crop);

        try {
            // 临时文件放在头像目录；目录取不到时降级到 app cacheDir。
            String tempDir = AvatarCache.avatarCacheDir(this);
            if (tempDir == null) tempDir = getCacheDir().getAbsolutePath();
            File dir = new File(tempDir);
            
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Fixed file name: each pick overwrites the previous temp image, so a path returned
            // earlier shows the newest picture once another pick runs.
            File tempFile = new File(dir, "uinfo_pick_temp.jpg");
            tempPicturePath = tempFile.getAbsolutePath();
            cameraUri = FileUriProvider.getUri(this, tempFile);
        } catch (Exception e) {
            Log.e(TAG, "handlePickImage: 构建临时路径失败", e);
            reportPickError("临时路径生成失败: " + e.getMessage());
            return;
        }

        // Any source other than "camera", including null, opens the gallery.
        if ("camera".equals(source)) {
            startCameraPick();
        } else {
            startGalleryPick();
        }
    }

    /** 无相机权限时先申请，授权后再启动相机；拍照结果在 onActivityResult 读取 */
    private void startCameraPick() {
        // Without CAMERA permission this only starts the prompt and returns;
        // onRequestPermissionsResult calls back here on grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "startPickCamera: 请求相机权限");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, REQ_PERMISSION_CAMERA);
            return;
        }

        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            // Lets the camera app read and write the content Uri it is given.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Log.d(TAG, "startPickCamera: 启动相机, uri=" + cameraUri);
            startActivityForResult(intent, REQ_PICK_CAMERA);
        } catch (Exception e) {
            Log.e(TAG, "startPickCamera: 打开相机失败", e);
            reportPickError("无法打开相机: " + e.getMessage());
        }
    }

    /** 相册走系统选择器，回调里若不需裁剪则直接把路径还给 Flutter；否则跳到 REQ_PICK_CROP 等裁剪完或取消 */
    private void startGalleryPick() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // Multi-select is only requested for pickMomentImages; the camera path has no multi
            // mode.
            if (multiPick) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            Log.d(TAG, "startPickGallery: 启动相册");
            startActivityForResult(intent, REQ_PICK_GALLERY);
        } catch (Exception e) {
            Log.e(TAG, "startPickGallery: 打开相册失败", e);
            reportPickError("无法打开相册: " + e.getMessage());
        }
    }

    /**
     * Crops to a 1:1 square with a 640x640 output, written as JPEG to destPath, which here is the
     * same temp file the source came from.
     */
    private void startCrop(Uri srcUri, String destPath) {
        try {
            Intent intent = new Intent(this, CropImage.class);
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

            Log.d(TAG, "startPickCrop: srcUri=" + srcUri + ", destPath=" + destPath);
            startActivityForResult(intent, REQ_PICK_CROP);
        } catch (Exception e) {
            Log.e(TAG, "startPickCrop: 启动裁剪失败", e);
            // 裁剪页起不来时降级为不裁剪，直接返回原图路径
            returnPickResult(destPath);
        }
    }

    // ==================== 图片选择 ====================

    /** 任意分支失败都要 reject pendingResult，避免 Flutter 端 await 永远挂起 */
    private void reportPickError(@NonNull String message) {
        // Answers with PICK_ERROR and clears pendingResult; with nothing pending it only logs.
        Log.e(TAG, "failPickResult: " + message);
        if (pendingResult != null) {
            pendingResult.error("PICK_ERROR", message, null);
            pendingResult = null;
        }
    }

    /**
     * 把选图结果回传给 Flutter：多选模式下包成单元素列表。
     */
    private void returnPickResult(String path) {
        Log.d(TAG, "returnPickResult: path=" + path);
        if (pendingResult != null) {
            // In multi mode a single path is still wrapped in a one-element list, so
            // pickMomentImages always yields a list on the Dart side.
            pendingResult.success(multiPick ? java.util.Collections.singletonList(path) : path);
            pendingResult = null;
            multiPick = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Non-pick request codes are ignored here. For pick codes, any result other than RESULT_OK
        // is a cancel and is answered with null rather than an error; this includes a cancelled
        // crop after a successful pick.
        if (!((requestCode == REQ_PICK_CAMERA || requestCode == REQ_PICK_GALLERY || requestCode == REQ_PICK_CROP)
                && resultCode == RESULT_OK)) {
            if (requestCode == REQ_PICK_CAMERA || requestCode == REQ_PICK_GALLERY || requestCode == REQ_PICK_CROP) {
                Log.d(TAG, "onActivityResult: 用户取消, requestCode=" + requestCode);
                if (pendingResult != null) {
                    pendingResult.success(null);
                    pendingResult = null;
                    return;
                }
            }

            return;
        }

        if (requestCode == REQ_PICK_CAMERA) {
            Log.d(TAG, "onActivityResult: 相机完成, path=" + tempPicturePath);
            if (cropAfterPick && cameraUri != null) {
                // Camera output is already at tempPicturePath; the crop reads it through cameraUri
                // and writes back to the same path.
                startCrop(cameraUri, tempPicturePath);
            } else {
                returnPickResult(tempPicturePath);
            }
        } else if (requestCode == REQ_PICK_GALLERY) {
            // Neither a single Uri nor ClipData means nothing was chosen.
            if (data == null || (data.getData() == null && data.getClipData() == null)) {
                reportPickError("未选择图片");
                return;
            }
            // Multi-select results arrive as ClipData and skip cropping. A single selection in
            // multi mode arrives through getData and takes the single path below.
            if (multiPick && data.getClipData() != null) {
                java.util.ArrayList<String> paths = new java.util.ArrayList<>();
                android.content.ClipData clip = data.getClipData();
                // Copies at most maxPickCount items: 12 selected with a limit of 9 copies the
                // first 9. Items whose copy fails are left out, so the list can be shorter.
                int n = Math.min(clip.getItemCount(), maxPickCount);
                try {
                    File outDir = new File(getCacheDir(), "moment_picker");
                    if (!outDir.exists()) outDir.mkdirs();
                    for (int i = 0; i < n; i++) {
                        Uri u = clip.getItemAt(i).getUri();
                        // Names combine the current time and the index, as in
                        // moment_<millis>_0.jpg, so files from one batch do not collide.
                        File out = new File(outDir, "moment_" + System.currentTimeMillis() + "_" + i + ".jpg");
                        if (UriCopier.copy(u, out)) {
                            paths.add(out.getAbsolutePath());
                        }
                    }
                    if (pendingResult != null) {
                        pendingResult.success(paths);
                    }
                    pendingResult = null;
                    multiPick = false;
                } catch (Exception e) {
                    reportPickError("复制多选图片失败: " + e.getMessage());
                }
                return;
            }
            Uri uri = data.getData();
            Log.d(TAG, "onActivityResult: 相册完成, uri=" + uri);
            boolean copied = false;
            try {
                File destFile = new File(tempPicturePath);
                // On Android 10 and later the content is copied through the Uri; earlier versions
                // resolve the Uri to a file and copy that file.
                if (SdkVersion.isAndroidQOrLater()) {
                    copied = UriCopier.copy(uri, destFile);
                } else {
                    File srcFile = UriFileResolver.resolve(this, uri);
                    if (srcFile != null) {
                        copied = FileUtils.copy(srcFile, destFile);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "onActivityResult: 复制相册图片失败", e);
            }

            // A false return and an exception both end here, so the caller gets PICK_ERROR either
            // way.
            if (!copied) {
                reportPickError("复制图片失败");
                return;
            }

            if (cropAfterPick) {
                // 优先用临时文件的 content Uri 裁剪，取不到再用源 uri。
                Uri cropSrc = FileUriProvider.getUri(this, new File(tempPicturePath));
                // The crop writes its output back over the same temp file it reads.
                startCrop(cropSrc != null ? cropSrc : uri, tempPicturePath);
            } else {
                returnPickResult(tempPicturePath);
            }
        } else if (requestCode == REQ_PICK_CROP) {
            Log.d(TAG, "onActivityResult: 裁剪完成, path=" + tempPicturePath);
            // The crop screen was given tempPicturePath as its output, so that path is returned.
            returnPickResult(tempPicturePath);
        }
    }
}
