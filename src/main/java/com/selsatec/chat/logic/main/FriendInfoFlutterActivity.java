/*
 * Hosts a Flutter friend-profile screen and answers its requests over the
 * `com.selsatec.chat/friendinfo` method channel. `createIntent` packs one friend's details into
 * intent extras, and `onCreate` copies them into fields that `handleMethodCall` later reads. Quick
 * lookups, such as profile fields, moments config and the cached remark, are answered at once.
 * Deleting, saving the remark, listing media and downloading voice files run on a single
 * background executor, and each posts its reply back through `mainHandler`. A back press is first
 * offered to Flutter, and the page finishes with `RESULT_OK` unless Flutter reports that it
 * handled the press.
 */
package com.selsatec.chat.logic.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.avatar.AvatarCache;
import app.chat.util.ActivityIntents;
import app.chat.util.BroadcastHelper;
import app.config.AppComponents;
import app.config.AppConfig;
import app.finance.FinanceChannelHelper;

import chat.roster.UserLookupTask;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.FriendCache;
import com.selsatec.chat.logic.chat_friend.vv.VoiceCallOutDialog;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Flutter 好友详情页宿主 Activity
 *
 * - 通过 MethodChannel `com.selsatec.chat/friendinfo` 与 Flutter 侧通信
 */
public class FriendInfoFlutterActivity extends FlutterActivity {

    private static final String LOG_TAG = "FriendInfoFlutterAct";

    /**
     * Set in `configureFlutterEngine`; while it is still null, `onBackPressed` skips Flutter and
     * finishes directly.
     */
    private MethodChannel methodChannel;

    /**
     * Copied from intent extras in `onCreate`; any of these stays null when its extra is absent,
     * so replies to Flutter pass them through `nullToEmpty` or `valueOrDefault`.
     */
    private String friendId;
    private String friendNickname;
    private String friendAvatarUrl;
    private String friendSex;
    private String friendWhatsUp;
    private String friendUserDesc;

    /**
     * Used to bring background results back to the main looper, where Flutter results are
     * completed and dialogs are shown.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so queued network jobs run one at a time in the order they were
     * submitted; it is shut down in `onDestroy`.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * `friend` must be non-null. The avatar URL is built from the uid instead of being read from
     * the entity. A null whatsUp or userDesc becomes an empty string, while nickname and sex are
     * passed on exactly as given.
     */
    public static Intent createIntent(Context context, UserEntity friend) {
        Intent intent = new Intent(context, FriendInfoFlutterActivity.class);
        intent.putExtra("friendId", friend.getUser_uid());
        intent.putExtra("friendNickname", friend.getNickname());
        intent.putExtra("friendAvatarUrl", AvatarCache.buildAvatarUrl(friend.getUser_uid()));
        intent.putExtra("friendSex", friend.getUser_sex());
        intent.putExtra("friendWhatsUp", friend.getWhatsUp() != null ? friend.getWhatsUp() : "");
        intent.putExtra("friendUserDesc", friend.getUserDesc() != null ? friend.getUserDesc() : "");
        return intent;
    }

    /**
     * 固定使用当前 Activity 作为 Context
     */
    private Context getActivityContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without an intent, every friend field stays null, so `getFriendInfo` then reports empty
        // strings and sex "1".
        if (intent != null){
            friendId = intent.getStringExtra("friendId");
            friendNickname = intent.getStringExtra("friendNickname");
            friendAvatarUrl = intent.getStringExtra("friendAvatarUrl");
            friendSex = intent.getStringExtra("friendSex");
            friendWhatsUp = intent.getStringExtra("friendWhatsUp");
            friendUserDesc = intent.getStringExtra("friendUserDesc");
        }
    }

    /**
     * Flutter runs this Dart function instead of `main`, so the Dart side must export
     * `friendInfoMain`.
     */
    @Override
    public String getDartEntrypointFunctionName(){
        return "friendInfoMain";
    }

    /**
     * Registers two channels on the same engine: the finance channel, which gets a supplier
     * returning this Activity as its context, and the friendinfo channel, which is served by
     * `handleMethodCall`.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine){
        super.configureFlutterEngine(flutterEngine);

        FinanceChannelHelper.registerChannel(flutterEngine, this::getActivityContext, null);

        // 创建MethodChannel
        methodChannel = new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "com.selsatec.chat/friendinfo"
        );

        methodChannel.setMethodCallHandler((call, result) -> {
            handleMethodCall(call, result);
        });
    }

    /**
     * Dispatches on the method name. Each branch completes `result` once, either here or later
     * from a posted task, and unknown names get `notImplemented`.
     */
    private void handleMethodCall(MethodCall call,
                                   MethodChannel.Result result) {
        switch (call.method) {
            case "getFriendInfo":
                Log.d(LOG_TAG, "getFriendInfo");
                Map<String, Object> info = new HashMap<>();
                info.put("friendId",     nullToEmpty(friendId));
                info.put("nickname",     nullToEmpty(friendNickname));
                info.put("avatarUrl",    nullToEmpty(friendAvatarUrl));
                // Null and empty are both treated as missing, so a sex of "" is reported as "1".
                info.put("sex",          valueOrDefault(friendSex, "1"));
                info.put("whatsUp",      nullToEmpty(friendWhatsUp));
                info.put("userDesc",     nullToEmpty(friendUserDesc));
                result.success(info);
                break;

            case "getMomentsApiConfig": {
                // If there is no current user, the uid is sent as "". The log records only the
                // description of the token state, not the token itself.
                UserEntity currentUser = MyApplication.getInstance().getAppHelper().getCurrentUser();
                Log.i(LOG_TAG, "【朋友圈配置-Android】channel=friend uid="
                        + (currentUser != null ? nullToEmpty(currentUser.getUser_uid()) : "")
                        + ", token=" + AppComponents.describeTokenState()
                        + ", restUrl=" + AppConfig.serverBaseUrl + "rest_post");
                Map<String, Object> momentsCfg = new HashMap<>();
                momentsCfg.put("baseUrl", AppConfig.serverBaseUrl);
                // "rest_post" is appended with no separator, so any slash between the two parts
                // must already end `serverBaseUrl`.
                momentsCfg.put("restUrl", AppConfig.serverBaseUrl + "rest_post");
                momentsCfg.put("uid",     currentUser != null ? nullToEmpty(currentUser.getUser_uid()) : "");
                momentsCfg.put("token",   nullToEmpty(AppComponents.getCurrentToken()));
                result.success(momentsCfg);
                break;
            }

            case "deleteFriend":
                Log.d(LOG_TAG, "deleteFriend, friendId=" + friendId);
                // Captured into a final local so that the background job uses the id as it was
                // when the call arrived.
                final String deleteFriendId = friendId;
                // No reply here; `deleteFriend` completes `result` later, from the main thread.
                executor.execute(() -> deleteFriend(deleteFriendId, result));
                break;

            case "voiceCall":
                Log.d(LOG_TAG, "voiceCall, friendId=" + friendId);
                // With no friend id, nothing is shown, but Flutter still receives success, so it
                // cannot tell whether the dialog opened.
                if (friendId != null && !friendId.isEmpty()) {
                    // Posted, so the dialog is shown after this handler returns.
                    mainHandler.post(() -> showVoiceCallDialog());
                }
                result.success(null);
                break;

            case "videoCall":
                Log.d(LOG_TAG, "videoCall, friendId=" + friendId);
                if (friendId != null && !friendId.isEmpty()) {
                    startActivity(ActivityIntents.createVideoCallOutIntent(this, friendId));
                }
                result.success(null);
                break;

            case "openChat":
                Log.d(LOG_TAG, "openChat, friendId=" + friendId);
                if (friendId != null && !friendId.isEmpty()) {
                    Intent chatIntent = ActivityIntents.createFriendChattingIntent(this, friendId);
                    startActivity(chatIntent);
                }
                result.success(null);
                break;

            case "openFriendInfoByUid":
                // A null, empty or whitespace-only uid is rejected with INVALID_UID; a valid uid
                // is trimmed later in `openFriendInfo`.
                String uid = (String) call.argument("userUid");
                if (uid != null && !uid.trim().isEmpty()) {
                    mainHandler.post(() -> openFriendInfo(uid));
                    result.success(null);
                } else {
                    result.error("INVALID_UID", "好友UID为空", null);
                }
                break;

            case "downloadVoiceFile":
                // The whole argument is the URL string, not a map.
                String voiceUrl = (String) call.arguments;
                executor.execute(() -> downloadVoiceFile(voiceUrl, result));
                break;

            case "getRemark":
                Log.d(LOG_TAG, "getRemark, friendId=" + friendId);
                // Reads only the local friend cache, with no network call; a friend missing from
                // the cache yields an empty map rather than null.
                FriendCache fc1 = MyApplication.getInstance().getAppHelper().getAvatarCache();
                UserEntity fr = fc1.findFriend(friendId);
                Map<String, Object> remarkInfo = new HashMap<>();
                if (fr != null) {
                    remarkInfo.put("remark",    nullToEmpty(fr.getFriendRemark()));
                    remarkInfo.put("mobileNum", nullToEmpty(fr.getFriendMobileNum()));
                    remarkInfo.put("moreDesc",  nullToEmpty(fr.getFriendMoreDesc()));
                }
                result.success(remarkInfo);
                break;

            case "saveRemark":
                Log.d(LOG_TAG, "saveRemark, friendId=" + friendId);
                // The arguments must be a map. Missing keys become "", and the values are
                // extracted here, before the job is queued.
                final String remark    = nullToEmpty((String) ((Map<?, ?>) call.arguments).get("remark"));
                final String mobileNum = nullToEmpty((String) ((Map<?, ?>) call.arguments).get("mobileNum"));
                final String moreDesc  = nullToEmpty((String) ((Map<?, ?>) call.arguments).get("moreDesc"));
                executor.execute(() -> saveRemark(remark, mobileNum, moreDesc, result));
                break;

            case "getFriendPhotos":
                Log.d(LOG_TAG, "getFriendPhotos, friendId=" + friendId);
                // Resource type 0 lists photos and type 1 lists voices; see `listFriendMedia`.
                loadFriendMedia(0, result);
                break;

            case "getFriendVoices":
                Log.d(LOG_TAG, "getFriendVoices, friendId=" + friendId);
                loadFriendMedia(1, result);
                break;

            case "openRemarkEditor":
                Log.d(LOG_TAG, "openRemarkEditor, friendId=" + friendId);
                if (friendId != null && !friendId.isEmpty()) {
                    Intent remarkIntent = ActivityIntents.createFriendRemarkEditIntent(this, friendId);
                    startActivity(remarkIntent);
                }
                result.success(null);
                break;

            case "close":
                Log.d(LOG_TAG, "close");
                // The result is set and `finish` is requested before Flutter gets its reply.
                setResult(RESULT_OK);
                finish();
                result.success(null);
                break;

            default:
                result.notImplemented();
                break;
        }
    }

    // ==================== UID导航 ====================

    /** 按 UID 打开用户详情页 */
    private void openFriendInfo(String userUid) {
        // Leading and trailing spaces are removed before lookup, so " 42 " opens uid "42".
        UserLookupTask.openUserInfo(this, userUid.trim(), null);
    }

    // ==================== 好友操作 ====================

    /** 删除好友：向服务器发删除请求，成功后从本地缓存移除并结束当前页 */
    private void deleteFriend(String friendId, MethodChannel.Result result) {
        try {
            // If there is no current user, this throws, and the catch below reports false.
            String localUserId = MyApplication.getInstance().getAppHelper().getCurrentUser().getUser_uid();
            DataFromServer dfs = HttpRestHelper.requestFriend(localUserId, friendId);
            mainHandler.post(() -> onDeleteFriendResult(dfs, friendId, localUserId, result));
        } catch (Exception e) {
            Log.e(LOG_TAG, "deleteFriend 失败", e);
            // A failure is reported as false rather than as an error, so Flutter sees it the same
            // way as a refusal by the server.
            mainHandler.post(() -> result.success(false));
        }
    }

    /**
     * Runs on the main thread. On success, it removes the friend's entry from the data cache,
     * drops the friend from the friend cache, starts `deleteFriendAsync`, replies true and
     * finishes. If the friend cache is null, the cleanup is skipped but true is still sent.
     */
    private void onDeleteFriendResult(DataFromServer dfs, String friendId, String localUserId,
                                      MethodChannel.Result result) {
        if (dfs != null && dfs.isSuccess()) {
            FriendCache cc = MyApplication.getInstance().getAppHelper().getAvatarCache();
            if (cc != null) {
                int chatIndex = MyApplication.getInstance().getAppHelper().getDataCache()
                        .indexOf(4, friendId);
                // A negative index means there is no entry for this friend, so nothing is removed.
                if (chatIndex >= 0)
                    MyApplication.getInstance().getAppHelper().getDataCache()
                            .remove(this, chatIndex, true, true, true);

                // 从本地好友缓存移除
                cc.removeFriend(friendId);
                cc.deleteFriendAsync(friendId, localUserId);
            }
            // Flutter is answered before `finish`, so the reply is sent while the Activity is
            // still alive.
            result.success(true);
            setResult(RESULT_OK);
            finish();
        } else {
            result.success(false);
        }
    }

    // ==================== 备注/个人资料 ====================

    /** 保存备注到服务器，成功后更新本地 UserEntity 与聊天缓存 */
    private void saveRemark(String remark, String mobileNum, String moreDesc,
                            MethodChannel.Result result) {
        try {
            // Uses the `friendId` field directly, reading it on the worker thread.
            DataFromServer dfs = HttpRestHelper.updateFriendRemark(
                    remark, mobileNum, moreDesc,
                    MyApplication.getInstance().getAppHelper().getCurrentUser().getUser_uid(),
                    this.friendId
            );
            mainHandler.post(() -> onRemarkSaved(dfs, remark, mobileNum, moreDesc, result));
        } catch (Exception e) {
            Log.e(LOG_TAG, "saveRemark 失败", e);
            mainHandler.post(() -> result.success(false));
        }
    }

    private void onRemarkSaved(DataFromServer dfs, String remark, String mobileNum, String moreDesc,
                               MethodChannel.Result result) {
        // A null or unsuccessful response leaves every cache untouched.
        if (dfs == null || !dfs.isSuccess()) {
            result.success(false);
            return;
        }

        // 更新好友缓存中的 UserEntity
        FriendCache friendCache =
                MyApplication.getInstance().getAppHelper().getAvatarCache();
        // If the friend is not in the cache, the server copy is still saved and true is returned,
        // but the local nickname and caches are left unchanged.
        UserEntity friend = friendCache.findFriend(this.friendId);
        if (friend != null) {
            friend.setFriendRemark(remark);
            friend.setFriendMobileNum(mobileNum);
            friend.setFriendMoreDesc(moreDesc);

            // 更新聊天缓存中的昵称
            MyApplication.getInstance().getAppHelper().getDataCache()
                    .updateNickname(4, friend.getUser_uid(), friend.getNickNameWithRemark(), true);
            BroadcastHelper.notifyNicknameChanged(
                    MyApplication.getInstance(), friend.getUser_uid(), friend.getNickNameWithRemark());
        }

        result.success(true);
    }

    // ==================== 好友媒体 ====================

    /** 拉取好友照片/语音文件列表（在后台线程执行网络请求，回主线程返回结果） */
    private void loadFriendMedia(int resourceType, MethodChannel.Result result) {
        // With no friend id, an empty list is returned without a network request.
        if (friendId == null || friendId.isEmpty()) {
            result.success(new ArrayList<>());
            return;
        }
        executor.execute(() -> listFriendMedia(resourceType, result));
    }

    /** 按资源类型（0=照片，1=语音）从服务器拉取该好友的资源列表 */
    private void listFriendMedia(int resourceType, MethodChannel.Result result) {
        try {
            DataFromServer dfs = HttpRestHelper.queryUserResourcesByType(friendId, resourceType);
            List<Map<String, Object>> items = new ArrayList<>();

            if (dfs != null && dfs.isSuccess() && dfs.getReturnValue() != null) {
                // The return value is parsed as a JSON array of arrays. Rows with fewer than 6
                // entries are skipped, and only columns 0, 1, 2 and 5 are used.
                Vector<Vector> list = new Gson().fromJson(
                        (String) dfs.getReturnValue(),
                        new TypeToken<Vector<Vector>>() {}.getType()
                );

                if (list != null) {
                    for (Vector fields : list) {
                        if (fields.size() < 6) continue;
                        String fileName = String.valueOf(fields.get(1));
                        // For example, resourceType 1 gives
                        // `?action=pvoice_d&user_uid=<friendId>&file_name=<column 1>`.
                        String dAction = resourceType == 0 ? "photo_d" : "pvoice_d";
                        String url = AppConfig.binaryDownloadUrl + "?action=" + dAction
                                + "&user_uid=" + friendId + "&file_name=" + fileName;

                        Map<String, Object> item = new HashMap<>();
                        item.put("resourceId", String.valueOf(fields.get(0)));
                        item.put("fileName",   fileName);
                        item.put("sizeHuman",  String.valueOf(fields.get(2)));
                        item.put("createTime", String.valueOf(fields.get(5)));
                        item.put("url",        url);
                        items.add(item);
                    }
                }
            }

            // Posted even when no rows were parsed, so Flutter then gets an empty list.
            mainHandler.post(() -> result.success(items));
        } catch (Exception e) {
            Log.e(LOG_TAG, "listFriendMedia 失败", e);
            // A parse or network error also yields an empty list, never a channel error.
            mainHandler.post(() -> result.success(new ArrayList<>()));
        }
    }

    // ==================== 语音下载 ====================

    /** 下载远程语音到缓存目录，返回本地路径（供 Flutter 播放器使用） */
    private void downloadVoiceFile(String url, MethodChannel.Result result) {
        try {
            java.io.File cacheDir = getCacheDir();
            // The file name depends only on the URL's hash, so the same URL maps to the same
            // cached file.
            String fileName = "pvoice_" + Math.abs(url.hashCode()) + ".amr";
            java.io.File outFile = new java.io.File(cacheDir, fileName);

            // An existing file is reused without being downloaded again.
            if (!outFile.exists()) {
                java.net.HttpURLConnection conn =
                        (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                try {
                    // The connection times out after 10 seconds and each read after 30 seconds.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(30000);
                    conn.connect();

                    try (java.io.InputStream in = conn.getInputStream();
                         java.io.FileOutputStream out = new java.io.FileOutputStream(outFile)) {
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                    } catch (Exception ex) {
                        // Removes the partial file so that the `exists` check does not later treat
                        // a truncated download as complete.
                        outFile.delete();
                        throw ex;
                    }
                } finally {
                    // Runs whether the copy succeeds or throws.
                    conn.disconnect();
                }
            }

            final String localPath = outFile.getAbsolutePath();
            mainHandler.post(() -> result.success(localPath));
        } catch (Exception e) {
            Log.e(LOG_TAG, "downloadVoiceFile 失败: " + url, e);
            // Failures reach Flutter as a DOWNLOAD_FAILED error carrying the exception message.
            mainHandler.post(() -> result.error("DOWNLOAD_FAILED", e.getMessage(), null));
        }
    }

    // ==================== 私有工具方法 ====================

    /** 显示语音呼叫弹窗（复用原生 VoiceCallOutDialog） */
    private void showVoiceCallDialog() {
        new VoiceCallOutDialog(this, friendId).show();
    }

    private String nullToEmpty(String s) {
        return s != null ? s : "";
    }

    /**
     * Unlike `nullToEmpty`, an empty string also falls back to the default.
     */
    private String valueOrDefault(String val, String def) {
        return (val != null && !val.isEmpty()) ? val : def;
    }

    /**
     * Asks Flutter first. An error, an unimplemented handler or a missing channel all finish the
     * page with `RESULT_OK`.
     */
    @Override
    public void onBackPressed() {
        if (methodChannel != null) {
            methodChannel.invokeMethod("onBackPressed", null, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    handleBackResult(result);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void notImplemented() {
                    setResult(RESULT_OK);
                    finish();
                }
            });
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Only a Boolean true keeps the page open; null and any other value finish it.
     */
    private void handleBackResult(Object result) {
        boolean isHandled = false;
        if (result instanceof Boolean) {
            isHandled = (Boolean) result;
        }

        if (!isHandled) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // `shutdown` stops new jobs from being accepted, while jobs already queued can still run.
        executor.shutdown();
    }
}
