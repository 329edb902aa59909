/*
 * Backs a Flutter page that shows a group's invite QR card and lets the user join, share, save or
 * forward it, with Dart calling in over the "com.selsatec.chat/groupqr" channel dispatched by
 * onMethodCall. onCreate fixes groupId and sharerUid from the launch intent, either from a
 * serialized group or by splitting a scanned QR value, before any channel call arrives. Slow work
 * (local DB, HTTP, QR encoding, file I/O) runs on the single-thread executor or a spare thread,
 * and every reply to Dart is posted back through mainHandler. groupEntity and groupId are shared
 * across those threads, and loadGroupEntity may replace them while a load or join runs.
 */
package com.selsatec.chat.logic.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.sns_group.GroupsFragment;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import app.avatar.AvatarCache;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.chat.paste.FileDownloader;

import app.chat.util.ActivityIntents;

import app.finance.FinanceChannelHelper;

/**
 * 群二维码名片 Flutter 页面 Activity
 */
public class GroupQRFlutterActivity extends FlutterActivity {

    /**
     * Null until configureFlutterEngine runs; onBackPressed checks for that and then finishes
     * without asking Dart.
     */
    private MethodChannel methodChannel;

    /**
     * Filled from the intent or by loadGroupEntity. The share, save and forward handlers read it
     * directly.
     */
    private GroupEntity groupEntity;
    private String groupId;
    /**
     * Uid of the user who shared the code, taken from the QR value's suffix. onCreate falls back
     * to the local user's uid when it is empty.
     */
    private String sharerUid;
    /**
     * Only 1 changes anything: joinGroup then sends join type "2", and every other value sends
     * "1".
     */
    private int joinBy = 0;

    /**
     * Channel results and startActivity/finish calls from worker threads are posted here so they
     * run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A single thread, so group-info loads, joins and forwards queue behind each other rather than
     * running at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();


    /**
     * Only the group entity is attached, so onCreate takes the id from it and never parses a QR
     * value for this intent.
     */
    public static Intent createIntent(Context context, GroupEntity gEntity) {
        Intent intent = new Intent(context, GroupQRFlutterActivity.class);
        intent.putExtra("__groupInfo__", gEntity);
        return intent;
    }

    @Override
    public String getDartEntrypointFunctionName() {
        // Makes the engine start the Dart function "groupQRMain" instead of the default main.
        return "groupQRMain";
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // 注册原生通道
        FinanceChannelHelper.registerChannel(flutterEngine, () -> getFlutterContext(), null);

        methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.selsatec.chat/groupqr");
        // Must be installed before Dart sends its first call, or that call would go unanswered.
        methodChannel.setMethodCallHandler((call, result) -> onMethodCall(call, result));
    }

    /**
     * Each branch answers result exactly once. The load, join and forward branches reply later
     * from their worker, while close and shareQR reply at once.
     */
    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch(call.method) {
            case "getGroupQRInfo":
                loadGroupInviteInfoAsync(result);
                break;
            case "joinGroup":
                joinGroupAsync(result);
                break;
            case "close":
                // finish is posted rather than called so the reply below is sent first, inside
                // this callback.
                mainHandler.post(this::finish);
                result.success(null);
                break;
            case "shareQR":
                // 分享二维码
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // Shares plain text only, the quoted group name. With no group loaded, the quotes
                // are left empty.
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        "邀请你加入群聊「" + (groupEntity != null ? nonNullOrEmpty(groupEntity.getG_name()) : "") + "」");
                startActivity(Intent.createChooser(shareIntent, "分享群二维码"));
                result.success(null);
                break;
            case "saveToGallery":
                // Runs on its own thread, so a save can overlap the executor's work.
                new Thread(() -> saveQrToGallery(result)).start();
                break;
            case "forwardQR":
                executor.execute(() -> forwardQr(result));
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    // ─── 加载群信息 + QR码 + 用户信息 ─────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Styles the window before the Flutter view draws.
        applyWindowStyle();

        if(getIntent() != null) {
            groupEntity = (GroupEntity)getIntent().getSerializableExtra("__groupInfo__");
            groupId = getIntent().getStringExtra("__groupId__");
            String qrcodeValue = getIntent().getStringExtra("__qrcodeValue__");
            // 调用方传递的 joinBy 参数
            joinBy = getIntent().getIntExtra("__joinBy__", 0);

            // 解析二维码中的群ID
            if(groupEntity != null) {
                // A passed group wins over both the "__groupId__" extra and any QR value.
                groupId = nonNullOrEmpty(groupEntity.getG_id());
            } else if(!TextUtils.isEmpty(qrcodeValue)) {
                parseQrcodeValue(qrcodeValue);
            }

            // 获取自己的用户ID（用于拉群参数）
            if(TextUtils.isEmpty(this.sharerUid)) {
                UserEntity me = MyApplication.getApp(this).getAppHelper().getLocalUserInfo();
                this.sharerUid = me != null ? nonNullOrEmpty(me.getUser_uid()) : "";
            }
        }
    }

    @Override
    protected void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * 解析 Activity 启动时传入的二维码值
     * 格式: groupId_sharerUid
     */
    private void parseQrcodeValue(String qrcodeValue) {
        // Splits on the last underscore, so "g1_u2" gives group "g1" and sharer "u2", and "a_b_c"
        // gives group "a_b" and sharer "c".
        try {
            int index = qrcodeValue.lastIndexOf("_");
            // An underscore at index 0 or none at all keeps the whole value as the group id and
            // leaves sharerUid unset. A trailing one, as in "g1_", gives an empty sharer that
            // onCreate then replaces.
            if(index > 0) {
                groupId = qrcodeValue.substring(0, index);
                sharerUid = qrcodeValue.substring(index + 1);
            } else {
                groupId = qrcodeValue;
            }
        }catch(Exception e) {
            Log.e("GroupQRFlutterAct", "parseQrcodeValue failed", e);
        }
    }

    /**
     * Tries three sources in order: the intent's group if it has an id, then the local groups
     * table, then a server member query. Each hit is stored in groupEntity, so later calls come
     * back early. Returns null when all three miss.
     */
    private GroupEntity loadGroupEntity() {
        if(groupEntity != null && !TextUtils.isEmpty(groupEntity.getG_id())) {
            groupId = nonNullOrEmpty(groupEntity.getG_id());
            return groupEntity;
        }
        // A hit here means the user already has this group locally.
        GroupEntity densityFromDB = MyApplication.getInstance().getAppHelper().getGroupsProvider().getGroupInfoByGid(groupId);
        if(densityFromDB != null) {
            groupEntity = densityFromDB;
            return groupEntity;
        }
        UserEntity me = MyApplication.getApp(this).getAppHelper().getLocalUserInfo();
        String myUid = me != null ? nonNullOrEmpty(me.getUser_uid()) : "";
        DataFromServer dataFromServer = HttpRestHelper.queryGroupMember(groupId, myUid);
        if(dataFromServer != null && dataFromServer.isSuccess() &&
                dataFromServer.getReturnValue() != null) {
            groupEntity = HttpRestHelper.parseGroupEntity((String) dataFromServer.getReturnValue());
            // groupId is only filled from the server reply when it was empty. A known id is never
            // replaced.
            if(TextUtils.isEmpty(groupId) && groupEntity != null)
                groupId = nonNullOrEmpty(groupEntity.getG_id());
        }
        return groupEntity;
    }

    private String nonNullOrEmpty(String s) {
        return s != null ? s : "";
    }

    /**
     * Gives the local user's nickname when they are the sharer, or a friend's display name with
     * remark. Unknown uids and any exception give "".
     */
    private String resolveSharedByName() {
        try {
            UserEntity me = MyApplication.getApp(this).getAppHelper().getLocalUserInfo();
            if(me != null && nonNullOrEmpty(me.getUser_uid()).equals(sharerUid))
                return nonNullOrEmpty(me.getNickname());
            UserEntity friend = MyApplication.getApp(this).getAppHelper().getFriendsProvider()
                    .getFriendInfoByUid(sharerUid);
            if(friend != null) {
                return nonNullOrEmpty(friend.getNickNameWithRemark());
            }
        }catch(Exception e) {
            Log.w("GroupQRFlutterAct", "resolveSharedByName failed", e);
        }
        return "";
    }

    /**
     * 在后台线程加载群信息、QR码及成员头像，经 Handler 将结果投递到主线程回调 Flutter。
     */
    private void loadGroupInviteInfo(MethodChannel.Result result) {
        try {
            GroupEntity info = loadGroupEntity();
            // Read after loadGroupEntity, because that call may have just filled groupId from the
            // server.
            String gid = nonNullOrEmpty(groupId);

            if(TextUtils.isEmpty(gid)) {
                mainHandler.post(() -> result.error("NO_DATA", "No group id", null));
                return;
            }

            // The QR encodes only the group id, not the sharer.
            String qrIdentifier = "exampleapp://group/join?gid=" + gid;
            String qrBase64 = encodeQrToBase64(qrIdentifier, 400);

            String groupAvatarUrl = nonNullOrEmpty(GroupsFragment.buildAvatarUrl(gid));

            GroupEntity fromDB = MyApplication.getInstance().getAppHelper().getGroupsProvider().getGroupInfoByGid(gid);
            // Counted as joined only if the group is in the local table; the server is not asked
            // here.
            boolean isInGroup = fromDB != null;

            ArrayList<String> memberAvatarUrls = new ArrayList<>();
            try {
                DataFromServer gmDfs = HttpRestHelper.queryGroupDetail(gid);
                String gmJson = gmDfs.getReturnValue() != null ? (String) gmDfs.getReturnValue() : "";
                if(!gmJson.isEmpty()) {
                    ArrayList<GroupMemberEntity> members = HttpRestHelper.parseGroupMemberList(gmJson);
                    // At most the first five members are used; a group of 12 gives five URLs,
                    // fewer if some come back empty.
                    int count = Math.min(members.size(), 5);
                    for(int i = 0; i < count; i++) {
                        String url = AvatarCache.buildAvatarUrl(members.get(i).getUser_uid());
                        if(!TextUtils.isEmpty(url)) {
                            memberAvatarUrls.add(url);
                        }
                    }
                }
            }catch(Exception e) {
                Log.w("GroupQRFlutterAct", "load member avatars failed", e);
            }

            final GroupEntity finalInfo = info;
            final String finalQrBase64 = qrBase64;
            final String finalGroupAvatarUrl = groupAvatarUrl;
            // The map is built on the main thread, so resolveSharedByName runs there too.
            mainHandler.post(() -> replyGroupInfo(gid, finalInfo, finalGroupAvatarUrl, finalQrBase64, isInGroup, memberAvatarUrls, result));

        }catch(Exception e) {
            Log.e("GroupQRFlutterAct", "loadGroupInviteInfo failed", e);
            mainHandler.post(() -> result.error("ERROR", e.getMessage(), null));
        }
    }

    /** 在后台线程执行 loadGroupInviteInfo，避免阻塞；所有 result 回调在 loadGroupInviteInfo 内经 mainHandler 投递到主线程 */
    private void loadGroupInviteInfoAsync(MethodChannel.Result result) {
        executor.execute(() -> loadGroupInviteInfo(result));
    }

    /** 由 loadGroupInviteInfo 在主线程调用，构建 Map 并 result.success */
    private void replyGroupInfo(String gid, GroupEntity info, String groupAvatarUrl,
            String qrBase64, boolean isInGroup, ArrayList<String> memberAvatarUrls,
            MethodChannel.Result result) {
        HashMap<String, Object> userMap = new HashMap<>();
        userMap.put("groupId", gid);
        userMap.put("groupName", info != null ? nonNullOrEmpty(info.getG_name()) : "");
        userMap.put("avatarUrl", groupAvatarUrl);
        userMap.put("qrBase64", nonNullOrEmpty(qrBase64));
        // memberCount goes to Dart as a string, "0" when no group could be loaded.
        userMap.put("memberCount", info != null ? nonNullOrEmpty(info.getG_member_count()) : "0");
        userMap.put("groupNotice", info != null ? nonNullOrEmpty(info.getG_notice()) : "");
        userMap.put("joined", isInGroup);
        userMap.put("sharedByName", resolveSharedByName());
        userMap.put("memberAvatarUrls", memberAvatarUrls);
        result.success(userMap);
    }

    // ─── 生成二维码 ────────────────────────────────────────────────────────────

    private String encodeQrToBase64(String content, int size) {
        try {
            Bitmap bitmap = createQrBitmap(content, size);
            if(bitmap == null) return "";
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        }catch(Exception e) {
            Log.e("GroupQRFlutterAct", "QR生成失败", e);
            return "";
        }
    }

    /**
     * Returns null only on WriterException. Other exceptions reach the caller.
     */
    private Bitmap createQrBitmap(String content, int size) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // Medium error correction, UTF-8 content and a one-module quiet zone.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);

            BitMatrix bitMatrix = new QRCodeWriter().encode(
                    content, BarcodeFormat.QR_CODE, size, size, hints);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // Row-major ARGB buffer; a 400×400 matrix needs 160000 ints, each at y*width+x.
            int[] pixels = new int[width * height];
            for(int y = 0; y < height; y++) {
                for(int x = 0; x < width; x++) {
                    pixels[y * width + x] =
                            bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            // RGB_565 holds pure black and white exactly and uses half the memory of ARGB_8888.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        }catch(WriterException e) {
            Log.e("GroupQRFlutterAct", "二维码生成失败", e);
            return null;
        }
    }

    // ─── 拉群 ─────────────────────────────────────────────────────────────────

    /** 在后台执行 joinGroup，避免 HTTP/DB 等阻塞；所有 result 回调经 joinGroup 内 mainHandler 投递到主线程 */
    private void joinGroupAsync(MethodChannel.Result result) {
        executor.execute(() -> joinGroup(result));
    }

    /**
     * Already-local groups just open the chat. Otherwise the group is loaded, an invite with only
     * the current user is sent, any server copy is stored locally, and the chat opens. Each
     * outcome posts exactly one reply to Dart.
     */
    private void joinGroup(MethodChannel.Result result) {
        try {
            // ① 本地已有群资料
            GroupEntity existingGroup = MyApplication.getInstance()
                    .getAppHelper().getGroupsProvider()
                    .getGroupInfoByGid(groupId);
            if(existingGroup != null) {
                mainHandler.post(() -> openGroupChat(existingGroup, result));
                return;
            }

            // ② 从服务器拉群资料（可选，不阻断加群）
            GroupEntity groupFromServer = loadGroupEntity();

            // ③ 获取当前用户信息
            UserEntity me = MyApplication.getApp(this).getAppHelper().getLocalUserInfo();
            if(me == null) {
                mainHandler.post(() -> result.error("NO_USER", "No local user", null));
                return;
            }

            // ④ 构建成员列表（仅自己）
            ArrayList<ArrayList<String>> memList = new ArrayList<>();
            ArrayList<String> meArr = new ArrayList<>();
            // Each member row holds group id, uid and nickname, in that order.
            meArr.add(groupId);
            meArr.add(me.getUser_uid());
            meArr.add(me.getNickname());
            memList.add(meArr);

            // Sharer falls back to the current user, and the sharer name falls back to the current
            // user's nickname. A code with no sharer suffix therefore reads as self-invited.
            String effectiveSharerUid = !TextUtils.isEmpty(sharerUid)
                    ? sharerUid : nonNullOrEmpty(me.getUser_uid());
            String resolvedName = resolveSharedByName();
            String effectiveSharedByName = !TextUtils.isEmpty(resolvedName)
                    ? resolvedName : nonNullOrEmpty(me.getNickname());
            String joinType = (joinBy == 1) ? "2" : "1";
            // The chat below opens as soon as this call returns without throwing; its return value
            // is not checked.
            HttpRestHelper.inviteGroupMembers(
                    joinType,
                    effectiveSharerUid,
                    effectiveSharedByName,
                    groupId,
                    memList
            );

            // ⑤ 群存入本地（可选）
            if(groupFromServer != null) {
                MyApplication.getInstance().getAppHelper().getGroupsProvider().putGroup(groupFromServer);
            }

            // ⑥ 在主线程打开群聊并回调
            GroupEntity out = groupFromServer != null ? groupFromServer : new GroupEntity();
            // With no server copy, a bare entity uses the group id as both id and name so the chat
            // screen has a title.
            if(groupFromServer == null) {
                out.setG_id(groupId);
                out.setG_name(groupId);
            }
            final GroupEntity finalOut = out;
            mainHandler.post(() -> openGroupChatWithName(finalOut, result));

        }catch(Exception e) {
            Log.e("GroupQRFlutterAct", "joinGroup failed", e);
            mainHandler.post(() -> result.error("JOIN_FAILED", e.getMessage(), null));
        }
    }

    // ─── 跳转群聊 ─────────────────────────────────────────────────────────────

    private void openGroupChat(GroupEntity group, MethodChannel.Result result) {
        startActivity(ActivityIntents.createGroupChattingIntent(
                this, group.getG_id(), group.getG_name()));
        finish();
        result.success(null);
    }

    /**
     * Same as openGroupChat but turns a null name into "", as the fallback entity built by
     * joinGroup may need.
     */
    private void openGroupChatWithName(GroupEntity groupEntity, MethodChannel.Result result) {
        startActivity(ActivityIntents.createGroupChattingIntent(
                this, groupEntity.getG_id(), nonNullOrEmpty(groupEntity.getG_name())));
        finish();
        result.success(null);
    }

    // ─── 返回键处理：通过 MethodChannel 通知 Flutter 层处理 ─────────────────

    @Override
    public void onBackPressed() {
        // Dart is asked first, and a true reply means Dart handled the back press, so the page
        // stays open. Any other reply, an error or no handler finishes it.
        if(methodChannel != null) {
            methodChannel.invokeMethod("onBackPressed", null, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    if(result instanceof Boolean && (Boolean)result) {
                        return;
                    }
                    mainHandler.post(() -> finish());
                }

                @Override
                public void error(String code, String message, Object details) {
                    mainHandler.post(() -> finish());
                }

                @Override
                public void notImplemented() {
                    mainHandler.post(() -> finish());
                }
            });
        }else {
            finish();
        }
    }

    // ─── 系统栏样式 ───────────────────────────────────────────────────────────

    private void applyWindowStyle() {
        Window window = getWindow();
        if(window == null) return;
        // The light-status and light-navigation flags below make system icons dark against this
        // pale bar colour. They are OR-ed in so flags already set are kept.
        window.setNavigationBarColor(Color.parseColor("#FDF7FB"));
        int flags = window.getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        window.getDecorView().setSystemUiVisibility(flags);
    }

    // ═══════════════════════════════════════════════════════════════════
    // 保存到相册
    // ═══════════════════════════════════════════════════════════════════

    private android.content.Context getFlutterContext() {
        // Gives the finance channel helper this activity as its context.
        return (android.content.Context) GroupQRFlutterActivity.this;
    }


    /** 在后台线程执行 */
    private void saveQrToGallery(MethodChannel.Result result) {
        // Builds the QR again from groupEntity rather than reusing the Base64 sent to Dart. A null
        // groupEntity throws here and is answered as FAILED.
        try {
            GroupEntity group = groupEntity;
            String qrContent = "exampleapp://group/join?gid=" + nonNullOrEmpty(group.getG_id());

            Bitmap bitmap = createQrBitmap(qrContent, 400);
            String savedUri = null;
            if(bitmap != null) {
                // 保存到系统相册
                savedUri = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap,
                        "group_qr_" + group.getG_id(), "群二维码");
            }
            if(savedUri == null) {
                mainHandler.post(() -> result.error("FAILED", "保存二维码图片失败", null));
                return;
            }

            mainHandler.post(() -> result.success(null));

        }catch(Exception e) {
            mainHandler.post(() -> result.error("FAILED", e.getMessage(), null));
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // 转发到朋友
    // ═══════════════════════════════════════════════════════════════════

    /** 在线程池中执行 */
    private void forwardQr(MethodChannel.Result result) {
        // Encodes, writes a JPEG into the shared image directory, then starts the forward picker
        // on the main thread. Each failure step posts its own error and stops.
        try {
            GroupEntity group = groupEntity;
            String qrContent = "exampleapp://group/join?gid=" + nonNullOrEmpty(group.getG_id());

            Bitmap bitmap = createQrBitmap(qrContent, 400);
            if(bitmap == null) {
                mainHandler.post(() -> result.error("FAILED", "生成二维码失败", null));
                return;
            }

            // 保存到图片目录
            String tempPath = saveQrBitmapToImgDir(bitmap);
            if(tempPath == null) {
                mainHandler.post(() -> result.error("FAILED", "保存二维码图片失败", null));
                return;
            }

            // 启动 ForwardTargetFlutterActivity，Activity.startActivity 必须在主线程
            mainHandler.post(() -> startForwardActivity(tempPath, result));

        }catch(Exception e) {
            Log.e("GroupQRFlutterAct", "forwardQR failed", e);
            mainHandler.post(() -> result.error("ERROR", e.getMessage(), null));
        }
    }

    /** 主线程执行 startActivity 并回调 result */
    private void startForwardActivity(String tempPath, MethodChannel.Result result) {
        // Replies success once the picker is launched, not once anything is forwarded.
        startActivity(ForwardTargetFlutterActivity.createImageIntent(this, tempPath));
        result.success(null);
    }

    /**
     * 将二维码 Bitmap 以 MD5 文件名保存到图片目录
     *
     * @param bitmap 要保存的二维码图片
     * @return 保存后的文件名，失败返回 null
     */
    private String saveQrBitmapToImgDir(Bitmap bitmap) {
        // Names the file after the MD5 of its JPEG bytes, so the same QR always maps to the same
        // file and a second forward reuses it.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            byte[] imageData = bos.toByteArray();

            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(imageData);
            StringBuilder sb = new StringBuilder();
            for(byte b : digest) {
                // Two lowercase hex digits per byte, so the 16-byte digest gives a 32-character
                // name before ".jpg".
                sb.append(String.format("%02x", b));
            }
            String fileKey = sb.toString() + ".jpg";

            String imgDir = FileDownloader.getImageDir();
            // No image directory means null, which forwardQr reports as a save failure.
            if(imgDir == null) return null;

            File dir = new File(imgDir);
            if(!dir.exists()) {
                dir.mkdirs();
            }

            File outputFile = new File(dir, fileKey);
            // An existing file with the same hash already holds these exact bytes, so it is not
            // rewritten.
            if(!outputFile.exists()) {
                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                    fos.write(imageData);
                }
            }

            return fileKey;

        }catch(Exception e) {
            Log.e("GroupQRFlutterAct", "saveQRBitmapToImgDir failed", e);
            return null;
        }
    }

}
