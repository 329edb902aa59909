/*
 * Hosts a Flutter screen that shows a group's invite QR code and lets the user join the group,
 * save the code to the gallery, forward it as an image or share a text invite. onCreate fills the
 * shared fields groupId, inviterUid and group from intent extras: a serialized group, a plain
 * group id, or a QR value split into group id and inviter uid. The Dart side calls in over one
 * method channel, and handleMethodCall routes each call to a worker. Lookups, network calls and
 * bitmap work run off the main thread, and their replies are posted back through mainHandler.
 * resolveGroupEntity caches any group it finds into the group field, so a join that follows an
 * info load can reuse the fetched group.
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
import java.security.MessageDigest;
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
 * Activity that drives the Dart entrypoint groupInviteMain and answers its method-channel calls.
 */
public class GroupInviteFlutterActivity extends FlutterActivity {
    private static final String TAG = "GroupInviteFlutterAct";
    /**
     * Must match the channel name the Dart side opens, or calls on either side go unanswered.
     */
    private static final String CHANNEL_NAME = "com.selsatec.chat/groupinvite";
    private static final String QR_SCHEME = "samplechat://group/join?gid=";
    /**
     * Channel results and activity calls such as finish and startActivity are made through this
     * handler so they run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the info, join and forward tasks one at a time in submission order, so
     * a join queued after an info load sees the fields that load set.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private String groupId;
    private String inviterUid;
    private GroupEntity group;
    /**
     * A value of 1 makes joinGroup send invite kind "2"; any other value, including the default 0,
     * sends "1".
     */
    private int joinBy = 0;
    private MethodChannel methodChannel;

    /**
     * Intent for opening the screen when only the group id is known.
     */
    public static Intent newGroupIdIntent(Context c, String groupId) {
        Intent intent = new Intent(c, GroupInviteFlutterActivity.class);
        intent.putExtra("__groupId__", groupId);
        return intent;
    }

    /**
     * Intent for a scanned code; onCreate splits qrcodeValue into group id and inviter uid.
     */
    public static Intent newQrcodeIntent(Context c, String qrcodeValue, int joinBy) {
        Intent intent = new Intent(c, GroupInviteFlutterActivity.class);
        intent.putExtra("__qrcodeValue__", qrcodeValue);
        intent.putExtra("__joinBy__", joinBy);
        return intent;
    }

    @Override
    public String getDartEntrypointFunctionName() {
        // A top-level Dart function with this name must exist in the Flutter bundle.
        return "groupInviteMain";
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // Registers the finance channel on the same engine, with this activity as the context it
        // is given.
        FinanceChannelHelper.registerChannel(flutterEngine, () -> getActivityContext(), null);

        methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_NAME);
        // The handler is called on the main thread for each call the Dart side makes.
        methodChannel.setMethodCallHandler((call, result) -> handleMethodCall(call, result));
    }

    @Override
    public void onBackPressed() {
        if (methodChannel != null) {
            // The Flutter side answers true when it handled the back press itself
            methodChannel.invokeMethod("onBackPressed", null, new MethodChannel.Result() {
                private void finishOnSuccess() {
                    finish();
                }

                private void finishOnNotImplemented() {
                    finish();
                }

                private void finishOnError() {
                    finish();
                }

                @Override public void success(Object result) {
                    // A Boolean true means Dart kept the back press, so the screen stays open;
                    // false, null or any other value closes it.
                    if (result instanceof Boolean && (Boolean) result) return;
                    mainHandler.post(() -> finishOnSuccess());
                }

                @Override public void error(String code, String msg, Object details) {
                    // A Dart error still closes the screen, so a failing Dart handler cannot trap
                    // the user.
                    mainHandler.post(() -> finishOnError());
                }

                @Override public void notImplemented() {
                    mainHandler.post(() -> finishOnNotImplemented());
                }
            });
        } else {
            // Before the engine is configured there is no channel to ask, so the screen closes
            // directly.
            finish();
        }
    }

    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "getGroupQRInfo":
                loadGroupInviteInfoInBackground(result);
                break;
            case "joinGroup":
                joinGroupAsync(result);
                break;
            case "saveToGallery":
                // Runs on its own new thread, not on the executor, so it is not ordered with the
                // executor's tasks.
                new Thread(() -> saveQrToGallery(result)).start();
                break;
            case "forwardQR":
                executor.execute(() -> forwardQr(result));
                break;
            // Uses the group only if an earlier lookup has already set it; otherwise the share
            // text carries an empty group name.
            case "shareQR": {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        "邀请你加入群聊「" + (group != null ? orEmpty(group.getG_name()) : "") + "」");
                startActivity(Intent.createChooser(shareIntent, "分享群二维码"));
                result.success(null);
                break;
            }
            case "close":
                // finish is posted to run later, and the Dart side gets its success reply first.
                mainHandler.post(() -> finish());
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    private Context getActivityContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyNavigationBarStyle();
        // With no intent, groupId, inviterUid and group stay null, and later calls see an empty
        // group id.
        if (getIntent() == null) return;

        group = (GroupEntity) getIntent().getSerializableExtra("__groupInfo__");
        groupId = getIntent().getStringExtra("__groupId__");
        String qrcodeValue = getIntent().getStringExtra("__qrcodeValue__");
        joinBy = getIntent().getIntExtra("__joinBy__", 0);

        // A serialized group wins over the other extras; the QR value is parsed only without one,
        // and its group id then replaces any __groupId__ extra.
        if (group != null) {
            groupId = orEmpty(group.getG_id());
        } else if (!TextUtils.isEmpty(qrcodeValue)) {
            parseQrcodeValue(qrcodeValue);
        }

        // When no inviter came from the QR value, the local user is treated as the inviter, which
        // also makes resolveSharedByName return the user's own nickname.
        if (TextUtils.isEmpty(inviterUid)) {
            UserEntity inviter = MyApplication.getApp(this).getAppHelper().getLocalUserInfo();
            inviterUid = inviter != null ? orEmpty(inviter.getUser_uid()) : "";
        }
    }

    @Override
    protected void onDestroy() {
        // shutdown lets tasks already queued finish but rejects new ones.
        executor.shutdown();
        super.onDestroy();
    }

    private void loadGroupInviteInfoInBackground(MethodChannel.Result result) {
        executor.execute(() -> loadGroupInviteInfo(result));
    }

    private void loadGroupInviteInfo(MethodChannel.Result result) {
        try {
            // Resolved before the empty check because a server lookup may fill in an empty groupId
            // from the fetched group.
            GroupEntity detailGroup = resolveGroupEntity();
            String gid = orEmpty(groupId);
            if (TextUtils.isEmpty(gid)) {
                mainHandler.post(() -> result.error("NO_DATA", "No group id", null));
                return;
            }

            String qrValue = QR_SCHEME + gid;
            String qrBase64 = generateQrBase64(qrValue, 400);
            String avatarUrl = orEmpty(GroupsFragment.buildAvatarUrl(gid));

            // The user counts as a member when the local groups provider already holds this group
            // id.
            GroupEntity chatGroup = MyApplication.getInstance().getAppHelper().getGroupsProvider().getGroupInfoByGid(gid);
            boolean isMember = chatGroup != null;

            ArrayList<String> memberAvatarUrls = new ArrayList<>();
            // Member avatars are best effort: on failure the error is logged, the list stays
            // empty, and the rest of the reply is still sent.
            try {
                DataFromServer membersResponse = HttpRestHelper.queryGroupDetail(gid);
                String json = membersResponse.getReturnValue() != null ? (String) membersResponse.getReturnValue() : "";
                if (!json.isEmpty()) {
                    ArrayList<GroupMemberEntity> members = HttpRestHelper.parseGroupMemberList(json);
                    // Only the first five members are used, so 12 members give at most 5 URLs, and
                    // fewer when some URLs come back empty, because skipped entries are not
                    // replaced.
                    int maxAvatars = Math.min(members.size(), 5);
                    for (int i = 0; i < maxAvatars; i++) {
                        GroupMemberEntity m = members.get(i);
                        String au = AvatarCache.buildAvatarUrl(m.getUser_uid());
                        if (!TextUtils.isEmpty(au)) {
                            memberAvatarUrls.add(au);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "load member avatars failed", e);
            }

            final boolean finalIsMember = isMember;
            mainHandler.post(() -> replyGroupInfo(gid, detailGroup, avatarUrl, qrBase64, finalIsMember, memberAvatarUrls, result));
        } catch (Exception e) {
            Log.e(TAG, "loadGroupInviteInfo failed", e);
            mainHandler.post(() -> result.error("ERROR", e.getMessage(), null));
        }
    }

    /**
     * Builds the map the Dart side reads, with memberCount given as a string and "0" when no group
     * could be resolved.
     */
    private void replyGroupInfo(String gid, GroupEntity group, String avatarUrl, String qrBase64, boolean isMember, ArrayList<String> memberAvatarUrls, MethodChannel.Result result){
        HashMap<String, Object> map = new HashMap<>();
        map.put("groupId", gid);
        map.put("groupName", group != null ? orEmpty(group.getG_name()) : "");
        map.put("avatarUrl", avatarUrl);
        map.put("qrBase64", orEmpty(qrBase64));
        map.put("memberCount", group != null ? orEmpty(group.getG_member_count()) : "0");
        map.put("groupNotice", group != null ? orEmpty(group.getG_notice()) : "");
        map.put("joined", isMember);
        // Evaluated on the main thread, so the friend lookup runs there too.
        map.put("sharedByName", resolveSharedByName());
        map.put("memberAvatarUrls", memberAvatarUrls);
        result.success(map);
    }

    private void joinGroupAsync(MethodChannel.Result result) {
        executor.execute(() -> joinGroup(result));
    }

    /**
     * An existing local group means the user is already in it, so the chat is opened without a
     * server call.
     */
    private void joinGroup(MethodChannel.Result result) {
        try {
            GroupEntity chatGroup = MyApplication.getInstance().getAppHelper().getGroupsProvider().getGroupInfoByGid(groupId);
            if (chatGroup != null) {
                mainHandler.post(() -> openGroupChat(chatGroup, result));
                return;
            }

            GroupEntity detailGroup = resolveGroupEntity();
            UserEntity currentUser = MyApplication.getApp(this).getAppHelper().getLocalUserInfo();
            if (currentUser == null) {
                mainHandler.post(() -> result.error("NO_USER", "No local user", null));
                return;
            }

            // Each member row holds, in order, the group id, the user uid and the nickname, and
            // here it holds just the joining user.
            ArrayList<ArrayList<String>> memberList = new ArrayList<>();
            ArrayList<String> member = new ArrayList<>();
            member.add(groupId);
            member.add(currentUser.getUser_uid());
            member.add(currentUser.getNickname());
            memberList.add(member);

            // The operator is the inviter when one is known and the user otherwise, with the
            // nickname following the same choice through resolveSharedByName.
            String operator = !TextUtils.isEmpty(inviterUid) ? inviterUid : orEmpty(currentUser.getUser_uid());
            String operatorNickname = resolveSharedByName();
            if (TextUtils.isEmpty(operatorNickname)) {
                operatorNickname = orEmpty(currentUser.getNickname());
            }

            String inviteKind = joinBy == 1 ? "2" : "1";
            // Any exception thrown here skips the local add and chat opening and reaches the catch
            // block, which replies JOIN_FAILED.
            HttpRestHelper.inviteGroupMembers(inviteKind, operator, operatorNickname, groupId, memberList);

            if (detailGroup != null) {
                // Storing the group locally makes later membership checks, such as the one at the
                // top of this method, find it.
                MyApplication.getInstance().getAppHelper().getGroupsProvider().addGroup(detailGroup);
            }

            // Without server details, a bare group whose name is its id, e.g. "g42", is used so
            // the chat screen still opens.
            GroupEntity targetGroup = (detailGroup != null) ? detailGroup : new GroupEntity();
            if (detailGroup == null) {
                targetGroup.setG_id(groupId);
                targetGroup.setG_name(groupId);
            }

            mainHandler.post(() -> openGroupChatNullSafe(targetGroup, result));
        } catch (Exception e) {
            Log.e(TAG, "joinGroup failed", e);
            mainHandler.post(() -> result.error("JOIN_FAILED", e.getMessage(), null));
        }
    }

    /**
     * Opens the chat, closes this screen, then completes the Dart call.
     */
    private void openGroupChat(GroupEntity group, MethodChannel.Result result) {
        startActivity(ActivityIntents.createGroupChattingIntent(this, group.getG_id(), group.getG_name()));
        finish();
        result.success(null);
    }

    /**
     * Same flow as openGroupChat, but a null group name is passed on as an empty string.
     */
    private void openGroupChatNullSafe(GroupEntity group, MethodChannel.Result result) {
        String gid = group.getG_id();
        String gname = group.getG_name();
        startActivity(ActivityIntents.createGroupChattingIntent(this, gid, orEmpty(gname)));
        finish();
        result.success(null);
    }

    private void saveQrToGallery(MethodChannel.Result result) {
        try {
            Bitmap bitmap = createQrBitmap(QR_SCHEME + orEmpty(groupId), 400);
            // insertImage returns null when the gallery insert fails, and that case shares the
            // error reply with a failed bitmap.
            String savedUri = bitmap == null ? null
                    : MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "group_qr_" + orEmpty(groupId), "群二维码");
            if (savedUri == null) {
                mainHandler.post(() -> result.error("FAILED", "保存二维码图片失败", null));
                return;
            }
            mainHandler.post(() -> result.success(null));
        } catch (Exception e) {
            mainHandler.post(() -> result.error("FAILED", e.getMessage(), null));
        }
    }

    /**
     * Renders the QR code, stores it as an image file and opens the forward-target screen with
     * that file name.
     */
    private void forwardQr(MethodChannel.Result result) {
        try {
            Bitmap bitmap = createQrBitmap(QR_SCHEME + orEmpty(groupId), 400);
            if (bitmap == null) {
                mainHandler.post(() -> result.error("FAILED", "生成二维码失败", null));
                return;
            }

            String dispName = saveQrBitmap(bitmap);
            if (dispName == null) {
                mainHandler.post(() -> result.error("FAILED", "保存二维码图片失败", null));
                return;
            }

            mainHandler.post(() -> openForwardTarget(dispName, result));
        } catch (Exception e) {
            Log.e(TAG, "forwardQR failed", e);
            mainHandler.post(() -> result.error("ERROR", e.getMessage(), null));
        }
    }

    private void openForwardTarget(String dispName, MethodChannel.Result result) {
        Intent intent = ForwardTargetFlutterActivity.createImageIntent(this, dispName);
        startActivity(intent);
        result.success(null);
    }

    /**
     * Returns the user's own nickname when the inviter is the user, otherwise the friend's name
     * with remark, and "" when the inviter is neither or a lookup throws.
     */
    private String resolveSharedByName() {
        try {
            UserEntity current = MyApplication.getApp(this).getAppHelper().getLocalUserInfo();
            if (current != null && orEmpty(current.getUser_uid()).equals(inviterUid)) {
                return orEmpty(current.getNickname());
            }
            UserEntity inviter = MyApplication.getApp(this)
                    .getAppHelper().getFriendsListProvider().getFriendInfoByUid(inviterUid);
            if (inviter != null) {
                return orEmpty(inviter.getNickNameWithRemark());
            }
        } catch (Exception e) {
            Log.w(TAG, "resolveSharedByName failed", e);
        }
        return "";
    }

    // The QR value has the form "<groupId>_<inviterUid>"
    private void parseQrcodeValue(String qrcodeValue) {
        try {
            // The last underscore splits the value, so "a_b_c" gives group "a_b" and inviter "c";
            // a value with no underscore, or one only at index 0 such as "_x", becomes the whole
            // group id.
            int pos = qrcodeValue.lastIndexOf("_");
            if (pos > 0) {
                groupId = qrcodeValue.substring(0, pos);
                inviterUid = qrcodeValue.substring(pos + 1);
            } else {
                groupId = qrcodeValue;
            }
        } catch (Exception e) {
            Log.e(TAG, "parseQrcodeValue failed", e);
        }
    }

    /**
     * Looks in the intent group, then the local groups provider, then the server, and stores
     * whatever it finds in group for later calls.
     */
    private GroupEntity resolveGroupEntity() {
        if (group != null && !TextUtils.isEmpty(group.getG_id())) {
            groupId = orEmpty(group.getG_id());
            return group;
        }
        // The local provider is checked before the server, so groups the user already belongs to
        // need no network call.
        GroupEntity localGroup = MyApplication.getInstance().getAppHelper().getGroupsProvider().getGroupInfoByGid(groupId);
        if (localGroup != null) {
            group = localGroup;
            return group;
        }
        UserEntity currentUser = MyApplication.getApp(this).getAppHelper().getLocalUserInfo();
        String userID = currentUser != null ? orEmpty(currentUser.getUser_uid()) : "";
        DataFromServer result = HttpRestHelper.queryGroupMember(groupId, userID);
        if (result != null && result.isSuccess() && result.getReturnValue() != null) {
            group = HttpRestHelper.parseGroupEntityRaw((String) result.getReturnValue());
            // The server's group id is copied only when groupId was empty, so an id that came from
            // the intent or QR value is kept.
            if (group != null && TextUtils.isEmpty(groupId)) {
                groupId = orEmpty(group.getG_id());
            }
        }
        return group;
    }

    /**
     * Returns the QR code as Base64 PNG text without line breaks, or "" when encoding fails.
     */
    private String generateQrBase64(String content, int size) {
        try {
            Bitmap bitmap = createQrBitmap(content, size);
            if (bitmap == null) return "";
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "QR生成失败", e);
            return "";
        }
    }

    private Bitmap createQrBitmap(String content, int size) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // Medium error correction, UTF-8 content and a one-module quiet zone.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            // Dimensions are read from the matrix, not taken from size, so the pixel array always
            // matches what the encoder produced.
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                int row = y * w;
                for (int x = 0; x < w; x++) {
                    // Set bits become opaque black pixels and clear bits opaque white.
                    pixels[row + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            // RGB_565 has no alpha channel, which is enough because every pixel is opaque.
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException e) {
            Log.e(TAG, "二维码生成失败", e);
            return null;
        }
    }

    // Saves the bitmap as "<md5>.jpg" in the image directory and returns the file name
    private String saveQrBitmap(Bitmap bitmap) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
            byte[] data = os.toByteArray();
            // The name is hashed from the compressed bytes, so the same group's code always maps
            // to the same file name.
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder builder = new StringBuilder();
            for (byte item : digest) {
                builder.append(String.format("%02x", item));
            }
            String baseName = builder.toString();
            String dispName = baseName + ".jpg";
            String dirPath = FileDownloader.getImageSaveDir();
            // Without an image directory there is nowhere to save, and the caller reports the
            // failure.
            if (dirPath == null) return null;
            File dir = new File(dirPath);
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, dispName);
            // An existing file with the same hash already holds these bytes, so it is not written
            // again.
            if (!file.exists()) {
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(data);
                }
            }
            return dispName;
        } catch (Exception e) {
            Log.e(TAG, "saveQRBitmapToImgDir failed", e);
            return null;
        }
    }

    private String orEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * Gives the navigation bar a light background and sets the light-bar flags so status and
     * navigation icons draw dark.
     */
    private void applyNavigationBarStyle() {
        Window window = getWindow();
        if (window == null) return;
        int lightBg = Color.parseColor("#FDF7FB");
        window.setNavigationBarColor(lightBg);
        int flags = window.getDecorView().getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        window.getDecorView().setSystemUiVisibility(flags);
    }
}
